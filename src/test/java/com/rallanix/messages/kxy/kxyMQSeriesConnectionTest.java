/*
 * Tests MQSeries connections and queue administration through the server. start() launches the
 * server, rewrites the global profile with three client connections built by client() (MVS1, NOPE,
 * and QM1, which has an AccessList of ann and bob), logs in once as tester and checks that QM1
 * accepts a connection by Resource. Every test shares that one handle through call(). administer
 * runs the same create, list, display, refresh, clear and delete sequence on any connection id and
 * is used for QM1 and MVS1. Tests that change kxyServer's static switches set them back in
 * finally, because the server shares this JVM and later tests expect the values restored.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;
import static com.rallanix.messages.kxy.kxyTestSupport.*;
import static com.ibm.mq.constants.MQConstants.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import org.junit.*;
import com.ibm.mq.*;

/** MQSeries connections and queue administration through the RPC backend, on the stand-in queue managers. */
public class kxyMQSeriesConnectionTest
{
    /**
     * Set once in start(); every test sends it.
     */
    static String m_handle;

    @BeforeClass
    public static void start() throws Exception
    {
        kxyTestSupport.startServer("");
        kxyTestSupport.write(new File(kxyTestSupport.m_profile, "profile.xml"), "<GlobalProfile><ClientConnections>"
            + client("MVS1", "") + client("NOPE", "")
            + client("QM1", "<Property><Name>AccessList</Name><Value>ann, bob</Value></Property>")
            + "</ClientConnections></GlobalProfile>");
        m_handle = kxyTestSupport.login("tester");
        // Connecting to QM1 by Resource is checked once before any test runs.
        assertNotNull(connect("<Resource>QM1</Resource>"));
    }

    /**
     * All entries point at localhost(1414) on channel SYSTEM.DEF.SVRCONN; p_properties is inserted
     * without escaping.
     */
    static String client(String p_qm, String p_properties)
    {
        return "<ClientConnection><Name>" + p_qm + "</Name><Host>localhost(1414)</Host><Resource>" + p_qm
            + "</Resource><Channel>SYSTEM.DEF.SVRCONN</Channel><Properties>" + p_properties + "</Properties></ClientConnection>";
    }

    static String call(String p_operation, String p_id, String p_body) throws IOException
    {
        return kxyTestSupport.post(kxyTestSupport.request(p_operation, m_handle, p_id, p_body));
    }

    static String connect(String p_body) throws IOException
    {
        return call("CreateConnection", null, "<MessagingType>MQSeries</MessagingType>" + p_body);
    }

    /**
     * Returns the response so callers can read ReasonCode or search its text.
     */
    static String failed(String p_response)
    {
        assertEquals(p_response, "Exception", kxyTestSupport.value(p_response, "ReturnCode"));
        return p_response;
    }

    /**
     * The limit -1 keeps trailing empty pieces, so the count of pieces minus one equals the count
     * of occurrences: "a<X>b<X>" splits into a, b and an empty string, giving 2. Pattern.quote
     * makes characters such as < literal.
     */
    static int count(String p_text, String p_part)
    {
        return p_text.split(java.util.regex.Pattern.quote(p_part), -1).length - 1;
    }

    /** Puts messages straight on a stand-in queue (the server's queue managers live in this JVM). */
    static void put(String p_qm, String p_queue, int p_count) throws Exception
    {
        // Connects by queue manager name alone, with no host or channel.
        MQQueueManager t_qm = new MQQueueManager(p_qm);
        // Opened for output only, which is all put needs.
        MQQueue t_queue = t_qm.accessQueue(p_queue, MQOO_OUTPUT);
        MQPutMessageOptions t_pmo = new MQPutMessageOptions();
        // Without a syncpoint each put is visible at once, so DisplayQueue sees the messages
        // without a commit.
        t_pmo.options = MQPMO_NO_SYNCPOINT;
        for (int i = 0; i < p_count; i++)
        {
            MQMessage t_message = new MQMessage();
            t_message.writeString("m" + i);
            t_queue.put(t_message, t_pmo);
        }
        t_queue.close();
        t_qm.disconnect();
    }

    /** Create, list, display, refresh, clear and delete queues; the same results on every platform. */
    static void administer(String p_id, String p_qm) throws Exception
    {
        // The DESCR text is looked for later in DisplayQueue's output.
        ok(call("CreateQueue", p_id, "<QName>KXYT.A</QName><DESCR>first queue</DESCR>"));
        ok(call("CreateQueue", p_id, "<QName>KXYT.B</QName><QType>QLOCAL</QType><MAXDEPTH>5</MAXDEPTH>"));
        // Creating an existing queue fails.
        failed(call("CreateQueue", p_id, "<QName>KXYT.A</QName>"));

        String t_rsp = ok(call("ListQueues", p_id, "<QName>KXYT.*</QName>"));
        assertTrue(t_rsp, t_rsp.contains("<String>KXYT.A</String>") && t_rsp.contains("<String>KXYT.B</String>"));
        // A maximum of 1 makes the two KXYT matches exceed the limit; finally sets it back to 100
        // so later listings work.
        kxyServer.m_maxQName = 1;
        try
        {
            t_rsp = failed(call("ListQueues", p_id, "<QName>KXYT.*</QName>"));
            assertTrue(t_rsp, t_rsp.contains("has 2 queues, more than the maximum of 1"));
        }
        finally
        {
            kxyServer.m_maxQName = 100;
        }

        // Two messages put directly, so CURDEPTH must read 2; the value is trimmed before
        // comparing.
        put(p_qm, "KXYT.A", 2);
        t_rsp = ok(call("DisplayQueue", p_id, "<QName>KXYT.A</QName>"));
        assertEquals("KXYT.A", kxyTestSupport.value(t_rsp, "QUEUE"));
        assertEquals("QLOCAL", kxyTestSupport.value(t_rsp, "TYPE"));
        assertEquals("2", kxyTestSupport.value(t_rsp, "CURDEPTH").trim());
        assertTrue(t_rsp, t_rsp.contains("first queue"));
        // Both names go in one request; the reply has one CURDEPTH per queue, in the order the
        // queues were asked for.
        t_rsp = ok(call("RefreshQueues", p_id, "<QName>KXYT.A</QName><QName>KXYT.B</QName>"));
        assertEquals(t_rsp, 2, count(t_rsp, "<CURDEPTH>"));
        assertTrue(t_rsp, t_rsp.indexOf("KXYT.A") < t_rsp.indexOf("KXYT.B"));
        failed(call("DisplayQueue", p_id, "<QName>KXYT.NONE</QName>"));

        ok(call("ClearQueue", p_id, "<QName>KXYT.A</QName>"));
        assertEquals("0", kxyTestSupport.value(call("DisplayQueue", p_id, "<QName>KXYT.A</QName>"), "CURDEPTH").trim());

        // The user profile lists both queues under this queue manager's Backend. After KXYT.B is
        // deleted the file no longer names it but still names KXYT.A, as checked at 664.
        File t_profile = new File(kxyTestSupport.m_profile, "Users/tester/profile.xml");
        kxyTestSupport.write(t_profile, "<UserProfile><MQSeries><Backend><Name>" + p_qm + "</Name><Type>QMGR</Type><Queues>"
            + "<Queue><Name>KXYT.B</Name></Queue><Queue><Name>KXYT.A</Name></Queue></Queues></Backend></MQSeries><JMS/></UserProfile>");
        // KXYT.B holds a message when it is deleted, and the delete still succeeds.
        put(p_qm, "KXYT.B", 1);
        ok(call("DeleteQueue", p_id, "<QName>KXYT.B</QName>"));
        assertFalse(call("ListQueues", p_id, "<QName>KXYT.*</QName>").contains("KXYT.B"));
        String t_text = new String(Files.readAllBytes(t_profile.toPath()));
        assertTrue(t_text, !t_text.contains("KXYT.B") && t_text.contains("KXYT.A"));
        failed(call("DeleteQueue", p_id, "<QName>KXYT.B</QName>"));
        // Removes the last queue so the queue manager keeps no KXYT queue after the run.
        ok(call("DeleteQueue", p_id, "<QName>KXYT.A</QName>"));
    }

    @Test
    public void connectsByNameAndRefusesAnUnknownQueueManager() throws Exception
    {
        String t_rsp = ok(connect("<Resource>QM1</Resource>"));
        // The second String is Yes here and No at 723, where queue creation is then refused.
        assertTrue(t_rsp, t_rsp.matches("(?s).*<String>\\d+</String><String>Yes</String>.*"));
        // NOPE is in the profile, but the connection fails with reason code 2058.
        t_rsp = failed(connect("<ClientConnection>NOPE</ClientConnection>"));
        assertEquals("2058", kxyTestSupport.value(t_rsp, "ReasonCode"));
    }

    @Test
    public void administersQueuesThroughPCF() throws Exception
    {
        administer(kxyTestSupport.value(ok(connect("<Resource>QM1</Resource>")), "String"), "QM1");
    }

    @Test
    public void administersZOSQueuesThroughMQSC() throws Exception
    {
        // Same sequence as the QM1 test, but reached by ClientConnection name.
        administer(kxyTestSupport.value(ok(connect("<ClientConnection>MVS1</ClientConnection>")), "String"), "MVS1");
    }

    @Test
    public void accessQueueFlagsTheDeadLetterQueueAndCloseBackendEndsTheId() throws Exception
    {
        String t_id = kxyTestSupport.value(ok(connect("<Resource>QM1</Resource>")), "String");
        // The second String is Yes for SYSTEM.DEAD.LETTER.QUEUE and No for an ordinary queue.
        String t_rsp = ok(call("AccessQueue", t_id, "<QName>SYSTEM.DEAD.LETTER.QUEUE</QName>"));
        assertTrue(t_rsp, t_rsp.matches("(?s).*<String>\\d+</String><String>Yes</String>.*"));
        ok(call("CreateQueue", t_id, "<QName>KXYT.E</QName>"));
        t_rsp = ok(call("AccessQueue", t_id, "<QName>KXYT.E</QName>"));
        assertTrue(t_rsp, t_rsp.matches("(?s).*<String>\\d+</String><String>No</String>.*"));

        File t_messages = new File(kxyTestSupport.m_profile, "Users/tester/messages");
        // b.pmu is written before a.pmu, yet the listing returns a.pmu first and leaves out c.txt,
        // which lacks the .pmu ending.
        kxyTestSupport.write(new File(t_messages, "b.pmu"), "x");
        kxyTestSupport.write(new File(t_messages, "a.pmu"), "x");
        kxyTestSupport.write(new File(t_messages, "c.txt"), "x");
        t_rsp = ok(call("ListMessageFiles", t_id, ""));
        assertTrue(t_rsp, t_rsp.contains("<String>a.pmu</String><String>b.pmu</String>") && !t_rsp.contains("c.txt"));

        ok(call("CloseBackend", t_id, ""));
        t_rsp = failed(call("ListQueues", t_id, ""));
        assertTrue(t_rsp, t_rsp.contains("is unknown or closed"));
        // The closed id can no longer be used, so a new QM1 connection removes KXYT.E.
        ok(call("DeleteQueue", kxyTestSupport.value(connect("<Resource>QM1</Resource>"), "String"), "<QName>KXYT.E</QName>"));
    }

    @Test
    public void accessListsAndQueueAdminSwitchRestrictConnections() throws Exception
    {
        // Even with the default switches, QM1 by ClientConnection is refused with 2035; tester is
        // not in its AccessList of ann and bob.
        assertEquals("2035", kxyTestSupport.value(failed(connect("<ClientConnection>QM1</ClientConnection>")), "ReasonCode"));
        kxyServer.m_accessListRequired = true;
        kxyServer.m_adminAuthorization = false;
        try
        {
            // With an access list required, MVS1, which has none, is refused too.
            assertEquals("2035", kxyTestSupport.value(failed(connect("<ClientConnection>MVS1</ClientConnection>")), "ReasonCode"));
            // QM1 by Resource still connects, but with admin authorization off the flag is No and
            // CreateQueue fails.
            String t_rsp = ok(connect("<Resource>QM1</Resource>"));
            assertTrue(t_rsp, t_rsp.contains("<String>No</String>"));
            failed(call("CreateQueue", kxyTestSupport.value(t_rsp, "String"), "<QName>KXYT.F</QName>"));
        }
        finally
        {
            kxyServer.m_accessListRequired = false;
            kxyServer.m_adminAuthorization = true;
        }
    }

    /**
     * True only if a TCP connection to the port is accepted.
     */
    static boolean listening(int p_port)
    {
        try (Socket t_socket = new Socket("127.0.0.1", p_port))
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** A main server in its own JVM (CLASSPATH set, as the README starts it) sends QM2 to a child server. */
    @Test
    public void anotherQueueManagerGetsAChildServerThatEndsWhenIdle() throws Exception
    {
        int t_port;
        // Binding port 0 and closing the socket at once yields a port that is free at that moment.
        try (ServerSocket t_socket = new ServerSocket(0)) { t_port = t_socket.getLocalPort(); }
        File t_config = new File(kxyTestSupport.m_profile, "main.xml");
        String t_text = new String(Files.readAllBytes(new File(kxyTestSupport.m_profile, "kxy.xml").toPath()));
        // The copy of this server's kxy.xml differs only in the new Port and an Idle of 1.
        String t_mainText = t_text.replace("<Port>" + kxyTestSupport.m_port + "</Port>", "<Port>" + t_port + "</Port><Idle>1</Idle>");
        kxyTestSupport.write(t_config, t_mainText);
        ProcessBuilder t_builder = new ProcessBuilder("java", "com.rallanix.messages.kxy.kxyServer", "-f", t_config.getPath())
            .redirectErrorStream(true).redirectOutput(new File(kxyTestSupport.m_profile, "main.out"));
        // The child JVM gets this JVM's class path through the CLASSPATH environment variable.
        t_builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        Process t_main = t_builder.start();
        // The port and cookie are shared support state and are restored in finally so the later
        // tests reach the original server.
        int t_savedPort = kxyTestSupport.m_port;
        String t_savedCookie = kxyTestSupport.m_cookie;
        try
        {
            // Waits up to 100 × 200 ms = 20 s for the new server to accept connections.
            for (int i = 0; i < 100 && !listening(t_port); i++) Thread.sleep(200);
            kxyTestSupport.m_port = t_port;
            kxyTestSupport.forgetCookie();
            String t_handle = kxyTestSupport.login("tester");
            String t_connect = "<MessagingType>MQSeries</MessagingType><Resource>";
            ok(kxyTestSupport.post(kxyTestSupport.request("CreateConnection", t_handle, null, t_connect + "QM1</Resource>")));
            // A config holding only <Configuration> makes the start of a child for QM2 fail with
            // the KXY_ERR_QM_START text.
            kxyTestSupport.write(t_config, "<Configuration>");
            assertTrue(failed(kxyTestSupport.post(kxyTestSupport.request("CreateConnection", t_handle, null, t_connect + "QM2</Resource>")))
                .contains(kxyTestSupport.text("KXY_ERR_QM_START", "QM2")));
            kxyTestSupport.write(t_config, t_mainText);
            // Once the config is restored, the request still fails, but with reason code 2103 and
            // the child's port as NewPort.
            String t_rsp = failed(kxyTestSupport.post(kxyTestSupport.request("CreateConnection", t_handle, null, t_connect + "QM2</Resource>")));
            int t_child = Integer.parseInt(kxyTestSupport.value(t_rsp, "NewPort"));
            assertEquals("2103", kxyTestSupport.value(t_rsp, "ReasonCode"));

            // The child has its own sessions, so the cookie is dropped and tester logs in again
            // there.
            kxyTestSupport.m_port = t_child;
            kxyTestSupport.forgetCookie();
            t_handle = kxyTestSupport.login("tester");
            ok(kxyTestSupport.post(kxyTestSupport.request("CreateConnection", t_handle, null, t_connect + "QM2</Resource>")));
            // The child's output goes to output/QM2.log under the profile directory.
            assertTrue(new File(kxyTestSupport.m_profile, "output/QM2.log").isFile());

            // Polls every 2 s, for up to 180 s, until the idle child stops listening.
            for (int i = 0; i < 90 && listening(t_child); i++) Thread.sleep(2000);
            assertFalse("the idle child server still runs", listening(t_child));
        }
        finally
        {
            kxyTestSupport.m_port = t_savedPort;
            kxyTestSupport.m_cookie = t_savedCookie;
            // Descendants are destroyed first, so a child server does not outlive the main one.
            t_main.descendants().forEach(ProcessHandle::destroy);
            t_main.destroy();
        }
    }
}
