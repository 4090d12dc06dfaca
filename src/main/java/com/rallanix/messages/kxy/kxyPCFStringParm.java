/*
 * Reads the value part of an MQCFST string parameter and holds the decoding helpers the list
 * parameter shares. getString reads an exact number of bytes and decodes them with the given
 * CCSID, falling back to the message's CCSID; kxyMessage.encodingOf can map that CCSID to another.
 * trim strips the blank and null padding that MQ puts after names. getStringValue gives other
 * readers the same decoding with the message's CCSID.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.CCSID;

/**
 * <b>kxyPCFStringParm</b> is a string parameter (MQCFST). Its text loses its trailing blanks.
 */
public class kxyPCFStringParm extends kxyPCFParameter
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFStringParm");

   public long CodedCharSetId;
   public String Value;

   public kxyPCFStringParm(kxyPCFParameter p_header) {
      super(p_header);
   }

   public void read(MQMessage p_message) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("read");
      try {
         CodedCharSetId = p_message.readInt();
         int t_length = p_message.readInt();
         Value = trim(getString(p_message, t_length, (int)CodedCharSetId));
         // The fixed part of MQCFST is 20 bytes, so a 5-byte string in a 28-byte structure leaves
         // 3 padding bytes to skip.
         skip(p_message, MQConstants.MQCFST_STRUC_LENGTH_FIXED + t_length);
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("read");
   }

   public String displayValue() {
      return Value;
   }

   /**
    * Reads p_length bytes of the message as text in the message's CCSID. The length counts
    * bytes, so this also holds for multi-byte character sets.
    */
   public static String getStringValue(MQMessage p_message, int p_length) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("getStringValue");
      // p_length counts bytes, so exactly that many bytes are consumed from the message whatever
      // the characters decode to.
      String t_value = getString(p_message, p_length, p_message.characterSet);
      if (m_Ras1.isOn()) m_Ras1.ExitString("getStringValue", t_value);
      return t_value;
   }

   /**
    * Reads p_length bytes as text in the CCSID p_ccsid, or in the message's CCSID when it is 0,
    * as MAPCS maps it.
    */
   static String getString(MQMessage p_message, int p_length, int p_ccsid) throws kxyException {
      try {
         byte[] t_bytes = new byte[p_length];
         p_message.readFully(t_bytes);
         // A CCSID of 0 or below in the parameter means the message's own CCSID applies.
         if (p_ccsid <= 0) p_ccsid = p_message.characterSet;
         // the configuration's MAPCS may name another CCSID to decode this one with
         p_ccsid = kxyMessage.encodingOf(p_ccsid);
         // When no positive CCSID remains after mapping, the bytes are decoded with the platform's
         // default charset.
         return p_ccsid > 0 ? CCSID.convert(t_bytes, p_ccsid) : new String(t_bytes);
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
   }

   /**
    * Drops the trailing blanks and nulls that pad MQ names.
    */
   static String trim(String p_value) {
      int t_end = p_value.length();
      while (t_end > 0 && (p_value.charAt(t_end - 1) == ' ' || p_value.charAt(t_end - 1) == 0)) t_end--;
      return p_value.substring(0, t_end);
   }
}
