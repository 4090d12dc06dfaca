// STAND-IN for the maker's trace library: a per-component method tracer. isOn() is false unless the
// system property kxy.ras1 is "on" (or "true"); then entry and exit lines go to standard error.
package com.rallanix.trace.ras1;

public class RAS1Trace {
  private static final boolean s_on = "on".equalsIgnoreCase(System.getProperty("kxy.ras1"))
      || "true".equalsIgnoreCase(System.getProperty("kxy.ras1"));
  private String m_component;

  public RAS1Trace(String component) { m_component = component; }
  public boolean isOn() { return s_on; }
  private void line(String s) { System.err.println("RAS1 " + m_component + " " + s); }
  private static String show(Object o) {
    if (o == null) return "null";
    if (o instanceof String || o instanceof Number || o instanceof Boolean) return o.toString();
    if (o instanceof byte[]) return "byte[" + ((byte[]) o).length + "]";
    if (o instanceof java.util.Collection) return o.getClass().getName() + "[" + ((java.util.Collection) o).size() + "]";
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
  public void Entry(String method) { line("Entry " + method); }
  public void EntryConstructor(Object self) { line("Entry constructor " + show(self)); }
  public void EntryConstructor(Object self, String signature) { line("Entry constructor " + show(self) + " " + signature); }
  public void ExitConstructor() { line("Exit constructor"); }
  public void ExitConstructor(String signature) { line("Exit constructor " + signature); }
  public void ExitVoid(String method) { line("Exit " + method); }
  public void ExitString(String method, String value) { line("Exit " + method + " = " + value); }
  public void ExitObject(String method, Object value) { line("Exit " + method + " = " + show(value)); }
  public void ExitInt(String method, int value) { line("Exit " + method + " = " + value); }
  public void ExitLong(String method, long value) { line("Exit " + method + " = " + value); }
  public void ExitBoolean(String method, boolean value) { line("Exit " + method + " = " + value); }
  public void PrintString(String text) { line(text); }
}
