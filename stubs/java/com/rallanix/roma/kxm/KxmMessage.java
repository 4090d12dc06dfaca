// STAND-IN for the maker's message-format library (com.rallanix.roma.kxm), which no registry serves.
// A message is the root field of a tree: an XML document parsed with the JDK's DOM (prolog
// optional, whitespace-only text dropped unless a leaf holds it on one line, CDATA kept as CDATA), or an instance of a format
// ":namespace:Name" read from the definition files (see KxmDefinition), empty or parsed from binary
// data. write() gives XML text for XML trees and XML formats, the bytes in the format's layout
// otherwise.
package com.rallanix.roma.kxm;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class KxmMessage extends KxmField {
  private int m_byteOrder = 0;          // 3 big-endian, 2 little-endian, 0 the format's own
  private Charset m_codePage;           // null: the format's own

  /** Parses an XML document; the root element becomes this message. */
  public KxmMessage(byte[] xml) throws Exception {
    parseXml(this, xml);
  }

  /** An empty instance of a format (every field at its default). */
  public KxmMessage(String mdrFormat) throws Exception {
    this(mdrFormat, 0);
  }

  /** The same; the options are accepted for the callers' sake and change nothing here. */
  public KxmMessage(String mdrFormat, int options) throws Exception {
    KxmDefinition.Field f = KxmDefinition.find(mdrFormat);
    m_name = f.name;
    m_def = f;
    KxmDefinition.materialize(this, f);
  }

  /** Parses binary data with a format, in the format's own byte order and code page. */
  public KxmMessage(String mdrFormat, byte[] data, int options) throws Exception {
    this(data, mdrFormat, 0, null);
  }

  /** Parses binary data with a format; byte order 3 = big-endian (normal), 2 = little-endian (reversed). */
  public KxmMessage(byte[] data, String mdrFormat, int byteOrder, KxmEncoding cp) throws Exception {
    KxmDefinition.Field f = KxmDefinition.find(mdrFormat);
    m_name = f.name;
    m_def = f;
    m_byteOrder = byteOrder;
    m_codePage = (cp == null) ? null : cp.getCharset();
    if ((f.format.flags & 0x20) != 0) {
      KxmDefinition.materialize(this, f);
      set(new KxmMessage(data));
    } else {
      KxmDefinition.parse(this, data, bigEndian(), codePage());
    }
  }

  public byte[] write() throws Exception {
    return write(null);
  }

  public byte[] write(KxmEncoding enc) throws Exception {
    if (m_def != null && (m_def.format.flags & 0x20) == 0)
      return KxmDefinition.write(this, bigEndian(), enc != null ? enc.getCharset() : codePage());
    Charset cs = (enc == null) ? StandardCharsets.UTF_8 : enc.getCharset();
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + cs.name() + "\"?>\n");
    boolean removed = m_removed;
    m_removed = false;
    writeXml(sb);
    m_removed = removed;
    return sb.toString().getBytes(cs);
  }

  private boolean bigEndian() {
    if (m_byteOrder == 3) return true;
    if (m_byteOrder == 2) return false;
    return m_def.format.bigEndian;
  }

  private Charset codePage() throws Exception {
    return (m_codePage != null) ? m_codePage : m_def.format.codePage();
  }

  // ---------------------------------------------------------------- XML reader

  static void parseXml(KxmField root, byte[] xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(false);
    f.setCoalescing(false);
    f.setIgnoringComments(true);
    f.setExpandEntityReferences(true);
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder b = f.newDocumentBuilder();
    b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
    Element e = b.parse(new ByteArrayInputStream(xml)).getDocumentElement();
    fill(root, e);
  }

  private static void fill(KxmField n, Element e) {
    n.m_name = e.getTagName();
    NamedNodeMap am = e.getAttributes();
    for (int i = 0; i < am.getLength(); i++) {
      Node a = am.item(i);
      KxmField af = new KxmField(a.getNodeName(), n, true, true, null);
      af.m_value = a.getNodeValue();
      n.m_attrs.add(af);
    }
    StringBuilder text = new StringBuilder();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      switch (c.getNodeType()) {
        case Node.ELEMENT_NODE:
          KxmField cf = new KxmField(null, n, true, false, null);
          fill(cf, (Element) c);
          n.m_children.add(cf);
          break;
        case Node.CDATA_SECTION_NODE:
          n.m_cdata = true;
          text.append(c.getNodeValue());
          break;
        case Node.TEXT_NODE:
          text.append(c.getNodeValue());
          break;
        case Node.ENTITY_REFERENCE_NODE:
          text.append(c.getTextContent());
          break;
      }
    }
    String t = text.toString();
    if (n.m_cdata || t.trim().length() > 0 || (t.length() > 0 && n.m_children.isEmpty() && t.indexOf('\n') < 0)) n.m_value = t;
  }
}
