/*
 * Lets one thread block until another signals it, with a timeout; all state is one flag guarded by
 * the object's monitor.
 */
package com.rallanix.messages.kxy;

/**
 * A latched signal: a notifySignal() that comes before waitForSignal() is kept,
 * and the next wait consumes it at once. A wait returns on a signal or on its timeout.
 */
public class kxyThreadCondition
{
    private boolean m_signaled = false;

    public synchronized void notifySignal()
    {
        m_signaled = true;
        notifyAll();
    }

    public synchronized boolean waitForSignal(long p_timeout) throws InterruptedException
    {
        // A timeout of zero or less becomes 1 ms, so wait never gets 0, which would block with no
        // limit.
        long t_end = System.currentTimeMillis() + Math.max(p_timeout, 1);
        while (!m_signaled)
        {
            long t_left = t_end - System.currentTimeMillis();
            if (t_left <= 0)
                return false;
            wait(t_left);
        }
        // Clearing the flag means one signal releases one waiter; several notifies made before
        // that collapse into one.
        m_signaled = false;
        return true;
    }
}
