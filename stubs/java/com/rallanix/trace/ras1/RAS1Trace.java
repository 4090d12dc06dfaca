// SKELETON (signatures only) - to be replaced by the stand-in trace library.
package com.rallanix.trace.ras1;

public class RAS1Trace {
  public RAS1Trace(String component) {}
  public boolean isOn() { return false; }
  public void Entry(String method) {}
  public void EntryConstructor(Object self) {}
  public void EntryConstructor(Object self, String signature) {}
  public void ExitConstructor() {}
  public void ExitConstructor(String signature) {}
  public void ExitVoid(String method) {}
  public void ExitString(String method, String value) {}
  public void ExitObject(String method, Object value) {}
  public void ExitInt(String method, int value) {}
  public void ExitLong(String method, long value) {}
  public void ExitBoolean(String method, boolean value) {}
  public void PrintString(String text) {}
}
