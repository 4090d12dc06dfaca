/*
 * Serves XML RPC over HTTP: only a POST to /RPC2 is handled, by reading the whole body, passing it
 * with the KXYSESSION cookie and the client address to m_rpcBackend.execute, and returning the
 * result as text/xml with the cookie set again. kxyServer's trace and debug settings control the
 * extra output: trace prints request and response with passwords masked, debug "Log" also writes
 * each exchange to a numbered file, and debug "Flow" prints the elapsed time. m_rpcBackend must be
 * assigned before the first request, because handle calls it directly.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.servlet.http.Cookie;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

public class kxyHandler extends AbstractHttpHandler {
	/**
	 * One trace object is shared by every handler instance.
	 */
	private  static RAS1Trace m_Ras1 = new RAS1Trace("kxyHandler");
	public  kxyRPCBackend m_rpcBackend;
	/**
	 * Numbers the files written in "Log" mode; it is only changed while holding the lock on this
	 * handler.
	 */
	private int m_reqCount;

	public kxyHandler() {
		if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
		
        m_rpcBackend = null;
        m_reqCount = 0;
        
        if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
	}

	public void handle (String pathInContext,
			String pathParams,
			HttpRequest request,
			HttpResponse response) throws HttpException, IOException {
		long startTime = 0;
		String xml = null;
		byte rspBuff[] = null;
		
		if (m_Ras1.isOn()) m_Ras1.Entry("handle");
		
		// Get remote address
		String addr = request.getRemoteAddr();

		// Look for KXYSESSION cookie
		StringBuffer sessionCookie = new StringBuffer();
		// The buffer starts empty and takes only the first KXYSESSION cookie; whatever it holds
		// after execute is sent back as the response cookie.
		Cookie cookies[] = request.getCookies();
		sessionCookie.setLength(0);
		for (int ci=0; ci < cookies.length; ci++) {
			if (cookies[ci].getName().equals("KXYSESSION")) {
				sessionCookie.append(cookies[ci].getValue());
				break;
			}
		}

		// Verify method and path in context
		if (request.getMethod().equals("POST") && pathInContext != null && pathInContext.equals("/RPC2")) {

			// Trace
			if (kxyServer.m_trace) {
				kxyServer.m_stderr.println("\nkxyHandler started at <" + (new Date()) + ">\nReceived Request:");
				kxyServer.m_stderr.println(request);
			} else if (kxyServer.m_debug.equalsIgnoreCase("Flow")) {
				kxyServer.m_stderr.print("" + (new Date()) + ": Received Request: ");
				startTime = System.currentTimeMillis();
			}

			// Get request
			InputStream is = request.getInputStream();
			ByteArrayOutputStream reqData = new ByteArrayOutputStream();
			byte   chunk[] = new byte[4096];
			// Reads up to the declared content length in chunks of at most 4096 bytes, so a
			// 10000-byte body arrives as 4096, 4096 and 1808; a length of zero or less reads
			// nothing and yields an empty array.
			for (int off = 0, reqLen = request.getContentLength(); off < reqLen; ) {
				int n = is.read(chunk, 0, Math.min(chunk.length, reqLen - off));
				if (n < 0) break; // Stream ended before the declared content length
				reqData.write(chunk, 0, n);
				off += n;
			}
			byte   buf[] = reqData.toByteArray();
			
			// Log XML
			if (kxyServer.m_trace) {
				// xml is only set here, under trace, and the log file that uses it is also only
				// written under trace, so it is never null there.
				xml = stripPassword(new String(buf, "UTF-8"));
				kxyServer.m_stderr.println("\nContent:");
				kxyServer.m_stderr.println(xml);
				kxyServer.m_stderr.flush();
				
				if (kxyServer.m_debug.equalsIgnoreCase("Log")) {
					// Dropping the leading XML declaration lets the request and the response be
					// nested inside a single wrapper element in the log file.
					xml = stripXMLAttributes(xml);
				}
			}

			// Process request
			rspBuff = m_rpcBackend.execute(buf, sessionCookie, addr);
			
			if (kxyServer.m_trace) {
				String rspXml = stripPassword(new String(rspBuff, "UTF-8"));
				kxyServer.m_stderr.println("\nResponse length: "+rspXml.length());
				kxyServer.m_stderr.println("\nResponse\n"+rspXml);
				kxyServer.m_stderr.println("\nkxyHandler ended at <" + (new Date()) + ">");
		
				if (kxyServer.m_debug.equalsIgnoreCase("Log")) {
					rspXml = stripXMLAttributes(rspXml);
					
					int count;
					// The increment is locked so that concurrent requests get distinct numbers:
					// the first gets msg1.xml, the next msg2.xml.
					synchronized (this) { count = ++m_reqCount; }
					FileWriter writer = new FileWriter(kxyServer.m_profilePath + "/output/msg"+ count+".xml");
					try {
						writer.write("<Message"+count+">");
						writer.write(xml);
						writer.write(rspXml);
						writer.write("</Message"+count+">");
						writer.flush();
					} finally {
						writer.close();
					}
				}
			} else if (kxyServer.m_debug.equalsIgnoreCase("Flow")) {
				// startTime was set in the matching "Flow" branch above, since both checks read
				// the same settings.
				kxyServer.m_stderr.println("" + (new Date()) + ": Elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
			}

			response.setContentType("text/xml");
			response.setContentLength(rspBuff.length);

			Cookie cookie = new Cookie("KXYSESSION", sessionCookie.toString());
			// A negative max age asks the client not to store the cookie beyond the current
			// session.
			cookie.setMaxAge(-1);
			response.addSetCookie(cookie);

			OutputStream os = response.getOutputStream();
			os.write (rspBuff);

			os.flush();
			// Requests that fail the method and path check are never marked handled.
			request.setHandled(true);
		}

		if (m_Ras1.isOn()) m_Ras1.ExitVoid("handle");
    }
	
	/**
	 * Replaces the content of every <Password> element with six asterisks, cutting away the text
	 * already processed on each pass, so "a<Password>x</Password>b" becomes
	 * "a<Password>******</Password>b"; text with no <Password> comes back unchanged.
	 */
	private String stripPassword(String msg) {
		if (m_Ras1.isOn()) m_Ras1.Entry("stripPassword");
		
		String xml = msg, out = xml;
		int idx = 0;
		String prefix = "";
		
		if ((idx = xml.indexOf("<Password>")) != -1) {
			while (idx != -1) {
				prefix += xml.substring(0, idx);
				prefix += "<Password>******</Password>";
				xml = xml.substring(xml.indexOf("</Password>")+"</Password>".length());
				idx = xml.indexOf("<Password>");
			}
			out = prefix+xml;
		}
		
		if (m_Ras1.isOn()) m_Ras1.ExitString("stripPassword", out);
		
		return out;
	}

	/**
	 * Removes only a declaration at the very start of the text, up to its first "?>"; any other
	 * text comes back unchanged.
	 */
	private String stripXMLAttributes(String msg) {
		if (m_Ras1.isOn()) m_Ras1.Entry("stripXMLAttributes");
		
		String xml = msg, out = msg;
		int idx;

		if (xml.startsWith("<?")) {
			if ((idx = xml.indexOf("?>")) != -1) {
				out = xml.substring(idx+"?>".length());
			}
		}

		if (m_Ras1.isOn()) m_Ras1.ExitString("stripXMLAttributes", out);
		
		return out;
	}
}
