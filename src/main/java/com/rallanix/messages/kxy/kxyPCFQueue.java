/*
 * Runs queue administration through the queue manager's command server and applies the queue's
 * attributes. Each public method builds a PCFMessage and hands it to send. send opens a private
 * reply queue, puts the request, then reads correlated replies until one is flagged last, and
 * stops at the first failed reply. Tables built once by init map the MQSC keywords of queue types
 * and CreateQueue attributes to their MQ constants. The replies are turned into names or a Queues
 * XML by kxyPCFResult.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.pcf.PCFMessage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <b>kxyPCFQueue</b> sends the queue administration commands of a connection as PCF
 * messages to the command server (SYSTEM.ADMIN.COMMAND.QUEUE). The replies come back on a
 * temporary dynamic queue made from SYSTEM.DEFAULT.MODEL.QUEUE and are read through
 * kxyPCFResult. kxyMVSCommand sends the same commands as MQSC text to a z/OS queue manager.
 */
public class kxyPCFQueue
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFQueue");

   // queue type keyword -> MQQT value
   public static Hashtable m_queueTypes;
   // attribute keyword of CreateQueue -> PCF string parameter
   public static Hashtable m_stringAttributes;
   // attribute keyword of CreateQueue -> PCF integer parameter
   public static Hashtable m_integerAttributes;

   /**
    * The connected queue manager; every command opens and closes its own queues on it.
    */
   public MQQueueManager m_QMGR;

   /**
    * Builds the tables of queue types and of the attributes CreateQueue takes.
    */
   public static void init() {
      if (m_Ras1.isOn()) m_Ras1.Entry("init");
      // Only m_queueTypes is checked, and it is assigned last, after the two attribute tables are
      // filled. A non-null value therefore means all three tables are built.
      if (m_queueTypes == null) {
         Hashtable t_types = new Hashtable();
         t_types.put("QLOCAL", new Integer(MQConstants.MQQT_LOCAL));
         t_types.put("QMODEL", new Integer(MQConstants.MQQT_MODEL));
         t_types.put("QALIAS", new Integer(MQConstants.MQQT_ALIAS));
         t_types.put("QREMOTE", new Integer(MQConstants.MQQT_REMOTE));
         m_stringAttributes = new Hashtable();
         m_stringAttributes.put("DESCR", new Integer(MQConstants.MQCA_Q_DESC));
         m_stringAttributes.put("TARGQ", new Integer(MQConstants.MQCA_BASE_Q_NAME));
         m_stringAttributes.put("RNAME", new Integer(MQConstants.MQCA_REMOTE_Q_NAME));
         m_stringAttributes.put("RQMNAME", new Integer(MQConstants.MQCA_REMOTE_Q_MGR_NAME));
         m_stringAttributes.put("XMITQ", new Integer(MQConstants.MQCA_XMIT_Q_NAME));
         m_stringAttributes.put("INITQ", new Integer(MQConstants.MQCA_INITIATION_Q_NAME));
         m_stringAttributes.put("PROCESS", new Integer(MQConstants.MQCA_PROCESS_NAME));
         m_stringAttributes.put("BOQNAME", new Integer(MQConstants.MQCA_BACKOUT_REQ_Q_NAME));
         m_integerAttributes = new Hashtable();
         m_integerAttributes.put("MAXDEPTH", new Integer(MQConstants.MQIA_MAX_Q_DEPTH));
         m_integerAttributes.put("MAXMSGL", new Integer(MQConstants.MQIA_MAX_MSG_LENGTH));
         m_integerAttributes.put("DEFPRTY", new Integer(MQConstants.MQIA_DEF_PRIORITY));
         m_integerAttributes.put("BOTHRESH", new Integer(MQConstants.MQIA_BACKOUT_THRESHOLD));
         m_queueTypes = t_types;
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("init");
   }

   public kxyPCFQueue(MQQueueManager p_qmgr) {
      init();
      m_QMGR = p_qmgr;
   }

   /**
    * Inquire Queue Names: the names of the queues matching p_name (generic names allowed).
    */
   public String[] getQueues(String p_name) throws kxyException {
      // The Q_TYPE of ALL makes the command server list every kind of queue whose name matches, so
      // a generic name such as "APP.*" returns local, alias, remote and model queues.
      PCFMessage t_request = new PCFMessage(MQConstants.MQCMD_INQUIRE_Q_NAMES);
      t_request.addParameter(MQConstants.MQCA_Q_NAME, p_name);
      t_request.addParameter(MQConstants.MQIA_Q_TYPE, MQConstants.MQQT_ALL);
      // Only the first reply is asked for names; an empty match comes back as a zero-length array
      // instead of null.
      String[] t_names = ((kxyPCFResult)send(t_request).get(0)).getQueueNames();
      return t_names == null ? new String[0] : t_names;
   }

   /**
    * Inquire Queue for each name: the Queues XML with one Queue element per queue.
    */
   public KxmMessage displayQueues(Vector p_names) throws kxyException {
      // One Inquire Queue per name; the replies of all names are gathered in order into one
      // Vector, so a single failure aborts the whole display.
      Vector t_results = new Vector();
      for (int i = 0; i < p_names.size(); i++) {
         PCFMessage t_request = new PCFMessage(MQConstants.MQCMD_INQUIRE_Q);
         t_request.addParameter(MQConstants.MQCA_Q_NAME, (String)p_names.get(i));
         t_results.addAll(send(t_request));
      }
      return kxyPCFResult.getQueueAttributes(t_results);
   }

   /**
    * Create Queue of the type p_type, with the attributes of p_parms that the tables name.
    */
   public void createQueue(String p_name, String p_type, Hashtable p_parms) throws kxyException {
      PCFMessage t_request = new PCFMessage(MQConstants.MQCMD_CREATE_Q);
      t_request.addParameter(MQConstants.MQCA_Q_NAME, p_name);
      // typeOf runs before the try, so an unknown type surfaces as the KXY_ERR_OPTION kxyException
      // without a command being sent.
      t_request.addParameter(MQConstants.MQIA_Q_TYPE, typeOf(p_type));
      try {
         // Only keys present in both p_parms and the table become parameters, matched by exact,
         // case-sensitive key. Keys of p_parms that are missing from the tables are ignored, and
         // Hashtable order decides the parameter order.
         for (Enumeration e = m_stringAttributes.keys(); e.hasMoreElements();) {
            String t_key = (String)e.nextElement();
            if (p_parms.get(t_key) != null)
               t_request.addParameter(((Integer)m_stringAttributes.get(t_key)).intValue(), (String)p_parms.get(t_key));
         }
         for (Enumeration e = m_integerAttributes.keys(); e.hasMoreElements();) {
            String t_key = (String)e.nextElement();
            // Integer values arrive as text, are trimmed and parsed, so " 5000 " becomes 5000; a
            // non-number throws NumberFormatException, which fill wraps.
            if (p_parms.get(t_key) != null)
               t_request.addParameter(((Integer)m_integerAttributes.get(t_key)).intValue(), Integer.parseInt(((String)p_parms.get(t_key)).trim()));
         }
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      send(t_request);
   }

   /**
    * Delete Queue; a local queue is purged of its messages.
    */
   public void deleteQueue(String p_name, String p_type) throws kxyException {
      PCFMessage t_request = new PCFMessage(MQConstants.MQCMD_DELETE_Q);
      t_request.addParameter(MQConstants.MQCA_Q_NAME, p_name);
      t_request.addParameter(MQConstants.MQIA_Q_TYPE, typeOf(p_type));
      // The purge option is added only for a local queue, letting its deletion go ahead even when
      // messages remain; other types are deleted without it.
      if (typeOf(p_type) == MQConstants.MQQT_LOCAL)
         t_request.addParameter(MQConstants.MQIACF_PURGE, MQConstants.MQPO_YES);
      send(t_request);
   }

   /**
    * Clear Queue: removes every message of a local queue.
    */
   public void clearQueue(String p_name) throws kxyException {
      PCFMessage t_request = new PCFMessage(MQConstants.MQCMD_CLEAR_Q);
      t_request.addParameter(MQConstants.MQCA_Q_NAME, p_name);
      send(t_request);
   }

   /**
    * Puts the command and reads its replies up to the last one; a failed reply is thrown
    * with the queue manager's completion and reason codes.
    * @returns    the Vector of kxyPCFResult.
    */
   public Vector send(PCFMessage p_request) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("send");
      Vector t_results = new Vector();
      MQQueue t_reply = null;
      try {
         // A new reply queue is opened for each command, so replies of different commands never
         // mix on one queue.
         t_reply = openReplyQueue();
         MQMessage t_message = new MQMessage();
         // The PCFMessage writes its header and parameters into the MQMessage; the admin format
         // tells the command server the body is PCF.
         p_request.write(t_message);
         t_message.format = MQConstants.MQFMT_ADMIN;
         // After the put, t_message.messageId holds the id the queue manager assigned, and the get
         // below uses it as the correlation id of the replies.
         put("SYSTEM.ADMIN.COMMAND.QUEUE", t_message, t_reply);
         kxyPCFResult t_result;
         do {
            // A command can answer with several messages; each is parsed as it arrives, and the
            // loop ends only at the reply whose Control is MQCFC_LAST.
            t_result = new kxyPCFResult(get(t_reply, t_message.messageId));
            if (kxyServer.m_trace) t_result.print();
            // The first failed reply stops the loop and is thrown, so results already collected
            // are dropped.
            if (!t_result.isSuccess()) throw error(t_result);
            t_results.add(t_result);
         } while (t_result.m_header.Control != MQConstants.MQCFC_LAST);
      }
      catch (Throwable t) {
         // A missing reply within the wait interval makes the get throw; that error, like MQ and
         // parsing errors, becomes a kxyException here.
         throw kxyException.fill(t);
      }
      finally {
         // The reply queue is closed on success and on failure; close traces its own errors
         // without throwing, so the real error is not hidden.
         close(t_reply);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitObject("send", t_results);
      return t_results;
   }

   /**
    * The MQQT value of a queue type keyword (QLOCAL, QALIAS, QREMOTE, QMODEL; any case).
    */
   public static int typeOf(String p_type) throws kxyException {
      init();
      // The keyword is upper-cased before lookup, so "qlocal" and "QLocal" both give MQQT_LOCAL.
      // QCLUSTER is not in the table and is rejected like null or an unknown word.
      Integer t_type = p_type == null ? null : (Integer)m_queueTypes.get(p_type.toUpperCase());
      if (t_type == null) throw kxyException.format("KXY_ERR_OPTION", "" + p_type);
      return t_type.intValue();
   }

   /**
    * Opens a temporary dynamic queue for the replies of one command.
    */
   protected MQQueue openReplyQueue() throws Exception {
      // The queue is opened from the model with the dynamic name prefix "KXY.*", so the queue
      // manager completes a unique name; exclusive input keeps other applications from reading its
      // replies.
      return m_QMGR.accessQueue("SYSTEM.DEFAULT.MODEL.QUEUE",
         MQConstants.MQOO_INPUT_EXCLUSIVE | MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING,
         null, "KXY.*", null);
   }

   /**
    * Puts a request message to the command queue, its replies going to p_reply.
    */
   protected void put(String p_queue, MQMessage p_message, MQQueue p_reply) throws Exception {
      p_message.messageType = MQConstants.MQMT_REQUEST;
      // The reply-to name is the generated name of the dynamic queue, read after it was opened.
      p_message.replyToQueueName = p_reply.name;
      // The command queue is opened for output for this one put and closed right after, even when
      // the put fails.
      MQQueue t_queue = m_QMGR.accessQueue(p_queue, MQConstants.MQOO_OUTPUT | MQConstants.MQOO_FAIL_IF_QUIESCING);
      try {
         t_queue.put(p_message, new MQPutMessageOptions());
      }
      finally {
         t_queue.close();
      }
   }

   /**
    * Waits up to the configured Timeout for the reply correlated with the request id.
    */
   protected MQMessage get(MQQueue p_reply, byte[] p_id) throws Exception {
      MQMessage t_message = new MQMessage();
      // A new MQMessage has no message id to match, so the get selects only by this correlation
      // id.
      t_message.correlationId = p_id;
      MQGetMessageOptions t_gmo = new MQGetMessageOptions();
      t_gmo.options |= MQConstants.MQGMO_WAIT;
      // The wait interval of MQ is in milliseconds; kxyServer.m_timeout is used as given.
      t_gmo.waitInterval = kxyServer.m_timeout;
      p_reply.get(t_message, t_gmo);
      return t_message;
   }

   protected void close(MQQueue p_queue) {
      try {
         // A null queue means openReplyQueue itself failed, so there is nothing to close.
         if (p_queue != null) p_queue.close();
      }
      catch (Throwable t) {
         kxyException.trace(t);
      }
   }

   /**
    * The exception of a failed command, with the codes and text of its reply.
    */
   public static kxyException error(kxyPCFResult p_result) {
      kxyException t_exception = new kxyException(p_result.getErrorMessage());
      // The codes are kept as text on the exception alongside the reply's error message.
      t_exception.m_completionCode = "" + p_result.getCompletionCode();
      t_exception.m_reasonCode = "" + p_result.getReasonCode();
      t_exception.m_errorMessage = p_result.getErrorMessage();
      return t_exception;
   }
}
