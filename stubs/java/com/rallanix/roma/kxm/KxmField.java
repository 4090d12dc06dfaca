// STAND-IN for the maker's message-format library (com.rallanix.roma.kxm), which no registry serves.
// Written from its callers: a field of a message tree. A tree is either an untyped XML document
// (new KxmMessage(byte[] xml)) or an instance of a format read from a definition file (KxmDefinition);
// the same node type serves both. Paths are dotted names relative to this field, "@name" is an
// attribute. getField never returns null: a missing field is a detached handle that is attached
// (with its missing parents) by the first set(). A repeated element's handle is its first occurrence;
// at(i) reaches the others and at(getArrayLen()) appends one. setEmpty() clears a field in place and
// the writers skip it.
package com.rallanix.roma.kxm;

import java.util.ArrayList;

public class KxmField {
  String m_name;
  KxmField m_parent;
  boolean m_attached = true;
  boolean m_isAttr;
  boolean m_removed;
  boolean m_cdata;
  Object m_value;                       // String, Long or byte[]; null when none
  ArrayList<KxmField> m_children = new ArrayList<KxmField>();
  ArrayList<KxmField> m_attrs = new ArrayList<KxmField>();
  KxmDefinition.Field m_def;            // null for untyped XML fields

  KxmField() {}

  KxmField(String name, KxmField parent, boolean attached, boolean isAttr, KxmDefinition.Field def) {
    m_name = name; m_parent = parent; m_attached = attached; m_isAttr = isAttr; m_def = def;
  }

  // ---------------------------------------------------------------- navigation

  public KxmField getField(String path) throws Exception {
    if (path == null) throw new NullPointerException("field path is null");
    KxmField cur = this;
    int start = 0;
    while (true) {
      int dot = path.indexOf('.', start);
      String seg = (dot < 0) ? path.substring(start) : path.substring(start, dot);
      cur = cur.child(seg);
      if (dot < 0) return cur;
      start = dot + 1;
    }
  }

  KxmField child(String seg) {
    if (seg.startsWith("@")) {
      String n = seg.substring(1);
      for (KxmField a : m_attrs) if (a.m_name.equals(n)) return a;
      checkName(n);
      return new KxmField(n, this, false, true, null);
    }
    for (KxmField c : m_children) if (c.m_name.equals(seg)) return c;
    KxmDefinition.Field d = (m_def == null) ? null : m_def.child(seg);
    if (d == null) checkName(seg);
    return new KxmField(seg, this, false, false, d);
  }

  public KxmField getField(int index) throws Exception {
    int k = 0;
    for (KxmField c : m_children) {
      if (c.m_removed) continue;
      if (k++ == index) return c;
    }
    throw new IndexOutOfBoundsException("no field " + index + " in " + m_name);
  }

  /** Mode 1: the declared fields of a format by name (the children of an untyped field otherwise). */
  public KxmField getField(int index, int mode) throws Exception {
    if (mode == 1 && m_def != null && m_def.children != null) return getField(m_def.children.get(index).name);
    return getField(index);
  }

  public int getNumOfFields() throws Exception {
    int k = 0;
    for (KxmField c : m_children) if (!c.m_removed) k++;
    return k;
  }

  public int getNumOfFields(int mode) throws Exception {
    if (mode == 1 && m_def != null) return (m_def.children == null) ? 0 : m_def.children.size();
    return getNumOfFields();
  }

  ArrayList<KxmField> siblings() {
    ArrayList<KxmField> l = new ArrayList<KxmField>();
    if (m_parent == null) { l.add(this); return l; }
    for (KxmField c : m_parent.m_children) if (c.m_name.equals(m_name)) l.add(c);
    return l;
  }

  public KxmField at(int i) throws Exception {
    if (i < 0) throw new IndexOutOfBoundsException("" + i);
    if (m_isAttr) { if (i == 0) return this; throw new IndexOutOfBoundsException("" + i); }
    if (!m_attached) {
      attach();
      if (m_def != null) KxmDefinition.materialize(this, m_def);
    }
    if (m_parent == null) { if (i == 0) return this; throw new IndexOutOfBoundsException("" + i); }
    ArrayList<KxmField> l = siblings();
    while (l.size() <= i) {
      KxmField n = new KxmField(m_name, m_parent, true, false, m_def);
      if (m_def != null) KxmDefinition.materialize(n, m_def);
      m_parent.insertChild(n);
      l.add(n);
    }
    return l.get(i);
  }

  public int getArrayLen() throws Exception {
    if (!m_attached) return 0;
    return siblings().size();
  }

  public String getName() throws Exception {
    return m_name;
  }

  // ---------------------------------------------------------------- values

  public boolean isEmpty() throws Exception {
    if (!m_attached || m_removed) return true;
    if (!m_children.isEmpty() || !m_attrs.isEmpty()) return false;
    if (m_value == null) return true;
    if (m_value instanceof String) return ((String) m_value).length() == 0;
    if (m_value instanceof byte[]) return ((byte[]) m_value).length == 0;
    return false;
  }

  public String getString() throws Exception {
    if (!m_attached || m_removed || m_value == null) return "";
    if (m_value instanceof byte[]) return KxmDefinition.toHex((byte[]) m_value);
    return m_value.toString();
  }

  public long getLong() throws Exception {
    if (!m_attached || m_removed || m_value == null) return 0;
    if (m_value instanceof Long) return ((Long) m_value).longValue();
    if (m_value instanceof byte[]) throw new NumberFormatException("binary field " + m_name + " has no numeric value");
    String s = ((String) m_value).trim();
    return (s.length() == 0) ? 0 : Long.parseLong(s);
  }

  public byte[] getByteArray() throws Exception {
    if (!m_attached || m_removed || m_value == null) return new byte[0];
    if (m_value instanceof byte[]) return (byte[]) m_value;
    return m_value.toString().getBytes("UTF-8");
  }

  public void set(String v) throws Exception {
    if (v == null) throw new NullPointerException("value of " + m_name + " is null");
    boolean cdata = false;
    if (v.startsWith("<![CDATA[") && v.endsWith("]]>") && v.length() >= 12) {
      v = v.substring(9, v.length() - 3);
      cdata = true;
    }
    checkText(v);
    Object val = v;
    if (m_def != null) val = m_def.convert(v);
    attach();
    m_removed = false;
    m_value = val;
    m_cdata = cdata;
  }

  public void set(long v) throws Exception {
    Object val = (m_def == null) ? Long.toString(v) : m_def.convert(Long.valueOf(v));
    attach();
    m_removed = false;
    m_value = val;
    m_cdata = false;
  }

  public void set(byte[] v) throws Exception {
    if (v == null) throw new NullPointerException("value of " + m_name + " is null");
    Object val = (m_def == null) ? v.clone() : m_def.convert(v.clone());
    attach();
    m_removed = false;
    m_value = val;
    m_cdata = false;
  }

  /** Replaces this field's content by a copy of src's (value, attributes, children); keeps this name. */
  public void set(KxmField src) throws Exception {
    if (src == this) return;
    KxmField copy = src.copy(null);
    attach();
    m_removed = false;
    if (m_def == null) {
      m_value = copy.m_value;
      m_cdata = copy.m_cdata;
      m_attrs = copy.m_attrs;
      m_children = copy.m_children;
      for (KxmField a : m_attrs) a.m_parent = this;
      for (KxmField c : m_children) c.m_parent = this;
      return;
    }
    if (m_def.children == null) {            // typed leaf: convert the value
      if (copy.m_value != null) m_value = m_def.convert(copy.m_value);
      return;
    }
    for (KxmDefinition.Field d : m_def.children) {   // typed group: copy by field name
      ArrayList<KxmField> from = new ArrayList<KxmField>();
      for (KxmField c : copy.m_children) if (c.m_name.equals(d.name) && !c.m_removed) from.add(c);
      if (from.isEmpty()) continue;
      KxmField first = child(d.name);
      for (int k = 0; k < from.size(); k++) first.at(k).set(from.get(k));
      if (d.maxOcc != 1) {                         // drop surplus occurrences of an array
        ArrayList<KxmField> now = first.siblings();
        for (int k = from.size(); k < now.size(); k++) m_children.remove(now.get(k));
      }
    }
  }

  public void setEmpty() throws Exception {
    if (!m_attached) return;
    m_value = null;
    m_cdata = false;
    m_children = new ArrayList<KxmField>();
    m_attrs = new ArrayList<KxmField>();
    m_removed = true;
  }

  // ---------------------------------------------------------------- format metadata

  public int getFlags() throws Exception {
    return (m_def == null) ? 0x20 : m_def.format.flags;
  }

  public boolean isArray() throws Exception {
    return m_def != null && m_def.maxOcc != 1;
  }

  public boolean isGroup() throws Exception {
    return (m_def == null) ? !m_children.isEmpty() : m_def.children != null;
  }

  public KxmRange getArrayLenRange() throws Exception {
    if (m_def == null) return new KxmRange(1, 1);
    return new KxmRange(m_def.minOcc, m_def.maxOcc < 0 ? Long.MAX_VALUE : m_def.maxOcc);
  }

  public KxmRange getValueLenRange() throws Exception {
    if (m_def == null || m_def.kind == KxmDefinition.GROUP) return new KxmRange(0, Long.MAX_VALUE);
    if (m_def.size < 0) return new KxmRange(0, Long.MAX_VALUE);
    return new KxmRange(m_def.kind == KxmDefinition.BINARY ? m_def.size : 0, m_def.size);
  }

  public int getType() throws Exception {
    if (m_def == null) return m_isAttr ? 5 : 4;
    return m_def.kind;
  }

  public int getNumericType() throws Exception {
    return (m_def == null) ? 0 : m_def.numericType;
  }

  public int getDateType() throws Exception {
    return 0;
  }

  // ---------------------------------------------------------------- helpers

  void attach() {
    if (m_attached) return;
    if (m_parent != null) {
      m_parent.attach();
      if (m_isAttr) m_parent.m_attrs.add(this);
      else m_parent.insertChild(this);
    }
    m_attached = true;
  }

  /** Adds a child after the last one of the same name (at the end when there is none). */
  void insertChild(KxmField c) {
    c.m_parent = this;
    for (int i = m_children.size() - 1; i >= 0; i--) {
      if (m_children.get(i).m_name.equals(c.m_name)) { m_children.add(i + 1, c); return; }
    }
    m_children.add(c);
  }

  KxmField copy(KxmField parent) {
    KxmField n = new KxmField(m_name, parent, true, m_isAttr, m_def);
    n.m_removed = m_removed;
    n.m_cdata = m_cdata;
    n.m_value = (m_value instanceof byte[]) ? ((byte[]) m_value).clone() : m_value;
    if (!m_attached) { n.m_value = null; return n; }
    for (KxmField a : m_attrs) n.m_attrs.add(a.copy(n));
    for (KxmField c : m_children) n.m_children.add(c.copy(n));
    return n;
  }

  static void checkName(String n) {
    boolean ok = n.length() > 0;
    for (int i = 0; ok && i < n.length(); i++) {
      char ch = n.charAt(i);
      ok = Character.isLetter(ch) || ch == '_' || ch == ':'
          || (i > 0 && (Character.isDigit(ch) || ch == '-' || ch == '.'));
    }
    if (!ok) throw new IllegalArgumentException("invalid field name <" + n + ">");
  }

  static void checkText(String v) {
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      boolean ok;
      if (Character.isHighSurrogate(c)) {
        ok = i + 1 < v.length() && Character.isLowSurrogate(v.charAt(i + 1));
        i++;
      } else {
        ok = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
      }
      if (!ok) throw new IllegalArgumentException("character 0x" + Integer.toHexString(c) + " cannot be carried in XML");
    }
  }

  // XML writer
  void writeXml(StringBuilder sb) {
    if (m_removed || !m_attached) return;
    sb.append('<').append(m_name);
    for (KxmField a : m_attrs) {
      if (a.m_removed) continue;
      sb.append(' ').append(a.m_name).append("=\"");
      escape(sb, a.valueText(), true);
      sb.append('"');
    }
    String text = valueText();
    boolean kids = false;
    for (KxmField c : m_children) if (!c.m_removed) kids = true;
    if (!kids && text.length() == 0 && !m_cdata) { sb.append("/>"); return; }
    sb.append('>');
    if (m_cdata) sb.append("<![CDATA[").append(text.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
    else escape(sb, text, false);
    for (KxmField c : m_children) c.writeXml(sb);
    sb.append("</").append(m_name).append('>');
  }

  String valueText() {
    if (m_value == null) return "";
    if (m_value instanceof byte[]) return KxmDefinition.toHex((byte[]) m_value);
    return m_value.toString();
  }

  static void escape(StringBuilder sb, String s, boolean attr) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': if (attr) sb.append("&quot;"); else sb.append(c); break;
        case '\r': sb.append("&#13;"); break;
        case '\n': if (attr) sb.append("&#10;"); else sb.append(c); break;
        case '\t': if (attr) sb.append("&#9;"); else sb.append(c); break;
        default: sb.append(c);
      }
    }
  }
}
