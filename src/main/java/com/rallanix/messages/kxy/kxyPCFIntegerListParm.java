/*
 * Reads the value part of an MQCFIL integer list once kxyPCFParameter has read the common part,
 * then skips to the end of the structure. displayValue joins the values with commas, so 3, 7 and 9
 * give "3,7,9".
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;

/**
 * <b>kxyPCFIntegerListParm</b> is an integer list parameter (MQCFIL).
 */
public class kxyPCFIntegerListParm extends kxyPCFParameter
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFIntegerListParm");

   public long[] Values;

   public kxyPCFIntegerListParm(kxyPCFParameter p_header) {
      super(p_header);
   }

   public void read(MQMessage p_message) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("read");
      try {
         Values = new long[p_message.readInt()];
         for (int i = 0; i < Values.length; i++) Values[i] = p_message.readInt();
         // The fixed part plus four bytes per value is what was consumed; for 3 values that is 16
         // + 12 = 28, and any StrucLength beyond 28 is skipped as padding.
         skip(p_message, MQConstants.MQCFIL_STRUC_LENGTH_FIXED + 4 * Values.length);
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("read");
   }

   /**
    * The values in decimal, separated by commas.
    */
   public String displayValue() {
      StringBuffer t_value = new StringBuffer();
      for (int i = 0; i < Values.length; i++) t_value.append(i == 0 ? "" : ",").append(Values[i]);
      return t_value.toString();
   }
}
