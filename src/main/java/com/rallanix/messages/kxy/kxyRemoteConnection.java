/*
 * Opens a connection on the other server through the session's client, keeps the id it answers
 * with, and then forwards each connection command there as a single request carrying that id. The
 * static send is shared with kxyRemoteQueue: it wraps the parameters as the one request parameter
 * and turns a failed answer into its kxyException. accessQueue builds a kxyRemoteQueue from the
 * answer and registers it in m_queues. The constructor must succeed before any other call, since
 * every later request routes by m_otherId.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A connection that a remote session opened on the other server (kxyClient): every command goes
 * there as the same request, on the connection id that server gave, and its answer comes back.
 * Queues accessed through it are kxyRemoteQueues.
 */
public abstract class kxyRemoteConnection extends kxyConnection {
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyRemoteConnection");

   public String m_otherId;   // The connection id on the other server.
   public String m_adminAuthorization;   // The other server's administration flag of a MQSeries connection.

   public kxyRemoteConnection(kxySession p_session, Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);

      try {
         m_session = p_session;
         m_name = (String)p_parms.get("Resource");
         // The id is empty because no connection exists yet on the other server; the answer's
         // result is the id used from then on.
         kxyXML x = send(m_session.m_client, "", "CreateConnection", p_parms);
         KxmField t_body = x.m_response.getField("Body");

         m_otherId = (String)x.m_result;
         // The second body field is optional; without it m_adminAuthorization stays null.
         if (t_body.getNumOfFields() > 1) m_adminAuthorization = t_body.getField(1).getString().trim();
      } catch (Throwable t) {
         // Any failure, including a cast of an unexpected answer, leaves as a kxyException, so
         // callers catch one type.
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
   }

   /** The request to the other server; its exception when it fails. */
   static kxyXML send(kxyClient p_client, String p_id, String p_operation, Object p_parms) throws kxyException {
      Vector t_params = new Vector();
      // A null parameter set becomes an empty Hashtable, so the other server always receives
      // exactly one parameter.
      t_params.add(p_parms == null ? new Hashtable() : p_parms);
      kxyXML x = (kxyXML)p_client.execute(p_id, p_operation, t_params);
      // A failed answer never returns: its m_error becomes the exception, so callers may read
      // m_result and m_response without checking m_status.
      if (!x.m_status) throw kxyException.fill(x.m_error);
      return x;
   }

   kxyXML send(String p_operation, Hashtable p_parms) throws kxyException {
      return send(m_session.m_client, m_otherId, p_operation, p_parms);
   }

   /** A List payload of Strings as an array. */
   static String[] strings(Object p_list) {
      // Any non-Vector result, null included, gives an empty array rather than an exception.
      Vector t_list = p_list instanceof Vector ? (Vector)p_list : new Vector();
      return (String[])t_list.toArray(new String[t_list.size()]);
   }

   /** The unload files of the user on the other server. */
   public String[] getFiles() throws kxyException {
      return strings(send("ListMessageFiles", new Hashtable()).m_result);
   }

   public String[] getQueues(Hashtable p_parms) throws kxyException {
      return strings(send("ListQueues", p_parms).m_result);
   }

   public KxmMessage displayQueue(Hashtable p_parms) throws kxyException {
      return (KxmMessage)send("DisplayQueue", p_parms).m_result;
   }

   public KxmMessage refreshQueues(Hashtable p_parms) throws kxyException {
      return (KxmMessage)send("RefreshQueues", p_parms).m_result;
   }

   public void deleteQueue(Hashtable p_parms) throws kxyException {
      send("DeleteQueue", p_parms);
   }

   public void clearQueue(Hashtable p_parms) throws kxyException {
      send("ClearQueue", p_parms);
   }

   public void createQueue(Hashtable p_parms) throws kxyException {
      send("CreateQueue", p_parms);
   }

   /** Opens the queue on the other server; the answer's id and DLQ flag go to the kxyRemoteQueue. */
   public kxyIQueue accessQueue(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("accessQueue");

      kxyRemoteQueue t_queue;

      try {
         kxyXML x = send("AccessQueue", p_parms);
         KxmField t_body = x.m_response.getField("Body");

         // Cloned so the caller's parameters are not changed by the Backend, RemoteId and DLQ
         // entries added for the queue.
         Hashtable t_properties = (Hashtable)p_parms.clone();
         t_properties.put("Backend", this);
         t_properties.put("RemoteId", x.m_result);
         // Without a second body field the queue is taken as not a dead-letter queue.
         t_properties.put("DLQ", t_body.getNumOfFields() > 1 ? t_body.getField(1).getString().trim() : "No");

         t_queue = new kxyRemoteQueue(t_properties);
         // Registered only after construction succeeded, so a failed open leaves nothing in
         // m_queues.
         m_queues.add(t_queue);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("accessQueue", t_queue);
      return t_queue;
   }

   /** Closes the open queues, unregisters the connection and closes it on the other server. */
   public void close() throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("close");

      try {
         // The local close runs first; if it throws, CloseBackend is never sent and the connection
         // stays open on the other server.
         super.close();
         send("CloseBackend", new Hashtable());
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitVoid("close");
   }
}
