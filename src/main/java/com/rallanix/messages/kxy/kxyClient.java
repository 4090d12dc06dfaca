/*
 * Speaks to another server over HTTP on behalf of a remote session. The constructor builds the
 * /RPC2 URL and logs in through execute, whose reply supplies the handle while post stores the
 * KXYSESSION cookie. Every later request carries the handle in its Header and the cookie in post,
 * and any new cookie replaces the old one. execute is synchronized, so requests through one client
 * go out one at a time.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.trace.ras1.RAS1Trace;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The link of a remote session to another server: requests in the form that server reads
 * (kxyXML), posted to http://host:port<ContextPath>/RPC2. The constructor logs in there with the
 * session's user id and password (that server checks the password) and keeps its KXYSESSION cookie
 * and handle; every request carries them; disconnect logs out.
 */
public class kxyClient {
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyClient");

   public String m_url;       // http://host:port<ContextPath>/RPC2 of the other server.
   public String m_cookie;    // Its KXYSESSION cookie.
   public String m_handle;    // The session handle there.

   public kxyClient(String p_host, int p_port, kxySession p_session) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);

      try {
         String t_context = kxyServer.m_contextPath == null ? "" : kxyServer.m_contextPath;
         if (t_context.endsWith("/")) t_context = t_context.substring(0, t_context.length() - 1);
         m_url = "http://" + p_host + ":" + p_port + t_context + "/RPC2";

         Hashtable t_login = new Hashtable();
         t_login.put("UserId", p_session.m_uid);
         t_login.put("Password", p_session.m_password);
         Vector t_params = new Vector();
         t_params.add(t_login);

         // Login goes out while m_handle and m_cookie are still null, with no ConnId and the
         // credentials table as its Body.
         kxyXML x = (kxyXML)execute("", "Login", t_params);
         // A false status throws with the server's error, so the constructor fails and no
         // half-logged-in client is returned.
         if (!x.m_status) throw kxyException.fill(x.m_error);
         // The reply result must be a table holding Handle; every later request sends it.
         m_handle = (String)((Hashtable)x.m_result).get("Handle");
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
   }

   /**
    * Sends the operation on the object p_id ("" for none) with p_params[0] as the Body, and returns
    * the decoded response (a kxyXML: m_status, m_result, m_error).
    */
   public synchronized Object execute(String p_id, String p_operation, Vector p_params) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("execute");

      kxyXML x;

      try {
         StringBuilder t_request = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Request><Header>");
         kxyXML.writeEntry(t_request, "Operation", p_operation);
         kxyXML.writeEntry(t_request, "Handle", m_handle);
         if (p_id != null && p_id.length() > 0) kxyXML.writeEntry(t_request, "ConnId", p_id);
         t_request.append("</Header>");

         // Only the first parameter is sent: a KxmField is inlined as XML under Body, any other
         // object goes through writeEntry, and no parameter at all gives an empty Body.
         Object t_body = p_params == null || p_params.size() == 0 ? null : p_params.get(0);
         if (t_body instanceof KxmField) t_request.append(kxyXML.inline((KxmField)t_body, "Body"));
         else if (t_body != null) kxyXML.writeEntry(t_request, "Body", t_body);
         else t_request.append("<Body/>");
         t_request.append("</Request>\n");

         x = kxyXML.decodeResponse(post(t_request.toString().getBytes("UTF-8")));
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitObject("execute", x);
      return x;
   }

   /** One POST to the other server, with its cookie; keeps the cookie it sets. */
   byte[] post(byte[] p_request) throws Exception {
      HttpURLConnection t_connection = (HttpURLConnection)new URL(m_url).openConnection();
      t_connection.setRequestMethod("POST");
      t_connection.setDoOutput(true);
      t_connection.setRequestProperty("Content-Type", "text/xml");
      // No cookie is sent until a reply has set one, so the Login request goes without it.
      if (m_cookie != null && m_cookie.length() > 0) t_connection.setRequestProperty("Cookie", "KXYSESSION=" + m_cookie);
      t_connection.setFixedLengthStreamingMode(p_request.length);

      try (OutputStream t_out = t_connection.getOutputStream()) {
         t_out.write(p_request);
      }

      // Reading a response header sends the request and waits for the reply; only one Set-Cookie
      // value is examined.
      String t_cookie = t_connection.getHeaderField("Set-Cookie");
      if (t_cookie != null && t_cookie.startsWith("KXYSESSION=")) {
         // Drops the 11 characters of "KXYSESSION=" and any attributes after ";", e.g.
         // "KXYSESSION=ab12; Path=/" gives "ab12"; an empty value keeps the old cookie.
         t_cookie = t_cookie.substring(11).split(";")[0].trim();
         if (t_cookie.length() > 0) m_cookie = t_cookie;
      }

      // An HTTP error status makes getInputStream throw, which execute reports as kxyException.
      try (InputStream t_in = t_connection.getInputStream()) {
         return t_in.readAllBytes();
      }
   }

   /** Logs out of the other server, which closes the session there with its connections. */
   public void disconnect() throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("disconnect");

      try {
         if (m_handle != null) {
            Vector t_params = new Vector();
            t_params.add(new Hashtable());
            kxyXML x = (kxyXML)execute("", "Logout", t_params);
            // The handle is cleared before the status check, so even a rejected logout is never
            // sent again by a later disconnect.
            m_handle = null;
            if (!x.m_status) throw kxyException.fill(x.m_error);
         }
      } catch (Throwable t) {
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitVoid("disconnect");
   }
}
