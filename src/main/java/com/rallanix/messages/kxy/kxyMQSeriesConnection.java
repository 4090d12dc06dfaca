/*
 * Connects to one MQSeries queue manager, in local bindings or as a client described by the global
 * profile, and serves a session's queue requests on it. The constructor connects, inquires the
 * platform, CCSID and dead-letter queue, and picks the command sender m_command that every list,
 * display, create, delete and clear request goes through. accessQueue opens a queue on the shared
 * m_QMGR, records it in m_queues and wraps it as a kxyMQSeriesQueue. close then closes those
 * queues before disconnecting. Create, delete and clear must first pass checkAdministration.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <b>kxyMQSeriesConnection</b> is a connection to an MQSeries queue manager: in local bindings
 * by its name (Resource), or as a client when the request names one of the global profile's
 * ClientConnections. It lists, displays, creates, deletes and clears queues through the
 * command server (kxyPCFQueue, or kxyMVSCommand on z/OS) and opens them as kxyMQSeriesQueue.
 */
public class kxyMQSeriesConnection extends kxyConnection {
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMQSeriesConnection");

   /**
    * Copied from the server once per connection; checkAdministration refuses create, delete and
    * clear requests when it is false.
    */
   public boolean m_adminAuthorization;
   public int m_platform;
   public int m_CCSID;
   /**
    * 3 when the queue manager is taken as big-endian, 2 when little-endian; set once in the
    * constructor from the platform.
    */
   public int m_platformByteOrder;
   /**
    * Trimmed name of the queue manager's dead-letter queue; accessQueue marks a local queue of
    * exactly this name with DLQ Yes.
    */
   public String m_deadLetterQueue;
   public MQQueueManager m_QMGR;
   // sends the administration commands (PCF, or MQSC on z/OS)
   public kxyPCFQueue m_command;

   /**
    * Connects to the queue manager. Parameters: Session, Resource (queue manager name),
    * ClientConnection (name of a global profile's client connection), and for a client
    * connection UserId/Password when ClientConnectionCredentials allows them.
    */
   public kxyMQSeriesConnection(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
      try {
         m_session = (kxySession)p_parms.get("Session");
         // A missing Resource becomes the empty name; for a client connection setClientConnection
         // replaces it with the profile's Resource.
         m_name = p_parms.get("Resource") == null ? "" : (String)p_parms.get("Resource");
         m_adminAuthorization = kxyServer.m_adminAuthorization;
         Hashtable t_environment = new Hashtable();
         // Must run before the MQQueueManager is built, since it fills t_environment and
         // overwrites m_name with the profile's queue manager name.
         if (p_parms.get("ClientConnection") != null)
            setClientConnection((String)p_parms.get("ClientConnection"), p_parms, t_environment);
         else
            t_environment.put(MQConstants.TRANSPORT_PROPERTY, MQConstants.TRANSPORT_MQSERIES_BINDINGS);
         m_QMGR = new MQQueueManager(m_name, t_environment);

         // One inquire fetches the two integer attributes into t_values in selector order and the
         // dead-letter name into a blank-padded char array, which is trimmed below.
         int[] t_values = new int[2];
         char[] t_dlq = new char[MQConstants.MQ_Q_NAME_LENGTH];
         m_QMGR.inquire(new int[] { MQConstants.MQIA_PLATFORM, MQConstants.MQIA_CODED_CHAR_SET_ID,
            MQConstants.MQCA_DEAD_LETTER_Q_NAME }, t_values, t_dlq);
         m_platform = t_values[0];
         m_CCSID = t_values[1];
         m_deadLetterQueue = new String(t_dlq).trim();
         // z/OS and IBM i are taken as big-endian (3) and Windows as little-endian (2); any other
         // platform is assumed to share this JVM's native order.
         if (m_platform == MQConstants.MQPL_ZOS || m_platform == MQConstants.MQPL_OS400) m_platformByteOrder = 3;
         else if (m_platform == MQConstants.MQPL_WINDOWS_NT) m_platformByteOrder = 2;
         else m_platformByteOrder = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 3 : 2;
         // z/OS gets MQSC text commands through kxyMVSCommand; every other platform gets PCF
         // through kxyPCFQueue.
         m_command = m_platform == MQConstants.MQPL_ZOS ? new kxyMVSCommand(m_QMGR) : new kxyPCFQueue(m_QMGR);
         if (kxyServer.m_trace)
            kxyServer.m_stderr.println("Connected to <" + m_name + ">, platform " + m_platform + ", CCSID " + m_CCSID);
      }
      catch (Throwable t) {
         // Any failure, MQ exceptions included, is rethrown as a kxyException, so callers see one
         // exception type.
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
   }

   /**
    * Fills the MQ environment of a client connection from its global profile entry: Host
    * ("host" or "host(port)"), Resource, Channel and the Properties Port, CCSID, AccessList,
    * MQAdminUser, MQAdminPassword, SecurityExit ("library(entryPoint)"), SecurityExitUserData.
    */
   void setClientConnection(String p_client, Hashtable p_parms, Hashtable p_environment) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("setClientConnection");
      try {
         // Reads the global profile and looks up the ClientConnection whose Name equals p_client;
         // an unknown name fails with KXY_ERR_OBJ_NONE.
         KxmField t_connection = kxyXML.findField(new KxmMessage(kxySession.readXML(m_session.m_globalProfile, true)),
            "ClientConnections.ClientConnection", "Name", p_client);
         if (t_connection == null) throw kxyException.format("KXY_ERR_OBJ_NONE", p_client);
         Hashtable t_properties = new Hashtable();
         KxmField t_list = t_connection.getField("Properties.Property");
         // Properties becomes a name-to-value table; an empty Properties list leaves it empty and
         // a repeated name keeps its last value.
         for (int i = 0; !t_list.isEmpty() && i < t_list.getArrayLen(); i++)
            t_properties.put(t_list.at(i).getField("Name").getString(), t_list.at(i).getField("Value").getString());

         String t_access = (String)t_properties.get("AccessList");
         boolean t_listed = false;
         // AccessList entries are split on commas and spaces and compared with the session user
         // ignoring case; for example "ann, BOB" admits user bob.
         for (StringTokenizer st = new StringTokenizer(t_access == null ? "" : t_access, ", "); st.hasMoreTokens();)
            t_listed |= st.nextToken().equalsIgnoreCase(m_session.m_uid);
         // A user missing from the list is refused when the connection has an AccessList, or when
         // the server requires one and the connection has none; with neither, every user passes.
         if ((t_access != null || kxyServer.m_accessListRequired) && !t_listed) {
            // Built like an MQ failure so callers see completion code MQCC_FAILED and reason
            // MQRC_NOT_AUTHORIZED along with the message.
            kxyException t_exception = new kxyException(kxyException.getErrorMessage(MQConstants.MQRC_NOT_AUTHORIZED));
            t_exception.m_completionCode = "" + MQConstants.MQCC_FAILED;
            t_exception.m_reasonCode = "" + MQConstants.MQRC_NOT_AUTHORIZED;
            t_exception.m_errorMessage = t_exception.getMessage();
            throw t_exception;
         }

         String t_host = t_connection.getField("Host").getString().trim();
         int t_port = 1414;
         // Host "qm1(1415)" gives host qm1 and port 1415; a Host without parentheses keeps port
         // 1414.
         if (t_host.indexOf('(') != -1) {
            t_port = Integer.parseInt(t_host.substring(t_host.indexOf('(') + 1, t_host.indexOf(')')).trim());
            t_host = t_host.substring(0, t_host.indexOf('(')).trim();
         }
         // A Port property overrides both the default and a port given in Host; a non-numeric
         // value throws NumberFormatException, rethrown as kxyException.
         if (t_properties.get("Port") != null) t_port = Integer.parseInt(((String)t_properties.get("Port")).trim());
         // A client connection reaches the profile's Resource, not the request's.
         m_name = t_connection.getField("Resource").getString().trim();
         p_environment.put(MQConstants.TRANSPORT_PROPERTY, MQConstants.TRANSPORT_MQSERIES_CLIENT);
         p_environment.put(MQConstants.HOST_NAME_PROPERTY, t_host);
         p_environment.put(MQConstants.PORT_PROPERTY, new Integer(t_port));
         p_environment.put(MQConstants.CHANNEL_PROPERTY, t_connection.getField("Channel").getString().trim());
         // CCSID is put into the environment only when the property is given.
         if (t_properties.get("CCSID") != null)
            p_environment.put(MQConstants.CCSID_PROPERTY, new Integer(((String)t_properties.get("CCSID")).trim()));

         // the user's own credentials when allowed, else the connection's, else the user's id
         String t_user = (String)t_properties.get("MQAdminUser");
         String t_password = (String)t_properties.get("MQAdminPassword");
         // The request's UserId and Password replace the profile's MQAdminUser and MQAdminPassword
         // only when the server allows client credentials; the Password is taken even when it is
         // null.
         if (kxyServer.m_clientConnectionCredential && p_parms.get("UserId") != null) {
            t_user = (String)p_parms.get("UserId");
            t_password = (String)p_parms.get("Password");
         }
         else if (t_user == null && kxyServer.m_useClientId) {
            // Without a profile user, the session's user id is sent when the server says so, with
            // no password unless MQAdminPassword is set.
            t_user = m_session.m_uid;
         }
         // An absent user or password leaves its property unset rather than set to null.
         if (t_user != null) p_environment.put(MQConstants.USER_ID_PROPERTY, t_user);
         if (t_password != null) p_environment.put(MQConstants.PASSWORD_PROPERTY, t_password);

         String t_exit = (String)t_properties.get("SecurityExit");
         // The exit is installed only when the server reports MQ6; "lib(entry)" passes library lib
         // and entry point entry, and a value without "(" passes the whole value as library with a
         // null entry point.
         if (t_exit != null && kxyServer.m_isMQ6) {
            int k = t_exit.indexOf('(');
            p_environment.put(MQConstants.SECURITY_EXIT_PROPERTY, kxyMQ6.createMQExternalSecurityExit(
               k == -1 ? t_exit.trim() : t_exit.substring(0, k).trim(),
               k == -1 ? null : t_exit.substring(k + 1, t_exit.indexOf(')', k)).trim(),
               (String)t_properties.get("SecurityExitUserData")));
         }
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("setClientConnection");
   }

   /**
    * ListQueues: the queue names matching QName (all queues when absent).
    */
   public String[] getQueues(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("getQueues");
      String t_name = p_parms == null ? null : (String)p_parms.get("QName");
      // An absent QName, or no parameters at all, lists every queue through the generic name "*".
      String[] t_names = m_command.getQueues(t_name == null ? "*" : t_name);
      if (m_Ras1.isOn()) m_Ras1.ExitObject("getQueues", t_names);
      return t_names;
   }

   /**
    * DisplayQueue: the attributes of the queue QName (a generic name gives several).
    */
   public KxmMessage displayQueue(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("displayQueue");
      // A single QName and a repeated one both arrive here as a Vector of names.
      KxmMessage t_queues = m_command.displayQueues(getNames(p_parms));
      if (m_Ras1.isOn()) m_Ras1.ExitObject("displayQueue", t_queues);
      return t_queues;
   }

   /**
    * RefreshQueues: the attributes of each queue QName (one or several QName elements).
    */
   public KxmMessage refreshQueues(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("refreshQueues");
      // Same command as displayQueue; a repeated QName arrives as a Vector and is passed whole.
      KxmMessage t_queues = m_command.displayQueues(getNames(p_parms));
      if (m_Ras1.isOn()) m_Ras1.ExitObject("refreshQueues", t_queues);
      return t_queues;
   }

   /**
    * CreateQueue: QName, QType (QLOCAL when absent) and the attributes kxyPCFQueue names.
    */
   public void createQueue(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("createQueue");
      checkAdministration();
      String t_type = (String)p_parms.get("QType");
      // QType defaults to QLOCAL; all request parameters go along so m_command can pick the queue
      // attributes it knows.
      m_command.createQueue(getName(p_parms), t_type == null ? "QLOCAL" : t_type, p_parms);
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("createQueue");
   }

   /**
    * DeleteQueue: deletes the queue QName of type QType (inquired when absent), purging it.
    */
   public void deleteQueue(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("deleteQueue");
      checkAdministration();
      try {
         String t_name = getName(p_parms);
         String t_type = (String)p_parms.get("QType");
         // Without QType the type is read from the queue's displayed TYPE, which costs one more
         // command and fails if the queue does not exist.
         m_command.deleteQueue(t_name, t_type != null ? t_type : getQueue(t_name).getField("TYPE").getString());
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("deleteQueue");
   }

   /**
    * ClearQueue: removes every message of the queue QName.
    */
   public void clearQueue(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("clearQueue");
      checkAdministration();
      m_command.clearQueue(getName(p_parms));
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("clearQueue");
   }

   /**
    * AccessQueue: opens the queue QName (of QManagerName when given) with OpenOptions/Option
    * (names of kxyMQSeriesQueue.m_openOptions; browse, get, put and inquire when absent, put
    * alone for a remote queue) and Context, and returns it as a kxyMQSeriesQueue built from
    * the request's parameters plus Backend, MQQueue, MQType, TARGQ, TargetType and DLQ.
    */
   public kxyIQueue accessQueue(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("accessQueue");
      kxyMQSeriesQueue t_queue = null;
      MQQueue t_mqQueue = null;
      try {
         String t_name = getName(p_parms);
         String t_qmgr = (String)p_parms.get("QManagerName");
         String t_context = (String)p_parms.get("Context");
         // The queue is local when QManagerName is absent, blank or this queue manager's name;
         // only then are its attributes inquired.
         boolean t_local = t_qmgr == null || t_qmgr.trim().length() == 0 || t_qmgr.equals(m_name);
         // Works on a copy so the keys added below leave the caller's request unchanged.
         Hashtable t_properties = (Hashtable)p_parms.clone();

         // a queue of another queue manager is reached as a remote queue
         String t_type = "QREMOTE";
         if (t_local) {
            KxmField t_attributes = getQueue(t_name);
            t_type = t_attributes.getField("TYPE").getString();
            // For an alias, TARGQ and the target's type are recorded; a failure to display the
            // target is only traced and leaves TargetType unset.
            if (t_type.equals("QALIAS")) {
               String t_target = t_attributes.getField("TARGQ").getString().trim();
               t_properties.put("TARGQ", t_target);
               try {
                  t_properties.put("TargetType", getQueue(t_target).getField("TYPE").getString());
               }
               catch (Throwable t) {
                  kxyException.trace(t);
               }
            }
         }
         // Remote means a remote queue, a queue of another queue manager, or an alias whose target
         // is a remote queue; it decides the default open options.
         boolean t_remote = t_type.equals("QREMOTE") || "QREMOTE".equals(t_properties.get("TargetType"));

         int t_options = 0;
         // Option may be a single String or a Vector of names; each name is looked up in
         // kxyMQSeriesQueue.m_openOptions and OR-ed in, and an unknown one fails with
         // KXY_ERR_OPTION.
         Object t_list = p_parms.get("OpenOptions") instanceof Hashtable ? ((Hashtable)p_parms.get("OpenOptions")).get("Option") : null;
         if (t_list != null) {
            Vector t_names = t_list instanceof Vector ? (Vector)t_list : new Vector();
            if (t_list instanceof String) t_names.add(t_list);
            for (int i = 0; i < t_names.size(); i++) {
               Integer t_option = (Integer)kxyMQSeriesQueue.m_openOptions.get(t_names.get(i));
               if (t_option == null) throw kxyException.format("KXY_ERR_OPTION", "" + t_names.get(i));
               t_options |= t_option.intValue();
            }
         }
         else if (t_remote) {
            // Without OpenOptions a remote queue is opened for put only, since it cannot be
            // browsed or read.
            t_options = MQConstants.MQOO_OUTPUT;
         }
         else {
            // Otherwise the default is browse, get with the queue's default sharing, put and
            // inquire.
            t_options = MQConstants.MQOO_BROWSE | MQConstants.MQOO_INPUT_AS_Q_DEF | MQConstants.MQOO_OUTPUT | MQConstants.MQOO_INQUIRE;
         }
         // A Context naming a known open option adds it; any other Context value is still kept on
         // the queue but adds no option.
         if (t_context != null && kxyMQSeriesQueue.m_openOptions.get(t_context) != null)
            t_options |= ((Integer)kxyMQSeriesQueue.m_openOptions.get(t_context)).intValue();
         // UseUserId: the queue manager checks the logged-in user's authority
         if (kxyServer.m_useUID) t_options |= MQConstants.MQOO_ALTERNATE_USER_AUTHORITY;
         // The session user goes as alternate user only when that option is set, whether from
         // UseUserId or from the request's own options.
         String t_user = (t_options & MQConstants.MQOO_ALTERNATE_USER_AUTHORITY) != 0 ? m_session.m_uid : null;

         // The queue manager name is passed only for a non-local queue; a local one is opened by
         // name alone.
         t_mqQueue = m_QMGR.accessQueue(t_name, t_options, t_local ? null : t_qmgr, null, t_user);

         t_properties.put("Backend", this);
         t_properties.put("QName", t_name);
         t_properties.put("MQQueue", t_mqQueue);
         t_properties.put("MQType", t_type);
         // Both names are trimmed, so a local queue is flagged as the dead-letter queue only on an
         // exact match.
         t_properties.put("DLQ", t_local && t_name.equals(m_deadLetterQueue) ? "Yes" : "No");
         t_queue = new kxyMQSeriesQueue(t_properties);
         t_queue.m_openContext = t_context;
         // Recording the queue lets close() close it together with the connection.
         m_queues.add(t_queue);
      }
      catch (Throwable t) {
         // The raw MQQueue is closed only when no kxyMQSeriesQueue was built from it; a close
         // error is traced, so the original failure is what gets thrown.
         if (t_queue == null) close(t_mqQueue);
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitObject("accessQueue", t_queue);
      return t_queue;
   }

   /**
    * Closes the open queues and disconnects from the queue manager.
    */
   public void close() throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("close");
      // Queues are closed first, while the queue manager is still connected; a disconnect failure
      // is rethrown as kxyException.
      super.close();
      try {
         m_QMGR.disconnect();
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("close");
   }

   /**
    * The Queue element of the attributes of one queue.
    */
   KxmField getQueue(String p_name) throws kxyException {
      try {
         Vector t_names = new Vector();
         t_names.add(p_name);
         // Displays one name and returns the first Queue element, so for a generic name only the
         // first match comes back.
         return m_command.displayQueues(t_names).getField("Queue").at(0);
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
   }

   /**
    * Trimmed QName; a missing QName fails with KXY_ERR_NULL, and callers that accept a repeated
    * QName use getNames instead.
    */
   static String getName(Hashtable p_parms) throws kxyException {
      if (p_parms.get("QName") == null) throw kxyException.format("KXY_ERR_NULL");
      return ((String)p_parms.get("QName")).trim();
   }

   /**
    * The names of QName, a single element or a repeated one.
    */
   static Vector getNames(Hashtable p_parms) throws kxyException {
      // A Vector is returned as given with its names untrimmed; a single name goes through getName
      // and is trimmed.
      if (p_parms.get("QName") instanceof Vector) return (Vector)p_parms.get("QName");
      Vector t_names = new Vector();
      t_names.add(getName(p_parms));
      return t_names;
   }

   /**
    * Reads the flag copied at construction, so later server setting changes do not reach an open
    * connection.
    */
   void checkAdministration() throws kxyException {
      if (!m_adminAuthorization) throw kxyException.format("KXY_ERR_OPERATION");
   }

   /**
    * Ignores null and traces a close failure instead of throwing, so it can run inside error
    * paths.
    */
   static void close(MQQueue p_queue) {
      try {
         if (p_queue != null) p_queue.close();
      }
      catch (Throwable t) {
         kxyException.trace(t);
      }
   }
}
