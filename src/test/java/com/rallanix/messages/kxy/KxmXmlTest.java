package com.rallanix.messages.kxy;

import static org.junit.Assert.*;

import com.rallanix.roma.kxm.*;
import org.junit.Test;

/** XML documents as field trees in the stand-in format library: the rules the editor's code relies on. */
public class KxmXmlTest {

  static KxmMessage xml(String s) throws Exception { return new KxmMessage(s.getBytes("UTF-8")); }

  @Test
  public void readsPathsAttributesArraysAndCdata() throws Exception {
    KxmMessage m = xml("<?xml version=\"1.0\" ?>\n<Cfg>\n  <Port> 80 </Port>\n  <MBCS><CCSID>1208</CCSID>\n"
        + "<CCSID source=\"37\">500</CCSID></MBCS><Admins><User>ann</User></Admins><D><![CDATA[a<b]]></D></Cfg>");
    assertEquals("Cfg", m.getName());
    assertEquals(" 80 ", m.getField("Port").getString());
    assertEquals("  ", xml("<R>\n <S>  </S>\n</R>").getField("S").getString());
    assertEquals("1208", m.getField("MBCS.CCSID").getString());
    assertEquals(2, m.getField("MBCS.CCSID").getArrayLen());
    assertEquals("37", m.getField("MBCS.CCSID").at(1).getField("@source").getString());
    assertEquals(1, m.getField("Admins.User").getArrayLen());
    assertEquals("a<b", m.getField("D").getString());
    assertEquals(4, m.getNumOfFields());
    assertEquals("MBCS", m.getField(1).getName());
    KxmField missing = m.getField("No.Such");
    assertTrue(missing.isEmpty());
    assertEquals("", missing.getString());
    assertEquals(0, missing.getArrayLen());
    assertTrue(new String(m.write()).contains("<D><![CDATA[a<b]]></D>"));
  }

  @Test
  public void setCreatesAppendsCopiesAndEmpties() throws Exception {
    KxmMessage m = xml("<Profile><Conn><Name>a</Name></Conn><Other/></Profile>");
    KxmField c = m.getField("Conn");
    c.at(c.getArrayLen()).getField("Name").set("b");
    m.getField("New.Deep").set("x&\"y\"<");
    m.getField("New.@Ver").set(3);
    m.getField("Desc").set("<![CDATA[<tag/>]]>");
    String out = new String(m.write());
    assertTrue(out, out.contains("<Conn><Name>a</Name></Conn><Conn><Name>b</Name></Conn><Other/>"));
    assertTrue(out, out.contains("<New Ver=\"3\"><Deep>x&amp;\"y\"&lt;</Deep></New><Desc><![CDATA[<tag/>]]></Desc>"));

    KxmMessage src = xml("<Props><A k=\"1\">t</A><B/></Props>");
    m.getField("Other").set(src);
    src.getField("A").set("changed");
    assertEquals("t", m.getField("Other.A").getString());
    assertEquals("1", m.getField("Other.A.@k").getString());
    assertEquals("Other", m.getField("Other").getName());

    c.at(0).setEmpty();
    assertTrue(c.at(0).isEmpty());
    assertEquals(2, c.getArrayLen());
    out = new String(m.write());
    assertFalse(out, out.contains("<Name>a</Name>"));
    assertEquals("b", xml(out).getField("Conn.Name").getString());
    try { m.getField("Bad").set("a\u0001b"); fail(); } catch (Exception e) {}
    try { m.getField("1bad").set("x"); fail(); } catch (Exception e) {}
    assertTrue(new String(m.write(new KxmEncoding("UTF-8")), "UTF-8").startsWith("<?xml"));
  }
}
