/*
 * Drives an in-process server through kxyTestSupport posts, covering login rules, session ends,
 * idle timeout, tracing with masked passwords, echo and Hold, formats and metadata, resource
 * lists, and the global and user profiles. Tests that change statics on kxyServer or
 * kxyUIDValidate restore them in finally, because every test here shares that one server. ann is
 * the only administrator, so only ann may change the global profile.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;
import static com.rallanix.messages.kxy.kxyTestSupport.*;
import static org.junit.Assume.*;

import java.io.*;
import java.nio.file.Files;
import org.junit.*;

/** Logins and sessions, formats, metadata, resources and profiles, through the server in-process. */
public class kxySessionTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // A temporary .mdr file defines the formats Order and Line; kxy.mdr.path must be set
        // before the server starts for the Orders namespace to list them.
        File t_mdr = Files.createTempDirectory("kxymdr").toFile();
        kxyTestSupport.write(new File(t_mdr, "Orders.mdr"), "format Order\n  id char 8\nend\nformat Line\n  qty int32\nend\n");
        System.setProperty("kxy.mdr.path", t_mdr.getPath());
        kxyTestSupport.startServer("<Administrators><User>ann</User></Administrators><MBCS><CCSID>1208</CCSID><CCSID>930</CCSID></MBCS>");
    }

    static String call(String p_operation, String p_handle, String p_body) throws IOException
    {
        return kxyTestSupport.post(kxyTestSupport.request(p_operation, p_handle, null, p_body));
    }

    /**
     * Returns the exit status, a space, then the merged output, so callers test success with
     * startsWith("0").
     */
    static String run(String... p_cmd) throws Exception
    {
        Process t_p = new ProcessBuilder(p_cmd).redirectErrorStream(true).start();
        t_p.getOutputStream().close();
        String t_out = new String(t_p.getInputStream().readAllBytes());
        return t_p.waitFor() + " " + t_out;
    }

    @Test
    public void loginChecksTheOperatingSystem() throws Exception
    {
        // Runs only when pamtester exists and the uid is 0, because adding the user and setting
        // its password need root.
        assumeTrue(run("which", "pamtester").startsWith("0") && run("id", "-u").startsWith("0 0"));
        if (!run("id", "kxytest").startsWith("0"))
        {
            run("useradd", "-M", "kxytest");
            new ProcessBuilder("sh", "-c", "echo 'kxytest:Kxy-pw1' | chpasswd").start().waitFor();
        }
        // OS password checks stay off for the other tests, which log in without a real password,
        // so the flag is reset in finally.
        kxyUIDValidate.m_enable = true;
        try
        {
            String t_rsp = call("Login", null, "<UserId>kxytest</UserId><Password>Kxy-pw1</Password>");
            assertNotNull(t_rsp, kxyTestSupport.value(t_rsp, "Handle"));
            t_rsp = call("Login", null, "<UserId>kxytest</UserId><Password>wrong</Password>");
            assertTrue(t_rsp, t_rsp.contains(text("KXY_ERR_LOGIN", "Authentication failure")));
        }
        finally
        {
            kxyUIDValidate.m_enable = false;
        }
    }

    @Test
    public void loginRulesAndTheSessionsEnd() throws Exception
    {
        // A user id with a colon is refused before any session is made.
        assertTrue(call("Login", null, "<UserId>a:b</UserId><Password>x</Password>").contains(text("KXY_ERR_UID")));
        assertNotNull(kxyTestSupport.login("bob"));
        // The cookie must not look like a user name, an underscore and a number.
        assertFalse(kxyTestSupport.m_cookie, kxyTestSupport.m_cookie.matches("[^_]*_\\d+"));
        // An empty Login returns the session already tied to the cookie, with bob's id and without
        // a Password element.
        String t_rsp = call("Login", null, "");
        assertEquals("bob", kxyTestSupport.value(t_rsp, "UserId"));
        assertNull(kxyTestSupport.value(t_rsp, "Password"));
        String t_handle = kxyTestSupport.value(t_rsp, "Handle");

        assertTrue(call("Nonsense", t_handle, "").contains(text("KXY_ERR_CMD", "Nonsense")));
        assertTrue(call("Logout", t_handle, "").contains("<ReturnCode>Success</ReturnCode>"));
        assertTrue(call("echo", t_handle, "<A/>").contains(text("KXY_ERR_SESSION_CLOSED", t_handle)));
        // With no handle at all, the closed-session text is built with an empty handle.
        assertTrue(call("ListMBCS", null, "").contains(text("KXY_ERR_SESSION_CLOSED", "")));

        t_handle = kxyTestSupport.login("bob");
        // Without the cookie, a valid handle alone is refused with a security error.
        kxyTestSupport.forgetCookie();
        assertTrue(call("echo", t_handle, "<A/>").contains(text("KXY_ERR_SECURITY")));
    }

    @Test
    public void idleSessionIsClosed() throws Exception
    {
        int t_idle = kxyServer.m_idle;
        // The 1.5-second sleep must outlast the lowered idle limit so the next call finds the
        // session closed.
        kxyServer.m_idle = 300;
        try
        {
            String t_handle = kxyTestSupport.login("bob");
            Thread.sleep(1500);
            assertTrue(call("echo", t_handle, "<A/>").contains(text("KXY_ERR_IDLE")));
        }
        finally
        {
            kxyServer.m_idle = t_idle;
        }
    }

    @Test
    public void traceLogsExchangesWithPasswordsMasked() throws Exception
    {
        PrintStream t_stderr = kxyServer.m_stderr;
        ByteArrayOutputStream t_log = new ByteArrayOutputStream();
        // stderr is captured and tracing set to Log only around one login, then everything is
        // restored so other tests write no trace.
        kxyServer.m_stderr = new PrintStream(t_log, true);
        kxyServer.m_trace = true;
        kxyServer.m_debug = "Log";
        try
        {
            kxyTestSupport.login("bob");
        }
        finally
        {
            kxyServer.m_stderr = t_stderr;
            kxyServer.m_trace = false;
            kxyServer.m_debug = "None";
        }
        // The trace on stderr masks the password but keeps the rest of the exchange, including the
        // returned Handle.
        assertTrue(t_log.toString().contains("<UserId>bob</UserId><Password>******</Password>"));
        assertTrue(t_log.toString().contains("<Handle>"));
        File[] t_files = new File(kxyTestSupport.m_profile, "output").listFiles((d, n) -> n.matches("msg\\d+\\.xml"));
        // Exactly one file is expected, so this login must be the only traced exchange in the
        // profile's output folder.
        assertEquals(1, t_files.length);
        String t_msg = new String(Files.readAllBytes(t_files[0].toPath()));
        assertTrue(t_msg, t_msg.matches("(?s)<Message\\d+><Request>.*<Password>\\*+</Password>.*</Request>.*<Response>.*<Handle>.*"));
    }

    @Test
    public void echoAndHold() throws Exception
    {
        String t_handle = kxyTestSupport.login("bob");
        // Echo returns the body inside Table unchanged, with the escaped ampersand and repeated
        // elements kept.
        assertTrue(call("echo", t_handle, "<A>x &amp; y</A><B><C>1</C><C>2</C></B>").contains("<Table><A>x &amp; y</A><B><C>1</C><C>2</C></B></Table>"));
        assertTrue(call("Hold", t_handle, "").contains("<ReturnCode>Success</ReturnCode>"));
        // Hold with Cancel Yes must also succeed on the same session.
        assertTrue(call("Hold", t_handle, "<Cancel>Yes</Cancel>").contains("<ReturnCode>Success</ReturnCode>"));
    }

    @Test
    public void formatsAndMetadata() throws Exception
    {
        String t_handle = kxyTestSupport.login("bob");
        // CCSIDs are listed in configuration order, 1208 then 930, not sorted.
        assertTrue(call("ListMBCS", t_handle, "").contains("<List><String>1208</String><String>930</String></List>"));
        String t_rsp = call("ListFormats", t_handle, "<Namespace>:CandleInternal.MessageEditor</Namespace>");
        assertTrue(t_rsp, t_rsp.contains("<String>TextMessage</String>") && t_rsp.contains("<String>MQDEAD</String>"));
        // The formats from Orders.mdr come back sorted, Line before Order.
        assertTrue(call("ListFormats", t_handle, "<Namespace>:Orders</Namespace>").contains("<List><String>Line</String><String>Order</String></List>"));

        t_rsp = call("GetMetadata", t_handle, "<Name>MQMD</Name>");
        // MQMD metadata gives accountingToken as BINARY with minLen and maxLen both 32, and
        // characterSet with a numeric default.
        assertTrue(t_rsp, t_rsp.matches("(?s).*<String><Properties[^>]*><accountingToken kxyType=\"BINARY\"[^>]* maxLen=\"32\"[^>]* minLen=\"32\"/>.*"));
        assertTrue(t_rsp, t_rsp.matches("(?s).*<characterSet Default=\"\\d+\" kxyType=.*"));
        assertTrue(call("GetMetadata", t_handle, "<Name>JMSMD</Name>").contains("<JMSCorrelationID kxyType=\"STRING\""));
        assertTrue(call("GetMetadata", t_handle, "<Name>Nope</Name>").contains("<ReturnCode>Exception</ReturnCode>"));
    }

    @Test
    public void listResources() throws Exception
    {
        String t_handle = kxyTestSupport.login("bob");
        assertTrue(call("ListResources", t_handle, "<MessagingType>MQSeries</MessagingType>")
            .contains("<List><Resource><Name>MVS1</Name></Resource><Resource><Name>QM1</Name></Resource><Resource><Name>QM2</Name></Resource></List>"));
        // profile.xml is written with contexts in the order b, a; the answer lists them as a then
        // b, and only b carries a URL.
        kxyTestSupport.write(new File(kxyTestSupport.m_profile, "profile.xml"),
            "<GlobalProfile><Contexts><Context><Name>b</Name><URL>vm://b</URL></Context><Context><Name>a</Name></Context></Contexts></GlobalProfile>");
        try
        {
            assertTrue(call("ListResources", t_handle, "<MessagingType>JMS</MessagingType>")
                .contains("<List><Resource><Name>a</Name></Resource><Resource><Name>b</Name><URL>vm://b</URL></Resource></List>"));
        }
        finally
        {
            // The file is removed even on failure, so other tests start without a global profile.
            new File(kxyTestSupport.m_profile, "profile.xml").delete();
        }
        // An unknown messaging type is refused, and the error names it.
        assertTrue(call("ListResources", t_handle, "<MessagingType>X</MessagingType>").contains(text("KXY_ERR_TYPE", "X")));
    }

    @Test
    public void globalProfile() throws Exception
    {
        String t_bob = kxyTestSupport.login("bob");
        assertTrue(call("GetGlobalProfile", t_bob, "").contains("<String><GlobalProfile/></String>"));
        String t_conn = "<ClientConnection><Name>x</Name><Host>h</Host><Resource>QM1</Resource><Channel>C</Channel><Properties>"
            + "<Property><Name>MQAdminUser</Name><Value>mqm</Value></Property>";
        // bob is not an administrator, so his update is refused as an owner error.
        assertTrue(call("UpdateGlobalProfile", t_bob, t_conn + "</Properties></ClientConnection>").contains(text("KXY_ERR_OWNER")));

        String t_ann = kxyTestSupport.login("ann");
        call("UpdateGlobalProfile", t_ann, t_conn + "</Properties></ClientConnection>");
        // The second connection differs only in its resource and has an AccessList of ann and cy.
        call("UpdateGlobalProfile", t_ann, t_conn.replace("QM1", "QM2") + "<Property><Name>AccessList</Name><Value>ann, cy</Value></Property></Properties></ClientConnection>");
        call("UpdateGlobalProfile", t_ann, "<Defaults/><Context><Name>d</Name><Queue>Q</Queue></Context>");
        call("UpdateGlobalProfile", t_ann, "<Context><Name>c</Name><URL>vm://c</URL></Context>");
        String t_rsp = call("GetGlobalProfile", t_ann, "");
        // Client connections are listed under the name host$resource$channel, for example h$QM1$C,
        // and ann sees the admin user in clear.
        assertTrue(t_rsp, t_rsp.contains("<Name>h$QM1$C</Name>") && t_rsp.contains("<Name>h$QM2$C</Name>") && t_rsp.contains("<Value>mqm</Value>"));
        assertTrue(t_rsp, t_rsp.contains("<Defaults><Context><Name>d</Name><Queue>Q</Queue></Context></Defaults>") && t_rsp.contains("<URL>vm://c</URL>"));

        // bob is not on the AccessList of the QM2 connection, so it is left out, and he sees
        // property values masked.
        t_rsp = call("GetGlobalProfile", kxyTestSupport.login("bob"), "<Type>ClientConnections</Type>");
        assertTrue(t_rsp, t_rsp.contains("<Name>h$QM1$C</Name>") && t_rsp.contains("<Value>******</Value>"));
        assertFalse(t_rsp, t_rsp.contains("QM2") || t_rsp.contains("mqm"));
    }

    @Test
    public void userProfile() throws Exception
    {
        String t_handle = kxyTestSupport.login("dan");
        // Two updates on the same backend add queues to it, and the backend holds Q1 then Q2.
        call("UpdateUserProfile", t_handle, "<Type>MQSeries</Type><Backend>QM1</Backend><Queue><Name>Q1</Name><Type>local</Type></Queue>");
        call("UpdateUserProfile", t_handle, "<Type>MQSeries</Type><Backend>QM1</Backend><Queue><Name>Q2</Name><Type>local</Type></Queue>");
        String t_backend = "<Backend><Name>QM1</Name><Type>MQSeries</Type><Queues><Queue><Name>Q1</Name><Type>local</Type></Queue><Queue><Name>Q2</Name><Type>local</Type></Queue></Queues></Backend>";
        assertTrue(call("GetUserProfile", t_handle, "<Type>MQSeries</Type>").contains("<UserProfile>" + t_backend + "</UserProfile>"));
        assertTrue(call("GetUserProfile", t_handle, "<Type>MQSeries</Type><Backend>QM1</Backend>").contains("<UserProfile>" + t_backend + "</UserProfile>"));
        // Naming a queue narrows the answer to that queue alone.
        assertTrue(call("GetUserProfile", t_handle, "<Type>MQSeries</Type><Backend>QM1</Backend><Queue>Q2</Queue>")
            .contains("<UserProfile><Backend><Queues><Queue><Name>Q2</Name><Type>local</Type></Queue></Queues></Backend></UserProfile>"));
        // An unknown backend gives an empty UserProfile, not an error.
        assertTrue(call("GetUserProfile", t_handle, "<Type>MQSeries</Type><Backend>QM9</Backend>").contains("<UserProfile/>"));
        // A JMS entry named QM1 is kept apart from the MQSeries one and is found only under Type
        // JMS.
        call("UpdateUserProfile", t_handle, "<Type>JMS</Type><Backend>QM1</Backend><Queue><Name>J1</Name><Type>local</Type></Queue>");
        assertTrue(call("GetUserProfile", t_handle, "<Type>JMS</Type><Backend>QM1</Backend>").contains("<Queue><Name>J1</Name>"));
    }
}
