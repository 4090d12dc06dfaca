/*
 * Holds the kxyRPCBackend given at construction in a public field; file serving itself comes
 * unchanged from ResourceHandler.
 */
package com.rallanix.messages.kxy;

import org.mortbay.http.handler.ResourceHandler;

/**
 * Serves the files under the configured ResourceBase for every request that is not POST /RPC2.
 */
public class kxyResourceHandler extends ResourceHandler
{
    public kxyRPCBackend m_backend;

    public kxyResourceHandler(kxyRPCBackend p_backend)
    {
        m_backend = p_backend;
    }
}
