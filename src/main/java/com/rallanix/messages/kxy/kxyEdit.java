/*
 * Gathers static helpers for the kxy message code. It covers one-time setup of the MQ-side
 * classes, message lookup in a resource bundle, and byte/text/hex conversion keyed by a codepage
 * number. It also describes MDR layouts as XML property trees, serialises records, sorts strings,
 * checks and grants queue authority through the dspmqaut and setmqaut commands, and formats PCF
 * codes. All members are static and the class is abstract, so it is never instantiated. The
 * conversion methods share the symbol tables below and call isASCII to choose between the ASCII
 * and EBCDIC table. Failures reach callers as kxyException, raised with a message key through
 * kxyException.format or wrapped around the caught Throwable through kxyException.fill.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxm.KxmRange;
import com.rallanix.roma.kxmspi.KxmSpi;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public
abstract class kxyEdit {
  /**
   * Trace channel; when isOn is true each method reports entry and exit through it, which is why
   * every body is bracketed by the same two checks.
   */
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyEdit");

  /**
   * Characters isText accepts. Membership is tested with indexOf, so their order does not matter.
   * Carriage return is not among them, so data holding a CR counts as non-text.
   */
  public final static String m_textTable = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM \t\n`-=[]\\;',./~!@#$%^&*()_+{}|:\"<>?";
  /**
   * Indexed by an unsigned byte value, each position holds the glyph shown for that byte in ASCII
   * data, or m_wildChar where no printable glyph is used; toHexaString looks it up only for values
   * below 127.
   */
  public final static String m_asciisymbols = "\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\t\n\u00b0\u00b0\r\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
  /**
   * EBCDIC counterpart read the same way, but indexed by every unsigned byte value with no range
   * guard, so it must keep an entry for each of the 256 values. fromHexaString relies on each
   * printable glyph appearing once, because indexOf returns the first position.
   */
  public final static String m_ebcdicsymbols = "\u00b0\u00b0\u00b0\u00b0\u00b0\t\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\r\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\n\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 \u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0.<(+\u00b0&\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0!$*);\u00b0-/\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0|,%_>?\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0:#@'=\"\u00b0abcdefghi\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0jklmnopqr\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0~stuvwxyz\u00b0\u00b0\u00b0[\u00b0\u00b0\u00b0^\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0`\u00b0\u00b0\u00b0]\u00b0\u00b0{ABCDEFGHI\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0}JKLMNOPQR\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\\\u00b0STUVWXYZ\u00b0\u00b0\u00b0\u00b0\u00b0\u00b00123456789\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0";
  /**
   * Placeholder for unprintable bytes; when it appears in edited text, fromHexaString restores the
   * original byte from the message instead of mapping the character.
   */
  public final static char m_wildChar  = '\u00b0';
  public static String m_hexaPad = "0000000000000000";
  public static String m_hexaTable = "0123456789ABCDEF";
  /**
   * Masks toHexa uses to split a byte into its two nibbles.
   */
  public static byte m_highByte = (byte)0xf0;
  public static byte m_lowByte  = (byte)0x0f;
  /**
   * Set by init once setup has begun, so later init calls do nothing.
   */
  public static boolean m_init  = false;

  // Connection types
  public static final String ALL_CONN_TYPE = "All";
  public static final String MQ_CONN_TYPE = "MQSeries";
  public static final String JMS_CONN_TYPE = "JMS";

  /**
   * Read by init to decide whether the MQ classes are set up; it must hold "All" or "MQSeries" (in
   * any case) before the first init call for that to happen.
   */
  public static String m_ConnectionType = "";

  // Property value types
  public static final int INT_TYPE = 1;
  public static final int STRING_TYPE = 4;
  public static final int BYTES_TYPE = 5;
  public static final int DATE_TIME_TYPE = 6;

  public static final String RESOURCE_BUNDLE = "kxyEdit";
  /**
   * Loaded once when the class is initialised; getString reads keys from it and reports
   * KXY_ERR_NULL if it has been set to null.
   */
  public static ResourceBundle m_resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

  /**
   * On the first call, initialises kxySkeleton. When m_ConnectionType selects MQ, it also
   * initialises the PCF queue, MQ message, MQ queue and MVS command classes. Later calls skip all
   * of it.
   */
  public static
  void init() throws kxyException {

    if (m_Ras1.isOn()) {
      m_Ras1.Entry("init");
    }

    boolean isMQ = false;

    // The choice is made on every call but used only while m_init is false, so changing
    // m_ConnectionType after the first call does not bring in the MQ setup.
    if (m_ConnectionType.equalsIgnoreCase(kxyEdit.ALL_CONN_TYPE) ||
        m_ConnectionType.equalsIgnoreCase(kxyEdit.MQ_CONN_TYPE)) {
      isMQ = true;
    }

    try {
      if (!m_init) {
        kxySkeleton.init();
        // m_init is set before the MQ part runs. If one of those init calls throws, the error is
        // reported once and later calls skip all setup rather than retrying.
        m_init = true;

        if (isMQ == true) {
          // Clears the MQ library's static exception log stream before the MQ classes are
          // prepared.
          MQException.log =null;
          kxyPCFQueue.init();
          kxyMQSeriesMessage.init();
          kxyMQSeriesQueue.init();
          kxyMVSCommand.init();
        }
      }
    } catch (Throwable exc) {
      // Any failure, including an Error raised while loading the classes, reaches the caller as a
      // kxyException.
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitVoid("init");
    }
  }

  /**
   * Looks up a message text by key in m_resourceBundle. A missing key makes the bundle throw, and
   * that is wrapped into kxyException, so the method does not return null for an unknown key.
   */
  public static
  String getString(String name) 
    throws kxyException {

    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getString");
    }

    String msg = null;

    if (m_resourceBundle != null) {
      try {
        msg = m_resourceBundle.getString(name);
      } catch (Throwable exc) {
        throw kxyException.fill(exc);
      } finally {}

    } else {
      throw kxyException.format("KXY_ERR_NULL");
    }

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("getString", msg);
    }

    return msg;
  }

  /**
   * Fills a bundle pattern with args through MessageFormat, e.g. a pattern "Length {0} is odd"
   * with args {"3"} gives "Length 3 is odd". A missing key fails in getString and is rewrapped
   * here.
   */
  public static
  String format(String name, 
                Object[] args) 
    throws kxyException {

    if (m_Ras1.isOn()) {
      m_Ras1.Entry("format");
    }

    String msg = null;

    try {
      msg = MessageFormat.format(getString(name), args);
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("format", msg);
    }

    return msg;
  }

  // Check if the given byte array contains only text (in ASCII or EBCDIC depending on the charset)
  public static
  boolean isText(byte[] data, 
                 int charset) 
    throws kxyException {

    // Decodes data with a Java charset name built from charset and requires every resulting
    // character to appear in m_textTable. Any failure, such as an unsupported charset name or null
    // data, gives false rather than an exception; an empty array gives true.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("isText");
    }

    boolean ok = true;

    try {
      String encoding = null;

      // Codepage 37 needs the three-digit name; other numbers are appended as they stand, e.g.
      // 1208 gives "Cp1208", and 0 is taken as UTF-8.
      if (charset == 37) { // USE Cp037 rather than Cp37 !!
        encoding = "Cp037";
      } else if (charset == 0) { // UTF-8
        encoding = "UTF8";
      } else { // build the string
        encoding = new StringBuffer("Cp").append(charset).toString();
      }

      String text = new String(data, encoding);
      for (int i=0; i<text.length(); i++) {
        char c = text.charAt(i);
        // The first unrecognised character ends the scan; with server tracing on, its position and
        // the whole input in hex are printed.
        if (m_textTable.indexOf(c) == -1) { // not recognised
          if (kxyServer.m_trace == true) kxyServer.m_stderr.println(new StringBuffer("Non text character at position ").append(i).append(": ").append(c).toString());
          if (kxyServer.m_trace == true) kxyServer.m_stderr.println(new String(toHexa(data)));
          ok = false;
          break;
        }
      }
    } catch (Throwable exc) {
      // Exceptions are traced, not rethrown, so a caller cannot tell a decoding failure from
      // non-text data.
      kxyException.trace(exc);
      ok = false;
    }

    if (kxyServer.m_trace == true) kxyServer.m_stderr.println(new StringBuffer("isText: ").append(ok).toString());

    if (m_Ras1.isOn()) {
      m_Ras1.ExitBoolean("isText", ok);
    }

    return ok;
  }

  // Returns the hexadecimal representation of the given byte array
  public static
  String toHexa(byte[] data) 
    throws kxyException {

    // Each byte becomes two upper-case hex digits, high nibble first, so the result is twice the
    // input length. Null input raises KXY_ERR_NULL.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("toHexa");
    }

    if (data == null) {
      throw kxyException.format("KXY_ERR_NULL");
    }

    char outBuf[] = new char[2*data.length];

    for(int i=0; i<data.length; i++){
      // The byte and the mask are both sign-extended to int, so for 0xA7 the AND gives 0xFFFFFFA0
      // and the shift gives 0xFFFFFFFA. The final & m_lowByte trims that to 10, which selects 'A'.
      outBuf[2*i]   = m_hexaTable.charAt(((data[i] & m_highByte) >> 4) & m_lowByte);
      outBuf[2*i+1] = m_hexaTable.charAt(data[i] & m_lowByte);
    }

    String retStr = new String(outBuf);

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("toHexa", retStr);
    }

    return retStr ;
  }

  // Returns the text representation of the given byte array, using wildChar for non printable characters
  public static
  String toHexaString(byte[] data, 
                      int charset) 
    throws kxyException {

    // Renders each byte as one display character from the ASCII or EBCDIC table, as chosen by
    // isASCII(charset). The result has the same length as data, with hidden bytes shown as
    // m_wildChar; fromHexaString reverses it.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("toHexaString");
    }

    boolean ascii = isASCII(charset);

    if (data == null) {
      throw kxyException.format("KXY_ERR_NULL");
    }

    char outBuf[] = new char[data.length];

    for(int i=0; i<data.length; i++){
      int index = data[i];
      // Bytes are signed, so 0x80 to 0xFF arrive as -128 to -1 and are shifted to 128 to 255 to
      // serve as table positions.
      if (index < 0) index += 256;

      if (ascii) { // string in ASCII
        // Values of 127 and above are shown as the wildcard without a table lookup; fromHexaString
        // treats them as unprintable by the same rule.
        if (index < 127) {
          outBuf[i]   = m_asciisymbols.charAt(index);
        } else {
          outBuf[i] = m_wildChar;
        }

      } else { // String in EBCDIC
        outBuf[i]   = m_ebcdicsymbols.charAt(index);
      }
    }

    String retStr = new String(outBuf);

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("toHexaString", retStr);
    }

    return retStr ;
  }

  /**
   * Turns an edited display string back into bytes, one per character of data. Ordinary characters
   * are looked up in the symbol table for the codepage. Each wildcard takes the next unprintable
   * byte from message, in order, so text from toHexaString can be edited and converted back
   * without losing the bytes it hid. message must be the bytes that string was made from.
   */
  public static
  byte[] fromHexaString(byte[] message, 
                        String data, 
                        int charset) 
    throws kxyException {

    if (m_Ras1.isOn()) {
      m_Ras1.Entry("fromHexaString");
    }

    int offset = 0;
    int strLen = data.length();
    byte[] outBuf = new byte[strLen];
    boolean ascii = isASCII(charset);

    // For each element, search in message string 
    for(int i=0; i<strLen; i++){
      char c = data.charAt(i);
      // offset moves past each byte used, so successive wildcards take successive unprintable
      // bytes of message; if none is left, the output byte stays 0.
      if (c == m_wildChar) {
        for (int j=offset; j<message.length; j++) {
          int index = message[j];
          if (index < 0) index += 256;

          if (ascii) { // test in ASCII
            // In ASCII a byte counts as unprintable when it is 127 or above or its table position
            // holds the wildcard, the same test toHexaString uses to hide it.
            if (index >= 127 || m_asciisymbols.charAt(index) == m_wildChar) {
              outBuf[i] = message[j];
              offset = j + 1;
              break;
            }
          } else {  // test in EBCDIC
            if (m_ebcdicsymbols.charAt(index) == m_wildChar) {
              outBuf[i] = message[j];
              offset = j + 1;
              break;
            }
          }
        }
      } else {
        int index;

        if (ascii) { // test in ASCII
          // The table position equals the byte value; a character missing from the table gives -1,
          // which casts to the byte 0xFF.
          index = m_asciisymbols.indexOf(c);
        }else { // test in EBCDIC
          index = m_ebcdicsymbols.indexOf(c);
        }

        // convert table positions above 127 to signed byte values
        if (index > 127) {
          // e.g. position 193 becomes -63, the signed value of the byte 0xC1.
          index -= 256;
        }

        outBuf[i] = (byte)index;
      }
    }

    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("fromHexaString", outBuf);
    }

    return outBuf;
  }

  /**
   * Gets a list of strings list into a MDR.
   *
   * @param   mdr  the name of the MDR parsed 
   * @return       the MDR list
   */

  public static KxmMessage getFormatList(String mdr) throws kxyException {

    // Lists the formats of the named MDR as an XML message rooted at "MDR". Each name from KxmSpi
    // becomes a field path: ':' is replaced with '.', and one leading '.' is dropped. The original
    // name is stored as that field's value, e.g. ":Order:Line" is stored at "Order.Line".
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getFormatList");
    }

    KxmMessage list = null;

    try {
      String[] names = KxmSpi.getFormatList(mdr);
      list = kxyXML.createXml("MDR");

      for (int i=0; i<names.length; i++) {
        String path = new String(names[i]).replace(':','.');
        if (path.charAt(0) == '.') {
          path = path.substring(1);
        }
        // Names that do not give a usable path are skipped silently, so the list may hold fewer
        // entries than KxmSpi returned. An empty name never reaches this point: charAt(0) fails
        // first and the outer catch wraps it.
        try {
          KxmField field = list.getField(path);
          field.set(names[i]);
        } catch (Throwable ign) {}
      }
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("getFormatList", list);
    }

    return list;
  }

  /**
   * Gets a list of MDR properties.
   *
   * @param   mdr  the MDR message parsed 
   * @param   list the list of fields to return
   * @return       an XML message containing the field properties
   */

  public static KxmMessage getMDRProperties(KxmMessage mdr, String list) throws kxyException {

    // Copies selected fields of mdr into a new "Properties" message under the same paths. list is
    // comma separated, and StringTokenizer skips empty items, so "a,,b" copies a and b. The first
    // path that cannot be read or written aborts the whole call with kxyException.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getMDRProperties(KxmMessage, String)");
    }

    KxmMessage prop = null;

    try {
      prop = kxyXML.createXml("Properties");

      StringTokenizer st = new StringTokenizer(list, ",");
      while (st.hasMoreTokens()) {
        String path = st.nextToken();
        KxmField source = mdr.getField(path);
        KxmField target = prop.getField(path);
        target.set(source);
      }
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("getMDRProperties(KxmMessage, String)", prop);
    }

    return prop;
  }

  /**
   * Gets a MDR properties.
   *
   * @param   mdrname the name of the MDR parsed 
   * @return       an XML message containing the MDR properties
   */

  public static KxmMessage getMDRProperties(String mdrname) throws kxyException {

    // Builds the property tree for the MDR named mdrname. The root's @KXY_TYPE attribute records
    // whether flag 0x20 is set, and the recursive overload then describes every field beneath it.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getMDRProperties(String)");
    }

    KxmMessage prop = null;

    try {
      // Create the property field as XML
      prop = kxyXML.createXml("Properties");

      // Check if the MDR exists
      KxmField mdr = new KxmMessage(mdrname);
      // flag 0x20 marks an XML MDR
      if ((mdr.getFlags() & 0x20) != 0) {
        prop.getField("@KXY_TYPE").set("MDR_XML");
      } else {
        prop.getField("@KXY_TYPE").set("MDR_RAW");
      }
      // The MDR is the source and the new Properties root is the tree, so the MDR's field names
      // become the element names of the result.
      getMDRProperties(mdr, prop);

    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("getMDRProperties(String)", prop);
    }

    return prop;
  }

  /**
   * Gets the properties of a MDR recursively.
   *
   * @param   mdr  the MDR field parsed 
   * @param   tree the field description structure
   */

  public static void getMDRProperties(KxmField mdr, KxmField tree) throws kxyException {
    // Walks the fields of mdr by name. For each one it writes a same-named child of tree carrying
    // @kxyType, @minCard and @maxCard, plus @minLen and @maxLen where a length applies. A
    // non-empty group is described by recursing into it, with that child as the new tree.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getMDRProperties(KxmField, KxmField)");
    }

    try {
      KxmField field;

      // access mode 1: fields by name
      for (int i=0, max=mdr.getNumOfFields(1); i<max; i++) {
        KxmField pfield;
        KxmRange r = null;

        // Get the field to describe as an XML object
        field = mdr.getField(i, 1);

        // Get the containing structure
        pfield = tree.getField(field.getName());

        // Handle arrays
        if (field.isArray()) {
          // For an array, the cardinality comes from the array itself and the rest of the
          // description from its first element, so all elements are taken to share one layout.
          r = field.getArrayLenRange();
          field = field.at(0);
        }

        // Check if it is a group 
        if (field.isGroup() && field.getNumOfFields() > 0) { // group
          pfield.getField("@kxyType").set("Group");
          // Get the cardinality
          if (r == null) {
            // r is still null only when the field was not an array, so the field's own range is
            // used.
            r = field.getArrayLenRange();
          }
          pfield.getField("@minCard").set(r.getMin());
          pfield.getField("@maxCard").set(r.getMax());

          // Handle the sub-fields
          getMDRProperties(field, pfield);

        } else { // leaf 
          // Get the type name
          String type = getTypeName(field);
          // Groups with no sub-fields also land here and are described by the name getTypeName
          // returns for them.
          pfield.getField("@kxyType").set(type);
          // Get the cardinality
          if (r == null) {
            r = field.getArrayLenRange();
          }
          pfield.getField("@minCard").set(r.getMin());
          pfield.getField("@maxCard").set(r.getMax());

          // Get the length and encoding
          if (type.equalsIgnoreCase("STRING") || type.equalsIgnoreCase("BINARY")) {
            r = field.getValueLenRange();
            pfield.getField("@minLen").set(r.getMin());
            // A maximum of Long.MAX_VALUE is written as "unbounded", any other as decimal text,
            // e.g. a range 0 to 64 gives minLen 0 and maxLen "64".
            pfield.getField("@maxLen").set((r.getMax() == Long.MAX_VALUE) ? "unbounded" : ""+r.getMax());
          } else {
            // get the length for basic types
            int l = getTypeLength(type);
            // getTypeLength returns 0 for names it does not size, such as the date names or QNAME,
            // and then no length attributes are written.
            if (l != 0) {
              pfield.getField("@minLen").set(l);
              pfield.getField("@maxLen").set(l);
            } 
          }
        }
      }
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitVoid("getMDRProperties(KxmField, KxmField)");
    }
  }

  /**
   * Gets the length of a basic type.
   *
   * @param   typeName  the name of the base type
   * @return            the field length
   */

  public static int getTypeLength(String typeName) throws kxyException {

    // Maps a basic type name, ignoring case, to its byte size: 1 for BOOL and the 8-bit types, 2
    // for the 16-bit ones, 4 for FLOAT, INTEGER and the 32-bit ones, and 8 for DOUBLE, DECIMAL and
    // the 64-bit ones. Any other name gives 0; a null name fails inside the try and is wrapped as
    // kxyException.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getTypeLength");
    }

    int result = 0; // to be overwritten

    try {
      if (typeName.equalsIgnoreCase("BOOL")) {
        result = 1;
      } else if (typeName.equalsIgnoreCase("INT8")) {
        result = 1;
      } else if (typeName.equalsIgnoreCase("UINT8")) {
        result = 1;
      } else if (typeName.equalsIgnoreCase("DECIMAL")) {
        result = 8;
      } else if (typeName.equalsIgnoreCase("DOUBLE")) {
        result = 8;
      } else if (typeName.equalsIgnoreCase("FLOAT")) {
        result = 4;
      } else if (typeName.equalsIgnoreCase("INTEGER")) {
        result = 4;
      } else if (typeName.equalsIgnoreCase("INT16")) {
        result = 2;
      } else if (typeName.equalsIgnoreCase("UINT16")) {
        result = 2;
      } else if (typeName.equalsIgnoreCase("INT32")) {
        result = 4;
      } else if (typeName.equalsIgnoreCase("UINT32")) {
        result = 4;
      } else if (typeName.equalsIgnoreCase("INT64")) {
        result = 8;
      } else if (typeName.equalsIgnoreCase("UINT64")) {
        result = 8;
      } 
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitInt("getTypeLength", result);
    }

    return result;
  }

  /**
   * Translates the field's type code into the name used in property trees, passing numeric and
   * date codes on to getNumericName and getDateName. typeName is preset before the switch, so a
   * code not listed comes back as its decimal text, e.g. 12 gives "12".
   */
  public static String getTypeName(KxmField field) throws kxyException {

    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getTypeName");
    }

    String typeName = "";

    try {
      int type = field.getType();

      typeName = ""+type;

      switch(type) {
        case 1: typeName = "STRING";
                break;
        case 6: typeName = getDateName(field);
                break;
        case 10: typeName = "DURATION";
                 break;
        case 2: typeName = getNumericName (field);
                break;
        case 8: typeName = "BOOL";
                break;
        case 9: typeName = "QNAME";
                break;
        case 3: typeName = "BINARY";
                break;
        case 5: typeName = "XMLATTR";
                break;
        case 4: typeName = "XMLELEM";
                break;
        case 7: typeName = "GROUP";
                break;
      }

    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("getTypeName", typeName);
    }

    return typeName;
  }

  /**
   * Same scheme for the numeric subtype; the names it gives are the ones getTypeLength sizes, and
   * an unlisted code returns as its decimal text.
   */
  public static String getNumericName(KxmField field) throws kxyException {

    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getNumericName");
    }

    String typeName = "";

    try {
      int type = field.getNumericType();

      typeName = ""+type;

      switch(type) {
        case 100: typeName = "UINT8";
                  break;
        case 101: typeName = "INT8";
                  break;
        case 102: typeName = "UINT16";
                  break;
        case 103: typeName = "INT16";
                  break;
        case 104: typeName = "UINT32";
                  break;
        case 105: typeName = "INT32";
                  break;
        case 109: typeName = "UINT64";
                  break;
        case 110: typeName = "INT64";
                  break;
        case 111: typeName = "FLOAT";
                  break;
        case 108: typeName = "DOUBLE";
                  break;
        case 106: typeName = "DECIMAL";
                  break;
        case 107: typeName = "INTEGER";
                  break;
      }

    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("getNumericName", typeName);
    }

    return typeName;
  }

  /**
   * Same scheme for the date subtype; none of these names is sized by getTypeLength, so date
   * leaves get no length attributes.
   */
  public static String getDateName(KxmField field) throws kxyException {

    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getDateName");
    }

    String typeName = "";

    try {
      int type = field.getDateType();

      typeName = ""+type;

      switch(type) {
        case 1: typeName = "DATE";
                break;
        case 2: typeName = "TIME";
                break;
        case 3: typeName = "DATETIME";
                break;
        case 4: typeName = "GYEAR";
                break;
        case 5: typeName = "GYEARMONTH";
                break;
        case 6: typeName = "GMONTHDAY";
                break;
        case 7: typeName = "GDAY";
                break;
        case 8: typeName = "GMONTH";
                break;
      }

    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("getDateName", typeName);
    }

    return typeName;
  }

  /**
   * Parses a hex string in either case into bytes, two digits per byte, high digit first. Null
   * input, an odd length or a character outside 0-9 and A-F each raise their own kxyException.
   */
  public static
  byte[] fromHexa(String data) 
    throws kxyException {

    if (m_Ras1.isOn()) {
      m_Ras1.Entry("fromHexa");
    }

    if (data == null) {
      throw kxyException.format("KXY_ERR_NULL");
    }

    data = data.toUpperCase();

    if ((data.length() % 2) != 0) {
      throw kxyException.format("KXY_ERR_STR_LEN",""+data.length());
    }

    byte[] outBuff = new byte[data.length()/2];

    for(int i=0; i<data.length(); i++){
      byte hiDig, loDig, b;
      //get and check high digit
      hiDig = (byte) m_hexaTable.indexOf(data.charAt(i++));
      if (hiDig == -1)
        throw kxyException.format("KXY_ERR_HEX_CHAR",""+data.charAt(i-1));
      b= (byte)(hiDig << 4);

      //get and check low digit
      loDig = (byte) m_hexaTable.indexOf(data.charAt(i));
      if (loDig == -1)
        throw kxyException.format("KXY_ERR_HEX_CHAR",""+data.charAt(i));
      // e.g. "7F": 7 shifted gives 0x70 and adding 15 gives 0x7F. For "FF" the shift already wraps
      // to -16, and adding 15 gives -1, the byte 0xFF.
      b = (byte)(b + loDig);

      outBuff[i/2] = b;

    }

    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("fromHexa", outBuff);
    }

    return outBuff;
  }

  // Allocates a byte array with the given size
  // If an out of memory error occurs, half the required size is tried and so on
  public static byte[] allocByteBuffer(int iSize)
    throws kxyException
  {
    // Tries to allocate iSize bytes and halves the request after each failure, so the buffer may
    // be smaller than asked: 1000 may come back as 500, 250 and so on. Callers must use
    // buffer.length, not iSize. When the size halves to 0 it raises KXY_ERR_MEM; a negative size
    // ends there too, as each attempt fails until the halving reaches 0.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("allocByteBuffer");
    }

    byte[] buffer = null;
    int size = iSize;
    boolean ok = false;

    while (ok == false) {
      try {
        buffer = new byte[size];
        ok = true;
      } catch (Throwable exc) {
        size = size / 2;
        if (size == 0) {
          throw kxyException.format("KXY_ERR_MEM");
        }
      }
    }

    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("allocByteBuffer", buffer);
    }

    return buffer;
  }

  // Returns a byte array containing the serialized object
  public static
  byte[] getSerializedObject(Object obj) 
    throws kxyException {

    // Serialises obj with standard Java serialization into a new byte array. obj and everything it
    // references must be Serializable, or the write fails and is wrapped as kxyException.
    // getSerializedObject(byte[]) reads such records back, admitting only the classes in
    // m_recordFilter.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getSerializedObject");
    }

    byte[] buff = null;

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ObjectOutputStream s = new ObjectOutputStream(out);
      s.writeObject(obj);
      // Closing flushes the object stream's buffered data into out, so toByteArray must come after
      // it.
      s.close();

      buff = out.toByteArray();

    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("getSerializedObject", buff);
    }

    return buff;
  }

  // The classes that the unloaded files hold: the tables, byte arrays, the put date and a
  // property list
  private static final ObjectInputFilter m_recordFilter = ObjectInputFilter.Config.createFilter(
      "java.util.Hashtable;java.util.Map$Entry;java.util.Vector;java.lang.Object;java.util.GregorianCalendar;"
      + "java.util.Calendar;java.util.TimeZone;java.util.SimpleTimeZone;sun.util.calendar.ZoneInfo;!*");

  // Returns the unserialized object from the given byte array. Only the classes of
  // m_recordFilter are read.
  public static Object getSerializedObject(byte[] buff) 
    throws kxyException {

    // Reads one object back from buff, with m_recordFilter applied to every class in the stream. A
    // rejected class, a truncated buffer or any other read failure comes back as kxyException.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getSerializedObject");
    }

    Object obj = null;

    try {
      ByteArrayInputStream in = new ByteArrayInputStream(buff);
      ObjectInputStream s = new ObjectInputStream(in);
      // The filter must be set before readObject, which ObjectInputStream enforces. Its patterns
      // are tried left to right and the first match decides, so the trailing "!*" rejects every
      // class not listed before it.
      s.setObjectInputFilter(m_recordFilter);
      obj = s.readObject();
      s.close();

    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("getSerializedObject", obj);
    }

    return obj;
  }

  /**
   * Encodes i through an ObjectOutputStream, so the bytes carry the stream header as well as the
   * four int bytes. They decode through getIntValue(byte[]), not as a raw big-endian int.
   */
  public static
  byte[] getIntValue(int i) 
    throws kxyException {

    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getIntValue");
    }

    byte[] buff = null;

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ObjectOutputStream s = new ObjectOutputStream(out);
      s.writeInt(i);
      s.close();

      buff = out.toByteArray();

    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitObject("getIntValue", buff);
    }

    return buff;
  }

  /**
   * Reverse of getIntValue(int): it expects the object stream header before the int, and input
   * without it, or too short, fails with kxyException.
   */
  public static int getIntValue(byte[] buff) 
    throws kxyException {

    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getIntValue");
    }

    int i = 0;

    try {
      ByteArrayInputStream in = new ByteArrayInputStream(buff);
      ObjectInputStream s = new ObjectInputStream(in);
      i = s.readInt();
      s.close();

    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    } finally {}

    if (m_Ras1.isOn()) {
      m_Ras1.ExitInt("getIntValue", i);
    }

    return i;
  }

  // Bubble sort of an array of String
  // Note : the array is sorted directly
  public static
  void sort(String[] array) 
    throws kxyException {

    // Sorts in place by String.compareTo, which orders by UTF-16 code unit, so upper case comes
    // first: {"b","B","a"} becomes {"B","a","b"}. Passes repeat until one makes no swap, up to n
    // passes for n items. A null element stops the sort with kxyException, leaving the array
    // partly sorted.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("sort(String[])");
    }

    try {
      boolean sorted = false;

      while (sorted == false) {
        sorted = true;

        for (int i=1; i<array.length; i++) {

          if (array[i-1].compareTo(array[i]) > 0) {
            sorted = false;
            String tmp = array[i-1];
            array[i-1] = array[i];
            array[i] = tmp;
          }
        }
      }
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    }

    if (m_Ras1.isOn()) {
      m_Ras1.ExitVoid("sort(String[])");
    }
  }

  // Bubble sort of a Vector of String objects
  // Note : the array is sorted directly
  public static
  void sort(Vector array) 
    throws kxyException {

    // Same pass-until-no-swap sort, applied to a Vector through get and set.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("sort(Vector)");
    }

    // The size is read before the try, so a null Vector raises a NullPointerException rather than
    // kxyException; elements must be Strings, as each is cast.
    int len = array.size();

    try {
      boolean sorted = false;

      while (sorted == false) {
        sorted = true;

        for (int i=0; i<len-1; i++) {
          String s1 = (String)array.get(i);
          String s2 = (String)array.get(i+1);

          if (s1.compareTo(s2) > 0) {
            sorted = false;
            array.set(i, s2);
            array.set(i+1, s1);
          }
        }
      }
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    }

    if (m_Ras1.isOn()) {
      m_Ras1.ExitVoid("sort(Vector)");
    }
  }

  // Bubble sort of an array of String, moving the matching Vector elements along
  // Note : both are sorted directly
  public static
  void sort(String[] array, 
            Vector values) 
    throws kxyException {

    // Sorts array in place and applies each swap to values as well, so the element of values at i
    // stays paired with array[i]: {"b","a"} with {X,Y} becomes {"a","b"} with {Y,X}. values needs
    // at least as many elements as array.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("sort(String[], Vector)");
    }

    try {
      boolean sorted = false;

      while (sorted == false) {
        sorted = true;

        for (int i=1; i<array.length; i++) {
          if (array[i-1].compareTo(array[i]) > 0) {
            sorted = false;

            String tmp = array[i-1];
            array[i-1] = array[i];
            array[i] = tmp;

            Object tmpValue = values.get(i-1);
            values.set(i-1, values.get(i));
            values.set(i, tmpValue);
          }
        }

      }
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    }

    if (m_Ras1.isOn()) {
      m_Ras1.ExitVoid("sort(String[], Vector)");
    }
  }

  // Checks if a codepage is ASCII or EBCDIC
  public static
  boolean isASCII(int codepage) 
    throws kxyException {

    // Decodes the single byte 0x20 with the Java charset "cp" plus the number; an ASCII-based
    // codepage gives a space there and an EBCDIC one does not.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("isASCII");
    }

    boolean isASCII = true;

    String strCP = ""+codepage;
    byte[] test = {(byte)0x020};

    if (strCP.length() < 3) {
      // Only one zero is added, so 37 becomes "cp037" while a one-digit code such as 5 becomes
      // "cp05".
      strCP = "0" + strCP;
    }
    String CP = "cp" + strCP;
    try {
      String a = new String(test, CP);
      if (!a.equals(" ")) isASCII = false;
    } catch (UnsupportedEncodingException uee) {
      // When Java does not know the charset this fixed list decides, and any other unknown
      // codepage is taken as ASCII.
      if (codepage==37 || codepage==258 || codepage==273
          || codepage==280 || codepage==281 || codepage==285
          || codepage==290 || codepage==297 || codepage==1047
          || codepage==500) {
        isASCII = false;
      }
    }

    if (m_Ras1.isOn()) {
      m_Ras1.ExitBoolean("isASCII", isASCII);
    }

    return isASCII;
  }

  // Check user authority on the given queue or queue manager.
  // Set queue to null for queue manager object

  public static
  boolean checkAuthority(String qMgr, 
                         String queueName, 
                         String user, 
                         String right) 
    throws kxyException {

    // Runs dspmqaut for the queue, or for the queue manager when queueName is null. Returns true
    // when right appears as a whole word in the output after its first line. A null qMgr or user
    // is passed as the text "null", and any failure to run or read the command gives false.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("checkAuthority");
    }

    boolean ok = false;
    InputStream ins = null;
    Process p = null;

    // Build the command
    String[] command;
    if (queueName != null) {
      // The arguments go to exec as an array, so each value reaches dspmqaut as one argument and
      // no shell parses them.
      command = new String[] {"dspmqaut", "-m", String.valueOf(qMgr), "-t", "q", "-n", queueName, "-p", String.valueOf(user)};
    } else {
      command = new String[] {"dspmqaut", "-m", String.valueOf(qMgr), "-t", "qmgr", "-p", String.valueOf(user)};
    }

    try {
      if (kxyServer.m_trace == true) kxyServer.m_stderr.println("Executing: <" + joinCommand(command) + ">");

      // Run the command
      p = Runtime.getRuntime().exec(command);
      String result = "";
      ins = p.getInputStream();
      // Reads in chunks sized by available(), at least one byte each, until read returns -1 at end
      // of stream, so the loop blocks until the command closes its output.
      int len = ins.available();
      if (len == 0) len = 1;
      byte[] array = new byte[len];
      int rc = ins.read(array);

      // Read the stdout
      while (rc != -1) {
        // Each chunk is decoded with the platform default charset.
        result += new String(array);
        len = ins.available();
        if (len == 0) len = 1;
        array = new byte[len];
        rc = ins.read(array);
      }
      if (kxyServer.m_trace == true) kxyServer.m_stderr.println("Result:\n" + result);

      // Check the result 
      if ((rc = result.indexOf('\n')) != -1) {
        StringTokenizer st = new StringTokenizer(result.substring(rc+1), " \n\r");
        while (st.hasMoreTokens()) {
          if (st.nextToken().equals(right)) {
            ok = true;
            break;
          }
        }
      }
    } catch (Throwable exc) {
      kxyException.trace(exc);
      ok = false; // dspmqaut could not be run: the right is not shown
    } finally {
      if (p != null) p.destroy(); // stops it if it still runs and closes its streams
    }

    if (m_Ras1.isOn()) {
      m_Ras1.ExitBoolean("checkAuthority", ok);
    }

    return ok;
  }

  // Grant user authority on the given queue or queue manager.
  // Set queue to null for queue manager object

  public static
  void setAuthority(String qMgr, 
                    String queueName, 
                    String user, 
                    String right) 
    throws kxyException {

    // Grants right on the queue, or on the queue manager when queueName is null, by running
    // setmqaut and waiting for it to finish. right may hold several words, each passed as its own
    // argument, e.g. "+get +put" becomes two. The exit code is not checked and failures are only
    // traced, so the caller is not told whether the grant took effect.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("setAuthority");
    }

    // Build the command
    Vector args = new Vector();
    args.add("setmqaut");
    args.add("-m");
    args.add(String.valueOf(qMgr));
    args.add("-t");
    if (queueName != null) {
      args.add("q");
      args.add("-n");
      args.add(queueName);
    } else {
      args.add("qmgr");
    }
    StringTokenizer rights = new StringTokenizer(String.valueOf(right));
    while (rights.hasMoreTokens()) {
      args.add(rights.nextToken());
    }
    args.add("-p");
    args.add(String.valueOf(user));
    String[] command = (String[]) args.toArray(new String[args.size()]);

    try {
      if (kxyServer.m_trace == true) kxyServer.m_stderr.println("Executing: <" + joinCommand(command) + ">");
      // waitFor holds the call until setmqaut exits, so a checkAuthority made afterwards runs once
      // it has finished.
      Runtime.getRuntime().exec(command).waitFor();
    } catch (Throwable exc) {
      kxyException.trace(exc);
    }

    if (m_Ras1.isOn()) {
      m_Ras1.ExitVoid("setAuthority");
    }
  }

  // Builds a printable command line from the command arguments
  private static String joinCommand(String[] command) {
    // Serves only the trace lines: arguments are joined with single spaces and not quoted, so in
    // the log an argument containing a space cannot be told apart from two.
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<command.length; i++) {
      if (i > 0) sb.append(' ');
      sb.append(command[i]);
    }
    return sb.toString();
  }

  // Static converters from PCF values to human readable

  public static
  String getPCFcmdType(long id) {
    // Each PCF converter returns the number followed by its constant name in parentheses, e.g. 1
    // gives "1 (MQCFT_COMMAND)". An unlisted value gives empty parentheses, as in "7 ()". The long
    // id is cast to int for the switch, so values beyond the int range are matched on their low 32
    // bits.
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getPCFcmdType");
    }

    String retVal = new StringBuffer("").append(id).append(" (").toString();

    switch ((int) id) {
      case  1: retVal = retVal+"MQCFT_COMMAND";
        break;
      case  2: retVal = retVal+"MQCFT_RESPONSE";
        break;
      default: retVal = retVal+"";
    }

    retVal = retVal+")";

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("getPCFcmdType", retVal);
    }

    return retVal;
  }

  /**
   * Names only the commands in the switch; e.g. 13 gives "13 (MQCMD_INQUIRE_Q)" and 3 gives "3
   * ()".
   */
  public static
  String getPCFcmdName(long id) {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getPCFcmdName");
    }

    String retVal = new StringBuffer("").append(id).append(" (").toString();

    switch ((int) id) {
      case  0: retVal = retVal+"MQCMD_NONE";
        break;
      case  2: retVal = retVal+"MQCMD_INQUIRE_Q_MGR";
        break;
      case  9: retVal = retVal+"MQCMD_CLEAR_Q";
        break;
      case 11: retVal = retVal+"MQCMD_CREATE_Q";
        break;
      case 12: retVal = retVal+"MQCMD_DELETE_Q";
        break;
      case 13: retVal = retVal+"MQCMD_INQUIRE_Q";
        break;
      case 18: retVal = retVal+"MQCMD_INQUIRE_Q_NAMES";
        break;
      default: retVal = retVal+"";
    }

    retVal = retVal+")";

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("getPCFcmdName", retVal);
    }

    return retVal;
  }

  /**
   * Only control values 0 and 1 are named; e.g. 1 gives "1 (MQCFC_LAST)".
   */
  public static
  String getPCFcmdCTRL(long id) {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getPCFcmdCTRL");
    }

    String retVal = new StringBuffer("").append(id).append(" (").toString();

    switch ((int) id) {
      case  0: retVal = retVal+"MQCFC_NOT_LAST";
        break;
      case  1: retVal = retVal+"MQCFC_LAST";
        break;
      default: retVal = retVal+"";
    }

    retVal = retVal+")";

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("getPCFcmdCTRL", retVal);
    }

    return retVal;
  }

  /**
   * Here -1 is a listed value and gives "-1 (MQCC_UNKNOWN)".
   */
  public static
  String getPCFcmdCompletionCode(long id) {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getPCFcmdCompletionCode");
    }

    String retVal = new StringBuffer("").append(id).append(" (").toString();

    switch ((int) id) {
      case -1: retVal = retVal+"MQCC_UNKNOWN";
        break;
      case  0: retVal = retVal+"MQCC_OK";
        break;
      case  1: retVal = retVal+"MQCC_WARNING";
        break;
      case  2: retVal = retVal+"MQCC_FAILED";
        break;
      default: retVal = retVal+"";
    }

    retVal = retVal+")";

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("getPCFcmdCompletionCode", retVal);
    }

    return retVal;
  }

  /**
   * Names parameter types 3 to 6; e.g. 4 gives "4 (MQCFT_STRING)".
   */
  public static
  String getPCFparamType(long id) {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getPCFparamType");
    }

    String retVal = new StringBuffer("").append(id).append(" (").toString();

    switch ((int) id) {
      case  3: retVal = retVal+"MQCFT_INTEGER";
        break;
      case  4: retVal = retVal+"MQCFT_STRING";
        break;
      case  5: retVal = retVal+"MQCFT_INTEGER_LIST";
        break;
      case  6: retVal = retVal+"MQCFT_STRING_LIST";
        break;
      default: retVal = retVal+"";
    }

    retVal = retVal+")";

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("getPCFparamType", retVal);
    }

    return retVal;
  }

  /**
   * Listed ids run from 3 to 3011 with gaps; e.g. 2016 gives "2016 (MQCA_Q_NAME)", while 11, which
   * falls between listed ids, gives "11 ()".
   */
  public static
  String getPCFparamName(long id) {
    if (m_Ras1.isOn()) {
      m_Ras1.Entry("getPCFparamName");
    }

    String retVal = new StringBuffer("").append(id).append(" (").toString();

    switch ((int) id) {
      case    3: retVal = retVal+"MQIA_CURRENT_Q_DEPTH";
        break;
      case    4: retVal = retVal+"MQIA_DEF_INPUT_OPEN_OPTION";
        break;
      case    5: retVal = retVal+"MQIA_DEF_PERSISTENCE";
        break;
      case    6: retVal = retVal+"MQIA_DEF_PRIORITY";
        break;
      case    7: retVal = retVal+"MQIA_DEFINITION_TYPE";
        break;
      case    8: retVal = retVal+"MQIA_HARDEN_GET_BACKOUT";
        break;
      case    9: retVal = retVal+"MQIA_INHIBIT_GET";
        break;
      case   10: retVal = retVal+"MQIA_INHIBIT_PUT";
        break;
      case   12: retVal = retVal+"MQIA_USAGE";
        break;
      case   13: retVal = retVal+"MQIA_MAX_MSG_LENGTH";
        break;
      case   15: retVal = retVal+"MQIA_MAX_Q_DEPTH";
        break;
      case   16: retVal = retVal+"MQIA_MSG_DELIVERY_SEQUENCE";
        break;
      case   17: retVal = retVal+"MQIA_OPEN_INPUT_COUNT";
        break;
      case   18: retVal = retVal+"MQIA_OPEN_OUTPUT_COUNT";
        break;
      case   20: retVal = retVal+"MQIA_Q_TYPE";
        break;
      case   21: retVal = retVal+"MQIA_RETENTION_INTERVAL";
        break;
      case   22: retVal = retVal+"MQIA_BACKOUT_THRESHOLD";
        break;
      case   23: retVal = retVal+"MQIA_SHAREABILITY";
        break;
      case   24: retVal = retVal+"MQIA_TRIGGER_CONTROL";
        break;
      case   26: retVal = retVal+"MQIA_TRIGGER_MSG_PRIORITY";
        break;
      case   28: retVal = retVal+"MQIA_TRIGGER_TYPE";
        break;
      case   29: retVal = retVal+"MQIA_TRIGGER_DEPTH";
        break;
      case   34: retVal = retVal+"MQIA_DIST_LISTS";
        break;
      case   40: retVal = retVal+"MQIA_Q_DEPTH_HIGH_LIMIT";
        break;
      case   41: retVal = retVal+"MQIA_Q_DEPTH_LOW_LIMIT";
        break;
      case   42: retVal = retVal+"MQIA_Q_DEPTH_MAX_EVENT";
        break;
      case   43: retVal = retVal+"MQIA_Q_DEPTH_HIGH_EVENT";
        break;
      case   44: retVal = retVal+"MQIA_Q_DEPTH_LOW_EVENT";
        break;
      case   45: retVal = retVal+"MQIA_SCOPE";
        break;
      case   46: retVal = retVal+"MQIA_Q_SERVICE_INTERVAL_EVENT";
        break;
      case   54: retVal = retVal+"MQIA_Q_SERVICE_INTERVAL";
        break;
      case   61: retVal = retVal+"MQIA_DEF_BIND";
        break;
      case   78: retVal = retVal+"MQIA_NPM_CLASS";
        break;
      case 1006: retVal = retVal+"MQIACF_REPLACE";
        break;
      case 1007: retVal = retVal+"MQIACF_PURGE";
        break;
      case 1261: retVal = retVal+"MQIACF_Q_TYPES";
        break;
      case 2002: retVal = retVal+"MQCA_BASE_Q_NAME";
        break;
      case 2004: retVal = retVal+"MQCA_CREATION_DATE";
        break;
      case 2005: retVal = retVal+"MQCA_CREATION_TIME";
        break;
      case 2008: retVal = retVal+"MQCA_INITIATION_Q_NAME";
        break;
      case 2012: retVal = retVal+"MQCA_PROCESS_NAME";
        break;
      case 2013: retVal = retVal+"MQCA_Q_DESC";
        break;
      case 2016: retVal = retVal+"MQCA_Q_NAME";
        break;
      case 2017: retVal = retVal+"MQCA_REMOTE_Q_MGR_NAME";
        break;
      case 2018: retVal = retVal+"MQCA_REMOTE_Q_NAME";
        break;
      case 2019: retVal = retVal+"MQCA_BACKOUT_REQ_Q_NAME";
        break;
      case 2023: retVal = retVal+"MQCA_TRIGGER_DATA";
        break;
      case 2027: retVal = retVal+"MQCA_ALTERATION_DATE";
        break;
      case 2028: retVal = retVal+"MQCA_ALTERATION_TIME";
        break;
      case 2029: retVal = retVal+"MQCA_CLUSTER_NAME";
        break;
      case 2030: retVal = retVal+"MQCA_CLUSTER_NAMELIST";
        break;
      case 3011: retVal = retVal+"MQCACF_Q_NAMES";
        break;
      default: retVal = retVal+"";
    }

    retVal = retVal+")";

    if (m_Ras1.isOn()) {
      m_Ras1.ExitString("getPCFparamName", retVal);
    }

    return retVal;
  }

}
