/*
 * Wraps an IBM MQ message so the generic kxyMessage parsing and encoding can work on MQ queues. On
 * the receive side, parseMessageFromQueue reads the body, optionally from an offset and for a byte
 * count, and re-encodes MQSTR text in the CCSIDs listed in kxyServer.m_ccsid as UTF-8. It then
 * sets CCSID and byte order and hands the bytes to parseMessage; a message that is not parsed in
 * full is saved whole to the queue's temp file, where readNext, entireMessage and
 * entireMessageData can reach it. On the send side, write puts the message data into an MQMessage,
 * and encodeXML and decodeXML move descriptor controls to and from hashtable-based RPC messages.
 * The static tables and m_systemFormats are shared by all instances and are filled by init.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxmspi.KxmSpi;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQC;
import com.ibm.mq.MQMessage;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class kxyMQSeriesMessage extends kxyMessage
{
   /**
    * One trace object for the whole class; each method checks isOn before logging its entry and
    * exit.
    */
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMQSeriesMessage");

   /**
    * Filled together by init and null until then: m_controlOptions maps descriptor field names to
    * kxyEdit type codes, and the other tables map readable names to MQC constants.
    */
   static Hashtable m_controlOptions, m_report, m_messageType, m_feedback,
      m_encoding, m_persistence, m_putApplicationType;

   /**
    * Holds the MQ-prefixed editor formats that are not default header editors; init replaces it on
    * every call, and decodeXML tests pFormat against it.
    */
   static Vector m_systemFormats = new Vector();

   /**
    * Null for messages made by the format/host or no-argument constructors until a caller sets it;
    * isQueueMessage reports exactly this.
    */
   public MQMessage m_mqMessage;

   /**
    * Leaves the message without an MQ message attached, so the MQ-specific methods that
    * dereference m_mqMessage need one assigned first.
    */
   public kxyMQSeriesMessage (String format, String host)
      throws kxyException
   {
      super (format, host);

      if (m_Ras1.isOn())
	 m_Ras1.EntryConstructor (this, "(String, String)");

      m_mqMessage = null;

      if (m_Ras1.isOn())
	 m_Ras1.ExitConstructor ("(String, String)");
   }

   /**
    * Used by copy, which fills the state afterwards through set.
    */
   public kxyMQSeriesMessage ()
   {
      if (m_Ras1.isOn())
	 m_Ras1.EntryConstructor (this);

      m_mqMessage = null;

      if (m_Ras1.isOn())
	 m_Ras1.ExitConstructor ();
   }

   /**
    * Parses at once; any failure, checked or not, comes out as the exception built by
    * kxyException.fill.
    */
   public kxyMQSeriesMessage (MQMessage mqMessage, Hashtable options)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.EntryConstructor (this, "(MQMessage, Hashtable)");

      try
      {
	 parseMessageFromQueue (mqMessage, options);
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitConstructor ("(MQMessage, Hashtable)");
   }

   /**
    * options supplies FilterDict, VariantDict, Queue and MDR, plus optional Bytes and Offset as
    * decimal strings, and a missing Bytes means the whole message length. The MQ message is kept
    * in m_mqMessage and cleared at the end, so after this call its body exists only in the parsed
    * state or the temp file.
    */
   public void parseMessageFromQueue (MQMessage mqMessage, Hashtable options)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("parseMessageFromQueue");

      int offset = 0;
      String format = mqMessage.format;

      m_mqMessage = mqMessage;

      try
      {
	 byte[] data;
	 String tmp;
	 int bytes, ccsid;

	 m_filters = (KxmMessage)options.get ("FilterDict");
	 m_variants = (KxmMessage)options.get ("VariantDict");

	 kxyQueue queue = (kxyQueue)options.get ("Queue");
	 String MDR = (String)options.get ("MDR");

	 // The full length is kept so later partial reads can work out how much is left.
	 m_originalLength = m_mqMessage.getMessageLength();

	 if ((tmp = (String)options.get ("Bytes")) != null)
	    bytes = Integer.parseInt (tmp);
	 else
	    bytes = m_originalLength;

	 // The seek moves the read position before the read, so the buffer is filled starting at
	 // Offset.
	 if ((tmp = (String)options.get ("Offset")) != null)
	 {
	    offset = Integer.parseInt (tmp);
	    m_mqMessage.seek (offset);
	 }

	 data = kxyEdit.allocByteBuffer (bytes);

	 m_length = data.length;
	 // Example: a 1000-byte message read with Bytes 300 and Offset 100, and a 300-byte buffer,
	 // gives m_length 300 and m_remainingLength 1000-300-100=600.
	 m_remainingLength = m_originalLength - m_length - offset;

	 m_format = format.trim ();
	 ccsid = m_mqMessage.characterSet;
	 // The CCSID is looked up as a decimal string. For MQSTR text in a listed CCSID, characterSet
	 // is swapped to encodingOf(ccsid) for the string read and the result is re-encoded as UTF-8,
	 // so the buffer length can differ from the bytes read.
	 if ((kxyServer.m_ccsid.contains("" + ccsid))
	       && m_mqMessage.format.trim().equals("MQSTR"))
	 {
	    m_mqMessage.characterSet = kxyMessage.encodingOf (ccsid);
	    tmp = null;
	    try
	    {
	       tmp = trimBuffer (kxyMQSeriesQueue.readFullyString
		     (m_mqMessage, bytes), queue);
	       data = tmp.getBytes ("UTF-8");
	    }
	    catch (Throwable t)
	    {
	       // On any failure of the string path, reading restarts at position zero, not at Offset,
	       // and takes m_length raw bytes.
	       m_mqMessage.seek (0);
	       data = new byte [m_length];
	       m_mqMessage.readFully (data);
	    }
	 }
	 else
	 {
	    m_mqMessage.readFully (data);
	 }
	 // Puts the message's own CCSID back, so m_CCSID records the received value and not the one
	 // used for the read.
	 m_mqMessage.characterSet = ccsid;
	 // The normal integer bit is tested first and gives 3; the reversed bit gives 2; with neither
	 // bit set, m_byteOrder keeps its previous value.
	 if ((m_mqMessage.encoding & MQC.MQENC_INTEGER_NORMAL) != 0)
	    m_byteOrder = 3;
	 else if ((m_mqMessage.encoding & MQC.MQENC_INTEGER_REVERSED) != 0)
	    m_byteOrder = 2;
	 m_CCSID = m_mqMessage.characterSet;

	 // Parsing sees the possibly re-encoded buffer, not the raw message bytes.
	 parseMessage (queue, MDR, data);

	 // The whole body is reread from position zero, whatever Offset or Bytes were, and appended to
	 // the queue's temp file; m_fileOffset and m_fileLength are what entireMessage and
	 // entireMessageData later use to read it back.
	 if (!m_isComplete)
	 {
	    byte[] fileData = new byte [m_mqMessage.getMessageLength()];
	    m_mqMessage.seek (0);
	    m_mqMessage.readFully (fileData);
	    m_fileOffset = kxySession.writeMessage
	       (queue.m_tempFile, fileData);
	    m_fileLength = fileData.length;
	    // For MDR_RAW the data field (ValueData for MQHRF2 or MQHRF, MessageData otherwise) is
	    // emptied, and m_length is recomputed: with a raw field size of 16, a count of 4, a
	    // 1000-byte file and a 200-byte field, it is 64+1000-200=864.
	    if (m_kxyType.equals ("MDR_RAW"))
	    {
	       tmp = "MessageData";
	       if (m_format.equals("MQHRF2")||m_format.equals("MQHRF"))
		  tmp = "ValueData";
	       m_length = queue.m_rawFieldSize*queue.m_rawFieldCount
		  + m_fileLength
		  - m_mdrSystemMessage.getField(tmp)
		  .getByteArray().length;
	       m_mdrSystemMessage.getField(tmp).set ("".getBytes());
	    }
	 }

	 // Releases the MQ message buffer; the data now lives only in the parsed state and, if
	 // incomplete, the temp file.
	 m_mqMessage.clearMessage ();
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("parseMessageFromQueue");
   }

   /**
    * The copy gets this message's kxy state through set and, when an MQ message is attached, a new
    * MQMessage with the same descriptor. queue must be a kxyQueue whose backend is a
    * kxyMQSeriesConnection, or the casts fail and the error is rethrown through fill.
    */
   public kxyMessage copy (kxyIQueue queue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("copy");

      kxyMQSeriesMessage copy;

      try
      {
	 copy = new kxyMQSeriesMessage ();
	 copy.set (this);

	 if (m_mqMessage != null)
	 {
	    copy.m_mqMessage = new MQMessage ();
	    updateControl (copy);

	    // These resets must follow updateControl, which copies messageId, groupId, flags, offset
	    // and sequence number from this message; the copy starts as an ungrouped, unsegmented
	    // message with no id.
	    copy.m_mqMessage.messageId = null;
	    copy.m_mqMessage.messageFlags = 0;
	    copy.m_mqMessage.groupId = MQC.MQGI_NONE;
	    copy.m_mqMessage.offset = 0;
	    copy.m_mqMessage.originalLength = -1;
	    copy.m_mqMessage.messageSequenceNumber = 1;
	    if (((kxyMQSeriesConnection)((kxyQueue)queue).m_backend).m_platform !=
		  MQC.MQPL_MVS)
	    {
	    }
	    // Runs last, so it sees the descriptor with the identity and segment fields already reset.
	    copy.copyPartialMessage (this, (kxyQueue)queue);
	 }
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitObject ("copy", copy);

      return (copy);
   }

   /**
    * Continues a partial read of the attached MQ message using the same option keys as
    * parseMessageFromQueue. Bytes defaults to m_remainingLength, and no CCSID conversion is done
    * here, unlike the first read.
    */
   public void readNext (Hashtable options)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("readNext");

      int offset = 0;

      try
      {
	 byte[] data;
	 String tmp;
	 int bytes;

	 kxyQueue queue = (kxyQueue)options.get ("Queue");
	 String MDR = (String)options.get ("MDR");

	 if ((tmp = (String)options.get ("Bytes")) != null)
	    bytes = Integer.parseInt (tmp);
	 else
	    bytes = m_remainingLength;

	 if ((tmp = (String)options.get ("Offset")) != null)
	 {
	    offset = Integer.parseInt (tmp);
	    m_mqMessage.seek (offset);
	 }

	 // Caps the count at what the message still holds, so asking for more than is left never reads
	 // past the end.
	 if (bytes > m_mqMessage.getDataLength())
	    bytes = m_mqMessage.getDataLength();

	 data = kxyEdit.allocByteBuffer (bytes);

	 m_length = data.length;
	 // Example: with original 1000 and remaining 600, a 300-byte chunk without Offset leaves 300,
	 // while a 300-byte chunk at Offset 500 gives 1000-300-500=200; a remaining count already at
	 // zero stays zero.
	 if (offset == 0)
	 {
	    if (m_remainingLength != 0)
	       m_remainingLength = m_remainingLength - m_length;
	 }
	 else
	    m_remainingLength = m_originalLength - m_length - offset;

	 m_mqMessage.readFully (data);
	 m_CCSID = m_mqMessage.characterSet;

	 parseMessage (queue, MDR, data);

	 // Only the first incomplete chunk is saved; a non-zero m_fileLength, for example from the
	 // full save in parseMessageFromQueue, blocks a second write.
	 if (!m_isComplete && m_fileLength == 0)
	 {
	    m_fileOffset = kxySession.writeMessage (queue.m_tempFile, data);
	    m_fileLength = data.length;
	 }

	 m_mqMessage.clearMessage ();
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("readNext");
   }

   /**
    * mqMessage becomes the attached message. The message flags of the previously attached message
    * carry over, format always comes from m_format, and characterSet comes from m_CCSID unless
    * that is 0, in which case mqMessage keeps its own.
    */
   public void write (MQMessage mqMessage, kxyQueue queue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("write");

      try
      {
	 int flags = 0;

	 if (m_mqMessage != null)
	    flags = m_mqMessage.messageFlags;
	 m_mqMessage = mqMessage;
	 mqMessage.format = m_format;
	 mqMessage.messageFlags = flags;
	 if (m_CCSID != 0)
	    mqMessage.characterSet = m_CCSID;
	 byte[] data;
	 data = getMessageData (queue);
	 if (kxyServer.m_trace)
	 {
	    kxyServer.m_stderr.println ("CCSID: " + m_CCSID);
	    // Raw types are left out of the trace because their bytes are not printable text.
	    if (!m_kxyType.equalsIgnoreCase("RAW_HEXA")
		  && !m_kxyType.equalsIgnoreCase("MDR_RAW"))
	       kxyServer.m_stderr.println
		  ("Message written in the queue:\n"+new String (data));
	 }
	 // This mirrors the read path: non-raw MQSTR data in a listed CCSID is decoded from UTF-8 and
	 // written as a string under encodingOf(ccsid), and characterSet is restored afterwards.
	 // RAW_HEXA and MDR_RAW always go out as plain bytes.
	 if ((kxyServer.m_ccsid.contains(""+mqMessage.characterSet))
	       && (!m_kxyType.equalsIgnoreCase("RAW_HEXA")
		  && !m_kxyType.equalsIgnoreCase("MDR_RAW"))
	       && mqMessage.format.trim().equals("MQSTR"))
	 {
	    int ccsid = mqMessage.characterSet;
	    mqMessage.characterSet = kxyMessage.encodingOf (ccsid);
	    mqMessage.writeString (new String (data, "UTF-8"));
	    mqMessage.characterSet = ccsid;
	    if (kxyServer.m_trace)
	       kxyServer.m_stderr.println
		  ("writeString with CCSID "+mqMessage.characterSet
		     +": " + new String(data, "UTF-8"));
	 }
	 else
	 {
	    mqMessage.write (data);
	 }
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("write");
   }

   /**
    * Reads DestQName from the MDR message; any failure, including a null m_mdrMessage, is rethrown
    * through fill.
    */
   public String getDestQ ()
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("getDestQ");

      String destQName = null;

      try
      {
	 destQName = m_mdrMessage.getField ("DestQName").getString();
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitString ("getDestQ", destQName);

      return (destQName);
   }

   /**
    * Reads DestQMgrName the same way as getDestQ and fails the same way.
    */
   public String getDestQMGR ()
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("getDestQMGR");

      String destQMgr = null;

      try
      {
	 destQMgr = m_mdrMessage.getField ("DestQMgrName").getString();
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitString ("getDestQMGR", destQMgr);

      return (destQMgr);
   }

   /**
    * Builds the control table for encodeMessage. With control set, a null or non-empty fields asks
    * getControls for those fields, and an empty vector asks for all of them. If a requested list
    * yields nothing, no encoding is done and null is returned.
    */
   public Vector encodeXML (boolean control, Vector fields, kxyQueue queue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("encodeXML");

      boolean valueFound = true;
      Vector xmlMessages = null;

      try
      {
	 Hashtable controls;

	 if (control)
	 {
	    if (fields == null || fields.size() != 0)
	    {
	       controls = kxyMQSeriesQueue.getControls (m_mqMessage, fields);
	       if (controls.size() == 0)
		  valueFound = false;
	    }
	    else
	       controls = kxyMQSeriesQueue.getControls (m_mqMessage);

	    // The format is padded with blanks and cut to 8 characters, so "MQSTR" becomes "MQSTR   ".
	    // It is added only when all controls were asked for or format came back among the
	    // requested ones.
	    if (m_format != null && (fields == null ||
		  fields.size() == 0 || controls.get ("format") != null))
	       controls.put ("format",
		     (m_format + "        ").substring (0, 8));
	 }
	 else
	    controls = new Hashtable ();
	 controls.put ("env", kxyXML.m_mqHeaders);

	 if (valueFound)
	 {
	    // The output always carries a characterSet; this reads m_mqMessage even when control is
	    // false, so an MQ message must be attached.
	    boolean ccsidFound = controls.get ("characterSet") != null;
	    if (!ccsidFound)
	       controls.put ("characterSet", "" + m_mqMessage.characterSet);

	    xmlMessages = encodeMessage (controls, null, control, queue);
	 }
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitObject ("encodeXML", xmlMessages);

      return (xmlMessages);
   }

   /**
    * Returns the MQ subclass, so generic code that holds a kxyMessage can create messages of the
    * same backend type.
    */
   public kxyMessage newMessage (String format, String host)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("newMessage");

      kxyMQSeriesMessage newMessage;

      try
      {
	 newMessage = new kxyMQSeriesMessage (format, host);
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitObject ("newMessage", newMessage);

      return (newMessage);
   }

   /**
    * Uses only the first element of xmlMessages, a Hashtable with Header, Body and Hexa entries.
    * Order: choose format and host, create the message with a new MQMessage, copy controls from
    * the message registered under ConnId, apply header controls, settle CCSID and byte order, then
    * decodeMessage.
    */
   public static kxyMQSeriesMessage decodeXML
      (Vector xmlMessages, String host, kxyRPCBackend backend, kxyQueue queue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("decodeXML");

      Hashtable rpcMessage = (Hashtable)xmlMessages.get (0);
      Hashtable header = (Hashtable)rpcMessage.get ("Header");
      String pFormat = null;
      kxyMQSeriesMessage message = null;

      String connId = (String)header.get ("ConnId");
      kxyMQSeriesConnection connection = null;
      String tmp;
      int pos;

      try
      {
	 if (queue != null)
	    connection = (kxyMQSeriesConnection)queue.m_backend;
	 pFormat = (String)header.get ("pFormat");
	 // A blank pFormat falls back to the header format. A pFormat starting with a colon carries a
	 // host before its last colon: ":fmt" gives an empty host and "fmt", while ":h:fmt" gives host
	 // ":h" (the leading colon kept) and "fmt".
	 if (pFormat == null || pFormat.trim().length() == 0)
	    pFormat = (String)header.get ("format");
	 else if (pFormat.startsWith(":"))
	 {
	    pos = pFormat.lastIndexOf (":");
	    if (pos == 0)
	    {
	       host = "";
	       pFormat = pFormat.substring (1);
	    }
	    else
	    {
	       host = pFormat.substring (0, pos);
	       pFormat = pFormat.substring (pos+1);
	    }
	 }
	 message = new kxyMQSeriesMessage (pFormat, host);
	 message.m_mqMessage = new MQMessage ();

	 // The referenced object's descriptor fields are copied first, so any control set in the
	 // header by setControls below overrides them.
	 if (connId != null && backend != null)
	 {
	    kxyMQSeriesMessage refMessage = (kxyMQSeriesMessage)
	       backend.getObjectRef (connId);
	    refMessage.updateControl (message);

	    // For system formats with a column filter, copyColumns runs between the body's
	    // SystemMessage field and the reference's MDR message, and the body is replaced by that
	    // MDR message.
	    if (m_systemFormats.contains(pFormat)
		  && refMessage.m_columnFilter != null)
	    {
	       KxmField body = (KxmField)rpcMessage.get ("Body");
	       refMessage.copyColumns (body.getField("SystemMessage"),
		     refMessage.m_mdrMessage, false);
	       body.set (refMessage.m_mdrMessage);
	    }
	 }

	 kxyMQSeriesQueue.setControls (message.m_mqMessage, header);
	 // A header format of eight blanks leaves m_format as taken from pFormat.
	 if (!message.m_mqMessage.format.equalsIgnoreCase ("        "))
	    message.m_format = message.m_mqMessage.format;

	 KxmField mdrMessage = (KxmField)rpcMessage.get ("Body");
	 KxmField rawData = (KxmField)rpcMessage.get ("Hexa");

	 // CCSID precedence is the header value first. Without it, the backend's CCSID is used, or 500
	 // when the backend platform is MVS. A reference message below can still replace it when the
	 // header has none. Without a queue, the message's own CCSID and byte order stay.
	 if ((tmp = (String)header.get ("characterSet")) != null)
	    message.m_CCSID = Integer.parseInt (tmp);
	 else if (connection != null)
	    if (connection.m_platform != MQC.MQPL_MVS)
	       message.m_CCSID = connection.m_CCSID;
	    else
	       message.m_CCSID = 500;

	 // Same bit test as parseMessageFromQueue; without an encoding header, the connection's
	 // platform byte order is used.
	 if ((tmp = (String)header.get ("encoding")) != null)
	 {
	    int encoding = Integer.parseInt (tmp);
	    if ((encoding & MQC.MQENC_INTEGER_NORMAL) != 0)
	       message.m_byteOrder = 3;
	    else if ((encoding & MQC.MQENC_INTEGER_REVERSED) != 0)
	       message.m_byteOrder = 2;
	 }
	 else if (connection != null)
	    message.m_byteOrder = connection.m_platformByteOrder;

	 // Errors in this second lookup are ignored, leaving nested fields, CCSID and byte order as
	 // set above. Nested descriptor values are always taken from the reference, while CCSID and
	 // byte order are taken only when the header lacks them.
	 if (connId != null && backend != null)
	 {
	    try
	    {
	       kxyMessage refMessage = (kxyMessage)
		  backend.getObjectRef (connId);
	       message.m_nestedDescriptor = refMessage.m_nestedDescriptor;
	       message.m_nestedDataOffset = refMessage.m_nestedDataOffset;
	       message.m_nestedDataLength = refMessage.m_nestedDataLength;
	       if (header.get ("characterSet") == null)
		  message.m_CCSID = refMessage.m_CCSID;
	       if (header.get ("encoding") == null)
		  message.m_byteOrder = refMessage.m_byteOrder;
	    }
	    catch (Throwable t) {}
	 }

	 if (kxyServer.m_trace)
	 {
	    kxyServer.m_stderr.println ("CCSID: " + message.m_CCSID);
	    kxyServer.m_stderr.println
	       ("Byte Order: " + message.m_byteOrder);
	 }
	 // Gets the host possibly replaced by the pFormat prefix, not the argument as passed.
	 kxyMessage.decodeMessage
	    (header, mdrMessage, rawData, host, message, queue);
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitObject ("decodeXML", message);

      return (message);
   }

   /**
    * Fills the static tables only while m_controlOptions is null, so later calls keep them, but
    * m_systemFormats is rebuilt on every call.
    */
   public static void init ()
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("init");

      try
      {
	 if (m_controlOptions == null)
	 {
	    m_controlOptions = new Hashtable ();
	    // Each control name maps to a kxyEdit type code that tells how its value is typed.
	    m_controlOptions.put ("report", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("messageType", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("expiry", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("feedback", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("encoding", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("characterSet", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("format", new Integer(kxyEdit.STRING_TYPE));
	    m_controlOptions.put ("priority", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("persistence", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("messageId", new Integer(kxyEdit.BYTES_TYPE));
	    m_controlOptions.put ("correlationId", new Integer(kxyEdit.BYTES_TYPE));
	    m_controlOptions.put ("backoutCount", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("replyToQueueName", new Integer(kxyEdit.STRING_TYPE));
	    m_controlOptions.put ("replyToQueueManagerName", new Integer(kxyEdit.STRING_TYPE));
	    m_controlOptions.put ("userId", new Integer(kxyEdit.STRING_TYPE));
	    m_controlOptions.put ("accountingToken", new Integer(kxyEdit.BYTES_TYPE));
	    m_controlOptions.put ("applicationIdData", new Integer(kxyEdit.STRING_TYPE));
	    m_controlOptions.put ("putApplicationType", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("putApplicationName", new Integer(kxyEdit.STRING_TYPE));
	    m_controlOptions.put ("putDateTime", new Integer(kxyEdit.DATE_TIME_TYPE));
	    m_controlOptions.put ("applicationOriginData", new Integer(kxyEdit.STRING_TYPE));
	    m_controlOptions.put ("groupId", new Integer(kxyEdit.BYTES_TYPE));
	    m_controlOptions.put ("messageSequenceNumber", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("offset", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("messageFlags", new Integer(kxyEdit.INT_TYPE));
	    m_controlOptions.put ("originalLength", new Integer(kxyEdit.INT_TYPE));
	    // Readable report-option names mapped to the MQRO constants.
	    m_report = new Hashtable ();
	    m_report.put ("exception", new Integer(MQC.MQRO_EXCEPTION));
	    m_report.put ("exceptionWithData", new Integer(MQC.MQRO_EXCEPTION_WITH_DATA));
	    m_report.put ("exceptionWithFullData", new Integer(MQC.MQRO_EXCEPTION_WITH_FULL_DATA));
	    m_report.put ("expiration", new Integer(MQC.MQRO_EXPIRATION));
	    m_report.put ("expirationWithData", new Integer(MQC.MQRO_EXPIRATION_WITH_DATA));
	    m_report.put ("expirationWithFullData", new Integer(MQC.MQRO_EXPIRATION_WITH_FULL_DATA));
	    m_report.put ("coa", new Integer(MQC.MQRO_COA));
	    m_report.put ("coaWithData", new Integer(MQC.MQRO_COA_WITH_DATA));
	    m_report.put ("coaWithFullData", new Integer(MQC.MQRO_COA_WITH_FULL_DATA));
	    m_report.put ("cod", new Integer(MQC.MQRO_COD));
	    m_report.put ("codWithData", new Integer(MQC.MQRO_COD_WITH_DATA));
	    m_report.put ("codWithFullData", new Integer(MQC.MQRO_COD_WITH_FULL_DATA));
	    m_report.put ("newMessageId", new Integer(MQC.MQRO_NEW_MSG_ID));
	    m_report.put ("passMessageId", new Integer(MQC.MQRO_PASS_MSG_ID));
	    m_report.put ("copyMsgIdToCorrelId", new Integer(MQC.MQRO_COPY_MSG_ID_TO_CORREL_ID));
	    m_report.put ("passCorrelId", new Integer(MQC.MQRO_PASS_CORREL_ID));
	    m_report.put ("deadLetterQueue", new Integer(MQC.MQRO_DEAD_LETTER_Q));
	    m_report.put ("discardMessage", new Integer(MQC.MQRO_DISCARD_MSG));
	    m_report.put ("positiveAction", new Integer(MQC.MQRO_PAN));
	    m_report.put ("negativeAction", new Integer(MQC.MQRO_NAN));
	    // Readable names for the four message types.
	    m_messageType = new Hashtable ();
	    m_messageType.put ("datagram", new Integer(MQC.MQMT_DATAGRAM));
	    m_messageType.put ("request", new Integer(MQC.MQMT_REQUEST));
	    m_messageType.put ("reply", new Integer(MQC.MQMT_REPLY));
	    m_messageType.put ("report", new Integer(MQC.MQMT_REPORT));
	    // Feedback names mapped to MQFB constants; "error" maps to the IIH error code.
	    m_feedback = new Hashtable ();
	    m_feedback.put ("expiration", new Integer(MQC.MQFB_EXPIRATION));
	    m_feedback.put ("coa", new Integer(MQC.MQFB_COA));
	    m_feedback.put ("cod", new Integer(MQC.MQFB_COD));
	    m_feedback.put ("quit", new Integer(MQC.MQFB_QUIT));
	    m_feedback.put ("positiveAction", new Integer(MQC.MQFB_PAN));
	    m_feedback.put ("negativeAction", new Integer(MQC.MQFB_NAN));
	    m_feedback.put ("dataLengthZero", new Integer(MQC.MQFB_DATA_LENGTH_ZERO));
	    m_feedback.put ("dataLengthNegative", new Integer(MQC.MQFB_DATA_LENGTH_NEGATIVE));
	    m_feedback.put ("dataLengthTooBig", new Integer(MQC.MQFB_DATA_LENGTH_TOO_BIG));
	    m_feedback.put ("bufferOverflow", new Integer(MQC.MQFB_BUFFER_OVERFLOW));
	    m_feedback.put ("lengthOffByOne", new Integer(MQC.MQFB_LENGTH_OFF_BY_ONE));
	    m_feedback.put ("error", new Integer(MQC.MQFB_IIH_ERROR));
	    // Names for integer, decimal and float encoding constants.
	    m_encoding = new Hashtable ();
	    m_encoding.put ("integerNormal", new Integer(MQC.MQENC_INTEGER_NORMAL));
	    m_encoding.put ("integerReversed", new Integer(MQC.MQENC_INTEGER_REVERSED));
	    m_encoding.put ("decimalNormal", new Integer(MQC.MQENC_DECIMAL_NORMAL));
	    m_encoding.put ("decimalReversed", new Integer(MQC.MQENC_DECIMAL_REVERSED));
	    m_encoding.put ("floatNormal", new Integer(MQC.MQENC_FLOAT_IEEE_NORMAL));
	    m_encoding.put ("floatReversed", new Integer(MQC.MQENC_FLOAT_IEEE_REVERSED));
	    m_encoding.put ("float390", new Integer(MQC.MQENC_FLOAT_S390));
	    // Persistence names, including the queue-default setting.
	    m_persistence = new Hashtable ();
	    m_persistence.put ("persistent", new Integer(MQC.MQPER_PERSISTENT));
	    m_persistence.put ("notPersistence", new Integer(MQC.MQPER_NOT_PERSISTENT));
	    m_persistence.put ("default", new Integer(MQC.MQPER_PERSISTENCE_AS_Q_DEF));
	    // Names for the MQAT put-application type constants.
	    m_putApplicationType = new Hashtable ();
	    m_putApplicationType.put ("aix", new Integer(MQC.MQAT_AIX));
	    m_putApplicationType.put ("cics", new Integer(MQC.MQAT_CICS));
	    m_putApplicationType.put ("dos", new Integer(MQC.MQAT_DOS));
	    m_putApplicationType.put ("ims", new Integer(MQC.MQAT_IMS));
	    m_putApplicationType.put ("mvs", new Integer(MQC.MQAT_MVS));
	    m_putApplicationType.put ("os2", new Integer(MQC.MQAT_OS2));
	    m_putApplicationType.put ("os400", new Integer(MQC.MQAT_OS400));
	    m_putApplicationType.put ("queueManager", new Integer(MQC.MQAT_QMGR));
	    m_putApplicationType.put ("unix", new Integer(MQC.MQAT_UNIX));
	    m_putApplicationType.put ("windows", new Integer(MQC.MQAT_WINDOWS));
	    m_putApplicationType.put ("java", new Integer(MQC.MQAT_JAVA));
	 }

	 // These header editor formats are skipped, so a format such as MQMD from the editor list
	 // never enters m_systemFormats, while other MQ-prefixed ones do.
	 Vector defaultEditors = new Vector ();
	 defaultEditors.add ("MQMD");
	 defaultEditors.add ("MQMH1");
	 defaultEditors.add ("MQMH1_2");
	 defaultEditors.add ("MQMT");
	 defaultEditors.add ("MQCFH");
	 defaultEditors.add ("MQMH");
	 m_systemFormats = new Vector ();
	 String[] formats = KxmSpi.getFormatList (":CandleInternal.MessageEditor");
	 for (int i = 0; i < formats.length; i++)
	 {
	    if (formats[i].startsWith("MQ")
		  && !defaultEditors.contains(formats[i]))
	       m_systemFormats.add (formats[i]);
	 }
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("init");
   }

   /**
    * The superclass update runs first, then updateColumns, then messageId and groupId are taken
    * from the given message's MQ message. The cast sits outside the try, so a message of another
    * type throws ClassCastException unwrapped, and this message needs its own MQ message when the
    * argument has one.
    */
   public void updateControl (kxyMessage mdrMessage, String typeOfMessage,
	 kxyQueue queue)
      throws kxyException
   {
      super.updateControl (mdrMessage, typeOfMessage, queue);

      if (m_Ras1.isOn())
	 m_Ras1.Entry ("updateControl(kxyMessage, String)");

      kxyMQSeriesMessage mqMessage = (kxyMQSeriesMessage)mdrMessage;

      try
      {
	 updateColumns (mqMessage, queue);
	 if (mqMessage != null && mqMessage.m_mqMessage != null)
	 {
	    m_mqMessage.messageId =
	       mqMessage.m_mqMessage.messageId;
	    m_mqMessage.groupId =
	       mqMessage.m_mqMessage.groupId;
	 }
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("updateControl(kxyMessage, String)");
   }

   /**
    * Copies descriptor fields from this message's MQ message to the copy's; both must be non-null.
    * Array fields such as messageId, correlationId, accountingToken and groupId are assigned by
    * reference, so the two messages share those arrays, and originalLength is not copied.
    */
   public void updateControl (kxyMQSeriesMessage copy)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("updateControl(kxyMQSeriesMessage)");

      try
      {
	 copy.m_mqMessage.report = m_mqMessage.report;
	 copy.m_mqMessage.messageType = m_mqMessage.messageType;
	 copy.m_mqMessage.expiry = m_mqMessage.expiry;
	 copy.m_mqMessage.feedback = m_mqMessage.feedback;
	 copy.m_mqMessage.encoding = m_mqMessage.encoding;
	 copy.m_mqMessage.characterSet = m_mqMessage.characterSet;
	 copy.m_mqMessage.format = m_mqMessage.format;
	 copy.m_mqMessage.priority = m_mqMessage.priority;
	 copy.m_mqMessage.persistence = m_mqMessage.persistence;
	 copy.m_mqMessage.messageId = m_mqMessage.messageId;
	 copy.m_mqMessage.correlationId = m_mqMessage.correlationId;
	 copy.m_mqMessage.backoutCount = m_mqMessage.backoutCount;
	 copy.m_mqMessage.replyToQueueName = m_mqMessage.replyToQueueName;
	 copy.m_mqMessage.replyToQueueManagerName = m_mqMessage.replyToQueueManagerName;
	 copy.m_mqMessage.userId = m_mqMessage.userId;
	 copy.m_mqMessage.accountingToken = m_mqMessage.accountingToken;
	 copy.m_mqMessage.applicationIdData = m_mqMessage.applicationIdData;
	 copy.m_mqMessage.putApplicationType = m_mqMessage.putApplicationType;
	 copy.m_mqMessage.putApplicationName = m_mqMessage.putApplicationName;
	 copy.m_mqMessage.putDateTime = m_mqMessage.putDateTime;
	 copy.m_mqMessage.applicationOriginData = m_mqMessage.applicationOriginData;
	 copy.m_mqMessage.groupId = m_mqMessage.groupId;
	 copy.m_mqMessage.messageFlags = m_mqMessage.messageFlags;
	 copy.m_mqMessage.offset = m_mqMessage.offset;
	 copy.m_mqMessage.messageSequenceNumber = m_mqMessage.messageSequenceNumber;
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("updateControl(kxyMQSeriesMessage)");
   }

   /**
    * Asks getControls for a single field; the result is null when the returned table has no entry
    * under that name.
    */
   public String getHeaderValue (String headerName)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("getHeaderValue");

      String value = null;
      Vector fields = new Vector ();

      try
      {
	 fields.add (headerName);
	 value = (String)kxyMQSeriesQueue.getControls
	    (m_mqMessage, fields).get (headerName);
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitString ("getHeaderValue", value);

      return (value);
   }

   /**
    * Applies one control through setControls and mirrors format and characterSet, matched ignoring
    * case, into m_format and m_CCSID. A non-numeric characterSet fails after setControls has
    * already changed the MQ message.
    */
   public void setHeaderValue (String headerName, String headerValue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("setHeaderValue");

      Hashtable tmp = new Hashtable ();

      try
      {
	 tmp.put (headerName, headerValue);
	 kxyMQSeriesQueue.setControls (m_mqMessage, tmp);
	 if (headerName.equalsIgnoreCase ("format"))
	    m_format = headerValue;
	 else if (headerName.equalsIgnoreCase ("characterSet"))
	    m_CCSID = Integer.parseInt (headerValue);
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("setHeaderValue");
   }

   /**
    * Re-parses the attached MQ message from position zero after setDefaults. m_isNew survives, and
    * the saved data offset and length are restored only when original data existed and parsing
    * produced no MDR message, in which case the whole message is loaded first.
    */
   public void fromQueue (kxyQueue queue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("fromQueue");

      MQMessage mqMessage = m_mqMessage;
      boolean isNew = m_isNew;
      byte[] data = m_originalData;
      int offset = m_dataOffset;
      int length = m_dataLength;

      try
      {
	 Hashtable options;

	 queue.peekMDRFormats ();
	 mqMessage.seek (0);
	 setDefaults ();
	 m_isNew = isNew;
	 options = new Hashtable ();
	 options.put ("FilterDict", kxyDS.getFilters(new Hashtable()));
	 options.put ("VariantDict", kxyDS.getVariants(new Hashtable()));
	 options.put ("Queue", queue);
	 if (queue.m_MDR != null)
	    options.put ("MDR", queue.m_MDR);
	 parseMessageFromQueue (mqMessage, options);
	 if (data != null && m_mdrMessage == null)
	 {
	    entireMessage (queue);
	    m_originalData = null;
	    m_dataOffset = offset;
	    m_dataLength = length;
	    entireColumn ();
	    trimBuffer (queue);
	 }
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("fromQueue");
   }

   /**
    * Without an attached MQ message the result is false.
    */
   public boolean hasGroup ()
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("hasGroup");

      boolean hasGroup = false;

      try
      {
	 // True when messageFlags has the in-group or last-in-group bit and groupId differs from
	 // MQGI_NONE.
	 if (m_mqMessage != null
	       && (m_mqMessage.messageFlags & (MQC.MQMF_MSG_IN_GROUP | MQC.MQMF_LAST_MSG_IN_GROUP)) != 0
	       && !kxyMQSeriesQueue.bytesEqual (m_mqMessage.groupId, MQC.MQGI_NONE))
	 {
	    hasGroup = true;
	 }
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitBoolean ("hasGroup", hasGroup);

      return (hasGroup);
   }

   /**
    * Reports whether an MQ message is attached.
    */
   public boolean isQueueMessage ()
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("isQueueMessage");

      boolean isQueueMessage = false;

      isQueueMessage = m_mqMessage != null;

      if (m_Ras1.isOn())
	 m_Ras1.ExitBoolean ("isQueueMessage", isQueueMessage);

      return (isQueueMessage);
   }

   /**
    * Loads the full body from the temp file (the session's file for duplicates) when the message
    * is incomplete or original data is held. MDR_RAW re-parses it with partial parsing off, and
    * other types rebuild m_data through the MQ message. m_originalData is cleared in every
    * successful case.
    */
   public void entireMessage (kxyQueue queue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("entireMessage");

      try
      {
	 if (!m_isComplete || m_originalData != null)
	 {
	    File file;
	    byte[] data;

	    if (m_duplicate)
	       file = queue.m_backend.m_session.m_tempFile;
	    else
	       file = queue.m_tempFile;
	    data = kxySession.readMessage (file, m_fileOffset, m_fileLength);

	    if (m_kxyType.equals ("MDR_RAW"))
	    {
	       m_mdrMessage = null;
	       m_mdrSystemMessage = null;
	       m_enablePartial = false;
	       parseMessage (queue, queue.m_MDR, data);
	       m_enablePartial = true;
	       m_isComplete = true;
	    }
	    else
	    {
	       m_data = data;

	       // The saved bytes are written into the MQ message and read back from position zero, so
	       // the same CCSID handling as the first read applies to the full length.
	       m_mqMessage.write (m_data);
	       m_mqMessage.seek (0);
	       m_isComplete = true;
	       m_length = m_originalLength;
	       m_remainingLength = 0;

	       int ccsid = m_mqMessage.characterSet;
	       if ((kxyServer.m_ccsid.contains(""+ccsid))
		     && m_mqMessage.format.trim().equals("MQSTR"))
	       {
		  m_mqMessage.characterSet = kxyMessage.encodingOf (ccsid);
		  try
		  {
		     m_data = kxyMQSeriesQueue.readFullyString
			(m_mqMessage, m_length).getBytes ("UTF-8");
		  }
		  catch (Throwable t)
		  {
		     m_mqMessage.seek (0);
		     m_data = new byte [m_length];
		     m_mqMessage.readFully (m_data);
		  }
	       }
	       else
	       {
		  m_data = new byte [m_length];
		  m_mqMessage.readFully (m_data);
	    	  // Text is translated through the editor code page. The result is re-encoded in the
	    	  // message's code page, and a failed translation leaves the raw bytes.
	    	  if (kxyEdit.isText(m_data, kxyMessage.encodingOf (m_CCSID)))
	    	  {
	    	     try
	    	     {
			if (kxyServer.m_trace)
			   kxyServer.m_stderr.println ("isText has returned true in entireMessage for CCSID: "+kxyMessage.encodingOf (m_CCSID));
	    		 if (kxyServer.m_trace)
	    			 kxyServer.m_stderr.println ("Translating text in entireMessage for CCSID: "+kxyMessage.encodingOf (m_CCSID));
	    	    	KxmEncoding codePage = new KxmEncoding(""+kxyMessage.encodingOf (m_CCSID));
	    	    	KxmField text = new KxmMessage(m_data, ":CandleInternal.MessageEditor:MessageTranslation", 2, codePage);
	    	    	m_data = text.getString().getBytes(kxyMessage.charsetOf(m_CCSID));
		     }
	    	     catch (Throwable t) {}
	    	  }
	       }
	       // Restores the received CCSID and clears the buffer, leaving m_data as the only copy of
	       // the body.
	       m_mqMessage.characterSet = ccsid;
	       m_mqMessage.clearMessage ();
	    }
	 }
	 m_originalData = null;
      }
      catch (Throwable t)
      {
	 kxyException.trace (t);
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("entireMessage");
   }

   /**
    * For an incomplete message, returns buffer followed by the last m_restBytes bytes of the saved
    * body; for a complete one, buffer itself. Example: a 100-byte buffer, m_restBytes 40 and a
    * 500-byte saved body give 140 bytes ending with saved bytes 460 to 499.
    */
   public byte[] entireMessageData (byte[] buffer, kxyQueue queue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("entireMessageData");

      byte[] data = buffer;

      try
      {
	 if (!m_isComplete)
	 {
	    File file;
	    byte[] tmpData;

	    if (m_duplicate)
	       file = queue.m_backend.m_session.m_tempFile;
	    else
	       file = queue.m_tempFile;
	    tmpData = kxySession.readMessage (file, m_fileOffset, m_fileLength);

	    data = new byte [buffer.length + m_restBytes];
	    System.arraycopy (buffer, 0, data, 0, buffer.length);
	    System.arraycopy (tmpData, tmpData.length - m_restBytes, data,
		  buffer.length, m_restBytes);
	 }
      }
      catch (Throwable t)
      {
	 kxyException.trace (t);
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitObject ("entireMessageData", data);

      return (data);
   }

   /**
    * Prints the controls without messageId and correlationId, dropping values that are blank after
    * trimming, then the body lines separated by spaces; the data offset is restored at the end so
    * the caller's read position is kept.
    */
   public static void audit (MQMessage mqMessage, PrintWriter stderr)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("audit");

      try
      {
	 Object key;
	 Hashtable controls = kxyMQSeriesQueue.getControls (mqMessage);
	 controls.remove ("messageId");
	 controls.remove ("correlationId");
	 Enumeration e = controls.keys ();
	 while (e.hasMoreElements())
	 {
	    key = e.nextElement ();
	    String value = ((String)controls.get(key)).trim();
	    if (value.equals(""))
	       controls.remove (key);
	    else
	       controls.put (key, value);
	 }
	 stderr.print (" Control(" + controls + ")");
	 int offset = mqMessage.getDataOffset ();
	 mqMessage.setDataOffset (0);
	 stderr.print (" Data(");
	 // An empty body prints "Data()" with no read attempted.
	 boolean done = mqMessage.getDataLength() == 0;
	 while (!done)
	 {
	    try
	    {
	       int off = mqMessage.getDataOffset ();
	       String line = mqMessage.readLine ();
	       stderr.print (line);
	       done = mqMessage.getDataLength() == 0;
	       if (!done)
		  stderr.print (" ");
	       else
	       {
		  // After the last line, it rereads from the line start one character more than the line;
		  // success means a line end followed it, and a separating space is printed.
		  mqMessage.setDataOffset (off);
		  try
		  {
		     mqMessage.readString (line.length()+1);
		     stderr.print (" ");
		  }
		  catch (Throwable t) {}
	       }
	    }
	    catch (Throwable t)
	    {
	       // A read error ends the loop after tracing, so the closing parenthesis and offset
	       // restore still happen.
	       kxyException.trace (t);
	       done = true;
	    }
	 }
	 stderr.print (")");
	 mqMessage.setDataOffset (offset);
      }
      catch (Throwable t)
      {
	 kxyException.trace (t);
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("audit");
   }

   /**
    * Both keys are the same string, "Options".
    */
   public final static String PUT_OPTIONS = "Options";
   public final static String GET_OPTIONS = "Options";
}
