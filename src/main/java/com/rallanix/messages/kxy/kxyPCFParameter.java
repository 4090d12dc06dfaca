/*
 * Holds the three fields that open every PCF parameter and the helpers the typed parameter classes
 * share. A generic instance reads Type, StrucLength and Parameter; the copy constructor passes
 * them to the typed subclass, whose read continues from the value that follows. skip moves past
 * padding using the stored StrucLength, and print shows the common fields together with whatever
 * displayValue the subclass returns.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

/**
 * <b>kxyPCFParameter</b> is the part common to every PCF parameter (Type, StrucLength,
 * Parameter). kxyPCFResult reads it first to learn the type, then hands it to the typed
 * class (kxyPCFIntegerParm, kxyPCFStringParm, kxyPCFIntegerListParm, kxyPCFStringListParm),
 * whose read reads the value that follows.
 */
public class kxyPCFParameter
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFParameter");

   public long Type, StrucLength, Parameter;

   public kxyPCFParameter() {
   }

   /**
    * Copies the common part read by a generic parameter.
    */
   public kxyPCFParameter(kxyPCFParameter p_header) {
      // Only the common fields are copied; the message position is not tracked here, so the
      // subclass's read must follow this read directly on the same message.
      Type        = p_header.Type;
      StrucLength = p_header.StrucLength;
      Parameter   = p_header.Parameter;
   }

   /**
    * Reads the common part from the current position of the message.
    */
   public void read(MQMessage p_message) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("read");
      try {
         // Exactly 12 bytes are consumed; Type decides which subclass reads the rest.
         Type        = p_message.readInt();
         StrucLength = p_message.readInt();
         Parameter   = p_message.readInt();
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("read");
   }

   /**
    * The value as text; the common part has none.
    */
   public String displayValue() {
      return "";
   }

   /**
    * Skips the padding up to the end of the structure.
    */
   protected void skip(MQMessage p_message, long p_read) throws Exception {
      // p_read counts bytes from the start of the structure, common part included. For example,
      // StrucLength 28 with 25 bytes read skips 3 bytes. A StrucLength equal to or below p_read
      // skips nothing and never moves the position backwards.
      if (StrucLength > p_read) p_message.skipBytes((int)(StrucLength - p_read));
   }

   /**
    * Prints the parameter on the error output stream.
    */
   public void print() {
      if (m_Ras1.isOn()) m_Ras1.Entry("print");
      kxyServer.m_stderr.println("\t\tType: " + kxyEdit.getPCFparamType(Type));
      kxyServer.m_stderr.println("\t\tStrucLength: " + StrucLength);
      kxyServer.m_stderr.println("\t\tParameter: " + kxyEdit.getPCFparamName(Parameter));
      // displayValue is virtual, so each typed subclass prints its own value here, while this base
      // class prints an empty string.
      kxyServer.m_stderr.println("\t\tValue: " + displayValue());
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("print");
   }
}
