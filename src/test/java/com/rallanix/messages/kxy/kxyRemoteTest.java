/*
 * Checks that a Login with ConnectionType remote on server A opens a session on server B, and that
 * later commands, profile updates, queue work and Logout on that handle act on B. B runs in a
 * child JVM from a temporary profile folder and a generated kxy.xml, and the test waits for its
 * start message before going on. Its cookie is kept in m_bCookie: onB swaps it and B's port into
 * kxyTestSupport's statics for a single post. lastOnB reads B's trace files to prove what reached
 * B. Password checks run only when pamtester exists and the JVM runs as root.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;
import static com.rallanix.messages.kxy.kxyTestSupport.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote sessions: server A (in this JVM) works through server B. B runs in a child JVM, because
 * the server keeps its settings (port, profile path) and the stand-in queue managers in statics,
 * so two servers cannot share one JVM. B logs every request and answer (Trace Log) in its output
 * folder, which shows what reached it; it checks passwords with PAM when the test may add a user.
 */
public class kxyRemoteTest
{
    static final String USER = "kxyremote", PASSWORD = "Kxy-rem1";
    static Process m_b;
    static int m_bPort;
    static File m_bProfile;
    static String m_bCookie;
    static boolean m_pam;

    /**
     * Closes the child's stdin so a command that reads input gets end of file instead of waiting.
     * Returns the exit status, a space, then the merged output, so callers test success with
     * startsWith("0"); as root, "id -u" gives "0 0", which is status 0 followed by uid 0.
     */
    static String run(String... p_cmd) throws Exception
    {
        Process t_p = new ProcessBuilder(p_cmd).redirectErrorStream(true).start();
        t_p.getOutputStream().close();
        String t_out = new String(t_p.getInputStream().readAllBytes());
        return t_p.waitFor() + " " + t_out;
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the system pick an unused port; the socket closes on return, so the number
        // is free for B to bind or, as in the login test, has no listener.
        try (ServerSocket t_socket = new ServerSocket(0)) { return t_socket.getLocalPort(); }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        kxyTestSupport.startServer("");
        // PAM checks are used only when pamtester is on the path and the uid is 0, because only
        // root can add the user below.
        m_pam = run("which", "pamtester").startsWith("0") && run("id", "-u").startsWith("0 0");
        // The user is created only if "id" fails, so repeated runs reuse it; -M creates no home
        // folder.
        if (m_pam && !run("id", USER).startsWith("0"))
        {
            run("useradd", "-M", USER);
            new ProcessBuilder("sh", "-c", "echo '" + USER + ":" + PASSWORD + "' | chpasswd").start().waitFor();
        }

        m_bProfile = Files.createTempDirectory("kxyremote").toFile();
        new File(m_bProfile, "bin").mkdirs();
        // B's global profile lives in profile.xml of its own folder, which the profile test later
        // reads back from disk.
        Files.copy(new File("conf/profile/profile.xml").toPath(), new File(m_bProfile, "profile.xml").toPath());
        m_bPort = freePort();
        File t_config = new File(m_bProfile, "kxy.xml");
        String t_base = new File("conf").getAbsolutePath();
        // ValidateUser is Yes only with PAM, so without it B accepts any password; Trace Log makes
        // B write each exchange into its output folder for lastOnB.
        kxyTestSupport.write(t_config, "<?xml version=\"1.0\"?>\n<Configuration><ProfilePath>" + m_bProfile + "</ProfilePath>"
            + "<Port>" + m_bPort + "</Port><ResourceBase>" + t_base + "/html</ResourceBase><Trace>Log</Trace>"
            + "<Platform>UNIX</Platform><QMGRS>" + t_base + "/mqm/qmgrs</QMGRS><ValidateUser>" + (m_pam ? "Yes" : "No")
            + "</ValidateUser></Configuration>");
        File t_log = new File(m_bProfile, "b.log");
        // Uses the same classpath as this JVM so B runs the code under test; all of B's output
        // goes to b.log, which is polled below.
        m_b = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "com.rallanix.messages.kxy.kxyServer",
            "-f", t_config.getPath()).redirectErrorStream(true).redirectOutput(t_log).start();
        // Polls every 100 ms for at most 600 rounds, about 60 seconds; a timeout fails nothing by
        // itself, but the Login assertion that follows then fails.
        for (int i = 0; i < 600 && !(t_log.exists() && new String(Files.readAllBytes(t_log.toPath())).contains("The server was started")); i++)
            Thread.sleep(100);
        // This first Login on B also stores B's cookie in m_bCookie through onB.
        assertTrue(onB(kxyTestSupport.request("Login", null, null, credentials(""))).contains("<Handle>"));
    }

    @AfterClass
    public static void stop()
    {
        if (m_b != null)
            m_b.destroy();
    }

    static String credentials(String p_password)
    {
        // An empty argument means the real password, so loginA("") succeeds and any other text is
        // tried as given.
        return "<UserId>" + USER + "</UserId><Password>" + (p_password.isEmpty() ? PASSWORD : p_password) + "</Password>";
    }

    /** Posts to B with B's own cookie. */
    static String onB(String p_xml) throws Exception
    {
        // The post goes out with B's port and cookie; whatever cookie the post leaves in
        // kxyTestSupport.m_cookie is kept as B's for the next call, and A's values are restored
        // even when the post throws.
        int t_port = kxyTestSupport.m_port;
        String t_cookie = kxyTestSupport.m_cookie;
        kxyTestSupport.m_port = m_bPort;
        kxyTestSupport.m_cookie = m_bCookie;
        try
        {
            return kxyTestSupport.post(p_xml);
        }
        finally
        {
            m_bCookie = kxyTestSupport.m_cookie;
            kxyTestSupport.m_port = t_port;
            kxyTestSupport.m_cookie = t_cookie;
        }
    }

    static String loginA(String p_password, int p_port) throws Exception
    {
        return kxyTestSupport.post(kxyTestSupport.request("Login", null, null, credentials(p_password)
            + "<ConnectionType>remote</ConnectionType><Hostname>127.0.0.1</Hostname><Port>" + p_port + "</Port>"));
    }

    static String rq(String p_op, String p_handle, String p_id, String p_body) throws Exception
    {
        return kxyTestSupport.post(kxyTestSupport.request(p_op, p_handle, p_id, p_body));
    }

    /** B's log of the last request with that operation (request and answer). */
    static String lastOnB(String p_op) throws Exception
    {
        // Only files named msg, digits and .xml count; they are sorted by their number because
        // name order would put msg10 before msg2.
        File[] t_files = new File(m_bProfile, "output").listFiles((d, n) -> n.matches("msg\\d+\\.xml"));
        Arrays.sort(t_files, Comparator.comparingInt(f -> Integer.parseInt(f.getName().replaceAll("\\D", ""))));
        String t_last = null;
        for (File t_file : t_files)
        {
            String t_text = new String(Files.readAllBytes(t_file.toPath()));
            // The last match wins, so the result is B's newest exchange for that operation,
            // holding both request and answer.
            if (t_text.contains("<Operation>" + p_op + "</Operation>"))
                t_last = t_text;
        }
        assertNotNull(p_op, t_last);
        return t_last;
    }

    static String first(String p_rsp)
    {
        // Fails the test unless the answer succeeded, then takes its String value, such as a
        // connection or queue id.
        ok(p_rsp);
        return kxyTestSupport.value(p_rsp, "String");
    }

    @Test
    public void loginOpensASessionOnTheOtherServer() throws Exception
    {
        String t_rsp = loginA("", m_bPort);
        assertNotNull(t_rsp, kxyTestSupport.value(t_rsp, "Handle"));
        // B's own trace shows that the forwarded Login succeeded and carried the test user.
        ok(lastOnB("Login"));
        assertTrue(lastOnB("Login").contains("<UserId>" + USER + "</UserId>"));

        // A fresh free port has no listener, so A's connection is refused and A reports an
        // Exception that mentions it.
        t_rsp = loginA("", freePort());
        assertEquals(t_rsp, "Exception", kxyTestSupport.value(t_rsp, "ReturnCode"));
        assertTrue(t_rsp, kxyTestSupport.value(t_rsp, "Explanation").contains("refused"));
    }

    @Test
    public void wrongPasswordIsRefusedByTheOtherServer() throws Exception
    {
        // Without PAM, B is set not to validate users, so a wrong password would be accepted.
        assumeTrue(m_pam);
        String t_rsp = loginA("wrong", m_bPort);
        assertTrue(t_rsp, t_rsp.contains(text("KXY_ERR_LOGIN", "Authentication failure")));
    }

    @Test
    public void sessionCommandsAnswerWithTheOtherServersData() throws Exception
    {
        String t_handle = kxyTestSupport.value(loginA("", m_bPort), "Handle");
        // A has no global profile: the JMS contexts are B's.
        String t_rsp = rq("ListResources", t_handle, null, "<MessagingType>JMS</MessagingType>");
        assertEquals(List.of("ActiveMQ"), all(t_rsp, "Name"));
        assertTrue(all(rq("ListResources", t_handle, null, "<MessagingType>MQSeries</MessagingType>"), "Name").contains("QM1"));
        assertTrue(all(rq("ListFormats", t_handle, null, "<Namespace>:CandleInternal.MessageEditor</Namespace>"), "String").contains("TextMessage"));
        assertTrue(rq("GetMetadata", t_handle, null, "<Name>MQMD</Name><Namespace>:CandleInternal.MessageEditor</Namespace>").contains("<characterSet "));

        // The profile update travels to B, so it appears in B's profile.xml on disk and in the
        // next GetGlobalProfile through A.
        ok(rq("UpdateGlobalProfile", t_handle, null, "<Context><Name>Remote1</Name><ProviderURL>vm://r</ProviderURL></Context>"));
        assertTrue(new String(Files.readAllBytes(new File(m_bProfile, "profile.xml").toPath())).contains("Remote1"));
        assertTrue(rq("GetGlobalProfile", t_handle, null, "").contains("<Name>Remote1</Name>"));

        t_rsp = rq("GetFilters", t_handle, null, "");
        ok(t_rsp);
        ok(lastOnB("GetFilters"));
        ok(rq("Logout", t_handle, null, ""));
    }

    /** The queue jobs through A, checked on B with a session of B's own. */
    void queueCommands(String p_connection, String p_queue, String p_format, boolean p_admin) throws Exception
    {
        String t_handle = kxyTestSupport.value(loginA("", m_bPort), "Handle");
        // The first String of the answer is the connection id used by the later calls.
        String t_created = rq("CreateConnection", t_handle, null, p_connection), t_conn = first(t_created);
        // B's administration flag of a MQSeries connection comes back
        assertEquals(p_admin ? List.of(t_conn, "Yes") : List.of(t_conn), all(t_created, "String"));
        // A queue is created only for the MQSeries connection, where B reports the administration
        // flag.
        if (p_admin)
            ok(rq("CreateQueue", t_handle, t_conn, "<QName>" + p_queue + "</QName><Type>Local</Type>"));
        assertTrue(all(rq("ListQueues", t_handle, t_conn, ""), "String").contains(p_queue));
        String t_queue = first(rq("AccessQueue", t_handle, t_conn, "<QName>" + p_queue + "</QName>"));

        for (String t_body : new String[] { "one", "two" })
            ok(rq("Write", t_handle, t_queue, "<Header><format>" + p_format + "</format></Header><Body>" + t_body + "</Body>"));
        String t_rsp = rq("Peek", t_handle, t_queue, "");
        assertEquals(List.of("one", "two"), all(t_rsp, "Body"));
        List<String> t_ids = all(t_rsp, "ConnId");
        // The first peeked message is rewritten and the second is read, which takes it off the
        // queue, so one message, "changed", is left.
        ok(rq("Update", t_handle, t_queue, "<Header><ConnId>" + t_ids.get(0) + "</ConnId><format>" + p_format
            + "</format></Header><Body>changed</Body>"));
        ok(rq("Read", t_handle, t_queue, "<Messages><ConnId>" + t_ids.get(1) + "</ConnId></Messages>"));
        assertEquals(List.of("changed"), all(rq("Peek", t_handle, t_queue, ""), "Body"));

        // A separate session on B must see the same single message, which shows that A's work
        // reached B's queue.
        String t_bHandle = kxyTestSupport.value(onB(kxyTestSupport.request("Login", null, null, credentials(""))), "Handle");
        String t_bConn = first(onB(kxyTestSupport.request("CreateConnection", t_bHandle, null, p_connection)));
        String t_bQueue = first(onB(kxyTestSupport.request("AccessQueue", t_bHandle, t_bConn, "<QName>" + p_queue + "</QName>")));
        assertEquals(List.of("changed"), all(onB(kxyTestSupport.request("Peek", t_bHandle, t_bQueue, "")), "Body"));

        // Unloading all messages with Delete writes remote.pmu under the user's folder in B's
        // profile and empties the queue; Load then puts the message back, seen from both sides.
        t_rsp = rq("Unload", t_handle, t_queue, "<File>remote</File><All>Yes</All><Delete>Yes</Delete>");
        assertEquals(t_rsp, "1", kxyTestSupport.value(t_rsp, "Completion"));
        assertTrue(new File(m_bProfile, "Users/" + USER + "/messages/remote.pmu").exists());
        assertEquals(List.of(), all(onB(kxyTestSupport.request("Peek", t_bHandle, t_bQueue, "")), "Body"));
        assertEquals("1", kxyTestSupport.value(rq("Load", t_handle, t_queue, "<File>remote</File>"), "Completion"));
        assertEquals(List.of("changed"), all(rq("Peek", t_handle, t_queue, ""), "Body"));
        assertEquals(List.of("changed"), all(onB(kxyTestSupport.request("Peek", t_bHandle, t_bQueue, "")), "Body"));
        onB(kxyTestSupport.request("Logout", t_bHandle, null, ""));

        // Each close is checked on A's answer and in B's trace, so both servers must report
        // success.
        ok(rq("CloseQueue", t_handle, t_queue, ""));
        ok(lastOnB("CloseQueue"));
        ok(rq("CloseBackend", t_handle, t_conn, ""));
        ok(lastOnB("CloseBackend"));
        ok(rq("Logout", t_handle, null, ""));
    }

    @Test
    public void mqQueueCommandsActOnTheOtherServer() throws Exception
    {
        // The MQSeries run uses the admin path, creating REMOTE.Q1 before use.
        queueCommands("<MessagingType>MQSeries</MessagingType><Resource>QM1</Resource>", "REMOTE.Q1", "MQSTR", true);
    }

    @Test
    public void jmsQueueCommandsActOnTheOtherServer() throws Exception
    {
        // The JMS run expects no admin flag and uses an existing queue.
        queueCommands("<MessagingType>JMS</MessagingType><Resource>ActiveMQ</Resource>", "KXY.QUEUE1", "TextMessage", false);
    }

    @Test
    public void logoutEndsTheOtherSession() throws Exception
    {
        String t_handle = kxyTestSupport.value(loginA("", m_bPort), "Handle");
        // B's handle for the forwarded session is taken from the answer in B's trace of the newest
        // Login.
        String t_bHandle = kxyTestSupport.value(lastOnB("Login"), "Handle");
        ok(onB(kxyTestSupport.request("ListMBCS", t_bHandle, null, "")));

        ok(rq("Logout", t_handle, null, ""));
        // After Logout on A, the same handle on B must report a closed session.
        assertTrue(onB(kxyTestSupport.request("ListMBCS", t_bHandle, null, "")).contains(text("KXY_ERR_SESSION_CLOSED", t_bHandle)));
    }
}
