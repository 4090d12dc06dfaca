/*
 * Unit tests of kxyXML that need no server. parse builds a request with kxyTestSupport and checks
 * how its Body becomes one parameter object, and build wraps its arguments in a Vector for
 * buildResponse. decodeResponse reads the built bytes back. Together the tests pin down the
 * mapping between XML and Java values: repeated or filter elements become lists and nested
 * elements become tables. Some operations keep raw KxmField or KxmMessage values, and results are
 * written under String, List, Table, Resource or Message tags. The last test covers findField,
 * getElements, sort and stripProlog on KxmMessage trees.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.*;
import com.rallanix.roma.kxm.*;

/** The /RPC2 parse and build rules of kxyXML, and its profile helpers. */
public class kxyXMLTest
{
    /**
     * Every parsed request has handle h1 and no ConnId, and its whole Body becomes element 0 of
     * m_params.
     */
    static kxyXML parse(String p_operation, String p_body) throws Exception
    {
        return new kxyXML(kxyTestSupport.request(p_operation, "h1", null, p_body).getBytes(StandardCharsets.UTF_8));
    }

    static String build(Object... p_result) throws Exception
    {
        // The first argument is the header: a Hashtable, or a String that is written as the
        // ReturnCode. The rest are body results, and the UTF-8 bytes are turned back into text for
        // string checks.
        return new String(kxyXML.buildResponse("op", new Vector(Arrays.asList(p_result))), StandardCharsets.UTF_8);
    }

    @Test
    public void requestBodyBecomesTypedParameters() throws Exception
    {
        // Two ConnId children give a list, entities are decoded, an empty element gives an empty
        // table, and a ColumnHeaderFilter that holds only text is still wrapped in a list.
        kxyXML t_x = parse("Peek", "<Mode>Next</Mode><Messages><ConnId>m1</ConnId><ConnId>m2</ConnId></Messages>"
            + "<Count>a &amp; &lt;b&gt;</Count><MessageSelector/><ColumnHeaderFilter>format</ColumnHeaderFilter>");
        assertEquals("Peek", t_x.m_operation);
        assertEquals("h1", t_x.m_handle);
        // No ConnId was sent, so the object id stays null.
        assertNull(t_x.m_objId);
        Hashtable t_p = (Hashtable)t_x.m_params.get(0);
        assertEquals("Next", t_p.get("Mode"));
        assertEquals("a & <b>", t_p.get("Count"));
        assertEquals(Arrays.asList("m1", "m2"), ((Hashtable)t_p.get("Messages")).get("ConnId"));
        assertEquals(new Hashtable(), t_p.get("MessageSelector"));
        assertEquals(Arrays.asList("format"), t_p.get("ColumnHeaderFilter"));

        // With child elements, ColumnHeaderFilter lists their texts whatever the children are
        // named, while a lone ConnId under Messages stays a plain string, not a one-item list.
        t_p = (Hashtable)parse("Peek", "<ColumnHeaderFilter><F>format</F><F>priority</F></ColumnHeaderFilter>"
            + "<Messages><ConnId>m1</ConnId></Messages>").m_params.get(0);
        assertEquals(Arrays.asList("format", "priority"), t_p.get("ColumnHeaderFilter"));
        assertEquals("m1", ((Hashtable)t_p.get("Messages")).get("ConnId"));

        // An empty Body still yields a table, not null.
        assertEquals(new Hashtable(), parse("Login", "").m_params.get(0));
    }

    @Test
    public void xmlParametersStayXml() throws Exception
    {
        // For Write, Body and Hexa stay KxmField so their XML survives, while Header is parsed
        // into a table.
        Hashtable t_p = (Hashtable)parse("Write", "<Header><format>MQSTR</format></Header><Body><Text>x</Text></Body><Hexa>41</Hexa>").m_params.get(0);
        assertEquals("MQSTR", ((Hashtable)t_p.get("Header")).get("format"));
        assertEquals("x", ((KxmField)t_p.get("Body")).getField("Text").getString());
        assertEquals("41", ((KxmField)t_p.get("Hexa")).getString());
        // Elsewhere Body is a plain parameter.
        assertEquals("x", ((Hashtable)((Hashtable)parse("Peek", "<Body><Text>x</Text></Body>").m_params.get(0)).get("Body")).get("Text"));

        // UpdateUserProfile keeps the whole Body as one KxmMessage in document order, so dotted
        // paths such as Queue.Name reach nested fields.
        KxmMessage t_m = (KxmMessage)parse("UpdateUserProfile", "<Type>MQSeries</Type><Backend>QM1</Backend><Queue><Name>Q1</Name></Queue>").m_params.get(0);
        assertEquals("Type", t_m.getField(0).getName());
        assertEquals("Q1", t_m.getField("Queue.Name").getString());
    }

    @Test
    public void responsesOfEveryShape() throws Exception
    {
        Hashtable t_header = new Hashtable();
        t_header.put("ReturnCode", "Success");
        t_header.put("Completion", "2");
        Hashtable t_table = new Hashtable();
        t_table.put("Handle", "a<b");
        t_table.put("ConnId", new Vector(Arrays.asList("m1", "m2")));
        // One argument for each result shape: header table, String, String array, table with a
        // Vector value, backend resource, XML text with a prolog, and a createXml message.
        String t_rsp = build(t_header, "c1", new String[] { "Q1", "Q2" }, t_table,
            new kxyBackendResource(new Hashtable(Collections.singletonMap("Name", "QM1"))),
            "<?xml version=\"1.0\"?><Properties><a kxyType=\"STRING\"/></Properties>", kxyXML.createXml("Queue"));
        // The expected text puts ReturnCode first in the header and ConnId before Handle in the
        // table, so the test depends on that output order. A Vector value repeats its tag, plain
        // text is escaped, and the XML string is inlined without its prolog.
        assertTrue(t_rsp, t_rsp.contains("<Header><ReturnCode>Success</ReturnCode><Completion>2</Completion></Header><Body>"
            + "<String>c1</String><List><String>Q1</String><String>Q2</String></List>"
            + "<Table><ConnId>m1</ConnId><ConnId>m2</ConnId><Handle>a&lt;b</Handle></Table>"
            + "<Resource><Name>QM1</Name></Resource>"
            + "<String><Properties><a kxyType=\"STRING\"/></Properties></String><Message><Queue/></Message></Body>"));

        // A Peek: a Vector of encodeXML Vectors of {Header, Body} tables.
        Hashtable t_message = new Hashtable();
        t_message.put("Header", new Hashtable(Collections.singletonMap("ConnId", "m1")));
        t_message.put("Body", new KxmMessage("<Body><Text>x &amp; y</Text></Body>".getBytes()));
        // The nested Vectors become nested List tags, and the KxmMessage Body is copied in as XML
        // with &amp; kept escaped.
        t_rsp = build("Success", new Vector(Arrays.asList(new Vector(Arrays.asList(t_message)))));
        assertTrue(t_rsp, t_rsp.contains("<Body><List><List><Table><Body><Text>x &amp; y</Text></Body>"
            + "<Header><ConnId>m1</ConnId></Header></Table></List></List></Body>"));

        // The Explanation comes from the message bundle with 18001 and QM2 filled in, and each
        // code set below gets its own tag.
        kxyException t_e = kxyException.format("KXY_ERR_QM_CONNECT", "18001", "QM2");
        t_e.m_completionCode = "2";
        t_e.m_reasonCode = "2103";
        t_e.m_newPort = "18001";
        t_rsp = build("Exception", t_e);
        assertTrue(t_rsp, t_rsp.contains("<ReturnCode>Exception</ReturnCode></Header><Body><Explanation>Connect to port 18001 for the queue manager &lt;QM2&gt;.</Explanation>"
            + "<Type>Server</Type><CompletionCode>2</CompletionCode><ReasonCode>2103</ReasonCode><NewPort>18001</NewPort></Body>"));
        // Any other Throwable is reported as Type Java with a stack trace, which starts with its
        // class name and message.
        assertTrue(build("Exception", new ClassCastException("x")).contains("<Type>Java</Type><StackTrace>java.lang.ClassCastException: x"));

        // Reads the Exception answer back: m_status is false and m_error is rebuilt as a
        // kxyException that carries the reason code and the new port.
        kxyXML t_x = kxyXML.decodeResponse(t_rsp.getBytes(StandardCharsets.UTF_8));
        assertFalse(t_x.m_status);
        assertEquals("2103", ((kxyException)t_x.m_error).m_reasonCode);
        assertEquals("18001", ((kxyException)t_x.m_error).m_newPort);
        // A List result decodes to a List of strings, and an XML result decodes to its text, which
        // KxmMessage can parse again.
        t_x = kxyXML.decodeResponse(build("Success", new String[] { "Q1" }).getBytes(StandardCharsets.UTF_8));
        assertTrue(t_x.m_status);
        assertEquals(Arrays.asList("Q1"), t_x.m_result);
        t_x = kxyXML.decodeResponse(build("Success", "<GlobalProfile><Style>x</Style></GlobalProfile>").getBytes(StandardCharsets.UTF_8));
        assertEquals("x", new KxmMessage(((String)t_x.m_result).getBytes()).getField("Style").getString());
    }

    @Test
    public void findFieldGetElementsAndSort() throws Exception
    {
        KxmMessage t_p = new KxmMessage(("<UserProfile><MQSeries><Backend><Name>QM1</Name></Backend><Backend><Name>QM2</Name>"
            + "<Queues><Queue><Name>Q1</Name></Queue></Queues></Backend></MQSeries></UserProfile>").getBytes());
        // Finds the Backend element whose Name child is QM2 and returns it, nested Queues
        // included.
        KxmField t_b = kxyXML.findField(t_p, "Backend", "Name", "QM2");
        assertEquals("Q1", t_b.getField("Queues.Queue.Name").getString());
        assertNull(kxyXML.findField(t_p, "Backend", "Name", "QM3"));
        // With a null child name and value, the first element of that name matches, and a name
        // that is absent gives null.
        assertNotNull(kxyXML.findField(t_p, "MQSeries", null, null));
        assertNull(kxyXML.findField(t_p, "JMS", null, null));
        // Emptying the found element makes a later search miss it.
        t_b.setEmpty();
        assertNull(kxyXML.findField(t_p, "Backend", "Name", "QM2"));

        KxmMessage t_g = new KxmMessage("<G><Contexts><Context><Name>c1</Name><Queue>A</Queue><Queue>B</Queue></Context><Context><Name>c2</Name></Context></Contexts></G>".getBytes());
        // getElements skips emptied entries and turns each remaining one into a table, with
        // repeated Queue children as a list; a missing field gives an empty Vector.
        t_g.getField("Contexts.Context").at(1).setEmpty();
        Vector t_e = kxyXML.getElements(t_g.getField("Contexts.Context"));
        assertEquals(1, t_e.size());
        assertEquals(Arrays.asList("A", "B"), ((Hashtable)t_e.get(0)).get("Queue"));
        assertEquals(0, kxyXML.getElements(t_g.getField("Missing")).size());

        // sort orders the child elements by name (a, b, c), and attributes and contents move with
        // their element. stripProlog leaves only the elements to compare.
        KxmMessage t_s = kxyXML.sort(new KxmMessage("<P KXY_TYPE=\"MDR_RAW\"><c/><a x=\"1\"/><b>2</b></P>".getBytes()));
        assertEquals("<P KXY_TYPE=\"MDR_RAW\"><a x=\"1\"/><b>2</b><c/></P>", kxyXML.stripProlog(kxyXML.writeStringPrsp(t_s)));
    }
}
