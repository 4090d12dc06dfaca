// SKELETON (signatures only) - to be replaced by the stand-in format library.
package com.rallanix.roma.kxm;

public class KxmEncoding {
  public KxmEncoding(String charsetNameOrCcsid) throws Exception { throw new UnsupportedOperationException(); }
}
