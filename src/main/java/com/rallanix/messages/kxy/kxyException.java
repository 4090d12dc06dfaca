/*
 * Carries every failure back to the client as one exception type. format builds a message from the
 * kxyEdit bundle, and fill converts any Throwable once while passing an existing kxyException
 * through unchanged. MQ failures also keep their completion and reason codes as strings. trace and
 * getStackTrace print failures that are logged but not rethrown.
 */
package com.rallanix.messages.kxy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;
import java.text.MessageFormat;
import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;

/**
 * The editor's exception: a message text from the kxyEdit bundle, and for MQ failures
 * the completion and reason codes. Every failure reaches the client through it.
 */
public class kxyException extends Exception
{
    public String m_completionCode;
    public String m_reasonCode;
    public String m_errorMessage;
    public String m_partialCompletion;
    public String m_newPort;

    public kxyException(String p_message)
    {
        super(p_message);
    }

    /** The text of key in the kxyEdit bundle, with args put in its {0}, {1}... */
    public static kxyException format(String p_key, Object... p_args)
    {
        String t_text;
        try
        {
            // A missing bundle, missing key or bad pattern falls to the catch, which joins key and
            // args, e.g. format("KXY_ERR_OPTION", "Filter") gives "KXY_ERR_OPTION Filter".
            t_text = MessageFormat.format(ResourceBundle.getBundle("kxyEdit").getString(p_key), p_args);
        }
        catch (Throwable t)
        {
            StringBuffer t_buffer = new StringBuffer(p_key);
            for (int i = 0; i < p_args.length; i++)
                t_buffer.append(" ").append(p_args[i]);
            t_text = t_buffer.toString();
        }
        return new kxyException(t_text);
    }

    /** The same exception if it is one; else a new one that keeps its text and MQ codes. */
    public static kxyException fill(Throwable p_t)
    {
        // Returning the same instance lets nested catch (Throwable) blocks rethrow through fill
        // without wrapping twice.
        if (p_t instanceof kxyException)
            return (kxyException)p_t;
        if (p_t == null)
            return new kxyException("null");
        kxyException t_ex;
        if (p_t instanceof MQException)
        {
            MQException t_mq = (MQException)p_t;
            t_ex = new kxyException(getErrorMessage(t_mq.reasonCode));
            t_ex.m_completionCode = "" + t_mq.completionCode;
            t_ex.m_reasonCode = "" + t_mq.reasonCode;
            // The codes are decimal strings, and m_errorMessage repeats the message text.
            t_ex.m_errorMessage = t_ex.getMessage();
        }
        else
        {
            // Without a message, toString at least names the exception class.
            t_ex = new kxyException(p_t.getMessage() != null ? p_t.getMessage() : p_t.toString());
        }
        // A new exception has no cause yet, so initCause is allowed here exactly once.
        t_ex.initCause(p_t);
        return t_ex;
    }

    public kxyException set(Throwable p_cause)
    {
        // initCause throws when a cause is already set or when the cause is the exception itself,
        // so both are checked first.
        if (getCause() == null && p_cause != this)
            initCause(p_cause);
        return this;
    }

    public static void trace(Throwable p_t)
    {
        // Prints only when tracing is on and a stream exists; otherwise the failure is dropped.
        if (kxyServer.m_trace && kxyServer.m_stderr != null)
            kxyServer.m_stderr.println(getStackTrace(p_t));
    }

    public static String getStackTrace(Throwable p_t)
    {
        StringWriter t_writer = new StringWriter();
        p_t.printStackTrace(new PrintWriter(t_writer));
        return t_writer.toString();
    }

    /** The text of an MQ reason code: the bundle's RC<n>, else MQ's own constant name. */
    public static String getErrorMessage(int p_reason)
    {
        try
        {
            // The bundle key is "RC" followed by the decimal reason code.
            return ResourceBundle.getBundle("kxyEdit").getString("RC" + p_reason);
        }
        catch (Throwable t)
        {
        }
        try
        {
            // MQConstants gives the constant name of the code; if that lookup throws, only the
            // number is shown.
            return "MQRC " + p_reason + " (" + MQConstants.lookupReasonCode(p_reason) + ")";
        }
        catch (Throwable t)
        {
            return "MQRC " + p_reason;
        }
    }
}
