// SKELETON (signatures only) - to be replaced by the stand-in format library.
package com.rallanix.roma.kxmspi;

import com.rallanix.roma.kxm.KxmField;

public class KxmBoolCond {
  public KxmBoolCond(String mdrFormat, String condition) throws Exception { throw new UnsupportedOperationException(); }
  public boolean evaluate(KxmField message) throws Exception { throw new UnsupportedOperationException(); }
}
