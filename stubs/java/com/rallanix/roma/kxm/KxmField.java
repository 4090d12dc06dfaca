// SKELETON (signatures only) - to be replaced by the stand-in format library.
package com.rallanix.roma.kxm;

public class KxmField {
  public KxmField getField(String path) throws Exception { throw new UnsupportedOperationException(); }
  public KxmField getField(int index) throws Exception { throw new UnsupportedOperationException(); }
  public KxmField getField(int index, int mode) throws Exception { throw new UnsupportedOperationException(); }
  public int getNumOfFields() throws Exception { throw new UnsupportedOperationException(); }
  public int getNumOfFields(int mode) throws Exception { throw new UnsupportedOperationException(); }
  public KxmField at(int i) throws Exception { throw new UnsupportedOperationException(); }
  public int getArrayLen() throws Exception { throw new UnsupportedOperationException(); }
  public String getName() throws Exception { throw new UnsupportedOperationException(); }
  public boolean isEmpty() throws Exception { throw new UnsupportedOperationException(); }
  public String getString() throws Exception { throw new UnsupportedOperationException(); }
  public long getLong() throws Exception { throw new UnsupportedOperationException(); }
  public byte[] getByteArray() throws Exception { throw new UnsupportedOperationException(); }
  public void set(String v) throws Exception { throw new UnsupportedOperationException(); }
  public void set(long v) throws Exception { throw new UnsupportedOperationException(); }
  public void set(byte[] v) throws Exception { throw new UnsupportedOperationException(); }
  public void set(KxmField src) throws Exception { throw new UnsupportedOperationException(); }
  public void setEmpty() throws Exception { throw new UnsupportedOperationException(); }
  public int getFlags() throws Exception { throw new UnsupportedOperationException(); }
  public boolean isArray() throws Exception { throw new UnsupportedOperationException(); }
  public boolean isGroup() throws Exception { throw new UnsupportedOperationException(); }
  public KxmRange getArrayLenRange() throws Exception { throw new UnsupportedOperationException(); }
  public KxmRange getValueLenRange() throws Exception { throw new UnsupportedOperationException(); }
  public int getType() throws Exception { throw new UnsupportedOperationException(); }
  public int getNumericType() throws Exception { throw new UnsupportedOperationException(); }
  public int getDateType() throws Exception { throw new UnsupportedOperationException(); }
}
