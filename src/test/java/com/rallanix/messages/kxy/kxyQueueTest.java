/*
 * Starts a server through kxyTestSupport with a temporary ORDER format, namespace ":Shop", field
 * size 8 and count 4, CCSID 1208 in the MBCS list, and audit logging. It then logs in as "ann" and
 * opens one MQSeries connection to QM1. Each test makes fresh queues named T1, T2 and so on
 * through queue(), posts operations with op(), and pulls values out of the XML replies with
 * regexes. The login handle, the connection and the queue counter are shared by all tests. A test
 * that needs a queue's name therefore rebuilds it from m_queues right after that queue is created.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;
import org.junit.*;

/** The message commands on the stand-in queue manager, as a client posts them to the server. */
public class kxyQueueTest
{
    static String m_handle, m_conn;
    /**
     * Counts the queues made so far, so "T" + m_queues always names the most recent one.
     */
    static int m_queues;

    @BeforeClass
    public static void start() throws Exception
    {
        File t_mdr = Files.createTempDirectory("mdr").toFile();
        kxyTestSupport.write(new File(t_mdr, "Shop.mdr"), "format ORDER order=big\n  Id int32\n  Name char 12\n  Amount int32\nend\n");
        System.setProperty("kxy.mdr.path", t_mdr.getPath());
        // Field size 8 × field count 4 means a peek shows 32 bytes of data. The 36-character texts
        // below are built to run past that.
        kxyTestSupport.startServer("<Namespace>:Shop</Namespace><FieldSize>8</FieldSize><FieldCount>4</FieldCount>"
            + "<MBCS><CCSID>1208</CCSID></MBCS><Audit>Log</Audit>");
        m_handle = kxyTestSupport.login("ann");
        // The first String in the CreateConnection reply is the connection id, used as the target
        // for queue creation and access.
        m_conn = strings(op("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><Resource>QM1</Resource>")).get(0);
    }

    static String op(String p_op, String p_id, String p_body) throws IOException
    {
        return kxyTestSupport.post(kxyTestSupport.request(p_op, m_handle, p_id, p_body));
    }

    static List<String> all(String p_xml, String p_regex)
    {
        List<String> t_list = new ArrayList<>();
        // DOTALL lets a match span line breaks, and the lazy group stops at the first closing tag,
        // so each element is captured on its own.
        Matcher t_m = Pattern.compile(p_regex, Pattern.DOTALL).matcher(p_xml);
        while (t_m.find())
            t_list.add(t_m.group(1));
        return t_list;
    }

    static List<String> strings(String p_xml) { return all(p_xml, "<String>(.*?)</String>"); }
    static List<String> ids(String p_xml) { return all(p_xml, "<ConnId>(.*?)</ConnId>"); }
    /**
     * Only a Body inside a Table row and directly followed by Complete is taken, so bodies inside
     * other elements are not counted.
     */
    static List<String> bodies(String p_xml) { return all(p_xml, "<Table><Body>(.*?)</Body><Complete>"); }
    static String messages(List<String> p_ids) { return "<Messages><ConnId>" + String.join("</ConnId><ConnId>", p_ids) + "</ConnId></Messages>"; }
    static String text(String p_ccsid, String p_text) { return "<Header><format>MQSTR</format><characterSet>" + p_ccsid + "</characterSet></Header><Body>" + p_text + "</Body>"; }
    /**
     * Replies carry error text escaped as XML, so "<" and ">" are replaced before searching for
     * it.
     */
    static String error(String p_key, String... p_args) { return kxyException.format(p_key, (Object[])p_args).getMessage().replace("<", "&lt;").replace(">", "&gt;"); }

    /** A file of the user's messages folder holding one record of that data and header. */
    static void record(String p_file, byte[] p_data, Map p_header) throws Exception
    {
        // Writes the same layout that Load reads: an int length from getIntValue, then the
        // serialized Hashtable with "data" and "header".
        byte[] t_record = kxyEdit.getSerializedObject(new Hashtable(Map.of("data", p_data, "header", new Hashtable(p_header))));
        try (FileOutputStream t_out = new FileOutputStream(new File(kxyTestSupport.m_profile, "Users/ann/messages/" + p_file + ".pmu")))
        {
            t_out.write(kxyEdit.getIntValue(t_record.length));
            t_out.write(t_record);
        }
    }

    /** A new queue, accessed: its id. */
    static String queue(String p_extra) throws IOException
    {
        // The counter is incremented before use, so the first queue is T1 and m_queues always
        // holds the latest number.
        String t_name = "T" + (++m_queues);
        op("CreateQueue", m_conn, "<QName>" + t_name + "</QName>");
        return strings(op("AccessQueue", m_conn, "<QName>" + t_name + "</QName>" + p_extra)).get(0);
    }

    static String queueWith(String... p_texts) throws IOException
    {
        String t_queue = queue("");
        for (String t_text : p_texts)
            op("Write", t_queue, text("819", t_text));
        return t_queue;
    }

    @Test
    public void writeAndPeekDecodeTextsAndFormats() throws Exception
    {
        String t_queue = queue("");
        // The character reference &#233; arrives as é and is stored in 819. The EBCDIC text keeps
        // 500, and ORDER fields are written by format, with Name padded to 12 characters.
        assertNotNull(kxyTestSupport.value(op("Write", t_queue, text("819", "caf&#233; 819")), "String"));
        assertTrue(op("Write", t_queue, text("500", "ebcdic 500")).contains("<Completion>1</Completion>"));
        assertTrue(op("Write", t_queue, "<Header><format>ORDER</format></Header><Body><Id>7</Id><Name>pen</Name><Amount>42</Amount></Body>").contains("<String>"));
        String t_peek = op("Peek", t_queue, "");
        assertEquals(Arrays.asList("caf\u00e9 819", "ebcdic 500", "<Id>7</Id><Name>pen         </Name><Amount>42</Amount>"), bodies(t_peek));
        // Text messages peek as RAW_TEXT and ORDER as MDR_RAW. Each message keeps its own
        // characterSet, and ORDER gets 819.
        assertEquals(Arrays.asList("RAW_TEXT", "RAW_TEXT", "MDR_RAW"), all(t_peek, "<Type>(.*?)</Type>"));
        assertEquals(Arrays.asList("819", "500", "819"), all(t_peek, "<characterSet>(.*?)</characterSet>"));
        assertTrue(t_peek.contains("<pFormat>:Shop:ORDER</pFormat>"));
    }

    @Test
    public void peekFiltersKeepMatchingRowsAndColumns() throws Exception
    {
        String t_queue = queue("");
        op("Write", t_queue, "<Header><format>ORDER</format></Header><Body><Id>1</Id><Amount>5</Amount></Body>");
        op("Write", t_queue, "<Header><format>ORDER</format><persistence>1</persistence></Header><Body><Id>2</Id><Amount>50</Amount></Body>");
        op("Write", t_queue, text("819", "plain"));
        // The second message's id, sent back in a MessageSelector, selects just that one message.
        String t_second = all(op("Peek", t_queue, ""), "<messageId>(.*?)</messageId>").get(1);
        assertEquals(1, bodies(op("Peek", t_queue, "<MessageSelector><MessageId>" + t_second + "</MessageId></MessageSelector>")).size());
        assertTrue(bodies(op("Peek", t_queue, "<MessageSelector><MessageId>" + t_second + "</MessageId></MessageSelector>")).get(0).contains("<Id>2</Id>"));
        // The header filter persistence = 1 keeps only the second write. Its unset Name shows as
        // 12 spaces.
        assertEquals(Arrays.asList("<Id>2</Id><Name>            </Name><Amount>50</Amount>"), bodies(op("Peek", t_queue, "<RowHeaderFilter>persistence = 1</RowHeaderFilter>")));
        // The escaped "&lt;" is a "<", so Amount < 10 keeps only the first order.
        assertEquals(1, bodies(op("Peek", t_queue, "<RowDataFilter><Format>:Shop:ORDER</Format><Expr>Amount &lt; 10</Expr></RowDataFilter>")).size());
        String t_columns = op("Peek", t_queue, "<ColumnHeaderFilter>priority</ColumnHeaderFilter><ColumnHeaderFilter>format</ColumnHeaderFilter>"
            + "<ColumnDataFilter><Format>Shop:ORDER</Format><Expr>Amount</Expr></ColumnDataFilter>");
        // The data column filter cuts ORDER bodies down to Amount and leaves the text body whole.
        // The header filter keeps priority and format, while characterSet and env still appear,
        // and format is space-padded to 8 characters.
        assertEquals(Arrays.asList("<Amount>5</Amount>", "<Amount>50</Amount>", "plain"), bodies(t_columns));
        assertEquals("<characterSet>819</characterSet><env>MQSeries</env><format>ORDER   </format><priority>0</priority>",
            all(t_columns, "<Header>(.*?)</Header>").get(1));
    }

    @Test
    public void partialMessageIsCompletedByFullPeekAndRefresh() throws Exception
    {
        String t_long = "0123456789abcdefghijklmnopqrstuvwxyz";
        String t_queue = queueWith(t_long);
        String t_peek = op("Peek", t_queue, "");
        // The 36-character text is cut to its first 32 bytes and marked incomplete. A Full peek of
        // that ConnId, or a Refresh, returns all of it.
        assertEquals(Arrays.asList(t_long.substring(0, 32)), bodies(t_peek));
        assertTrue(t_peek.contains("<Complete>No</Complete>"));
        assertEquals(Arrays.asList(t_long), bodies(op("Peek", t_queue, "<Mode>Full</Mode><ConnId>" + ids(t_peek).get(0) + "</ConnId>")));
        op("Peek", t_queue, "");
        assertEquals(Arrays.asList(t_long), bodies(op("Refresh", t_queue, "")));
        // Replacing "0123" at offset 0 with "-" shortens the data by three bytes, and Refresh
        // shows "-" followed by the text from index 4.
        op("Replace", t_queue, "<ConnId>" + ids(op("Peek", t_queue, "")).get(0) + "</ConnId><Text>0123</Text><NewText>-</NewText><Offset>0</Offset>");
        assertEquals(Arrays.asList("-" + t_long.substring(4)), bodies(op("Refresh", t_queue, "")));
    }

    @Test
    public void updateOfBodyAndHeaderIsSeenAndABadHeaderRefused() throws Exception
    {
        String t_queue = queueWith("old", "other");
        String t_id = ids(op("Peek", t_queue, "")).get(0);
        // The update keeps the message's place in the buffer: "new" stays ahead of "other", and
        // its priority reads 7.
        assertTrue(op("Update", t_queue, "<Header><ConnId>" + t_id + "</ConnId><format>MQSTR</format><priority>7</priority></Header><Body>new</Body>")
            .contains("<Completion>1</Completion>"));
        String t_peek = op("Peek", t_queue, "");
        assertEquals(Arrays.asList("new", "other"), bodies(t_peek));
        assertEquals("7", all(t_peek, "<priority>(.*?)</priority>").get(0));
        // A non-numeric priority is refused with KXY_ERR_HEADER_VALUE naming the field and the
        // value.
        assertTrue(op("Update", t_queue, "<Header><ConnId>" + ids(t_peek).get(0) + "</ConnId><priority>high</priority></Header><Body>x</Body>")
            .contains(error("KXY_ERR_HEADER_VALUE", "priority", "high")));
    }

    @Test
    public void updateThroughAColumnFilterKeepsTheOtherFields() throws Exception
    {
        String t_queue = queue("");
        op("Write", t_queue, "<Header><format>ORDER</format></Header><Body><Id>7</Id><Name>pen</Name><Amount>42</Amount></Body>");
        // The peek shows only Amount, yet updating Amount to 43 keeps Id 7 and the padded Name.
        String t_id = ids(op("Peek", t_queue, "<ColumnDataFilter><Format>:Shop:ORDER</Format><Expr>Amount</Expr></ColumnDataFilter>")).get(0);
        op("Update", t_queue, "<Header><ConnId>" + t_id + "</ConnId><format>ORDER</format></Header><Body><Amount>43</Amount></Body>");
        assertEquals(Arrays.asList("<Id>7</Id><Name>pen         </Name><Amount>43</Amount>"), bodies(op("Peek", t_queue, "")));
    }

    @Test
    public void updateOfAPartialMessageKeepsThePartNotShown() throws Exception
    {
        String t_long = "0123456789abcdefghijklmnopqrstuvwxyz";
        String t_queue = queueWith(t_long);
        // The update sends only the 32 shown bytes with the first one changed. The 4 bytes never
        // shown stay, so a Full peek gives "-" plus the rest of the text.
        op("Update", t_queue, "<Header><ConnId>" + ids(op("Peek", t_queue, "")).get(0) + "</ConnId><format>MQSTR</format></Header><Body>-"
            + t_long.substring(1, 32) + "</Body>");
        String t_id = ids(op("Peek", t_queue, "")).get(0);
        assertEquals(Arrays.asList("-" + t_long.substring(1)), bodies(op("Peek", t_queue, "<Mode>Full</Mode><ConnId>" + t_id + "</ConnId>")));

        // A dead letter whose MessageData was not shown
        String t_dlq = queue(""), t_data = "41424344454647484142434445464748414243444546474841424344454647484142";
        op("Write", t_dlq, "<Header><format>MQDEAD</format></Header><Body><SystemMessage><DestQName>Q</DestQName><MessageData>"
            + t_data + "</MessageData></SystemMessage></Body>");
        // The update sends a Reason but no MessageData. The Full peek that follows shows both the
        // new Reason and the original data.
        op("Update", t_dlq, "<Header><ConnId>" + ids(op("Peek", t_dlq, "")).get(0) + "</ConnId><format>MQDEAD</format></Header><Body>"
            + "<SystemMessage><Reason>2085</Reason><DestQName>Q</DestQName></SystemMessage></Body>");
        String t_full = op("Peek", t_dlq, "<Mode>Full</Mode><ConnId>" + ids(op("Peek", t_dlq, "")).get(0) + "</ConnId>");
        assertEquals(Arrays.asList("2085", t_data), Arrays.asList(kxyTestSupport.value(t_full, "Reason"), kxyTestSupport.value(t_full, "MessageData")));
    }

    @Test
    public void hexadecimalBothWays() throws Exception
    {
        String t_queue = queueWith("AB");
        String t_id = ids(op("Peek", t_queue, "")).get(0);
        // "AB" written in 819 reads as hex 4142. SetHexaDecimal replaces the whole data with the
        // given bytes, and GetHexaDecimal returns them as written.
        assertEquals("4142", kxyTestSupport.value(op("GetHexaDecimal", t_queue, "<ConnId>" + t_id + "</ConnId>"), "Value"));
        op("SetHexaDecimal", t_queue, "<ConnId>" + t_id + "</ConnId><Value>7A7A7A</Value>");
        assertEquals("7A7A7A", kxyTestSupport.value(op("GetHexaDecimal", t_queue, "<ConnId>" + t_id + "</ConnId>"), "Value"));
        // GetHexaValue and GetTextValue convert in the given CCSID with no queue, so in 500 "AB"
        // and C1C2 map to each other.
        assertEquals("C1C2", kxyTestSupport.value(op("GetHexaValue", null, "<CCSID>500</CCSID><Value>AB</Value>"), "Value"));
        assertEquals("AB", kxyTestSupport.value(op("GetTextValue", null, "<CCSID>500</CCSID><Value>C1C2</Value>"), "Value"));
        // An odd number of hex digits is refused with KXY_ERR_STR_LEN and the length, 3.
        assertTrue(op("SetHexaDecimal", t_queue, "<ConnId>" + t_id + "</ConnId><Value>414</Value>").contains(error("KXY_ERR_STR_LEN", "3")));
        assertTrue(op("GetTextValue", null, "<CCSID>500</CCSID><Value>C1C</Value>").contains(error("KXY_ERR_STR_LEN", "3")));
    }

    @Test(timeout = 20000)
    public void utf8TextCutInACharacterIsReadToItsEnd() throws Exception
    {
        // In 1208, C3 starts a two-byte character that never ends, and GetTextValue returns the
        // hex unchanged. The timeout fails the test if reading the cut character never finishes,
        // whether by GetTextValue or by Load.
        assertEquals("41C3", kxyTestSupport.value(op("GetTextValue", null, "<CCSID>1208</CCSID><Value>41C3</Value>"), "Value"));
        String t_queue = queue("");
        record("cut", new byte[] { 0x41, (byte)0xC3 }, Map.of("format", "MQSTR", "characterSet", "1208"));
        // Loading only format and characterSet from the record still yields one message with the
        // cut data.
        op("Load", t_queue, "<File>cut</File><Attributes><Attribute>format</Attribute><Attribute>characterSet</Attribute></Attributes>");
        assertEquals(1, ids(op("Peek", t_queue, "")).size());
    }

    @Test
    public void findReplaceApply() throws Exception
    {
        String t_queue = queueWith("a cat, a cat", "no dog", "cat");
        op("Peek", t_queue, "");
        // MatchCase No finds "CAT" in "a cat, a cat" at offset 2. Searching again from offset 2
        // with that ConnId finds the next match at 9, so the search starts past the given offset.
        String t_found = op("Find", t_queue, "<Text>CAT</Text><MatchCase>No</MatchCase>");
        assertEquals("2", kxyTestSupport.value(t_found, "Offset"));
        String t_id = kxyTestSupport.value(t_found, "ConnId");
        assertEquals("9", kxyTestSupport.value(op("Find", t_queue, "<Text>cat</Text><ConnId>" + t_id + "</ConnId><Offset>2</Offset>"), "Offset"));
        // Only the match at offset 9 changes. The replaced message then peeks last, after "no dog"
        // and "cat".
        op("Replace", t_queue, "<ConnId>" + t_id + "</ConnId><Text>cat</Text><NewText>dog</NewText><Offset>9</Offset>");
        assertEquals(Arrays.asList("no dog", "cat", "a cat, a dog"), bodies(op("Peek", t_queue, "")));
        // Apply replaces in every message: "cat" alone and the remaining "cat" in "a cat, a dog",
        // so 2 messages and 2 replaces. The message order is unchanged this time.
        String t_apply = op("Apply", t_queue, "<Text>cat</Text><NewText>cow</NewText>");
        assertTrue(t_apply, t_apply.contains("<Completion>2</Completion><Replaces>2</Replaces>"));
        assertEquals(Arrays.asList("no dog", "cow", "a cow, a dog"), bodies(op("Peek", t_queue, "")));
    }

    @Test
    public void readUnderSyncpointIsPendingUntilCommitOrRollback() throws Exception
    {
        String t_queue = queue("<Transaction>Yes</Transaction>");
        op("Write", t_queue, text("819", "one"));
        op("Write", t_queue, text("819", "two"));
        op("Commit", t_queue, "");
        List<String> t_ids = ids(op("Peek", t_queue, ""));
        // A Read under syncpoint only marks the message: the Buffer peek shows DEL for the first
        // and " " for the untouched second.
        assertTrue(op("Read", t_queue, messages(t_ids.subList(0, 1))).contains("<Completion>1</Completion>"));
        assertEquals(Arrays.asList("DEL", " "), all(op("Peek", t_queue, "<Mode>Buffer</Mode>"), "<Status>(.*?)</Status>"));
        assertTrue(op("Update", t_queue, "<Header><ConnId>" + t_ids.get(1) + "</ConnId></Header><Body>2</Body>").contains("<Completion>1</Completion>"));
        // The first update of the second message is accepted. A second update while that change is
        // still pending is refused with KXY_ERR_OPERATION.
        assertTrue(op("Update", t_queue, "<Header><ConnId>" + t_ids.get(1) + "</ConnId></Header><Body>3</Body>").contains(error("KXY_ERR_OPERATION")));
        // Rollback undoes both the pending read and the update, so a fresh peek shows "one" and
        // "two" again.
        op("Rollback", t_queue, "");
        t_ids = ids(op("Peek", t_queue, ""));
        assertEquals(Arrays.asList("one", "two"), bodies(op("Peek", t_queue, "")));
        op("Read", t_queue, messages(ids(op("Peek", t_queue, ""))));
        op("Commit", t_queue, "");
        // After Commit the reads are final, so the Rollback that follows restores nothing and the
        // queue stays empty.
        op("Rollback", t_queue, "");
        assertEquals(0, bodies(op("Peek", t_queue, "")).size());
    }

    @Test
    public void copyCutPasteAndForwardToOtherQueues() throws Exception
    {
        String t_from = queueWith("m1", "m2", "m3"), t_to = queue("");
        List<String> t_ids = ids(op("Peek", t_from, ""));
        // Copy keeps m1 and m2 in the source, while Cut removes m3. Each Paste adds to t_to
        // whatever was last copied or cut.
        assertTrue(op("Copy", t_from, messages(t_ids.subList(0, 2))).contains("<Completion>2</Completion>"));
        assertTrue(op("Paste", t_to, "").contains("<Completion>2</Completion>"));
        assertTrue(op("Cut", t_from, messages(t_ids.subList(2, 3))).contains("<Completion>1</Completion>"));
        op("Paste", t_to, "");
        assertEquals(Arrays.asList("m1", "m2"), bodies(op("Peek", t_from, "")));
        assertEquals(Arrays.asList("m1", "m2", "m3"), bodies(op("Peek", t_to, "")));
        // t_to was the last queue made, so "T" + m_queues names it. Forwarding moves both
        // remaining messages, leaving the source empty and t_to with 5.
        op("Forward", t_from, messages(ids(op("Peek", t_from, ""))) + "<QName>T" + m_queues + "</QName>");
        assertEquals(0, bodies(op("Peek", t_from, "")).size());
        assertEquals(5, bodies(op("Peek", t_to, "")).size());
    }

    @Test
    public void readingTheLastMessageOfAGroupReadsTheGroup() throws Exception
    {
        String t_queue = queue("<LogicalOrder>Yes</LogicalOrder>");
        // Flag 8 is MQMF_MSG_IN_GROUP and 16 is MQMF_LAST_MSG_IN_GROUP. With LogicalOrder, reading
        // only the last one reads both, giving Completion 2.
        op("Write", t_queue, "<Header><format>MQSTR</format><messageFlags>8</messageFlags></Header><Body>g1</Body>");
        op("Write", t_queue, "<Header><format>MQSTR</format><messageFlags>16</messageFlags></Header><Body>g2</Body>");
        assertTrue(op("Read", t_queue, messages(ids(op("Peek", t_queue, "")).subList(1, 2))).contains("<Completion>2</Completion>"));
    }

    @Test
    public void deadLettersAreRetriedAndStripped() throws Exception
    {
        // t_name is taken before t_other is created, so it names t_target. The DestQName of both
        // dead letters points there.
        String t_target = queue(""), t_name = "T" + m_queues, t_other = queue("");
        String t_dlq = strings(op("AccessQueue", m_conn, "<QName>SYSTEM.DEAD.LETTER.QUEUE</QName>")).get(0);
        for (String t_hex : new String[] { "726574727921", "737472697021" })
            op("Write", t_dlq, "<Header><format>MQDEAD</format></Header><Body><SystemMessage><DestQName>" + t_name
                + "</DestQName><DestQMgrName>QM1</DestQMgrName><OrigFormat>MQSTR</OrigFormat><MessageData>" + t_hex
                + "</MessageData></SystemMessage></Body>");
        List<String> t_ids = ids(op("Peek", t_dlq, ""));
        // Retry sends the first dead letter to its DestQName, so its data appears in t_target.
        assertTrue(op("Forward", t_dlq, messages(t_ids.subList(0, 1)) + "<Retry>Yes</Retry>").contains("<Completion>1</Completion>"));
        // Strip with the QName of the last queue made sends the second to t_other without the
        // dead-letter header. OrigFormat gives it format MQSTR, padded to 8 characters.
        op("Forward", t_dlq, messages(t_ids.subList(1, 2)) + "<Strip>Yes</Strip><QName>T" + m_queues + "</QName>");
        assertEquals(Arrays.asList("retry!"), bodies(op("Peek", t_target, "")));
        assertEquals(Arrays.asList("strip!"), bodies(op("Peek", t_other, "")));
        assertTrue(op("Peek", t_other, "").contains("<format>MQSTR   </format>"));
        assertEquals(0, bodies(op("Peek", t_dlq, "")).size());
    }

    @Test
    public void unloadAndLoadFilesOfTheUsersFolder() throws Exception
    {
        String t_from = queueWith("u1", "u2"), t_to = queue("");
        op("Write", t_from, "<Header><format>MQSTR</format><characterSet>500</characterSet><priority>4</priority></Header><Body>u3</Body>");
        // Unload without ".pmu" and with ".pmu" writes the same file. The second call appends the
        // same three messages and, with Delete, empties the source.
        assertTrue(op("Unload", t_from, "<File>part</File><All>Yes</All>").contains("<Completion>3</Completion>"));
        assertTrue(op("Unload", t_from, "<File>part.pmu</File><All>Yes</All><Append>Yes</Append><Delete>Yes</Delete>").contains("<Completion>3</Completion>"));
        assertTrue(new File(kxyTestSupport.m_profile, "Users/ann/messages/part.pmu").isFile());
        assertTrue(op("ListMessageFiles", m_conn, "").contains("<String>part.pmu</String>"));
        assertEquals(0, bodies(op("Peek", t_from, "")).size());
        assertTrue(op("Load", t_to, "<File>part</File>").contains("<Completion>6</Completion>"));
        String t_peek = op("Peek", t_to, "");
        // Loading the file gives all 6 records, each unload's three in the order shown (u3, u1,
        // u2). They are added ahead of what is already loaded.
        assertEquals(Arrays.asList("u3", "u3", "u1", "u2", "u1", "u2"), bodies(t_peek));
        op("Load", t_from, "<File>part</File><Attributes><Attribute>format</Attribute><Attribute>characterSet</Attribute></Attributes>");
        String t_subset = op("Peek", t_from, "");
        // Loading with only format and characterSet leaves priority at its default 0, while
        // encoding matches the full load.
        assertEquals("0", all(t_subset, "<priority>(.*?)</priority>").get(0));
        assertEquals(all(t_peek, "<encoding>(.*?)</encoding>").get(0), all(t_subset, "<encoding>(.*?)</encoding>").get(0));
        // A name leading out of the folder through ".." is refused for both Load and Unload with
        // KXY_ERR_FILE_NAME.
        assertTrue(op("Load", t_to, "<File>../../x</File>").contains(error("KXY_ERR_FILE_NAME")));
        // A record holding a class that unload does not write is refused
        record("other", new byte[1], Map.of("format", "MQSTR", "note", new Date()));
        // The record holds a Date in its header, and the load reports PartialCompletion 0: nothing
        // is loaded.
        assertTrue(op("Load", t_to, "<File>other</File><Attributes><Attribute>format</Attribute></Attributes>").contains("<PartialCompletion>0</PartialCompletion>"));
        assertTrue(op("Unload", t_to, "<File>../x</File><All>Yes</All>").contains(error("KXY_ERR_FILE_NAME")));
    }

    @Test
    public void closedQueueIsUnknownAndAuditHasALinePerMessage() throws Exception
    {
        String t_queue = queueWith("a1");
        op("Read", t_queue, messages(ids(op("Peek", t_queue, ""))));
        assertTrue(op("CloseQueue", t_queue, "").contains("Success"));
        // Once closed, the queue id is unknown and any operation on it fails with KXY_ERR_CONN_ID
        // naming that id.
        assertTrue(op("Peek", t_queue, "").contains(error("KXY_ERR_CONN_ID", t_queue)));
        String t_audit = new String(Files.readAllBytes(new File(kxyTestSupport.m_profile, "output/kxymsged.aud").toPath()));
        String t_name = " QM(QM1) Q(T" + m_queues + ")";
        // Since the audit log is shared by all tests, the count is per queue name. It shows
        // exactly one CREATE line for the single write and one DELETE line for the single read.
        assertEquals(1, all(t_audit, "(CREATE" + Pattern.quote(t_name) + ")").size());
        assertEquals(1, all(t_audit, "(DELETE" + Pattern.quote(t_name) + ")").size());
    }
}
