/*
 * Holds one user's editing session and routes each request either to a remote server or to local
 * files and stores. The constructor checks the user id and, for a local session, the password, and
 * sets m_client only when the connection type is "remote". Nearly every method then branches on
 * m_client: when it is set, the argument is wrapped in a Vector and sent to m_client.execute under
 * a query name; when it is null, profile.xml files under kxyServer.m_profilePath are read and
 * written and kxyDS is called. The methods share the list of open backend connections, the
 * clipboard and the type of the last connection opened. Static helpers read and write profile
 * files under a class-wide lock, append and read messages by offset in a file, and decide group
 * membership by running operating-system commands and scanning their text output.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmEncoding;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxmspi.KxmSpi;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.constants.MQConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class kxySession {
  /**
   * Shared by all sessions. Each method tests isOn before its entry and exit calls, so tracing
   * costs one check when it is off. Exit tracing is skipped whenever a method ends by throwing.
   */
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxySession");
  /**
   * Characters that validateUID rejects anywhere in a user id when kxyServer.m_platform is
   * WINDOWS, ignoring case. On that platform, ids longer than 20 characters are also refused.
   */
  public static String m_windowsInvalid ="\"/\\[]:;|=,+*?<>";
  /**
   * Characters that validateUID rejects in a user id on any platform other than WINDOWS. No length
   * limit applies there.
   */
  public static String m_unixInvalid =":\"#,=\\/?'`";

  /**
   * Created in the profile path's bin folder by the constructor. close deletes it, and
   * deleteOnExit removes it if close is never reached.
   */
  public File      m_tempFile;                  // Temporary file.

  public String      m_uid;                       // User Id.
  public String      m_password;                  // User Password. 
  
  /**
   * Null for a local session. When it is non-null, almost every method forwards its request to the
   * server instead of touching local files or kxyDS.
   */
  public kxyClient   m_client;                    // Client to interact with the
                                                  // server.
                                                  
  public String      m_globalProfile;             // Name of the global profile.
 
  /**
   * Built in both modes from the profile path and the user id. In local mode readXML creates the
   * file with an empty skeleton on first use.
   */
  public String      m_userProfile;               // Name of the user profile.
  
  /**
   * Replaced wholesale by setClipboard, and by createConnection when the messaging type changes,
   * so a reference taken earlier keeps the old contents.
   */
  public Vector      m_clipboard;                 // Copied messages.
  
  public String      m_type = "All";
  
  /**
   * Elements arrive as Object through addConnection. getOpenConnection casts the first one to
   * kxyIBackendConnection, and close drains the list element by element in local mode.
   */
  public Vector      m_connections;               // Open backend connections.
  
  /**
   * Compared with each new MessagingType in createConnection. It is set only after a connection
   * has been built and added.
   */
  public String      m_lastOpenedConnectionType;  // Type of the last opened
                                                  // connection.
  
  
  public kxySession(Hashtable h) throws kxyException {
    
    // Reads UserId, Password, ConnectionType, Hostname and Port from h. A ConnectionType equal to
    // "remote" in any case builds a kxyClient with default host localhost and port 8080. For
    // example, {ConnectionType=REMOTE, Port=9090} gives localhost:9090. Any other or missing type
    // makes a local session: the password is checked through kxyUIDValidate and the user's
    // messages folder is created.
    if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
    
    String host = "localhost";
    int port = 8080;
    
    try {
      // A missing bin folder makes createTempFile fail, and the error leaves the constructor as a
      // wrapped kxyException.
      m_tempFile = File.createTempFile("PEM", null, new File(kxyServer.m_profilePath+"/bin"));
      m_tempFile.deleteOnExit();

      kxyEdit.init();
      
      m_client = null;
      m_connections = new Vector();
      m_clipboard = new Vector();
      m_lastOpenedConnectionType = null;
            
      // The temporary file already exists at this point, so a rejected login still leaves it
      // behind for deleteOnExit to remove.
      if (h ==  null) throw kxyException.format("KXY_ERR_NULL");
      
      m_uid = (String)h.get("UserId");
      if (m_uid ==  null) throw kxyException.format("KXY_ERR_NULL");
      
      // The id is checked before the password is even read, and in both modes, so a malformed id
      // fails the same way whatever the password is.
      validateUID();
     
      m_password = (String)h.get("Password");
      if (m_password ==  null) throw kxyException.format("KXY_ERR_NULL");
       
      String type = (String)h.get("ConnectionType");
      if (type != null && type.equalsIgnoreCase("remote")) {
        String hn = (String)h.get("Hostname");
        if (hn != null) host = hn;
          
        String p = (String)h.get("Port");
        // A Port that is not a decimal integer throws NumberFormatException, which the catch below
        // turns into a kxyException.
        if (p != null) port = Integer.parseInt(p);
          
        // In remote mode the password is only kept in the field. No local login check or folder
        // creation happens here.
        m_client = new kxyClient(host, port, this);
      } else {
        kxyUIDValidate uv = new kxyUIDValidate();
        // The validator's m_reason text is carried into the login error so the caller sees why
        // validation failed.
        if (!uv.validate(m_uid, m_password)) throw kxyException.format("KXY_ERR_LOGIN", uv.m_reason);
        
        // For a user id u1 this is <profilePath>/Users/u1/messages. mkdirs creates the Users and
        // u1 levels too when they are missing, and returns false on failure, which is reported
        // with the path.
        String p = kxyServer.m_profilePath + File.separator + "Users" + File.separator + m_uid + File.separator + "messages";
        
        File f = new File(p);
        if (!f.exists()) {
          if (!f.mkdirs()) throw kxyException.format("KXY_ERR_MKDIR", p);
        } 
      }
      // Both profile paths are set in either mode, although the remote branches of the profile
      // methods forward their requests and never read these files.
      m_globalProfile = kxyServer.m_profilePath + File.separator + "profile.xml";
      m_userProfile = kxyServer.m_profilePath + File.separator + "Users" + File.separator + m_uid + File.separator + "profile.xml";

    } catch (Throwable t) {
      // Everything thrown above, including the kxyExceptions raised by the checks, passes through
      // kxyException.fill. Callers therefore see only kxyException, a pattern repeated by the
      // methods below.
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
  }
  
  /**
   * Synchronized on the session, like getOpenConnection and addConnection, so changes to the list
   * made through these three methods never interleave. Vector.remove drops the first element equal
   * to c and returns false when there is none.
   */
  public synchronized boolean removeConnection(Object c) {
    if (m_Ras1.isOn()) m_Ras1.Entry("removeConnection(Object)");
   
    boolean b = m_connections.remove(c);
   
    if (m_Ras1.isOn()) m_Ras1.ExitBoolean("removeConnection(Object)", b);
    return b;
  }

  public synchronized kxyIBackendConnection getOpenConnection() {
    if (m_Ras1.isOn()) m_Ras1.Entry("getOpenConnection()");
    kxyIBackendConnection c = null;
    
    // The first element is the earliest added connection still present. An element that is not a
    // kxyIBackendConnection makes this cast throw ClassCastException, because addConnection
    // accepts any Object.
    if (m_connections.size() > 0) c = (kxyIBackendConnection)m_connections.get(0); 
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("getOpenConnection()", c);
    return c;
  }

  public synchronized void addConnection(Object c) {
    if (m_Ras1.isOn()) m_Ras1.Entry("addConnection");
   
    // No duplicate check is made, so adding the same object twice needs two removals.
    m_connections.add(c);
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("addConnection");
  }

  public kxyIBackendConnection createConnection(Hashtable h) throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("createConnection");
    
    // Builds a connection whose class is chosen by MessagingType ("MQSeries" or "JMS", compared
    // case-sensitively) and by whether the session is remote. A local build changes the caller's
    // table: it drops MessagingType and adds Session.
    kxyIBackendConnection c = null;
    
    try {
      if (h ==  null) throw kxyException.format("KXY_ERR_NULL");
      
      String mt;
      if ((mt = (String)h.get("MessagingType")) == null) throw kxyException.format("KXY_ERR_NULL");
     
      //
      // Clear the clipboard when we switch from MQSeries to JMS or vice versa.
      //
      if (m_lastOpenedConnectionType != null &&
          !m_lastOpenedConnectionType.equals(mt)) m_clipboard = new Vector();
      
      // The clipboard check above runs before construction. For example, after "JMS" a request for
      // "MQSeries" empties the clipboard even if the new connection then fails to build, while a
      // repeated "JMS" keeps it. A value such as "mqseries" ends in KXY_ERR_MSG_TYPE.
      if (mt.equals("MQSeries")) {
        if (m_client == null) {
          h.remove("MessagingType");
          h.put("Session", this);

          c = new kxyMQSeriesConnection(h);
        } else {
          // The remote classes receive the session and the untouched table, since MessagingType
          // and Session are only adjusted for local connections.
          c = new kxyMQSeriesRemoteConnection(this, h);
        }
      } else if (mt.equals("JMS")) {
        if (m_client == null) {
          h.remove("MessagingType");
          h.put("Session", this);
          
          c = new kxyJMSConnection(h);
        } else {
          c = new kxyJMSRemoteConnection(this, h);
        }
      } else {
        throw kxyException.format("KXY_ERR_MSG_TYPE", mt);
      }
      
      // Registration and the recorded type change only after the constructor returns. A failing
      // constructor leaves both unchanged and throws through the catch.
      addConnection(c);
      m_lastOpenedConnectionType = mt;
    } catch(Throwable t) {
      throw kxyException.fill(t);
    } 
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("createConnection", c);
    
    return c;
  }
  
  public String[] getFormats(Hashtable h) throws kxyException {
    // Lists format names. The namespace falls back from the Namespace entry to kxyServer.m_MDR and
    // then to ":". A null h throws on the first get, and that failure is wrapped like the others.
    if (m_Ras1.isOn()) m_Ras1.Entry("getFormats");
    
    String[] a;
    
    try {
      String ns = (String)h.get("Namespace");
      if (ns == null) {
        ns = kxyServer.m_MDR;
        if (ns == null) ns = ":";
      }
      
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
        
        // Remote results come back as a Vector of strings and are copied in the server's order,
        // without the local sort below.
        kxyXML x = (kxyXML)m_client.execute("", "ListFormats", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      
        Vector t = (Vector)x.m_result;

        a = new String[t.size()];
      
        for(int i = 0; i < a.length; i++) a[i] = (String)t.get(i);
      } else {
        //
        // System formats...
        //
        if (ns.equalsIgnoreCase(":CandleInternal.MessageEditor")) {
          // One extra slot holds "TextMessage" at index 0. For example, three system formats give
          // an array of length 4. The sort that follows may move TextMessage away from the front.
          a = new String[kxyMQSeriesMessage.m_systemFormats.size() + 1];
          
          a[0] = "TextMessage";
          
          for(int i = 0; i < kxyMQSeriesMessage.m_systemFormats.size(); i++) 
            a[i + 1] = (String)kxyMQSeriesMessage.m_systemFormats.get(i);
        } else {
          // Any other namespace is answered by the KXM SPI format list for that namespace.
          a = KxmSpi.getFormatList(ns);
        }
        
        // Sorting applies to both local branches, so local callers get the names in kxyEdit.sort
        // order.
        kxyEdit.sort(a);
      }
    } catch(Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("getFormats", a);
    return a;
  }

  public String[] getMBCS(Hashtable h) throws kxyException {
    // Lists the known multi-byte code page names. In local mode the names come from
    // kxyServer.m_ccsid, copied in stored order and not sorted.
    if (m_Ras1.isOn()) m_Ras1.Entry("getMBCS");
    
    String a[];
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
        
        kxyXML x = (kxyXML)m_client.execute("", "ListMBCS", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      
        Vector t = (Vector)x.m_result;

        a = new String[t.size()];
      
        for(int i = 0; i < a.length; i++) a[i] = (String)t.get(i);
      } else {
        a = new String[kxyServer.m_ccsid.size()];
      
        for(int i = 0; i < a.length; i++) a[i] = (String)kxyServer.m_ccsid.get(i);
      }
    } catch(Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("getMBCS", a);
    return a;
  }

  public kxyBackendResource[] getResources(Hashtable h) throws kxyException {
    // Collects backend resources for a messaging type and returns them sorted by name. JMS reads
    // the Contexts.Context entries of the global profile. MQSeries lists queue managers from a
    // folder on Windows or from mqs.ini elsewhere. Remote sessions ask the server. The local type
    // check is case-sensitive and happens only after the remote branch, so remote requests forward
    // any type.
    if (m_Ras1.isOn()) m_Ras1.Entry("getResources");
    
    kxyBackendResource a[] = null;
    Vector v = new Vector();
    BufferedReader p = null;
    InputStreamReader f = null;
    String mt;
    
    try {
      if (h == null) throw kxyException.format("KXY_ERR_NULL");
      
      if ((mt = (String)h.get("MessagingType")) == null) throw kxyException.format("KXY_ERR_NULL");
      
      if (m_client != null) {
        Vector path = new Vector();
        path.add(h);

        kxyXML x = (kxyXML)m_client.execute("", "ListResources", path);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
        
        v = (Vector)x.m_result;
      } else if (mt.equals("JMS")) {
        // Passing true makes readXML create an empty global profile when none exists, which gives
        // an empty resource list rather than an error.
        KxmMessage o = new KxmMessage(readXML(m_globalProfile, true));
        Vector vo = kxyXML.getElements(o.getField("Contexts.Context"));
        
        for(int i = 0; i < vo.size(); i++) {
          Hashtable as = (Hashtable)vo.get(i);
          
          v.add(new kxyBackendResource(as));
        }
      } else  if (mt.equals("MQSeries")) {
        // kxyServer.m_QMGRS names the queue manager folder on Windows. Elsewhere, only its parent
        // path is used to locate mqs.ini.
        String path = kxyServer.m_QMGRS;
        String[] files;        

        if (kxyServer.m_platform.equalsIgnoreCase("WINDOWS")) files = new File(path).list();
        else files = readUnixQM(path);
        
        // File.list returns null when the path is not a readable folder. The list then stays empty
        // and an empty array is returned.
        if (files != null) {      
          for(int i = 0; i < files.length; i++) {
            if (kxyServer.m_platform.equalsIgnoreCase("WINDOWS")) {
              // The "@system" entry is skipped in any case, and so is every entry that is not a
              // folder.
              if (files[i].equalsIgnoreCase("@system")) continue;
              
              File f2 = new File(path + File.separator + files[i]);
              if (!f2.isDirectory()) continue;

              try {
                // The first line of <folder>/Qmanager/Qmanager is read, and its first
                // whitespace-separated token is kept.
                f = new FileReader(f2 + "/Qmanager/Qmanager");
                p = new BufferedReader(f);

                String s = p.readLine();
                StringTokenizer st = new StringTokenizer(s);

                String t = st.nextToken();
                int k;
                // lastIndexOf with an int argument looks for the character with code 0. The name
                // becomes the text after the last one, and a token without it throws so that the
                // folder name is kept instead.
                if ((k = t.lastIndexOf(0)) ==  -1) throw new Throwable();

                files[i] = t.substring(k + 1);

                f.close();
                p.close();
              } catch(Throwable t) {
                try {
                  f.close();
                  p.close();
                } catch(Throwable t2) {}
              }
            }

            //
            // Replace all the "!" with "." and all the "&" with "/".
            //
            files[i] = files[i].replace('!', '.');
            // Applies to names from both platforms. For example, "QM!A&B" becomes "QM.A/B".
            files[i] = files[i].replace('&', '/');

            // Each resource is built from a table holding only its Name.
            Hashtable s = new Hashtable();
            s.put("Name", files[i]);
            
            v.add(new kxyBackendResource(s));
          }
        }
      } else {
        throw kxyException.format("KXY_ERR_TYPE", mt);
      }

      // Every element, including those returned by a remote server, must be a kxyBackendResource
      // here, or the cast throws and is wrapped.
      String[] key = new String[v.size()];
      for(int i = 0; i < key.length; i++) key[i] = ((kxyBackendResource)v.get(i)).getName();

      // The keys and the Vector are handed over together. The result array is then filled from v
      // in the order it has after this call.
      kxyEdit.sort(key, v);
      
      a = new kxyBackendResource[key.length];
      for(int i = 0; i < key.length; i++) a[i] = (kxyBackendResource)v.get(i);
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("getResources", a);
    return a;
  }
  
  public String[] readUnixQM(String fn) throws kxyException {
    // Finds mqs.ini beside the given path and returns the value of the line after each exact
    // "QueueManager:" line. For example, "/var/mqm/qmgrs" with "/" as separator gives
    // "/var/mqm/mqs.ini". A path with no separator gives "mqs.ini" relative to the working folder.
    if (m_Ras1.isOn()) m_Ras1.Entry("readUnixQM");
    
    Vector v = new Vector();
    String[] a;
    
    try {
      String fn1 = "mqs.ini";
      
      int k;
      // k + 1 keeps the trailing separator, so only the last path element is replaced.
      if ((k = fn.lastIndexOf(File.separator)) != -1) fn1 = fn.substring(0, k + 1) + "mqs.ini";
        
      InputStreamReader f = new FileReader(fn1);
      BufferedReader p = new BufferedReader(f);

      try {
        String line = null;
        while ((line = p.readLine()) != null) {
          // The match is exact, so a heading with spaces before or after it is not recognized.
          if (line.equals("QueueManager:")) {
            // A file that ends right after "QueueManager:" gives a null line here, and the failure
            // is wrapped by the catch, after the file is closed.
            String line2 = p.readLine();

            // The value is everything after the first "=". For example, "   Name=QM1" gives "QM1".
            // A line with no "=" yields the whole line, since indexOf returns -1 and substring(0)
            // takes all of it.
            int index = line2.indexOf("=");
            v.add(line2.substring(index + 1));
          }
        }
      } finally {
        f.close();
        p.close();
      }
      
      a = new String[v.size()];
      
      // The Vector's order is file order, and getResources sorts the names later.
      for (int i = 0; i < v.size(); i++) a[i] = (String)v.get(i);      
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("readUnixQM", a);
    return a;
  }  

  /** 
  * Replace an entry of a profile.
  * @param profile profile.
  * @param entry new entry.
  * @param path path of the entries in the profile.
  * @param name name of the entry.
  * @exception kxyException kxy exception.
  */
  
  public static void updateProfile(KxmField profile, KxmField entry, String path, String name) throws kxyException {
    // Blanks the element under path whose Name equals entry's <name>.Name, then appends entry's
    // <name> at the end of the array if it carries more than one field. For example, a Context
    // holding only Name just deletes the old one, while a Context with Name and Value replaces it.
    // In that case the new copy sits at the end rather than in the old position.
    if (m_Ras1.isOn()) m_Ras1.Entry("updateProfile");
    
    try {
      //
      // Remove the old structure.
      //
      KxmField oldEntry = kxyXML.findField(profile, path, "Name", entry.getField(name + ".Name").getString());
      if (oldEntry != null) oldEntry.setEmpty();
       
      //
      // Add the new one if it is not empty.
      //
      if (entry.getField(name).getNumOfFields() > 1) {
        // The current array length is the index just past the last element, so at(next) addresses
        // a new slot.
        int next = profile.getField(path).getArrayLen();
        profile.getField(path).at(next).set(entry.getField(name));
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("updateProfile");
  }  
  
  /** 
  * Write an ODR to a file.
  * @param f file.
  * @param o object.
  * @exception kxyException kxy exception.
  */
  
  public static synchronized void writeXML(KxmMessage o, String f) throws kxyException {
    // Static and synchronized on kxySession.class, which is the same lock readXML holds, so reads
    // and writes of profile files from all sessions take turns. FileWriter replaces any existing
    // content of the file.
    if (m_Ras1.isOn()) m_Ras1.Entry("writeXML");
    
    try {    
      FileWriter fw = new FileWriter(f);
      
      // The message is encoded to UTF-8 bytes and then decoded back to a String before it is
      // handed to the writer.
      byte[] b = o.write(new KxmEncoding("UTF-8"));
      fw.write(new String(b, "UTF-8"));
      fw.flush();
      fw.close();
    } catch(Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("writeXML");
  }
  
  /** 
  * Update Global profile.
  * @param o ODR.
  * @exception kxyException kxy exception.
  */
  
  public synchronized void updateGlobalProfile(KxmField o) throws kxyException {
    // readXML and writeXML are static synchronized and lock the class across all sessions. The
    // read, change and write of the local profile hold the same lock, so two sessions cannot
    // interleave them.
    if (m_Ras1.isOn()) m_Ras1.Entry("updateGlobalProfile");
    
    // A remote session forwards the whole field. A local one reads the global profile, changes the
    // section named by o's first child (ClientConnection, Defaults or Context) and writes it back.
    // Any other root name rewrites the file without a change.
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(o);
        
        kxyXML x = (kxyXML)m_client.execute("", "UpdateGlobalProfile", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      } else synchronized (kxySession.class) {
        //
        // Read profile.xml file.
        //
        byte[] b = readXML(m_globalProfile, true);
        KxmMessage o1 = new KxmMessage(b);
        
        // Only the first child of o decides which section is touched.
        String name = o.getField(0).getName();
        if (name.equals("ClientConnection")) {
          String name1 = o.getField("ClientConnection.Name").getString();
          
          if (!o.getField("ClientConnection.Host").isEmpty()) {
            String host = o.getField("ClientConnection.Host").getString();
            String resource = o.getField("ClientConnection.Resource").getString();
            String channel = o.getField("ClientConnection.Channel").getString();
            
            // When Host is set, the connection's Name is rebuilt as host$resource$channel before
            // matching. For example, Host "h1", Resource "QM1" and Channel "CH" give "h1$QM1$CH",
            // and updateProfile then replaces the entry with that name.
            o.getField("ClientConnection.Name").set(host + "$" +  resource + "$" + channel);
          }
          
          // Applies only to client connections. When an admin list exists and it lacks the user,
          // the change is refused before anything is written. A null list lets every user change
          // them.
          if (kxyServer.m_admin != null && !kxyServer.m_admin.contains(m_uid)) 
            throw kxyException.format("KXY_ERR_OWNER");

          updateProfile(o1, o, "ClientConnections.ClientConnection", "ClientConnection");
        } else if (name.equals("Defaults")) {
          // Defaults and Contexts both store Context entries, under different paths.
          updateProfile(o1, o, "Defaults.Context", "Context");
        } else if (name.equals("Context")) {
          updateProfile(o1, o, "Contexts.Context", "Context");
        }
        
        // The whole profile is rewritten inside the same class lock that was held for the read.
        writeXML(o1, m_globalProfile);
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("updateGlobalProfile");
  }

  /** 
  * Update User profile.
  * @param o ODR.
  * @exception kxyException kxy exception.
  */
  
  public synchronized void updateUserProfile(KxmField o) throws kxyException {
    // o carries Type (the section, such as MQSeries or JMS), Backend and Queue. The Backend entry
    // with that Name is found in the section, or created when missing. An empty Queue removes the
    // whole backend entry, and anything else replaces that queue under Queues.Queue. Remote
    // sessions forward o unchanged.
    if (m_Ras1.isOn()) m_Ras1.Entry("updateUserProfile");
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(o);
        
        kxyXML x = (kxyXML)m_client.execute("", "UpdateUserProfile", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      } else {
        //
        // Read profile.xml file.
        //
        byte[] b = readXML(m_userProfile, true);
        KxmMessage o1 = new KxmMessage(b);
      
        String tagName = o.getField("Type").getString();
        String bn = o.getField("Backend").getString();
        KxmField v0 = kxyXML.findField(o1.getField(tagName), "Backend", "Name", bn);
        
        if (v0 == null) {
          KxmField o2 = o1.getField(tagName + ".Backend");
          // With two existing Backend entries, getArrayLen gives 2 and at(2) creates a third,
          // which receives the Name and Type.
          v0 = o2.at(o2.getArrayLen());
          
          v0.getField("Name").set(bn);
          v0.getField("Type").set(o.getField("Type").getString());
        }
        
        if (o.getField("Queue").isEmpty()) {
          // Blanking happens even for a backend created just above, so a request with an empty
          // Queue for an unknown backend leaves no entry behind.
          v0.setEmpty();
        } else {
          updateProfile(v0, o, "Queues.Queue", "Queue");
        }
        
        writeXML(o1, m_userProfile);
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("updateUserProfile");
  }
  
  /** 
  * Get global profile.
  * @param h classification.
  * @return ODR.
  * @exception kxyException kxy exception.
  */
  
  public synchronized String getGlobalProfile(Hashtable h) throws kxyException {
    // Fetches the global profile or one of its sections through getProfile, in either mode. For
    // users outside a configured admin list it masks MQAdminUser values and drops connections
    // whose AccessList omits them. Connections are sorted by name for everyone.
    if (m_Ras1.isOn()) m_Ras1.Entry("getGlobalProfile");
    
    String a;
    
    try {
      a = getProfile("GetGlobalProfile", m_globalProfile, h);

      // getBytes uses the platform's default charset, matching the new String(b) used to build the
      // local result in getProfile.
      KxmMessage o = new KxmMessage(a.getBytes());

      // Masking runs on the parsed message before sorting, so the sorted copy carries the masked
      // values.
      if (kxyServer.m_admin != null && !kxyServer.m_admin.contains(m_uid)) hideClientConnectionsProperties(o.getField("ClientConnections").getField("ClientConnection"));

      //
      // Sort connections.
      //
      KxmMessage o1 = sortClientConnections(o.getField("ClientConnections").getField("ClientConnection"));
      // sortClientConnections returns null when there are no ClientConnection entries, for example
      // when h asks only for the Style section. The text from getProfile is then returned as it
      // was.
      if (o1 != null) {
        o.getField("ClientConnections").set(o1);
        // Non-admin users do not see the connections whose AccessList leaves them out.
        if (kxyServer.m_admin != null && !kxyServer.m_admin.contains(m_uid)) hideClientConnections(o.getField("ClientConnections").getField("ClientConnection"));

        // The string is rebuilt only when the connection list was sorted, so hiding takes effect
        // only on that path.
        a = new String(o.write());
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitString("getGlobalProfile", a);
    return a;
  }

  /** 
  * Get format metadata.
  * @param h classification.
  * @return metadata.
  * @exception kxyException kxy exception.
  */
  
  public String getFormatMetadata(Hashtable h) throws kxyException {
    // Builds the metadata text for one format. A Name starting with ":" carries its namespace up
    // to its last ":". For example, ":A.B:MQMD" gives namespace ":A.B" and name "MQMD", and ":Foo"
    // gives namespace "" and name "Foo". Other names take Namespace from h, or the internal
    // namespace for MQMD and JMSMD, or kxyServer.m_MDR, or "".
    if (m_Ras1.isOn()) m_Ras1.Entry("getFormatMetadata");
    
    String name;
    String a = null;
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
        
        kxyXML x = (kxyXML)m_client.execute("", "GetMetadata", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      
        a = (String)x.m_result;
      } else {
        name = (String)h.get("Name");
        if (name == null) throw kxyException.format("KXY_ERR_NULL");
        
        String ns, nl;
        if (name.startsWith(":")) {
          int k;
          if ((k = name.lastIndexOf(":")) == 0) {
            ns = "";
            name = name.substring(1);
          } else {
            ns = name.substring(0, k);
            name = name.substring(k + 1);            
          }
        } else {
          ns = (String)h.get("Namespace");
          if (ns == null) {
            if (name.equalsIgnoreCase("MQMD") || 
                name.equalsIgnoreCase("JMSMD")) ns = ":CandleInternal.MessageEditor";
            else ns = kxyServer.m_MDR;
            
            if (ns == null) ns = "";
          }
          
        }
      
        // When a Filter is named, it must exist, have @Type "column" and have @Format equal to
        // namespace:name, ignoring case. Otherwise KXY_ERR_FILTER is raised with the namespace.
        // Its @Expr is applied to the properties further down.
        String sn = (String)h.get("Filter");
        if (sn != null) {
          Hashtable s = new Hashtable();
          s.put("Name", sn);

          KxmField od = kxyDS.getFilters(s).getField(sn);
          if (od.isEmpty() ||
              !od.getField("@Type").getString().equalsIgnoreCase("column") ||
              !od.getField("@Format").getString().equalsIgnoreCase(ns + ":" + name)) throw kxyException.format("KXY_ERR_FILTER", ns);
          a = od.getField("@Expr").getString();
        }
       
        // The metadata is looked up by the combined key, such as ":A.B:MQMD".
        KxmMessage o = new kxySkeleton().getMDRProperties(ns + ":" + name);
      
        //
        // For MQSeries, the information comes from the qmgr.
        //
        if (m_connections.size() > 0 && name.equalsIgnoreCase("MQMD")) {
          Object c = m_connections.get(0);
          if (c instanceof kxyMQSeriesConnection) {
            if (((kxyMQSeriesConnection)c).m_platform != MQConstants.MQPL_ZOS) {
              o.getField("characterSet").getField("@Default").set(((kxyMQSeriesConnection)c).m_CCSID + "");
            } else {
              //
              // HACK: Z-OS is special!!!
              //
              o.getField("characterSet").getField("@Default").set("500");
            }
          }
        }
        
        //
        // Process the columns!
        //
        if (a != null) {
          // The filter expression a is replaced by the result of formatting, since the same
          // variable then holds the returned text.
          o = kxyEdit.getMDRProperties(o, a);
        }
        
        //
        // Sort the fields.
        //  
        if (name.equalsIgnoreCase("MQMD") || 
            name.equalsIgnoreCase("JMSMD")) o = kxyXML.sort(o);

        a = kxyXML.writeStringPrsp(o);
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitString("getFormatMetadata", a);
    return a;
  }

  /** 
  * Validate a dictionary.
  * @param h classification.
  * @exception kxyException kxy exception.
  */
  
  public synchronized KxmMessage validateDictionary(Hashtable h) throws kxyException {
    // In local mode the caller's table gets Owner set to the session's user id before kxyDS
    // validates it. Remote requests are forwarded without that entry.
    if (m_Ras1.isOn()) m_Ras1.Entry("validateDictionary");
    
    KxmMessage o;
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);

        kxyXML x = (kxyXML)m_client.execute("", "ValidateDictionary", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 

        o = (KxmMessage)x.m_result;
      } else {
        h.put("Owner", m_uid);        
        o = kxyDS.validateDictionary(h);
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("validateDictionary", o);
    return o;
  }

  /** 
  * Get filters.
  * @param h classification.
  * @return ODR.
  * @exception kxyException kxy exception.
  */
  
  public synchronized KxmMessage getFilters(Hashtable h) throws kxyException {
    // Local lookups go straight to kxyDS with the caller's table, and remote ones return the
    // server's KxmMessage.
    if (m_Ras1.isOn()) m_Ras1.Entry("getFilters");
    
    KxmMessage a;
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
        
        kxyXML x = (kxyXML)m_client.execute("", "GetFilters", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      
        a = (KxmMessage)x.m_result;
      } else {
        a = kxyDS.getFilters(h);
      } 
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("getFilters", a);
    return a;
  }
  
  /** 
  * Add a filter.
  * @param h classification.
  * @exception kxyException kxy exception.
  */
  
  public synchronized void addFilter(Hashtable h) throws kxyException {
    // Names must be unique: the filter is looked up by Name first, and a non-empty result raises
    // KXY_ERR_OBJ_EXISTS. The stored filter's owner is the session user, written into the caller's
    // table.
    if (m_Ras1.isOn()) m_Ras1.Entry("addFilter");
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
        
        kxyXML x = (kxyXML)m_client.execute("", "AddFilter", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      } else {
        String sn = (String)h.get("Name");
        if (sn == null) throw kxyException.format("KXY_ERR_NULL");

        Hashtable s = new Hashtable();
        s.put("Name", sn);

        KxmField od = kxyDS.getFilters(s).getField(sn);
        if (!od.isEmpty()) throw kxyException.format("KXY_ERR_OBJ_EXISTS", sn);

        h.put("Owner", m_uid);
        kxyDS.addFilter(h);
      } 
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("addFilter");
  }
  
  /** 
  * Update a filter.
  * @param h classification.
  * @exception kxyException kxy exception.
  */
  
  public synchronized void updateFilter(Hashtable h) throws kxyException {
    // Only an existing filter whose @Owner matches the session user, ignoring case, may be
    // updated. kxyDS.updateFilter receives the new values plus an "Old" entry describing the
    // stored ones.
    if (m_Ras1.isOn()) m_Ras1.Entry("updateFilter");
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
        
        kxyXML x = (kxyXML)m_client.execute("", "UpdateFilter", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      } else {
        String sn = (String)h.get("Name");
        if (sn == null) throw kxyException.format("KXY_ERR_NULL");

        Hashtable s = new Hashtable();
        s.put("Name", sn);

        KxmField od = kxyDS.getFilters(s).getField(sn);
        if (od.isEmpty()) throw kxyException.format("KXY_ERR_OBJ_NONE", sn);

        String owner = od.getField("@Owner").getString();
        if (!m_uid.equalsIgnoreCase(owner)) throw kxyException.format("KXY_ERR_OWNER");

        // "Old" joins name=version;valid;owner;type;selector;format;expr. For example, filter F1
        // at version 2, valid Y, owned by u1, type column, empty selector, format ":ns:MQMD" and
        // expr x gives "F1=2;Y;u1;column;;:ns:MQMD;x". Values containing ";" are joined as they
        // are.
        h.put("Owner", m_uid);
        //
        // Save old values.
        //
        h.put("Old", sn + "=" + 
                     od.getField("@Version").getString() + ";" +
                     od.getField("@Valid").getString() + ";" +
                     m_uid + ";" +
                     od.getField("@Type").getString() + ";" +
                     od.getField("@Selector").getString() + ";" +
                     od.getField("@Format").getString() + ";" +
                     od.getField("@Expr").getString());   
        
        kxyDS.updateFilter(h);
      } 
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("updateFilter");
  }
  
  /** 
  * Delete a filter.
  * @param h classification.
  * @exception kxyException kxy exception.
  */
  
  public synchronized void deleteFilter(Hashtable h) throws kxyException {
    // Uses the same existence and owner checks and the same "Old" layout as updateFilter, then
    // asks kxyDS to delete.
    if (m_Ras1.isOn()) m_Ras1.Entry("deleteFilter");
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
        
        kxyXML x = (kxyXML)m_client.execute("", "DeleteFilter", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      } else {
        String sn = (String)h.get("Name");
        if (sn == null) throw kxyException.format("KXY_ERR_NULL");

        Hashtable s = new Hashtable();
        s.put("Name", sn);

        KxmField od = kxyDS.getFilters(s).getField(sn);
        if (od.isEmpty()) throw kxyException.format("KXY_ERR_OBJ_NONE", sn);

        String owner = od.getField("@Owner").getString();
        if (!m_uid.equalsIgnoreCase(owner)) throw kxyException.format("KXY_ERR_OWNER");

        h.put("Owner", m_uid);
        //
        // Save old values.
        //
        h.put("Old", sn + "=" + 
                     od.getField("@Version").getString() + ";" +
                     od.getField("@Valid").getString() + ";" +
                     m_uid + ";" +
                     od.getField("@Type").getString() + ";" +
                     od.getField("@Selector").getString() + ";" +
                     od.getField("@Format").getString() + ";" +
                     od.getField("@Expr").getString());            
        
        kxyDS.deleteFilter(h);
      } 
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("deleteFilter");
  }
  
  /** 
  * Get user profile.
  * @param h classification.
  * @return ODR.
  * @exception kxyException kxy exception.
  */
  
  public synchronized String getUserProfile(Hashtable h) throws kxyException {
    // Returns the user profile, or a part of it chosen by h, through getProfile with no further
    // filtering.
    if (m_Ras1.isOn()) m_Ras1.Entry("getUserProfile");
    
    String a;
    
    try {
      a = getProfile("GetUserProfile", m_userProfile, h);
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitString("getUserProfile", a);
    return a;
  }

  /** 
  * Get the profile represented by the Hashtable h.
  * @param q query to execute: get user or global profile.
  * @param f file name.
  * @param h classification.
  * @return ODR.
  * @exception kxyException kxy exception.
  */
  
  public String getProfile(String q, String f, Hashtable h) throws kxyException {
    // Remote sessions send q with h to the server. Locally the file is read, and created if
    // missing. An empty h returns the whole file text. Otherwise only the requested part is copied
    // under a fresh root: GlobalProfile, or UserProfile for the user query.
    if (m_Ras1.isOn()) m_Ras1.Entry("getProfile");
    
    String a = null;

    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
        
        kxyXML x = (kxyXML)m_client.execute("", q, v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
 
        a = (String)x.m_result;
      } else {
        String rn = null;
        KxmField v = null;
        String vn = null;
        
        byte[] b = readXML(f, true);
        
        if (!h.isEmpty()) {
          KxmField o = new KxmMessage(b);
          
          // Only the four named sections are recognized. A missing or other Type leaves v null, so
          // an empty GlobalProfile root is returned.
          if (q.equals("GetGlobalProfile")) {
            rn = "GlobalProfile";
            
            String tn = (String)h.get("Type");
            if (tn != null) {
              if (tn.equals("Style")) {
                v = kxyXML.findField(o, "Style", null, null);
                vn = "Style";
              } else if (tn.equals("ClientConnections")) {
                v = kxyXML.findField(o, "ClientConnections", null, null);
                vn = "ClientConnections";
              } else if (tn.equals("Defaults")) {
                v = kxyXML.findField(o, "Defaults", null, null);
                vn = "Defaults";
              } else if (tn.equals("Contexts")) {
                v = kxyXML.findField(o, "Contexts", null, null);
                vn = "Contexts";
              }
            }
          } else if (q.equals("GetUserProfile")) {
            rn = "UserProfile";
            
            // Type picks the user profile section, such as MQSeries or JMS.
            v = o.getField((String)h.get("Type"));
            
            if (h.containsKey("Backend")) {
              // The backend is searched within the Type section. If no backend or queue matches,
              // an empty UserProfile root is returned.
              v = kxyXML.findField(v, "Backend", "Name", (String)h.get("Backend"));
              vn = "Backend";
              
              if (v != null && h.containsKey("Queue")) {
                // The queue is searched only inside the matched backend. For example,
                // {Type=MQSeries, Backend=QM1, Queue=Q1} yields UserProfile/Backend/Queues/Queue
                // holding Q1's entry.
                v = kxyXML.findField(v, "Queues.Queue", "Name", (String)h.get("Queue"));
                vn = "Backend.Queues.Queue";
              }
            }
          }
          
          KxmMessage o1 = kxyXML.createXml(rn);
          
          if (v != null) {
            // With Type alone vn stays null, and the root itself is set from the whole section.
            if (vn != null) o1.getField(vn).set(v);
            else o1.set(v);
          }
         
          a = kxyXML.writeStringPrsp(o1);
        } else {
          // The bytes are decoded with the platform's default charset.
          a = new String(b);
        }
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitString("getProfile", a);
    return a;
  }  
  
  /** 
  * Read ODR from file.
  * @param f file.
  * @param b if <code>true</code> creates the file.
  * @return content of the file.
  * @exception kxyException kxy exception.
  */
  
  public static synchronized byte[] readXML(String f, boolean b) throws kxyException {
    // Static and synchronized on the class, together with writeXML. With b true, a missing file is
    // created with its folders and an empty skeleton before it is read. The whole content is then
    // returned as raw bytes.
    if (m_Ras1.isOn()) m_Ras1.Entry("readXML");
    
    byte[] a;
    
    try {
      File o = new File(f);
      
      if (b) {
        if (!o.exists()) {
          // f must contain File.separator. Without one, lastIndexOf returns -1 and substring
          // throws, which reaches the caller wrapped.
          String path = f.substring(0, f.lastIndexOf(File.separator));
          File pf = new File(path);
          if (!pf.exists()) {
            if (!pf.mkdirs()) throw kxyException.format("KXY_ERR_MKDIR", path);
          }

          String ne;
          // A path in the profile path's Users folder is treated as a user profile. It gets empty
          // MQSeries and JMS sections, while a global profile starts with an empty root.
          if (path.startsWith(kxyServer.m_profilePath + File.separator + "Users" + File.separator)) ne = "UserProfile";
          else ne = "GlobalProfile";
          
          FileWriter out = new FileWriter(f);
          // A user profile starts with empty MQSeries and JMS sections, so updateUserProfile and
          // getProfile can address them at once.
          if (ne.equals("UserProfile")) out.write("<?xml version=\"1.0\" ?>\n<" + ne + ">\n" + "<MQSeries></MQSeries>\n" + "<JMS></JMS>" + "\n</" + ne + ">\n");
          else out.write("<?xml version=\"1.0\" ?>\n<" + ne + ">\n</" + ne + ">\n");
          out.flush();
          out.close();          
        }
      }

      FileInputStream fi = new FileInputStream(f);
      BufferedInputStream bi = new BufferedInputStream(fi);

      // The array is sized from the bytes reported available before the single read.
      a = new byte[bi.available()];
      
      bi.read(a);  
      
      fi.close();
      bi.close();
    } catch(Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("readXML", a);
    return a;
  }
  
  /** 
  * Set clipboard.
  * @param a[] the messages to copy to the clipboard.
  * @exception kxyException kxy exception.
  */
  
  public void setClipboard(kxyMessage[] a) throws kxyException {
    // A null array throws NullPointerException straight to the caller, since nothing here wraps
    // it. An empty array leaves an empty clipboard.
    if (m_Ras1.isOn()) m_Ras1.Entry("setClipboard");
    
    m_clipboard = new Vector();
    for(int i = 0; i < a.length; i++) m_clipboard.add(a[i]);
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("setClipboard");
  }
  /**
  * Close the current session.
  *
  * @exception kxyException kxy exception.
  */

  public void close() throws kxyException {
    // Local sessions close and remove connections from the front until none are left. Remote
    // sessions only disconnect the client and leave the list as it is. An exception from any close
    // stops the loop, leaves the temporary file in place and is rethrown wrapped.
    if (m_Ras1.isOn()) m_Ras1.Entry("close");
    
    try {
      if (m_client == null) {
        kxyIBackendConnection c;

        while((c = getOpenConnection()) != null) {
          c.close();
          
          // If c.close already removed itself through removeConnection, this call finds nothing
          // and returns false. Either way the loop moves on.
          m_connections.remove(c);
        }
      } else {
        m_client.disconnect();
      }
      
      m_tempFile.delete();
    } catch(Throwable t) {
      throw kxyException.fill(t);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitVoid("close");
  }
  
  /** 
  * Read a message from file.
  * @param f file.
  * @param o offset.
  * @param l message length.
  * @return message.
  * @exception kxyException kxy exception.
  */

  public static byte[] readMessage(File f, int o, int l) throws kxyException {
    // Pairs with writeMessage: the offset it returned and the byte count written locate one
    // message. For example, 10 bytes written to an empty file return offset 0, 5 more return 10,
    // and readMessage(f, 10, 5) reads the second message.
    if (m_Ras1.isOn()) m_Ras1.Entry("readMessage");

    byte[] a;
    
    try {
      FileInputStream fi = new FileInputStream(f);
      
      fi.skip(o);
      a = new byte[l];
      fi.read(a);
      
      fi.close();
    } catch(Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("readMessage", a);
    return a;
  }
  
  /** 
  * Write a message to a file.
  * @param f file.
  * @param a message.
  * @return offset of the message.
  * @exception kxyException kxy exception.
  */

  public static int writeMessage(File f, byte[] a) throws kxyException {
    // The file is opened for appending, and its length is taken before the write, so the returned
    // value is where a begins. The int result holds offsets only while the file stays below
    // 2147483648 bytes.
    if (m_Ras1.isOn()) m_Ras1.Entry("writeMessage");
    
    int i = 0;
    
    try {
      FileOutputStream fo = new FileOutputStream(f.getAbsolutePath(), true);
      
      i = (int)f.length();
      fo.write(a);
      
      fo.flush();
      fo.close();
    } catch(Throwable t) {
      throw kxyException.fill(t);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitInt("writeMessage", i);
    return i;
  }  
  
  /** 
  * Get variants.
  * @param h classification.
  * @return ODR.
  * @exception kxyException kxy exception.
  */
  
  public synchronized KxmMessage getVariants(Hashtable h) throws kxyException {
    // In local mode kxyDS answers with the caller's table as the query. Remote sessions return the
    // server's KxmMessage.
    if (m_Ras1.isOn()) m_Ras1.Entry("getVariants");
    
    KxmMessage o;
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
       
        kxyXML x = (kxyXML)m_client.execute("", "GetVariants", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      
        o = (KxmMessage)x.m_result;
      } else {
        o = kxyDS.getVariants(h);
      } 
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("getVariants", o);
    return o;
  }
  
  /** 
  * Add a variant.
  * @param h classification.
  * @exception kxyException kxy exception.
  */
  
  public synchronized void addVariant(Hashtable h) throws kxyException {
    // Variant names must be unique, as with filters. A non-empty lookup raises KXY_ERR_OBJ_EXISTS,
    // and the session user is recorded as Owner.
    if (m_Ras1.isOn()) m_Ras1.Entry("addVariant");
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
        
        kxyXML x = (kxyXML)m_client.execute("", "AddVariant", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      } else {
        String vn = (String)h.get("Name");
        if (vn == null) throw kxyException.format("KXY_ERR_NULL");

        Hashtable v = new Hashtable();
        v.put("Name", vn);

        KxmField od = kxyDS.getVariants(v).getField(vn);
        if (!od.isEmpty()) throw kxyException.format("KXY_ERR_OBJ_EXISTS", vn);

        h.put("Owner", m_uid);
        kxyDS.addVariant(h);
      } 
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("addVariant");
  }
  
  /** 
  * Update a variant.
  * @param h classification.
  * @exception kxyException kxy exception.
  */
  
  public synchronized void updateVariant(Hashtable h) throws kxyException {
    // Only the stored owner, matched ignoring case, may update. "Old" joins
    // name=version;valid;owner;format;filter;realformat. For example, V1 at version 1, valid Y,
    // owned by u1, format ":ns:A", filter F1 and real format ":ns:B" gives
    // "V1=1;Y;u1;:ns:A;F1;:ns:B".
    if (m_Ras1.isOn()) m_Ras1.Entry("updateVariant");
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
        
        kxyXML x = (kxyXML)m_client.execute("", "UpdateVariant", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      } else {
        String vn = (String)h.get("Name");
        if (vn == null) throw kxyException.format("KXY_ERR_NULL");

        Hashtable v = new Hashtable();
        v.put("Name", vn);

        KxmField od = kxyDS.getVariants(v).getField(vn);
        if (od.isEmpty()) throw kxyException.format("KXY_ERR_OBJ_NONE", vn);

        String owner = od.getField("@Owner").getString();
        if (!m_uid.equalsIgnoreCase(owner)) throw kxyException.format("KXY_ERR_OWNER");

        h.put("Owner", m_uid);
        //
        // Save old values.
        //
        h.put("Old", vn + "=" + 
                     od.getField("@Version").getString() + ";" +
                     od.getField("@Valid").getString() + ";" +
                     m_uid + ";" +
                     od.getField("@Format").getString() + ";" +
                     od.getField("@Filter").getString() + ";" +
                     od.getField("@RealFormat").getString());   
        
        kxyDS.updateVariant(h);
      } 
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("updateVariant");
  }
  
  /** 
  * Delete a variant.
  * @param h classification.
  * @exception kxyException kxy exception.
  */
  
  public synchronized void deleteVariant(Hashtable h) throws kxyException {
    // Uses the same lookup, owner check and "Old" layout as updateVariant before kxyDS deletes the
    // variant.
    if (m_Ras1.isOn()) m_Ras1.Entry("deleteVariant");
    
    try {
      if (m_client != null) {
        Vector v = new Vector();
        v.add(h);
        
        kxyXML x = (kxyXML)m_client.execute("", "DeleteVariant", v);
        if (!x.m_status) {
          throw kxyException.fill(x.m_error);
        } 
      } else {
        String vn = (String)h.get("Name");
        if (vn == null) throw kxyException.format("KXY_ERR_NULL");

        Hashtable v = new Hashtable();
        v.put("Name", vn);

        KxmField od = kxyDS.getVariants(v).getField(vn);
        if (od.isEmpty()) throw kxyException.format("KXY_ERR_OBJ_NONE", vn);

        String owner = od.getField("@Owner").getString();
        if (!m_uid.equalsIgnoreCase(owner)) throw kxyException.format("KXY_ERR_OWNER");

        h.put("Owner", m_uid);
        //
        // Save old values.
        //
        h.put("Old", vn + "=" + 
                     od.getField("@Version").getString() + ";" +
                     od.getField("@Valid").getString() + ";" +
                     m_uid + ";" +
                     od.getField("@Format").getString() + ";" +
                     od.getField("@Filter").getString() + ";" +
                     od.getField("@RealFormat").getString());            
        
        kxyDS.deleteVariant(h);
      } 
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("deleteVariant");
  }
  
  /** 
  * Delete the recent queues profile for all the users.
  * @param h classification.
  * @exception kxyException kxy exception.
  */
  
  public synchronized void deleteQueueProfile(Hashtable h) throws kxyException {
    // Removes the queue named QName under the given backend from the profile of every user folder.
    // MQSeries connections select the MQSeries section, and any other backend selects JMS.
    if (m_Ras1.isOn()) m_Ras1.Entry("deleteQueueProfile");
    
    String queueName = (String)h.get("QName");
    
    String upPath = kxyServer.m_profilePath + File.separator + "Users";
    
    // The cast sits outside the try, so a Backend of another type throws ClassCastException
    // unwrapped.
    kxyBackend b = (kxyConnection)h.get("Backend");
    
    try {    
      String mt = "";
      
      if (b instanceof kxyMQSeriesConnection) mt = "MQSeries";
      else mt = "JMS";
      
      File f = new File(upPath); 
      if (f.exists()) {
        String[] a = f.list();
        
        for(int i = 0; i < a.length; i++) {
          String p = upPath + File.separator + a[i];
          if (!new File(p).isDirectory()) continue;
          
          String fn = p + File.separator + "profile.xml";
          
          // Passing true creates a profile.xml in any user folder that lacks one, so each
          // subfolder of Users ends up with a profile.
          byte[] bt = readXML(fn, true);
          
          KxmMessage o = new KxmMessage(bt);

          KxmField od = kxyXML.findField(o.getField(mt), "Backend", "Name", b.m_name);
          // The file is rewritten whenever the backend matches, even when no queue with that name
          // was found.
          if (od != null) {
            KxmField od1 = kxyXML.findField(od, "Queues.Queue", "Name", queueName);
            if (od1 != null) od1.setEmpty();
            
            FileWriter fw = new FileWriter(fn);
            byte[] as = o.write();
            fw.write(new String(as));
            fw.flush();
            fw.close();
          }
        }
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("deleteQueueProfile");
  }
  
  /** 
  * Sort client connections.
  * @param ocr object containing the client connections.
  * @exception kxyException kxy exception.
  */
  
  public static KxmMessage sortClientConnections(KxmField ocr) throws kxyException {
    // Returns null for an empty list, which getGlobalProfile uses to decide whether to rebuild.
    // Otherwise the entries are gathered with their Name values, sorted together, and copied in
    // the new order under ClientConnection in a fresh Properties message. For example, names b
    // then a come out as a then b.
    if (m_Ras1.isOn()) m_Ras1.Entry("sortClientConnections");
    
    Vector v = new Vector();
    KxmMessage o1 = null;

    try {
      if (!ocr.isEmpty()) {
        o1 = kxyXML.createXml("Properties");
        
        int s1 = ocr.getArrayLen();
        String[]  ks = new String[s1];
        for(int i = 0; i < s1; i++) {
          v.add(ocr.at(i));

          String name = ocr.at(i).getField("Name").getString();

          ks[i] = name;
        }

        kxyEdit.sort(ks, v);

        for(int i = 0; i < s1; i++) o1.getField("ClientConnection").at(i).set((KxmField)v.get(i));
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitObject("sortClientConnections", o1);
    return o1;
  }

  /** 
  * Hide the client connections whose access list does not contain the user.
  * @param ocr object containing the client connections.
  * @exception kxyException kxy exception.
  */
  
  public void hideClientConnections(KxmField ocr) throws kxyException {
    // A connection is hidden only when it has an AccessList property that does not list the
    // session user. Connections without that property stay visible. The list is split on commas
    // and spaces and matched ignoring case: "u1, u2" keeps the connection for user U2 but hides it
    // for u3.
    if (m_Ras1.isOn()) m_Ras1.Entry("hideClientConnections");
    
    try {
      if (!ocr.isEmpty()) {
        int s1 = ocr.getArrayLen();
        for(int i = s1 - 1; i >= 0; i--) {
          KxmField conOd = ocr.at(i);

          KxmField propertiesOd;
          // Connections with no properties are skipped and stay visible.
          if ((propertiesOd = conOd.getField("Properties.Property")).isEmpty()) continue;

          int s2 = propertiesOd.getArrayLen();
          for(int j = 0; j < s2; j++) {
            String name = propertiesOd.at(j).getField("Name").getString();
            String value = propertiesOd.at(j).getField("Value").getString();

            if (name.equals("AccessList")) {
              // An empty AccessList value has no tokens, so b stays false and the connection is
              // hidden.
              boolean b = false;
              
              StringTokenizer st = new StringTokenizer(value, ", ");
              while(st.hasMoreTokens()) {
                String uid = st.nextToken();
                
                if (m_uid.equalsIgnoreCase(uid)) {
                  b = true;
                  
                  break;
                }
              }
              
              if (!b) {
                if (kxyServer.m_trace) kxyServer.m_stderr.println("User <" + m_uid + "> is not in the access list of <" + conOd.getField("Name").getString() + ">");

                conOd.setEmpty();

                // Once a connection is blanked, its remaining properties are not examined.
                break;
              }
            }
          }
        }
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("hideClientConnections");
  }  
  
  /** 
  * Hide MQAdminUser fields.
  * @param ocr object containing the client connections.
  * @exception kxyException kxy exception.
  */
  
  public void hideClientConnectionsProperties(KxmField ocr) throws kxyException {
    // Replaces the value of every MQAdminUser property with six asterisks. The property itself
    // stays, so callers still see that it is set.
    if (m_Ras1.isOn()) m_Ras1.Entry("hideClientConnectionsProperties");
    
    try {
      if (!ocr.isEmpty()) {
        int s1 = ocr.getArrayLen();
        for(int i = s1 - 1; i >= 0; i--) {
          KxmField conOd = ocr.at(i);

          KxmField propertiesOd;
          if ((propertiesOd = conOd.getField("Properties.Property")).isEmpty()) continue;

          int s2 = propertiesOd.getArrayLen();
          for(int j = 0; j < s2; j++) {
            String name = propertiesOd.at(j).getField("Name").getString();
            String value = propertiesOd.at(j).getField("Value").getString();

            if (name.equals("MQAdminUser")) {
              propertiesOd.at(j).getField("Value").set("******");
            }
          }
        }
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("hideClientConnectionsProperties");
  }  
  
  /**
   * Runs on m_uid, which the constructor has already checked for null. Exceptions are thrown
   * directly because there is no catch here.
   */
  public void validateUID() throws kxyException {
    if (m_Ras1.isOn()) m_Ras1.Entry("validateUID");
    
    String invalid;
    
    if (kxyServer.m_platform.equalsIgnoreCase("WINDOWS")) {
      if (m_uid.length() > 20) throw kxyException.format("KXY_ERR_UID");
      
      invalid = m_windowsInvalid;
    } else {
      invalid = m_unixInvalid;
    }
    
    // With returnDelims true, each rejected character becomes its own token. A valid id yields
    // exactly one token that is not itself a rejected character. For example, "a:b" gives three
    // tokens and ":" alone gives one rejected token, so both fail. An empty id gives zero tokens
    // and fails too.
    StringTokenizer st = new StringTokenizer(m_uid, invalid, true);
    if (st.countTokens() != 1 || invalid.indexOf(st.nextToken()) != -1) throw kxyException.format("KXY_ERR_UID");
    
    st = new StringTokenizer(m_uid, " ");
    // An id made only of spaces has no tokens and is refused. "a b" passes this check.
    if (st.countTokens() == 0) throw kxyException.format("KXY_ERR_UID");
    
    st = new StringTokenizer(m_uid, ".");
    // An id made only of dots, such as "...", has no tokens and is refused.
    if (st.countTokens() == 0) throw kxyException.format("KXY_ERR_UID");
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("validateUID");
  }
  
  
  /** 
  * Check if the user is a member of the group.
  * @param group group name.
  * @param user User Id.
  * @exception kxyException kxy exception.
  */
  
  public static boolean isMemberOfGroup(String group, String user) throws kxyException {
    // Dispatches on kxyServer.m_platform, ignoring case. Any platform other than UNIX or Windows
    // returns false without running a command.
    if (m_Ras1.isOn()) m_Ras1.Entry("isMemberOfGroup");

    boolean b = false;
    
    try {
      // The trace line is finished by the platform-specific method, which prints the platform
      // name.
      if (kxyServer.m_trace) kxyServer.m_stderr.print("Checking if user <" + user + "> is member of group <" + group + "> on ");
      
      if (kxyServer.m_platform.equalsIgnoreCase("UNIX")) b = unixIsMemberOfGroup(group, user);
      else if (kxyServer.m_platform.equalsIgnoreCase("Windows")) b = windowsIsMemberOfGroup(group, user);

      if (kxyServer.m_trace) kxyServer.m_stderr.println("User <" + user + "> is " + (b == true ? "" : "not ") + "member of group <" + group + ">.");
    } catch (Throwable t) {
      throw kxyException.fill(t);
    }
    
    if (m_Ras1.isOn()) m_Ras1.ExitBoolean("isMemberOfGroup", b);
    return b;
  }

  /** 
  * Check if the user is a member of the group on Unix.
  * @param group group name.
  * @param uid User Id.
  * @exception kxyException kxy exception.
  */
  
  public static boolean unixIsMemberOfGroup(String group, String uid) throws kxyException {
    // Runs id -Gn as an argument array, so uid stays a single argument. The "--" ends option
    // parsing, so an id starting with "-" is read as a user name. A null result from execCmd
    // (error output or no output) gives false.
    if (m_Ras1.isOn()) m_Ras1.Entry("unixIsMemberOfGroup");
    
    boolean b = false;
    String[] cmd = {"id", "-Gn", "--", uid};
    
    try {
      if (kxyServer.m_trace) kxyServer.m_stderr.println("Unix.");
	  
      String output = execCmd(cmd);
	  
      if (output != null) {
        if (kxyServer.m_trace) kxyServer.m_stderr.println("Parsing Unix result.");

        // Group names are split on spaces and line breaks and must equal group exactly, including
        // case.
        StringTokenizer st = new StringTokenizer(output, " \n\r");
        while(st.hasMoreTokens()) {
          String token = st.nextToken();

          if (token.equals(group)) {
            b = true;

            break;
          }
        }
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    } 
    
    if (m_Ras1.isOn()) m_Ras1.ExitBoolean("unixIsMemberOfGroup", b);
    return b;
  } 

  
  /** 
  * Check if the user is a member of the group on NT.
  * @param group group name.
  * @param uid User Id.
  * @exception kxyException kxy exception.
  */
  
  public static boolean windowsIsMemberOfGroup(String group, String uid) throws kxyException {
    // Tries the domain group listing first and falls back to the local group when that produces
    // error output or none at all.
    if (m_Ras1.isOn()) m_Ras1.Entry("windowsIsMemberOfGroup");
    
    boolean b = false;
    String cmd = "net group " + group + " /domain";

    try {
      if (kxyServer.m_trace) kxyServer.m_stderr.println("Windows.");
      
      String output = execCmd(cmd);
      
      if (output == null) output = execCmd("net localgroup " + group);
      
      if (output != null) {
        if (kxyServer.m_trace) kxyServer.m_stderr.println("Parsing Windows result:\n" + output);

        int index;
        // Members are taken from after the last "--" (the end of the dashed rule) up to "The
        // command". For example, "...\n-----\nu1 u2\nThe command completed successfully." leaves
        // "\nu1 u2\n", whose tokens u1 and u2 are compared with uid, ignoring case.
        if ((index = output.lastIndexOf("--")) != -1) output = output.substring(index + 2);
        if ((index = output.indexOf("The command")) != -1) output = output.substring(0, index);
        
        if (kxyServer.m_trace) kxyServer.m_stderr.println("Group <" + group + "> has the following members:" + output);
        
        StringTokenizer st = new StringTokenizer(output);
        while(st.hasMoreTokens()) {
          String token = st.nextToken();

          if (token.equalsIgnoreCase(uid)) {
            b = true;

            break;
          }
        }
      }
    } catch (Throwable t) {
      throw kxyException.fill(t);
    } 
    
    if (m_Ras1.isOn()) m_Ras1.ExitBoolean("windowsIsMemberOfGroup", b);
    return b;
  } 

  /** 
  * Execute a command.
  * @param cmd command string.
  * @exception kxyException kxy exception.
  */
  
  public static String execCmd(String cmd) throws kxyException {
    // The command is split on whitespace with no quoting, so "net localgroup My Group" becomes
    // four arguments.
    StringTokenizer st = new StringTokenizer(cmd);
    String[] a = new String[st.countTokens()];
    for(int i = 0; i < a.length; i++) a[i] = st.nextToken();
    
    return execCmd(a);
  }
  
  private static String execCmd(String[] cmd) throws kxyException {
    // Polls stdout and stderr with available() so that reads never block. When both are empty, it
    // asks exitValue, which throws IllegalThreadStateException while the process runs, and sleeps
    // 1 ms. After the exit is seen, the buffered data is drained and the loop ends. The result is
    // the stdout text, or null when stderr produced anything or stdout produced nothing.
    if (m_Ras1.isOn()) m_Ras1.Entry("execCmd");
    
    String output = null;
    String errors = null;
    
    int j = 0;
    boolean b = false;
    
    try {
      if (kxyServer.m_trace) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < cmd.length; i++) {
          if (i > 0) sb.append(' ');
          sb.append(cmd[i]);
        }
        kxyServer.m_stderr.println("Executing command <" + sb + ">");
      }
      
      Process p = Runtime.getRuntime().exec(cmd);

      InputStream os = p.getInputStream();
      InputStream es = p.getErrorStream();
      
      while(!b) {
        int k1 = os.available();
        int k2 = es.available();
        
        int i = 0;
        // i counts the 1 ms sleeps in this wait, which the trace reports as an approximate time.
        while(k1 == 0 && k2 == 0 && !b) {
          try { 
            p.exitValue();
            b = true;
            if (kxyServer.m_trace) kxyServer.m_stderr.println("The process has exited");
          } catch(IllegalThreadStateException e) {
          } catch(Throwable t) {
            throw kxyException.fill(t);
          }
        
          if (!b) {
            i++;
            Thread.sleep(1);
          }
        
          k1 = os.available();
          k2 = es.available();
        }
        
        if (kxyServer.m_trace) kxyServer.m_stderr.println("Sleeping time: " + i + " ms");

        while(k1 != 0) {
          if (output == null) output = "";
          
          if (kxyServer.m_trace) kxyServer.m_stderr.println("Available bytes on stdout: " + k1);
		  
          byte[] buffer = new byte[k1];
          if ((j = os.read(buffer)) != -1) {
            // Each chunk is decoded on its own with the platform's default charset.
            String s = new String(buffer);
            output += s;

            if (kxyServer.m_trace) kxyServer.m_stderr.println("Value read: " + s);
          
            k1 = os.available();
          }
        }
        
        while(k2 != 0) {
          if (errors == null) {
            if (kxyServer.m_trace) kxyServer.m_stderr.println("***ERROR***");
            
            errors = "";
          }

          if (kxyServer.m_trace) kxyServer.m_stderr.println("Available bytes on stderr: " + k2);

          byte[] buffer = new byte[k2];
          if ((j = es.read(buffer)) != -1) {
            String s = new String(buffer);
            errors += s;

            if (kxyServer.m_trace) kxyServer.m_stderr.println("Value read: " + s);

            k2 = es.available();
          }
        }        
      }
      
      p.destroy(); // the process has ended: this closes its streams
      
      // Any stderr text at all discards stdout. Callers such as windowsIsMemberOfGroup treat this
      // null as a failed command.
      if (errors != null) output = null;
    } catch (Throwable t) {
      throw kxyException.fill(t);
    } 
    
    if (m_Ras1.isOn()) m_Ras1.ExitString("execCmd", output);
    return output;
  } 
}
