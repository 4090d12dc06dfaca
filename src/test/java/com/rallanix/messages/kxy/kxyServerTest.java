/*
 * Checks server start-up, configuration errors and command lines by running kxyServer and kxyMain
 * in child JVMs, reading their exit status and output. An in-process server serves static files,
 * and a second server on the same configuration must fail on the busy port. Also checks the
 * single-signal behaviour of kxyThreadCondition and how kxyException builds its codes and texts.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.*;
import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;

/** The server's start, its configuration, its static files, and the kxyMain command line. */
public class kxyServerTest
{
    /** Runs a class's main in a new JVM (they end with System.exit); returns status and output. */
    static String[] run(String p_class, String... p_args) throws Exception
    {
        // A fresh JVM on the same classpath is needed because these main methods end with
        // System.exit, which would stop the test run.
        List<String> t_cmd = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), p_class));
        t_cmd.addAll(Arrays.asList(p_args));
        Process t_p = new ProcessBuilder(t_cmd).redirectErrorStream(true).start();
        // Output is read fully before waitFor, so a child that writes a lot cannot block on a full
        // pipe.
        String t_out = new String(t_p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { "" + t_p.waitFor(), t_out };
    }

    static String bundle(String p_key)
    {
        // Expected texts come from the kxyEdit bundle itself, so the checks follow its wording.
        return ResourceBundle.getBundle("kxyEdit").getString(p_key);
    }

    @Test
    public void serverStartsServesFilesAndRefusesABusyPort() throws Exception
    {
        int t_port = kxyTestSupport.startServer("<Administrators><User>ann</User><User>bob</User></Administrators>"
            + "<MBCS><CCSID>1208</CCSID><CCSID>930</CCSID></MBCS>");
        HttpURLConnection t_con = (HttpURLConnection)new URL("http://127.0.0.1:" + t_port + "/index.html").openConnection();
        assertEquals(200, t_con.getResponseCode());
        assertTrue(new String(t_con.getInputStream().readAllBytes()).contains("message editor server"));
        t_con = (HttpURLConnection)new URL("http://127.0.0.1:" + t_port + "/missing.html").openConnection();
        assertEquals(404, t_con.getResponseCode());

        // The second server reads the first one's kxy.xml, so it fails with status 1 on the port.
        // Its output still lists the administrators and CCSIDs in configuration order, so these
        // are printed before the bind fails.
        String[] t_second = run("com.rallanix.messages.kxy.kxyServer", "-f", kxyTestSupport.m_profile + "/kxy.xml");
        assertEquals("1", t_second[0]);
        assertTrue(t_second[1], t_second[1].contains("The port is already in use"));
        assertTrue(t_second[1], t_second[1].matches("(?s).*Administrators:\\s+ann\\s+bob.*"));
        assertTrue(t_second[1], t_second[1].matches("(?s).*MBCS:\\s+1208\\s+930.*"));
    }

    @Test
    public void commandLineErrors() throws Exception
    {
        String[] t_r = run("com.rallanix.messages.kxy.kxyServer", "-?");
        assertEquals("0", t_r[0]);
        assertTrue(t_r[1].contains("Usage: kxyServer"));
        t_r = run("com.rallanix.messages.kxy.kxyServer");
        assertEquals("1", t_r[0]);
        assertTrue(t_r[1].contains("Missing file specification"));

        // A configuration that names only a ProfilePath must stop the server with the
        // missing-Platform message.
        File t_config = File.createTempFile("noplatform", ".xml");
        kxyTestSupport.write(t_config, "<Configuration><ProfilePath>" + t_config.getParent() + "</ProfilePath></Configuration>");
        t_r = run("com.rallanix.messages.kxy.kxyServer", "-f", t_config.getPath());
        assertEquals("1", t_r[0]);
        assertTrue(t_r[1].contains(bundle("KXY_ERR_CFG_PLATFORM")));

        t_r = run("com.rallanix.messages.kxy.kxyMain", "-?");
        assertEquals("0", t_r[0]);
        assertTrue(t_r[1].contains("Usage: kxyMain"));
        t_r = run("com.rallanix.messages.kxy.kxyMain", "-bogus");
        assertEquals("1", t_r[0]);
        assertTrue(t_r[1].contains("Invalid command <-bogus>") && t_r[1].contains("Usage: kxyMain"));
        // One argument is the wrong count for kxyimpul, and the exit status is 1.
        t_r = run("com.rallanix.messages.kxy.kxyMain", "-kxyimpul", "a");
        assertEquals("1", t_r[0]);
        assertTrue(t_r[1].contains("Invalid number of arguments for <kxyimpul> command"));
    }

    @Test
    public void threadConditionKeepsOneSignal() throws Exception
    {
        kxyThreadCondition t_condition = new kxyThreadCondition();
        // The signal is sent before anyone waits and is still kept, so the first wait returns true
        // at once.
        t_condition.notifySignal();
        assertTrue(t_condition.waitForSignal(1000));
        long t_start = System.currentTimeMillis();
        // The signal was used up, so the second wait times out; 190 instead of 200 leaves room for
        // timer granularity.
        assertFalse(t_condition.waitForSignal(200));
        assertTrue(System.currentTimeMillis() - t_start >= 190);
    }

    @Test
    public void exceptionTexts() throws Exception
    {
        // MQCC_FAILED and MQRC_Q_MGR_NAME_ERROR come back as the strings "2" and "2058"; filling a
        // kxyException returns the same object.
        kxyException t_ex = kxyException.fill(new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_Q_MGR_NAME_ERROR, this));
        assertEquals("2", t_ex.m_completionCode);
        assertEquals("2058", t_ex.m_reasonCode);
        assertSame(t_ex, kxyException.fill(t_ex));
        assertEquals("The command <Foo> is unknown.", kxyException.format("KXY_ERR_CMD", "Foo").getMessage());
        assertEquals(bundle("RC2103"), kxyException.getErrorMessage(2103));
    }
}
