// SKELETON (signatures only) - to be replaced by the stand-in format library.
package com.rallanix.roma.kxm;

public class KxmRange {
  public long getMin() { throw new UnsupportedOperationException(); }
  public long getMax() { throw new UnsupportedOperationException(); }
}
