// STAND-IN (not the IBM MQ product): one queue of the stand-in queue manager, kept in memory
// (see com.ibm.mq.MQQueueManager). No IBM MQ queue manager can run here.
package com.ibm.mq.standin;

import java.text.SimpleDateFormat;
import java.util.*;
import static com.ibm.mq.constants.MQConstants.*;

/**
 * A queue definition (local, model, alias or remote) with its attributes, keyed by the MQ
 * selector (MQCA_* / MQIA_*), and for a local queue its messages in delivery order.
 */
public class StandinQueue {
   public String m_name;
   public int m_type;
   public Hashtable m_attrs = new Hashtable();         // Integer selector -> Integer or String
   /**
    * Messages are held only in this in-memory Vector, so even persistent ones are lost when the
    * process ends, unlike an IBM MQ queue manager, which keeps persistent messages across a
    * restart.
    */
   public Vector m_messages = new Vector();            // StandinMessage, in delivery order
   public int m_openInput, m_openOutput, m_openOther;  // open handles
   public boolean m_exclusive;                         // opened for exclusive input
   public boolean m_temporary;                         // temporary dynamic: deleted on close

   public StandinQueue(String p_name, int p_type) {
      m_name = p_name;
      m_type = p_type;
      String t_date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
      String t_time = new SimpleDateFormat("HH.mm.ss").format(new Date());
      set(MQCA_Q_NAME, p_name);
      set(MQIA_Q_TYPE, p_type);
      set(MQCA_Q_DESC, "");
      set(MQCA_CREATION_DATE, t_date);
      set(MQCA_CREATION_TIME, t_time);
      set(MQCA_ALTERATION_DATE, t_date);
      set(MQCA_ALTERATION_TIME, t_time);
      set(MQIA_INHIBIT_PUT, MQQA_PUT_ALLOWED);
      set(MQIA_DEF_PRIORITY, 0);
      set(MQIA_DEF_PERSISTENCE, MQPER_NOT_PERSISTENT);
      set(MQIA_DEF_BIND, MQBND_BIND_ON_OPEN);
      set(MQCA_CLUSTER_NAME, "");
      set(MQCA_CLUSTER_NAMELIST, "");
      if (p_type != MQQT_MODEL) set(MQIA_SCOPE, MQSCO_Q_MGR);
      if (p_type == MQQT_LOCAL || p_type == MQQT_MODEL) {
         set(MQIA_INHIBIT_GET, MQQA_GET_ALLOWED);
         set(MQIA_MAX_Q_DEPTH, 5000);
         set(MQIA_MAX_MSG_LENGTH, 4194304);
         set(MQIA_DEF_INPUT_OPEN_OPTION, MQOO_INPUT_SHARED);
         set(MQIA_SHAREABILITY, MQQA_SHAREABLE);
         set(MQIA_MSG_DELIVERY_SEQUENCE, MQMDS_PRIORITY);
         set(MQIA_HARDEN_GET_BACKOUT, MQQA_BACKOUT_HARDENED);
         set(MQIA_RETENTION_INTERVAL, 999999999);
         set(MQIA_DEFINITION_TYPE, p_type == MQQT_MODEL ? MQQDT_TEMPORARY_DYNAMIC : MQQDT_PREDEFINED);
         set(MQIA_USAGE, MQUS_NORMAL);
         set(MQIA_BACKOUT_THRESHOLD, 0);
         set(MQCA_BACKOUT_REQ_Q_NAME, "");
         set(MQIA_TRIGGER_CONTROL, MQTC_OFF);
         set(MQIA_TRIGGER_TYPE, MQTT_FIRST);
         set(MQIA_TRIGGER_MSG_PRIORITY, 0);
         set(MQIA_TRIGGER_DEPTH, 1);
         set(MQCA_TRIGGER_DATA, "");
         set(MQCA_PROCESS_NAME, "");
         set(MQCA_INITIATION_Q_NAME, "");
         set(MQIA_DIST_LISTS, MQDL_NOT_SUPPORTED);
         set(MQIA_Q_DEPTH_HIGH_LIMIT, 80);
         set(MQIA_Q_DEPTH_LOW_LIMIT, 20);
         set(MQIA_Q_DEPTH_MAX_EVENT, MQEVR_ENABLED);
         set(MQIA_Q_DEPTH_HIGH_EVENT, MQEVR_DISABLED);
         set(MQIA_Q_DEPTH_LOW_EVENT, MQEVR_DISABLED);
         set(MQIA_Q_SERVICE_INTERVAL, 999999999);
         set(MQIA_Q_SERVICE_INTERVAL_EVENT, MQQSIE_NONE);
         set(MQIA_NPM_CLASS, MQNPM_CLASS_NORMAL);
      }
      if (p_type == MQQT_ALIAS) {
         set(MQCA_BASE_Q_NAME, "");
         set(MQIA_BASE_TYPE, MQOT_Q);
         set(MQIA_INHIBIT_GET, MQQA_GET_ALLOWED);
      }
      if (p_type == MQQT_REMOTE) {
         set(MQCA_REMOTE_Q_NAME, "");
         set(MQCA_REMOTE_Q_MGR_NAME, "");
         set(MQCA_XMIT_Q_NAME, "");
      }
   }

   public void set(int p_id, int p_value) {
      m_attrs.put(new Integer(p_id), new Integer(p_value));
   }

   public void set(int p_id, String p_value) {
      m_attrs.put(new Integer(p_id), p_value);
   }

   /** The attribute's value (Integer or String), with the live counts of a local queue; null if the queue has none. */
   public Object attribute(int p_id) {
      if (m_type == MQQT_LOCAL) {
         if (p_id == MQIA_CURRENT_Q_DEPTH) return new Integer(depth());
         if (p_id == MQIA_OPEN_INPUT_COUNT) return new Integer(m_openInput);
         if (p_id == MQIA_OPEN_OUTPUT_COUNT) return new Integer(m_openOutput);
      }
      return m_attrs.get(new Integer(p_id));
   }

   /** The selectors of the attributes this queue has, in the order a display gives them. */
   public int[] selectors() {
      Vector t_ids = new Vector(new TreeSet(m_attrs.keySet()));
      if (m_type == MQQT_LOCAL) {
         t_ids.add(new Integer(MQIA_CURRENT_Q_DEPTH));
         t_ids.add(new Integer(MQIA_OPEN_INPUT_COUNT));
         t_ids.add(new Integer(MQIA_OPEN_OUTPUT_COUNT));
      }
      int[] t_result = new int[t_ids.size()];
      for (int i = 0; i < t_result.length; i++) t_result[i] = ((Integer)t_ids.get(i)).intValue();
      return t_result;
   }

   public int getInt(int p_id) {
      Object t_value = attribute(p_id);
      return t_value instanceof Integer ? ((Integer)t_value).intValue() : 0;
   }

   public String getString(int p_id) {
      Object t_value = attribute(p_id);
      return t_value instanceof String ? (String)t_value : "";
   }

   /** CURDEPTH: the messages on the queue, with the ones put and not yet committed, without the ones got and not yet committed. */
   public int depth() {
      int t_count = 0;
      for (int i = 0; i < m_messages.size(); i++)
         if (((StandinMessage)m_messages.get(i)).m_getUow == null) t_count++;
      return t_count;
   }

   public boolean hasUncommitted() {
      for (int i = 0; i < m_messages.size(); i++)
         if (!((StandinMessage)m_messages.get(i)).isVisible()) return true;
      return false;
   }

   public boolean isOpen() {
      return m_openInput + m_openOutput + m_openOther > 0;
   }

   /** Delivery order: priority (highest first) unless MSGDLVSQ is FIFO, then arrival. */
   public int compare(StandinMessage p_a, StandinMessage p_b) {
      if (getInt(MQIA_MSG_DELIVERY_SEQUENCE) == MQMDS_PRIORITY && p_a.m_md.priority != p_b.m_md.priority)
         return p_b.m_md.priority - p_a.m_md.priority;
      return p_a.m_seq < p_b.m_seq ? -1 : (p_a.m_seq == p_b.m_seq ? 0 : 1);
   }

   /** Adds a message at its place in the delivery order. */
   public void add(StandinMessage p_message) {
      p_message.m_queue = this;
      int i = m_messages.size();
      while (i > 0 && compare((StandinMessage)m_messages.get(i - 1), p_message) > 0) i--;
      m_messages.insertElementAt(p_message, i);
   }

   /** Creates the attributes of a new queue like a model (a dynamic queue) or a replaced definition. */
   public void copyAttributes(StandinQueue p_from) {
      for (Enumeration e = p_from.m_attrs.keys(); e.hasMoreElements();) {
         Object t_key = e.nextElement();
         int t_id = ((Integer)t_key).intValue();
         if (t_id == MQCA_Q_NAME || t_id == MQIA_Q_TYPE || t_id == MQCA_CREATION_DATE || t_id == MQCA_CREATION_TIME) continue;
         if (m_attrs.containsKey(t_key)) m_attrs.put(t_key, p_from.m_attrs.get(t_key));
      }
   }
}
