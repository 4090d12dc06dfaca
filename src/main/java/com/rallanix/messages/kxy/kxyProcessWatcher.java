/*
 * A daemon thread that lets the backend check whether its process should end, and sleeps for the
 * interval the backend returns, never less than one second.
 */
package com.rallanix.messages.kxy;

/**
 * Ends a secondary (per queue manager) server once it has been idle for the idle time.
 */
public class kxyProcessWatcher extends Thread
{
    public kxyRPCBackend m_backend;

    public kxyProcessWatcher()
    {
        setDaemon(true);
    }

    public void run()
    {
        while (true)
        {
            try
            {
                // m_backend must be set before start; any error is printed and the loop continues.
                sleep(Math.max(m_backend.checkProcess(true), 1000));
            }
            catch (Throwable t)
            {
                kxyServer.m_stderr.println(kxyException.getStackTrace(t));
            }
        }
    }
}
