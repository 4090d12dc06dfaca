// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;

public abstract class kxyMessage {
   public static int m_rawFieldSize;
   public static int m_rawFieldCount;
   public String m_remoteId;
   public Vector m_columnHeaderFilter;
   public boolean m_isNew;
   public String m_pendingStatus = " ";
   public String m_pendingFlag;
   public int m_peeked;
   public int m_queueDepth;
   public KxmMessage m_filters;
   public KxmMessage m_variants;
   public int m_originalLength;
   public int m_length;
   public int m_remainingLength;
   public String m_format;
   public int m_byteOrder;
   public int m_CCSID;
   public boolean m_isComplete;
   public int m_fileOffset;
   public int m_fileLength;
   public String m_kxyType;
   public KxmMessage m_mdrMessage;
   public KxmMessage m_mdrSystemMessage;
   public Object m_columnFilter;
   public KxmField m_nestedDescriptor;
   public int m_nestedDataOffset;
   public int m_nestedDataLength;
   public byte[] m_originalData;
   public int m_dataOffset;
   public int m_dataLength;
   public boolean m_enablePartial;
   public byte[] m_data;
   public boolean m_duplicate;
   public int m_restBytes;
   public boolean m_strip;
   public boolean m_isReplace;
   public boolean m_isForward;
   public byte[] m_writeData;
   public kxyMessage() {}
   public kxyMessage(String p_format, String p_host) throws kxyException { throw new UnsupportedOperationException(); }
   public static String convertFormatName(String p_name) { throw new UnsupportedOperationException(); }
   public static int encodingOf(int p_ccsid) { throw new UnsupportedOperationException(); }
   public static Hashtable removeNestedAttributes(KxmField p_field) throws kxyException { throw new UnsupportedOperationException(); }
   public static void updateNestedValues(kxyMessage p_message, Hashtable p_values) throws kxyException { throw new UnsupportedOperationException(); }
   public static byte[] getMessageDataBytes(kxyMessage p_message, KxmField p_field, kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public static KxmMessage getStandalone(KxmMessage p_message) throws kxyException { throw new UnsupportedOperationException(); }
   public static void decodeMessage(Hashtable p_header, KxmField p_body, KxmField p_hexa, String p_host, kxyMessage p_message, kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public Vector encodeXML(boolean p_control, Vector p_columns, kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public void updateControl(kxyMessage p_message, String p_type, kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public void entireMessage(kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public boolean matchFilters(Hashtable p_rowData, Hashtable p_columnData, kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public byte[] getMessageData(kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public void setQueueMessage(kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public void setViewMessage() throws kxyException { throw new UnsupportedOperationException(); }
   public void parseMessage(kxyQueue p_queue, String p_host, byte[] p_data) throws kxyException { throw new UnsupportedOperationException(); }
   public String trimBuffer(String p_text, kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public void trimBuffer(kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public void set(kxyMessage p_message) throws kxyException { throw new UnsupportedOperationException(); }
   public void copyPartialMessage(kxyMessage p_message, kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public Vector encodeMessage(Hashtable p_controls, Object p_unused, boolean p_control, kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public void updateColumns(kxyMessage p_message, kxyQueue p_queue) throws kxyException { throw new UnsupportedOperationException(); }
   public void copyColumns(KxmField p_from, KxmField p_to, boolean p_flag) throws kxyException { throw new UnsupportedOperationException(); }
   public void setDefaults() throws kxyException { throw new UnsupportedOperationException(); }
   public void entireColumn() throws kxyException { throw new UnsupportedOperationException(); }
}
