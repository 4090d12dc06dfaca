// STAND-IN for the maker's message-format library (com.rallanix.roma.kxm): a min/max range of
// occurrences or value lengths; Long.MAX_VALUE means unbounded.
package com.rallanix.roma.kxm;

public class KxmRange {
  private long m_min, m_max;
  public KxmRange(long min, long max) { m_min = min; m_max = max; }
  public long getMin() { return m_min; }
  public long getMax() { return m_max; }
}
