/*
 * Tests the JMS side of the server, using the context named ActiveMQ from the sample global
 * profile, which lists queues KXY.QUEUE1 and KXY.QUEUE2. The helpers chain together: connect
 * returns a connection id, access opens a queue on that connection and returns a queue id, and
 * write, peek and rq then address that queue id. Individual messages are picked by the ConnId
 * values that Peek returns; messages() wraps them for Read, Copy, Forward and Paste. A fresh login
 * before each test stores the handle that every request carries, and the logout after it ends that
 * handle.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;
import static com.rallanix.messages.kxy.kxyTestSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMS connections, queues and messages through the RPC backend, on the sample global profile's
 * ActiveMQ context (broker in this JVM). Each test logs in and out: the logout closes the
 * connections, and with the last one the non-persistent broker and its messages.
 */
public class kxyJMSTest
{
    /**
     * Body selecting the JMS context by name; an unknown name such as Nope is refused at 390.
     */
    static final String JMS = "<MessagingType>JMS</MessagingType><Resource>ActiveMQ</Resource>";
    String m_handle;

    @BeforeClass
    public static void start() throws Exception
    {
        kxyTestSupport.startServer("");
        // The path is relative to the working directory; the copy lands in the profile directory
        // that startServer prepared.
        Files.copy(new File("conf/profile/profile.xml").toPath(), new File(kxyTestSupport.m_profile, "profile.xml").toPath());
    }

    @Before
    public void login() throws Exception
    {
        m_handle = kxyTestSupport.login("jmsuser");
    }

    @After
    public void logout() throws Exception
    {
        // Logout takes no id and no body.
        rq("Logout", null, "");
    }

    /**
     * p_id is null for session-level operations such as CreateConnection and GetMetadata,
     * otherwise a connection or queue id.
     */
    String rq(String p_op, String p_id, String p_body) throws Exception
    {
        return kxyTestSupport.post(kxyTestSupport.request(p_op, m_handle, p_id, p_body));
    }

    /**
     * For CreateConnection and AccessQueue, the first String value is the new id.
     */
    static String first(String p_rsp)
    {
        return kxyTestSupport.value(p_rsp, "String");
    }

    /**
     * Unlike kxyDSTest.fails, nothing is unescaped here, so callers write &lt; and &gt; in p_text,
     * as at 501.
     */
    static void assertException(String p_rsp, String p_text)
    {
        assertEquals(p_rsp, "Exception", kxyTestSupport.value(p_rsp, "ReturnCode"));
        assertTrue(p_rsp, kxyTestSupport.value(p_rsp, "Explanation").contains(p_text));
    }

    String connect() throws Exception
    {
        String t_rsp = rq("CreateConnection", null, JMS);
        ok(t_rsp);
        return first(t_rsp);
    }

    /**
     * With Transaction Yes, reads and writes on the queue take effect only after a Commit and can
     * be undone by Rollback.
     */
    String access(String p_conn, String p_queue, boolean p_transaction) throws Exception
    {
        String t_rsp = rq("AccessQueue", p_conn, "<QName>" + p_queue + "</QName>" + (p_transaction ? "<Transaction>Yes</Transaction>" : ""));
        ok(t_rsp);
        return first(t_rsp);
    }

    /**
     * An empty p_header writes a message with default header values.
     */
    void write(String p_queue, String p_header, String p_body) throws Exception
    {
        ok(rq("Write", p_queue, "<Header>" + p_header + "</Header><Body>" + p_body + "</Body>"));
    }

    String peek(String p_queue) throws Exception
    {
        String t_rsp = rq("Peek", p_queue, "");
        ok(t_rsp);
        return t_rsp;
    }

    String messages(String p_connIds)
    {
        return "<Messages><ConnId>" + p_connIds + "</ConnId></Messages>";
    }

    /**
     * Resources and their queues come back in the order the sample profile gives them.
     */
    @Test
    public void listResourcesGivesTheSampleContext() throws Exception
    {
        String t_rsp = rq("ListResources", null, "<MessagingType>JMS</MessagingType>");
        ok(t_rsp);
        assertEquals(List.of("ActiveMQ"), all(t_rsp, "Name"));
        assertEquals(List.of("KXY.QUEUE1", "KXY.QUEUE2"), all(t_rsp, "Queue"));
    }

    @Test
    public void createConnectionNeedsAKnownContext() throws Exception
    {
        assertNotNull(connect());
        assertException(rq("CreateConnection", null, "<MessagingType>JMS</MessagingType><Resource>Nope</Resource>"), "Nope");
    }

    /**
     * The Copy fills the clipboard. The JMS connection created afterwards empties it, so the Paste
     * reports 0 as its Completion count.
     */
    @Test
    public void switchFromMQSeriesToJMSEmptiesTheClipboard() throws Exception
    {
        String t_queue = access(connect(), "KXY.QUEUE1", false);
        write(t_queue, "", "copied");
        String t_msg = kxyTestSupport.value(peek(t_queue), "ConnId");
        ok(rq("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><Resource>QM1</Resource>"));
        ok(rq("Copy", t_queue, messages(t_msg)));
        connect();
        String t_rsp = rq("Paste", t_queue, "");
        ok(t_rsp);
        assertEquals("0", kxyTestSupport.value(t_rsp, "Completion"));
    }

    @Test
    public void listQueuesGivesTheContextQueues() throws Exception
    {
        String t_conn = connect(), t_rsp = rq("ListQueues", t_conn, "");
        ok(t_rsp);
        assertEquals(List.of("KXY.QUEUE1", "KXY.QUEUE2"), all(t_rsp, "String"));
        assertEquals(List.of("KXY.QUEUE2"), all(rq("ListQueues", t_conn, "<QName>KXY.QUEUE2</QName>"), "String"));
        // A trailing * matches by prefix; a plain name matches only that queue.
        assertEquals(List.of("KXY.QUEUE1"), all(rq("ListQueues", t_conn, "<QName>KXY.QUEUE1*</QName>"), "String"));
    }

    /**
     * The second message sets no priority and comes back with 4. A property without a Type is
     * reported as String, and each message's property types are followed by a RAW_TEXT entry,
     * giving four Type values for two messages.
     */
    @Test
    public void writtenMessagesArePeekedWithTheirHeaderAndProperties() throws Exception
    {
        String t_queue = access(connect(), "KXY.QUEUE1", false);
        write(t_queue, "<JMSPriority>6</JMSPriority><Properties><Property><Name>Color</Name><Value>red</Value></Property></Properties>", "first");
        write(t_queue, "<JMSCorrelationID>c2</JMSCorrelationID><Properties><Property><Name>Size</Name><Type>Integer</Type><Value>42</Value></Property></Properties>", "second");
        String t_rsp = peek(t_queue);
        assertEquals(List.of("first", "second"), all(t_rsp, "Body"));
        assertEquals(2, all(t_rsp, "JMSMessageID").size());
        assertEquals(List.of("6", "4"), all(t_rsp, "JMSPriority"));
        assertEquals(List.of("c2"), all(t_rsp, "JMSCorrelationID"));
        assertEquals(List.of("Color", "Size"), all(t_rsp, "Name"));
        assertEquals(List.of("String", "RAW_TEXT", "Integer", "RAW_TEXT"), all(t_rsp, "Type"));
        assertEquals(List.of("red", "42"), all(t_rsp, "Value"));
        // A non-numeric JMSPriority is refused, and the explanation contains the rejected value.
        assertException(rq("Write", t_queue, "<Header><JMSPriority>high</JMSPriority></Header><Body>x</Body>"), "high");
    }

    @Test
    public void updateReplacesTheBody() throws Exception
    {
        String t_queue = access(connect(), "KXY.QUEUE1", false);
        write(t_queue, "<Properties><Property><Name>Color</Name><Value>red</Value></Property></Properties>", "old");
        String t_msg = kxyTestSupport.value(peek(t_queue), "ConnId");
        // The message is picked by its ConnId; the new body replaces the old one and the Color
        // property survives.
        ok(rq("Update", t_queue, "<Header><ConnId>" + t_msg + "</ConnId><format>TextMessage</format></Header><Body>new</Body>"));
        String t_rsp = peek(t_queue);
        assertEquals(List.of("new"), all(t_rsp, "Body"));
        assertEquals(List.of("red"), all(t_rsp, "Value"));
    }

    @Test
    public void readRemovesTheMessage() throws Exception
    {
        String t_queue = access(connect(), "KXY.QUEUE1", false);
        write(t_queue, "", "one");
        write(t_queue, "", "two");
        String t_rsp = rq("Read", t_queue, messages(all(peek(t_queue), "ConnId").get(0)));
        // Completion counts the messages read: one ConnId was given, so one message is read and
        // "two" remains.
        assertEquals("1", kxyTestSupport.value(t_rsp, "Completion"));
        assertEquals(List.of("two"), all(peek(t_queue), "Body"));
    }

    @Test
    public void rollbackBringsAReadMessageBackAndCommitDoesNot() throws Exception
    {
        String t_queue = access(connect(), "KXY.QUEUE1", true);
        write(t_queue, "", "kept");
        // The write is committed first, so the later Rollback undoes only the Read.
        ok(rq("Commit", t_queue, ""));
        ok(rq("Read", t_queue, messages(kxyTestSupport.value(peek(t_queue), "ConnId"))));
        ok(rq("Rollback", t_queue, ""));
        String t_rsp = peek(t_queue);
        assertEquals(List.of("kept"), all(t_rsp, "Body"));
        // The rolled-back message comes back flagged as redelivered.
        assertEquals(List.of("true"), all(t_rsp, "JMSRedelivered"));
        ok(rq("Read", t_queue, messages(kxyTestSupport.value(t_rsp, "ConnId"))));
        ok(rq("Commit", t_queue, ""));
        assertEquals(List.of(), all(peek(t_queue), "Body"));
    }

    /**
     * Paste writes the clipboard into the target queue: JMSDestination becomes KXY.QUEUE2, JMSType
     * is kept, and the source message stays in KXY.QUEUE1.
     */
    @Test
    public void copyPastesIntoTheOtherQueue() throws Exception
    {
        String t_conn = connect();
        String t_queue1 = access(t_conn, "KXY.QUEUE1", false);
        write(t_queue1, "<JMSType>t1</JMSType>", "copy me");
        ok(rq("Copy", t_queue1, messages(kxyTestSupport.value(peek(t_queue1), "ConnId"))));
        String t_queue2 = access(t_conn, "KXY.QUEUE2", false);
        assertEquals("1", kxyTestSupport.value(rq("Paste", t_queue2, ""), "Completion"));
        String t_rsp = peek(t_queue2);
        assertEquals(List.of("copy me"), all(t_rsp, "Body"));
        assertEquals(List.of("KXY.QUEUE2"), all(t_rsp, "JMSDestination"));
        assertEquals(List.of("t1"), all(t_rsp, "JMSType"));
        assertEquals(List.of("copy me"), all(peek(t_queue1), "Body"));
    }

    @Test
    public void forwardMovesToTheNamedQueue() throws Exception
    {
        String t_conn = connect();
        String t_queue1 = access(t_conn, "KXY.QUEUE1", false);
        write(t_queue1, "", "moved");
        // Forward moves the message to the named queue and reports 1 moved; an unknown target is
        // refused with its name in the explanation.
        String t_rsp = rq("Forward", t_queue1, messages(kxyTestSupport.value(peek(t_queue1), "ConnId")) + "<QName>KXY.QUEUE2</QName>");
        assertEquals("1", kxyTestSupport.value(t_rsp, "Completion"));
        assertEquals(List.of(), all(peek(t_queue1), "Body"));
        assertEquals(List.of("moved"), all(peek(access(t_conn, "KXY.QUEUE2", false)), "Body"));
        write(t_queue1, "", "stays");
        t_rsp = rq("Forward", t_queue1, messages(kxyTestSupport.value(peek(t_queue1), "ConnId")) + "<QName>NO.SUCH</QName>");
        assertException(t_rsp, "&lt;NO.SUCH&gt; does not exist");
        assertException(rq("AccessQueue", t_conn, "<QName>NO.SUCH</QName>"), "&lt;NO.SUCH&gt; does not exist");
    }

    @Test
    public void unloadAndLoadRoundTrip() throws Exception
    {
        String t_conn = connect();
        String t_queue1 = access(t_conn, "KXY.QUEUE1", false);
        write(t_queue1, "<JMSPriority>7</JMSPriority><Properties><Property><Name>Color</Name><Value>blue</Value></Property></Properties>", "u1");
        write(t_queue1, "", "u2");
        // All and Delete unload both messages into Users/jmsuser/messages/jms.pmu and empty the
        // queue; Completion is 2.
        assertEquals("2", kxyTestSupport.value(rq("Unload", t_queue1, "<File>jms</File><All>Yes</All><Delete>Yes</Delete>"), "Completion"));
        assertEquals(List.of(), all(peek(t_queue1), "Body"));
        assertTrue(new File(kxyTestSupport.m_profile, "Users/jmsuser/messages/jms.pmu").isFile());
        String t_queue2 = access(t_conn, "KXY.QUEUE2", false);
        // Load reads the same file back. Priority 7 and the Color property survive, and the
        // message with no priority set comes back with 4.
        assertEquals("2", kxyTestSupport.value(rq("Load", t_queue2, "<File>jms</File>"), "Completion"));
        String t_rsp = peek(t_queue2);
        assertEquals(List.of("u1", "u2"), all(t_rsp, "Body"));
        assertEquals(List.of("7", "4"), all(t_rsp, "JMSPriority"));
        assertEquals(List.of("blue"), all(t_rsp, "Value"));
        // A name that leaves the messages folder is refused.
        assertException(rq("Load", t_queue2, "<File>../../jms</File>"), "file name");
    }

    @Test
    public void closeQueueAndBackendReleaseTheirIds() throws Exception
    {
        String t_conn = connect();
        String t_queue = access(t_conn, "KXY.QUEUE1", false);
        ok(rq("CloseQueue", t_queue, ""));
        // Once closed, an id is unknown, and the explanation quotes it between &lt; and &gt;.
        assertException(rq("Peek", t_queue, ""), "&lt;" + t_queue + "&gt;");
        ok(rq("CloseBackend", t_conn, ""));
        assertException(rq("ListQueues", t_conn, ""), "&lt;" + t_conn + "&gt;");
    }

    @Test
    public void queueAdministrationHasNoMeansInJMS() throws Exception
    {
        // JMS has no means to create queues, so the request is refused and the explanation names
        // the operation.
        assertException(rq("CreateQueue", connect(), "<QName>NEW</QName>"), "CreateQueue");
    }

    @Test
    public void metadataOfJMSMD() throws Exception
    {
        String t_rsp = rq("GetMetadata", null, "<Name>JMSMD</Name>");
        ok(t_rsp);
        // The Default of 4 matches the priority that Peek shows for messages written without one.
        assertTrue(t_rsp, t_rsp.contains("JMSMessageID") && t_rsp.contains("JMSPriority Default=\"4\""));
    }
}
