// SKELETON (signatures only) - to be replaced by the stand-in format library.
package com.rallanix.roma.kxm;

public class KxmMessage extends KxmField {
  public KxmMessage(byte[] xml) throws Exception { throw new UnsupportedOperationException(); }
  public KxmMessage(String mdrFormat) throws Exception { throw new UnsupportedOperationException(); }
  public KxmMessage(String mdrFormat, int options) throws Exception { throw new UnsupportedOperationException(); }
  public KxmMessage(String mdrFormat, byte[] data, int options) throws Exception { throw new UnsupportedOperationException(); }
  public KxmMessage(byte[] data, String mdrFormat, int byteOrder, KxmEncoding cp) throws Exception { throw new UnsupportedOperationException(); }
  public byte[] write() throws Exception { throw new UnsupportedOperationException(); }
  public byte[] write(KxmEncoding enc) throws Exception { throw new UnsupportedOperationException(); }
}
