/*
 * Exercises the message model directly, with no server. A temporary .mdr file defines ORDER, and
 * the static raw field size and count are set to 4 and 2, so a parsed message keeps at most 8
 * bytes. decode() builds a message from Body text or field values through decodeMessage. parse()
 * builds one from raw bytes through parseMessage, and body() encodes a message back to read its
 * Body field. Tests feed one helper's output into another to check round trips. kxyServer's ccsid
 * list and code-page map are shared statics, so a test that changes them puts them back before it
 * ends.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import com.rallanix.roma.kxm.KxmField;

/** The rules of the message model: encode/decode with formats, code pages and byte orders, partial data, filters, pending states. */
public class kxyMessageTest
{
    @BeforeClass
    public static void formats() throws Exception
    {
        File t_mdr = Files.createTempDirectory("mdr").toFile();
        kxyTestSupport.write(new File(t_mdr, "Shop.mdr"), "format ORDER order=big\n  Id int32\n  Name char 4\n  Amount int32\nend\n");
        // Set once before any test, so every decode and parse finds ORDER under the ":Shop"
        // namespace.
        System.setProperty("kxy.mdr.path", t_mdr.getPath());
        // With size 4 and count 2, parseMessage keeps 4 × 2 = 8 bytes.
        // dataPastFieldSizeTimesFieldCountIsPartial relies on this limit.
        kxyMessage.m_rawFieldSize = 4;
        kxyMessage.m_rawFieldCount = 2;
    }

    static kxyMQSeriesMessage decode(String p_format, int p_ccsid, int p_byteOrder, String p_text, String... p_fields) throws Exception
    {
        kxyMQSeriesMessage t_message = new kxyMQSeriesMessage(p_format, ":Shop");
        t_message.m_CCSID = p_ccsid;
        t_message.m_byteOrder = p_byteOrder;
        KxmField t_body = kxyXML.createXml("Body");
        if (p_text != null)
            t_body.set(p_text);
        for (int i = 0; i < p_fields.length; i += 2)
            t_body.getField(p_fields[i]).set(p_fields[i + 1]);
        // The header table is empty and no queue is given, so only the format, CCSID and byte
        // order set on the message decide the bytes.
        kxyMessage.decodeMessage(new Hashtable(), t_body, null, ":Shop", t_message, null);
        return t_message;
    }

    static kxyMQSeriesMessage parse(String p_format, int p_ccsid, int p_byteOrder, byte[] p_data) throws Exception
    {
        kxyMQSeriesMessage t_message = new kxyMQSeriesMessage(p_format, ":Shop");
        t_message.m_CCSID = p_ccsid;
        t_message.m_byteOrder = p_byteOrder;
        t_message.parseMessage(null, ":Shop", p_data);
        return t_message;
    }

    static KxmField body(kxyMessage p_message) throws Exception
    {
        // encodeMessage returns a list of tables, and the first one holds the "Body" field.
        return (KxmField)((Hashtable)p_message.encodeMessage(new Hashtable(), null, true, null).get(0)).get("Body");
    }

    @Test
    public void formatFieldsRoundTripInTheMessagesByteOrder() throws Exception
    {
        // Byte order 2 writes the ORDER fields little-endian even though the format says
        // order=big. Id 7 becomes 07000000, "ab" is padded with spaces in the 4-byte Name, and 300
        // = 0x12C becomes 2C010000. Byte order 3 gives 00000007 instead.
        kxyMQSeriesMessage t_little = decode("ORDER", 819, 2, null, "Id", "7", "Name", "ab", "Amount", "300");
        assertEquals("MDR_RAW", t_little.m_kxyType);
        assertEquals("07000000616220202C010000", kxyEdit.toHexa(t_little.getMessageData(null)));
        assertEquals("00000007", kxyEdit.toHexa(decode("ORDER", 819, 3, null, "Id", "7").getMessageData(null)).substring(0, 8));

        KxmField t_body = body(parse("ORDER", 819, 2, t_little.getMessageData(null)));
        assertEquals("7", t_body.getField("Id").getString());
        assertEquals("300", t_body.getField("Amount").getString());
        assertEquals("MDR_RAW", parse("ORDER", 819, 2, t_little.getMessageData(null)).m_kxyType);
        // A format with no definition falls back to RAW_HEXA rather than failing.
        assertEquals("RAW_HEXA", parse("UNKNOWN", 819, 2, new byte[] { 1 }).m_kxyType);
    }

    @Test
    public void textIsKeptInItsCodePageAndShownDecoded() throws Exception
    {
        // The body text is stored in the message's own CCSID. "AB" in 500 is C1C2, and é is one
        // byte E9 in 819 or two bytes C3A9 in 1208.
        assertEquals("C1C2", kxyEdit.toHexa(decode("MQSTR", 500, 3, "AB").getMessageData(null)));
        assertEquals("E9", kxyEdit.toHexa(decode("MQSTR", 819, 3, "\u00e9").getMessageData(null)));
        // 1208 is added to kxyServer.m_ccsid only around this call and removed after, so later
        // tests see the list unchanged.
        kxyServer.m_ccsid.add("1208");
        assertEquals("C3A9", kxyEdit.toHexa(decode("MQSTR", 1208, 3, "\u00e9").getMessageData(null)));
        kxyServer.m_ccsid.remove("1208");
        assertEquals("AB", body(parse("MQSTR", 500, 3, kxyEdit.fromHexa("C1C2"))).getString());
        // Bytes 'a' and 0 parsed as MQSTR still appear in the encoded table as "Hexa" 6100.
        Hashtable t_encoded = (Hashtable)parse("MQSTR", 819, 3, new byte[] { 'a', 0 }).encodeMessage(new Hashtable(), null, true, null).get(0);
        assertEquals("6100", t_encoded.get("Hexa"));
        // With 819 mapped to 500 in m_mapCS, encodingOf(819) returns 500. The map is cleared again
        // after the check.
        kxyServer.m_mapCS.put("819", "500");
        assertEquals(500, kxyMessage.encodingOf(819));
        kxyServer.m_mapCS.clear();
    }

    @Test
    public void aRequestDecodedWithoutAQueueNeedsNoEncoding() throws Exception
    {
        Hashtable t_request = new Hashtable(Map.of("Header", new Hashtable(Map.of("format", "MQSTR", "characterSet", "500"))));
        t_request.put("Body", kxyXML.createXml("Body"));
        ((KxmField)t_request.get("Body")).set("AB");
        // Even with no queue, decodeXML encodes the Body in the header's characterSet 500, so "AB"
        // becomes C1C2.
        assertEquals("C1C2", kxyEdit.toHexa(kxyMQSeriesMessage.decodeXML(new Vector(List.of(t_request)), ":Shop", null, null).m_data));
    }

    @Test
    public void dataPastFieldSizeTimesFieldCountIsPartial() throws Exception
    {
        // Ten bytes exceed the 8-byte limit, so only "01234567" is kept, m_restBytes is 2 and the
        // message is incomplete. With exactly 8 bytes the message is complete.
        kxyMQSeriesMessage t_text = parse("MQSTR", 819, 3, "0123456789".getBytes());
        assertFalse(t_text.m_isComplete);
        assertEquals("01234567", new String(t_text.m_data));
        assertEquals(2, t_text.m_restBytes);
        assertTrue(parse("MQSTR", 819, 3, "01234567".getBytes()).m_isComplete);

        byte[] t_header = decode("MQDEAD", 819, 3, null, "DestQName", "Q").getMessageData(null);
        // Appends 9 zero bytes after an MQDEAD header. The header is still parsed into
        // m_mdrSystemMessage, the 9 bytes count as m_restBytes, and the nested descriptor records
        // NestedDataLength 9.
        byte[] t_dead = Arrays.copyOf(t_header, t_header.length + 9);
        kxyMQSeriesMessage t_letter = parse("MQDEAD", 819, 3, t_dead);
        assertFalse(t_letter.m_isComplete);
        assertEquals(9, t_letter.m_restBytes);
        assertNotNull(t_letter.m_mdrSystemMessage);
        assertEquals("9", t_letter.m_nestedDescriptor.getField("NestedMessage.NestedDataLength").getString());
    }

    @Test
    public void rowAndColumnDataFilters() throws Exception
    {
        kxyMQSeriesMessage t_order = decode("ORDER", 819, 3, null, "Id", "1", "Amount", "50");
        Hashtable t_row = new Hashtable();
        t_row.put("Format", ":Shop:ORDER");
        // A row filter needs both a matching format and a true expression. Here Amount 50 > 10 and
        // Id = 1 is true, while Amount > 60 is false. An incomplete expression gives false rather
        // than an exception, as does another format or a text message.
        t_row.put("Expr", "Amount > 10 and Id = 1");
        assertTrue(t_order.matchFilters(t_row, null, null));
        t_row.put("Expr", "Amount > 60");
        assertFalse(t_order.matchFilters(t_row, null, null));
        t_row.put("Expr", "Amount >");
        assertFalse(t_order.matchFilters(t_row, null, null));
        t_row.put("Expr", "Amount > 10");
        t_row.put("Format", ":Shop:OTHER");
        assertFalse(t_order.matchFilters(t_row, null, null));
        assertFalse(decode("MQSTR", 819, 3, "text").matchFilters(t_row, null, null));

        Hashtable t_columns = new Hashtable();
        // The column filter's format matches without the leading colon. Afterwards the encoded
        // body holds two fields and Name reads empty.
        t_columns.put("Format", "Shop:ORDER");
        t_columns.put("Expr", "Id, Amount");
        assertTrue(t_order.matchFilters(null, t_columns, null));
        assertEquals(2, body(t_order).getNumOfFields());
        assertTrue(body(t_order).getField("Name").isEmpty());
    }

    @Test
    public void bufferCursorAndPendingStates() throws Exception
    {
        Hashtable t_properties = new Hashtable();
        t_properties.put("QName", "Q");
        // A transactional queue with a spool file; m_transaction decides which pending status an
        // update gets.
        t_properties.put("TempFile", File.createTempFile("spool", null));
        t_properties.put("Transaction", "Yes");
        kxyQueue t_queue = new kxyMQSeriesQueue(t_properties);
        kxyMessage t_first = decode("MQSTR", 819, 3, "1"), t_second = decode("MQSTR", 819, 3, "2");
        t_first.m_remoteId = "10";
        t_queue.m_peekedMessages.add(t_first);
        t_queue.m_peekedMessages.add(t_second);

        kxyMessage t_edited = decode("MQSTR", 819, 3, "1b");
        t_edited.m_remoteId = "10";
        // The edit has the same m_remoteId "10" as t_first, so setCursorPosition finds index 0 and
        // addMsgInBuffer puts the edit in that slot. Cursor 2 is past the last entry, so the next
        // add appends, and the buffer ends as edit, t_second, new message.
        t_edited.updateControl(t_first, null, t_queue);
        t_queue.setCursorPosition(t_edited);
        assertEquals(0, t_queue.m_cursor);
        t_queue.addMsgInBuffer(t_edited);
        t_queue.m_cursor = 2;
        t_queue.addMsgInBuffer(decode("MQSTR", 819, 3, "3"));
        assertEquals(Arrays.asList(t_edited, t_second), t_queue.m_peekedMessages.subList(0, 2));
        assertEquals(3, t_queue.m_peekedMessages.size());

        // Inside a transaction, a delete is marked DEL and an update UPD. With m_transaction off,
        // the update status becomes " ", and resetPendingFlag sets the flag to "0".
        t_queue.delete(t_second);
        t_queue.setUpdateStatus(t_edited);
        assertEquals("DEL", t_second.m_pendingStatus);
        assertEquals("UPD", t_edited.m_pendingStatus);
        t_queue.m_transaction = false;
        t_queue.setUpdateStatus(t_edited);
        assertEquals(" ", t_edited.m_pendingStatus);
        t_queue.resetPendingFlag();
        assertEquals("0", t_edited.m_pendingFlag);
    }
}
