/*
 * Daemon loop that every m_interval milliseconds asks m_backend to drop expired cookies; m_backend
 * must be set before start.
 */
package com.rallanix.messages.kxy;

/**
 * Removes the expired cookies of the main backend at intervals.
 */
public class kxyCookieWatcher extends Thread
{
    public static long m_lifeTime = 24L * 60 * 60 * 1000;
    public static long m_interval = 60L * 1000;
    public kxyRPCBackend m_backend;

    public kxyCookieWatcher()
    {
        setDaemon(true);
    }

    public void run()
    {
        while (true)
        {
            try
            {
                sleep(m_interval);
                m_backend.validateCookies();
            }
            catch (Throwable t)
            {
                // Any failure, a null m_backend included, is printed and the loop goes on.
                kxyServer.m_stderr.println(kxyException.getStackTrace(t));
            }
        }
    }
}
