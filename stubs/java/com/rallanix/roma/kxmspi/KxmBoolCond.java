// STAND-IN for the maker's message-format library (com.rallanix.roma.kxmspi): a condition over the
// fields of a format, compiled once and evaluated against messages of that format.
//
// Syntax (keywords in any case):
//   condition  := term { or term }
//   term       := factor { and factor }
//   factor     := not factor | ( condition ) | comparison
//   comparison := field op value        op: = != <> < <= > >=
//   field      := a field name of the format, a dotted path for fields in groups (priority, format, MessageData.Encoding)
//   value      := number (-12, 4) | 'text' (a quote inside is written '')
// Numeric fields compare as numbers; text fields as text with trailing blanks ignored; binary fields
// as uppercase hexadecimal text. Bad syntax or an unknown field throws.
package com.rallanix.roma.kxmspi;

import java.util.ArrayList;
import com.rallanix.roma.kxm.KxmDefinition;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;

public class KxmBoolCond {
  private ArrayList<String> m_tokens = new ArrayList<String>();
  private int m_pos;
  private Node m_root;

  private static abstract class Node { abstract boolean eval(KxmField m) throws Exception; }

  public KxmBoolCond(String mdrFormat, String condition) throws Exception {
    KxmMessage template = new KxmMessage(mdrFormat);
    tokenize(condition);
    m_root = or(template);
    if (m_pos < m_tokens.size()) throw new IllegalArgumentException("unexpected <" + m_tokens.get(m_pos) + "> in condition");
  }

  public boolean evaluate(KxmField message) throws Exception {
    return m_root.eval(message);
  }

  private void tokenize(String s) {
    int i = 0, n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) { i++; continue; }
      int st = i;
      if (c == '\'') {
        StringBuilder sb = new StringBuilder("'");
        for (i++; ; i++) {
          if (i >= n) throw new IllegalArgumentException("unterminated text in condition");
          if (s.charAt(i) == '\'') {
            if (i + 1 < n && s.charAt(i + 1) == '\'') { sb.append('\''); i++; }
            else { i++; break; }
          } else sb.append(s.charAt(i));
        }
        m_tokens.add(sb.toString());
        continue;
      }
      if (c == '(' || c == ')') { m_tokens.add("" + c); i++; continue; }
      if ("=!<>".indexOf(c) >= 0) {
        i++;
        if (i < n && (s.charAt(i) == '=' || (c == '<' && s.charAt(i) == '>'))) i++;
        m_tokens.add(s.substring(st, i));
        continue;
      }
      while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_.@-+".indexOf(s.charAt(i)) >= 0)) i++;
      if (i == st) throw new IllegalArgumentException("unexpected <" + c + "> in condition");
      m_tokens.add(s.substring(st, i));
    }
  }

  private String peek() { return (m_pos < m_tokens.size()) ? m_tokens.get(m_pos) : ""; }
  private String next() {
    if (m_pos >= m_tokens.size()) throw new IllegalArgumentException("condition ends too early");
    return m_tokens.get(m_pos++);
  }

  private Node or(KxmField t) throws Exception {
    final Node l = and(t);
    if (!peek().equalsIgnoreCase("or")) return l;
    next();
    final Node r = or(t);
    return new Node() { boolean eval(KxmField m) throws Exception { return l.eval(m) || r.eval(m); } };
  }

  private Node and(KxmField t) throws Exception {
    final Node l = factor(t);
    if (!peek().equalsIgnoreCase("and")) return l;
    next();
    final Node r = and(t);
    return new Node() { boolean eval(KxmField m) throws Exception { return l.eval(m) && r.eval(m); } };
  }

  private Node factor(KxmField t) throws Exception {
    String tok = next();
    if (tok.equalsIgnoreCase("not")) {
      final Node f = factor(t);
      return new Node() { boolean eval(KxmField m) throws Exception { return !f.eval(m); } };
    }
    if (tok.equals("(")) {
      Node e = or(t);
      if (!next().equals(")")) throw new IllegalArgumentException("missing ) in condition");
      return e;
    }
    final String field = tok;
    if (!Character.isLetter(field.charAt(0)) && field.charAt(0) != '_' && field.charAt(0) != '@')
      throw new IllegalArgumentException("field name expected instead of <" + field + ">");
    final int type = t.getField(field).getType();
    if (type != KxmDefinition.STRING && type != KxmDefinition.NUMERIC && type != KxmDefinition.BINARY && type != KxmDefinition.BOOL) throw new IllegalArgumentException("unknown field <" + field + ">");
    final String op = next();
    if (!op.matches("=|!=|<>|<|<=|>|>=")) throw new IllegalArgumentException("comparison expected instead of <" + op + ">");
    String v = next();
    final boolean quoted = v.startsWith("'");
    if (quoted) v = v.substring(1);
    else if (!v.matches("[-+]?[0-9]+(\\.[0-9]+)?")) throw new IllegalArgumentException("value expected instead of <" + v + ">");
    final String value = v;
    return new Node() {
      boolean eval(KxmField m) throws Exception {
        KxmField f = m.getField(field);
        int c;
        if (type == KxmDefinition.NUMERIC || type == KxmDefinition.BOOL) c = Double.compare(f.getLong(), Double.parseDouble(value.trim()));
        else c = strip(f.getString()).compareTo(type == KxmDefinition.BINARY ? value.toUpperCase() : strip(value));
        switch (op) {
          case "=": return c == 0;
          case "!=": case "<>": return c != 0;
          case "<": return c < 0;
          case "<=": return c <= 0;
          case ">": return c > 0;
          default: return c >= 0;
        }
      }
    };
  }

  private static String strip(String s) {
    int e = s.length();
    while (e > 0 && s.charAt(e - 1) == ' ') e--;
    return s.substring(0, e);
  }
}
