/*
 * A thread that carries one call (method name, id, parameters) to a session backend: run wakes the
 * backend thread's condition, then waits on its own condition, rechecking each second, until
 * m_result is set or the backend thread has ended.
 */
package com.rallanix.messages.kxy;

import java.util.Vector;

/**
 * One request handed to a session backend thread: wakes the session thread,
 * then waits until that thread has stored the result and signaled back.
 */
public class kxyRPCRequest extends Thread
{
    public Vector m_params;
    public String m_methodName;
    public String m_id;
    public kxyRPCBackend m_backend;
    public Object m_result;
    public kxyThreadCondition m_condition = new kxyThreadCondition();

    public void run()
    {
        // Read once into a local, so the null check and the later calls use the same backend even
        // if m_backend is cleared meanwhile.
        kxyRPCBackend t_backend = m_backend;
        // The session thread may have answered already: it stores the result, then drops m_backend.
        if (t_backend == null)
            return;
        try
        {
            t_backend.m_condition.notifySignal();
            // The one-second bound rechecks the state, so a missed signal or a dead backend cannot
            // block forever; an interrupt ends run with m_result unset.
            while (m_result == null && t_backend.isAlive())
                m_condition.waitForSignal(1000);
        }
        catch (InterruptedException e)
        {
        }
    }
}
