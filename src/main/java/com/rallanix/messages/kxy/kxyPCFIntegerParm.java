/*
 * Reads the single value of an MQCFIN integer parameter after the common part and shows it as
 * text. For the queue type and the inhibit-get/put attributes, displayValue gives the MQSC keyword
 * instead of the number; every other parameter prints in decimal.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;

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
         // MQCFIN has a fixed length of 16 bytes (the 12-byte common part plus Value), so only a
         // larger StrucLength causes bytes to be skipped.
         skip(p_message, MQConstants.MQCFIN_STRUC_LENGTH);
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
      if (Parameter == MQConstants.MQIA_Q_TYPE) {
         // A queue type not listed here falls out of the switch and is shown in decimal by the
         // last return.
         switch ((int)Value) {
            case MQConstants.MQQT_LOCAL: return "QLOCAL";
            case MQConstants.MQQT_MODEL: return "QMODEL";
            case MQConstants.MQQT_ALIAS: return "QALIAS";
            case MQConstants.MQQT_REMOTE: return "QREMOTE";
            case MQConstants.MQQT_CLUSTER: return "QCLUSTER";
         }
      }
      else if (Parameter == MQConstants.MQIA_INHIBIT_GET || Parameter == MQConstants.MQIA_INHIBIT_PUT) {
         // Only 0 reads as ENABLED; any other value, not just the inhibited constant, shows as
         // DISABLED.
         return Value == 0 ? "ENABLED" : "DISABLED";
      }
      return "" + Value;
   }
}
