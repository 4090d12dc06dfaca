/*
 * Holds one message as the editor shows and edits it, and converts it between raw bytes, decoded
 * text, hexadecimal and a parsed repository record. Data comes in through parseMessage (bytes from
 * a queue, typed by format, variant and a size limit) or decodeMessage (a client request). It goes
 * out through getMessageData (bytes to write) or encodeMessage (the client's view). Past the
 * queue's FieldSize x FieldCount only a prefix is kept, and m_restBytes, m_fileOffset,
 * m_fileLength and m_duplicate locate the whole data in a spool file; entireMessage,
 * getMessageData and setQueueMessage read it back, and setViewMessage returns to the prefix.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxmspi.KxmBoolCond;
import com.rallanix.roma.kxmspi.KxmSpi;
import com.rallanix.trace.ras1.RAS1Trace;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A message as the editor shows it, whatever the messaging product. Its data is one of:
 *   RAW_TEXT  text (m_data: bytes in the message's code page, UTF-8 for an MQSTR message in an MBCS CCSID)
 *   RAW_HEXA  bytes shown in hexadecimal (m_data)
 *   MDR_RAW   a binary format of the repository, parsed into m_mdrMessage (m_mdrSystemMessage too
 *             when it is one of the editor's own header formats, whose MessageData holds the rest)
 *   MDR_XML   an XML format of the repository, parsed into m_mdrMessage
 * Data past FieldSize x FieldCount bytes is not shown: the message is partial (m_isComplete false)
 * and the whole data waits in the queue's spool file (the session's, for a copy) until entireMessage.
 */
public abstract class kxyMessage {
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMessage");

   /**
    * The editor's own namespace: a full format name beginning with it plus ':' marks a header
    * format, whose record is also kept in m_mdrSystemMessage.
    */
   public static final String SYSTEM_MDR = ":CandleInternal.MessageEditor";

   /**
    * Defaults used when parseMessage has no queue: 1024 x 64 = 65536 bytes are shown before a
    * message becomes partial.
    */
   public static int m_rawFieldSize = 1024;
   public static int m_rawFieldCount = 64;
   // Format names by namespace, read once (kxyQueue.peekMDRFormats clears them).
   static Hashtable m_formatLists = new Hashtable();

   public String m_remoteId;
   public Vector m_columnHeaderFilter;
   public boolean m_isNew;
   /**
    * Sent unchanged by encodeMessage as Status and Flag; updateControl takes the status from the
    * reference message.
    */
   public String m_pendingStatus = " ";
   public String m_pendingFlag = "0";
   public int m_peeked;
   public int m_queueDepth;
   public KxmMessage m_filters;
   public KxmMessage m_variants;
   /**
    * Sent as Length by encodeMessage; decodeMessage sets it to the final data length.
    */
   public int m_originalLength;
   public int m_length;
   public int m_remainingLength;
   public String m_format = "";
   public String m_host;
   /**
    * Byte order passed to every KxmMessage parsed or built from this message's data.
    */
   public int m_byteOrder = 3;
   public int m_CCSID;
   /**
    * Kept equal to m_restBytes == 0 by parseMessage, so it turns false only when data was cut.
    */
   public boolean m_isComplete = true;
   /**
    * Position and size of the whole data in a spool file: the session's when m_duplicate is set,
    * else the queue's.
    */
   public int m_fileOffset;
   public int m_fileLength;
   /**
    * One of the four types in the class comment; getText, setText, getMessageData and
    * encodeMessage branch on it.
    */
   public String m_kxyType = "RAW_HEXA";
   public KxmMessage m_mdrMessage;
   public KxmMessage m_mdrSystemMessage;
   // The column filter: a Vector of the field paths shown.
   public Object m_columnFilter;
   public KxmField m_nestedDescriptor;
   public int m_nestedDataOffset;
   public int m_nestedDataLength;
   /**
    * Source and window copied again into m_data by trimBuffer(kxyQueue).
    */
   public byte[] m_originalData;
   public int m_dataOffset;
   public int m_dataLength;
   /**
    * When false, parseMessage keeps all the data; decodeMessage and entireMessage clear it only
    * for the length of their parse.
    */
   public boolean m_enablePartial = true;
   public byte[] m_data = new byte[0];
   /**
    * True once the whole data sits in the session's spool file (copyPartialMessage), which
    * spooledData then reads instead of the queue's.
    */
   public boolean m_duplicate;
   /**
    * Amount past the shown part: bytes, except characters for UTF-8 text cut by trimBuffer(String,
    * kxyQueue); for a header format, the whole MessageData length.
    */
   public int m_restBytes;
   public boolean m_strip;
   /**
    * With a record present, getMessageData returns only its MessageData bytes.
    */
   public boolean m_isReplace;
   public boolean m_isForward;
   /**
    * When set, getMessageData returns it as is, ahead of every other source.
    */
   public byte[] m_writeData;
   // The queue whose spool a message loaded whole by setQueueMessage comes from.
   kxyQueue m_viewQueue;

   public kxyMessage() {
   }

   public kxyMessage(String p_format, String p_host) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.EntryConstructor(this, "(String, String)");

      // A null format becomes "" and any other is trimmed, so later equals checks see no padding.
      m_format = p_format == null ? "" : p_format.trim();
      m_host = p_host;

      if (m_Ras1.isOn())
         m_Ras1.ExitConstructor("(String, String)");
   } // kxyMessage

   public abstract kxyMessage copy(kxyIQueue p_queue) throws kxyException;

   // A queue manager or format name made fit for a file name (null gives "").
   public static String convertFormatName(String p_name) {
      // Every character outside letters, digits, '.', '_' and '-' becomes '_': for example "QM1/a
      // b" gives "QM1_a_b".
      return p_name == null ? "" : p_name.replaceAll("[^A-Za-z0-9._-]", "_");
   } // convertFormatName

   // The CCSID whose converter serves p_ccsid: the configuration's MAPCS, else itself.
   public static int encodingOf(int p_ccsid) {
      // The map is keyed by the CCSID as a string; its value is trimmed and parsed, so a
      // non-numeric entry throws NumberFormatException.
      String t_map = (String) kxyServer.m_mapCS.get("" + p_ccsid);

      return t_map == null ? p_ccsid : Integer.parseInt(t_map.trim());
   } // encodingOf

   // The Java charset of a CCSID, as kxyEdit names them.
   static String charsetOf(int p_ccsid) {
      int t_ccsid = encodingOf(p_ccsid);

      // After mapping, 1208 and 0 give UTF-8; below 100 a "0" is inserted, so 37 gives "Cp037",
      // while 500 gives "Cp500".
      if (t_ccsid == 1208 || t_ccsid == 0)
         return "UTF-8";
      return t_ccsid < 100 ? "Cp0" + t_ccsid : "Cp" + t_ccsid;
   } // charsetOf

   // Text data held as UTF-8: MQSTR in a CCSID of the configuration's MBCS list.
   boolean isUTF8() {
      // Both must hold: a CCSID in the MBCS list alone, or the text format alone, keeps the data
      // in the code page.
      return kxyServer.m_ccsid.contains("" + m_CCSID) && "MQSTR".equals(m_format.trim());
   } // isUTF8

   static boolean isTextFormat(String p_format) {
      // p_format must not be null; the constructor and decodeMessage make m_format non-null.
      return "MQSTR".equals(p_format.trim()) || "TextMessage".equals(p_format.trim());
   } // isTextFormat

   // The full name of a format: in p_host, else among the editor's own; null when neither has it.
   static String fullFormatName(String p_host, String p_format) throws kxyException {
      // The host namespace is searched first, so a host format wins over an editor format of the
      // same name.
      String[] t_spaces = { p_host, SYSTEM_MDR };

      if (p_format == null || p_format.length() == 0)
         return null;
      // A name already starting with ':' is taken as full and returned without looking it up.
      if (p_format.startsWith(":"))
         return p_format;
      for (int i = 0; i < t_spaces.length; i++) {
         if (t_spaces[i] == null)
            continue;
         Vector t_list = (Vector) m_formatLists.get(t_spaces[i]);

         // Each namespace's list is fetched once and cached, even as an empty list when the fetch
         // fails, so a failing namespace is not asked again until the cache is cleared.
         if (t_list == null) {
            try {
               t_list = new Vector(Arrays.asList(KxmSpi.getFormatList(t_spaces[i])));
            } catch (Throwable t) {
               kxyException.trace(t);
               t_list = new Vector();
            } // try
            m_formatLists.put(t_spaces[i], t_list);
         } // if not read yet
         if (t_list.contains(p_format))
            return (t_spaces[i].startsWith(":") ? "" : ":") + t_spaces[i] + ":" + p_format;
      } // for
      return null;
   } // fullFormatName

   // Dead-letter data was kept as bytes: MessageData carries no nested attributes to take out.
   public static Hashtable removeNestedAttributes(KxmField p_field) throws kxyException {
      return new Hashtable();
   } // removeNestedAttributes

   // The control values taken out of nested data go into the message's descriptor.
   public static void updateNestedValues(kxyMessage p_message, Hashtable p_values) throws kxyException {
      // p_message must be a kxyMQSeriesMessage; any other kind fails the cast, and the error is
      // rethrown through kxyException.fill.
      try {
         java.util.Enumeration t_keys = p_values.keys();

         while (t_keys.hasMoreElements()) {
            String t_key = (String) t_keys.nextElement();

            ((kxyMQSeriesMessage) p_message).setHeaderValue(t_key, (String) p_values.get(t_key));
         } // while
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try
   } // updateNestedValues

   public static byte[] getMessageDataBytes(kxyMessage p_message, KxmField p_field, kxyQueue p_queue) throws kxyException {
      try {
         // Gives the field's bytes as they stand, with any failure rethrown through
         // kxyException.fill.
         return p_field.getByteArray();
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try
   } // getMessageDataBytes

   // The editor builds no standalone records: the record is written as it is.
   public static KxmMessage getStandalone(KxmMessage p_message) throws kxyException {
      return p_message;
   } // getStandalone

   // Fills p_message from a request: Hexa (the data in hexadecimal) when given, else Body (fields
   // of the format, or the text).
   public static void decodeMessage(Hashtable p_header, KxmField p_body, KxmField p_hexa, String p_host,
         kxyMessage p_message, kxyQueue p_queue) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("decodeMessage");

      try {
         // The reference and host come from the request; the format already set on p_message
         // decides how Body is read.
         p_message.m_remoteId = (String) p_header.get("ConnId");
         p_message.m_format = p_message.m_format == null ? "" : p_message.m_format.trim();
         p_message.m_host = p_host;
         // Cleared so that parseMessage keeps every byte of the request instead of cutting it at
         // the queue limit; restored below.
         p_message.m_enablePartial = false;
         // Non-empty Hexa takes precedence over Body.
         if (p_hexa != null && !p_hexa.isEmpty())
            p_message.parseMessage(p_queue, p_host, kxyEdit.fromHexa(p_hexa.getString().trim()));
         else {
            String t_format = fullFormatName(p_host, p_message.m_format);

            // Only a format that resolves and is not text is read as fields; anything else is
            // taken as text.
            if (t_format != null && !isTextFormat(p_message.m_format)) {
               KxmMessage t_mdr = p_message.emptyMessage(t_format);
               // A non-empty SystemMessage subtree holds the fields, matching encodeMessage, which
               // puts a header format's fields there.
               KxmField t_fields = p_body.getField("SystemMessage").isEmpty() ? p_body : p_body.getField("SystemMessage");

               t_mdr.set(t_fields);
               p_message.m_mdrMessage = t_mdr;
               p_message.m_mdrSystemMessage = t_format.startsWith(SYSTEM_MDR + ":") ? t_mdr : null;
               // Flag bit 0x20 of the record chooses MDR_XML over MDR_RAW, the same test as in
               // parseMessage.
               p_message.m_kxyType = (t_mdr.getFlags() & 0x20) != 0 ? "MDR_XML" : "MDR_RAW";
               // The bytes are rebuilt from the record so that m_data and the record agree.
               p_message.m_data = p_message.getMessageData(p_queue);
            } else
               p_message.setText(p_body == null || p_body.isEmpty() ? "" : p_body.getString(), p_queue);
         } // if fields or text
         p_message.m_enablePartial = true;
         p_message.m_isComplete = true;
         // The lengths are set last, from whichever branch produced m_data.
         p_message.m_length = p_message.m_originalLength = p_message.m_data.length;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("decodeMessage");
   } // decodeMessage

   // An instance of a format at its defaults, built in the message's byte order and code page.
   KxmMessage emptyMessage(String p_format) throws Exception {
      // The format at its defaults is written to bytes in the code page, and those bytes are
      // parsed again with this message's byte order and encoding; the defaults are then copied in,
      // so the result is tied to that layout.
      KxmMessage t_empty = new KxmMessage(p_format);
      KxmEncoding t_cp = new KxmEncoding("" + encodingOf(m_CCSID));
      KxmMessage t_mdr = new KxmMessage(t_empty.write(t_cp), p_format, m_byteOrder, t_cp);

      t_mdr.set(t_empty);
      return t_mdr;
   } // emptyMessage

   // Sets the type and content from the data: a repository format (a variant's real format when
   // one applies), text, or bytes; marks it partial past FieldSize x FieldCount.
   public void parseMessage(kxyQueue p_queue, String p_host, byte[] p_data) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("parseMessage");

      try {
         // The queue's own limit is used when given; for example 1024 x 64 = 65536. A limit of
         // zero or less turns partial handling off.
         int t_limit = p_queue == null ? m_rawFieldSize * m_rawFieldCount : p_queue.m_rawFieldSize * p_queue.m_rawFieldCount;
         boolean t_partial = m_enablePartial && t_limit > 0;
         // Text formats never go through the repository; otherwise variantOf may swap in a
         // variant's real format before it is resolved.
         String t_format = isTextFormat(m_format) ? null : fullFormatName(p_host, variantOf(p_host, p_data));

         if (p_host != null)
            m_host = p_host;
         // Cleared first so that a failed parse leaves the message raw, not holding an older
         // record.
         m_mdrMessage = m_mdrSystemMessage = null;
         m_data = p_data;
         if (t_format != null) {
            try {
               m_mdrMessage = new KxmMessage(p_data, t_format, m_byteOrder, new KxmEncoding("" + encodingOf(m_CCSID)));
               m_kxyType = (m_mdrMessage.getFlags() & 0x20) != 0 ? "MDR_XML" : "MDR_RAW";
            } catch (Throwable t) {
               kxyException.trace(t);
               // A parse failure drops to the raw branch below instead of failing the call.
               t_format = null;
            } // try
         } // if a format of the repository
         if (t_format != null && t_format.startsWith(SYSTEM_MDR + ":")) {
            // The editor's header formats hold the rest of the data in MessageData (ValueData)
            m_mdrSystemMessage = m_mdrMessage;
            // The MQHRF test looks at the message's own format, not at a variant's.
            KxmField t_rest = m_mdrMessage.getField(m_format.startsWith("MQHRF") ? "ValueData" : "MessageData");
            int t_length = t_rest.isEmpty() ? 0 : t_rest.getByteArray().length;

            // Here m_restBytes is the whole rest, not the excess: a 100000-byte MessageData with a
            // 65536 limit gives 100000, and m_data keeps all of p_data.
            m_restBytes = t_partial && t_length > t_limit ? t_length : 0;
            m_nestedDescriptor = kxyXML.createXml("NestedDescriptor");
            // The rest is the tail of the data, so with 100400 bytes in all and 100000 of rest the
            // offset is 400 and the length 100000.
            m_nestedDescriptor.getField("NestedMessage.NestedDataOffset").set("" + (p_data.length - t_length));
            m_nestedDescriptor.getField("NestedMessage.NestedDataLength").set("" + t_length);
         } else if (t_format == null) {
            m_kxyType = isTextFormat(m_format) ? "RAW_TEXT" : "RAW_HEXA";
            // MBCS text was cut by trimBuffer, in characters
            if (!isUTF8())
               m_restBytes = t_partial && p_data.length > t_limit ? p_data.length - t_limit : 0;
            if (m_restBytes > 0 && !isUTF8())
               m_data = Arrays.copyOf(p_data, t_limit);
         } else
            m_restBytes = 0;
         m_isComplete = m_restBytes == 0;
         m_length = m_data.length;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("parseMessage");
   } // parseMessage

   // The format to parse with: the real format of the first variant of this format whose filter
   // (if any) the data matches, else the message's own.
   String variantOf(String p_host, byte[] p_data) throws kxyException {
      try {
         // Variants are tried in order, and the first match wins; any error in the walk falls back
         // to the message's own format.
         for (int i = 0; m_variants != null && i < m_variants.getNumOfFields(); i++) {
            KxmField t_variant = m_variants.getField(i);
            String t_filter = t_variant.getField("@Filter").getString();

            if (!sameFormat(t_variant.getField("@Format").getString(), p_host))
               continue;
            // A variant with a filter but no filter dictionary applies without a check.
            if (t_filter.length() > 0 && m_filters != null) {
               try {
                  KxmField t_def = m_filters.getField(t_filter);
                  String t_format = t_def.getField("@Format").getString();
                  // The data is parsed with the filter's format, qualified with ':' when bare, so
                  // the condition is evaluated on that format's fields.
                  KxmMessage t_mdr = new KxmMessage(p_data, t_format.startsWith(":") ? t_format : ":" + t_format, m_byteOrder,
                        new KxmEncoding("" + encodingOf(m_CCSID)));

                  if (!new KxmBoolCond(t_format.startsWith(":") ? t_format : ":" + t_format, t_def.getField("@Expr").getString()).evaluate(t_mdr))
                     continue;
               } catch (Throwable t) {
                  // A filter that cannot be evaluated passes its variant over
                  kxyException.trace(t);
                  continue;
               } // try
            } // if the variant has a filter
            String t_real = t_variant.getField("@RealFormat").getString();

            // The real format gets a leading ':', which fullFormatName then returns unchanged.
            return t_real.startsWith(":") ? t_real : ":" + t_real;
         } // for
      } catch (Throwable t) {
         kxyException.trace(t);
      } // try
      return m_format;
   } // variantOf

   // Whether a filter's or variant's format ("ns:name" or "name") is the message's format.
   boolean sameFormat(String p_format, String p_host) {
      // An empty format matches every message.
      if (p_format == null || p_format.length() == 0)
         return true;
      String t_name = p_format.substring(p_format.lastIndexOf(':') + 1);

      // Only the name after the last ':' must equal m_format; a bare name matches any host. With
      // host "QM1" and m_format "PAYROLL", "QM1:PAYROLL" matches but "OTHER:PAYROLL" does not,
      // unless it starts with the editor's namespace.
      return t_name.equals(m_format) && (p_format.indexOf(':') < 0 || p_host == null
            || p_format.startsWith(p_host.startsWith(":") ? p_host.substring(1) : p_host)
            || p_format.startsWith(p_host) || p_format.startsWith(SYSTEM_MDR.substring(1)));
   } // sameFormat

   // Cuts a text to FieldSize x FieldCount characters; what is cut makes the message partial.
   public String trimBuffer(String p_text, kxyQueue p_queue) throws kxyException {
      // p_queue is required here; there is no fallback to the static limits.
      int t_limit = p_queue.m_rawFieldSize * p_queue.m_rawFieldCount;

      m_restBytes = 0;
      if (m_enablePartial && t_limit > 0 && p_text.length() > t_limit) {
         // The count is in characters: 70000 characters with a 65536 limit leave 4464.
         // getMessageData relies on this for UTF-8 text.
         m_restBytes = p_text.length() - t_limit;
         return p_text.substring(0, t_limit);
      } // if too long
      return p_text;
   } // trimBuffer

   // The shown window of data held in m_originalData is taken again from it.
   public void trimBuffer(kxyQueue p_queue) throws kxyException {
      // Nothing happens without an original or with a zero length; the end is clipped to the
      // original's size.
      if (m_originalData != null && m_dataLength > 0)
         m_data = Arrays.copyOfRange(m_originalData, m_dataOffset, Math.min(m_originalData.length, m_dataOffset + m_dataLength));
   } // trimBuffer

   public void entireColumn() throws kxyException {
      // Resets the shown length to the whole of m_data.
      m_length = m_data.length;
   } // entireColumn

   public void setDefaults() throws kxyException {
      // Format, host, CCSID, filters and m_writeData are left as they are.
      m_mdrMessage = m_mdrSystemMessage = null;
      m_data = new byte[0];
      m_originalData = null;
      m_isComplete = m_enablePartial = true;
      m_duplicate = m_isNew = m_isReplace = m_strip = false;
      m_restBytes = m_fileOffset = m_fileLength = m_length = m_remainingLength = 0;
      m_kxyType = "RAW_HEXA";
   } // setDefaults

   // Copies the state of p_message, except its reference and pending status.
   public void set(kxyMessage p_message) throws kxyException {
      // References are assigned, not copied: both messages then share the same m_data array,
      // records and filter vectors. m_originalData, m_writeData, m_isReplace and m_enablePartial
      // are not taken.
      m_filters = p_message.m_filters;
      m_variants = p_message.m_variants;
      m_originalLength = p_message.m_originalLength;
      m_length = p_message.m_length;
      m_remainingLength = p_message.m_remainingLength;
      m_format = p_message.m_format;
      m_host = p_message.m_host;
      m_byteOrder = p_message.m_byteOrder;
      m_CCSID = p_message.m_CCSID;
      m_isComplete = p_message.m_isComplete;
      m_fileOffset = p_message.m_fileOffset;
      m_fileLength = p_message.m_fileLength;
      m_kxyType = p_message.m_kxyType;
      m_mdrMessage = p_message.m_mdrMessage;
      m_mdrSystemMessage = p_message.m_mdrSystemMessage;
      m_columnFilter = p_message.m_columnFilter;
      m_columnHeaderFilter = p_message.m_columnHeaderFilter;
      m_nestedDescriptor = p_message.m_nestedDescriptor;
      m_data = p_message.m_data;
      m_duplicate = p_message.m_duplicate;
      m_restBytes = p_message.m_restBytes;
   } // set

   // A copy keeps the whole data of a partial message in the session's spool file, which outlives
   // the queue's.
   public void copyPartialMessage(kxyMessage p_message, kxyQueue p_queue) throws kxyException {
      try {
         // A complete message has no spool data and is left as it is.
         if (!p_message.m_isComplete) {
            // The source is wherever spooledData would read p_message from: the session's file
            // once it is a duplicate, else the queue's.
            File t_file = p_message.m_duplicate ? p_queue.m_backend.m_session.m_tempFile : p_queue.m_tempFile;

            byte[] t_data = kxySession.readMessage(t_file, p_message.m_fileOffset, p_message.m_fileLength);

            // The whole data is appended to the session's file; the returned offset and the length
            // replace this message's location, and m_duplicate points spooledData at that file.
            m_fileOffset = kxySession.writeMessage(p_queue.m_backend.m_session.m_tempFile, t_data);
            m_fileLength = t_data.length;
            m_duplicate = true;
         } // if partial
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try
   } // copyPartialMessage

   // The whole data (spool) of a partial message.
   byte[] spooledData(kxyQueue p_queue) throws kxyException {
      return kxySession.readMessage(m_duplicate ? p_queue.m_backend.m_session.m_tempFile : p_queue.m_tempFile,
            m_fileOffset, m_fileLength);
   } // spooledData

   // Loads the whole data of a partial message.
   public void entireMessage(kxyQueue p_queue) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("entireMessage");

      try {
         // A complete message is already whole.
         if (!m_isComplete) {
            // With partial handling off, parseMessage keeps every byte and sets m_restBytes to 0,
            // so m_isComplete becomes true.
            m_enablePartial = false;
            parseMessage(p_queue, m_host, spooledData(p_queue));
            m_enablePartial = true;
            m_remainingLength = 0;
         } // if partial
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("entireMessage");
   } // entireMessage

   // The data to write: built from the fields of a format, the text or bytes, or the whole spool of
   // a partial message. A stripped dead letter gives its MessageData.
   public byte[] getMessageData(kxyQueue p_queue) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getMessageData");

      byte[] t_data;

      try {
         // Precedence: explicit write data, then the MessageData of a replace, then data built
         // from the message.
         if (m_writeData != null)
            t_data = m_writeData;
         else if (m_isReplace && m_mdrMessage != null)
            t_data = m_mdrMessage.getField("MessageData").getByteArray();
         else {
            // Repository types are written from their fields in the code page; text and
            // hexadecimal use m_data as it is.
            t_data = m_mdrMessage != null && m_kxyType.startsWith("MDR") ? m_mdrMessage.write(new KxmEncoding("" + encodingOf(m_CCSID))) : m_data;
            if (!m_isComplete) {
               // The part shown (for a format, its emptied MessageData is the last field), then the rest
               // from the spool: in characters for MBCS text held as UTF-8 (trimBuffer)
               byte[] t_spool = spooledData(p_queue);
               // The rest is the spool's tail: with 70000 spooled bytes and m_restBytes 4464,
               // bytes 65536 to 69999 follow the 65536 shown.
               byte[] t_rest = Arrays.copyOfRange(t_spool, t_spool.length - m_restBytes, t_spool.length);

               if (isUTF8()) {
                  // For UTF-8 text m_restBytes counts characters, so the spool is decoded and its
                  // last m_restBytes characters are encoded again as UTF-8.
                  String t_text = new String(t_spool, charsetOf(m_CCSID));

                  t_rest = t_text.substring(t_text.length() - m_restBytes).getBytes("UTF-8");
               } // if MBCS text
               byte[] t_all = Arrays.copyOf(t_data, t_data.length + t_rest.length);

               System.arraycopy(t_rest, 0, t_all, t_data.length, t_rest.length);
               t_data = t_all;
            } // if partial
         } // if built
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("getMessageData", t_data);

      return t_data;
   } // getMessageData

   // The text shown for the data: decoded in its code page for text, hexadecimal otherwise
   // (null for formats of the repository).
   public String getText(kxyQueue p_queue) throws kxyException {
      try {
         // Text held as UTF-8 is decoded as UTF-8; other text uses the CCSID's charset after MAPCS
         // mapping.
         if (m_kxyType.equals("RAW_TEXT"))
            return new String(m_data, isUTF8() ? "UTF-8" : charsetOf(m_CCSID));
         if (m_kxyType.equals("RAW_HEXA"))
            return kxyEdit.toHexa(m_data);
         return null;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try
   } // getText

   // The reverse of getText.
   public void setText(String p_text, kxyQueue p_queue) throws kxyException {
      try {
         // Hexadecimal is parsed only for RAW_HEXA data with no record and at least one byte; an
         // empty hexadecimal message takes the text path and becomes RAW_TEXT.
         if (m_kxyType.equals("RAW_HEXA") && m_mdrMessage == null && m_data.length > 0)
            m_data = kxyEdit.fromHexa(p_text);
         else {
            m_data = p_text.getBytes(isUTF8() ? "UTF-8" : charsetOf(m_CCSID));
            m_kxyType = "RAW_TEXT";
         } // if text
         // Any record is dropped, so getMessageData and encodeMessage then use the raw bytes.
         m_mdrMessage = m_mdrSystemMessage = null;
         m_length = m_data.length;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try
   } // setText

   // Builds what the client receives for this message: its reference, state and header, then the
   // Body (the text, or the fields of its format, limited to the column filter) or Hexa.
   public Vector encodeMessage(Hashtable p_controls, Object p_unused, boolean p_control, kxyQueue p_queue) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("encodeMessage");

      // Always a single table, one per message.
      Vector t_result = new Vector();

      try {
         Hashtable t_message = new Hashtable();

         if (m_remoteId != null)
            t_message.put("ConnId", m_remoteId);
         t_message.put("Header", p_controls);
         t_message.put("Type", m_kxyType);
         t_message.put("Status", m_pendingStatus);
         t_message.put("Flag", m_pendingFlag == null ? "0" : m_pendingFlag);
         t_message.put("Position", "" + m_peeked);
         t_message.put("Depth", "" + m_queueDepth);
         t_message.put("Length", "" + m_originalLength);
         t_message.put("Complete", m_isComplete ? "Yes" : "No");
         // pFormat goes out only with a parsed record whose format resolves; the second lookup
         // uses the cached list.
         if (m_mdrMessage != null && fullFormatName(m_host, m_format) != null)
            t_message.put("pFormat", fullFormatName(m_host, m_format));
         KxmMessage t_body = kxyXML.createXml("Body");
         // Computed only without a record; for a record the fields are sent instead.
         String t_text = m_mdrMessage == null ? getText(p_queue) : null;

         if (m_mdrMessage != null) {
            // A header format's fields go under SystemMessage, where decodeMessage looks for them
            // on the way back.
            KxmField t_target = m_mdrSystemMessage != null ? t_body.getField("SystemMessage") : t_body;

            // With a column filter only the listed paths are sent.
            if (m_columnFilter != null)
               copyColumns(m_mdrMessage, t_target, true);
            else
               t_target.set(m_mdrMessage);
            t_message.put("Body", t_body);
         } else if (m_kxyType.equals("RAW_TEXT")) {
            try {
               t_body.set(t_text);
               t_message.put("Body", t_body);
            } catch (Throwable t) {
               // Not a text XML can carry: shown in hexadecimal
               t_message.put("Hexa", kxyEdit.toHexa(m_data));
            } // try
         } else
            t_message.put("Hexa", t_text);
         t_result.add(t_message);
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("encodeMessage", t_result);

      return t_result;
   } // encodeMessage

   public Vector encodeXML(boolean p_control, Vector p_columns, kxyQueue p_queue) throws kxyException {
      // Encodes with an empty header table.
      return encodeMessage(new Hashtable(), null, p_control, p_queue);
   } // encodeXML

   // An update takes the reference message's place: its pending state, position, filters and partial state.
   public void updateControl(kxyMessage p_message, String p_type, kxyQueue p_queue) throws kxyException {
      // Without a reference the message keeps its own state.
      if (p_message == null)
         return;
      m_pendingStatus = p_message.m_pendingStatus;
      m_peeked = p_message.m_peeked;
      m_queueDepth = p_message.m_queueDepth;
      m_columnHeaderFilter = p_message.m_columnHeaderFilter;
      // A column filter already set on this message is kept.
      if (m_columnFilter == null)
         m_columnFilter = p_message.m_columnFilter;
      // The part not shown of a partial message stays in the spool, joined back on write
      m_isComplete = p_message.m_isComplete;
      m_restBytes = p_message.m_restBytes;
      m_fileOffset = p_message.m_fileOffset;
      m_fileLength = p_message.m_fileLength;
      m_duplicate = p_message.m_duplicate;
   } // updateControl

   // Fields edited through a column filter go into a copy of the reference message's fields.
   public void updateColumns(kxyMessage p_message, kxyQueue p_queue) throws kxyException {
      try {
         // Runs only when the reference was shown through a column filter, both have records, and
         // the format is not a header format.
         if (p_message != null && p_message.m_columnFilter != null && p_message.m_mdrMessage != null
               && m_mdrMessage != null && m_mdrSystemMessage == null) {
            // A fresh instance is filled with all the reference's fields and the edited columns
            // are laid over it, so fields outside the filter keep the reference's values.
            KxmMessage t_full = emptyMessage(fullFormatName(m_host, m_format));

            t_full.set(p_message.m_mdrMessage);
            copyColumns(m_mdrMessage, t_full, false);
            m_mdrMessage = t_full;
         } // if the reference had a column filter
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try
   } // updateColumns

   // Copies the columns of the filter from one field tree to another.
   public void copyColumns(KxmField p_from, KxmField p_to, boolean p_flag) throws kxyException {
      try {
         // The filter is this message's own; when it is null nothing is copied.
         Vector t_columns = (Vector) m_columnFilter;

         for (int i = 0; t_columns != null && i < t_columns.size(); i++) {
            String t_path = (String) t_columns.get(i);

            // Empty source fields are skipped, so they never blank out a target value.
            if (!p_from.getField(t_path).isEmpty())
               p_to.getField(t_path).set(p_from.getField(t_path));
         } // for
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try
   } // copyColumns

   // The filter a peek names: {Name} of the dictionary, or given inline as {Format, Expr}.
   KxmField filterOf(Hashtable p_filter) throws kxyException {
      try {
         String t_name = (String) p_filter.get("Name");

         // A name is looked up only when there is a dictionary; otherwise the inline Format and
         // Expr are used.
         if (t_name != null && m_filters != null)
            return m_filters.getField(t_name);
         KxmMessage t_filter = kxyXML.createXml("Filter");

         if (p_filter.get("Format") != null)
            t_filter.getField("@Format").set((String) p_filter.get("Format"));
         t_filter.getField("@Expr").set((String) p_filter.get("Expr"));
         return t_filter;
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try
   } // filterOf

   // Whether the message passes the row data filter (a condition on the fields of its format);
   // the column data filter (a comma-separated list of field paths) becomes its column filter.
   public boolean matchFilters(Hashtable p_rowData, Hashtable p_columnData, kxyQueue p_queue) throws kxyException {
      if (m_Ras1.isOn())
         m_Ras1.Entry("matchFilters");

      // With neither filter given the message matches.
      boolean t_match = true;

      try {
         if (p_rowData != null) {
            KxmField t_filter = filterOf(p_rowData);
            String t_format = fullFormatName(m_host, m_format);

            try {
               // There is no match without a record, with an unresolved format, or with a filter
               // for another format; an evaluation error also counts as no match.
               t_match = m_mdrMessage != null && t_format != null && sameFormat(t_filter.getField("@Format").getString(), m_host)
                     && new KxmBoolCond(t_format, t_filter.getField("@Expr").getString()).evaluate(m_mdrMessage);
            } catch (Throwable t) {
               kxyException.trace(t);
               t_match = false;
            } // try
         } // if row filter
         // The column filter is applied only to a message that passed the row filter.
         if (t_match && p_columnData != null) {
            KxmField t_filter = filterOf(p_columnData);

            if (m_mdrMessage != null && sameFormat(t_filter.getField("@Format").getString(), m_host)) {
               Vector t_columns = new Vector();
               // Commas and spaces both separate paths: "A.B, C" gives ["A.B", "C"], which
               // replaces any earlier filter.
               StringTokenizer t_paths = new StringTokenizer(t_filter.getField("@Expr").getString(), ", ");

               while (t_paths.hasMoreTokens())
                  t_columns.add(t_paths.nextToken());
               m_columnFilter = t_columns;
            } // if the filter is for this format
         } // if column filter
      } catch (Throwable t) {
         throw kxyException.fill(t);
      } // try

      if (m_Ras1.isOn())
         m_Ras1.ExitBoolean("matchFilters", t_match);

      return t_match;
   } // matchFilters

   // The whole data, for writing to another queue or a file.
   public void setQueueMessage(kxyQueue p_queue) throws kxyException {
      // The queue is remembered only for a partial message, and it must be read before
      // entireMessage makes the message complete; setViewMessage depends on it.
      m_viewQueue = m_isComplete ? null : p_queue;
      entireMessage(p_queue);
   } // setQueueMessage

   // Back to the part of a partial message that is shown.
   public void setViewMessage() throws kxyException {
      // entireMessage restored m_enablePartial, so parsing again cuts the data back to the limit;
      // a message that was complete has no queue and stays as it is.
      if (m_viewQueue != null)
         parseMessage(m_viewQueue, m_host, m_data);
      m_viewQueue = null;
   } // setViewMessage
}
