package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

/**
 * <b>kxyPCFIntegerParm</b> is an integer parameter (MQCFIN).
 */
public class kxyPCFIntegerParm extends kxyPCFParameter
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFIntegerParm");

   public long Value;

   public kxyPCFIntegerParm(kxyPCFParameter p_header) {
      super(p_header);
   }

   public void read(MQMessage p_message) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("read");
      try {
         Value = p_message.readInt();
         skip(p_message, 16);
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("read");
   }

   /**
    * The value in decimal; the queue type and the get/put switches as the MQSC keywords
    * that the rest of the editor compares (QLOCAL, QALIAS, ..., ENABLED, DISABLED).
    */
   public String displayValue() {
      if (Parameter == 20) {
         switch ((int)Value) {
            case 1: return "QLOCAL";
            case 2: return "QMODEL";
            case 3: return "QALIAS";
            case 6: return "QREMOTE";
            case 7: return "QCLUSTER";
         }
      }
      else if (Parameter == 9 || Parameter == 10) {
         return Value == 0 ? "ENABLED" : "DISABLED";
      }
      return "" + Value;
   }
}
