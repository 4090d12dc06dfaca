/*
 * Reads the value part of an MQCFSL string list after kxyPCFParameter has read the common part,
 * then skips to the end of the structure. All strings share one byte length and one CCSID and are
 * decoded through kxyPCFStringParm's helpers. Trailing blanks and nulls are stripped, and
 * displayValue joins the strings with commas.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;

/**
 * <b>kxyPCFStringListParm</b> is a string list parameter (MQCFSL), such as the queue names
 * of an Inquire Queue Names response. Each string loses its trailing blanks.
 */
public class kxyPCFStringListParm extends kxyPCFParameter
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFStringListParm");

   public long CodedCharSetId;
   public String[] Strings;

   public kxyPCFStringListParm(kxyPCFParameter p_header) {
      super(p_header);
   }

   public void read(MQMessage p_message) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("read");
      try {
         CodedCharSetId = p_message.readInt();
         Strings = new String[p_message.readInt()];
         // StringLength is the byte length of every single string, not their total, so the strings
         // are read one after another at this fixed size.
         int t_length = p_message.readInt();
         for (int i = 0; i < Strings.length; i++)
            Strings[i] = kxyPCFStringParm.trim(kxyPCFStringParm.getString(p_message, t_length, (int)CodedCharSetId));
         // For 3 names of 48 bytes the consumed size is 24 + 3 * 48 = 168; anything StrucLength
         // has beyond that is skipped.
         skip(p_message, MQConstants.MQCFSL_STRUC_LENGTH_FIXED + Strings.length * t_length);
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("read");
   }

   /**
    * The strings separated by commas.
    */
   public String displayValue() {
      StringBuffer t_value = new StringBuffer();
      for (int i = 0; i < Strings.length; i++) t_value.append(i == 0 ? "" : ",").append(Strings[i]);
      return t_value.toString();
   }
}
