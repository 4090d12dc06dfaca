// STAND-IN (not the IBM MQ product): one message kept in memory by the stand-in queue manager
// (see com.ibm.mq.MQQueueManager). No IBM MQ queue manager can run here.
package com.ibm.mq.standin;

import java.util.*;
import com.ibm.mq.*;
import static com.ibm.mq.constants.MQConstants.*;

/**
 * A message on a stand-in queue: its MQMD, its data, its place in the queue's order and the unit
 * of work (a connection) that has put it or got it under syncpoint and not yet committed.
 */
public class StandinMessage {
   /**
    * Holds one in-memory message, with helpers that copy MQMD fields between descriptors and move
    * the data between it and an MQMessage. A message counts as visible only while no uncommitted
    * put or get of a connection holds it.
    */
   public MQMD m_md = new MQMD();
   public byte[] m_data;
   public long m_seq;
   public StandinQueue m_queue;
   public Object m_putUow;     // connection that put it under syncpoint (not yet committed)
   public Object m_getUow;     // connection that got it under syncpoint (not yet committed)

   public boolean isVisible() {
      return m_putUow == null && m_getUow == null;
   }

   public boolean isPersistent() {
      return m_md.persistence == MQPER_PERSISTENT;
   }

   /** Copies every MQMD field of p_from into p_to (arrays and calendar copied). */
   public static void copyMD(MQMD p_from, MQMD p_to) {
      try {
         if (p_to.getVersion() < p_from.getVersion()) p_to.setVersion(p_from.getVersion());
      }
      catch (MQException e) { }
      p_to.report = p_from.report;
      p_to.messageType = p_from.messageType;
      p_to.expiry = p_from.expiry;
      p_to.feedback = p_from.feedback;
      p_to.encoding = p_from.encoding;
      p_to.characterSet = p_from.characterSet;
      p_to.format = p_from.format;
      p_to.priority = p_from.priority;
      p_to.persistence = p_from.persistence;
      p_to.messageId = copy(p_from.messageId, MQ_MSG_ID_LENGTH);
      p_to.correlationId = copy(p_from.correlationId, MQ_CORREL_ID_LENGTH);
      p_to.backoutCount = p_from.backoutCount;
      p_to.replyToQueueName = p_from.replyToQueueName;
      p_to.replyToQueueManagerName = p_from.replyToQueueManagerName;
      copyContext(p_from, p_to, true, true);
      p_to.groupId = copy(p_from.groupId, MQ_GROUP_ID_LENGTH);
      p_to.messageSequenceNumber = p_from.messageSequenceNumber;
      p_to.offset = p_from.offset;
      p_to.messageFlags = p_from.messageFlags;
      p_to.originalLength = p_from.originalLength;
   }

   /** Copies the identity and/or origin context fields. */
   public static void copyContext(MQMD p_from, MQMD p_to, boolean p_identity, boolean p_origin) {
      if (p_identity) {
         p_to.userId = p_from.userId;
         p_to.accountingToken = copy(p_from.accountingToken, MQ_ACCOUNTING_TOKEN_LENGTH);
         p_to.applicationIdData = p_from.applicationIdData;
      }
      if (p_origin) {
         p_to.putApplicationType = p_from.putApplicationType;
         p_to.putApplicationName = p_from.putApplicationName;
         p_to.putDateTime = p_from.putDateTime == null ? null : (GregorianCalendar)p_from.putDateTime.clone();
         p_to.applicationOriginData = p_from.applicationOriginData;
      }
   }

   /** A copy of p_bytes at the length of its MQMD field (padded with zeros or cut). */
   public static byte[] copy(byte[] p_bytes, int p_length) {
      byte[] t_copy = new byte[p_length];
      if (p_bytes != null) System.arraycopy(p_bytes, 0, t_copy, 0, Math.min(p_length, p_bytes.length));
      return t_copy;
   }

   public static boolean isNone(byte[] p_id) {
      if (p_id == null) return true;
      for (int i = 0; i < p_id.length; i++) if (p_id[i] != 0) return false;
      return true;
   }

   public static boolean sameId(byte[] p_a, byte[] p_b) {
      return Arrays.equals(copy(p_a, 24), copy(p_b, 24));
   }

   /** A new MQMessage holding this message's MQMD and data, positioned at the start of the data. */
   public MQMessage toMQMessage() throws Exception {
      MQMessage t_message = new MQMessage();
      copyMD(m_md, t_message);
      t_message.write(m_data);
      t_message.seek(0);
      return t_message;
   }

   /** A stored copy of an MQMessage (MQMD and all its data; the message's position is kept). */
   public static StandinMessage fromMQMessage(MQMessage p_message) throws Exception {
      StandinMessage t_stored = new StandinMessage();
      copyMD(p_message, t_stored.m_md);
      int t_position = p_message.getDataOffset();
      p_message.seek(0);
      t_stored.m_data = new byte[p_message.getMessageLength()];
      p_message.readFully(t_stored.m_data);
      p_message.seek(t_position);
      return t_stored;
   }
}
