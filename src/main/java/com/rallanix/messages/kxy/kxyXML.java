/*
 * Converts between the /RPC2 wire XML and the Java objects the handlers use, in both directions.
 * On the server side the byte-array constructor parses a request into m_operation, m_handle,
 * m_objId and m_params[0]. buildResponse then turns a handler's result Vector into reply bytes,
 * recursing through writePayload and writeEntry. On the client side decodeResponse runs
 * decodePayload, which reuses toTable so that decoded Tables follow the same rules as request
 * parameters. The remaining static methods copy, search, reorder and print KxmMessage trees for
 * both paths.
 */
package com.rallanix.messages.kxy;

import java.util.*;
import com.rallanix.roma.kxm.*;
import com.rallanix.trace.ras1.RAS1Trace;

/**
 * The /RPC2 protocol (request parse, response build, client-side response decode) and the XML
 * helpers of the profiles and the metadata.
 *
 * Request: {@code <Request><Header><Operation>op</Operation><Handle>h</Handle><ConnId>id</ConnId></Header>
 * <Body>parameters</Body></Request>}. m_params[0] is always present. For UpdateUserProfile and
 * UpdateGlobalProfile it is a KxmMessage (root Body) holding Body's children. Otherwise it is a
 * Hashtable of Body's children: a leaf is a String, an element with children a Hashtable, a repeated
 * element a Vector of those. Messages, MessageSelector, RowDataFilter, ColumnDataFilter and Header
 * are Hashtables whatever they hold; ColumnHeaderFilter is a Vector (of its children's values, or of
 * the texts of the element itself, repeated or not). Body and Hexa of Write and Update stay KxmFields.
 *
 * Response: {@code <Response><Header><ReturnCode>Success</ReturnCode></Header><Body>payloads</Body></Response>}.
 * When the result starts with a Hashtable, its entries (ReturnCode, Completion, Replaces) make the
 * Header. Every later element of the result is one payload element:
 * <pre>
 *   String             &lt;String&gt;text&lt;/String&gt; (a String that is an XML document is put inline, without its prolog)
 *   KxmMessage         &lt;Message&gt;the document's root element&lt;/Message&gt;
 *   Hashtable          &lt;Table&gt;one element per key&lt;/Table&gt;
 *   kxyBackendResource &lt;Resource&gt;one element per attribute&lt;/Resource&gt;
 *   array or Vector    &lt;List&gt;one payload element per entry (null entries are left out)&lt;/List&gt;
 * </pre>
 * Inside a Table, Resource or Header a key's value is written as: String: text; Hashtable: nested
 * elements; KxmField: its XML content under the key's name; Vector: the key repeated once per entry
 * (an entry that is itself a Vector or an array: a key element holding payload elements). So a Peek's
 * Vector of encodeXML Vectors, each holding Tables {Header, Body, Hexa}, is
 * {@code <List><List><Table><Body>..</Body><Header>..</Header></Table></List>...</List>}.
 * ["Exception", e]: ReturnCode Exception; Body holds Explanation, Type (Server for a kxyException,
 * else Java with a StackTrace) and a kxyException's CompletionCode, ReasonCode, ErrorMessage,
 * PartialCompletion and NewPort when set. Text is escaped.
 */
public class kxyXML {
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyXML");

   /** The "env" control of every encoded MQ message: its headers are MQSeries ones. */
   public static Object m_mqHeaders = "MQSeries";

   public String m_operation;                 // Command.
   public String m_handle;                   // Session handle, "" when absent.
   public String m_objId;                     // Connection, queue or message id, null when absent.
   public Vector m_params = new Vector();     // [0]: the parameters.

   public boolean m_status;                   // Decoded response: true on Success.
   public Throwable m_error;                  // Decoded response: the exception.
   public Object m_result;                    // Decoded response: the first payload.
   public KxmMessage m_response;              // Decoded response: the whole document (Header, every payload).

   /**
    * Names that always become a Hashtable in toValue, even as an empty or text-only element: an
    * empty <Messages/> gives an empty Hashtable, not text, and a text-only one loses its text.
    */
   static final List<String> m_tableKeys = Arrays.asList("Messages", "MessageSelector", "RowDataFilter", "ColumnDataFilter", "Header");
   /**
    * Names that always become a Vector in toTable, even with a single occurrence.
    */
   static final List<String> m_vectorKeys = Arrays.asList("ColumnHeaderFilter");

   /**
    * Used by decodeResponse, which fills the response fields instead of the request ones.
    */
   kxyXML() {
   }

   /** Parses a request. */
   public kxyXML(byte[] p_request) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);

      try {
         KxmMessage t_request = new KxmMessage(p_request);
         // Operation and Handle are read as trimmed text; ConnId goes through text so that an
         // absent element gives null.
         m_operation = t_request.getField("Header.Operation").getString().trim();
         m_handle = t_request.getField("Header.Handle").getString().trim();
         m_objId = text(t_request.getField("Header.ConnId"));

         KxmField t_body = t_request.getField("Body");
         // Profile updates keep the Body as XML: its content is set under a fresh root named Body,
         // so the handler gets a standalone KxmMessage.
         if (m_operation.equals("UpdateUserProfile") || m_operation.equals("UpdateGlobalProfile")) {
            KxmMessage t_message = createXml("Body");
            t_message.set(t_body);
            m_params.add(t_message);
         } else {
            // Write and Update pass true so their Body and Hexa children stay KxmFields instead of
            // being flattened to text.
            m_params.add(toTable(t_body, m_operation.equals("Write") || m_operation.equals("Update")));
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
   }

   static String text(KxmField p_field) throws Exception {
      // A getArrayLen of 0 means the element is absent, giving null; a present element gives its
      // trimmed text.
      return p_field.getArrayLen() == 0 ? null : p_field.getString().trim();
   }

   /** Body's children as a Hashtable (see the class comment); p_keepXml keeps Body and Hexa as KxmFields. */
   static Hashtable toTable(KxmField p_field, boolean p_keepXml) throws Exception {
      // Groups children by name in order of first appearance, so repeats of a name are gathered
      // even when other elements sit between them.
      LinkedHashMap<String, Vector> t_groups = new LinkedHashMap<String, Vector>();
      for (int i = 0; i < p_field.getNumOfFields(); i++) {
         KxmField t_child = p_field.getField(i);
         t_groups.computeIfAbsent(t_child.getName(), k -> new Vector()).add(t_child);
      }

      Hashtable t_table = new Hashtable();
      for (Map.Entry<String, Vector> t_entry : t_groups.entrySet()) {
         String t_name = t_entry.getKey();
         Vector t_list = t_entry.getValue();
         Object t_value;

         // Only the first Body or Hexa is kept; further occurrences of those names are dropped.
         if (p_keepXml && (t_name.equals("Body") || t_name.equals("Hexa"))) {
            t_value = t_list.get(0);
         } else if (m_vectorKeys.contains(t_name)) {
            Vector t_vector = new Vector();
            KxmField t_first = (KxmField)t_list.get(0);
            // One ColumnHeaderFilter with children yields its children's values whatever their
            // names, e.g. <C>a</C><C>b</C> inside it gives [a, b]; otherwise each occurrence gives
            // its own value and empty ones are skipped.
            if (t_list.size() == 1 && t_first.getNumOfFields() > 0) {
               for (int i = 0; i < t_first.getNumOfFields(); i++) t_vector.add(toValue(t_first.getField(i)));
            } else {
               for (int i = 0; i < t_list.size(); i++) {
                  KxmField t_one = (KxmField)t_list.get(i);
                  if (!t_one.isEmpty()) t_vector.add(toValue(t_one));
               }
            }
            t_value = t_vector;
         } else if (t_list.size() > 1) {
            Vector t_vector = new Vector();
            for (int i = 0; i < t_list.size(); i++) t_vector.add(toValue((KxmField)t_list.get(i)));
            t_value = t_vector;
         } else {
            t_value = toValue((KxmField)t_list.get(0));
         }
         t_table.put(t_name, t_value);
      }
      return t_table;
   }

   static Object toValue(KxmField p_field) throws Exception {
      // Mutually recursive with toTable; leaf text is returned untrimmed, unlike the request's
      // header fields.
      if (p_field.getNumOfFields() > 0 || m_tableKeys.contains(p_field.getName())) return toTable(p_field, false);
      return p_field.getString();
   }

   /** The response to a handler's result (see the class comment). */
   public static byte[] buildResponse(String p_operation, Vector p_result) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("buildResponse");

      byte[] t_bytes;

      try {
         StringBuilder t_header = new StringBuilder();
         StringBuilder t_body = new StringBuilder();
         // p_result must hold at least the return code; an empty Vector fails here and leaves as a
         // kxyException.
         Object t_first = p_result.get(0);

         // A Hashtable first element supplies the Header: ReturnCode first, then the other keys
         // sorted, so keys must be Strings; a missing ReturnCode simply writes no element.
         if (t_first instanceof Hashtable) {
            Hashtable t_table = (Hashtable)t_first;
            writeEntry(t_header, "ReturnCode", t_table.get("ReturnCode"));
            for (Object t_key : new TreeSet(t_table.keySet()))
               if (!t_key.equals("ReturnCode")) writeEntry(t_header, (String)t_key, t_table.get(t_key));
         } else {
            writeEntry(t_header, "ReturnCode", t_first);
         }

         // Only a first element equal to the String "Exception" switches to exception output; a
         // Hashtable whose ReturnCode is Exception still writes its later elements as payloads.
         if ("Exception".equals(t_first)) {
            // Element 1 must be the Throwable; any further elements are not written.
            writeException(t_body, (Throwable)p_result.get(1));
         } else {
            for (int i = 1; i < p_result.size(); i++) writePayload(t_body, p_result.get(i));
         }

         // The prolog declares UTF-8 and the text is encoded as UTF-8 just below, so the two
         // agree.
         String t_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Response><Header>" + t_header
               + "</Header><Body>" + t_body + "</Body></Response>\n";
         t_bytes = t_xml.getBytes("UTF-8");
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("buildResponse", t_bytes);
      return t_bytes;
   }

   static void writeException(StringBuilder p_out, Throwable p_e) throws Exception {
      // writeEntry drops null values, so codes a kxyException never set produce no element and
      // decode back as null.
      if (p_e instanceof kxyException) {
         kxyException t_e = (kxyException)p_e;
         writeEntry(p_out, "Explanation", t_e.getMessage());
         writeEntry(p_out, "Type", "Server");
         writeEntry(p_out, "CompletionCode", t_e.m_completionCode);
         writeEntry(p_out, "ReasonCode", t_e.m_reasonCode);
         writeEntry(p_out, "ErrorMessage", t_e.m_errorMessage);
         writeEntry(p_out, "PartialCompletion", t_e.m_partialCompletion);
         writeEntry(p_out, "NewPort", t_e.m_newPort);
      } else {
         // String concatenation gives "null" for a null p_e instead of failing.
         writeEntry(p_out, "Explanation", "" + p_e);
         writeEntry(p_out, "Type", "Java");
         writeEntry(p_out, "StackTrace", p_e == null ? null : kxyException.getStackTrace(p_e));
      }
   }

   /** One payload element (see the class comment). */
   static void writePayload(StringBuilder p_out, Object p_value) throws Exception {
      // Null is skipped here, which is how null entries of a List vanish.
      if (p_value == null) return;

      if (p_value instanceof String) {
         String t_text = (String)p_value;
         KxmMessage t_document = null;
         // Text that looks like markup is tried as XML; a parse failure is swallowed and the text
         // is escaped instead, e.g. "<a" becomes &lt;a.
         if (t_text.trim().startsWith("<")) {
            try {
               t_document = new KxmMessage(t_text.getBytes("UTF-8"));
            } catch (Throwable t) {
            }
         }
         p_out.append("<String>");
         // The document is written under its own root name, so its root element sits directly
         // inside String.
         if (t_document != null) p_out.append(inline(t_document, t_document.getName()));
         else escape(p_out, t_text);
         p_out.append("</String>");
      } else if (p_value instanceof KxmField) {
         p_out.append("<Message>").append(inline((KxmField)p_value, ((KxmField)p_value).getName())).append("</Message>");
      } else if (p_value instanceof Hashtable) {
         writeEntry(p_out, "Table", p_value);
      } else if (p_value instanceof kxyBackendResource) {
         writeEntry(p_out, "Resource", p_value);
      } else if (p_value instanceof Vector || p_value instanceof Object[]) {
         p_out.append("<List>");
         for (Object t_entry : list(p_value)) writePayload(p_out, t_entry);
         p_out.append("</List>");
      } else {
         // Any other type, e.g. an Integer 5, is written as <String>5</String> through toString.
         writeEntry(p_out, "String", p_value.toString());
      }
   }

   /**
    * Every caller shown checks for Vector or Object[] first; anything else would fail the cast.
    */
   static List list(Object p_value) {
      return p_value instanceof Vector ? (Vector)p_value : Arrays.asList((Object[])p_value);
   }

   /** The element p_name for a table entry's value (see the class comment); nothing for null. */
   static void writeEntry(StringBuilder p_out, String p_name, Object p_value) throws Exception {
      // Null values write nothing, so absent keys and unset fields leave no element.
      if (p_value == null) return;
      // A resource is written as its attribute table.
      if (p_value instanceof kxyBackendResource) p_value = ((kxyBackendResource)p_value).m_attributes;

      if (p_value instanceof Vector) {
         // A Vector repeats the key once per entry, e.g. key Q with [x, y] gives <Q>x</Q><Q>y</Q>;
         // an entry that is itself a list becomes one Q element holding payload elements.
         for (Object t_entry : (Vector)p_value) {
            if (t_entry instanceof Vector || t_entry instanceof Object[]) {
               p_out.append('<').append(p_name).append('>');
               for (Object t_item : list(t_entry)) writePayload(p_out, t_item);
               p_out.append("</").append(p_name).append('>');
            } else {
               writeEntry(p_out, p_name, t_entry);
            }
         }
      } else if (p_value instanceof KxmField) {
         // The field is renamed to the key, whatever its own element name.
         p_out.append(inline((KxmField)p_value, p_name));
      } else {
         p_out.append('<').append(p_name).append('>');
         if (p_value instanceof Hashtable) {
            Hashtable t_table = (Hashtable)p_value;
            // Sorted keys make the output order fixed, which is why Body comes before Header in a
            // Peek Table.
            for (Object t_key : new TreeSet(t_table.keySet())) writeEntry(p_out, t_key.toString(), t_table.get(t_key));
         } else if (p_value instanceof Object[]) {
            // A bare array, not inside a Vector, becomes payload elements inside the key's
            // element.
            for (Object t_item : (Object[])p_value) writePayload(p_out, t_item);
         } else if (p_value instanceof Throwable) {
            writeException(p_out, (Throwable)p_value);
         } else {
            // Everything else goes through toString and is escaped.
            escape(p_out, p_value.toString());
         }
         p_out.append("</").append(p_name).append('>');
      }
   }

   /** A field's XML under the element name p_name, without prolog. */
   static String inline(KxmField p_field, String p_name) throws Exception {
      // Copying into a new message rooted at p_name is what renames the element; the prolog is
      // then cut so the fragment can be embedded.
      KxmMessage t_message = createXml(p_name);
      t_message.set(p_field);
      return stripProlog(writeStringPrsp(t_message));
   }

   static String stripProlog(String p_xml) {
      // Every leading processing instruction is removed, not only the XML declaration, e.g. "<?xml
      // ...?><?pi?><A/>" becomes "<A/>".
      String t_xml = p_xml.trim();
      while (t_xml.startsWith("<?")) t_xml = t_xml.substring(t_xml.indexOf("?>") + 2).trim();
      return t_xml;
   }

   static void escape(StringBuilder p_out, String p_text) {
      for (int i = 0; i < p_text.length(); i++) {
         char c = p_text.charAt(i);
         // Escapes what element text needs and leaves quotes as they are; a carriage return
         // becomes &#13; so XML line-end normalization on parsing does not turn it into a line
         // feed.
         if (c == '<') p_out.append("&lt;");
         else if (c == '>') p_out.append("&gt;");
         else if (c == '&') p_out.append("&amp;");
         else if (c == '\r') p_out.append("&#13;");
         else p_out.append(c);
      }
   }

   /**
    * Client side: decodes a response into m_status (true on Success), m_error (a kxyException with the
    * response's codes) and m_result (the first payload: String, Vector, Hashtable, kxyBackendResource or
    * KxmMessage; an inline XML document in a String comes back as its text).
    */
   public static kxyXML decodeResponse(byte[] p_response) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("decodeResponse");

      kxyXML t_xml = new kxyXML();

      try {
         // m_response keeps the whole document, so payloads after the first and Header entries
         // such as Completion stay reachable.
         KxmMessage t_response = t_xml.m_response = new KxmMessage(p_response);
         KxmField t_body = t_response.getField("Body");
         // Any ReturnCode other than exactly Success, after trimming, counts as a failure.
         t_xml.m_status = t_response.getField("Header.ReturnCode").getString().trim().equals("Success");
         if (!t_xml.m_status) {
            // The codes are read with text, so one that writeException left out comes back as
            // null.
            kxyException t_e = new kxyException(t_body.getField("Explanation").getString());
            t_e.m_completionCode = text(t_body.getField("CompletionCode"));
            t_e.m_reasonCode = text(t_body.getField("ReasonCode"));
            t_e.m_errorMessage = text(t_body.getField("ErrorMessage"));
            t_e.m_partialCompletion = text(t_body.getField("PartialCompletion"));
            t_e.m_newPort = text(t_body.getField("NewPort"));
            t_xml.m_error = t_e;
         } else if (t_body.getNumOfFields() > 0) {
            t_xml.m_result = decodePayload(t_body.getField(0));
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("decodeResponse", t_xml);
      return t_xml;
   }

   static Object decodePayload(KxmField p_field) throws Exception {
      String t_name = p_field.getName();
      if (t_name.equals("List")) {
         Vector t_vector = new Vector();
         for (int i = 0; i < p_field.getNumOfFields(); i++) t_vector.add(decodePayload(p_field.getField(i)));
         return t_vector;
      }
      // A Table is read with the request rules, so a key written from a one-entry Vector comes
      // back as a bare value, and m_tableKeys names come back as Hashtables.
      if (t_name.equals("Table")) return toTable(p_field, false);
      if (t_name.equals("Resource")) return new kxyBackendResource(toTable(p_field, false));
      // A childless element gives its text, e.g. <String>abc</String> gives "abc".
      if (p_field.getNumOfFields() == 0) return p_field.getString();

      // An element with children holds an inline document whose root is the first child: under
      // Message it comes back as a KxmMessage, under String as XML text.
      KxmField t_root = p_field.getField(0);
      KxmMessage t_message = createXml(t_root.getName());
      t_message.set(t_root);
      return t_name.equals("Message") ? t_message : writeStringPrsp(t_message);
   }

   /** An empty XML message whose root element is p_root. */
   public static KxmMessage createXml(String p_root) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("createXml");

      KxmMessage t_message;

      try {
         // p_root is put into the markup unescaped, so it must be a valid element name; otherwise
         // parsing fails and leaves as a kxyException.
         t_message = new KxmMessage(("<?xml version=\"1.0\" ?><" + p_root + "/>").getBytes("UTF-8"));
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("createXml", t_message);
      return t_message;
   }

   /**
    * The field at p_path below p_root when p_key is null, or the occurrence of p_path whose child
    * p_key has the text p_value; null when there is none (emptied fields do not count). The path is
    * looked for directly below p_root first, then below each of its elements at any depth, in
    * document order.
    */
   public static KxmField findField(KxmField p_root, String p_path, String p_key, String p_value) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("findField");

      KxmField t_found = null;

      try {
         KxmField t_field = p_root.getField(p_path);
         if (p_key == null) {
            if (!t_field.isEmpty()) t_found = t_field;
         } else {
            // Occurrences are compared on the exact, untrimmed text of p_key, and the loop stops
            // at the first match.
            for (int i = 0; t_found == null && i < t_field.getArrayLen(); i++) {
               KxmField t_entry = t_field.at(i);
               if (!t_entry.isEmpty() && t_entry.getField(p_key).getString().equals(p_value)) t_found = t_entry;
            }
         }

         // Only when nothing matched directly does the search descend, depth first, into children
         // that have children; a direct match therefore beats an earlier, deeper one.
         for (int i = 0; t_found == null && i < p_root.getNumOfFields(); i++) {
            KxmField t_child = p_root.getField(i);
            if (t_child.getNumOfFields() > 0) t_found = findField(t_child, p_path, p_key, p_value);
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("findField", t_found);
      return t_found;
   }

   /** One Hashtable (child name to value, as in a request) per occurrence of p_array that is not empty. */
   public static Vector getElements(KxmField p_array) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("getElements");

      Vector t_elements = new Vector();

      try {
         // Empty occurrences are skipped, so positions in the result can differ from occurrence
         // numbers in p_array.
         for (int i = 0; i < p_array.getArrayLen(); i++) {
            KxmField t_entry = p_array.at(i);
            if (!t_entry.isEmpty()) t_elements.add(toTable(t_entry, false));
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("getElements", t_elements);
      return t_elements;
   }

   /** A copy of p_message with its top-level elements in the order of their names (stable); the root keeps its attributes. */
   public static KxmMessage sort(KxmMessage p_message) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("sort");

      KxmMessage t_sorted = p_message;

      try {
         String t_xml = inline(p_message, p_message.getName());
         // The root's start tag, up to the first '>' outside quotes.
         int i = 0;
         // Quote tracking keeps a '>' inside an attribute value from ending the tag, e.g. for <P
         // a="x>y"><B/></P> the start tag is <P a="x>y">.
         for (char t_quote = 0; i < t_xml.length(); i++) {
            char c = t_xml.charAt(i);
            if (t_quote != 0) { if (c == t_quote) t_quote = 0; }
            else if (c == '"' || c == '\'') t_quote = c;
            else if (c == '>') break;
         }
         String t_start = t_xml.substring(0, i + 1);

         // A self-closing root has no children, so p_message itself is returned, not a copy.
         if (!t_start.endsWith("/>")) {
            // Names compare with String.compareTo, so case matters: [b, a, A] sorts to [A, a, b].
            Vector<KxmField> t_fields = new Vector<KxmField>();
            for (int k = 0; k < p_message.getNumOfFields(); k++) t_fields.add(p_message.getField(k));
            // Insertion sort by name, which keeps the order of equal names.
            for (int k = 1; k < t_fields.size(); k++)
               for (int j = k; j > 0 && t_fields.get(j - 1).getName().compareTo(t_fields.get(j).getName()) > 0; j--)
                  t_fields.add(j - 1, t_fields.remove(j));

            // The text is rebuilt from the original start tag, each child under its own name and a
            // matching end tag, then parsed again; deeper elements keep their order.
            StringBuilder t_out = new StringBuilder(t_start);
            for (KxmField t_field : t_fields) t_out.append(inline(t_field, t_field.getName()));
            t_out.append("</").append(p_message.getName()).append('>');
            t_sorted = new KxmMessage(t_out.toString().getBytes("UTF-8"));
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("sort", t_sorted);
      return t_sorted;
   }

   /** The message as XML text, its spacing kept. */
   public static String writeStringPrsp(KxmMessage p_message) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("writeStringPrsp");

      String t_text;

      try {
         // Written with a UTF-8 KxmEncoding and decoded as UTF-8, so the bytes and the decoding
         // agree.
         t_text = new String(p_message.write(new KxmEncoding("UTF-8")), "UTF-8");
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitString("writeStringPrsp", t_text);
      return t_text;
   }
}
