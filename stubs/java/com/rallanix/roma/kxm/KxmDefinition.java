// STAND-IN for the maker's message-format library (com.rallanix.roma.kxm): the format definitions,
// their reader, and the binary reader/writer of format instances.
//
// Namespaces are found by name (":CandleInternal.MessageEditor" or "CandleInternal.MessageEditor"):
// first the class-path resource kxm/<namespace>.mdr (the editor's own, listed in kxm/namespaces.list),
// then the file <namespace>.mdr in the folder named by the system property kxy.mdr.path or the
// environment variable KXY_MDR_PATH (user namespaces). A format is named ":<namespace>:<Name>";
// ":<Name>" searches every namespace.
//
// Definition form, one namespace a file, one statement a line, "#" starts a comment:
//
//   format <Name> [<type> [<length>]] [order=big|little] [ccsid=<CCSID>] [xml]
//     <field> <type> [<length>] [repeat=<n>|<min>..<max>|*] [default=<value>|default="<value>"] [pad=blank|nul]
//     <group> group [repeat=...]        (a field may be named format or end)
//       ... fields ...
//     end
//   end
//
// Types: char <n|*> (text in the code page, padded with blanks, or NULs with pad=nul; a read value
// loses its trailing NULs), binary <n|*>, int8 uint8 int16 uint16 int32 uint32 int64 uint64
// (integers in the byte order), bool (1 byte), group. Length "*" takes the rest of the data;
// repeat "*" repeats while data is left. A format with a type is itself one field (the root holds
// the value). order (default big) and ccsid (default 819) are the format's own byte order and code
// page; a message built with a byte order (3 big, 2 little) or a KxmEncoding uses those instead.
// "xml" marks an XML format (flag 0x20): its instances are written as XML text.
package com.rallanix.roma.kxm;

import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class KxmDefinition {
  public static final int STRING = 1, NUMERIC = 2, BINARY = 3, GROUP = 7, BOOL = 8;

  public static class Field {
    public String name;
    int kind;
    int size;                 // chars or bytes; -1 = the rest of the data
    boolean signed;
    int numericType;
    int minOcc = 1, maxOcc = 1;   // maxOcc -1 = unbounded
    String dflt;
    boolean padNul;
    ArrayList<Field> children;    // groups only
    Format format;

    Field child(String n) {
      if (children != null) for (Field f : children) if (f.name.equals(n)) return f;
      return null;
    }

    /** The value v (String, Long or byte[]) in this field's type; throws if it does not fit. */
    Object convert(Object v) throws Exception {
      switch (kind) {
        case STRING: {
          String s = (v instanceof byte[]) ? new String((byte[]) v, format.codePage()) : v.toString();
          if (size >= 0 && s.length() > size)
            throw new IllegalArgumentException("value of " + name + " longer than " + size);
          return s;
        }
        case BINARY: {
          byte[] b = (v instanceof byte[]) ? (byte[]) v : fromHex(v.toString());
          if (size >= 0 && b.length > size)
            throw new IllegalArgumentException("value of " + name + " longer than " + size + " bytes");
          return b;
        }
        case NUMERIC: case BOOL: {
          if (v instanceof Long) return v;
          if (v instanceof byte[]) throw new IllegalArgumentException(name + " takes a number");
          String s = v.toString().trim();
          if (kind == BOOL && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")))
            return Long.valueOf(s.equalsIgnoreCase("true") ? 1 : 0);
          return Long.valueOf(s.length() == 0 ? 0 : Long.parseLong(s));
        }
        default:
          throw new IllegalArgumentException("group " + name + " takes no value");
      }
    }
  }

  static class Format extends Field {
    String namespace;
    int flags;
    boolean bigEndian = true;
    String ccsid = "819";
    Charset codePage() throws Exception { return new KxmEncoding(ccsid).getCharset(); }
  }

  // ---------------------------------------------------------------- namespaces

  private static HashMap<String, LinkedHashMap<String, Format>> s_ns = new HashMap<String, LinkedHashMap<String, Format>>();
  private static HashMap<String, Long> s_stamp = new HashMap<String, Long>();

  static String norm(String ns) {
    return ns.startsWith(":") ? ns.substring(1) : ns;
  }

  static synchronized LinkedHashMap<String, Format> namespace(String ns) throws Exception {
    String n = norm(ns);
    String dir = userDir();
    File f = (dir != null) ? new File(dir, n + ".mdr") : null;
    Long stamp = (f != null && f.isFile()) ? f.lastModified() : 0L;
    // A user namespace file is read again when it has changed or gone since it was read.
    if (s_ns.containsKey(n) && stamp.equals(s_stamp.get(n))) return s_ns.get(n);
    s_ns.remove(n);
    InputStream in = KxmDefinition.class.getClassLoader().getResourceAsStream("kxm/" + n + ".mdr");
    String src = "kxm/" + n + ".mdr";
    if (in == null && stamp != 0L) {
      src = f.getPath();
      in = new FileInputStream(src);
    }
    if (in == null) return null;
    s_stamp.put(n, stamp);
    LinkedHashMap<String, Format> m;
    try { m = read(n, src, new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))); }
    finally { in.close(); }
    s_ns.put(n, m);
    return m;
  }

  static String userDir() {
    String d = System.getProperty("kxy.mdr.path");
    return (d != null) ? d : System.getenv("KXY_MDR_PATH");
  }

  /** The names of all known namespaces (without the leading ':'). */
  static ArrayList<String> namespaces() throws Exception {
    ArrayList<String> l = new ArrayList<String>();
    InputStream in = KxmDefinition.class.getClassLoader().getResourceAsStream("kxm/namespaces.list");
    if (in != null) {
      BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      for (String s; (s = r.readLine()) != null; ) if (s.trim().length() > 0) l.add(s.trim());
      r.close();
    }
    String dir = userDir();
    File[] fs = (dir == null) ? null : new File(dir).listFiles();
    if (fs != null) {
      Arrays.sort(fs);
      for (File f : fs) {
        String fn = f.getName();
        if (fn.endsWith(".mdr") && !l.contains(fn.substring(0, fn.length() - 4))) l.add(fn.substring(0, fn.length() - 4));
      }
    }
    return l;
  }

  /** The format ":ns:Name"; throws when it is unknown. */
  public static Field find(String fullName) throws Exception {
    int k = fullName.lastIndexOf(':');
    String ns = (k < 0) ? "" : fullName.substring(0, k), name = fullName.substring(k + 1);
    if (norm(ns).length() == 0) {
      for (String n : namespaces()) {
        LinkedHashMap<String, Format> m = namespace(n);
        if (m != null && m.containsKey(name)) return m.get(name);
      }
    } else {
      LinkedHashMap<String, Format> m = namespace(ns);
      if (m != null && m.containsKey(name)) return m.get(name);
    }
    throw new IllegalArgumentException("unknown format <" + fullName + ">");
  }

  /** The format names of a namespace; for ":" (or "") the full names of every namespace's formats. */
  public static String[] list(String ns) throws Exception {
    ArrayList<String> l = new ArrayList<String>();
    if (ns == null || norm(ns).length() == 0) {
      for (String n : namespaces()) {
        LinkedHashMap<String, Format> m = namespace(n);
        if (m != null) for (String f : m.keySet()) l.add(":" + n + ":" + f);
      }
    } else {
      LinkedHashMap<String, Format> m = namespace(ns);
      if (m != null) l.addAll(m.keySet());
    }
    return l.toArray(new String[0]);
  }

  // ---------------------------------------------------------------- definition reader

  static LinkedHashMap<String, Format> read(String ns, String src, BufferedReader r) throws Exception {
    LinkedHashMap<String, Format> m = new LinkedHashMap<String, Format>();
    ArrayDeque<Field> stack = new ArrayDeque<Field>();
    Format cur = null;
    int no = 0;
    for (String line; (line = r.readLine()) != null; ) {
      no++;
      ArrayList<String> t = tokens(line);
      if (t.isEmpty()) continue;
      try {
        if (t.get(0).equals("end") && t.size() == 1) {
          if (stack.isEmpty()) throw new IllegalArgumentException("end without format or group");
          stack.pop();
          if (stack.isEmpty()) { m.put(cur.name, cur); cur = null; }
          continue;
        }
        Field f;
        int i;
        if (cur == null) {
          if (!t.get(0).equals("format") || t.size() < 2) throw new IllegalArgumentException("format <Name> expected");
          cur = new Format();
          cur.namespace = ns;
          f = cur;
          f.name = t.get(1);
          i = 2;
        } else {
          f = new Field();
          f.name = t.get(0);
          i = 1;
          if (i >= t.size()) throw new IllegalArgumentException("type missing");
        }
        f.format = cur;
        if (i < t.size() && t.get(i).indexOf('=') < 0 && !t.get(i).equals("xml")) {
          String type = t.get(i++);
          if (type.equals("char") || type.equals("binary")) {
            f.kind = type.equals("char") ? STRING : BINARY;
            if (i >= t.size()) throw new IllegalArgumentException("length missing");
            String len = t.get(i++);
            f.size = len.equals("*") ? -1 : Integer.parseInt(len);
          } else if (type.equals("group")) {
            f.kind = GROUP;
          } else if (type.equals("bool")) {
            f.kind = BOOL; f.size = 1;
          } else {
            int k = Arrays.asList("uint8", "int8", "uint16", "int16", "uint32", "int32").indexOf(type);
            if (k < 0) k = Arrays.asList("uint64", "int64").indexOf(type) + 9;
            if (k < 0 || k == 8) throw new IllegalArgumentException("unknown type " + type);
            f.kind = NUMERIC;
            f.numericType = 100 + k;
            f.signed = (k % 2 == 1) ^ (k >= 9);
            f.size = (k < 6) ? 1 << (k / 2) : 8;
          }
        } else if (f != cur) {
          throw new IllegalArgumentException("type missing");
        } else {
          f.kind = GROUP;
        }
        for (; i < t.size(); i++) {
          String o = t.get(i), v = o.substring(o.indexOf('=') + 1);
          if (o.equals("xml")) cur.flags |= 0x20;
          else if (o.startsWith("order=")) cur.bigEndian = !v.equals("little");
          else if (o.startsWith("ccsid=")) { cur.ccsid = v; new KxmEncoding(v); }
          else if (o.startsWith("default=")) f.dflt = v;
          else if (o.startsWith("pad=")) f.padNul = v.equals("nul");
          else if (o.startsWith("repeat=")) {
            if (v.equals("*")) { f.minOcc = 0; f.maxOcc = -1; }
            else if (v.contains("..")) {
              f.minOcc = Integer.parseInt(v.substring(0, v.indexOf("..")));
              String mx = v.substring(v.indexOf("..") + 2);
              f.maxOcc = mx.equals("*") ? -1 : Integer.parseInt(mx);
            } else f.minOcc = f.maxOcc = Integer.parseInt(v);
          } else throw new IllegalArgumentException("unknown option " + o);
        }
        if (f.kind == GROUP) {
          f.children = new ArrayList<Field>();
          if (f != cur) stack.peek().children.add(f);
          stack.push(f);
        } else {
          if (f == cur) stack.push(f);
          else stack.peek().children.add(f);
          if (f.dflt != null) f.convert(f.dflt);
        }
      } catch (Exception e) {
        throw new IllegalArgumentException(src + ":" + no + ": " + e.getMessage(), e);
      }
    }
    if (cur != null) throw new IllegalArgumentException(src + ": format " + cur.name + " has no end");
    return m;
  }

  static ArrayList<String> tokens(String line) {
    ArrayList<String> l = new ArrayList<String>();
    int i = 0, n = line.length();
    while (i < n) {
      char c = line.charAt(i);
      if (Character.isWhitespace(c)) { i++; continue; }
      if (c == '#') break;
      StringBuilder sb = new StringBuilder();
      while (i < n && !Character.isWhitespace(line.charAt(i))) {
        c = line.charAt(i++);
        if (c == '"') {
          while (i < n && line.charAt(i) != '"') sb.append(line.charAt(i++));
          i++;
        } else sb.append(c);
      }
      l.add(sb.toString());
    }
    return l;
  }

  // ---------------------------------------------------------------- instances

  /** Fills a node with the defaults of its field: leaf value, or the required children. */
  static void materialize(KxmField node, Field d) throws Exception {
    node.m_children = new ArrayList<KxmField>();
    if (d.children == null) {
      if (d.dflt != null) node.m_value = d.convert(d.dflt);
      else if (d.kind == STRING) node.m_value = "";
      else if (d.kind == BINARY) node.m_value = new byte[Math.max(d.size, 0)];
      else node.m_value = Long.valueOf(0);
      return;
    }
    for (Field c : d.children) {
      for (int k = 0; k < c.minOcc; k++) {
        KxmField n = new KxmField(c.name, node, true, false, c);
        materialize(n, c);
        node.m_children.add(n);
      }
    }
  }

  static void parse(KxmField root, byte[] data, boolean big, Charset cs) throws Exception {
    int[] pos = { 0 };
    if (root.m_def.children == null) root.m_value = readLeaf(root.m_def, data, pos, big, cs);
    else readGroup(root, root.m_def, data, pos, big, cs);
  }

  private static void readGroup(KxmField node, Field d, byte[] data, int[] pos, boolean big, Charset cs) throws Exception {
    for (Field c : d.children) {
      for (int k = 0; k < c.minOcc || (pos[0] < data.length && (c.maxOcc < 0 || k < c.maxOcc)); k++) {
        int before = pos[0];
        KxmField n = new KxmField(c.name, node, true, false, c);
        if (c.children == null) n.m_value = readLeaf(c, data, pos, big, cs);
        else readGroup(n, c, data, pos, big, cs);
        node.m_children.add(n);
        if (pos[0] == before && k >= c.minOcc) break;
      }
    }
  }

  private static Object readLeaf(Field d, byte[] data, int[] pos, boolean big, Charset cs) {
    int n = (d.size < 0) ? data.length - pos[0] : d.size;
    if (pos[0] + n > data.length)
      throw new IllegalArgumentException("data too short for field " + d.name + " of " + d.format.name);
    int p = pos[0];
    pos[0] += n;
    if (d.kind == STRING) {
      int e = p + n;
      while (e > p && data[e - 1] == 0) e--;
      return new String(data, p, e - p, cs);
    }
    if (d.kind == BINARY) return Arrays.copyOfRange(data, p, p + n);
    long v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | (data[big ? p + i : p + n - 1 - i] & 0xff);
    if (d.signed && n < 8) v = (v << (64 - 8 * n)) >> (64 - 8 * n);
    return Long.valueOf(v);
  }

  static byte[] write(KxmField root, boolean big, Charset cs) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (root.m_def.children == null) writeLeaf(root.m_def, root.m_value, out, big, cs);
    else writeGroup(root, root.m_def, out, big, cs);
    return out.toByteArray();
  }

  private static void writeGroup(KxmField node, Field d, ByteArrayOutputStream out, boolean big, Charset cs) throws Exception {
    for (Field c : d.children) {
      ArrayList<KxmField> occ = new ArrayList<KxmField>();
      for (KxmField k : node.m_children) if (k.m_name.equals(c.name) && !k.m_removed) occ.add(k);
      if (c.maxOcc >= 0 && occ.size() > c.maxOcc)
        throw new IllegalArgumentException(c.name + " occurs more than " + c.maxOcc + " times");
      while (occ.size() < c.minOcc) {
        KxmField n = new KxmField(c.name, node, true, false, c);
        materialize(n, c);
        occ.add(n);
      }
      for (KxmField k : occ) {
        if (c.children == null) writeLeaf(c, k.m_value, out, big, cs);
        else writeGroup(k, c, out, big, cs);
      }
    }
  }

  private static void writeLeaf(Field d, Object v, ByteArrayOutputStream out, boolean big, Charset cs) throws Exception {
    if (v == null) {
      KxmField t = new KxmField(d.name, null, true, false, d);
      materialize(t, d);
      v = t.m_value;
    }
    if (d.kind == STRING || d.kind == BINARY) {
      byte[] b = (d.kind == STRING) ? v.toString().getBytes(cs) : (byte[]) d.convert(v);
      if (d.size >= 0 && b.length > d.size)
        throw new IllegalArgumentException("value of " + d.name + " longer than " + d.size + " bytes");
      out.write(b);
      byte[] pad = (d.kind == STRING && !d.padNul) ? " ".getBytes(cs) : new byte[] { 0 };
      for (int i = b.length; i < d.size; i += pad.length) out.write(pad);
      return;
    }
    long x = ((Long) d.convert(v)).longValue();
    for (int i = 0; i < d.size; i++) {
      int shift = 8 * (big ? d.size - 1 - i : i);
      out.write((int) (x >>> shift) & 0xff);
    }
  }

  // ---------------------------------------------------------------- hexadecimal

  static String toHex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 0xf, 16)))
                       .append(Character.toUpperCase(Character.forDigit(x & 0xf, 16)));
    return sb.toString();
  }

  static byte[] fromHex(String s) {
    s = s.trim();
    if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hexadecimal length");
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      int h = Character.digit(s.charAt(2 * i), 16), l = Character.digit(s.charAt(2 * i + 1), 16);
      if (h < 0 || l < 0) throw new IllegalArgumentException("not hexadecimal: " + s);
      b[i] = (byte) (h * 16 + l);
    }
    return b;
  }
}
