// SKELETON (signatures only) - to be replaced by the stand-in format library.
package com.rallanix.roma.kxmspi;

public class KxmSpi {
  public static String[] getFormatList(String namespace) throws Exception { throw new UnsupportedOperationException(); }
}
