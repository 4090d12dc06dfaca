/*
 * Sends queue administration to a z/OS queue manager as MQSC text instead of PCF, keeping the
 * kxyPCFQueue methods so kxyMQSeriesConnection uses either one alike. Each operation builds its
 * operands; send prefixes the MQSC verb chosen from m_commands by PCF command code, puts the text
 * on SYSTEM.COMMAND.INPUT with a reply queue from openReplyQueue, and parses the answer as
 * kxyMVSResult. m_commands must be filled by init before any send, which the constructor ensures.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <b>kxyMVSCommand</b> sends the queue administration commands of a connection to a z/OS
 * queue manager as MQSC text on SYSTEM.COMMAND.INPUT and reads the replies through
 * kxyMVSResult, which the PCF command codes select (18 names, 13 attributes).
 */
public class kxyMVSCommand extends kxyPCFQueue
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMVSCommand");

   // PCF command code -> MQSC command
   public static Hashtable m_commands;

   public static void init() {
      if (m_Ras1.isOn()) m_Ras1.Entry("init");
      // Filled on a local table and assigned only when complete; later calls keep the existing
      // table.
      if (m_commands == null) {
         Hashtable t_commands = new Hashtable();
         t_commands.put(new Integer(MQConstants.MQCMD_INQUIRE_Q_NAMES), "DISPLAY QUEUE");
         t_commands.put(new Integer(MQConstants.MQCMD_INQUIRE_Q), "DISPLAY QUEUE");
         t_commands.put(new Integer(MQConstants.MQCMD_CREATE_Q), "DEFINE");
         t_commands.put(new Integer(MQConstants.MQCMD_DELETE_Q), "DELETE");
         t_commands.put(new Integer(MQConstants.MQCMD_CLEAR_Q), "CLEAR QLOCAL");
         m_commands = t_commands;
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("init");
   }

   public kxyMVSCommand(MQQueueManager p_qmgr) {
      super(p_qmgr);
      init();
   }

   public String[] getQueues(String p_name) throws kxyException {
      // A name of A* sends DISPLAY QUEUE('A*') and returns the queue names found in the replies.
      return send(MQConstants.MQCMD_INQUIRE_Q_NAMES, "(" + quote(p_name) + ")").getQueueNames();
   }

   public KxmMessage displayQueues(Vector p_names) throws kxyException {
      KxmMessage t_queues = null;
      try {
         int t_count = 0;
         for (int i = 0; i < p_names.size(); i++) {
            // One command per name; a single name returns its reply as is, several are merged in
            // order into one Queues message, and an empty list returns null.
            KxmMessage t_one = send(MQConstants.MQCMD_INQUIRE_Q, "(" + quote((String)p_names.get(i)) + ") ALL").getQueueAttributes();
            if (p_names.size() == 1) return t_one;
            if (t_queues == null) t_queues = kxyXML.createXml("Queues");
            KxmField t_list = t_one.getField("Queue");
            for (int j = 0; j < t_list.getArrayLen(); j++)
               t_queues.getField("Queue").at(t_count++).set(t_list.at(j));
         }
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      return t_queues;
   }

   public void createQueue(String p_name, String p_type, Hashtable p_parms) throws kxyException {
      typeOf(p_type);
      // For type qlocal and name A.Q this gives DEFINE QLOCAL('A.Q'), followed by each known
      // attribute present in p_parms, string values quoted and integer values trimmed.
      StringBuffer t_text = new StringBuffer(" " + p_type.toUpperCase() + "(" + quote(p_name) + ")");
      for (Enumeration e = m_stringAttributes.keys(); e.hasMoreElements();) {
         String t_key = (String)e.nextElement();
         if (p_parms.get(t_key) != null) t_text.append(" " + t_key + "(" + quote((String)p_parms.get(t_key)) + ")");
      }
      for (Enumeration e = m_integerAttributes.keys(); e.hasMoreElements();) {
         String t_key = (String)e.nextElement();
         if (p_parms.get(t_key) != null) t_text.append(" " + t_key + "(" + ((String)p_parms.get(t_key)).trim() + ")");
      }
      send(MQConstants.MQCMD_CREATE_Q, t_text.toString());
   }

   public void deleteQueue(String p_name, String p_type) throws kxyException {
      // A local queue is deleted with PURGE so its messages do not block the delete, for example
      // DELETE QLOCAL('A.Q') PURGE.
      send(MQConstants.MQCMD_DELETE_Q, " " + p_type.toUpperCase() + "(" + quote(p_name) + ")"
         + (typeOf(p_type) == MQConstants.MQQT_LOCAL ? " PURGE" : ""));
   }

   public void clearQueue(String p_name) throws kxyException {
      send(MQConstants.MQCMD_CLEAR_Q, "(" + quote(p_name) + ")");
   }

   /**
    * Puts the MQSC command and reads its replies through kxyMVSResult; a failed command is
    * thrown with its return code, reason and message text.
    */
   public kxyMVSResult send(int p_command, String p_operands) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("send");
      kxyMVSResult t_result = null;
      MQQueue t_reply = null;
      try {
         String t_text = m_commands.get(new Integer(p_command)) + p_operands;
         if (kxyServer.m_trace) kxyServer.m_stderr.println("MQSC command: " + t_text);
         t_reply = openReplyQueue();
         MQMessage t_message = new MQMessage();
         t_message.format = MQConstants.MQFMT_STRING;
         t_message.characterSet = 1208;
         t_message.writeString(t_text);
         // The reply is read back by the message id of the command just put.
         put("SYSTEM.COMMAND.INPUT", t_message, t_reply);
         t_result = new kxyMVSResult(t_reply, get(t_reply, t_message.messageId), p_command);
         if (!t_result.isSuccess()) throw error(t_result);
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      finally {
         // The reply queue is closed on success and on failure alike.
         close(t_reply);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitObject("send", t_result);
      return t_result;
   }

   /**
    * A quoted MQSC string, its quotes doubled.
    */
   static String quote(String p_value) {
      // IT'S.Q becomes 'IT''S.Q', so a quote inside a name cannot end the MQSC string.
      return "'" + p_value.replace("'", "''") + "'";
   }
}
