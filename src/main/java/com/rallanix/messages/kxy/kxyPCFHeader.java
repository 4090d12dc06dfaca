/*
 * Reads the fixed header that opens every PCF command or response and prints it for diagnostics.
 * read must start with the message positioned at the beginning of the PCF data. It leaves the
 * message at the first parameter, which kxyPCFParameter reads next; ParameterCount tells how many
 * parameters follow. print writes each field to kxyServer's error stream and decodes the coded
 * fields through kxyEdit.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

/**
 * <b>kxyPCFHeader</b> is the PCF header (MQCFH) of a command or a response:
 * nine MQLONG fields, read in the message's encoding.
 */
public class kxyPCFHeader
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFHeader");

   /**
    * Each MQLONG is read as a signed 32-bit int in the message's encoding and widened to long, so
    * these fields hold only int-range values.
    */
   public long Type, StrucLength, Version, Command, MsgSeqNumber, Control, CompCode, Reason, ParameterCount;

   /**
    * Reads the header from the current position of the message.
    */
   public void read(MQMessage p_message) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("read");
      try {
         // The reads follow the MQCFH field order and consume exactly nine ints, 36 bytes;
         // StrucLength is only stored, so the position ends right after ParameterCount.
         Type           = p_message.readInt();
         StrucLength    = p_message.readInt();
         Version        = p_message.readInt();
         Command        = p_message.readInt();
         MsgSeqNumber   = p_message.readInt();
         Control        = p_message.readInt();
         CompCode       = p_message.readInt();
         Reason         = p_message.readInt();
         ParameterCount = p_message.readInt();
      }
      catch (Throwable t) {
         // Any failure, such as reading past the end of the message, is wrapped by
         // kxyException.fill, so callers catch only kxyException and the Exit trace is skipped.
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("read");
   }

   /**
    * Prints the header on the error output stream.
    */
   public void print() {
      if (m_Ras1.isOn()) m_Ras1.Entry("print");
      // Type, Command, Control and CompCode are turned into names by kxyEdit; the other fields
      // print as plain numbers.
      kxyServer.m_stderr.println("\tType: " + kxyEdit.getPCFcmdType(Type));
      kxyServer.m_stderr.println("\tStrucLength: " + StrucLength);
      kxyServer.m_stderr.println("\tVersion: " + Version);
      kxyServer.m_stderr.println("\tCommand: " + kxyEdit.getPCFcmdName(Command));
      kxyServer.m_stderr.println("\tMsgSeqNumber: " + MsgSeqNumber);
      kxyServer.m_stderr.println("\tControl: " + kxyEdit.getPCFcmdCTRL(Control));
      kxyServer.m_stderr.println("\tCompCode: " + kxyEdit.getPCFcmdCompletionCode(CompCode));
      kxyServer.m_stderr.println("\tReason: " + Reason);
      kxyServer.m_stderr.println("\tParameterCount: " + ParameterCount);
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("print");
   }
}
