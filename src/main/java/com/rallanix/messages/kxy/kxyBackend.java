/*
 * Shared state of every backend: its name and owning session, which kxyConnection reads for files
 * and cleanup.
 */
package com.rallanix.messages.kxy;

/**
 * <b>kxyBackend</b> is a messaging backend of a session: its name (the queue manager or
 * context, as the user profile's Backend/Name holds it) and the session that opened it.
 */
public abstract class kxyBackend {
   public String m_name;
   public kxySession m_session;
}
