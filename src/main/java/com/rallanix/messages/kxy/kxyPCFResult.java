package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;

import java.util.Vector;

/**
 * <b>kxyPCFResult</b> class is the class parsing the PCF result from the MQ series channel.
 * <br>
 * It has three public attributes:
 * <ul>
 * <li> m_header: the header of the PCF message
 * <li> m_params: the list of kxyPCFParameter read from the message
 * <li> m_queueAttributes: the XML of all the requested queues attributes
 * </ul>
 */
public class kxyPCFResult
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFResult");
   // the headers of the PCF
   public kxyPCFHeader            m_header;
   // the list of parameters of the PCF
   public kxyPCFParameter[]       m_params;
   // the list of queue attributes
   public KxmMessage							m_queueAttributes;
   /** 
    * Creates an empty PCF result.
    */
   public kxyPCFResult() throws kxyException {
   	if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
      if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
	}
   /** 
    * Creates a PCF result by reading the header and the parameters of the MQ message.
    */
   public kxyPCFResult(MQMessage message) throws kxyException {
   	if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this, "MQMessage");
   	// Both fields start null, so a header with a non-zero CompCode or no parameters leaves
   	// m_params null. Callers check isSuccess or m_params before using it.
   	m_params     = null;
   	m_queueAttributes = null;
      try {
         m_header = new kxyPCFHeader();
         m_header.read(message);
         // Read the parameters if they exist
         if ((m_header.CompCode == 0) && (m_header.ParameterCount > 0)) {
         	m_params = new kxyPCFParameter[(int)m_header.ParameterCount];
         	for (int i = 0; i < m_header.ParameterCount; i++) {
         		// The generic parameter descriptor is read first to learn its Type, and then the
         		// typed object reads the value that follows it. MQMessage reads advance through
         		// the message, so this order must follow the message layout.
         		kxyPCFParameter parameter = new kxyPCFParameter();
         		parameter.read(message);
         		// 3: integer, 4: string, 5: integer list, 6: string list; any other type is kept
         		// without a value and its structure skipped
         		switch ((int)parameter.Type) {
            	   case MQConstants.MQCFT_INTEGER : 
            	   	m_params[i] = new kxyPCFIntegerParm(parameter);
            	   	m_params[i].read(message);
            	   	break;
            	   case MQConstants.MQCFT_STRING :
            	   	m_params[i] = new kxyPCFStringParm(parameter);
            	   	m_params[i].read(message);
            	   	break;
            	   case MQConstants.MQCFT_INTEGER_LIST :
            	   	m_params[i] = new kxyPCFIntegerListParm(parameter);
            	   	m_params[i].read(message);
            	   	break;
            	   case MQConstants.MQCFT_STRING_LIST :
            	   	m_params[i] = new kxyPCFStringListParm(parameter);
            	   	m_params[i].read(message);
            	   	break;
            	   default :
            	   	m_params[i] = parameter;
            	   	parameter.skip(message, 12);
            	}
         	}
         }
      }
      catch (Throwable e) {
         // A failure part way through drops every parameter read so far. m_header keeps whatever
         // was read, and the cause is rethrown through kxyException.fill.
         m_params = null;
         throw kxyException.fill(e);
      }
   	if (m_Ras1.isOn()) m_Ras1.ExitConstructor("MQMessage");
   }

   /**
    * This utility method checks whether the headers are valid and if it succeed.
    */
   public boolean isSuccess() {
   	if (m_Ras1.isOn()) m_Ras1.Entry("isSuccess");
      // A result with no header counts as failed instead of throwing.
      boolean success = ((m_header != null) && 
      	 (m_header.CompCode == 0));
		if (m_Ras1.isOn()) m_Ras1.ExitBoolean("isSuccess", success);
		return success;
	}
   /**
    * This utility method checks that kxyPCFResult contains a list of String queue names.
    */
   public boolean isStringListParm() {
   	if (m_Ras1.isOn()) m_Ras1.Entry("isStringListParm");
   	// The checks run in this order so m_header and m_params are non-null before m_params[0] is
   	// touched. Only the first parameter is tested.
   	boolean res = (isSuccess() && 
   		            (m_header.ParameterCount >= 1) && 
   		            (m_params != null) &&
                    (m_params[0] instanceof kxyPCFStringListParm));
   	if (m_Ras1.isOn()) m_Ras1.ExitBoolean("isStringListParm", res);
   	return res;
   }
   /**
    * This utility method converts a parameter list of queue names into a String array.
    * <br> It throws an exception if there are more queue names than allowed.
    * @returns    the array of queue names.
    * @exception  kxyException   too many queue names.
    */
   public String[] getQueueNames() throws kxyException {
   	if (m_Ras1.isOn()) m_Ras1.Entry("getQueueNames");
   	String[] names = null;
   	// Returns null when the result holds no string list.
   	if (isStringListParm()) {
   		names = ((kxyPCFStringListParm)m_params[0]).Strings;
   	   // A list longer than kxyServer.m_maxQName fails with KXY_ERR_MAX_QNAME, carrying the count
   	   // and the limit, and is never truncated.
   	   if (names.length > kxyServer.m_maxQName) {
            throw kxyException.format("KXY_ERR_MAX_QNAME", 
            	                       names.length + "", kxyServer.m_maxQName + "");
         }
   	}
		if (m_Ras1.isOn()) m_Ras1.ExitObject("getQueueNames", names);
		return names;
	}
   /**
    * This utility method builds the XML of the attributes of all the queues of the results.
    * @returns    the queues XML message.
    */
   public static KxmMessage getQueueAttributes(Vector results) throws kxyException {
   	if (m_Ras1.isOn()) m_Ras1.Entry("getQueueAttributes");
      KxmMessage attributes = null;
      try {
         attributes = kxyXML.createXml("Queues");
         // Each result becomes the i-th Queue element, in Vector order, and an empty Vector gives
         // a Queues element with no children. Every element must be a kxyPCFResult, and any
         // failure, including a failed cast, is rethrown through kxyException.fill.
         for (int i = 0; i < results.size(); i++) {
      	   KxmMessage current = ((kxyPCFResult)results.get(i)).parseQueueAttributes();
      	   attributes.getField("Queue").at(i).set(current);
         }
      }
      catch (Throwable e) {
      	throw kxyException.fill(e);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitObject("getQueueAttributes", attributes);
      return attributes;
   }
   /**
    * This utility method converts the PCF parameters into the XML of the queue attributes.
    * @returns    the queue XML message.
    */
   public KxmMessage parseQueueAttributes() throws kxyException {
   	if (m_Ras1.isOn()) m_Ras1.Entry("parseQueueAttributes");
      KxmMessage attributes = null;
      try {
         attributes = kxyXML.createXml("Queue");
         // Needs m_params to be set, meaning a header with CompCode 0 and at least one parameter.
         // Otherwise the loop fails and the error is rethrown as a kxyException.
         for (int i = 0; i < m_params.length; i++) {
      	   // map each PCF attribute identifier to its XML field
      	   switch ((int)m_params[i].Parameter) {
      		case  MQConstants.MQCA_Q_NAME :
               attributes.getField("QUEUE").set(m_params[i].displayValue());
               break;
      		case  MQConstants.MQCA_REMOTE_Q_MGR_NAME :
               attributes.getField("RQMNAME").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_REMOTE_Q_NAME :
               attributes.getField("RNAME").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_ALTERATION_DATE :
               attributes.getField("ALTDATE").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_ALTERATION_TIME :
               attributes.getField("ALTTIME").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_CREATION_DATE :
               attributes.getField("CRDATE").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_CREATION_TIME :
               attributes.getField("CRTIME").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_CLUSTER_NAME :
               attributes.getField("CLUSTER").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_CLUSTER_NAMELIST :
               attributes.getField("CLUSNL").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_CLUSTER_Q_MGR_NAME :
               attributes.getField("CLQMGR").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_Q_MGR_IDENTIFIER :
               attributes.getField("QMGRID").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_CLUSTER_DATE :
               attributes.getField("CLDATE").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_CLUSTER_TIME :
               attributes.getField("CLTIME").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_TRIGGER_DATA :
               attributes.getField("TRIGDATA").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_PROCESS_NAME :
               attributes.getField("PROCESS").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_INITIATION_Q_NAME :
               attributes.getField("INITQ").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_BASE_Q_NAME :
               attributes.getField("TARGQ").set(m_params[i].displayValue());
               break;
             // The description is wrapped in a CDATA section so markup characters in its free text
             // are not parsed as XML.
             case  MQConstants.MQCA_Q_DESC :
               attributes.getField("DESCR").set("<![CDATA[" + m_params[i].displayValue() + "]]>");
               break;
             
             case  MQConstants.MQCA_BACKOUT_REQ_Q_NAME :
               attributes.getField("BOQNAME").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQCA_XMIT_Q_NAME :
               attributes.getField("XMITQ").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_Q_TYPE :
               attributes.getField("TYPE").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_CURRENT_Q_DEPTH :
               attributes.getField("CURDEPTH").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_DEF_INPUT_OPEN_OPTION :
               attributes.getField("DEFSOPT").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_OPEN_INPUT_COUNT :
               attributes.getField("OPNINPC").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_OPEN_OUTPUT_COUNT :
               attributes.getField("OPNOUTC").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_USAGE :
               attributes.getField("USAGE").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_DIST_LISTS :
               attributes.getField("DISTL").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_HARDEN_GET_BACKOUT :
               attributes.getField("HARDENBO").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_MSG_DELIVERY_SEQUENCE :
               attributes.getField("MSGDLVSQ").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_RETENTION_INTERVAL :
               attributes.getField("RETINTVL").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_DEFINITION_TYPE :
               attributes.getField("DEFTYPE").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_DEF_PRIORITY :
               attributes.getField("DEFPRTY").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_DEF_PERSISTENCE :
               attributes.getField("DEFPSIST").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_INHIBIT_GET :
               attributes.getField("GET").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_INHIBIT_PUT :
               attributes.getField("PUT").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_MAX_Q_DEPTH :
               attributes.getField("MAXDEPTH").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_MAX_MSG_LENGTH :
               attributes.getField("MAXMSGL").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_BACKOUT_THRESHOLD :
               attributes.getField("BOTHRESH").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_SHAREABILITY :
               attributes.getField("SHARE").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_TRIGGER_CONTROL :
               attributes.getField("TRIGGER").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_TRIGGER_TYPE :
               attributes.getField("TRIGTYPE").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_TRIGGER_MSG_PRIORITY :
               attributes.getField("TRIGMPRI").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_TRIGGER_DEPTH :
               attributes.getField("TRIGDPTH").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_Q_DEPTH_HIGH_LIMIT :
               attributes.getField("QDEPTHHI").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_Q_DEPTH_LOW_LIMIT :
               attributes.getField("QDEPTHLO").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_Q_SERVICE_INTERVAL :
               attributes.getField("QSVCINT").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_Q_SERVICE_INTERVAL_EVENT :
               attributes.getField("QSVCIEV").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_Q_DEPTH_HIGH_EVENT :
               attributes.getField("QDPHIEV").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_Q_DEPTH_LOW_EVENT :
               attributes.getField("QDPLOEV").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_Q_DEPTH_MAX_EVENT :
               attributes.getField("QDPMAXEV").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_DEF_BIND :
               attributes.getField("DEFBIND").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_SCOPE :
               attributes.getField("SCOPE").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_CLUSTER_Q_TYPE :
               attributes.getField("CLQTYPE").set(m_params[i].displayValue());
               break;
             case  MQConstants.MQIA_NPM_CLASS :
               attributes.getField("NPMCLASS").set(m_params[i].displayValue());
               break;
             default:
               // other attributes are ignored
			      if (kxyServer.m_trace) {
		               // This is reported only when kxyServer.m_trace is set, so the skip is
		               // otherwise silent.
		               kxyServer.m_stderr.println("Skipped value: " + m_params[i].Parameter);
		         }
             }
         }

      }
      catch (Throwable e) {
      	throw kxyException.fill(e);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitObject("parseQueueAttributes", attributes);
      return attributes;
   }
   
   
   /**
    * This method gets the PCF response reason code.
    * It returns 0 when there is no header.
    */
   public int getReasonCode() {
   	if (m_Ras1.isOn()) m_Ras1.Entry("getReasonCode");
      int reason = 0;
   	// Without a header the reason is 0, the same as an explicit zero reason.
   	if (m_header != null) {
         reason = (int)m_header.Reason;
      }
		if (m_Ras1.isOn()) m_Ras1.ExitInt("getReasonCode", reason);
		return reason;
   }
   /**
    * This method gets the PCF response completion code (CompCode).
    * This completion code is typically used to tell if the execution of a specific 
    * command was a success.
    */
   public int getCompletionCode() {
   	if (m_Ras1.isOn()) m_Ras1.Entry("getCompletionCode");
      int comp = 0;
   	// With no header this returns 0, the same value isSuccess requires for success, so use
   	// isSuccess to tell a missing header apart.
   	if (m_header != null) {
         comp = (int)m_header.CompCode;
   	}
		if (m_Ras1.isOn()) m_Ras1.ExitInt("getCompletionCode", comp);
		return comp;
   }
   /**
    * This method gets the PCF response error message.
    */
   public String getErrorMessage() {
   	if (m_Ras1.isOn()) m_Ras1.Entry("getErrorMessage");
      // With no header, the message for code 0 is returned.
      int reason = 0;
      if (m_header != null) {
         reason = (int)m_header.Reason;
      }
      String msg = kxyException.getErrorMessage(reason);
      if (m_Ras1.isOn()) m_Ras1.ExitString("getCompletionCode", msg);
		return msg;
   }
	public String toString() {
		if (m_Ras1.isOn()) m_Ras1.Entry("toString");
		// Without a header (the empty constructor) both codes are 0, as their getters give.
		String result = "{completionCode=" + getCompletionCode() + ", " +
									"reason=" + getReasonCode() +
									"}";
		if (m_Ras1.isOn()) m_Ras1.ExitString("toString", result);
		return result;
	}

   /**
    * This utility public method prints its internal state on the error output stream.
    */
   public void print() {

   	if (m_Ras1.isOn()) m_Ras1.Entry("print");

      kxyServer.m_stderr.println("kxyPCFResult");
      if (m_header != null) {
         m_header.print();
      }
      if (m_params != null) {
         for (int i = 0; i < m_params.length; i++) {
            kxyServer.m_stderr.println("\tParameter " + (i+1));
            m_params[i].print();
         }
      }

   	if (m_Ras1.isOn()) m_Ras1.ExitVoid("print");

   }
}
