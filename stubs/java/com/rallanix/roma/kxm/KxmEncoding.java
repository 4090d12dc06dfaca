// STAND-IN for the maker's message-format library (com.rallanix.roma.kxm): a code page, given as a
// Java charset name ("UTF-8") or as an IBM CCSID in decimal ("500", "37", "819", "1208", "850").
package com.rallanix.roma.kxm;

import java.nio.charset.Charset;

public class KxmEncoding {
  private Charset m_charset;

  public KxmEncoding(String charsetNameOrCcsid) throws Exception {
    String s = charsetNameOrCcsid.trim();
    if (!s.matches("[0-9]+")) { m_charset = Charset.forName(s); return; }
    int ccsid = Integer.parseInt(s);
    String known = null;
    switch (ccsid) {
      case 1208: known = "UTF-8"; break;
      case 819: known = "ISO-8859-1"; break;
      case 367: known = "US-ASCII"; break;
      case 1200: case 13488: known = "UTF-16BE"; break;
      case 5348: known = "windows-1252"; break;
      case 943: known = "Shift_JIS"; break;
      case 954: known = "EUC-JP"; break;
      case 1386: known = "GBK"; break;
    }
    if (known != null) { m_charset = Charset.forName(known); return; }
    for (String n : new String[] { "Cp" + s, "IBM" + (s.length() < 3 ? "0" + s : s), String.format("IBM%05d", ccsid), "x-IBM" + s, "windows-" + s }) {
      try { m_charset = Charset.forName(n); return; } catch (Exception e) {}
    }
    throw new java.nio.charset.UnsupportedCharsetException("CCSID " + s);
  }

  /** The Java charset of this code page. */
  public Charset getCharset() { return m_charset; }
}
