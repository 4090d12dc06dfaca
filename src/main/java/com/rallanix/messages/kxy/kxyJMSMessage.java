/*
 * Converts between JMS messages and the program's kxyMessage. A message browsed from a queue is
 * turned into bytes and a header table by parseMessageFromQueue and getHeader. toJMS builds a text
 * or bytes JMS message from the data and that table when a message is sent. decodeXML and
 * setHeader rebuild a message from a client request, checking numeric header values on the way in,
 * and encodeXML chooses which header fields go back to the client. The header Hashtable, holding
 * only strings plus the Properties list, is the state every path reads and writes.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * JMS-backed message. Its header is a table of the JMSMD fields (JMSMessageID, JMSPriority, ...,
 * String values) with the message's properties under Properties/Property (Name, Type, Value).
 * A text message has the format TextMessage (its text as UTF-8, CCSID 1208); any other message is
 * written as a bytes message.
 */
public class kxyJMSMessage extends kxyMessage
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyJMSMessage");

   // The JMSMD header fields, in the order a message is built from them.
   static String[] m_headerFields = { "JMSMessageID", "JMSCorrelationID", "JMSDeliveryMode",
      "JMSDestination", "JMSExpiration", "JMSPriority", "JMSRedelivered", "JMSReplyTo",
      "JMSTimestamp", "JMSType" };

   // The JMSMD fields that the provider sets on a send, and that a copy does not carry.
   static String[] m_providerFields = { "JMSMessageID", "JMSDestination", "JMSRedelivered",
      "JMSTimestamp" };

   /**
    * toJMS compares m_format with this to choose between a text message and a bytes message.
    */
   public static final String TEXT_FORMAT = "TextMessage";

   /**
    * Every constructor sets m_CCSID to this value, so charsetOf always turns text into bytes and
    * back with the same encoding.
    */
   public static final int TEXT_CCSID = 1208;

   /**
    * Holds the JMS message this object was browsed as or last sent as. It stays null for a message
    * built from a request or from a file until it is written without forwarding.
    */
   public Message m_jmsMessage;

   /**
    * Keys are JMSMD field names with String values, plus Properties, which maps to a table whose
    * Property entry is one {Name, Type, Value} table or a Vector of them.
    */
   public Hashtable m_header = new Hashtable ();

   public kxyJMSMessage (String format, String host)
      throws kxyException
   {
      super (format, host);

      if (m_Ras1.isOn())
	 m_Ras1.EntryConstructor (this, "(String, String)");

      m_CCSID = TEXT_CCSID;

      if (m_Ras1.isOn())
	 m_Ras1.ExitConstructor ("(String, String)");
   }

   /**
    * Used by copy, which fills the new object through set before replacing its header.
    */
   public kxyJMSMessage ()
   {
      m_CCSID = TEXT_CCSID;
   }

   /**
    * Builds the message from one browsed from the queue. The options are those of
    * kxyQueue.parsePeek: Queue, MDR, FilterDict, VariantDict.
    */
   public kxyJMSMessage (Message jmsMessage, Hashtable options)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.EntryConstructor (this, "(Message, Hashtable)");

      try
      {
	 parseMessageFromQueue (jmsMessage, options);
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitConstructor ("(Message, Hashtable)");
   }

   /**
    * Sets the header, format and data from a JMS message, using the FilterDict and VariantDict
    * parse options. A text body becomes UTF-8 bytes, so the text héllo gives 6 bytes because é
    * takes two. A bytes body is read whole, and any other kind of message gets empty data and only
    * its header.
    */
   public void parseMessageFromQueue (Message jmsMessage, Hashtable options)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("parseMessageFromQueue");

      try
      {
	 byte[] data;

	 m_jmsMessage = jmsMessage;
	 m_filters = (KxmMessage)options.get ("FilterDict");
	 m_variants = (KxmMessage)options.get ("VariantDict");

	 kxyQueue queue = (kxyQueue)options.get ("Queue");
	 String MDR = (String)options.get ("MDR");

	 m_header = getHeader (jmsMessage);
	 m_CCSID = TEXT_CCSID;

	 if (jmsMessage instanceof TextMessage)
	 {
	    String text = ((TextMessage)jmsMessage).getText ();

	    m_format = TEXT_FORMAT;
	    data = (text == null ? "" : text).getBytes (charsetOf (m_CCSID));
	 }
	 else if (jmsMessage instanceof BytesMessage)
	 {
	    m_format = "";
	    ((BytesMessage)jmsMessage).reset ();
	    data = new byte [(int)((BytesMessage)jmsMessage).getBodyLength ()];
	    ((BytesMessage)jmsMessage).readBytes (data);
	 }
	 else
	 {
	    // Map, object and stream messages: only their header is shown.
	    m_format = "";
	    data = new byte [0];
	 }

	 m_originalLength = data.length;
	 // JMS hands over the whole body at once, so no part of it is left to get from the queue.
	 m_remainingLength = 0;

	 // parseMessage decides m_isComplete from the data and the queue's MDR.
	 parseMessage (queue, MDR, data);

	 // The whole data of a partial message waits in the queue's spool file.
	 if (!m_isComplete)
	 {
	    // m_fileOffset and m_fileLength record where the whole data sits in the spool file, so the
	    // rest of the message can be loaded later.
	    m_fileOffset = kxySession.writeMessage (queue.m_tempFile, data);
	    m_fileLength = data.length;
	 }
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("parseMessageFromQueue");
   }

   /**
    * The JMSMD table of a JMS message: header fields and properties, as strings.
    */
   public static Hashtable getHeader (Message jmsMessage)
      throws kxyException
   {
      Hashtable header = new Hashtable ();

      try
      {
	 putValue (header, "JMSMessageID", jmsMessage.getJMSMessageID ());
	 putValue (header, "JMSCorrelationID", jmsMessage.getJMSCorrelationID ());
	 putValue (header, "JMSDeliveryMode", "" + jmsMessage.getJMSDeliveryMode ());
	 putValue (header, "JMSDestination", getName (jmsMessage.getJMSDestination ()));
	 putValue (header, "JMSExpiration", "" + jmsMessage.getJMSExpiration ());
	 putValue (header, "JMSPriority", "" + jmsMessage.getJMSPriority ());
	 putValue (header, "JMSRedelivered", "" + jmsMessage.getJMSRedelivered ());
	 putValue (header, "JMSReplyTo", getName (jmsMessage.getJMSReplyTo ()));
	 putValue (header, "JMSTimestamp", "" + jmsMessage.getJMSTimestamp ());
	 putValue (header, "JMSType", jmsMessage.getJMSType ());

	 Vector properties = new Vector ();
	 Enumeration names = jmsMessage.getPropertyNames ();

	 while (names.hasMoreElements ())
	 {
	    String name = (String)names.nextElement ();
	    Object value = jmsMessage.getObjectProperty (name);
	    Hashtable property = new Hashtable ();

	    property.put ("Name", name);
	    property.put ("Type", value.getClass ().getSimpleName ());
	    property.put ("Value", value.toString ());
	    properties.add (property);
	 }
	 if (properties.size () > 0)
	 {
	    Hashtable list = new Hashtable ();

	    list.put ("Property", properties);
	    header.put ("Properties", list);
	 }
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      return (header);
   }

   static void putValue (Hashtable header, String name, String value)
   {
      if (value != null)
	 header.put (name, value);
   }

   /**
    * Returns a queue's or topic's name, and toString for any other destination. A null destination
    * gives null, which putValue then drops.
    */
   static String getName (Destination destination)
      throws Exception
   {
      if (destination instanceof javax.jms.Queue)
	 return ((javax.jms.Queue)destination).getQueueName ();
      if (destination instanceof javax.jms.Topic)
	 return ((javax.jms.Topic)destination).getTopicName ();
      return destination == null ? null : destination.toString ();
   }

   /**
    * The header values of a request go into the table: the JMSMD fields that it names (integers
    * checked) and its Properties.
    */
   public static void setHeader (Hashtable header, Hashtable values)
      throws kxyException
   {
      String name = null;

      try
      {
	 for (int i = 0; i < m_headerFields.length; i++)
	 {
	    name = m_headerFields[i];
	    Object value = values.get (name);

	    if (value instanceof String)
	    {
	       if (name.equals ("JMSDeliveryMode") || name.equals ("JMSPriority"))
		  Integer.parseInt (((String)value).trim ());
	       else if (name.equals ("JMSExpiration") || name.equals ("JMSTimestamp"))
		  Long.parseLong (((String)value).trim ());
	       header.put (name, ((String)value).trim ());
	    }
	 }
	 name = "Properties";
	 if (values.get (name) instanceof Hashtable)
	    header.put (name, values.get (name));
	 else if (values.get (name) != null)
	    header.remove (name);
      }
      catch (NumberFormatException e)
      {
	 throw kxyException.format ("KXY_ERR_HEADER_VALUE", name, "" + values.get (name));
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }
   }

   /**
    * The properties of the header: a Vector of {Name, Type, Value}.
    */
   static Vector getProperties (Hashtable header)
   {
      Vector properties = new Vector ();
      Object list = header.get ("Properties");

      if (list instanceof Hashtable)
      {
	 Object property = ((Hashtable)list).get ("Property");

	 if (property instanceof Vector)
	    properties = (Vector)property;
	 else if (property != null)
	    properties.add (property);
      }
      return (properties);
   }

   /**
    * A JMS message of this message's data and header, for a send in that session.
    */
   public Message toJMS (Session session, kxyQueue queue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("toJMS");

      Message jmsMessage;
      String value;

      try
      {
	 byte[] data = getMessageData (queue);

	 if (TEXT_FORMAT.equals (m_format))
	    jmsMessage = session.createTextMessage (new String (data, charsetOf (m_CCSID)));
	 else
	 {
	    jmsMessage = session.createBytesMessage ();
	    ((BytesMessage)jmsMessage).writeBytes (data);
	 }
	 if ((value = (String)m_header.get ("JMSCorrelationID")) != null)
	    jmsMessage.setJMSCorrelationID (value);
	 if ((value = (String)m_header.get ("JMSType")) != null)
	    jmsMessage.setJMSType (value);
	 // An empty reply-to is skipped. Any other value is treated as a queue name in this session.
	 if ((value = (String)m_header.get ("JMSReplyTo")) != null && value.length () > 0)
	    jmsMessage.setJMSReplyTo (session.createQueue (value));

	 Vector properties = getProperties (m_header);

	 for (int i = 0; i < properties.size (); i++)
	 {
	    Hashtable property = (Hashtable)properties.get (i);
	    String name = (String)property.get ("Name");
	    String type = (String)property.get ("Type");

	    value = (String)property.get ("Value");
	    if (value == null)
	       value = "";
	    // A property without a Type is sent as a string. Parse failures, such as abc for an
	    // Integer, are wrapped into kxyException. Boolean.parseBoolean gives true only for true in
	    // any case, so yes becomes false. Any type other than these eight fails with
	    // KXY_ERR_HEADER_VALUE.
	    if (type == null || type.equals ("String"))
	       jmsMessage.setStringProperty (name, value);
	    else if (type.equals ("Boolean"))
	       jmsMessage.setBooleanProperty (name, Boolean.parseBoolean (value.trim ()));
	    else if (type.equals ("Byte"))
	       jmsMessage.setByteProperty (name, Byte.parseByte (value.trim ()));
	    else if (type.equals ("Short"))
	       jmsMessage.setShortProperty (name, Short.parseShort (value.trim ()));
	    else if (type.equals ("Integer"))
	       jmsMessage.setIntProperty (name, Integer.parseInt (value.trim ()));
	    else if (type.equals ("Long"))
	       jmsMessage.setLongProperty (name, Long.parseLong (value.trim ()));
	    else if (type.equals ("Float"))
	       jmsMessage.setFloatProperty (name, Float.parseFloat (value.trim ()));
	    else if (type.equals ("Double"))
	       jmsMessage.setDoubleProperty (name, Double.parseDouble (value.trim ()));
	    else
	       throw kxyException.format ("KXY_ERR_HEADER_VALUE", "Properties.Property.Type", type);
	 }
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitObject ("toJMS", jmsMessage);

      return (jmsMessage);
   }

   /**
    * An integer header value, or the default when it has none.
    */
   public long getHeaderLong (String name, long defaultValue)
   {
      // Example: JMSPriority with an empty or blank value gives defaultValue, and " 9 " gives 9.
      String value = (String)m_header.get (name);

      return value == null || value.trim ().length () == 0 ? defaultValue : Long.parseLong (value.trim ());
   }

   /**
    * When control is false only env and characterSet are sent. For example, fields JMSPriority and
    * Foo send just JMSPriority, while fields Foo alone return null because no header field
    * matched.
    */
   public Vector encodeXML (boolean control, Vector fields, kxyQueue queue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("encodeXML");

      Vector xmlMessages = null;

      try
      {
	 Hashtable controls = new Hashtable ();

	 // As for MQ: an empty list shows every header field, a list only those it names, and a
	 // list that names none of them nothing.
	 if (control)
	 {
	    if (fields == null || fields.size () == 0)
	       controls.putAll (m_header);
	    else
	       for (int i = 0; i < fields.size (); i++)
		  if (m_header.get (fields.get (i)) != null)
		     controls.put (fields.get (i), m_header.get (fields.get (i)));
	    if (fields != null && fields.size () != 0 && controls.size () == 0)
	       return (null);
	    // format is added after the empty-match check, so it never makes a list of unknown fields
	    // count as a match.
	    controls.put ("format", m_format);
	 }
	 controls.put ("env", "JMS");
	 controls.put ("characterSet", "" + m_CCSID);

	 xmlMessages = encodeMessage (controls, null, control, queue);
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
    * A standalone copy: the header without what the provider sets on a send.
    */
   public kxyMessage copy (kxyIQueue queue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("copy");

      kxyJMSMessage copy;

      try
      {
	 copy = new kxyJMSMessage ();
	 copy.set (this);
	 copy.m_header = (Hashtable)m_header.clone ();
	 for (int i = 0; i < m_providerFields.length; i++)
	    copy.m_header.remove (m_providerFields[i]);
	 copy.copyPartialMessage (this, (kxyQueue)queue);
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
    * The updated message takes the reference message's JMSMessageID: the one to replace.
    */
   public void updateControl (kxyMessage refMessage, String typeOfMessage, kxyQueue queue)
      throws kxyException
   {
      super.updateControl (refMessage, typeOfMessage, queue);

      if (m_Ras1.isOn())
	 m_Ras1.Entry ("updateControl");

      try
      {
	 updateColumns (refMessage, queue);
	 if (refMessage instanceof kxyJMSMessage)
	 {
	    String id = (String)((kxyJMSMessage)refMessage).m_header.get ("JMSMessageID");

	    if (id != null)
	       m_header.put ("JMSMessageID", id);
	 }
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitVoid ("updateControl");
   }

   /**
    * Rebuilds a message from the client's request: {Header, Body, Hexa}. The header starts from
    * the reference message's (ConnId) and takes the JMSMD values the request gives.
    */
   public static kxyJMSMessage decodeXML
      (Vector xmlMessages, String host, kxyRPCBackend backend, kxyQueue queue)
      throws kxyException
   {
      if (m_Ras1.isOn())
	 m_Ras1.Entry ("decodeXML");

      kxyJMSMessage message = null;

      try
      {
	 Hashtable rpcMessage = (Hashtable)xmlMessages.get (0);
	 Hashtable header = (Hashtable)rpcMessage.get ("Header");

	 if (header == null)
	    header = new Hashtable ();

	 String connId = (String)header.get ("ConnId");
	 String pFormat = (String)header.get ("pFormat");
	 int pos;

	 // pFormat ":host:format" overrides host, as for MQ; without a format the message is text.
	 if (pFormat == null || pFormat.trim ().length () == 0)
	    pFormat = (String)header.get ("format");
	 else if (pFormat.startsWith (":"))
	 {
	    pos = pFormat.lastIndexOf (":");
	    host = pos == 0 ? "" : pFormat.substring (0, pos);
	    pFormat = pFormat.substring (pos + 1);
	 }
	 if (pFormat == null)
	    pFormat = TEXT_FORMAT;

	 message = new kxyJMSMessage (pFormat, host);

	 if (connId != null && backend != null)
	 {
	    // getObjectRef must return a kxyJMSMessage here, or the cast fails and is wrapped.
	    kxyJMSMessage refMessage = (kxyJMSMessage)backend.getObjectRef (connId);

	    message.m_header = (Hashtable)refMessage.m_header.clone ();
	 }
	 setHeader (message.m_header, header);

	 kxyMessage.decodeMessage (header, (KxmField)rpcMessage.get ("Body"),
	       (KxmField)rpcMessage.get ("Hexa"), host, message, queue);
      }
      catch (Throwable t)
      {
	 throw kxyException.fill (t);
      }

      if (m_Ras1.isOn())
	 m_Ras1.ExitObject ("decodeXML", message);

      return (message);
   }
}
