// STAND-IN (not the IBM MQ product): the command server of the stand-in queue manager
// (see com.ibm.mq.MQQueueManager). No IBM MQ queue manager can run here.
// PCF requests (format MQADMIN) are parsed and answered with the real com.ibm.mq.headers.pcf
// classes; a z/OS stand-in queue manager also answers MQSC text (DISPLAY / DEFINE / DELETE / CLEAR
// of queues) in the reply form of the z/OS command server (CSQN205I, CSQM... lines, CSQ9022I).
package com.ibm.mq.standin;

import java.util.*;
import com.ibm.mq.*;
import com.ibm.mq.headers.pcf.*;
import static com.ibm.mq.constants.MQConstants.*;

/** Answers one request message taken off a command queue; the replies go to its reply-to queue. */
public class StandinCommands {
   private StandinQMgr m_qm;
   private StandinMessage m_request;

   public StandinCommands(StandinQMgr p_qm, StandinMessage p_request) {
      m_qm = p_qm;
      m_request = p_request;
   }

   public void run() {
      if (m_qm.m_zos && !MQFMT_ADMIN.equals(m_request.m_md.format)) mqsc();
      else pcf();
   }

   // ------------------------------------------------------------------------------------ replies

   /** Puts one reply on the request's reply-to queue (correlated as MQ does by default); dropped if there is none. */
   private void reply(MQMessage p_reply, String p_format) {
      // The reply-to queue manager name is never read, so a reply always goes to a queue of this
      // queue manager. IBM MQ instead routes the reply to the named reply-to queue manager, which
      // may be a remote one.
      String t_name = m_request.m_md.replyToQueueName == null ? "" : m_request.m_md.replyToQueueName.trim();
      StandinQueue t_queue = m_qm.queue(t_name);
      if (t_queue != null && t_queue.m_type == MQQT_ALIAS) t_queue = m_qm.queue(t_queue.getString(MQCA_BASE_Q_NAME));
      if (t_queue == null || t_queue.m_type != MQQT_LOCAL || t_queue.depth() >= t_queue.getInt(MQIA_MAX_Q_DEPTH)) return;
      try {
         StandinMessage t_message = StandinMessage.fromMQMessage(p_reply);
         MQMD t_md = t_message.m_md, t_request = m_request.m_md;
         t_md.format = p_format;
         t_md.messageType = MQMT_REPLY;
         t_md.encoding = t_request.encoding;
         t_md.characterSet = t_request.characterSet;
         t_md.persistence = t_request.persistence;
         t_md.priority = t_request.priority;
         t_md.expiry = MQEI_UNLIMITED;
         t_md.feedback = MQFB_NONE;
         t_md.replyToQueueName = "";
         t_md.replyToQueueManagerName = m_qm.m_name;
         t_md.messageId = (t_request.report & MQRO_PASS_MSG_ID) != 0 ? t_request.messageId : m_qm.newId();
         t_md.correlationId = (t_request.report & MQRO_PASS_CORREL_ID) != 0 ? t_request.correlationId : t_request.messageId;
         t_md.userId = t_request.userId;
         t_md.accountingToken = t_request.accountingToken;
         t_md.applicationIdData = "";
         t_md.putApplicationType = MQAT_QMGR;
         t_md.putApplicationName = m_qm.m_name + " command server";
         t_md.putDateTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
         t_md.applicationOriginData = "";
         m_qm.store(t_queue, t_message);
      }
      catch (Exception e) {
         // a reply that cannot be built is dropped, as it would go to the dead-letter queue
      }
   }

   // ---------------------------------------------------------------------------------------- PCF

   private void pcf() {
      int t_command = 0;
      Vector t_replies = new Vector();
      try {
         PCFMessage t_request = new PCFMessage(m_request.toMQMessage());
         t_command = t_request.getCommand();
         // Every reply built here is an MQCFT_RESPONSE, even for an MQCFT_COMMAND_XR request. For
         // such a request the z/OS command server answers with MQCFT_XR_MSG, MQCFT_XR_ITEM and
         // MQCFT_XR_SUMMARY replies.
         if (t_request.getType() != MQCFT_COMMAND && t_request.getType() != MQCFT_COMMAND_XR)
            t_replies.add(error(t_command, MQRCCF_CFH_TYPE_ERROR));
         else switch (t_command) {
            case MQCMD_INQUIRE_Q_NAMES: inquireQueueNames(t_request, t_replies); break;
            case MQCMD_INQUIRE_Q: inquireQueues(t_request, t_replies); break;
            case MQCMD_CREATE_Q: t_replies.add(createQueue(t_request)); break;
            case MQCMD_DELETE_Q: t_replies.add(deleteQueue(t_request)); break;
            case MQCMD_CLEAR_Q: t_replies.add(clearQueue(t_request)); break;
            // The request's MQIACF_Q_MGR_ATTRS list is never read, so every attribute in
            // QMGR_ATTRIBUTES is always returned. The IBM MQ command server returns only the
            // selected attributes.
            case MQCMD_INQUIRE_Q_MGR: inquireQueueManager(t_replies); break;
            // Only these six commands are carried out in this stub. Any other command, such as
            // MQCMD_CHANGE_Q or a channel command, gets MQRCCF_CFH_COMMAND_ERROR, whereas the IBM
            // MQ command server runs it.
            default: t_replies.add(error(t_command, MQRCCF_CFH_COMMAND_ERROR));
         }
      }
      catch (Exception e) {
         t_replies.clear();
         t_replies.add(error(t_command, MQRCCF_STRUCTURE_TYPE_ERROR));
      }
      for (int i = 0; i < t_replies.size(); i++) {
         PCFMessage t_reply = (PCFMessage)t_replies.get(i);
         t_reply.getHeader().setMsgSeqNumber(i + 1);
         t_reply.getHeader().setControl(i == t_replies.size() - 1 ? MQCFC_LAST : MQCFC_NOT_LAST);
         try {
            MQMessage t_message = new MQMessage();
            t_message.encoding = m_request.m_md.encoding;
            t_message.characterSet = m_request.m_md.characterSet;
            t_reply.write(t_message);
            reply(t_message, MQFMT_ADMIN);
         }
         catch (Exception e) { }
      }
   }

   private static PCFMessage response(int p_command) {
      return new PCFMessage(MQCFT_RESPONSE, p_command, 1, true);
   }

   private static PCFMessage error(int p_command, int p_reason) {
      PCFMessage t_reply = response(p_command);
      t_reply.getHeader().setCompCode(MQCC_FAILED);
      t_reply.getHeader().setReason(p_reason);
      return t_reply;
   }

   private static String stringParm(PCFMessage p_request, int p_id) {
      Object t_value = p_request.getParameterValue(p_id);
      return t_value instanceof String ? ((String)t_value).trim() : null;
   }

   private static int intParm(PCFMessage p_request, int p_id, int p_default) {
      Object t_value = p_request.getParameterValue(p_id);
      return t_value instanceof Integer ? ((Integer)t_value).intValue() : p_default;
   }

   private Vector matching(String p_generic, int p_type) {
      Vector t_found = new Vector();
      for (Iterator i = m_qm.m_queues.values().iterator(); i.hasNext();) {
         StandinQueue t_queue = (StandinQueue)i.next();
         if (StandinQMgr.matches(p_generic, t_queue.m_name) && (p_type == MQQT_ALL || p_type == t_queue.m_type)) t_found.add(t_queue);
      }
      return t_found;
   }

   private void inquireQueueNames(PCFMessage p_request, Vector p_replies) {
      String t_generic = stringParm(p_request, MQCA_Q_NAME);
      if (t_generic == null) {
         p_replies.add(error(MQCMD_INQUIRE_Q_NAMES, MQRCCF_PARM_COUNT_TOO_SMALL));
         return;
      }
      Vector t_found = matching(t_generic, intParm(p_request, MQIA_Q_TYPE, MQQT_ALL));
      String[] t_names = new String[t_found.size()];
      int[] t_types = new int[t_found.size()];
      for (int i = 0; i < t_names.length; i++) {
         t_names[i] = StandinQMgr.pad(((StandinQueue)t_found.get(i)).m_name, MQ_Q_NAME_LENGTH);
         t_types[i] = ((StandinQueue)t_found.get(i)).m_type;
      }
      PCFMessage t_reply = response(MQCMD_INQUIRE_Q_NAMES);
      t_reply.addParameter(MQCACF_Q_NAMES, t_names);
      t_reply.addParameter(MQIACF_Q_TYPES, t_types);
      p_replies.add(t_reply);
   }

   private void inquireQueues(PCFMessage p_request, Vector p_replies) {
      String t_generic = stringParm(p_request, MQCA_Q_NAME);
      if (t_generic == null) {
         p_replies.add(error(MQCMD_INQUIRE_Q, MQRCCF_PARM_COUNT_TOO_SMALL));
         return;
      }
      Object t_list = p_request.getParameterValue(MQIACF_Q_ATTRS);
      int[] t_wanted = t_list instanceof int[] ? (int[])t_list : new int[] { MQIACF_ALL };
      Vector t_found = matching(t_generic, intParm(p_request, MQIA_Q_TYPE, MQQT_ALL));
      if (t_found.isEmpty()) {
         p_replies.add(error(MQCMD_INQUIRE_Q, MQRC_UNKNOWN_OBJECT_NAME));
         return;
      }
      for (int i = 0; i < t_found.size(); i++) {
         StandinQueue t_queue = (StandinQueue)t_found.get(i);
         PCFMessage t_reply = response(MQCMD_INQUIRE_Q);
         t_reply.addParameter(MQCA_Q_NAME, StandinQMgr.pad(t_queue.m_name, MQ_Q_NAME_LENGTH));
         t_reply.addParameter(MQIA_Q_TYPE, t_queue.m_type);
         int[] t_ids = t_queue.selectors();
         for (int k = 0; k < t_ids.length; k++) {
            if (t_ids[k] == MQCA_Q_NAME || t_ids[k] == MQIA_Q_TYPE || !wanted(t_wanted, t_ids[k])) continue;
            Object t_value = t_queue.attribute(t_ids[k]);
            if (t_value instanceof Integer) t_reply.addParameter(t_ids[k], ((Integer)t_value).intValue());
            else t_reply.addParameter(t_ids[k], StandinQMgr.pad((String)t_value, StandinQMgr.lengthOf(t_ids[k])));
         }
         p_replies.add(t_reply);
      }
   }

   private static boolean wanted(int[] p_wanted, int p_id) {
      for (int i = 0; i < p_wanted.length; i++) {
         if (p_wanted[i] == p_id || p_wanted[i] == MQIACF_ALL) return true;
      }
      return false;
   }

   private static boolean validName(String p_name) {
      if (p_name.length() == 0 || p_name.length() > MQ_Q_NAME_LENGTH) return false;
      for (int i = 0; i < p_name.length(); i++)
         if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._/%".indexOf(p_name.charAt(i)) < 0) return false;
      return true;
   }

   private static final int[] READ_ONLY = { MQCA_Q_NAME, MQIA_Q_TYPE, MQCA_CREATION_DATE, MQCA_CREATION_TIME,
      MQCA_ALTERATION_DATE, MQCA_ALTERATION_TIME, MQIA_CURRENT_Q_DEPTH, MQIA_OPEN_INPUT_COUNT, MQIA_OPEN_OUTPUT_COUNT };

   private static boolean readOnly(int p_id) {
      for (int i = 0; i < READ_ONLY.length; i++) if (READ_ONLY[i] == p_id) return true;
      return false;
   }

   private PCFMessage createQueue(PCFMessage p_request) {
      String t_name = stringParm(p_request, MQCA_Q_NAME);
      int t_type = intParm(p_request, MQIA_Q_TYPE, -1);
      if (t_name == null || t_type == -1) return error(MQCMD_CREATE_Q, MQRCCF_PARM_COUNT_TOO_SMALL);
      if (t_type != MQQT_LOCAL && t_type != MQQT_MODEL && t_type != MQQT_ALIAS && t_type != MQQT_REMOTE)
         return error(MQCMD_CREATE_Q, MQRCCF_Q_TYPE_ERROR);
      if (!validName(t_name)) return error(MQCMD_CREATE_Q, MQRCCF_OBJECT_NAME_ERROR);
      StandinQueue t_old = m_qm.queue(t_name);
      if (t_old != null && intParm(p_request, MQIACF_REPLACE, MQRP_NO) != MQRP_YES) return error(MQCMD_CREATE_Q, MQRCCF_OBJECT_ALREADY_EXISTS);
      if (t_old != null && t_old.m_type != t_type) return error(MQCMD_CREATE_Q, MQRCCF_OBJECT_WRONG_TYPE);
      StandinQueue t_new = new StandinQueue(t_name, t_type);
      if (t_old != null) t_new.copyAttributes(t_old);
      for (Enumeration e = p_request.getParameters(); e.hasMoreElements();) {
         PCFParameter t_parm = (PCFParameter)e.nextElement();
         int t_id = t_parm.getParameter();
         if (t_id == MQCA_Q_NAME || t_id == MQIA_Q_TYPE || t_id == MQIACF_REPLACE) continue;
         Object t_current = t_new.m_attrs.get(new Integer(t_id));
         Object t_value = t_parm.getValue();
         if (t_current == null || readOnly(t_id) || t_current.getClass() != t_value.getClass())
            return error(MQCMD_CREATE_Q, t_value instanceof String ? MQRCCF_CFST_PARM_ID_ERROR : MQRCCF_CFIN_PARM_ID_ERROR);
         t_new.m_attrs.put(new Integer(t_id), t_value instanceof String ? ((String)t_value).trim() : t_value);
      }
      if (t_old != null) {
         t_new.set(MQCA_CREATION_DATE, t_old.getString(MQCA_CREATION_DATE));
         t_new.set(MQCA_CREATION_TIME, t_old.getString(MQCA_CREATION_TIME));
         t_old.m_attrs = t_new.m_attrs;
         m_qm.notifyAll();
      }
      else m_qm.m_queues.put(t_name, t_new);
      return response(MQCMD_CREATE_Q);
   }

   /** Why a queue cannot be deleted or cleared now (0 if it can). */
   private int busy(StandinQueue p_queue, boolean p_purge) {
      if (p_queue.isOpen()) return MQRC_OBJECT_IN_USE;
      if (p_queue.m_type == MQQT_LOCAL && (p_queue.hasUncommitted() || !p_purge && p_queue.depth() > 0)) return MQRC_Q_NOT_EMPTY;
      return 0;
   }

   private PCFMessage deleteQueue(PCFMessage p_request) {
      String t_name = stringParm(p_request, MQCA_Q_NAME);
      if (t_name == null) return error(MQCMD_DELETE_Q, MQRCCF_PARM_COUNT_TOO_SMALL);
      StandinQueue t_queue = m_qm.queue(t_name);
      if (t_queue == null) return error(MQCMD_DELETE_Q, MQRC_UNKNOWN_OBJECT_NAME);
      int t_type = intParm(p_request, MQIA_Q_TYPE, MQQT_ALL);
      if (t_type != MQQT_ALL && t_type != t_queue.m_type) return error(MQCMD_DELETE_Q, MQRCCF_OBJECT_WRONG_TYPE);
      int t_reason = busy(t_queue, intParm(p_request, MQIACF_PURGE, MQPO_NO) == MQPO_YES);
      if (t_reason != 0) return error(MQCMD_DELETE_Q, t_reason);
      m_qm.m_queues.remove(t_queue.m_name);
      m_qm.notifyAll();
      return response(MQCMD_DELETE_Q);
   }

   private PCFMessage clearQueue(PCFMessage p_request) {
      String t_name = stringParm(p_request, MQCA_Q_NAME);
      if (t_name == null) return error(MQCMD_CLEAR_Q, MQRCCF_PARM_COUNT_TOO_SMALL);
      StandinQueue t_queue = m_qm.queue(t_name);
      if (t_queue == null) return error(MQCMD_CLEAR_Q, MQRC_UNKNOWN_OBJECT_NAME);
      if (t_queue.m_type != MQQT_LOCAL) return error(MQCMD_CLEAR_Q, MQRCCF_Q_WRONG_TYPE);
      int t_reason = busy(t_queue, true);
      if (t_reason != 0) return error(MQCMD_CLEAR_Q, t_reason);
      t_queue.m_messages.clear();
      return response(MQCMD_CLEAR_Q);
   }

   private void inquireQueueManager(Vector p_replies) {
      PCFMessage t_reply = response(MQCMD_INQUIRE_Q_MGR);
      for (int i = 0; i < StandinQMgr.QMGR_ATTRIBUTES.length; i++) {
         int t_id = StandinQMgr.QMGR_ATTRIBUTES[i];
         Object t_value = m_qm.attribute(t_id);
         if (t_value instanceof Integer) t_reply.addParameter(t_id, ((Integer)t_value).intValue());
         else t_reply.addParameter(t_id, StandinQMgr.pad((String)t_value, StandinQMgr.lengthOf(t_id)));
      }
      p_replies.add(t_reply);
   }

   // --------------------------------------------------------------------------------- MQSC (z/OS)

   /** MQSC keyword, attribute selector, kind (S string, I integer, E value list, F flag "ON/OFF" keywords), values. */
   private static final Object[][] KEYWORDS = {
      { "DESCR", new Integer(MQCA_Q_DESC), "S", null },
      { "PUT", new Integer(MQIA_INHIBIT_PUT), "E", "0=ENABLED,1=DISABLED" },
      { "DEFPRTY", new Integer(MQIA_DEF_PRIORITY), "I", null },
      { "DEFPSIST", new Integer(MQIA_DEF_PERSISTENCE), "E", "0=NO,1=YES" },
      { "DEFBIND", new Integer(MQIA_DEF_BIND), "E", "0=OPEN,1=NOTFIXED" },
      { "CLUSTER", new Integer(MQCA_CLUSTER_NAME), "S", null },
      { "CLUSNL", new Integer(MQCA_CLUSTER_NAMELIST), "S", null },
      { "TARGQ", new Integer(MQCA_BASE_Q_NAME), "S", null },
      { "TARGTYPE", new Integer(MQIA_BASE_TYPE), "E", "1=QUEUE" },
      { "RNAME", new Integer(MQCA_REMOTE_Q_NAME), "S", null },
      { "RQMNAME", new Integer(MQCA_REMOTE_Q_MGR_NAME), "S", null },
      { "XMITQ", new Integer(MQCA_XMIT_Q_NAME), "S", null },
      { "GET", new Integer(MQIA_INHIBIT_GET), "E", "0=ENABLED,1=DISABLED" },
      { "PROCESS", new Integer(MQCA_PROCESS_NAME), "S", null },
      { "INITQ", new Integer(MQCA_INITIATION_Q_NAME), "S", null },
      { "TRIGGER", new Integer(MQIA_TRIGGER_CONTROL), "F", "NOTRIGGER" },
      { "TRIGTYPE", new Integer(MQIA_TRIGGER_TYPE), "E", "0=NONE,1=FIRST,2=EVERY,3=DEPTH" },
      { "TRIGMPRI", new Integer(MQIA_TRIGGER_MSG_PRIORITY), "I", null },
      { "TRIGDPTH", new Integer(MQIA_TRIGGER_DEPTH), "I", null },
      { "TRIGDATA", new Integer(MQCA_TRIGGER_DATA), "S", null },
      { "SHARE", new Integer(MQIA_SHAREABILITY), "F", "NOSHARE" },
      { "DEFSOPT", new Integer(MQIA_DEF_INPUT_OPEN_OPTION), "E", "2=SHARED,4=EXCL" },
      { "MSGDLVSQ", new Integer(MQIA_MSG_DELIVERY_SEQUENCE), "E", "0=PRIORITY,1=FIFO" },
      { "RETINTVL", new Integer(MQIA_RETENTION_INTERVAL), "I", null },
      { "MAXDEPTH", new Integer(MQIA_MAX_Q_DEPTH), "I", null },
      { "MAXMSGL", new Integer(MQIA_MAX_MSG_LENGTH), "I", null },
      { "BOTHRESH", new Integer(MQIA_BACKOUT_THRESHOLD), "I", null },
      { "BOQNAME", new Integer(MQCA_BACKOUT_REQ_Q_NAME), "S", null },
      { "HARDENBO", new Integer(MQIA_HARDEN_GET_BACKOUT), "F", "NOHARDENBO" },
      { "USAGE", new Integer(MQIA_USAGE), "E", "0=NORMAL,1=XMITQ" },
      { "DEFTYPE", new Integer(MQIA_DEFINITION_TYPE), "E", "1=PREDEFINED,2=PERMDYN,3=TEMPDYN" },
      { "QDEPTHHI", new Integer(MQIA_Q_DEPTH_HIGH_LIMIT), "I", null },
      { "QDEPTHLO", new Integer(MQIA_Q_DEPTH_LOW_LIMIT), "I", null },
      { "QDPMAXEV", new Integer(MQIA_Q_DEPTH_MAX_EVENT), "E", "0=DISABLED,1=ENABLED" },
      { "QDPHIEV", new Integer(MQIA_Q_DEPTH_HIGH_EVENT), "E", "0=DISABLED,1=ENABLED" },
      { "QDPLOEV", new Integer(MQIA_Q_DEPTH_LOW_EVENT), "E", "0=DISABLED,1=ENABLED" },
      { "QSVCINT", new Integer(MQIA_Q_SERVICE_INTERVAL), "I", null },
      { "QSVCIEV", new Integer(MQIA_Q_SERVICE_INTERVAL_EVENT), "E", "0=NONE,1=HIGH,2=OK" },
      { "NPMCLASS", new Integer(MQIA_NPM_CLASS), "E", "0=NORMAL,10=HIGH" },
      { "SCOPE", new Integer(MQIA_SCOPE), "E", "1=QMGR,2=CELL" },
      { "CRDATE", new Integer(MQCA_CREATION_DATE), "S", null },
      { "CRTIME", new Integer(MQCA_CREATION_TIME), "S", null },
      { "ALTDATE", new Integer(MQCA_ALTERATION_DATE), "S", null },
      { "ALTTIME", new Integer(MQCA_ALTERATION_TIME), "S", null },
      { "CURDEPTH", new Integer(MQIA_CURRENT_Q_DEPTH), "I", null },
      { "IPPROCS", new Integer(MQIA_OPEN_INPUT_COUNT), "I", null },
      { "OPPROCS", new Integer(MQIA_OPEN_OUTPUT_COUNT), "I", null } };

   private static final String[][] TYPES = { { "QLOCAL", "QL" }, { "QMODEL", "QM" }, { "QALIAS", "QA" }, { "QREMOTE", "QR" } };
   private static final int[] TYPE_CODES = { MQQT_LOCAL, MQQT_MODEL, MQQT_ALIAS, MQQT_REMOTE };

   private static String typeName(int p_type) {
      for (int i = 0; i < TYPE_CODES.length; i++) if (TYPE_CODES[i] == p_type) return TYPES[i][0];
      return "QUEUE";
   }

   /** The MQQT of an MQSC object keyword (QLOCAL, QL, ...), MQQT_ALL for QUEUE / Q, -1 if none. */
   private static int typeCode(String p_keyword) {
      if (p_keyword.equals("QUEUE") || p_keyword.equals("Q") || p_keyword.equals("ALL")) return MQQT_ALL;
      for (int i = 0; i < TYPES.length; i++)
         if (TYPES[i][0].equals(p_keyword) || TYPES[i][1].equals(p_keyword)) return TYPE_CODES[i];
      return -1;
   }

   /** Splits MQSC text into keywords with their values (unquoted values in upper case, quoted ones as written). */
   private static Vector tokens(String p_text) throws Exception {
      Vector t_tokens = new Vector();
      int i = 0, n = p_text.length();
      while (true) {
         while (i < n && (Character.isWhitespace(p_text.charAt(i)) || p_text.charAt(i) == ',')) i++;
         if (i >= n) break;
         int t_start = i;
         while (i < n && !Character.isWhitespace(p_text.charAt(i)) && p_text.charAt(i) != '(' && p_text.charAt(i) != ',') i++;
         String t_keyword = p_text.substring(t_start, i).toUpperCase();
         if (t_keyword.length() == 0) throw new Exception("(");
         int j = i;
         while (j < n && Character.isWhitespace(p_text.charAt(j))) j++;
         String t_value = null;
         if (j < n && p_text.charAt(j) == '(') {
            StringBuffer t_buffer = new StringBuffer();
            boolean t_quoted = false;
            j++;
            while (j < n && Character.isWhitespace(p_text.charAt(j))) j++;
            if (j < n && p_text.charAt(j) == '\'') {
               t_quoted = true;
               j++;
               while (true) {
                  if (j >= n) throw new Exception(t_keyword);
                  char c = p_text.charAt(j++);
                  if (c == '\'') {
                     if (j < n && p_text.charAt(j) == '\'') { t_buffer.append('\''); j++; }
                     else break;
                  }
                  else t_buffer.append(c);
               }
               while (j < n && p_text.charAt(j) != ')') j++;
            }
            else while (j < n && p_text.charAt(j) != ')') t_buffer.append(p_text.charAt(j++));
            if (j >= n) throw new Exception(t_keyword);
            i = j + 1;
            t_value = t_quoted ? t_buffer.toString() : t_buffer.toString().trim().toUpperCase();
         }
         t_tokens.add(new String[] { t_keyword, t_value });
      }
      return t_tokens;
   }

   private String m_cpf;
   private Vector m_lines;

   /** Sends the reply set: CSQN205I with COUNT (itself included), RETURN and REASON, then each line. */
   private void send(int p_return, int p_reason) {
      m_lines.insertElementAt("CSQN205I   COUNT=" + pad(String.valueOf(m_lines.size() + 1), 8) + ", RETURN="
         + hex(p_return) + ", REASON=" + hex(p_reason), 0);
      for (int i = 0; i < m_lines.size(); i++) {
         try {
            MQMessage t_message = new MQMessage();
            t_message.characterSet = m_request.m_md.characterSet;
            t_message.writeString((String)m_lines.get(i));
            reply(t_message, MQFMT_STRING);
         }
         catch (Exception e) { }
      }
   }

   private static String pad(String p_value, int p_width) {
      StringBuffer t_buffer = new StringBuffer(p_value);
      while (t_buffer.length() < p_width) t_buffer.insert(0, ' ');
      return t_buffer.toString();
   }

   private static String hex(int p_value) {
      String t_hex = Integer.toHexString(p_value).toUpperCase();
      while (t_hex.length() < 8) t_hex = "0" + t_hex;
      return t_hex;
   }

   private void fail(String p_csect, String p_command, String p_text, int p_return, int p_reason) {
      m_lines.add(p_text.startsWith("CSQ9") ? p_text : p_text.substring(0, 9) + m_cpf + " " + p_csect + " " + p_text.substring(9));
      m_lines.add("CSQ9023E " + m_cpf + " " + p_csect + " '" + p_command + "' ABNORMAL COMPLETION");
      send(p_return, p_reason);
   }

   private void mqsc() {
      m_cpf = "+" + m_qm.m_name;
      m_lines = new Vector();
      String t_text;
      Vector t_tokens;
      try {
         MQMessage t_message = m_request.toMQMessage();
         t_text = t_message.readStringOfByteLength(m_request.m_data.length);
         t_tokens = tokens(t_text);
      }
      catch (Exception e) {
         m_lines.add("CSQ9010E " + m_cpf + " CSQ9SCND MISSING RIGHT PARENTHESIS");
         m_lines.add("CSQ9023E " + m_cpf + " CSQ9SCND ' ' ABNORMAL COMPLETION");
         send(8, 0);
         return;
      }
      if (t_tokens.isEmpty()) {
         m_lines.add("CSQ9002E " + m_cpf + " CSQ9SCND UNRECOGNIZED VERB ' '");
         m_lines.add("CSQ9023E " + m_cpf + " CSQ9SCND ' ' ABNORMAL COMPLETION");
         send(8, 0);
         return;
      }
      String t_verb = ((String[])t_tokens.get(0))[0];
      if (t_verb.equals("DIS")) t_verb = "DISPLAY";
      if (t_verb.equals("DEF")) t_verb = "DEFINE";
      // Only DISPLAY, DEFINE, DELETE and CLEAR of queues are known here. ALTER and every other
      // verb get CSQ9002E as an unrecognized verb, whereas the z/OS command server carries them
      // out.
      if (!t_verb.equals("DISPLAY") && !t_verb.equals("DEFINE") && !t_verb.equals("DELETE") && !t_verb.equals("CLEAR")) {
         m_lines.add("CSQ9002E " + m_cpf + " CSQ9SCND UNRECOGNIZED VERB '" + t_verb + "'");
         m_lines.add("CSQ9023E " + m_cpf + " CSQ9SCND '" + t_verb + "' ABNORMAL COMPLETION");
         send(8, 0);
         return;
      }
      String[] t_object = t_tokens.size() > 1 ? (String[])t_tokens.get(1) : new String[] { "", null };
      int t_type = typeCode(t_object[0]);
      if (t_type == -1 || t_object[1] == null || t_object[1].length() == 0
          || t_type == MQQT_ALL && !t_verb.equals("DISPLAY") || t_verb.equals("CLEAR") && t_type != MQQT_LOCAL) {
         m_lines.add("CSQ9003E " + m_cpf + " CSQ9SCND '" + t_object[0] + "' KEYWORD IS INVALID");
         m_lines.add("CSQ9023E " + m_cpf + " CSQ9SCND '" + t_verb + "' ABNORMAL COMPLETION");
         send(8, 0);
         return;
      }
      String t_objectName = t_type == MQQT_ALL ? "QUEUE" : typeName(t_type);
      String t_command = " " + t_verb + " " + t_objectName;
      Hashtable t_keywords = new Hashtable();
      for (int i = 2; i < t_tokens.size(); i++) {
         String[] t_token = (String[])t_tokens.get(i);
         t_keywords.put(t_token[0].equals("TARGET") ? "TARGQ" : t_token[0], t_token[1] == null ? "" : t_token[1]);
      }
      if (t_verb.equals("DISPLAY")) display(t_object[1], t_type, t_keywords, t_command);
      else if (t_verb.equals("DEFINE")) define(t_object[1], t_type, t_keywords, t_command);
      else remove(t_object[1], t_type, t_keywords, t_command, t_verb.equals("CLEAR"));
   }

   private void display(String p_generic, int p_type, Hashtable p_keywords, String p_command) {
      // A WHERE filter is not applied in this stub: WHERE stays in p_keywords and matches no
      // KEYWORDS entry, so it neither filters nor adds output. MQSC DISPLAY on z/OS filters the
      // listed queues by it.
      String t_filter = (String)p_keywords.remove("TYPE");
      if (t_filter != null && p_type == MQQT_ALL) p_type = typeCode(t_filter);
      boolean t_all = p_keywords.remove("ALL") != null;
      Vector t_found = matching(p_generic, p_type);
      if (t_found.isEmpty() && p_generic.indexOf('*') < 0) {
         fail("CSQMDRTC", p_command, "CSQM094I " + (p_type == MQQT_ALL ? "QUEUE" : typeName(p_type)) + "(" + p_generic + ") QSGDISP(QMGR) WAS NOT FOUND", 12, 8);
         return;
      }
      if (t_found.isEmpty())
         m_lines.add("CSQM297I " + m_cpf + " CSQMDRTC NO QUEUE FOUND MATCHING REQUEST CRITERIA");
      for (int i = 0; i < t_found.size(); i++) {
         StandinQueue t_queue = (StandinQueue)t_found.get(i);
         StringBuffer t_line = new StringBuffer("CSQM201I " + m_cpf + " CSQMDRTC  DISPLAY " + typeName(t_queue.m_type) + " DETAILS");
         t_line.append(" QUEUE(" + t_queue.m_name + ") TYPE(" + typeName(t_queue.m_type) + ") QSGDISP(QMGR)");
         for (int k = 0; k < KEYWORDS.length; k++) {
            String t_keyword = (String)KEYWORDS[k][0];
            Object t_value = t_queue.attribute(((Integer)KEYWORDS[k][1]).intValue());
            if (t_value == null || !t_all && !p_keywords.containsKey(t_keyword)
                && !(KEYWORDS[k][2].equals("F") && p_keywords.containsKey(KEYWORDS[k][3]))) continue;
            t_line.append(' ').append(format(KEYWORDS[k], t_value));
         }
         m_lines.add(t_line.toString());
      }
      m_lines.add("CSQ9022I " + m_cpf + " CSQMDRTC '" + p_command + "' NORMAL COMPLETION");
      send(0, 0);
   }

   /** One attribute as MQSC shows it: KEYWORD(value), a flag keyword, DESCR padded to 64, blanks as ( ). */
   private static String format(Object[] p_keyword, Object p_value) {
      String t_kind = (String)p_keyword[2];
      String t_name = (String)p_keyword[0];
      if (t_kind.equals("F")) return ((Integer)p_value).intValue() != 0 ? t_name : (String)p_keyword[3];
      String t_text = p_value.toString();
      if (t_kind.equals("E")) {
         StringTokenizer t_values = new StringTokenizer((String)p_keyword[3], ",");
         while (t_values.hasMoreTokens()) {
            String t_pair = t_values.nextToken();
            if (t_pair.startsWith(t_text + "=")) t_text = t_pair.substring(t_pair.indexOf('=') + 1);
         }
      }
      if (t_name.equals("DESCR")) t_text = StandinQMgr.pad(t_text, MQ_Q_DESC_LENGTH);
      if (t_text.length() == 0) t_text = " ";
      return t_name + "(" + t_text + ")";
   }

   /** Sets an attribute from an MQSC keyword; false if the keyword or value is not valid for the queue. */
   private static boolean apply(StandinQueue p_queue, String p_keyword, String p_value) {
      for (int k = 0; k < KEYWORDS.length; k++) {
         Object[] t_entry = KEYWORDS[k];
         boolean t_negative = t_entry[2].equals("F") && t_entry[3].equals(p_keyword);
         if (!t_entry[0].equals(p_keyword) && !t_negative) continue;
         Integer t_id = (Integer)t_entry[1];
         if (!p_queue.m_attrs.containsKey(t_id) || readOnly(t_id.intValue())) return false;
         String t_kind = (String)t_entry[2];
         if (t_kind.equals("F")) p_queue.set(t_id.intValue(), t_negative ? 0 : 1);
         else if (t_kind.equals("S")) p_queue.set(t_id.intValue(), p_value);
         else if (t_kind.equals("I")) {
            try {
               p_queue.set(t_id.intValue(), Integer.parseInt(p_value.trim()));
            }
            catch (NumberFormatException e) {
               return false;
            }
         }
         else {
            StringTokenizer t_values = new StringTokenizer((String)t_entry[3], ",");
            boolean t_known = false;
            while (t_values.hasMoreTokens()) {
               String t_pair = t_values.nextToken();
               if (t_pair.endsWith("=" + p_value)) {
                  p_queue.set(t_id.intValue(), Integer.parseInt(t_pair.substring(0, t_pair.indexOf('='))));
                  t_known = true;
               }
            }
            if (!t_known) return false;
         }
         return true;
      }
      return false;
   }

   private void define(String p_name, int p_type, Hashtable p_keywords, String p_command) {
      String t_object = typeName(p_type) + "(" + p_name + ")";
      boolean t_replace = p_keywords.remove("REPLACE") != null;
      p_keywords.remove("NOREPLACE");
      // QSGDISP is dropped, so every queue is defined with QMGR disposition here, whereas z/OS
      // honours values such as COPY, GROUP and SHARED.
      p_keywords.remove("QSGDISP");
      if (!validName(p_name)) {
         fail("CSQMAQLC", p_command, "CSQM092I " + t_object + " NAME IS INVALID", 12, 8);
         return;
      }
      StandinQueue t_old = m_qm.queue(p_name);
      if (t_old != null && !t_replace) {
         fail("CSQMAQLC", p_command, "CSQM095I " + t_object + " QSGDISP(QMGR) ALREADY EXISTS", 12, 8);
         return;
      }
      if (t_old != null && t_old.m_type != p_type) {
         fail("CSQMAQLC", p_command, "CSQM127I " + t_object + " IS WRONG TYPE", 12, 8);
         return;
      }
      StandinQueue t_new = new StandinQueue(p_name, p_type);
      if (t_old != null) t_new.copyAttributes(t_old);
      for (Enumeration e = p_keywords.keys(); e.hasMoreElements();) {
         String t_keyword = (String)e.nextElement();
         // LIKE has no KEYWORDS entry, so DEFINE with LIKE fails here with CSQ9003E. The z/OS
         // command server would instead copy the attributes of the named queue.
         if (!apply(t_new, t_keyword, (String)p_keywords.get(t_keyword))) {
            m_lines.add("CSQ9003E " + m_cpf + " CSQ9SCND '" + t_keyword + "' KEYWORD IS INVALID");
            m_lines.add("CSQ9023E " + m_cpf + " CSQ9SCND '" + p_command + "' ABNORMAL COMPLETION");
            send(8, 0);
            return;
         }
      }
      if (t_old != null) {
         t_new.set(MQCA_CREATION_DATE, t_old.getString(MQCA_CREATION_DATE));
         t_new.set(MQCA_CREATION_TIME, t_old.getString(MQCA_CREATION_TIME));
         t_old.m_attrs = t_new.m_attrs;
         m_qm.notifyAll();
      }
      else m_qm.m_queues.put(p_name, t_new);
      m_lines.add("CSQ9022I " + m_cpf + " CSQMAQLC '" + p_command + "' NORMAL COMPLETION");
      send(0, 0);
   }

   private void remove(String p_name, int p_type, Hashtable p_keywords, String p_command, boolean p_clear) {
      String t_object = typeName(p_type) + "(" + p_name + ")";
      String t_csect = p_clear ? "CSQMCLMQ" : "CSQMUQLC";
      StandinQueue t_queue = m_qm.queue(p_name);
      if (t_queue == null) {
         fail(t_csect, p_command, "CSQM125I " + t_object + " QSGDISP(QMGR) WAS NOT FOUND", 12, 8);
         return;
      }
      if (t_queue.m_type != p_type) {
         fail(t_csect, p_command, "CSQM127I " + t_object + " IS WRONG TYPE", 12, 8);
         return;
      }
      int t_reason = busy(t_queue, p_clear || p_keywords.containsKey("PURGE"));
      if (t_reason == MQRC_OBJECT_IN_USE) {
         fail(t_csect, p_command, "CSQM101I " + t_object + " IS CURRENTLY IN USE", 12, 8);
         return;
      }
      if (t_reason != 0) {
         fail(t_csect, p_command, "CSQM115I " + t_object + " IS NOT EMPTY", 12, 8);
         return;
      }
      if (p_clear) t_queue.m_messages.clear();
      else m_qm.m_queues.remove(t_queue.m_name);
      m_qm.notifyAll();
      m_lines.add("CSQ9022I " + m_cpf + " " + t_csect + " '" + p_command + "' NORMAL COMPLETION");
      send(0, 0);
   }
}
