// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;

public abstract class kxyQueue implements kxyIQueue {
   public boolean m_transaction;
   public int m_lastCommittedDepth;
   public int m_firstPeeked;
   public int m_lastPeeked;
   public int m_depth;
   public int m_endPeek;
   public int m_startPeek;
   public Vector m_peekedMessages = new Vector();
   public File m_tempFile;
   public kxyBackend m_backend;
   public String m_name;
   public String m_MDR;
   public int m_cursor;
   public int m_offset;
   public Vector m_forwardQueues = new Vector();
   public boolean m_isDLQ;
   public int m_rawFieldSize;
   public int m_rawFieldCount;
   public kxyQueue(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public kxyMessage[] peekFromBuffer() throws kxyException { throw new UnsupportedOperationException(); }
   public kxyMessage[] peekEntireMessage(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public Hashtable parsePeek(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public void peekPrevious(int p_count, Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public void selectPrevious() throws kxyException { throw new UnsupportedOperationException(); }
   public void resetPendingFlag() throws kxyException { throw new UnsupportedOperationException(); }
   public void delete(kxyMessage p_message) throws kxyException { throw new UnsupportedOperationException(); }
   public void addMsgInBuffer(kxyMessage p_message) throws kxyException { throw new UnsupportedOperationException(); }
   public void setCursorPosition(kxyMessage p_message) throws kxyException { throw new UnsupportedOperationException(); }
   public void setUpdateStatus(kxyMessage p_message) throws kxyException { throw new UnsupportedOperationException(); }
   public void peekMDRFormats() throws kxyException { throw new UnsupportedOperationException(); }
   public int getBufferSize() throws kxyException { throw new UnsupportedOperationException(); }
   public int getNextMessageSequenceNumber() throws kxyException { throw new UnsupportedOperationException(); }
   public kxyMessage[] refresh(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public Hashtable find(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public void replace(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public int apply(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public String getHexaDecimal(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public void setHexaDecimal(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public void close() throws kxyException { throw new UnsupportedOperationException(); }
   public int copy(kxyMessage[] p_messages) throws kxyException { throw new UnsupportedOperationException(); }
   public int cut(kxyMessage[] p_messages) throws kxyException { throw new UnsupportedOperationException(); }
   public kxyMessage[] paste(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public String getMDR() throws kxyException { throw new UnsupportedOperationException(); }
}
