/*
 * Keeps the page of messages shown for one opened queue, with their positions in browse order.
 * parsePeek picks the page start for the requested Mode and remembers the parameters for refresh.
 * peekPrevious and selectPrevious narrow a page backwards, with or without row filters. Edits mark
 * messages pending ("DEL", "UPD", blank for done) and go through the concrete queue's peek,
 * update, read and write on this same object. find, replace, apply, copy and paste work on the
 * buffered messages and skip those marked deleted.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The part of an opened queue that does not depend on the messaging product: the buffer of the
 * messages shown (m_peekedMessages), its cursor and pending states, paging, find/replace/apply,
 * hexadecimal edit, copy/cut/paste and refresh.
 *
 * Keys the constructor reads from the property table that the connection's accessQueue builds:
 *   QName       (String)      the queue name                      -> m_name
 *   Backend     (kxyBackend)  the connection that opened the queue  -> m_backend
 *   Transaction (String)      "Yes": gets and puts under syncpoint -> m_transaction
 *   MDR         (String)      format namespace (default: the configuration's Namespace) -> m_MDR
 *   TempFile    (File)        spool file of the partial messages (default: a new file in <ProfilePath>/bin) -> m_tempFile
 *   DLQ         (String)      "Yes": the queue is the queue manager's dead-letter queue -> m_isDLQ
 */
public abstract class kxyQueue implements kxyIQueue {
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyQueue");

   public boolean m_transaction;
   /**
    * The page positions count messages in browse order: m_firstPeeked is how many come before the
    * page, m_lastPeeked and m_endPeek the count read up to its end.
    */
   public int m_lastCommittedDepth;
   public int m_firstPeeked;
   public int m_lastPeeked;
   public int m_depth;
   public int m_endPeek;
   public int m_startPeek;
   /**
    * The messages of the current page; m_cursor indexes into it for inserts, and pending deletes
    * stay in it marked "DEL".
    */
   public Vector m_peekedMessages = new Vector();
   public File m_tempFile;
   public kxyBackend m_backend;
   public String m_name;
   public String m_MDR;
   public int m_cursor;
   public int m_offset;
   public Vector m_forwardQueues = new Vector();
   public boolean m_isDLQ;
   // The configuration's FieldSize/FieldCount, as the message code reads them through the queue.
   public int m_rawFieldSize = kxyMessage.m_rawFieldSize;
   public int m_rawFieldCount = kxyMessage.m_rawFieldCount;
   // The parameters of the last peek, which Refresh reads again.
   public Hashtable m_lastPeek = new Hashtable();

   public kxyQueue(Hashtable p_properties) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.EntryConstructor(this);

      try {
         m_name = (String) p_properties.get("QName");
         m_backend = (kxyBackend) p_properties.get("Backend");
         // Only "Yes" in any case turns these on; a missing key or any other value leaves them
         // false.
         m_transaction = "Yes".equalsIgnoreCase((String) p_properties.get("Transaction"));
         m_isDLQ = "Yes".equalsIgnoreCase((String) p_properties.get("DLQ"));
         if ((m_MDR = (String) p_properties.get("MDR")) == null)
            m_MDR = kxyServer.m_MDR;
         if ((m_tempFile = (File) p_properties.get("TempFile")) == null) {
            // The spool file is created in <ProfilePath>/bin with the prefix PEQ, and deleteOnExit
            // removes it if close never runs. A missing directory makes createTempFile throw,
            // which fill wraps.
            m_tempFile = File.createTempFile("PEQ", null, new File(kxyServer.m_profilePath + File.separator + "bin"));
            m_tempFile.deleteOnExit();
         } // if no spool file given
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitConstructor();
   } // kxyQueue

   // The next message of the queue in browse order (null at the end); its cursor lives in p_parms.
   public abstract kxyMessage peekNextMessage(Hashtable p_parms) throws kxyException;

   public kxyMessage[] peekFromBuffer() throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("peekFromBuffer");

      // The array is a new snapshot, so later changes to the buffer do not change it, though the
      // message objects are shared.
      kxyMessage[] t_messages = (kxyMessage[]) m_peekedMessages.toArray(new kxyMessage[0]);

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("peekFromBuffer", t_messages);

      return t_messages;
   } // peekFromBuffer

   // Mode Full: the message given by ConnId, with its whole data.
   public kxyMessage[] peekEntireMessage(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("peekEntireMessage");

      kxyMessage[] t_messages;

      try {
         // Here ConnId holds the message object itself; it is completed in place, so the buffered
         // entry gains its whole data too.
         kxyMessage t_message = (kxyMessage) p_parms.get("ConnId");

         t_message.entireMessage(this);

         t_messages = new kxyMessage[] { t_message };
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("peekEntireMessage", t_messages);

      return t_messages;
   } // peekEntireMessage

   // Positions the page the Mode asks for (First, Next, Previous, Last; Refresh keeps it), puts what
   // the message parser needs into p_parms and returns the row count.
   public Hashtable parsePeek(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("parsePeek");

      Hashtable t_peek = new Hashtable();

      try {
         String t_count = (String) p_parms.get("Count");

         // Without a Count the page holds 50 rows; a non-numeric Count makes parseInt throw, which
         // fill wraps.
         if (t_count == null)
            t_count = "50";
         int t_rows = Integer.parseInt(t_count);

         t_peek.put("Count", t_count);

         String t_mode = (String) p_parms.get("Mode");

         // Previous without filters moves back a page: m_firstPeeked 120 with 50 rows gives 70,
         // and 30 gives 0. Last with a depth of 73 gives 23. Refresh, unknown modes and Previous
         // with filters keep m_firstPeeked as it is.
         if (t_mode == null || t_mode.equalsIgnoreCase("First"))
            m_firstPeeked = 0;
         else if (t_mode.equalsIgnoreCase("Next"))
            m_firstPeeked = m_lastPeeked;
         else if (t_mode.equalsIgnoreCase("Previous") && p_parms.get("RowDataFilter") == null
               && p_parms.get("RowHeaderFilter") == null && p_parms.get("ColumnDataFilter") == null)
            // with filters, peekPrevious looks back from the page's start
            m_firstPeeked = Math.max(0, m_firstPeeked - t_rows);
         else if (t_mode.equalsIgnoreCase("Last"))
            m_firstPeeked = Math.max(0, m_depth - t_rows);

         // The format lists are cleared before every peek, so the parser reads them again.
         peekMDRFormats();

         p_parms.put("Queue", this);
         p_parms.put("FilterDict", kxyDS.getFilters(new Hashtable()));
         p_parms.put("VariantDict", kxyDS.getVariants(new Hashtable()));
         if (m_MDR != null)
            p_parms.put("MDR", m_MDR);

         // The clone without ConnId keeps a message reference of this call from being reused by a
         // later refresh; the clone is shallow, so the tables inside are shared.
         m_lastPeek = (Hashtable) p_parms.clone();
         m_lastPeek.remove("ConnId");
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("parsePeek", t_peek);

      // Only Count goes back to the caller; everything the parser needs was added to p_parms
      // itself.
      return t_peek;
   } // parsePeek

   // Previous/Last with row filters: the last p_count matching messages before the page (Last: of
   // the queue) become the page.
   public void peekPrevious(int p_count, Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("peekPrevious");

      try {
         boolean t_last = "Last".equalsIgnoreCase((String) p_parms.get("Mode"));
         // Previous stops after the messages that come before the current page; Last reads to the
         // end of the queue.
         int t_end = t_last ? Integer.MAX_VALUE : m_firstPeeked;
         // The browse works on a copy of the parameters, so the cursor state peekNextMessage keeps
         // in them does not leak into the caller's table.
         Hashtable t_parms = (Hashtable) p_parms.clone();
         Vector t_found = new Vector();
         Vector t_position = new Vector();
         kxyMessage t_message;
         int t_index = 0;

         while (t_index < t_end && (t_message = peekNextMessage(t_parms)) != null) {
            t_index++;
            if (!matchRow(t_message, p_parms))
               continue;
            t_message.m_peeked = t_index;
            t_message.m_queueDepth = m_depth;
            t_found.add(t_message);
            t_position.add(Integer.valueOf(t_index));
            // Only the last p_count matches are kept. With p_count 2 and matches at 3, 7 and 9
            // within 10 messages read, the page is [7, 9]; m_firstPeeked becomes 6, and
            // m_lastPeeked and m_endPeek become 10.
            if (t_found.size() > p_count) {
               t_found.remove(0);
               t_position.remove(0);
            } // if more than a page
         } // while

         m_peekedMessages = t_found;
         m_lastPeeked = m_endPeek = t_index;
         // With no match the page is empty and starts after everything read.
         m_firstPeeked = t_found.size() == 0 ? t_index : ((Integer) t_position.get(0)).intValue() - 1;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("peekPrevious");
   } // peekPrevious

   // The row filters of a peek: data filters on the message, header filter on its descriptor.
   public boolean matchRow(kxyMessage p_message, Hashtable p_parms) throws kxyException {
      String t_header = (String) p_parms.get("RowHeaderFilter");

      boolean t_match = p_message.matchFilters((Hashtable) p_parms.get("RowDataFilter"),
            (Hashtable) p_parms.get("ColumnDataFilter"), this);

      // The header filter applies only to messages that carry an MQ descriptor; other messages are
      // judged by the data filters alone.
      if (t_match && t_header != null && p_message instanceof kxyMQSeriesMessage)
         t_match = kxyMQSeriesQueue.matchHeader(((kxyMQSeriesMessage) p_message).m_mqMessage, t_header);
      return t_match;
   } // matchRow

   // Previous/Last without filters: keeps the end of the page that fits in the response size.
   public void selectPrevious() throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("selectPrevious");

      int t_size = getBufferSize();

      // Messages are dropped from the front until the page fits the response size, but at least
      // one message always stays. With lengths 400, 300 and 200 and a maximum of 600, the 400 goes
      // and m_firstPeeked moves up one.
      while (m_peekedMessages.size() > 1 && t_size > kxyServer.m_maxRspSize) {
         t_size -= ((kxyMessage) m_peekedMessages.remove(0)).m_length;
         m_firstPeeked++;
      } // while

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("selectPrevious");
   } // selectPrevious

   public void resetPendingFlag() throws kxyException {
      // A flag of "0" marks the buffered messages as already reported; the pending statuses are
      // left unchanged.
      for (int i = 0; i < m_peekedMessages.size(); i++)
         ((kxyMessage) m_peekedMessages.get(i)).m_pendingFlag = "0";
   } // resetPendingFlag

   // A message read from the queue stays in the buffer, marked deleted.
   public void delete(kxyMessage p_message) throws kxyException {
      // The message is only marked; it keeps its buffer place, and find, apply and copy pass it
      // over.
      p_message.m_pendingStatus = "DEL";
      p_message.m_pendingFlag = "1";
   } // delete

   // Puts the message at the cursor: over the buffered message it replaces, else inserted there.
   public void addMsgInBuffer(kxyMessage p_message) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("addMsgInBuffer");

      // The cursor is clamped to the buffer, so a cursor of 9 on 5 messages appends at index 5.
      int t_cursor = Math.max(0, Math.min(m_cursor, m_peekedMessages.size()));

      // The same object, or a message with the same non-null remoteId, is replaced in place;
      // anything else is inserted and shifts the later messages back by one.
      if (t_cursor < m_peekedMessages.size() && (m_peekedMessages.get(t_cursor) == p_message
            || (p_message.m_remoteId != null && p_message.m_remoteId.equals(((kxyMessage) m_peekedMessages.get(t_cursor)).m_remoteId))))
         m_peekedMessages.set(t_cursor, p_message);
      else
         m_peekedMessages.add(t_cursor, p_message);

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("addMsgInBuffer");
   } // addMsgInBuffer

   // The cursor goes to the buffered message with the same reference, else after the buffer.
   public void setCursorPosition(kxyMessage p_message) throws kxyException {
      // Without a match the cursor sits past the end, so addMsgInBuffer appends; with several
      // matches the last one wins, since the loop does not stop.
      m_cursor = m_peekedMessages.size();
      for (int i = 0; i < m_peekedMessages.size(); i++) {
         kxyMessage t_message = (kxyMessage) m_peekedMessages.get(i);

         if (t_message == p_message || (p_message.m_remoteId != null && p_message.m_remoteId.equals(t_message.m_remoteId)))
            m_cursor = i;
      } // for
   } // setCursorPosition

   // An updated message is pending until commit when the queue is in a transaction.
   public void setUpdateStatus(kxyMessage p_message) throws kxyException {
      // Without a transaction an update is done at once and gets a blank status, which apply
      // treats as settled.
      p_message.m_pendingStatus = m_transaction ? "UPD" : " ";
      p_message.m_pendingFlag = "1";
   } // setUpdateStatus

   // The format names of the queue's namespace and of the editor's are read again.
   public void peekMDRFormats() throws kxyException {
      // The cleared lists belong to kxyMessage, not to this queue, so every open queue reads its
      // formats again.
      kxyMessage.m_formatLists.clear();
   } // peekMDRFormats

   /**
    * The sum of m_length over the page, which selectPrevious compares with the response limit.
    */
   public int getBufferSize() throws kxyException {
      int t_size = 0;

      for (int i = 0; i < m_peekedMessages.size(); i++)
         t_size += ((kxyMessage) m_peekedMessages.get(i)).m_length;
      return t_size;
   } // getBufferSize

   public int getNextMessageSequenceNumber() throws kxyException {
      // The next number is one past both the peek end and the highest position in the buffer. With
      // m_endPeek 50 and a pasted message at 52, it is 53.
      int t_max = m_endPeek;

      for (int i = 0; i < m_peekedMessages.size(); i++)
         t_max = Math.max(t_max, ((kxyMessage) m_peekedMessages.get(i)).m_peeked);
      return t_max + 1;
   } // getNextMessageSequenceNumber

   // Reads the current page again with the last peek's parameters, completing partial messages.
   public kxyMessage[] refresh(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("refresh");

      kxyMessage[] t_messages;

      try {
         // The last peek's parameters are the base and the caller's values override them; the
         // Refresh mode makes parsePeek keep the page start. Before any peek, the base is empty.
         Hashtable t_parms = (Hashtable) m_lastPeek.clone();

         t_parms.putAll(p_parms);
         t_parms.put("Mode", "Refresh");
         t_messages = peek(t_parms);
         // Every message of the page is completed, so partial messages come back with their whole
         // data.
         for (int i = 0; i < t_messages.length; i++)
            t_messages[i].entireMessage(this);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("refresh", t_messages);

      return t_messages;
   } // refresh

   // Finds Text in the buffered messages, after the occurrence given by ConnId and Offset when
   // they are given; the result has the Message and the Offset of the text, or is null.
   public Hashtable find(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("find");

      Hashtable t_found = null;

      try {
         String t_text = (String) p_parms.get("Text");
         String t_from = (String) p_parms.get("ConnId");
         String t_offset = (String) p_parms.get("Offset");
         boolean t_case = !"No".equalsIgnoreCase((String) p_parms.get("MatchCase"));
         // With a ConnId the search starts at -1 and skips messages until the one whose remoteId
         // matches; if none matches, the result is null.
         int t_start = t_from == null ? 0 : -1;

         for (int i = 0; t_found == null && i < m_peekedMessages.size(); i++) {
            kxyMessage t_message = (kxyMessage) m_peekedMessages.get(i);
            int t_position = 0;

            if (t_start < 0) {
               if (!t_from.equals(t_message.m_remoteId))
                  continue;
               t_start = 0;
               // The search restarts one past the last hit, so Offset "4" searches from 5 and does
               // not find the same occurrence again; later messages are searched from 0.
               t_position = t_offset == null ? 0 : Integer.parseInt(t_offset) + 1;
            } // if not yet at the starting message
            if (t_message.m_pendingStatus.equals("DEL"))
               continue;
            String t_value = t_message.getText(this);

            if (t_value == null)
               continue;
            // MatchCase is on unless it is "No"; otherwise both the text and the message are
            // upper-cased before comparing.
            int t_at = t_case ? t_value.indexOf(t_text, t_position)
                  : t_value.toUpperCase().indexOf(t_text.toUpperCase(), t_position);
            if (t_at >= 0) {
               t_found = new Hashtable();
               t_found.put("Message", t_message);
               t_found.put("Offset", "" + t_at);
            } // if found
         } // for
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("find", t_found);

      return t_found;
   } // find

   // Replaces Text by NewText in the message ConnId (at Offset when given, else everywhere) and
   // updates it on the queue.
   public void replace(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("replace");

      try {
         // In replace, ConnId is the message object, whereas find takes its remoteId as text.
         kxyMessage t_message = (kxyMessage) p_parms.get("ConnId");
         String t_offset = (String) p_parms.get("Offset");

         // Without an Offset every occurrence is replaced; the message is updated on the queue
         // only when at least one replacement was made.
         if (replaceText(t_message, p_parms, t_offset == null ? -1 : Integer.parseInt(t_offset)) > 0)
            update(t_message);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("replace");
   } // replace

   // Replaces Text by NewText in every buffered message: returns the messages changed and puts the
   // number of replacements in p_parms under Replaces.
   public int apply(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("apply");

      int t_count = 0;

      int t_replaces = 0;

      try {
         kxyMessage[] t_messages = peekFromBuffer();

         for (int i = 0; i < t_messages.length; i++) {
            // Deleted messages are passed over, and in a transaction so is any message already
            // pending, so each is changed at most once before commit.
            if (t_messages[i].m_pendingStatus.equals("DEL")
                  || (m_transaction && !t_messages[i].m_pendingStatus.equals(" ")))
               continue;
            int t_done = replaceText(t_messages[i], p_parms, -1);

            if (t_done > 0) {
               update(t_messages[i]);
               t_replaces += t_done;
               t_count++;
            } // if replaced
         } // for
      } catch (Throwable t) {
         kxyException t_ex = kxyException.fill(t);

         // On failure the exception carries how many messages were already updated.
         t_ex.m_partialCompletion = "" + t_count;
         throw t_ex;
      } finally {
         // The replacement count is stored even when the loop fails part way.
         p_parms.put("Replaces", "" + t_replaces);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitInt("apply", t_count);

      return t_count;
   } // apply

   // Replaces Text by NewText in the text of the message; returns the number of replacements.
   int replaceText(kxyMessage p_message, Hashtable p_parms, int p_offset) throws kxyException {
      String t_text = (String) p_parms.get("Text");
      String t_new = (String) p_parms.get("NewText");
      // The message is completed first, so text beyond a partial message's data is replaced too.
      p_message.entireMessage(this); // a partial message is replaced in its whole data
      String t_value = p_message.getText(this);
      boolean t_case = !"No".equalsIgnoreCase((String) p_parms.get("MatchCase"));
      StringBuffer t_result = new StringBuffer();
      int t_count = 0;
      int t_from = 0;
      int t_at;

      // An empty Text returns 0; it would otherwise match at the same place without end.
      if (t_value == null || t_text == null || t_text.length() == 0)
         return 0;
      if (t_new == null)
         t_new = "";
      String t_search = t_case ? t_value : t_value.toUpperCase();

      // For "abcabc", Text "bc" and NewText "X": hits at 1 and 4 give "aXaX" with a count of 2.
      // With p_offset 4 the only hit must be at 4, giving "abcaX" with a count of 1.
      while ((t_at = t_search.indexOf(t_case ? t_text : t_text.toUpperCase(), p_offset < 0 ? t_from : p_offset)) >= 0
            && (p_offset < 0 || t_at == p_offset)) {
         t_result.append(t_value, t_from, t_at).append(t_new);
         t_from = t_at + t_text.length();
         t_count++;
         if (p_offset >= 0)
            break;
      } // while
      // The text is set only when something changed, and the unmatched tail after the last hit is
      // appended first.
      if (t_count > 0)
         p_message.setText(t_result.append(t_value.substring(t_from)).toString(), this);
      return t_count;
   } // replaceText

   public String getHexaDecimal(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getHexaDecimal");

      String t_value;

      try {
         // The bytes of the Message entry are shown as hexadecimal text by kxyEdit.toHexa.
         t_value = kxyEdit.toHexa(((kxyMessage) p_parms.get("Message")).getMessageData(this));
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getHexaDecimal", t_value);

      return t_value;
   } // getHexaDecimal

   // The message's data becomes the bytes of Value (hexadecimal), parsed again; Update writes it.
   public void setHexaDecimal(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("setHexaDecimal");

      try {
         kxyMessage t_message = (kxyMessage) p_parms.get("Message");
         byte[] t_data = kxyEdit.fromHexa((String) p_parms.get("Value"));

         // Partial loading is off while the new bytes are parsed, so the message keeps all of
         // them; nothing is written to the queue here.
         t_message.m_enablePartial = false;
         t_message.parseMessage(this, t_message.m_host, t_data);
         t_message.m_enablePartial = true;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("setHexaDecimal");
   } // setHexaDecimal

   public void close() throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("close");

      // The buffer is dropped and the spool file deleted; the queue object itself is not reopened
      // afterwards.
      m_peekedMessages = new Vector();
      if (m_tempFile != null)
         m_tempFile.delete();

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("close");
   } // close

   // The messages go to the session's clipboard as standalone copies.
   public int copy(kxyMessage[] p_messages) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("copy");

      Vector t_copies = new Vector();

      try {
         // Deleted messages are left out, and each copy is made against this queue; the clipboard
         // is replaced, not added to.
         for (int i = 0; i < p_messages.length; i++)
            if (!p_messages[i].m_pendingStatus.equals("DEL"))
               t_copies.add(p_messages[i].copy(this));
         m_backend.m_session.setClipboard((kxyMessage[]) t_copies.toArray(new kxyMessage[0]));
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitInt("copy", t_copies.size());

      return t_copies.size();
   } // copy

   // Copy, then the messages are read off the queue.
   public int cut(kxyMessage[] p_messages) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("cut");

      int t_count;

      try {
         // The clipboard is filled before the messages are read, so it already holds the copies if
         // read fails; the count returned is read's.
         copy(p_messages);
         t_count = read(p_messages);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitInt("cut", t_count);

      return t_count;
   } // cut

   // Writes a copy of each clipboard message at the end of the buffer; returns the buffer.
   public kxyMessage[] paste(Hashtable p_parms) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("paste");

      kxyMessage[] t_messages;

      try {
         Vector t_clipboard = m_backend.m_session.m_clipboard;

         for (int i = 0; i < t_clipboard.size(); i++) {
            // The cursor is set past the end before each write, so pasted messages follow one
            // another in clipboard order. Each write takes a fresh copy, so the clipboard can be
            // pasted again.
            m_cursor = m_peekedMessages.size();
            write(((kxyMessage) t_clipboard.get(i)).copy(this));
         } // for
         // The whole buffer is returned, not only the pasted messages.
         t_messages = peekFromBuffer();
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("paste", t_messages);

      return t_messages;
   } // paste

   public String getMDR() throws kxyException {
      return m_MDR;
   } // getMDR
}
