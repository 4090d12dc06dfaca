// STAND-IN for the IBM MQ class com.ibm.mq.MQQueue (not the IBM MQ product).
// No IBM MQ queue manager can run here, so this class (with com.ibm.mq.MQQueueManager) shadows the
// two classes of the real com.ibm.mq.allclient jar; every other MQ class (MQMessage, MQMD,
// MQGetMessageOptions, MQPutMessageOptions, MQException, ...) is the real one.
// An open queue of an in-memory stand-in queue manager (com.ibm.mq.standin): put and get with the
// MQ options (syncpoint, context, browse cursor, match options, wait, truncation, logical order).
// Only the members the project's code calls are written.
package com.ibm.mq;

import java.util.*;
import com.ibm.mq.standin.*;
import static com.ibm.mq.constants.MQConstants.*;

public class MQQueue extends MQDestination {
   MQQueueManager m_mgr;
   StandinQMgr m_qm;
   StandinQueue m_object;          // the queue opened (alias, local, dynamic, remote)
   StandinQueue m_resolved;        // the local queue messages go to (the alias's target)
   int m_use;                      // 1 input, 2 output, 0 other (open counts of m_object)
   StandinMessage m_cursor;        // browse cursor
   MQMD m_context;                 // context saved by the last get (MQOO_SAVE_ALL_CONTEXT)
   byte[] m_groupId;               // logical-order put: the group in progress
   int m_groupSeq = 1, m_groupOffset;
   byte[] m_getGroupId;            // logical-order get: the group in progress

   public MQQueue(MQQueueManager p_mgr, String p_name, int p_options, String p_qmName, String p_dynamicName,
      String p_altUserId) throws MQException {
      super(MQOT_Q);
      m_mgr = p_mgr;
      m_qm = p_mgr.qm();
      String t_name = p_name == null ? "" : p_name.trim();
      synchronized (m_qm) {
         // Naming any queue manager other than this one always fails with
         // MQRC_UNKNOWN_REMOTE_Q_MGR in this stub. MQ, by contrast, can open such a queue for
         // output through a transmission queue named after that queue manager.
         if (p_qmName != null && p_qmName.trim().length() > 0 && !p_qmName.trim().equals(m_qm.m_name))
            throw new MQException(MQCC_FAILED, MQRC_UNKNOWN_REMOTE_Q_MGR, this);
         StandinQueue t_queue = m_qm.queue(t_name);
         if (t_queue == null) throw new MQException(MQCC_FAILED, MQRC_UNKNOWN_OBJECT_NAME, this);
         boolean t_input = (p_options & (MQOO_INPUT_AS_Q_DEF | MQOO_INPUT_SHARED | MQOO_INPUT_EXCLUSIVE)) != 0;
         boolean t_browse = (p_options & MQOO_BROWSE) != 0;
         if (t_queue.m_type == MQQT_MODEL) {
            String t_dynamic = m_qm.dynamicName(p_dynamicName);
            if (m_qm.queue(t_dynamic) != null) throw new MQException(MQCC_FAILED, MQRC_OBJECT_ALREADY_EXISTS, this);
            StandinQueue t_model = t_queue;
            t_queue = m_qm.define(t_dynamic, MQQT_LOCAL);
            t_queue.copyAttributes(t_model);
            t_queue.m_temporary = t_model.getInt(MQIA_DEFINITION_TYPE) == MQQDT_TEMPORARY_DYNAMIC;
            t_name = t_dynamic;
         }
         StandinQueue t_resolved = t_queue;
         if (t_queue.m_type == MQQT_ALIAS) {
            t_resolved = m_qm.queue(t_queue.getString(MQCA_BASE_Q_NAME));
            if (t_resolved == null) throw new MQException(MQCC_FAILED, MQRC_UNKNOWN_ALIAS_BASE_Q, this);
         }
         if (t_resolved.m_type == MQQT_REMOTE && (t_input || t_browse))
            throw new MQException(MQCC_FAILED, MQRC_OPTION_NOT_VALID_FOR_TYPE, this);
         if (t_input) {
            boolean t_exclusive = (p_options & MQOO_INPUT_EXCLUSIVE) != 0
               || ((p_options & MQOO_INPUT_AS_Q_DEF) != 0 && t_resolved.getInt(MQIA_DEF_INPUT_OPEN_OPTION) == MQOO_INPUT_EXCLUSIVE)
               || t_resolved.getInt(MQIA_SHAREABILITY) == MQQA_NOT_SHAREABLE;
            if (t_resolved.m_exclusive || (t_exclusive && t_resolved.m_openInput > 0))
               throw new MQException(MQCC_FAILED, MQRC_OBJECT_IN_USE, this);
            t_resolved.m_exclusive = t_exclusive;
         }
         m_object = t_queue;
         m_resolved = t_resolved;
         m_use = t_input ? 1 : ((p_options & MQOO_OUTPUT) != 0 ? 2 : 0);
         count(1);
         p_mgr.m_handles.add(this);
      }
      name = t_name;
      openOptions = p_options;
      alternateUserId = p_altUserId == null ? "" : p_altUserId;
      connectionReference = p_mgr;
      isOpen = true;
      resourceOpen = true;
   }

   private void count(int p_delta) {
      StandinQueue t_counted = m_use == 0 ? m_object : m_resolved;
      if (m_use == 1) t_counted.m_openInput += p_delta;
      else if (m_use == 2) t_counted.m_openOutput += p_delta;
      else t_counted.m_openOther += p_delta;
   }

   /** The queue still open (MQRC_HOBJ_ERROR once closed, MQRC_Q_DELETED if deleted meanwhile). */
   private StandinQueue check(boolean p_resolved) throws MQException {
      m_mgr.qm();
      if (!isOpen) throw new MQException(MQCC_FAILED, MQRC_HOBJ_ERROR, this);
      if (m_qm.queue(m_object.m_name) != m_object || m_qm.queue(m_resolved.m_name) != m_resolved)
         throw new MQException(MQCC_FAILED, MQRC_Q_DELETED, this);
      return p_resolved ? m_resolved : m_object;
   }

   public boolean isOpen() {
      return isOpen;
   }

   public String getName() throws MQException {
      return name;
   }

   /** Closes the queue; a temporary dynamic queue (or one closed with MQCO_DELETE/_PURGE) is deleted. */
   public void close() throws MQException {
      if (!isOpen) return;
      synchronized (m_qm) {
         count(-1);
         if (m_use == 1 && m_resolved.m_exclusive) m_resolved.m_exclusive = false;
         m_mgr.m_handles.remove(this);
         isOpen = false;
         resourceOpen = false;
         boolean t_delete = m_object.m_temporary
            || (closeOptions & (MQCO_DELETE | MQCO_DELETE_PURGE)) != 0 && m_object.getInt(MQIA_DEFINITION_TYPE) != MQQDT_PREDEFINED;
         if (t_delete && m_qm.queue(m_object.m_name) == m_object) {
            if (!m_object.m_temporary && (closeOptions & MQCO_DELETE_PURGE) == 0 && m_object.depth() > 0)
               throw new MQException(MQCC_FAILED, MQRC_Q_NOT_EMPTY, this);
            m_qm.m_queues.remove(m_object.m_name);
            for (Iterator i = m_object.m_messages.iterator(); i.hasNext();) {
               StandinMessage t_message = (StandinMessage)i.next();
               t_message.m_putUow = t_message.m_getUow = null;
            }
         }
      }
   }

   // ---------------------------------------------------------------- put

   public void put(MQMessage p_message) throws MQException {
      put(p_message, new MQPutMessageOptions());
   }

   public void put(MQMessage p_message, MQPutMessageOptions p_pmo) throws MQException {
      if ((openOptions & MQOO_OUTPUT) == 0) {
         check(true);
         throw new MQException(MQCC_FAILED, MQRC_NOT_OPEN_FOR_OUTPUT, this);
      }
      int o = p_pmo.options;
      synchronized (m_qm) {
         StandinQueue t_queue = check(true);
         // A put to a remote queue definition always fails here. MQ instead places the message on
         // the transmission queue for the remote queue manager.
         if (t_queue.m_type == MQQT_REMOTE) throw new MQException(MQCC_FAILED, MQRC_UNKNOWN_REMOTE_Q_MGR, this);
         if (m_object.getInt(MQIA_INHIBIT_PUT) == MQQA_PUT_INHIBITED || t_queue.getInt(MQIA_INHIBIT_PUT) == MQQA_PUT_INHIBITED)
            throw new MQException(MQCC_FAILED, MQRC_PUT_INHIBITED, this);
         if ((o & MQPMO_SYNCPOINT) != 0 && (o & MQPMO_NO_SYNCPOINT) != 0)
            throw new MQException(MQCC_FAILED, MQRC_OPTIONS_ERROR, this);
         StandinMessage t_message;
         try {
            t_message = StandinMessage.fromMQMessage(p_message);
         }
         catch (Exception e) {
            throw new MQException(MQCC_FAILED, MQRC_BUFFER_ERROR, this);
         }
         MQMD t_md = t_message.m_md;
         setContext(t_md, o, p_pmo);
         if (t_md.persistence == MQPER_PERSISTENCE_AS_Q_DEF) t_md.persistence = m_object.getInt(MQIA_DEF_PERSISTENCE);
         if (t_md.priority == MQPRI_PRIORITY_AS_Q_DEF) t_md.priority = m_object.getInt(MQIA_DEF_PRIORITY);
         // This stub lowers a priority above 9 to 9 and gives no warning. MQ accepts such a
         // message but completes with the MQRC_PRIORITY_EXCEEDS_MAXIMUM warning.
         if (t_md.priority > 9) t_md.priority = 9;
         if (t_md.characterSet == MQCCSI_Q_MGR) t_md.characterSet = m_qm.m_ccsid;
         if ((o & MQPMO_NEW_MSG_ID) != 0 || StandinMessage.isNone(t_md.messageId)) t_md.messageId = m_qm.newId();
         if ((o & MQPMO_NEW_CORREL_ID) != 0) t_md.correlationId = m_qm.newId();
         setGroup(t_md, o, t_message.m_data.length);
         int t_length = t_message.m_data.length;
         if (t_length > m_qm.m_maxMsgLength) throw new MQException(MQCC_FAILED, MQRC_MSG_TOO_BIG_FOR_Q_MGR, this);
         Vector t_parts = new Vector();
         int t_max = t_queue.getInt(MQIA_MAX_MSG_LENGTH);
         if (t_length > t_max) {
            if ((t_md.messageFlags & MQMF_SEGMENTATION_ALLOWED) == 0 || m_qm.m_zos || t_max <= 0)
               throw new MQException(MQCC_FAILED, MQRC_MSG_TOO_BIG_FOR_Q, this);
            segment(t_message, t_max, t_parts);
         }
         else t_parts.add(t_message);
         if (t_queue.depth() + t_parts.size() > t_queue.getInt(MQIA_MAX_Q_DEPTH))
            throw new MQException(MQCC_FAILED, MQRC_Q_FULL, this);
         boolean t_syncpoint = (o & MQPMO_SYNCPOINT) != 0;
         for (int i = 0; i < t_parts.size(); i++) {
            StandinMessage t_part = (StandinMessage)t_parts.get(i);
            if (t_syncpoint) {
               t_part.m_putUow = m_mgr;
               m_mgr.m_uow.add(t_part);
            }
            m_qm.store(t_queue, t_part);
         }
         p_message.messageId = StandinMessage.copy(t_md.messageId, MQ_MSG_ID_LENGTH);
         p_message.correlationId = StandinMessage.copy(t_md.correlationId, MQ_CORREL_ID_LENGTH);
         p_message.groupId = StandinMessage.copy(t_md.groupId, MQ_GROUP_ID_LENGTH);
         p_message.messageSequenceNumber = t_md.messageSequenceNumber;
         p_message.offset = t_md.offset;
         StandinMessage.copyContext(t_md, p_message, true, true);
         p_pmo.resolvedQueueName = t_queue.m_name;
         p_pmo.resolvedQueueManagerName = m_qm.m_name;
      }
   }

   /** The identity and origin context of a put, as the MQPMO context options say. */
   private void setContext(MQMD p_md, int o, MQPutMessageOptions p_pmo) throws MQException {
      boolean t_identity = true, t_origin = true;   // true: the queue manager's default
      if ((o & MQPMO_NO_CONTEXT) != 0) {
         p_md.userId = "";
         p_md.accountingToken = new byte[MQ_ACCOUNTING_TOKEN_LENGTH];
         p_md.applicationIdData = "";
         p_md.putApplicationType = MQAT_NO_CONTEXT;
         p_md.putApplicationName = "";
         p_md.putDateTime = null;
         p_md.applicationOriginData = "";
         return;
      }
      if ((o & MQPMO_SET_ALL_CONTEXT) != 0) {
         if ((openOptions & MQOO_SET_ALL_CONTEXT) == 0) throw new MQException(MQCC_FAILED, MQRC_NOT_OPEN_FOR_SET_ALL, this);
         t_identity = t_origin = false;
      }
      else if ((o & MQPMO_SET_IDENTITY_CONTEXT) != 0) {
         if ((openOptions & (MQOO_SET_IDENTITY_CONTEXT | MQOO_SET_ALL_CONTEXT)) == 0)
            throw new MQException(MQCC_FAILED, MQRC_NOT_OPEN_FOR_SET_IDENT, this);
         t_identity = false;
      }
      else if ((o & (MQPMO_PASS_ALL_CONTEXT | MQPMO_PASS_IDENTITY_CONTEXT)) != 0) {
         boolean t_all = (o & MQPMO_PASS_ALL_CONTEXT) != 0;
         if (t_all && (openOptions & (MQOO_PASS_ALL_CONTEXT | MQOO_SET_ALL_CONTEXT)) == 0)
            throw new MQException(MQCC_FAILED, MQRC_NOT_OPEN_FOR_PASS_ALL, this);
         if (!t_all && (openOptions & (MQOO_PASS_IDENTITY_CONTEXT | MQOO_PASS_ALL_CONTEXT | MQOO_SET_IDENTITY_CONTEXT | MQOO_SET_ALL_CONTEXT)) == 0)
            throw new MQException(MQCC_FAILED, MQRC_NOT_OPEN_FOR_PASS_IDENT, this);
         MQQueue t_from = p_pmo.contextReference;
         if (t_from == null || !t_from.isOpen) throw new MQException(MQCC_FAILED, MQRC_CONTEXT_HANDLE_ERROR, this);
         if (t_from.m_context != null) StandinMessage.copyContext(t_from.m_context, p_md, true, t_all);
         else {
            p_md.userId = "";
            p_md.accountingToken = new byte[MQ_ACCOUNTING_TOKEN_LENGTH];
            p_md.applicationIdData = "";
            if (t_all) {
               p_md.putApplicationType = MQAT_NO_CONTEXT;
               p_md.putApplicationName = "";
               p_md.putDateTime = null;
               p_md.applicationOriginData = "";
            }
         }
         t_identity = false;
         t_origin = !t_all;
      }
      if (t_identity) {
         p_md.userId = m_mgr.m_userId;
         byte[] t_token = new byte[MQ_ACCOUNTING_TOKEN_LENGTH];
         byte[] t_user = m_mgr.m_userId.getBytes();
         t_token[0] = (byte)Math.min(t_user.length, 30);
         System.arraycopy(t_user, 0, t_token, 1, t_token[0]);
         p_md.accountingToken = t_token;
         p_md.applicationIdData = "";
      }
      if (t_origin) {
         p_md.putApplicationType = MQAT_JAVA;
         p_md.putApplicationName = m_mgr.m_applName;
         p_md.applicationOriginData = "";
      }
      if (t_origin || p_md.putDateTime == null && (o & MQPMO_SET_ALL_CONTEXT) != 0) {
         GregorianCalendar t_now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
         t_now.set(Calendar.MILLISECOND, t_now.get(Calendar.MILLISECOND) / 10 * 10);
         p_md.putDateTime = t_now;
      }
   }

   /** Group id, sequence number and offset of a message in a group or a segment. */
   private void setGroup(MQMD p_md, int o, int p_length) {
      int t_flags = p_md.messageFlags;
      boolean t_grouped = (t_flags & (MQMF_MSG_IN_GROUP | MQMF_LAST_MSG_IN_GROUP | MQMF_SEGMENT | MQMF_LAST_SEGMENT)) != 0;
      if ((o & MQPMO_LOGICAL_ORDER) != 0) {
         if (!t_grouped) {
            p_md.groupId = new byte[MQ_GROUP_ID_LENGTH];
            p_md.messageSequenceNumber = 1;
            p_md.offset = 0;
            return;
         }
         if (m_groupId == null) {
            m_groupId = m_qm.newId();
            m_groupSeq = 1;
            m_groupOffset = 0;
         }
         p_md.groupId = m_groupId;
         p_md.messageSequenceNumber = m_groupSeq;
         p_md.offset = m_groupOffset;
         boolean t_segment = (t_flags & (MQMF_SEGMENT | MQMF_LAST_SEGMENT)) != 0;
         if (t_segment && (t_flags & MQMF_LAST_SEGMENT) == 0) m_groupOffset += p_length;
         else {
            m_groupOffset = 0;
            m_groupSeq++;
         }
         if ((t_flags & MQMF_LAST_MSG_IN_GROUP) != 0 && (!t_segment || (t_flags & MQMF_LAST_SEGMENT) != 0)
             || (t_flags & (MQMF_MSG_IN_GROUP | MQMF_LAST_MSG_IN_GROUP)) == 0 && (t_flags & MQMF_LAST_SEGMENT) != 0)
            m_groupId = null;
      }
      else if (t_grouped && StandinMessage.isNone(p_md.groupId)) p_md.groupId = m_qm.newId();
   }

   /** Splits a message too big for the queue into segments (MQMF_SEGMENTATION_ALLOWED). */
   private void segment(StandinMessage p_message, int p_max, Vector p_parts) {
      MQMD t_md = p_message.m_md;
      if (StandinMessage.isNone(t_md.groupId)) t_md.groupId = m_qm.newId();
      byte[] t_data = p_message.m_data;
      int t_step = Math.max(16, p_max / 16 * 16);
      if (t_step > p_max) t_step = p_max;
      boolean t_wasLast = (t_md.messageFlags & MQMF_SEGMENT) == 0 || (t_md.messageFlags & MQMF_LAST_SEGMENT) != 0;
      for (int t_start = 0; t_start < t_data.length; t_start += t_step) {
         StandinMessage t_part = new StandinMessage();
         StandinMessage.copyMD(t_md, t_part.m_md);
         t_part.m_data = Arrays.copyOfRange(t_data, t_start, Math.min(t_data.length, t_start + t_step));
         t_part.m_md.offset = t_md.offset + t_start;
         t_part.m_md.originalLength = t_data.length;
         t_part.m_md.messageFlags = (t_md.messageFlags & ~MQMF_LAST_SEGMENT) | MQMF_SEGMENT;
         if (t_start + t_step >= t_data.length && t_wasLast) t_part.m_md.messageFlags |= MQMF_LAST_SEGMENT;
         p_parts.add(t_part);
      }
   }

   // ---------------------------------------------------------------- get

   public void get(MQMessage p_message) throws MQException {
      get(p_message, new MQGetMessageOptions());
   }

   public void get(MQMessage p_message, MQGetMessageOptions p_gmo) throws MQException {
      get(p_message, p_gmo, -1);
   }

   /**
    * MQGET: browse (first, next, under cursor) or get (first match, under cursor), with wait,
    * syncpoint and, for a buffer of p_max bytes (-1: any size), truncation (2079 accepted, 2080 failed).
    */
   public void get(MQMessage p_message, MQGetMessageOptions p_gmo, int p_max) throws MQException {
      int o = p_gmo.options;
      boolean t_browse = (o & (MQGMO_BROWSE_FIRST | MQGMO_BROWSE_NEXT | MQGMO_BROWSE_MSG_UNDER_CURSOR)) != 0;
      boolean t_under = (o & (MQGMO_MSG_UNDER_CURSOR | MQGMO_BROWSE_MSG_UNDER_CURSOR)) != 0;
      synchronized (m_qm) {
         StandinQueue t_queue = check(true);
         if (t_browse && (openOptions & MQOO_BROWSE) == 0) throw new MQException(MQCC_FAILED, MQRC_NOT_OPEN_FOR_BROWSE, this);
         if (!t_browse && (openOptions & (MQOO_INPUT_AS_Q_DEF | MQOO_INPUT_SHARED | MQOO_INPUT_EXCLUSIVE)) == 0)
            throw new MQException(MQCC_FAILED, MQRC_NOT_OPEN_FOR_INPUT, this);
         if ((o & MQGMO_SYNCPOINT) != 0 && (o & MQGMO_NO_SYNCPOINT) != 0)
            throw new MQException(MQCC_FAILED, MQRC_OPTIONS_ERROR, this);
         long t_end = System.currentTimeMillis();
         if ((o & MQGMO_WAIT) != 0) t_end = p_gmo.waitInterval < 0 ? Long.MAX_VALUE : t_end + p_gmo.waitInterval;
         while (true) {
            if (m_object.getInt(MQIA_INHIBIT_GET) == MQQA_GET_INHIBITED || t_queue.getInt(MQIA_INHIBIT_GET) == MQQA_GET_INHIBITED)
               throw new MQException(MQCC_FAILED, MQRC_GET_INHIBITED, this);
            StandinMessage t_found = t_under ? underCursor(t_queue) : find(t_queue, p_message, p_gmo, (o & MQGMO_BROWSE_NEXT) != 0);
            if (t_found != null) {
               deliver(t_queue, t_found, p_message, p_gmo, p_max, t_browse);
               return;
            }
            long t_wait = t_end - System.currentTimeMillis();
            if (t_wait <= 0) throw new MQException(MQCC_FAILED, MQRC_NO_MSG_AVAILABLE, this);
            try {
               m_qm.wait(t_wait);
            }
            catch (InterruptedException e) {
               throw new MQException(MQCC_FAILED, MQRC_NO_MSG_AVAILABLE, this);
            }
            t_queue = check(true);
         }
      }
   }

   private StandinMessage underCursor(StandinQueue p_queue) throws MQException {
      if (m_cursor == null || m_cursor.m_queue != p_queue || !p_queue.m_messages.contains(m_cursor) || !m_cursor.isVisible())
         throw new MQException(MQCC_FAILED, MQRC_NO_MSG_UNDER_CURSOR, this);
      return m_cursor;
   }

   private static boolean grouped(MQMD p_md) {
      return (p_md.messageFlags & (MQMF_MSG_IN_GROUP | MQMF_LAST_MSG_IN_GROUP | MQMF_SEGMENT | MQMF_LAST_SEGMENT)) != 0;
   }

   /** The messages in logical order: each group (or segmented message) at the place of its first message, in sequence and offset order. */
   private static Vector logicalOrder(StandinQueue p_queue) {
      Vector t_order = new Vector();
      Vector t_done = new Vector();
      for (int i = 0; i < p_queue.m_messages.size(); i++) {
         StandinMessage t_message = (StandinMessage)p_queue.m_messages.get(i);
         if (!grouped(t_message.m_md)) {
            t_order.add(t_message);
            continue;
         }
         String t_group = new String(t_message.m_md.groupId, java.nio.charset.StandardCharsets.ISO_8859_1);
         if (t_done.contains(t_group)) continue;
         t_done.add(t_group);
         Vector t_members = new Vector();
         for (int j = i; j < p_queue.m_messages.size(); j++) {
            StandinMessage t_member = (StandinMessage)p_queue.m_messages.get(j);
            if (grouped(t_member.m_md) && StandinMessage.sameId(t_member.m_md.groupId, t_message.m_md.groupId)) t_members.add(t_member);
         }
         Collections.sort(t_members, new Comparator() {
            public int compare(Object a, Object b) {
               MQMD x = ((StandinMessage)a).m_md, y = ((StandinMessage)b).m_md;
               return x.messageSequenceNumber != y.messageSequenceNumber ? x.messageSequenceNumber - y.messageSequenceNumber : x.offset - y.offset;
            }
         });
         t_order.addAll(t_members);
      }
      return t_order;
   }

   /** Are all the messages of this message's group (and all its segments) on the queue? */
   private static boolean complete(StandinQueue p_queue, StandinMessage p_message, boolean p_group) {
      int t_last = -1;
      Hashtable t_seqs = new Hashtable();
      for (int i = 0; i < p_queue.m_messages.size(); i++) {
         StandinMessage t_member = (StandinMessage)p_queue.m_messages.get(i);
         if (!t_member.isVisible() || !grouped(t_member.m_md) || !StandinMessage.sameId(t_member.m_md.groupId, p_message.m_md.groupId)) continue;
         MQMD t_md = t_member.m_md;
         if (!p_group && t_md.messageSequenceNumber != p_message.m_md.messageSequenceNumber) continue;
         if ((t_md.messageFlags & MQMF_LAST_MSG_IN_GROUP) != 0) t_last = t_md.messageSequenceNumber;
         Integer t_key = new Integer(t_md.messageSequenceNumber);
         int[] t_seg = (int[])t_seqs.get(t_key);   // {bytes, end of last segment or -1, segmented}
         if (t_seg == null) t_seqs.put(t_key, t_seg = new int[] { 0, -1, 0 });
         t_seg[0] += t_member.m_data.length;
         if ((t_md.messageFlags & (MQMF_SEGMENT | MQMF_LAST_SEGMENT)) != 0) t_seg[2] = 1;
         if ((t_md.messageFlags & MQMF_LAST_SEGMENT) != 0 || (t_md.messageFlags & (MQMF_SEGMENT | MQMF_LAST_SEGMENT)) == 0)
            t_seg[1] = t_md.offset + t_member.m_data.length;
      }
      for (Enumeration e = t_seqs.elements(); e.hasMoreElements();) {
         int[] t_seg = (int[])e.nextElement();
         if (t_seg[1] < 0 || t_seg[0] != t_seg[1]) return false;
      }
      if (!p_group || (p_message.m_md.messageFlags & (MQMF_MSG_IN_GROUP | MQMF_LAST_MSG_IN_GROUP)) == 0) return true;
      return t_last > 0 && t_seqs.size() == t_last;
   }

   /** The first visible message that matches, from the start or after the browse cursor. */
   private StandinMessage find(StandinQueue p_queue, MQMessage p_match, MQGetMessageOptions p_gmo, boolean p_next) {
      int o = p_gmo.options;
      boolean t_logical = (o & MQGMO_LOGICAL_ORDER) != 0;
      Vector t_list = t_logical ? logicalOrder(p_queue) : p_queue.m_messages;
      int t_start = 0;
      if (p_next && m_cursor != null && m_cursor.m_queue == p_queue) {
         int k = t_list.indexOf(m_cursor);
         if (k >= 0) t_start = k + 1;
         else while (t_start < t_list.size() && p_queue.compare((StandinMessage)t_list.get(t_start), m_cursor) <= 0) t_start++;
      }
      int m = p_gmo.matchOptions;
      for (int i = t_start; i < t_list.size(); i++) {
         StandinMessage t_message = (StandinMessage)t_list.get(i);
         if (!t_message.isVisible()) continue;
         MQMD t_md = t_message.m_md;
         if ((m & MQMO_MATCH_MSG_ID) != 0 && !StandinMessage.isNone(p_match.messageId) && !StandinMessage.sameId(p_match.messageId, t_md.messageId)) continue;
         if ((m & MQMO_MATCH_CORREL_ID) != 0 && !StandinMessage.isNone(p_match.correlationId) && !StandinMessage.sameId(p_match.correlationId, t_md.correlationId)) continue;
         if ((m & MQMO_MATCH_GROUP_ID) != 0 && !StandinMessage.isNone(p_match.groupId) && !StandinMessage.sameId(p_match.groupId, t_md.groupId)) continue;
         if ((m & MQMO_MATCH_MSG_SEQ_NUMBER) != 0 && p_match.messageSequenceNumber != t_md.messageSequenceNumber) continue;
         if ((m & MQMO_MATCH_OFFSET) != 0 && p_match.offset != t_md.offset) continue;
         if (grouped(t_md)) {
            // as in MQ, with logical order it has no effect within the group in progress
            if ((o & MQGMO_ALL_MSGS_AVAILABLE) != 0 && !(t_logical && m_getGroupId != null && StandinMessage.sameId(m_getGroupId, t_md.groupId))
                && !complete(p_queue, t_message, true)) continue;
            if ((o & (MQGMO_ALL_SEGMENTS_AVAILABLE | MQGMO_COMPLETE_MSG)) != 0 && !complete(p_queue, t_message, false)) continue;
            if ((o & MQGMO_COMPLETE_MSG) != 0 && t_md.offset != 0) continue;
         }
         return t_message;
      }
      return null;
   }

   /** Copies a found message into the caller's MQMessage; a get removes it (or holds it in the unit of work). */
   private void deliver(StandinQueue p_queue, StandinMessage p_found, MQMessage p_message, MQGetMessageOptions p_gmo,
      int p_max, boolean p_browse) throws MQException {
      int o = p_gmo.options;
      Vector t_parts = new Vector();
      t_parts.add(p_found);
      MQMD t_md = new MQMD();
      StandinMessage.copyMD(p_found.m_md, t_md);
      byte[] t_data = p_found.m_data;
      if ((o & MQGMO_COMPLETE_MSG) != 0 && (t_md.messageFlags & (MQMF_SEGMENT | MQMF_LAST_SEGMENT)) != 0) {
         t_parts.clear();
         java.io.ByteArrayOutputStream t_all = new java.io.ByteArrayOutputStream();
         for (int i = 0; i < p_queue.m_messages.size(); i++) {
            StandinMessage t_part = (StandinMessage)p_queue.m_messages.get(i);
            if (t_part.isVisible() && grouped(t_part.m_md) && StandinMessage.sameId(t_part.m_md.groupId, t_md.groupId)
                && t_part.m_md.messageSequenceNumber == t_md.messageSequenceNumber) t_parts.add(t_part);
         }
         Collections.sort(t_parts, new Comparator() {
            public int compare(Object a, Object b) {
               return ((StandinMessage)a).m_md.offset - ((StandinMessage)b).m_md.offset;
            }
         });
         for (int i = 0; i < t_parts.size(); i++) t_all.write(((StandinMessage)t_parts.get(i)).m_data, 0, ((StandinMessage)t_parts.get(i)).m_data.length);
         t_data = t_all.toByteArray();
         t_md.messageFlags &= ~(MQMF_SEGMENT | MQMF_LAST_SEGMENT | MQMF_SEGMENTATION_ALLOWED);
         t_md.offset = 0;
         t_md.originalLength = t_data.length;
      }
      if ((o & MQGMO_CONVERT) != 0) t_data = convert(t_md, p_message, t_data);
      boolean t_truncated = p_max >= 0 && t_data.length > p_max;
      int t_length = t_truncated ? p_max : t_data.length;
      try {
         StandinMessage.copyMD(t_md, p_message);
         p_message.clearMessage();
         p_message.write(t_data, 0, t_length);
         p_message.seek(0);
         p_message.setTotalMessageLength(t_data.length);
      }
      catch (Exception e) {
         throw new MQException(MQCC_FAILED, MQRC_BUFFER_ERROR, this);
      }
      p_gmo.returnedLength = t_length;
      p_gmo.resolvedQueueName = p_queue.m_name;
      int f = t_md.messageFlags;
      p_gmo.groupStatus = (f & MQMF_LAST_MSG_IN_GROUP) != 0 ? MQGS_LAST_MSG_IN_GROUP : ((f & MQMF_MSG_IN_GROUP) != 0 ? MQGS_MSG_IN_GROUP : MQGS_NOT_IN_GROUP);
      p_gmo.segmentStatus = (f & MQMF_LAST_SEGMENT) != 0 ? MQSS_LAST_SEGMENT : ((f & MQMF_SEGMENT) != 0 ? MQSS_SEGMENT : MQSS_NOT_A_SEGMENT);
      p_gmo.segmentation = (f & MQMF_SEGMENTATION_ALLOWED) != 0 ? MQSEG_ALLOWED : MQSEG_INHIBITED;
      if (p_browse || t_truncated && (o & MQGMO_ACCEPT_TRUNCATED_MSG) == 0) m_cursor = p_found;
      if (t_truncated && (o & MQGMO_ACCEPT_TRUNCATED_MSG) == 0)
         throw new MQException(MQCC_WARNING, MQRC_TRUNCATED_MSG_FAILED, this);
      if (!p_browse) {
         boolean t_syncpoint = (o & MQGMO_SYNCPOINT) != 0 || (o & MQGMO_SYNCPOINT_IF_PERSISTENT) != 0 && p_found.isPersistent();
         for (int i = 0; i < t_parts.size(); i++) {
            StandinMessage t_part = (StandinMessage)t_parts.get(i);
            if (t_syncpoint) {
               t_part.m_getUow = m_mgr;
               m_mgr.m_uow.add(t_part);
            }
            else p_queue.m_messages.remove(t_part);
         }
         m_context = (openOptions & MQOO_SAVE_ALL_CONTEXT) != 0 ? t_md : null;
         if ((o & MQGMO_LOGICAL_ORDER) != 0)
            m_getGroupId = (t_md.messageFlags & (MQMF_MSG_IN_GROUP | MQMF_LAST_MSG_IN_GROUP)) == MQMF_MSG_IN_GROUP ? t_md.groupId : null;
      }
      if (t_truncated) throw new MQException(MQCC_WARNING, MQRC_TRUNCATED_MSG_ACCEPTED, this);
   }

   /** MQGMO_CONVERT: text (format MQSTR) to the CCSID the caller's MQMD asks for. */
   private byte[] convert(MQMD p_md, MQMessage p_request, byte[] p_data) {
      int t_to = p_request.characterSet;
      // Only MQSTR text is converted, and when conversion fails the data comes back unchanged with
      // no warning. MQ also converts its other built-in formats and reports MQRC_NOT_CONVERTED
      // when it cannot convert.
      if (!MQFMT_STRING.equals(p_md.format) || t_to == MQCCSI_Q_MGR || t_to == p_md.characterSet) return p_data;
      try {
         MQMessage t_from = new MQMessage();
         t_from.characterSet = p_md.characterSet;
         t_from.write(p_data);
         t_from.seek(0);
         String t_text = t_from.readStringOfByteLength(p_data.length);
         MQMessage t_into = new MQMessage();
         t_into.characterSet = t_to;
         t_into.writeString(t_text);
         t_into.seek(0);
         byte[] t_converted = new byte[t_into.getMessageLength()];
         t_into.readFully(t_converted);
         p_md.characterSet = t_to;
         return t_converted;
      }
      catch (Exception e) {
         return p_data;
      }
   }

   // ---------------------------------------------------------------- inquire / set

   private StandinQueue inquirable() throws MQException {
      StandinQueue t_queue = check(false);
      if ((openOptions & MQOO_INQUIRE) == 0) throw new MQException(MQCC_FAILED, MQRC_NOT_OPEN_FOR_INQUIRE, this);
      return t_queue;
   }

   private int inquireInt(int p_id) throws MQException {
      synchronized (m_qm) {
         int[] t_value = new int[1];
         StandinQMgr.inquire(inquirable(), new int[] { p_id }, t_value, new char[0]);
         return t_value[0];
      }
   }

   private void setAttribute(int p_id, int p_value) throws MQException {
      synchronized (m_qm) {
         StandinQueue t_queue = check(false);
         if ((openOptions & MQOO_SET) == 0) throw new MQException(MQCC_FAILED, MQRC_NOT_OPEN_FOR_SET, this);
         if (t_queue.attribute(p_id) == null) throw new MQException(MQCC_FAILED, MQRC_SELECTOR_ERROR, this);
         t_queue.set(p_id, p_value);
         m_qm.notifyAll();
      }
   }

   /** MQINQ on the opened queue (an alias answers with its own attributes). */
   public void inquire(int[] p_selectors, int[] p_intAttrs, char[] p_charAttrs) throws MQException {
      synchronized (m_qm) {
         StandinQMgr.inquire(inquirable(), p_selectors, p_intAttrs, p_charAttrs);
      }
   }

   public String getAttributeString(int p_selector, int p_length) throws MQException {
      synchronized (m_qm) {
         char[] t_chars = new char[StandinQMgr.lengthOf(p_selector)];
         StandinQMgr.inquire(inquirable(), new int[] { p_selector }, new int[0], t_chars);
         return new String(t_chars, 0, Math.min(p_length, t_chars.length));
      }
   }

   public String getDescription() throws MQException {
      return getAttributeString(MQCA_Q_DESC, MQ_Q_DESC_LENGTH);
   }

   public int getQueueType() throws MQException { return inquireInt(MQIA_Q_TYPE); }
   public int getCurrentDepth() throws MQException { return inquireInt(MQIA_CURRENT_Q_DEPTH); }
   public int getDefinitionType() throws MQException { return inquireInt(MQIA_DEFINITION_TYPE); }
   public int getMaximumDepth() throws MQException { return inquireInt(MQIA_MAX_Q_DEPTH); }
   public int getMaximumMessageLength() throws MQException { return inquireInt(MQIA_MAX_MSG_LENGTH); }
   public int getOpenInputCount() throws MQException { return inquireInt(MQIA_OPEN_INPUT_COUNT); }
   public int getOpenOutputCount() throws MQException { return inquireInt(MQIA_OPEN_OUTPUT_COUNT); }
   public int getShareability() throws MQException { return inquireInt(MQIA_SHAREABILITY); }
   public int getInhibitPut() throws MQException { return inquireInt(MQIA_INHIBIT_PUT); }
   public int getInhibitGet() throws MQException { return inquireInt(MQIA_INHIBIT_GET); }
   public void setInhibitPut(int p_value) throws MQException { setAttribute(MQIA_INHIBIT_PUT, p_value); }
   public void setInhibitGet(int p_value) throws MQException { setAttribute(MQIA_INHIBIT_GET, p_value); }
   public int getTriggerControl() throws MQException { return inquireInt(MQIA_TRIGGER_CONTROL); }
   public int getTriggerDepth() throws MQException { return inquireInt(MQIA_TRIGGER_DEPTH); }
   public int getTriggerType() throws MQException { return inquireInt(MQIA_TRIGGER_TYPE); }

   public GregorianCalendar getCreationDateTime() throws MQException {
      synchronized (m_qm) {
         StandinQueue t_queue = inquirable();
         try {
            Date t_date = new java.text.SimpleDateFormat("yyyy-MM-dd HH.mm.ss").parse(
               t_queue.getString(MQCA_CREATION_DATE) + " " + t_queue.getString(MQCA_CREATION_TIME));
            GregorianCalendar t_calendar = new GregorianCalendar();
            t_calendar.setTime(t_date);
            return t_calendar;
         }
         catch (java.text.ParseException e) {
            throw new MQException(MQCC_FAILED, MQRC_SELECTOR_ERROR, this);
         }
      }
   }

   public String toString() {
      return "MQQueue(" + name + ")";
   }
}
