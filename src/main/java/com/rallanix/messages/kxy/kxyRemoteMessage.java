/*
 * Wraps one message of a remote queue, which either comes from a Peek answer's table or is built
 * from a Write/Update request's parameters. set reads the other server's id, pending status and
 * length from that table, and can be called again on the same object when a later answer names the
 * same message. encodeXML hands the table back under this server's id, and updateControl gives a
 * replacing message the other server's id of the one it replaces.
 */
package com.rallanix.messages.kxy;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A message of a kxyRemoteQueue: it lives on the other server under m_otherId. It keeps the form
 * in which that server encoded it (m_table: ConnId, Header, Type, Status, Body or Hexa...) and, for
 * Write and Update, the request's parameters (m_request), which go there as they came.
 */
public class kxyRemoteMessage extends kxyMessage {
   public String m_otherId;          // The message id on the other server.
   public Hashtable m_table;         // The message as the other server encoded it.
   public Hashtable m_request;       // Write/Update: the request's parameters.

   public kxyRemoteMessage() {
   }

   /** A message of a Peek answer. */
   public kxyRemoteMessage(Hashtable p_table) {
      set(p_table);
   }

   void set(Hashtable p_table) {
      m_table = p_table;
      // The table's ConnId is the other server's id; this server's id is m_remoteId, set
      // elsewhere.
      m_otherId = (String)p_table.get("ConnId");
      String t_status = (String)p_table.get("Status");
      // A missing or blank status keeps the previous pending status, so re-setting a buffered
      // message does not clear a local mark.
      if (t_status != null && t_status.trim().length() > 0) m_pendingStatus = t_status.trim();
      try {
         // For example a Length of " 42 " sets both lengths to 42; a missing or non-numeric Length
         // leaves them as they were.
         m_length = m_originalLength = Integer.parseInt(((String)p_table.get("Length")).trim());
      } catch (Throwable t) {
      }
   }

   public kxyMessage copy(kxyIQueue p_queue) throws kxyException {
      kxyRemoteMessage t_copy = new kxyRemoteMessage();
      // The table and request are shared, not cloned; m_remoteId, m_pendingStatus and
      // m_originalLength are not carried over.
      t_copy.m_otherId = m_otherId;
      t_copy.m_table = m_table;
      t_copy.m_request = m_request;
      t_copy.m_length = m_length;
      return t_copy;
   }

   /** The other server's encoding, under this server's id. */
   public Vector encodeXML(boolean p_control, Vector p_columns, kxyQueue p_queue) throws kxyException {
      if (m_table == null) return null;
      // The clone keeps the stored table's ConnId as the other server's id; when m_remoteId is
      // null the output has no ConnId at all.
      Hashtable t_table = (Hashtable)m_table.clone();
      t_table.remove("ConnId");
      if (m_remoteId != null) t_table.put("ConnId", m_remoteId);
      Vector t_result = new Vector();
      t_result.add(t_table);
      return t_result;
   }

   /** An update goes to the other server on the message it replaces. */
   public void updateControl(kxyMessage p_message, String p_type, kxyQueue p_queue) throws kxyException {
      // Only the other server's id is taken over; p_type and p_queue are not consulted, and a
      // non-remote message changes nothing.
      if (p_message instanceof kxyRemoteMessage) m_otherId = ((kxyRemoteMessage)p_message).m_otherId;
   }
}
