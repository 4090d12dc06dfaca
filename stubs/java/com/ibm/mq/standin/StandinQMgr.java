// STAND-IN (not the IBM MQ product): the in-memory queue managers behind the stand-in
// com.ibm.mq.MQQueueManager / MQQueue. No IBM MQ queue manager can run here.
// The queue managers are those named in the mqs.ini file whose path is in the environment
// variable KXY_MQS_INI (Unix mqs.ini form: "QueueManager:" stanzas with Name=..., and
// Platform=ZOS for a queue manager that answers as z/OS does).
package com.ibm.mq.standin;

import java.io.*;
import java.util.*;
import com.ibm.mq.*;
import static com.ibm.mq.constants.MQConstants.*;

/**
 * One queue manager of the stand-in: its queues (by name) and its command server. It lives in the
 * JVM that connects to it (a static registry by name); every access locks it.
 */
public class StandinQMgr {
   /**
    * Builds each queue manager once per JVM from the mqs.ini entries and keeps its queues, id and
    * sequence counters. Its command server runs whenever a message put outside syncpoint is
    * stored, or a unit of work commits.
    */
   public static final String ADMIN_QUEUE = "SYSTEM.ADMIN.COMMAND.QUEUE";
   public static final String COMMAND_INPUT = "SYSTEM.COMMAND.INPUT";
   public static final String DEAD_LETTER_QUEUE = "SYSTEM.DEAD.LETTER.QUEUE";
   public static final String MODEL_QUEUE = "SYSTEM.DEFAULT.MODEL.QUEUE";

   private static Hashtable s_registry = new Hashtable();

   public String m_name;
   public boolean m_zos;
   public int m_platform;
   public int m_ccsid;
   public int m_maxMsgLength = 4194304;
   public TreeMap m_queues = new TreeMap();   // name -> StandinQueue
   private long m_seq;
   private long m_lastId;
   private boolean m_serving;

   private StandinQMgr(String p_name, boolean p_zos) {
      m_name = p_name;
      m_zos = p_zos;
      m_platform = p_zos ? MQPL_ZOS : MQPL_UNIX;
      m_ccsid = p_zos ? 500 : 819;
      if (p_zos) m_maxMsgLength = 104857600;
      define(ADMIN_QUEUE, MQQT_LOCAL).set(MQIA_MAX_Q_DEPTH, 3000);
      define(DEAD_LETTER_QUEUE, MQQT_LOCAL).set(MQCA_Q_DESC, "Dead-letter queue");
      define(MODEL_QUEUE, MQQT_MODEL);
      define("SYSTEM.DEFAULT.LOCAL.QUEUE", MQQT_LOCAL);
      define("SYSTEM.DEFAULT.ALIAS.QUEUE", MQQT_ALIAS);
      if (p_zos) {
         define(COMMAND_INPUT, MQQT_LOCAL);
         define("SYSTEM.COMMAND.REPLY.MODEL", MQQT_MODEL);
      }
   }

   public StandinQueue define(String p_name, int p_type) {
      StandinQueue t_queue = new StandinQueue(p_name, p_type);
      m_queues.put(p_name, t_queue);
      return t_queue;
   }

   public StandinQueue queue(String p_name) {
      return p_name == null ? null : (StandinQueue)m_queues.get(p_name.trim());
   }

   /**
    * The queue manager of that name in the mqs.ini of KXY_MQS_INI (a blank name: the default one,
    * else the first); MQRC 2058 if the file names no such queue manager.
    */
   public static StandinQMgr connect(String p_name) throws MQException {
      String t_path = System.getenv("KXY_MQS_INI");
      if (t_path == null || t_path.length() == 0) t_path = "/var/mqm/mqs.ini";
      Vector t_names = new Vector();
      Hashtable t_zos = new Hashtable();
      String t_default = null;
      try {
         BufferedReader t_reader = new BufferedReader(new FileReader(t_path));
         String t_line, t_stanza = "";
         String t_current = null;
         while ((t_line = t_reader.readLine()) != null) {
            t_line = t_line.trim();
            if (t_line.length() == 0 || t_line.startsWith("#") || t_line.startsWith(";")) continue;
            if (t_line.endsWith(":")) {
               t_stanza = t_line.substring(0, t_line.length() - 1).trim();
               t_current = null;
               continue;
            }
            int k = t_line.indexOf('=');
            if (k < 0) continue;
            String t_key = t_line.substring(0, k).trim(), t_value = t_line.substring(k + 1).trim();
            if (t_stanza.equalsIgnoreCase("QueueManager")) {
               if (t_key.equalsIgnoreCase("Name")) { t_current = t_value; t_names.add(t_value); }
               else if (t_key.equalsIgnoreCase("Platform") && t_current != null && t_value.equalsIgnoreCase("ZOS"))
                  t_zos.put(t_current, Boolean.TRUE);
            }
            else if (t_stanza.equalsIgnoreCase("DefaultQueueManager") && t_key.equalsIgnoreCase("Name"))
               t_default = t_value;
         }
         t_reader.close();
      }
      catch (IOException e) {
         throw new MQException(MQCC_FAILED, MQRC_Q_MGR_NOT_AVAILABLE, "StandinQMgr");
      }
      String t_name = p_name == null ? "" : p_name.trim();
      if (t_name.length() == 0) t_name = t_default != null ? t_default : (t_names.isEmpty() ? "" : (String)t_names.get(0));
      if (!t_names.contains(t_name)) throw new MQException(MQCC_FAILED, MQRC_Q_MGR_NAME_ERROR, "StandinQMgr");
      synchronized (s_registry) {
         StandinQMgr t_qm = (StandinQMgr)s_registry.get(t_name);
         if (t_qm == null) {
            t_qm = new StandinQMgr(t_name, t_zos.get(t_name) != null);
            s_registry.put(t_name, t_qm);
         }
         return t_qm;
      }
   }

   public synchronized long nextSeq() {
      return ++m_seq;
   }

   /** A new unique 24-byte identifier (message, correlation or group id). */
   public synchronized byte[] newId() {
      long t_id = Math.max(System.currentTimeMillis() * 1000, m_lastId + 1);
      m_lastId = t_id;
      String t_prefix = (m_zos ? "CSQ " : "AMQ ") + m_name + "            ";
      byte[] t_bytes = new byte[24];
      byte[] t_head = t_prefix.substring(0, 16).getBytes();
      System.arraycopy(t_head, 0, t_bytes, 0, 16);
      for (int i = 0; i < 8; i++) t_bytes[23 - i] = (byte)(t_id >>> (8 * i));
      return t_bytes;
   }

   /** A dynamic queue name from a DynamicQName ("PREFIX.*": the prefix and a unique part). */
   public String dynamicName(String p_pattern) {
      String t_pattern = p_pattern == null || p_pattern.trim().length() == 0 ? "AMQ.*" : p_pattern.trim();
      if (!t_pattern.endsWith("*")) return t_pattern;
      String t_name;
      do {
         String t_unique = Long.toHexString(System.nanoTime() ^ nextSeq()).toUpperCase();
         t_name = t_pattern.substring(0, t_pattern.length() - 1) + t_unique;
         if (t_name.length() > MQ_Q_NAME_LENGTH) t_name = t_name.substring(0, MQ_Q_NAME_LENGTH);
      } while (m_queues.containsKey(t_name));
      return t_name;
   }

   /** Adds a message to a local queue; a committed one on a command queue is served at once. */
   public void store(StandinQueue p_queue, StandinMessage p_message) {
      p_message.m_seq = nextSeq();
      p_queue.add(p_message);
      notifyAll();
      if (p_message.m_putUow == null) serveCommands();
   }

   /** Makes final the puts and gets of a connection's unit of work. */
   public void commit(Vector p_uow, Object p_owner) {
      for (int i = 0; i < p_uow.size(); i++) {
         StandinMessage t_message = (StandinMessage)p_uow.get(i);
         if (t_message.m_putUow == p_owner) t_message.m_putUow = null;
         if (t_message.m_getUow == p_owner) t_message.m_queue.m_messages.remove(t_message);
      }
      p_uow.clear();
      notifyAll();
      serveCommands();
   }

   /** Undoes the puts and gets of a connection's unit of work (a got message counts one more backout). */
   public void backout(Vector p_uow, Object p_owner) {
      for (int i = 0; i < p_uow.size(); i++) {
         StandinMessage t_message = (StandinMessage)p_uow.get(i);
         if (t_message.m_putUow == p_owner) t_message.m_queue.m_messages.remove(t_message);
         if (t_message.m_getUow == p_owner) {
            t_message.m_getUow = null;
            t_message.m_md.backoutCount++;
         }
      }
      p_uow.clear();
      notifyAll();
   }

   /** The command server: takes the committed requests off the command queues and answers them. */
   public void serveCommands() {
      if (m_serving) return;
      m_serving = true;
      try {
         String[] t_names = m_zos ? new String[] { ADMIN_QUEUE, COMMAND_INPUT } : new String[] { ADMIN_QUEUE };
         boolean t_more = true;
         while (t_more) {
            t_more = false;
            for (int n = 0; n < t_names.length; n++) {
               StandinQueue t_queue = queue(t_names[n]);
               if (t_queue == null || t_queue.getInt(MQIA_INHIBIT_GET) == MQQA_GET_INHIBITED) continue;
               for (int i = 0; i < t_queue.m_messages.size(); i++) {
                  StandinMessage t_request = (StandinMessage)t_queue.m_messages.get(i);
                  if (!t_request.isVisible()) continue;
                  t_queue.m_messages.remove(i);
                  new StandinCommands(this, t_request).run();
                  t_more = true;
                  break;
               }
            }
         }
      }
      finally {
         m_serving = false;
      }
   }

   /** Does a (generic, with *) queue name match a queue's name? */
   public static boolean matches(String p_generic, String p_name) {
      String t_generic = p_generic.trim();
      int k = t_generic.indexOf('*');
      if (k < 0) return t_generic.equals(p_name);
      if (!p_name.startsWith(t_generic.substring(0, k))) return false;
      String t_rest = t_generic.substring(k + 1);
      if (t_rest.length() == 0) return true;
      for (int i = k; i <= p_name.length(); i++)
         if (matches(t_rest, p_name.substring(i))) return true;
      return false;
   }

   /** The length MQ gives a character attribute (names 48, descriptions and trigger data 64, dates 12, times 8). */
   public static int lengthOf(int p_id) {
      switch (p_id) {
         case MQCA_Q_DESC: case MQCA_Q_MGR_DESC: case MQCA_TRIGGER_DATA: return 64;
         case MQCA_CREATION_DATE: case MQCA_ALTERATION_DATE: return 12;
         case MQCA_CREATION_TIME: case MQCA_ALTERATION_TIME: return 8;
         default: return 48;
      }
   }

   public static String pad(String p_value, int p_length) {
      StringBuffer t_buffer = new StringBuffer(p_value == null ? "" : p_value);
      while (t_buffer.length() < p_length) t_buffer.append(' ');
      return t_buffer.length() > p_length ? t_buffer.substring(0, p_length) : t_buffer.toString();
   }

   /** A queue manager attribute (MQIA_* / MQCA_*), or null if it has none of that selector. */
   public Object attribute(int p_id) {
      switch (p_id) {
         case MQCA_Q_MGR_NAME: return m_name;
         // The description here is always empty, whereas a real queue manager returns its
         // configured DESCR attribute.
         case MQCA_Q_MGR_DESC: return "";
         case MQCA_DEAD_LETTER_Q_NAME: return DEAD_LETTER_QUEUE;
         case MQCA_COMMAND_INPUT_Q_NAME: return m_zos ? COMMAND_INPUT : ADMIN_QUEUE;
         // The identifier here always ends in the same fixed suffix, whereas a real queue
         // manager's identifier ends in the date and time it was created.
         case MQCA_Q_MGR_IDENTIFIER: return m_name + "_0000000000000001";
         case MQIA_PLATFORM: return new Integer(m_platform);
         case MQIA_CODED_CHAR_SET_ID: return new Integer(m_ccsid);
         // The level here is always 940, whereas a real queue manager reports the command level of
         // its installed release.
         case MQIA_COMMAND_LEVEL: return new Integer(MQCMDL_LEVEL_940);
         case MQIA_MAX_MSG_LENGTH: return new Integer(m_maxMsgLength);
         case MQIA_MAX_PRIORITY: return new Integer(9);
         case MQIA_SYNCPOINT: return new Integer(MQSP_AVAILABLE);
         case MQIA_MAX_HANDLES: return new Integer(256);
         case MQIA_DIST_LISTS: return new Integer(m_zos ? MQDL_NOT_SUPPORTED : MQDL_SUPPORTED);
         default: return null;
      }
   }

   public static final int[] QMGR_ATTRIBUTES = { MQCA_Q_MGR_NAME, MQCA_Q_MGR_DESC, MQCA_DEAD_LETTER_Q_NAME,
      MQCA_COMMAND_INPUT_Q_NAME, MQCA_Q_MGR_IDENTIFIER, MQIA_PLATFORM, MQIA_CODED_CHAR_SET_ID, MQIA_COMMAND_LEVEL,
      MQIA_MAX_MSG_LENGTH, MQIA_MAX_PRIORITY, MQIA_SYNCPOINT, MQIA_MAX_HANDLES, MQIA_DIST_LISTS };

   /** MQINQ over an attribute source: integers into p_ints, characters (at MQ lengths) into p_chars. */
   public static void inquire(Object p_source, int[] p_selectors, int[] p_ints, char[] p_chars) throws MQException {
      int t_int = 0, t_char = 0;
      for (int i = 0; i < p_selectors.length; i++) {
         int t_id = p_selectors[i];
         Object t_value = p_source instanceof StandinQueue ? ((StandinQueue)p_source).attribute(t_id) : ((StandinQMgr)p_source).attribute(t_id);
         if (t_value == null) throw new MQException(MQCC_FAILED, MQRC_SELECTOR_ERROR, p_source);
         if (t_value instanceof Integer) {
            // An integer array that is too short fails here with MQRC_INT_ATTR_COUNT_ERROR. In the
            // MQI, too small an IntAttrCount instead gives the warning
            // MQRC_INT_ATTR_COUNT_TOO_SMALL, and the attributes that fit are still returned.
            if (p_ints == null || t_int >= p_ints.length) throw new MQException(MQCC_FAILED, MQRC_INT_ATTR_COUNT_ERROR, p_source);
            p_ints[t_int++] = ((Integer)t_value).intValue();
         }
         else {
            String t_text = pad((String)t_value, lengthOf(t_id));
            // A character area that is too short fails here. In the MQI, the same case gives the
            // warning MQRC_CHAR_ATTRS_TOO_SHORT, and the attributes that fit are still returned.
            if (p_chars == null || t_char + t_text.length() > p_chars.length)
               throw new MQException(MQCC_FAILED, MQRC_CHAR_ATTR_LENGTH_ERROR, p_source);
            t_text.getChars(0, t_text.length(), p_chars, t_char);
            t_char += t_text.length();
         }
      }
   }
}
