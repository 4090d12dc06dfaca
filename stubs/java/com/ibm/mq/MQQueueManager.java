// STAND-IN for the IBM MQ class com.ibm.mq.MQQueueManager (not the IBM MQ product).
// No IBM MQ queue manager can run here, so this class (with com.ibm.mq.MQQueue) shadows the two
// classes of the real com.ibm.mq.allclient jar; every other MQ class is the real one.
// A connection is to an in-memory queue manager of this JVM (com.ibm.mq.standin.StandinQMgr),
// one of those named in the mqs.ini file of the environment variable KXY_MQS_INI.
// Only the members the project's code calls are written.
package com.ibm.mq;

import java.net.InetAddress;
import java.util.*;
import com.ibm.mq.standin.*;
import static com.ibm.mq.constants.MQConstants.*;

/**
 * A hostname that is not on this machine fails with MQRC_HOST_NOT_AVAILABLE in this stub, and the
 * channel and port properties are never read, whereas IBM MQ opens a client channel to the given
 * host and port.
 */
public class MQQueueManager extends MQManagedObject {
   public boolean isConnected;
   StandinQMgr m_qm;
   Vector m_uow = new Vector();        // StandinMessage put or got under syncpoint, not yet committed
   Vector m_handles = new Vector();    // open MQQueue objects
   String m_userId;
   String m_applName;

   /** Local bindings connection to the queue manager of that name (blank: the default one). */
   public MQQueueManager(String p_name) throws MQException {
      this(p_name, null);
   }

   /**
    * Connection with properties: with a "hostname", a client connection (the host must be this
    * machine; "userID" becomes the connection's user); without one, local bindings.
    */
   public MQQueueManager(String p_name, Hashtable p_properties) throws MQException {
      super();
      if (p_properties != null && p_properties.get(MQC.HOST_NAME_PROPERTY) != null) {
         String t_host = ((String)p_properties.get(MQC.HOST_NAME_PROPERTY)).trim();
         try {
            InetAddress t_address = InetAddress.getByName(t_host);
            if (!t_address.isLoopbackAddress() && !t_address.isAnyLocalAddress()
                && java.net.NetworkInterface.getByInetAddress(t_address) == null) throw new Exception(t_host);
         }
         catch (Exception e) {
            throw new MQException(MQCC_FAILED, MQRC_HOST_NOT_AVAILABLE, this);
         }
      }
      m_qm = StandinQMgr.connect(p_name);
      Object t_user = p_properties == null ? null : p_properties.get(MQC.USER_ID_PROPERTY);
      m_userId = t_user != null && ((String)t_user).trim().length() > 0 ? ((String)t_user).trim() : System.getProperty("user.name", "");
      if (m_userId.length() > MQ_USER_ID_LENGTH) m_userId = m_userId.substring(0, MQ_USER_ID_LENGTH);
      Object t_appl = p_properties == null ? null : p_properties.get(com.ibm.mq.constants.MQConstants.APPNAME_PROPERTY);
      m_applName = t_appl != null ? (String)t_appl : applicationName();
      name = m_qm.m_name;
      isConnected = true;
      connected = true;
      isOpen = true;
   }

   private static String applicationName() {
      String t_command = System.getProperty("sun.java.command", "java");
      String t_main = t_command.trim().split(" ")[0];
      return t_main.length() > MQ_PUT_APPL_NAME_LENGTH ? t_main.substring(t_main.length() - MQ_PUT_APPL_NAME_LENGTH) : t_main;
   }

   StandinQMgr qm() throws MQException {
      if (!isConnected) throw new MQException(MQCC_FAILED, MQRC_HCONN_ERROR, this);
      return m_qm;
   }

   public boolean isConnected() {
      return isConnected;
   }

   public boolean isOpen() {
      return isConnected;
   }

   public MQQueue accessQueue(String p_name, int p_options) throws MQException {
      return new MQQueue(this, p_name, p_options, null, null, null);
   }

   public MQQueue accessQueue(String p_name, int p_options, String p_qmName, String p_dynamicName, String p_altUserId)
      throws MQException {
      return new MQQueue(this, p_name, p_options, p_qmName, p_dynamicName, p_altUserId);
   }

   public void commit() throws MQException {
      StandinQMgr t_qm = qm();
      synchronized (t_qm) {
         t_qm.commit(m_uow, this);
      }
   }

   public void backout() throws MQException {
      StandinQMgr t_qm = qm();
      synchronized (t_qm) {
         t_qm.backout(m_uow, this);
      }
   }

   /** Closes the open queues, commits the unit of work and ends the connection. */
   public void disconnect() throws MQException {
      if (!isConnected) return;
      Vector t_handles = new Vector(m_handles);
      for (int i = 0; i < t_handles.size(); i++) {
         try {
            ((MQQueue)t_handles.get(i)).close();
         }
         catch (MQException e) { }
      }
      commit();
      isConnected = false;
      connected = false;
      isOpen = false;
   }

   public void close() throws MQException {
      disconnect();
   }

   public int getCharacterSet() throws MQException {
      return qm().m_ccsid;
   }

   public int getCommandLevel() throws MQException {
      qm();
      // This is a fixed value in this stub, whereas IBM MQ inquires the queue manager's
      // CommandLevel attribute.
      return MQCMDL_LEVEL_940;
   }

   public int getMaximumMessageLength() throws MQException {
      return qm().m_maxMsgLength;
   }

   public int getMaximumPriority() throws MQException {
      qm();
      // This is fixed at 9 in this stub, whereas IBM MQ inquires the MaxPriority attribute.
      return 9;
   }

   public int getSyncpointAvailability() throws MQException {
      qm();
      // This is always available in this stub, whereas IBM MQ inquires the SyncPoint attribute.
      return MQSP_AVAILABLE;
   }

   public String getCommandInputQueueName() throws MQException {
      return (String)qm().attribute(MQCA_COMMAND_INPUT_Q_NAME);
   }

   public boolean getDistributionListCapable() {
      return m_qm != null && !m_qm.m_zos;
   }

   public String getName() throws MQException {
      return qm().m_name;
   }

   public String getDescription() throws MQException {
      // This is always blanks in this stub, whereas IBM MQ returns the queue manager's description
      // attribute.
      return StandinQMgr.pad("", MQ_Q_MGR_DESC_LENGTH);
   }

   public String getAttributeString(int p_selector, int p_length) throws MQException {
      char[] t_chars = new char[StandinQMgr.lengthOf(p_selector)];
      StandinQMgr.inquire(qm(), new int[] { p_selector }, new int[0], t_chars);
      return new String(t_chars, 0, Math.min(p_length, t_chars.length));
   }

   /** MQINQ on the queue manager (MQIA_PLATFORM, MQIA_CODED_CHAR_SET_ID, MQCA_DEAD_LETTER_Q_NAME, ...). */
   public void inquire(int[] p_selectors, int[] p_intAttrs, char[] p_charAttrs) throws MQException {
      StandinQMgr.inquire(qm(), p_selectors, p_intAttrs, p_charAttrs);
   }

   public String toString() {
      return "MQQueueManager(" + name + ")";
   }
}
