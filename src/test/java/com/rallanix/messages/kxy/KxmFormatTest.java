/*
 * Exercises the format library the editor code relies on, checking parse and write results against
 * buffers built by hand. It covers MQMD round trips in both byte orders, a user namespace with
 * groups and repeats read from a file, and header conditions through kxyMQSeriesQueue.matchHeader.
 * It also checks the editor namespace's format list and kxySkeleton's properties. Tests share JVM
 * state: the kxy.mdr.path system property set in one test stays set for the rest.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;
import static com.ibm.mq.constants.MQConstants.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.*;
import com.ibm.mq.MQMessage;
import com.rallanix.roma.kxm.*;
import com.rallanix.roma.kxmspi.*;
import org.junit.Test;

/** Binary formats of the stand-in format library as the editor's code uses them. */
public class KxmFormatTest {
  /**
   * Same namespace string as kxySkeleton.EDITOR_NAMESPACE.
   */
  static final String NS = ":CandleInternal.MessageEditor";

  static byte[] text(String s, int n, String cs) {
    // Pads with n spaces and cuts to n bytes, so short text is blank-filled and long text
    // truncated, e.g. text("AB", 4, ...) gives the bytes of "AB  ".
    return Arrays.copyOf((s + " ".repeat(n)).getBytes(Charset.forName(cs)), n);
  }

  /** An MQMD instance in the editor's layout, written by hand in the given byte order. */
  static byte[] mqmd(ByteOrder order, int priority, String format) {
    // 367 is exactly the sum of the fields put below, so array() has no spare trailing bytes and
    // the write-back comparison can be exact.
    ByteBuffer b = ByteBuffer.allocate(367).order(order);
    b.putInt(2).putInt(MQRO_NONE).putInt(MQMT_DATAGRAM).putInt(MQEI_UNLIMITED).putInt(MQFB_NONE).putInt(MQENC_NORMAL).putInt(819).put(text(format, 8, "ISO-8859-1"))
     .putInt(priority).putInt(MQPER_PERSISTENT);
    // messageId bytes are 0, 11, 22 and so on, which the check below reads back as 11 at index 1.
    for (int i = 0; i < 24; i++) b.put((byte) (i * 11));
    b.put(new byte[24]).putInt(2).put(text("REPLY", 48, "ISO-8859-1")).put(text("QM", 48, "ISO-8859-1"))
     .put(text("bob", 12, "ISO-8859-1")).put(new byte[32]).put(text("", 32, "ISO-8859-1")).putInt(MQAT_JAVA)
     .put(text("app", 28, "ISO-8859-1")).put(text("2024/01/02 03:04:05:060", 23, "ISO-8859-1"))
     .put(text("", 4, "ISO-8859-1")).put(new byte[24]).putInt(1).putInt(0).putInt(MQMF_NONE).putInt(MQOL_UNDEFINED);
    return b.array();
  }

  @Test
  public void parsedMessageIsWrittenBackInTheSameLayout() throws Exception {
    for (ByteOrder o : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN }) {
      byte[] data = mqmd(o, 6, "MQSTR");
      // The third argument is chosen from the byte order mqmd wrote, so the parse reads the same
      // layout.
      KxmMessage m = new KxmMessage(data, NS + ":MQMD", o == ByteOrder.BIG_ENDIAN ? 3 : 2, null);
      assertEquals(6, m.getField("priority").getLong());
      assertEquals(MQEI_UNLIMITED, m.getField("expiry").getLong());
      assertEquals("MQSTR   ", m.getField("format").getString());
      assertEquals("bob", m.getField("userId").getString().trim());
      assertEquals(11, m.getField("messageId").getByteArray()[1]);
      // Unchanged fields must write back byte for byte in either order.
      assertArrayEquals(data, m.write());
      m.getField("priority").set(9);
      // priority sits at offset 36: seven 4-byte ints (28) plus the 8-byte format.
      assertEquals(9, ByteBuffer.wrap(m.write(), 36, 4).order(o).getInt());
    }
    // the format's own byte order (MQMT is little-endian) and a too long value
    KxmMessage t = new KxmMessage(NS + ":MQMT", new byte[] { 'M', 'T', ' ', ' ', 1, 0, 44, 1, 0, 0 }, 16);
    assertEquals(300, t.getField("Length").getLong());
    // userId holds 12 bytes, so set must reject a 17-character value.
    try { new KxmMessage(NS + ":MQMD", 16).getField("userId").set("far-too-long-user"); fail(); } catch (Exception e) {}
    // text in an EBCDIC code page
    KxmMessage tr = new KxmMessage("Gr\u00fc\u00dfe".getBytes("Cp500"), NS + ":MessageTranslation", 2, new KxmEncoding("500"));
    assertEquals("Gr\u00fc\u00dfe", tr.getString());
  }

  @Test
  public void userNamespaceWithGroupsAndRepeats() throws Exception {
    File dir = Files.createTempDirectory("mdr").toFile();
    kxyTestSupport.write(new File(dir, "Acme.Orders.mdr"),
        "format Order order=little ccsid=37\n  Id uint16\n  Sign int8\n  Line group repeat=*\n"
        + "    Sku char 4\n    Qty int32\n  end\nend\n");
    // Set before the first lookup of :Acme.Orders so that the loader finds the new file.
    System.setProperty("kxy.mdr.path", dir.getPath());
    // A namespace lists bare format names, while ":" lists full namespace:name entries.
    assertEquals(Arrays.asList("Order"), Arrays.asList(KxmSpi.getFormatList(":Acme.Orders")));
    assertTrue(Arrays.asList(KxmSpi.getFormatList(":")).contains(":Acme.Orders:Order"));
    // 19 bytes: Id 2, Sign 1, then two Line groups of Sku 4 plus Qty 4.
    ByteBuffer b = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
    b.putShort((short) 0xFFFE).put((byte) -2).put(text("AB", 4, "Cp037")).putInt(5).put(text("CDEF", 4, "Cp037")).putInt(-7);
    KxmMessage m = new KxmMessage(":Acme.Orders:Order", b.array(), 16);
    // 0xFFFE reads as 65534 because Id is uint16, while Sign, an int8, keeps -2.
    assertEquals(65534, m.getField("Id").getLong());
    assertEquals(-2, m.getField("Sign").getLong());
    // repeat=* takes groups until the data ends, here exactly two.
    assertEquals(2, m.getField("Line").getArrayLen());
    assertEquals("CDEF", m.getField("Line").at(1).getField("Sku").getString());
    assertEquals(-7, m.getField("Line").at(1).getField("Qty").getLong());
    assertArrayEquals(b.array(), m.write());
    // Setting a field in occurrence 2 adds a third group, so the written length grows by 8 to 27.
    m.getField("Line").at(2).getField("Qty").set(1);
    assertEquals(27, m.write().length);
  }

  @Test
  public void headerConditions() throws Exception {
    MQMessage msg = new MQMessage();
    msg.putDateTime = new GregorianCalendar();
    msg.priority = 5;
    msg.format = "MQSTR   ";
    // format is blank-padded to 8 yet must equal 'MQSTR', so trailing blanks do not count in the
    // comparison.
    String cond = "priority > 4 and format = 'MQSTR'";
    assertTrue(kxyMQSeriesQueue.matchHeader(msg, cond));
    assertTrue(kxyMQSeriesQueue.matchHeader(msg, "not (priority <= 4 or format != 'MQSTR') and userId = ''"));
    msg.priority = 3;
    assertFalse(kxyMQSeriesQueue.matchHeader(msg, cond));
    // With priority now 3, only the or-branch holds.
    assertTrue(kxyMQSeriesQueue.matchHeader(msg, "priority > 4 or format = 'MQSTR'"));
    msg.priority = 5;
    msg.format = "MQHRF2  ";
    assertFalse(kxyMQSeriesQueue.matchHeader(msg, cond));
    // Each malformed condition must fail to compile in KxmBoolCond and make matchHeader return
    // false rather than throw.
    for (String bad : new String[] { "priority >", "priority > 4 and", "(priority = 1", "nosuchfield = 1",
                                     "priority = 'open", "priority 4", "priority > 4 format = 'A'" }) {
      try { new KxmBoolCond(NS + ":MQMD", bad); fail(bad); } catch (Exception e) {}
      assertFalse(kxyMQSeriesQueue.matchHeader(msg, bad));
    }
  }

  @Test
  public void editorNamespaceFormatsAndProperties() throws Exception {
    List<String> l = Arrays.asList(KxmSpi.getFormatList(NS));
    assertTrue(l.containsAll(Arrays.asList("MQMD", "MQMH1", "MQMH1_2", "MQMT", "MQDEAD", "MQHMDE",
        "MessageTranslation", "MQCFH", "MQMH", "JMSMD", "TextMessage")));
    // An unknown namespace gives an empty list, not an error.
    assertEquals(0, KxmSpi.getFormatList(":No.Such").length);
    // init must run before m_systemFormats is read.
    kxyMQSeriesMessage.init();
    assertEquals(Arrays.asList("MQDEAD", "MQHMDE"), kxyMQSeriesMessage.m_systemFormats);
    KxmMessage p = new kxySkeleton().getMDRProperties(NS + ":MQMD");
    assertEquals("MDR_RAW", p.getField("@KXY_TYPE").getString());
    // The 819 default reaches the tree through kxySkeleton's addDefaults.
    assertEquals("819", p.getField("characterSet.@Default").getString());
    assertEquals("INT32", p.getField("characterSet.@kxyType").getString());
    assertEquals("8", p.getField("format.@maxLen").getString());
    p = new kxySkeleton().getMDRProperties(NS + ":JMSMD");
    assertEquals("MDR_XML", p.getField("@KXY_TYPE").getString());
    assertEquals("Group", p.getField("Properties.Property.@kxyType").getString());
    // An unbounded repeat reports its maximum count as Long.MAX_VALUE.
    assertEquals("" + Long.MAX_VALUE, p.getField("Properties.Property.@maxCard").getString());
    assertEquals("unbounded", p.getField("Properties.Property.Value.@maxLen").getString());
  }
}
