/*
 * Reads the first reply message of an MVS command into hex completion and reason codes and a count
 * of the messages that follow. Depending on success and on the command code, it then reads the
 * error text, queue names or queue attribute displays, which all carry the same correlation id,
 * from the same queue. Last, it consumes the completion message. Every MQ get waits up to
 * kxyServer.m_timeout, and any failure is wrapped in a kxyException. m_queueAttributes belongs to
 * kxyPCFResult; it and m_queueNames are filled only for their matching commands.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class encapsulates the result of a command execution that arrives via MQ.
 * Requests and responses are correlated by the MQ correlation id. The first message
 * arrived on the reply queue contains the result of the command execution; a final
 * completion message follows the result messages.
 * 
 * This class knows how to parse the result of a command and provides the requested
 * informations, like completion code and completion code reason or queue names
 * or queue attributes, depending on the command executed.
 * 
 */

public class kxyMVSResult extends kxyPCFResult
{
	// Initialize debug trace
	private  static RAS1Trace m_Ras1 = new RAS1Trace("kxyMVSResult");
	
	// Public fields
	public int         m_reason; 
	/**
	 * Parsed as hex; -1 when the token is not a number, which isSuccess treats as failure.
	 */
	public int         m_retCode;
	public String      m_errMsg;
	/**
	 * Stays null unless parseQueueNames ran with a count within kxyServer.m_maxQName.
	 */
	public Vector      m_queueNames;

    public kxyMVSResult(MQQueue queue, MQMessage resultMQMessage, long commandCode) throws kxyException {
    	super();

    	if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this, "MQMessage");
    	
    	// Stays 0 when the header has too few tokens, so no further message is read.
    	int count = 0; // no following messages
    	try {
    		
    		m_queueNames = null;
    		m_errMsg = null;
    		
    		// Every follow-up get uses this id, so only messages of this reply are taken.
    		byte corrID[] = resultMQMessage.correlationId;
			String text = getStringValue(resultMQMessage, resultMQMessage.getMessageLength());
			if (m_Ras1.isOn()) m_Ras1.PrintString("Entire string:\n" +text);
			if (kxyServer.m_trace) kxyServer.m_stderr.println("Result message:\n" + text);

			// Splitting on '=', ',' and blank turns the header into a fixed sequence of tokens:
			// the third holds the total number of messages, and the fifth and seventh hold the
			// codes in hex.
			StringTokenizer tokenizer = new StringTokenizer(text, "=, ");

			if (tokenizer.hasMoreTokens())
				tokenizer.nextToken();

			if (tokenizer.hasMoreTokens())
				tokenizer.nextToken();

			if (tokenizer.hasMoreTokens()) {
				// The total includes this message; for example, a total of 5 gives count 4, which
				// is three data messages plus the completion message, so count-1 is passed to the
				// parsers below.
				count = Integer.parseInt(tokenizer.nextToken()) - 1; // Number of MQMessages to follow
				if (m_Ras1.isOn()) m_Ras1.PrintString("Count: "+count);
			}

			if (tokenizer.hasMoreTokens())
				tokenizer.nextToken(); // CompCode

			if (tokenizer.hasMoreTokens()) {
				try {
					// Hex, so a token "7D0" gives 2000.
					m_retCode = Integer.parseInt(tokenizer.nextToken(), 16);
				} catch (Throwable t) {
					m_retCode = -1;
				}
				if (m_Ras1.isOn()) m_Ras1.PrintString("CompCode: "+m_retCode);
			}

			if (tokenizer.hasMoreTokens())
				tokenizer.nextToken(); // Reason

			if (tokenizer.hasMoreTokens()) {
				try {
					m_reason = Integer.parseInt(tokenizer.nextToken(), 16);
				} catch (Throwable t) {
					m_reason = -1;
				}
				if (m_Ras1.isOn()) m_Ras1.PrintString("Reason: "+m_reason);
			}
			
			if (! isSuccess()) {
				if (count > 0) { // Number of MQMessages to follow
					parseError(queue, corrID);
				} else {
					// With no messages following, the whole header text serves as the error
					// message.
					m_errMsg = text;
				}
			} else if (commandCode == MQConstants.MQCMD_INQUIRE_Q_NAMES) {
				parseQueueNames(queue, corrID, count-1);
			} else if (commandCode == MQConstants.MQCMD_INQUIRE_Q) {
				parseQueueDisplay(queue, corrID, count-1);
			}

			// The completion message is read and traced but not parsed; when a parser throws
			// first, this read is skipped.
			if (count > 0) {
				MQGetMessageOptions gmo = new MQGetMessageOptions();
				gmo.options |= MQConstants.MQGMO_WAIT; // Wait for the message
				gmo.waitInterval   = kxyServer.m_timeout;

				MQMessage completionMQMessage = new MQMessage();
				completionMQMessage.correlationId = corrID;
				queue.get(completionMQMessage, gmo);
				text = getStringValue(completionMQMessage, completionMQMessage.getMessageLength());
				if (m_Ras1.isOn()) m_Ras1.PrintString("Entire string:\n" +text);
				if (kxyServer.m_trace) kxyServer.m_stderr.println("Completion message:\n" + text);
			}

    	} catch (Throwable t) {
    		throw kxyException.fill(t);
    	}
		
    	if (m_Ras1.isOn()) m_Ras1.ExitConstructor("MQMessage");
    }
	
	/**
	 * Checks for success or failure of the command execution.
	 * 
	 * @return true if the command execution succeded, false otherwise
	 */
	public boolean isSuccess() {
		// Only the completion code is checked; the reason code plays no part.
		if (m_Ras1.isOn()) m_Ras1.Entry("isSuccess");
		
		boolean success = m_retCode == 0;
		
		if (m_Ras1.isOn()) m_Ras1.ExitBoolean("isSuccess", success);
		
		return success;
	}
	
	/**
	 * Reads one more message and keeps its words after the first three, joined by single blanks
	 * and ended with a period: "a b c QUEUE NOT FOUND" gives "QUEUE NOT FOUND.", and a message of
	 * three words or fewer leaves an empty string.
	 */
	public void parseError(MQQueue queue, byte[] corrID) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("parseError");

		try {
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			gmo.options |= MQConstants.MQGMO_WAIT; // Wait for the message
			gmo.waitInterval   = kxyServer.m_timeout;        

			m_errMsg = "";
			MQMessage completionMQMessage = new MQMessage();
			completionMQMessage.correlationId = corrID;
			queue.get(completionMQMessage, gmo);
			String text = getStringValue(completionMQMessage, completionMQMessage.getMessageLength());
			if (m_Ras1.isOn()) m_Ras1.PrintString("Entire string:\n" +text);
			if (kxyServer.m_trace) kxyServer.m_stderr.println("Error message:\n" + text);

			StringTokenizer tokenizer = new StringTokenizer(text);

			// Skip the first three tokens
			if (tokenizer.hasMoreTokens())
				tokenizer.nextToken();

			if (tokenizer.hasMoreTokens())
				tokenizer.nextToken();

			if (tokenizer.hasMoreTokens())
				tokenizer.nextToken();

			boolean done = !tokenizer.hasMoreTokens();
			while (done == false) {
				m_errMsg += tokenizer.nextToken();
				done = !tokenizer.hasMoreTokens();
				if (done == false) {
					m_errMsg += " ";
				} else {
					m_errMsg += ".";
				}
			}
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}

		if (m_Ras1.isOn()) m_Ras1.ExitVoid("parseError");
	}

	public KxmMessage parseQueueAttributes(String text) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("parseQueueAttributes");

		KxmMessage xml = null;
		try {
			// Everything before the first "QUEUE(" is discarded, so the name is taken from the
			// text that follows.
			String s = text.substring(text.indexOf("QUEUE(")); // Remove what's before QUEUE(

			int fs = s.indexOf("QUEUE(");
			int le = s.indexOf(")", fs);
			String queueName= s.substring(fs+"QUEUE(".length(), le).trim(); // Queue name attribute
			s = s.substring(0,fs) + s.substring(le+1); // Remove QUEUE attribute from string; start building field:value list

			fs = s.indexOf("DESCR(");
			// The description is taken as exactly 64 characters after "DESCR(", and le+1 also
			// drops the character after them.
			le = fs + "DESCR(".length()+64;
			String description= s.substring(fs+"DESCR(".length(), le); // Description attribute, fixed 64 characters
			s = s.substring(0,fs) + s.substring(le+1); // Remove DESCR attribute from string

			int pos;
			while ((pos = s.indexOf("()")) != -1) s = s.substring(0,pos)+s.substring(pos+2); // Remove any field without a value

			xml = kxyXML.createXml("Queue");
			xml.getField("QUEUE").set(queueName);
			// The CDATA wrapper keeps markup characters in the description from being read as XML.
			xml.getField("DESCR").set("<![CDATA[" + description + "]]>");
			// Build field/value list
			StringTokenizer tok = new StringTokenizer(s, "()");
			boolean done = !tok.hasMoreTokens();
			while (done == false) {
				String item = tok.nextToken(); // Item between parenthesis
				StringTokenizer itemTok = new StringTokenizer(item, " "); // Consider possible list of blank separated values
				int iMax = itemTok.countTokens() - 1; // All attributes, but last, have no value assigned
				for (int i = 0; i < iMax; i++) {
					String field = itemTok.nextToken();
					if (!field.startsWith(">")) xml.getField(field).set(""); // Skip tokens starting with '>'
				}
				String field = itemTok.nextToken();
				// When no value token is left, the last name of the chunk gets an empty value.
				if (!field.startsWith(">")) xml.getField(field).set(tok.hasMoreTokens() ? tok.nextToken() : ""); // Last attribute might have a value
				done = !tok.hasMoreTokens();
			}
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}

		if (m_Ras1.isOn()) m_Ras1.ExitObject("parseQueueAttributes", xml);

		return xml;
	}
	
	public void parseQueueDisplay(MQQueue queue, byte[] corrID, int iMax) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("parseQueueDisplay");

		try {
			// Beyond the limit, the messages are still read and then dropped, plus one more so the
			// completion message is also taken, and then the error is raised. For example, 150
			// data messages with a limit of 100 are read as 151 gets, and the error reports 150.
			if (iMax > kxyServer.m_maxQName) {
				iMax++;
				m_queueAttributes = null;
			} else {
				m_queueAttributes = kxyXML.createXml("Queues");
			}

			MQGetMessageOptions gmo = new MQGetMessageOptions();
			gmo.options |= MQConstants.MQGMO_WAIT; // Wait for the message
			gmo.waitInterval   = kxyServer.m_timeout;        

			for (int index = 0; index < iMax; index++) {
				MQMessage qAttMQMessage = new MQMessage();
				qAttMQMessage.correlationId = corrID;
				queue.get(qAttMQMessage, gmo);

				if (m_queueAttributes != null) {
					String text = getStringValue(qAttMQMessage, qAttMQMessage.getMessageLength());
					if (kxyServer.m_trace) kxyServer.m_stderr.println("Queue attributes message:\n" + text);
					if (m_Ras1.isOn()) m_Ras1.PrintString("Entire string:\n" +text);
					if (text.indexOf("NO QUEUE FOUND MATCHING REQUEST CRITERIA") == -1) {
						KxmMessage xml = parseQueueAttributes(text);
						// Each entry is stored at the index of its message, so a "no queue found"
						// message leaves that index empty.
						m_queueAttributes.getField("Queue").at(index).set(xml);
					}
				}
			}
			
			if (m_queueAttributes == null) {
				throw kxyException.format("KXY_ERR_MAX_QNAME", ""+(iMax-1), ""+kxyServer.m_maxQName);
			}			
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}

		if (m_Ras1.isOn()) m_Ras1.ExitVoid("parseQueueDisplay");
	}

	/**
	 * Uses the same limit handling as parseQueueDisplay. The name is the trimmed text inside the
	 * first pair of parentheses: "QUEUE( ABC )" gives "ABC". A missing "(" or ")" raises
	 * KXY_ERR_RSP.
	 */
	public void parseQueueNames(MQQueue queue, byte[] corrID, int iMax) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("parseQueueNames");

		try {
			if (iMax > kxyServer.m_maxQName) {
				iMax++;
			} else {
				m_queueNames = new Vector();
			}

			MQGetMessageOptions gmo = new MQGetMessageOptions();
			gmo.options |= MQConstants.MQGMO_WAIT; // Wait for the message
			gmo.waitInterval   = kxyServer.m_timeout;        

			for (int index = 0; index < iMax; index++) {
				MQMessage qNameMQMessage = new MQMessage();
				qNameMQMessage.correlationId = corrID;
				queue.get(qNameMQMessage, gmo);

				if (m_queueNames != null) {
					int i = 0;
					int j = 0;
					String text = getStringValue(qNameMQMessage, qNameMQMessage.getMessageLength());
					if (m_Ras1.isOn()) m_Ras1.PrintString("Entire string:\n" +text);
					if (kxyServer.m_trace) kxyServer.m_stderr.println("Queue name message:\n" + text);
					if (text.indexOf("NO QUEUE FOUND MATCHING REQUEST CRITERIA") == -1) {
						i = text.indexOf('(');
						if (i != -1) {
							// j is counted from the character after '(', which is why the
							// substring ends at i+1+j.
							j = (text.substring(i+1)).indexOf(')');
							if (j != -1) {
								String queueName = text.substring(i+1,i+1+j).trim();
								m_queueNames.add(queueName);
								if (m_Ras1.isOn()) m_Ras1.PrintString("Queue: "+queueName);
							} else {
								throw kxyException.format("KXY_ERR_RSP", text.substring(i+1)); // Mismatched ()
							}
						} else {
							throw kxyException.format("KXY_ERR_RSP", text); // Missing (
						}
					}
				}
			}
			
			if (m_queueNames == null) {
				throw kxyException.format("KXY_ERR_MAX_QNAME", ""+(iMax-1), ""+kxyServer.m_maxQName);
			}
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}

		if (m_Ras1.isOn()) m_Ras1.ExitVoid("parseQueueNames");
	}

	// Return queue names
	public String[] getQueueNames() {
		if (m_Ras1.isOn()) m_Ras1.Entry("getQueueNames");
		
		// Depends on parseQueueNames having filled m_queueNames.
		String names[] = new String[m_queueNames.size()];
        for (int i = 0; i < m_queueNames.size(); i++) names[i] = (String) m_queueNames.get(i);
		
		if (m_Ras1.isOn()) m_Ras1.ExitObject("getQueueNames", names);
		
		return names;
	}

	public KxmMessage getQueueAttributes() {
		if (m_Ras1.isOn()) m_Ras1.Entry("getQueueAttributes");

		KxmMessage msg = m_queueAttributes;

		if (m_Ras1.isOn()) m_Ras1.ExitObject("getQueueAttributes", msg);

		return msg;
	}

	// Return reason code
	public int getReasonCode() {
		if (m_Ras1.isOn()) m_Ras1.Entry("getReasonCode");
		if (m_Ras1.isOn()) m_Ras1.ExitInt("getReasonCode", m_reason);

		return m_reason;
	}

	// Return completion code
	public int getCompletionCode() {
		if (m_Ras1.isOn()) m_Ras1.Entry("getCompletionCode");
		if (m_Ras1.isOn()) m_Ras1.ExitInt("getCompletionCode", m_retCode);

		return m_retCode;
	}

	public String getErrorMessage() {
		if (m_Ras1.isOn()) m_Ras1.Entry("getErrorMessage");
		if (m_Ras1.isOn()) m_Ras1.ExitString("getCompletionCode", m_errMsg);

		return m_errMsg;
	}
	
	public String toString() {
		if (m_Ras1.isOn()) m_Ras1.Entry("toString");

		String result = "{" 
			+ "completionCode=" + m_retCode 
			+ ", reason=" + m_reason;
		// The error text is added only when the reason code is non-zero.
		if (m_reason != 0) {
			result += ", error message: <" + m_errMsg + ">";
		}
		result += "}";
		
		if (m_Ras1.isOn()) m_Ras1.ExitString("toString", result);
		
		return result;
	}

	// Test method used to print content of the class to STDERR
	public void print () {
		if (m_Ras1.isOn()) m_Ras1.Entry("print");

		kxyServer.m_stderr.println("kxyMVSResult");
		
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("print");
	}
	
	public static String getStringValue(MQMessage mesg, int len) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("getStringValue");
		
    	String value = null;
    	
		try {
			// The character set is normalized before the read, and the message keeps that new
			// value.
			mesg.characterSet = kxyMessage.encodingOf(mesg.characterSet);
			// A CCSID that m_ccsid lists as text is decoded through kxyPCFStringParm; any other
			// goes through MQMessage.readString. Either way, len characters are read from the
			// current position.
			if (kxyServer.m_ccsid.contains(""+mesg.characterSet)) {
				value = kxyPCFStringParm.getStringValue(mesg, len);
			} else {
				value = mesg.readString(len);
			}
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}

		if (m_Ras1.isOn()) m_Ras1.ExitString("getStringValue", value);

		return value;
	}
}
