/*
 * Test helpers that write a kxy.xml into a new temporary profile folder, start kxyServer on it,
 * and then build request envelopes, post them over HTTP and read values out of the XML answers
 * with plain string searches. All state is static. startServer sets m_port and m_profile, which
 * post and the tests read later. post keeps the session cookie in m_cookie, so successive calls
 * act as one session until forgetCookie clears it. startServer must run before post; login, ok,
 * value and all then work on the text that post returns.
 */
package com.rallanix.messages.kxy;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;
import static org.junit.Assert.assertEquals;

/**
 * Test helper: starts the server in this JVM (one per test class, since its settings are static)
 * on a free port with a fresh profile path, and posts /RPC2 requests with one cookie jar.
 */
public class kxyTestSupport
{
    /**
     * Made by the last startServer; it holds kxy.xml and an empty bin folder.
     */
    public static File m_profile;
    /**
     * Port of the last started server; post sends every request to it on 127.0.0.1.
     */
    public static int m_port;
    /**
     * Cookie value only, without the name or attributes; null or empty means post sends no Cookie
     * header.
     */
    static String m_cookie;

    /** Starts the server with the base settings plus the given configuration elements. */
    public static int startServer(String p_extra) throws Exception
    {
        m_profile = Files.createTempDirectory("kxyprofile").toFile();
        new File(m_profile, "bin").mkdirs();
        // Port 0 lets the system choose a free port; the socket closes at once so the server can
        // bind that number.
        try (ServerSocket t_socket = new ServerSocket(0)) { m_port = t_socket.getLocalPort(); }
        File t_config = new File(m_profile, "kxy.xml");
        // Resolved against the working directory, so tests must run from the folder that holds
        // conf, with html and mqm/qmgrs under it.
        String t_base = new File("conf").getAbsolutePath();
        // p_extra is spliced in as raw XML just before the closing tag, so it must be well-formed
        // configuration elements.
        write(t_config, "<?xml version=\"1.0\"?>\n<Configuration><ProfilePath>" + m_profile + "</ProfilePath>"
            + "<Port>" + m_port + "</Port><ResourceBase>" + t_base + "/html</ResourceBase>"
            + "<Platform>UNIX</Platform><QMGRS>" + t_base + "/mqm/qmgrs</QMGRS><ValidateUser>No</ValidateUser>"
            + p_extra + "</Configuration>");
        kxyServer.main(new String[] { "-f", t_config.getPath() });
        return m_port;
    }

    public static void write(File p_file, String p_text) throws IOException
    {
        Files.write(p_file.toPath(), p_text.getBytes(StandardCharsets.UTF_8));
    }

    /** A request envelope; handle and connId may be null, body is the inner XML of Body. */
    public static String request(String p_operation, String p_handle, String p_connId, String p_body)
    {
        return "<?xml version=\"1.0\" ?><Request><Header><Operation>" + p_operation + "</Operation>"
            + (p_handle == null ? "" : "<Handle>" + p_handle + "</Handle>")
            + (p_connId == null ? "" : "<ConnId>" + p_connId + "</ConnId>")
            + "</Header><Body>" + (p_body == null ? "" : p_body) + "</Body></Request>";
    }

    /** Posts to /RPC2, sending and keeping the KXYSESSION cookie; returns the response text. */
    public static String post(String p_xml) throws IOException
    {
        HttpURLConnection t_con = (HttpURLConnection)new URL("http://127.0.0.1:" + m_port + "/RPC2").openConnection();
        t_con.setRequestMethod("POST");
        t_con.setReadTimeout(120000);
        t_con.setDoOutput(true);
        if (m_cookie != null && m_cookie.length() > 0)
            t_con.setRequestProperty("Cookie", "KXYSESSION=" + m_cookie);
        byte[] t_bytes = p_xml.getBytes(StandardCharsets.UTF_8);
        t_con.setFixedLengthStreamingMode(t_bytes.length);
        t_con.getOutputStream().write(t_bytes);
        // Read before the body, so a new cookie is kept even when getInputStream then throws for
        // an error status. 11 is the length of KXYSESSION=, and the split drops attributes:
        // "KXYSESSION=ab12; Path=/" keeps ab12.
        String t_set = t_con.getHeaderField("Set-Cookie");
        if (t_set != null && t_set.startsWith("KXYSESSION="))
            m_cookie = t_set.substring(11).split(";")[0];
        try (InputStream t_in = t_con.getInputStream())
        {
            return new String(t_in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void forgetCookie()
    {
        m_cookie = null;
    }

    /** The text of the first element of that name in an XML text, or null. */
    public static String value(String p_xml, String p_name)
    {
        int t_start = p_xml.indexOf("<" + p_name + ">");
        if (t_start < 0)
            return null;
        // Skips past the opening tag; for Handle that adds 8, the length of <Handle>.
        t_start += p_name.length() + 2;
        // If no closing tag follows, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        return p_xml.substring(t_start, p_xml.indexOf("</" + p_name + ">", t_start));
    }

    /** Logs in as that user (any password when ValidateUser is No) and returns the handle. */
    public static String login(String p_user) throws IOException
    {
        String t_rsp = post(request("Login", null, null, "<UserId>" + p_user + "</UserId><Password>pw</Password>"));
        return value(t_rsp, "Handle");
    }

    /** Asserts that the answer is a Success and returns it. */
    public static String ok(String p_rsp)
    {
        // The whole response is the assertion message, so a failing test shows the server's
        // answer.
        assertEquals(p_rsp, "Success", value(p_rsp, "ReturnCode"));
        return p_rsp;
    }

    /** The texts of every leaf element of that name, in order. */
    public static List<String> all(String p_rsp, String p_name)
    {
        List<String> t_list = new ArrayList<String>();
        // [^<]* lets only elements that hold plain text match, so nested ones are skipped; p_name
        // goes into the pattern unquoted.
        Matcher t_m = Pattern.compile("<" + p_name + ">([^<]*)</" + p_name + ">").matcher(p_rsp);
        while (t_m.find())
            t_list.add(t_m.group(1));
        return t_list;
    }

    /** The bundle text as it stands escaped in a response. */
    public static String text(String p_key, Object... p_args)
    {
        // Only angle brackets are escaped, as the Explanation text stands in a response: <QM2>
        // becomes &lt;QM2&gt;.
        return kxyException.format(p_key, p_args).getMessage().replace("<", "&lt;").replace(">", "&gt;");
    }
}
