/*
 * Forwards every queue command to the queue the other server opened, through the connection's
 * client and under m_otherId. forOther turns this server's parameters into the other server's
 * form, replacing message objects by their ids there. Peek, Refresh and Paste answers go through
 * tables and merge, which reuse buffered objects of the same other id so their ids here survive.
 * Read, Cut and a deleting Unload call delete on the messages afterwards, while Write and Update
 * place the message in the buffer through addMsgInBuffer.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A queue that a kxyRemoteConnection opened on the other server (under m_otherId). Each command
 * goes there as the same request; messages are named there by their ids on that server
 * (kxyRemoteMessage.m_otherId), here by this server's (m_remoteId). The buffer (m_peekedMessages)
 * follows the other server's, so that the RPC backend finds and forgets this server's ids.
 */
public class kxyRemoteQueue extends kxyQueue {
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyRemoteQueue");

   public String m_otherId;   // The queue id on the other server.

   public kxyRemoteQueue(Hashtable p_properties) throws kxyException {
      super(p_properties);
      // RemoteId is the result accessQueue got from the other server's AccessQueue answer.
      m_otherId = (String)p_properties.get("RemoteId");
   }

   kxyXML send(String p_operation, Hashtable p_parms) throws kxyException {
      // The queue shares its connection's client but names itself by its own id on the other
      // server.
      return kxyRemoteConnection.send(m_backend.m_session.m_client, m_otherId, p_operation, p_parms);
   }

   static int completion(kxyXML x) throws Exception {
      // Header.Completion holds the count of messages handled; a missing or non-numeric value
      // throws, which the callers wrap.
      return Integer.parseInt(x.m_response.getField("Header.Completion").getString().trim());
   }

   /** The other server's ids of messages: one String, or a Vector of them. */
   static Object ids(kxyMessage[] p_messages) {
      Vector t_ids = new Vector();
      // The cast means every message passed here must be a kxyRemoteMessage, or a
      // ClassCastException follows.
      for (int i = 0; i < p_messages.length; i++) t_ids.add(((kxyRemoteMessage)p_messages[i]).m_otherId);
      return t_ids.size() == 1 ? t_ids.get(0) : t_ids;
   }

   /** The parameters as the other server reads them: messages by its ids, nothing of this server's. */
   static Hashtable forOther(Hashtable p_parms) {
      Hashtable t_parms = new Hashtable();
      // For example {Mode: "Full", Message: m, Count: an Integer} becomes {Mode: "Full", Message:
      // m's other id}: values of any type not listed are dropped.
      for (Enumeration e = p_parms.keys(); e.hasMoreElements();) {
         Object t_key = e.nextElement();
         Object t_value = p_parms.get(t_key);
         if (t_value instanceof kxyRemoteMessage) {
            t_parms.put(t_key, ((kxyRemoteMessage)t_value).m_otherId);
         } else if (t_value instanceof kxyMessage[]) {
            Hashtable t_messages = new Hashtable();
            t_messages.put("ConnId", ids((kxyMessage[])t_value));
            t_parms.put(t_key, t_messages);
         } else if (t_value instanceof String || t_value instanceof Hashtable || t_value instanceof Vector || t_value instanceof KxmField) {
            t_parms.put(t_key, t_value);
         }
      }
      return t_parms;
   }

   /** The messages of an answer's first payload (a List of encoded messages, each a List of Tables). */
   static Vector tables(kxyXML x) throws Exception {
      Vector t_tables = new Vector();
      KxmField t_body = x.m_response.getField("Body");
      // An empty body gives no messages; only the first payload is read.
      if (t_body.getNumOfFields() == 0) return t_tables;
      KxmField t_list = t_body.getField(0);
      for (int i = 0; i < t_list.getNumOfFields(); i++) {
         KxmField t_message = t_list.getField(i);
         // Each table of a message becomes its own entry, so a message encoded as two tables
         // yields two entries.
         for (int j = 0; j < t_message.getNumOfFields(); j++)
            t_tables.add(kxyXML.toTable(t_message.getField(j), true));
      }
      return t_tables;
   }

   /** The buffered message with that id on the other server, or null. */
   kxyRemoteMessage buffered(String p_otherId) {
      for (int i = 0; i < m_peekedMessages.size(); i++) {
         kxyRemoteMessage t_message = (kxyRemoteMessage)m_peekedMessages.get(i);
         // A null id never matches, so a table without ConnId always gives a new message in merge.
         if (p_otherId != null && p_otherId.equals(t_message.m_otherId)) return t_message;
      }
      return null;
   }

   /** The answer's messages: those buffered already (their ids kept) updated, the others new. */
   kxyMessage[] merge(Vector p_tables) {
      kxyMessage[] t_messages = new kxyMessage[p_tables.size()];
      for (int i = 0; i < t_messages.length; i++) {
         Hashtable t_table = (Hashtable)p_tables.get(i);
         // Reusing the buffered object keeps its m_remoteId, so the backend's ids stay valid; for
         // example buffered A (other id "7") and an answer row with ConnId "7" give A again,
         // refreshed by set.
         kxyRemoteMessage t_message = buffered((String)t_table.get("ConnId"));
         if (t_message == null) t_message = new kxyRemoteMessage(t_table);
         else t_message.set(t_table);
         t_messages[i] = t_message;
      }
      return t_messages;
   }

   /** No browse here: the other server pages. */
   public kxyMessage peekNextMessage(Hashtable p_parms) throws kxyException {
      // Always null: the other server pages, and peek returns each page.
      return null;
   }

   public kxyMessage[] peek(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("peek");

      kxyMessage[] t_messages;

      try {
         String t_mode = (String)p_parms.get("Mode");
         Vector t_tables = tables(send("Peek", forOther(p_parms)));
         if ("Full".equalsIgnoreCase(t_mode)) {
            // Full reuses buffered messages but leaves the buffer itself unchanged.
            t_messages = merge(t_tables);
         } else {
            // Buffer keeps this server's ids; any other mode makes new messages (the backend forgot the old ids).
            if (!"Buffer".equalsIgnoreCase(t_mode)) m_peekedMessages = new Vector();
            t_messages = merge(t_tables);
            // The buffer becomes exactly the answer's messages in the answer's order.
            m_peekedMessages = new Vector(java.util.Arrays.asList(t_messages));
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("peek", t_messages);
      return t_messages;
   }

   public kxyMessage[] refresh(Hashtable p_parms) throws kxyException {
      try {
         Vector t_tables = tables(send("Refresh", forOther(p_parms)));
         // Emptying the buffer first makes every refreshed message a new object with no id here.
         m_peekedMessages = new Vector();
         kxyMessage[] t_messages = merge(t_tables);
         m_peekedMessages = new Vector(java.util.Arrays.asList(t_messages));
         return t_messages;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }
   }

   public Hashtable find(Hashtable p_parms) throws kxyException {
      try {
         Hashtable t_parms = forOther(p_parms);
         // The caller names the starting message by this server's id; it is replaced by the other
         // server's id of the buffered message that has it, or sent unchanged if none does.
         String t_from = (String)p_parms.get("ConnId");
         for (int i = 0; t_from != null && i < m_peekedMessages.size(); i++) {
            kxyRemoteMessage t_message = (kxyRemoteMessage)m_peekedMessages.get(i);
            if (t_from.equals(t_message.m_remoteId)) t_parms.put("ConnId", t_message.m_otherId);
         }
         Hashtable t_found = (Hashtable)send("Find", t_parms).m_result;
         // Null when the other server found nothing or found a message that is not in the buffer.
         kxyRemoteMessage t_message = t_found == null ? null : buffered((String)t_found.get("ConnId"));
         if (t_message == null) return null;
         t_found.remove("ConnId");
         // The answer's ConnId is swapped for the buffered message itself under Message.
         t_found.put("Message", t_message);
         return t_found;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }
   }

   public void replace(Hashtable p_parms) throws kxyException {
      send("Replace", forOther(p_parms));
   }

   public int apply(Hashtable p_parms) throws kxyException {
      try {
         kxyXML x = send("Apply", forOther(p_parms));
         // The Replaces count is handed back by writing it into the caller's own parameters.
         p_parms.put("Replaces", x.m_response.getField("Header.Replaces").getString().trim());
         return completion(x);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }
   }

   /** Get/SetHexaDecimal name the message by ConnId on the other server. */
   Hashtable byConnId(Hashtable p_parms) {
      Hashtable t_parms = forOther(p_parms);
      // For example {Message: m} becomes {ConnId: m's other id}, since forOther had already turned
      // m into that id.
      Object t_id = t_parms.remove("Message");
      if (t_id != null) t_parms.put("ConnId", t_id);
      return t_parms;
   }

   public String getHexaDecimal(Hashtable p_parms) throws kxyException {
      return (String)((Hashtable)send("GetHexaDecimal", byConnId(p_parms)).m_result).get("Value");
   }

   public void setHexaDecimal(Hashtable p_parms) throws kxyException {
      send("SetHexaDecimal", byConnId(p_parms));
   }

   public void close() throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("close");

      try {
         // The queue is closed on the other server before it is removed locally; if that request
         // fails, the queue stays registered here.
         send("CloseQueue", new Hashtable());
         ((kxyConnection)m_backend).remove(m_name);
         super.close();
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitVoid("close");
   }

   public int load(Hashtable p_parms) throws kxyException {
      try {
         int t_count = completion(send("Load", forOther(p_parms)));
         // The buffer is emptied since it no longer matches the queue after a load.
         m_peekedMessages = new Vector();
         return t_count;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }
   }

   public int unload(Hashtable p_parms) throws kxyException {
      try {
         int t_count = completion(send("Unload", forOther(p_parms)));
         // Only a deleting unload changes the buffer: without a Messages list all of it is
         // dropped, otherwise just the listed messages go through delete.
         if ("Yes".equalsIgnoreCase((String)p_parms.get("Delete"))) {
            kxyMessage[] t_messages = (kxyMessage[])p_parms.get("Messages");
            if (t_messages == null) m_peekedMessages = new Vector();
            else for (int i = 0; i < t_messages.length; i++) delete(t_messages[i]);
         }
         return t_count;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }
   }

   public void commit() throws kxyException {
      send("Commit", new Hashtable());
   }

   public void rollback() throws kxyException {
      send("Rollback", new Hashtable());
   }

   public int forward(Hashtable p_parms) throws kxyException {
      try {
         return completion(send("Forward", forOther(p_parms)));
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }
   }

   public int copy(kxyMessage[] p_messages) throws kxyException {
      try {
         Hashtable t_parms = new Hashtable();
         t_parms.put("Messages", p_messages);
         // forOther sends the array as {ConnId: ids}, so the messages must all be
         // kxyRemoteMessages.
         return completion(send("Copy", forOther(t_parms)));
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }
   }

   public int cut(kxyMessage[] p_messages) throws kxyException {
      try {
         Hashtable t_parms = new Hashtable();
         t_parms.put("Messages", p_messages);
         int t_count = completion(send("Cut", forOther(t_parms)));
         // Messages are removed here only after the other server has answered without error.
         for (int i = 0; i < p_messages.length; i++) delete(p_messages[i]);
         return t_count;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }
   }

   /** The other server's buffer after the paste: the messages buffered here first, the new ones after. */
   public kxyMessage[] paste(Hashtable p_parms) throws kxyException {
      try {
         kxyMessage[] t_messages = merge(tables(send("Paste", forOther(p_parms))));
         Vector t_old = new Vector();
         Vector t_new = new Vector();
         for (int i = 0; i < t_messages.length; i++)
            (m_peekedMessages.contains(t_messages[i]) ? t_old : t_new).add(t_messages[i]);
         t_old.addAll(t_new);
         m_peekedMessages = t_old;
         return (kxyMessage[])t_old.toArray(new kxyMessage[t_old.size()]);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }
   }

   /** The request's parameters, kept for the other server; the message's id here is Header's ConnId. */
   public kxyMessage decodeXML(Vector p_parms, kxyRPCBackend p_backend) throws kxyException {
      kxyRemoteMessage t_message = new kxyRemoteMessage();
      // The first parameter must be the request's Hashtable; it is kept whole and later sent to
      // the other server by request.
      t_message.m_request = (Hashtable)p_parms.get(0);
      Hashtable t_header = (Hashtable)t_message.m_request.get("Header");
      if (t_header != null) t_message.m_remoteId = (String)t_header.get("ConnId");
      return t_message;
   }

   /** The request with Header's ConnId the other server's id of the message (none for a new one). */
   static Hashtable request(kxyRemoteMessage p_message, String p_otherId) {
      Hashtable t_request = (Hashtable)p_message.m_request.clone();
      // The header is cloned so the kept request keeps this server's ConnId; a missing or
      // non-Hashtable header becomes an empty one.
      Hashtable t_header = t_request.get("Header") instanceof Hashtable ? (Hashtable)((Hashtable)t_request.get("Header")).clone() : new Hashtable();
      t_header.remove("ConnId");
      if (p_otherId != null) t_header.put("ConnId", p_otherId);
      t_request.put("Header", t_header);
      return t_request;
   }

   /** The message replaces the one of the same id here, in the buffer as on the other server. */
   public int update(kxyMessage p_message) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("update");

      int t_count;

      try {
         kxyRemoteMessage t_message = (kxyRemoteMessage)p_message;
         // m_otherId is the other server's id of the message being replaced, as set by
         // updateControl.
         t_count = completion(send("Update", request(t_message, t_message.m_otherId)));
         // The buffer is touched only when the other server updated something and the message has
         // an id here to place it by.
         if (t_count > 0 && t_message.m_remoteId != null) {
            setCursorPosition(t_message);
            // A cursor past the end of the buffer skips the replacement but still sets the update
            // status.
            if (m_cursor < m_peekedMessages.size()) {
               kxyRemoteMessage t_old = (kxyRemoteMessage)m_peekedMessages.get(m_cursor);
               // The new message has no encoding of its own, so it takes the replaced message's
               // table and length.
               t_message.m_table = t_old.m_table;
               t_message.m_length = t_old.m_length;
               addMsgInBuffer(t_message);
            }
            setUpdateStatus(t_message);
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitInt("update", t_count);
      return t_count;
   }

   /** Reads the messages not yet deleted; they stay in the buffer marked deleted. */
   public int read(kxyMessage[] p_messages) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("read");

      int t_count = 0;

      try {
         Vector t_read = new Vector();
         for (int i = 0; i < p_messages.length; i++)
            if (!p_messages[i].m_pendingStatus.equalsIgnoreCase("DEL")) t_read.add(p_messages[i]);
         if (t_read.size() > 0) {
            Hashtable t_parms = new Hashtable();
            t_parms.put("Messages", t_read.toArray(new kxyMessage[t_read.size()]));
            t_count = completion(send("Read", forOther(t_parms)));
            // Only the messages actually sent are deleted, and only after a successful answer.
            for (int i = 0; i < t_read.size(); i++) delete((kxyMessage)t_read.get(i));
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitInt("read", t_count);
      return t_count;
   }

   /** Writes the message on the other server, which names it; it goes into the buffer at the cursor. */
   public void write(kxyMessage p_message) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("write");

      try {
         kxyRemoteMessage t_message = (kxyRemoteMessage)p_message;
         // A null id asks the other server for a new message; the id it returns makes later
         // Update, Read and Cut requests name it there.
         t_message.m_otherId = (String)send("Write", request(t_message, null)).m_result;
         addMsgInBuffer(t_message);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitVoid("write");
   }
}
