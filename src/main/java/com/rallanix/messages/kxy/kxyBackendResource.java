/*
 * Wraps the attribute table of one resource definition, whose Name entry identifies it.
 */
package com.rallanix.messages.kxy;

import java.util.Hashtable;

/**
 * A resource that a connection can be made to: a queue manager or a JMS context.
 * Its attributes are the child elements of its definition; Name names it.
 */
public class kxyBackendResource
{
    public Hashtable m_attributes;

    public kxyBackendResource(Hashtable p_attributes)
    {
        m_attributes = p_attributes;
    }

    public String getName()
    {
        // The cast expects Name to be stored as a String; a definition without Name yields null.
        return (String)m_attributes.get("Name");
    }
}
