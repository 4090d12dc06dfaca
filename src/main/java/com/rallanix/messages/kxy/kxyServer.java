/*
 * Starts an embedded Jetty HTTP server for editing message-queue content, after loading an XML
 * configuration into public static fields that the rest of the program reads. main parses the
 * arguments and calls readConfiguration for each -f, then builds one context with a request
 * handler, a resource handler and a cookie watcher that share one RPC backend. readConfiguration
 * must run before the server is built, because the port, context path and resource base all come
 * from the static fields. Comparing the configured port with the -port argument selects one of two
 * modes: the main instance, or a per-queue-manager instance that logs to its own files. logAudit
 * appends one line per audited command to whatever file m_auditFile names at the time.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpListener;
import org.mortbay.http.HttpServer;
import org.mortbay.util.InetAddrPort;
import org.mortbay.util.MultiException;

/**
 * Keeps no per-instance state: every setting is a static field that is written once during startup
 * and then read by handlers and backends on request threads.
 */
public class kxyServer {

	private static RAS1Trace m_Ras1=new RAS1Trace("kxyServer");

	/**
	 * One shared SecureRandom, so all callers draw from a single generator.
	 */
	public static Random m_random=new SecureRandom();
	public static boolean m_trace=false;
	/**
	 * -1 means no MQ client tracing. A value from 1 to 5 is passed to MQEnvironment.enableTracing.
	 */
	public static int m_mqLevelTrace=-1;
	public static String m_debug="None";
	public static String m_file=null;
	/**
	 * Stays null unless the configuration lists at least one Administrators/User entry.
	 */
	public static Vector m_admin=null;	
	public static boolean m_isServer=false;
	public static boolean m_isMQ6=false;
	public static boolean m_validateUID=true;
	public static boolean m_useUID=true;
	/**
	 * Holds the Port stanza value until main overrides it with -port. m_mainPort keeps the
	 * configured value so the two can be compared.
	 */
	public static int m_port=8080;
	public static int m_mainPort=8080;
	public static int m_maxRspSize=1000000;
	public static int m_maxQName=100;
	public static String m_resourceBase=".";
	public static String m_contextPath="/";
	public static String m_profilePath=".";
	public static String m_platform=null;
	public static String m_QMGRS=null;	
	public static String m_MDR=null;
	public static String m_defaultMDR=null;
	public static int m_timeout=10000;
	/**
	 * Read in minutes and multiplied to milliseconds at the end of readConfiguration. For example,
	 * the default 30 becomes 1,800,000.
	 */
	public static int m_idle=30;
	public static Vector m_ccsid=new Vector();
	public static Hashtable m_mapCS=new Hashtable();
	/**
	 * main replaces this stream with a per-queue-manager log file, so output goes through this
	 * field rather than directly to System.err.
	 */
	public static PrintStream m_stderr=System.err;
	public static boolean m_audit=false;
	public static boolean m_auditVerbose=false;
	public static String m_auditFile=null;
	public static boolean m_adminAuthorization=true;
	public static boolean m_useClientId=true;
	public static boolean m_clientConnectionCredential=true;
	public static boolean m_accessListRequired=false;

public static void main(String[] argv) {
	if(m_Ras1.isOn())
		m_Ras1.Entry("main");
	// Kept apart from m_port until all arguments are read, so -port wins whatever its position
	// relative to -f.
	int theport=8080;
	boolean started=false;
	boolean specified=false;
	String localqmgr=null;
	String help="\nUsage: kxyServer -f < file> [-port <port>] [-?] \n\nwhere:\n\t- < file> is the name of the configuration file \n\t- <port> is the port of the server \n\t- -? print the usage";

	m_stderr.println("\n*************************************************\n"+
						   "*\t\t\t\t\t\t*\n"+
		             "*\t  PathWAI Editor for Messages \t\t*\n"+
			           "*\t\t\t\t\t\t*\n"+
                 "*************************************************\n"+
			           "Copyright (c) 2003 by Example Software Inc.  All rights reserved.\n"+
		             "Version 200 - Tue Jun 06 12:38:14 PDT 2006.\n");
	try {
		m_isServer=true;
		for(int i=0;i<argv.length;i++) {
			if(argv[i].equals("-?")) {
				m_stderr.println(help);
				System.exit(0);
			} else if(argv[i].equals("-port")) {
				i++;
				if(i<argv.length) {
					theport=Integer.parseInt(argv[i]);
					specified=true;
				}
			}
			else if(argv[i].equals("-f")) {
				i++;
				if(i<argv.length) {
					m_file=argv[i];
					// Reads the configuration as soon as -f is seen. A later -port still takes
					// effect because m_port is only overridden after the loop.
					readConfiguration(m_file);
				} else {
					m_stderr.println("Missing file name");
					System.exit(1);
				}
			}
			else if (argv[i].equals("-qm")) {
				i++;
				if(i<argv.length) {
					localqmgr=argv[i];
				}
			} else {
				m_stderr.println("Ignored option: "+argv[i]);
			}
		}
		if (m_file==null) {
			m_stderr.println("Missing file specification");
			System.exit(1);
		}
		// Must be captured before the override on the next line. Otherwise the mode test below
		// could never tell the two ports apart. For example, config Port 8080 with -port 8081
		// makes m_mainPort 8080 and m_port 8081, which selects the per-queue-manager mode.
		m_mainPort=m_port;
		if(specified) m_port=theport;
		HttpServer httpS=new HttpServer();
		httpS.addListener(new InetAddrPort(m_port));
		// Kept so the retry path can move this same listener to another port without building a
		// new server.
		HttpListener httpL=httpS.getListeners()[0];
		HttpContext httpC=httpS.getContext(null,m_contextPath);
		kxyHandler mainReq=new kxyHandler();
		mainReq.m_rpcBackend=new kxyRPCBackend();
		// The cookie table is created before the watcher starts, because the watcher, the handler
		// and the resource handler all use this one backend.
		mainReq.m_rpcBackend.m_cookies=new Hashtable();
		kxyCookieWatcher watcher=new kxyCookieWatcher();
		watcher.m_backend=mainReq.m_rpcBackend;
		watcher.start();
		// mainReq is added before the resource handler, so Jetty offers each request to it first.
		// Only requests it leaves unhandled reach the static resources under m_resourceBase.
		httpC.addHandler(mainReq);
		httpC.setResourceBase(m_resourceBase);
		kxyResourceHandler resourceHandler=new kxyResourceHandler(mainReq.m_rpcBackend);
		httpC.addHandler(resourceHandler);
		// Loops until httpS.start succeeds. The catch block either moves to the next port or
		// exits, depending on the mode.
		while(!started)
			try {
				httpS.start();
				if(localqmgr!=null)
					mainReq.m_rpcBackend.m_MQResources.put(localqmgr,m_port+""); 
				started=true;
				m_stderr.println("The server was started on port <"+m_port+">");
				m_stderr.flush();
				// Runs only for a per-queue-manager instance. It switches stderr to
				// output/<name>.log under the profile path and points auditing at
				// output/<name>.aud. Because logAudit tests only m_auditFile, this instance audits
				// even when the Audit stanza is absent.
				if(m_mainPort!=m_port) {
					m_stderr.close();
					localqmgr=kxyMessage.convertFormatName(localqmgr);
					m_stderr=new PrintStream(new FileOutputStream(m_profilePath+"/output/"+localqmgr+".log"),true);
					m_auditFile=m_profilePath+File.separator+"output"+File.separator+localqmgr+".aud";
					// Tracing is re-enabled on the new stream because readConfiguration attached
					// it to the stream that was just closed.
					if(m_mqLevelTrace>0)
						MQEnvironment.enableTracing(m_mqLevelTrace,m_stderr);
					kxyProcessWatcher processwatcher=new kxyProcessWatcher();
					processwatcher.m_backend=mainReq.m_rpcBackend;
					processwatcher.start();
				}
			} catch(Throwable e) {
				// A per-queue-manager instance probes upward from its requested port. For example,
				// if 8081 is busy it tries 8082, then 8083, and so on until the start succeeds.
				if(m_mainPort!=m_port) {
					m_port++;
					httpL.setPort(m_port);
				} else {
					// The main instance cannot move. A bind clash is recognised by matching the
					// exception text, and any other failure prints every nested exception of a
					// MultiException before the process exits.
					if((""+e).indexOf("Address already in use")!=-1)
						m_stderr.println("The port is already in use");
					else {
						m_stderr.println(kxyException.getStackTrace(e));
						if (e instanceof MultiException)
							for(int i = 0; i < ((MultiException)e).size(); i++)
								m_stderr.println(kxyException.getStackTrace(((MultiException)e).getException(i)));
					}
					System.exit(1);
				}
			}
	} catch(Throwable e) {
		// Covers bad arguments, such as a non-numeric -port, and configuration errors wrapped by
		// readConfiguration. Each one ends the process with status 1.
		m_stderr.println(kxyException.getStackTrace(e));
		System.exit(1);
	}
	if(m_Ras1.isOn())
		m_Ras1.ExitVoid("main");
}

public static void readConfiguration(String name) throws kxyException {
	if(m_Ras1.isOn())
		m_Ras1.Entry("readConfiguration");
	try {
		// Each stanza below is optional unless it throws when empty. For an optional stanza that
		// is empty, the field keeps its initial default.
		byte [] buffer=kxySession.readXML(name,false);
		KxmField stanza=new KxmMessage(buffer);
		KxmField subStanza,element;
		/***********************************************************************************************
		 *																									*
		 *	ProfilePath																							*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("ProfilePath");
		String filename;
		// Picks the output directory where main later writes the per-queue-manager log and audit
		// files. For example, ProfilePath /opt/p gives /opt/p/output, and no ProfilePath gives
		// ./output.
		if(!subStanza.isEmpty()) {
			m_profilePath=subStanza.getString();
			filename=m_profilePath+"/output";
		} else
			filename="./output";
		File file=new File(filename);
		// mkdirs creates any missing parent directories as well. Failure aborts configuration with
		// KXY_ERR_MKDIR.
		if(!file.exists() && !file.mkdirs())
			throw kxyException.format("KXY_ERR_MKDIR",filename);
		/***********************************************************************************************
		 *																									*
		 *	Port																										*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("Port");
		if(!subStanza.isEmpty()) {
			m_port=Integer.parseInt(subStanza.getString());
		}
		/***********************************************************************************************
		 *																									*
		 *	ContextPath																							*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("ContextPath");
		if(!subStanza.isEmpty()) {
			m_contextPath=subStanza.getString();
		}
		/***********************************************************************************************
		 *																									*
		 *	ResourceBase																						*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("ResourceBase");
		if(!subStanza.isEmpty()) {
			m_resourceBase=subStanza.getString();
		}
		/***********************************************************************************************
		 *																									*
		 *	Environment																							*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("Environment");
		// With no Environment stanza the connection type is reset to All rather than left as it
		// was.
		if(!subStanza.isEmpty())
			kxyEdit.m_ConnectionType=subStanza.getString();
		else
			kxyEdit.m_ConnectionType="All";
		/***********************************************************************************************
		 *																									*
		 *	Trace																									*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("Trace");
		if(!subStanza.isEmpty())
			m_debug=subStanza.getString();
		// Only the values XML or Log, in any case, turn tracing on. MQLevelTrace is read only in
		// that case.
		if(m_debug.equalsIgnoreCase("XML") || m_debug.equalsIgnoreCase("Log")) {
			m_trace=true;
			subStanza=stanza.getField("MQLevelTrace");
			if(!subStanza.isEmpty()) {
				m_mqLevelTrace=Integer.parseInt(subStanza.getString());
				// Out-of-range values are reported and then mapped. 0 stays 0, and anything else,
				// for example 7 or -2, becomes -1. main's later check for a value above 0 treats
				// both results as off.
				if(m_mqLevelTrace>=1 && m_mqLevelTrace<=5) {
					m_stderr.println("MQLevelTrace: "+m_mqLevelTrace);
					MQEnvironment.enableTracing(m_mqLevelTrace,m_stderr);
				} else {
					m_stderr.println("Invalid MQLevelTrace value: "+m_mqLevelTrace+", ignored");
					m_mqLevelTrace=m_mqLevelTrace!=0?-1:0;
				}
			}
		}
		/***********************************************************************************************
		 *																									*
		 *	Platform																								*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("Platform");
		// Platform and QMGRS are the only mandatory stanzas. A missing one throws, which main
		// turns into exit status 1.
		if(subStanza.isEmpty())
			throw kxyException.format("KXY_ERR_CFG_PLATFORM");
		m_platform=subStanza.getString();
		/***********************************************************************************************
		 *																									*
		 *	QMGRS																									*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("QMGRS");
		if(subStanza.isEmpty())
			throw kxyException.format("KXY_ERR_CFG_QMGRS");
		m_QMGRS=subStanza.getString();
		/***********************************************************************************************
		 *																									*
		 *	NameSpace																							*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("Namespace");
		// Sets the working namespace and its default to the same value. Both stay null when the
		// stanza is absent.
		if(!subStanza.isEmpty())
			m_MDR=m_defaultMDR=subStanza.getString();
		/***********************************************************************************************
		 *																									*
		 *	Timeout																								*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("Timeout");
		if(!subStanza.isEmpty())
			m_timeout=Integer.parseInt(subStanza.getString());
		/***********************************************************************************************
		 *																									*
		 *	Idle																									*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("Idle");
		if(!subStanza.isEmpty())
			m_idle=Integer.parseInt(subStanza.getString());
		/***********************************************************************************************
		 *																									*
		 *	FieldSize																							*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("FieldSize");
		if(!subStanza.isEmpty())
			kxyMessage.m_rawFieldSize=Integer.parseInt(subStanza.getString());
		/***********************************************************************************************
		 *																									*
		 *	FieldCount																							*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("FieldCount");
		if(!subStanza.isEmpty())
			kxyMessage.m_rawFieldCount=Integer.parseInt(subStanza.getString());
		/***********************************************************************************************
		 *																									*
		 *	MaximumResponseSize																			*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("MaximumResponseSize");
		if(!subStanza.isEmpty())
			m_maxRspSize=Integer.parseInt(subStanza.getString());
		/***********************************************************************************************
		 *																									*
		 *	MaximumQueues																						*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("MaximumQueues");
		if(!subStanza.isEmpty())
			m_maxQName=Integer.parseInt(subStanza.getString());
		/***********************************************************************************************
		 *																									*
		 *	ValidateUser																						*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("ValidateUser");
		// Only the exact word No, in any case, disables validation. Any other value, for example
		// no or false, leaves it on. The result is copied to kxyUIDValidate so that class sees the
		// same setting.
		if(!subStanza.isEmpty() && subStanza.getString().equalsIgnoreCase("No"))
			m_validateUID=false;
		kxyUIDValidate.m_enable=m_validateUID;
		/***********************************************************************************************
		 *																									*
		 *	UseUserId																							*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("UseUserId");
		if(!subStanza.isEmpty() && subStanza.getString().equalsIgnoreCase("No"))
			m_useUID=false;
		/***********************************************************************************************
		 *																									*
		 *	UseClientId																							*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("UseClientId");
		if(!subStanza.isEmpty() && subStanza.getString().equalsIgnoreCase("No"))
			m_useClientId=false;
		/***********************************************************************************************
		 *																									*
		 *	Filter																								*
		 *																									*
		 ***********************************************************************************************/
		subStanza=stanza.getField("Filter");
		if(!subStanza.isEmpty()) {
			element=subStanza.getField("URL");
			if(!element.isEmpty()) {
				kxyFreeFormStanza.m_KXCDIR=element.getString();				
				m_stderr.println("Filter URL: <"+kxyFreeFormStanza.m_KXCDIR+">");
				// Builds the dictionary domain from the text after the last slash. For example,
				// cn=a,ou=b,dc=c,dc=d splits into four comma tokens, the first two are dropped,
				// and the result is dc=dictionary,dc=c,dc=d. With two or fewer tokens the domain
				// keeps its earlier value.
				int index=kxyFreeFormStanza.m_KXCDIR.lastIndexOf("/");
				if(index!=-1) {
					StringTokenizer st=new StringTokenizer(kxyFreeFormStanza.m_KXCDIR.substring(index+1),",");
					if(st.countTokens()>2) {
						st.nextToken();
						st.nextToken();
						kxyFreeFormStanza.m_dictionaryDomain="dc=dictionary";
						while(st.hasMoreTokens())
							kxyFreeFormStanza.m_dictionaryDomain+=","+st.nextToken();
					}
				}
				m_stderr.println("Using FreeFormStanza: <"+kxyFreeFormStanza.m_dictionaryDomain+">");
				m_stderr.println("KXCDIR: <"+kxyFreeFormStanza.m_KXCDIR+">");
			}
			element=subStanza.getField("UserId");
			if(!element.isEmpty()) {
				kxyFreeFormStanza.m_principal=element.getString();
				// Strips a leading cn= in any case, so CN=admin is stored as admin. The value
				// itself is never printed.
				if(kxyFreeFormStanza.m_principal.regionMatches(true,0,"cn=",0,3)) {
					int index=kxyFreeFormStanza.m_principal.indexOf("=");
					kxyFreeFormStanza.m_principal=kxyFreeFormStanza.m_principal.substring(index+1);
				}
				m_stderr.println("Filter UserId: <******>");
			}
			element=subStanza.getField("Password");
			if(!element.isEmpty()) {
				kxyFreeFormStanza.m_password=element.getString();
				m_stderr.println("Filter password: <******>");
			}
		}
		/***********************************************************************************************
		 *																									*
		 *	MBCS																									*
		 *																									*
		 ***********************************************************************************************/					  
		subStanza=stanza.getField("MBCS");
		if(!subStanza.isEmpty()) {
			m_stderr.println("MBCS:");
			element=subStanza.getField("CCSID");
			if(!element.isEmpty()) {
				// Each CCSID child is appended to m_ccsid in document order.
				int len=element.getArrayLen();
				for(int i=0;i<len;i++) {
					String ccsid=element.at(i).getString();
					m_stderr.println("\t"+ccsid);
					m_ccsid.add(ccsid);
				}
			}
		}
		/***********************************************************************************************
		 *																									*
		 *	MAPCS																									*
		 *																									*
		 ***********************************************************************************************/					  
		subStanza=stanza.getField("MAPCS");
		if(!subStanza.isEmpty()) {
			m_stderr.println("MAPCS:");
			element=subStanza.getField("CCSID");
			if(!element.isEmpty()) {
				int len=element.getArrayLen();
				for(int i=0;i<len;i++) {
					// Each mapping takes its key from the @source attribute and its value from the
					// element text. A repeated source overwrites the earlier entry.
					KxmField field=element.at(i).getField("@source");
					String source=field.getString();
					field=element.at(i);
					String ccsid=field.getString();
					m_stderr.println("\t("+source+", "+ccsid+")");
					m_mapCS.put(source,ccsid);
				}
			}
		}
		/***********************************************************************************************
		 *																									*
		 *	 Administrators																					*
		 *																									*
		 ***********************************************************************************************/					  
		subStanza=stanza.getField("Administrators");
		if(!subStanza.isEmpty()) {
			m_stderr.println("Administrators:");
			element=subStanza.getField("User");
			if(!element.isEmpty()) {
				m_admin=new Vector();
				int len=element.getArrayLen();
				for(int i=0;i<len;i++) {
					String user=element.at(i).getString();
					m_stderr.println("\t"+user);
					m_admin.add(user);
				}
			}
		}
		/***********************************************************************************************
		 *																								*
		 *	QueueAdmin																				*
		 *																								*
		 ***********************************************************************************************/
		subStanza=stanza.getField("QueueAdmin");
		// The polarity differs from the flags above. Any non-empty value other than Yes disables
		// queue administration, for example No or true.
		if(!subStanza.isEmpty() && !subStanza.getString().equalsIgnoreCase("Yes"))
			m_adminAuthorization=false;
		/***********************************************************************************************
		*																								*
		*	ClientConnectionCredentials															*
		*																								*
		***********************************************************************************************/
		subStanza=stanza.getField("ClientConnectionCredentials");
		if(!subStanza.isEmpty() && subStanza.getString().equalsIgnoreCase("No"))
			m_clientConnectionCredential=false;
		/***********************************************************************************************
		*																								*
		*	AccessListRequired																	*
		*																								*
		***********************************************************************************************/
		subStanza=stanza.getField("AccessListRequired");
		// Only Yes turns this on. Any other value leaves the default false.
		if(!subStanza.isEmpty() && subStanza.getString().equalsIgnoreCase("Yes"))
			m_accessListRequired=true;
		/***********************************************************************************************
		 *																								*
		 *	Audit																								*
		 *																								*
		 ***********************************************************************************************/					  
		subStanza=stanza.getField("Audit");
		// Log enables auditing to kxymsged.aud, and Verbose also sets m_auditVerbose. main may
		// later swap the file for a per-queue-manager one.
		if(!subStanza.isEmpty() && (subStanza.getString().equalsIgnoreCase("Log") || subStanza.getString().equalsIgnoreCase("Verbose"))) {
			m_audit=true;
			m_auditFile=m_profilePath+File.separator+"output"+File.separator+"kxymsged.aud";
			if(subStanza.getString().equalsIgnoreCase("Verbose"))
				m_auditVerbose=true;
		}
		/***********************************************************************************************
		 *																								*
		 *	Summary																							*
		 *																								*
		 ***********************************************************************************************/
		m_stderr.println("user.name: <"+System.getProperty("user.name")+">");
		m_stderr.println("QMGRS: <"+m_QMGRS+">");
		m_stderr.println("ProfilePath: <"+m_profilePath+">");
		m_stderr.println("Trace: <"+m_debug+">");
		m_stderr.println("ResourceBase: <"+m_resourceBase+">");
		m_stderr.println("ContextPath: <"+m_contextPath+">");
		m_stderr.println("ConnectionType: <"+kxyEdit.m_ConnectionType+">");
		m_stderr.println("Platform: <"+m_platform+">");
		m_stderr.println("ValidateUID: <"+m_validateUID+">");
		m_stderr.println("Enable queue administration: <"+m_adminAuthorization+">");
		m_stderr.println("Enable alter credentials for client connection: <"+m_clientConnectionCredential+">");
		m_stderr.println("Access list required for client connection: <"+m_accessListRequired+">");
		m_stderr.println("UseUID: <"+m_useUID+">");
		m_stderr.println("UseClientId: <"+m_useClientId+">");
		m_stderr.println("Timeout: <"+m_timeout+">");
		m_stderr.println("Idle: <"+m_idle+">");
		m_stderr.println("FieldSize: <"+kxyMessage.m_rawFieldSize+">");
		m_stderr.println("FieldCount: <"+kxyMessage.m_rawFieldCount+">");
		m_stderr.println("MaximumResponseSize: <"+m_maxRspSize+">");
		m_stderr.println("MaximumQueues: <"+m_maxQName+">");
		m_stderr.println("Namespace: <"+m_MDR+">");
		try {
			// Runs the MQ Java level tool in a child process and waits for it to finish. A
			// non-zero exit leaves m_isMQ6 false.
			Process process=Runtime.getRuntime().exec("java com.ibm.mq.MQJavaLevel -b -f 2");
			process.waitFor();
			if(process.exitValue()==0) {
				InputStream stream=process.getInputStream();
				// At least one byte is allocated, so charAt(0) below has something to read even
				// when nothing was available.
				int size=stream.available();
				if(size==0)
					size=1;
				buffer=new byte[size];
				stream.read(buffer);
				String level=new String(buffer);
				// Prints the tool output without its last two characters. A first character of 6
				// or higher marks the client as version 6 or later.
				m_stderr.println("MQJavaLevel: <"+level.substring(0,size-2)+">");
				if(level.charAt(0)>='6')
					m_isMQ6=true;
			}
		} catch(Throwable e) {
			// Failure to probe the MQ level is only logged, so configuration still succeeds with
			// m_isMQ6 false.
			m_stderr.println(kxyException.getStackTrace(e));
		}
		m_stderr.println("MQ 6: <"+m_isMQ6+">");
		if(m_audit)
			m_stderr.println("Audit file: <"+m_auditFile+">");
		// Runs after the summary, so the Idle value logged above is still in minutes.
		m_idle*=60000;
	} catch(Throwable e) {
		// Every failure, including NumberFormatException from a numeric stanza, is rethrown as a
		// kxyException through kxyException.fill.
		throw kxyException.fill(e);
	}
	if(m_Ras1.isOn())
		m_Ras1.ExitVoid("readConfiguration");
}

/**
 * Synchronized so that concurrent request threads append whole lines and never interleave within
 * the shared audit file. Write errors are printed to m_stderr and never reach the caller.
 */
public static synchronized void logAudit(Hashtable parameters) throws kxyException {
	if(m_Ras1.isOn())
		m_Ras1.Entry("logAudit");
	FileWriter fw=null;
	try {
		// Nothing is written while m_auditFile is null, that is, when neither the Audit stanza nor
		// main's per-queue-manager setup assigned it.
		if(m_auditFile!=null) {
			fw=new FileWriter(m_auditFile,true);
			PrintWriter pw=new PrintWriter(fw);
			// The line starts with user, timestamp and command. For example, alice, then the time,
			// then Browse QM(QM1) Q(IN) MSGID(...), with any message details from
			// kxyMQSeriesMessage.audit appended.
			pw.print(parameters.get("UID")+": "+
						new Date()+" "+
						parameters.get("Command"));
			String name;
			// A queue manager name takes precedence, and QC is printed only when QM is absent.
			if((name=(String)parameters.get("QM"))!=null)
				pw.print(" QM("+name+")");
			else if((name=(String)parameters.get("QC"))!=null)
				pw.print(" QC("+name+")");
			// Q is printed unconditionally, so a missing queue name appears as Q(null).
			pw.print(" Q("+parameters.get("Q")+")");
			if((name=(String)parameters.get("MsgId"))!=null)
				pw.print(" MSGID("+name+")");
			if((name=(String)parameters.get("CorrelId"))!=null)
				pw.print(" CORRELID("+name+")");
			MQMessage request;
			// The message content is written only when the caller passes an MQMessage under MQMSG.
			if((request=(MQMessage)parameters.get("MQMSG"))!=null)
				kxyMQSeriesMessage.audit(request,pw);
			pw.println();
			fw.flush();
			fw.close();
		}
	} catch(Throwable e) {
		m_stderr.println(kxyException.getStackTrace(e));
	} finally {
		// closed here too when a line fails half-way
		try { if(fw!=null) fw.close(); } catch(Throwable e) {}
	}
	if(m_Ras1.isOn())
		m_Ras1.ExitVoid("logAudit");
}

}
