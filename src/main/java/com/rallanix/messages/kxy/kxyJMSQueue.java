/*
 * Implements a queue over JMS. browse reads pages through QueueBrowser enumerations kept in the
 * request table, so skipping to the page and reading it continue one enumeration, and every
 * browser is closed afterwards. JMS cannot change a message in place, so update and forward send a
 * new message and then take the old one by its JMSMessageID. unload and load move messages to and
 * from length-prefixed records in a per-user file. The shared state is the page buffer
 * m_peekedMessages together with its spool file m_tempFile, and the transacted session.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.QueueBrowser;
import javax.jms.Session;

/**
 * A JMS queue opened by a kxyJMSConnection. Gets and puts go through the queue's own JMS session,
 * transacted when the queue is accessed with Transaction Yes (Commit and Rollback act on it);
 * browsing goes through a second, non-transacted session, so that a browse never holds a message
 * that a rollback gives back.
 *
 * Keys read from the property table beyond those of kxyQueue: JMSQueue (javax.jms.Queue).
 */
public class kxyJMSQueue extends kxyQueue {
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyJMSQueue");

	// How long a destructive get waits for the message it names (ms).
	public static long m_receiveWait = 2000;

	public javax.jms.Queue m_queue;

	public Session m_session;

	public Session m_browseSession;

	public MessageProducer m_producer;

	// Browsers still open (closed after each browse).
	public Vector m_browsers = new Vector();

	/**
	 * m_transaction comes from kxyQueue's constructor, so super must run before the sessions are
	 * made. The depth at the last commit is recorded only for a transacted queue.
	 */
	public kxyJMSQueue(Hashtable p_properties) throws kxyException {
		super(p_properties);

		if (m_Ras1.isOn())
			m_Ras1.EntryConstructor(this);

		try {
			m_queue = (javax.jms.Queue) p_properties.get("JMSQueue");

			javax.jms.Connection t_connection = ((kxyJMSConnection) m_backend).m_connection;

			m_session = t_connection.createSession(m_transaction,
					m_transaction ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE);

			m_browseSession = t_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

			// The producer has no fixed destination, so each send names its queue, and forward can
			// use it to send to another queue.
			m_producer = m_session.createProducer(null);

			if (m_transaction)
				m_lastCommittedDepth = getCurrentDepth();
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitConstructor();
	} // kxyJMSQueue

	/**
	 * Mode Buffer pages the buffer already held, Mode Full loads a whole message, and any other
	 * mode browses the queue.
	 */
	public kxyMessage[] peek(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("peek");

		kxyMessage[] t_peekedMessages;

		String t_mode = (String) p_parms.get("Mode");

		try {
			if (t_mode != null && t_mode.equalsIgnoreCase("Buffer"))
				t_peekedMessages = peekFromBuffer();
			else if (t_mode != null && t_mode.equalsIgnoreCase("Full"))
				t_peekedMessages = peekEntireMessage(p_parms);
			else
				t_peekedMessages = browse(p_parms);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("peek", t_peekedMessages);

		return t_peekedMessages;
	} // peek

	// Browses one page into the buffer, from the position parsePeek set, with the row filters.
	public kxyMessage[] browse(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("browse");

		kxyMessage[] t_peekedMessages;

		int t_savedFirst = m_firstPeeked;

		int t_savedLast = m_lastPeeked;

		boolean t_previous = false;

		boolean t_backward = false;

		Vector t_columnHeaderFilter = null;

		try {
			// The depth is counted by a full browse before the page, and each peeked message
			// records it.
			m_depth = getCurrentDepth();

			Hashtable t_peekParms = parsePeek(p_parms);

			// The buffer and its spool file are emptied together, since partial messages in the
			// buffer hold offsets into that file.
			m_peekedMessages = new Vector();

			(new FileOutputStream(m_tempFile)).close();

			// A buffer segment of a partial message is not paged here: Mode Full loads it whole
			p_parms.remove("ConnId");

			int t_count = Integer.parseInt((String) t_peekParms.get("Count"));

			t_columnHeaderFilter = (Vector) p_parms.get("ColumnHeaderFilter");

			String t_mode = (String) p_parms.get("Mode");

			t_backward = t_mode != null && (t_mode.equalsIgnoreCase("Previous") || t_mode.equalsIgnoreCase("Last"));

			// Backward modes go through peekPrevious only when a row or column filter is given.
			// Without filters the page is read forward here and selectPrevious is applied to it
			// after the browsers close.
			t_previous = t_backward && (p_parms.get("RowDataFilter") != null || p_parms.get("RowHeaderFilter") != null
					|| p_parms.get("ColumnDataFilter") != null);

			if (t_previous)
				peekPrevious(t_count, p_parms);
			else {
				int t_rowCount = 0;

				int t_totalSize = 0;

				kxyMessage t_peeked;

				m_endPeek = 0;

				// The skip and the page share the JMSBrowse enumeration held in p_parms. Example:
				// with m_firstPeeked 20 and Count 10, 20 messages are skipped, m_startPeek becomes
				// 20, and the first message read gets m_peeked 21. The page then stops after 10
				// matching rows, when the queue ends, or once the summed lengths reach
				// kxyServer.m_maxRspSize.
				while (m_endPeek < m_firstPeeked && nextJMSMessage(p_parms) != null)
					m_endPeek++;

				m_startPeek = m_endPeek;

				m_lastPeeked = m_firstPeeked;

				while (t_rowCount < t_count && t_totalSize < kxyServer.m_maxRspSize
						&& (t_peeked = peekNextMessage(p_parms)) != null) {
					m_endPeek++;

					// m_lastPeeked counts every message read, matched or not, so the next page
					// starts after the ones filtered out.
					m_lastPeeked++;

					if (matchRow(t_peeked, p_parms)) {
						t_rowCount++;

						t_peeked.m_peeked = m_endPeek;

						t_peeked.m_queueDepth = m_depth;

						m_peekedMessages.add(t_peeked);

						t_totalSize += t_peeked.m_length;
					} // if match is positive
				} // while
			} // else
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} finally {
			// Closed even on failure, because nextJMSMessage registered every browser it opened.
			closeBrowsers();
		} // try

		if (t_backward && t_previous == false)
			selectPrevious();

		t_peekedMessages = new kxyMessage[m_peekedMessages.size()];

		for (int k = 0; k < m_peekedMessages.size(); k++) {
			t_peekedMessages[k] = (kxyMessage) m_peekedMessages.get(k);
			if (t_columnHeaderFilter != null)
				t_peekedMessages[k].m_columnHeaderFilter = t_columnHeaderFilter;
		} // for

		// Keep the position when the page is empty
		if (m_peekedMessages.size() == 0 && t_previous == false) {
			m_firstPeeked = t_savedFirst;
			m_lastPeeked = t_savedLast;
		} // if no message

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("browse", t_peekedMessages);

		return t_peekedMessages;
	} // browse

	// The next message of the browse whose enumeration p_parms keeps (JMSBrowse), or null.
	Message nextJMSMessage(Hashtable p_parms) throws kxyException {
		try {
			Enumeration t_browse = (Enumeration) p_parms.get("JMSBrowse");

			if (t_browse == null) {
				QueueBrowser t_browser = m_browseSession.createBrowser(m_queue,
						getSelector((Hashtable) p_parms.get("MessageSelector")));

				m_browsers.add(t_browser);
				t_browse = t_browser.getEnumeration();
				p_parms.put("JMSBrowse", t_browse);
			} // if first call

			return t_browse.hasMoreElements() ? (Message) t_browse.nextElement() : null;
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try
	} // nextJMSMessage

	public kxyMessage peekNextMessage(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("peekNextMessage");

		kxyMessage t_peeked = null;

		try {
			// p_parms also serves as the parse options of the kxyJMSMessage constructor, so Queue
			// and MDR are added to it once.
			if (p_parms.get("Queue") == null) {
				p_parms.put("Queue", this);
				if (m_MDR != null)
					p_parms.put("MDR", m_MDR);
			} // if no parser options

			Message t_message = nextJMSMessage(p_parms);

			if (t_message != null)
				t_peeked = new kxyJMSMessage(t_message, p_parms);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("peekNextMessage", t_peeked);

		return t_peeked;
	} // peekNextMessage

	void closeBrowsers() {
		while (m_browsers.size() > 0) {
			try {
				((QueueBrowser) m_browsers.remove(0)).close();
			} catch (Throwable t) {
				kxyException.trace(t);
			} // try
		} // while
	}

	// A MessageSelector {MessageId, CorrelationId} as a JMS message selector (null: all).
	static String getSelector(Hashtable p_selector) {
		String t_selector = null;

		String t_value;

		if (p_selector != null) {
			if ((t_value = (String) p_selector.get("MessageId")) != null)
				t_selector = "JMSMessageID = '" + t_value.replaceAll("'", "''") + "'";

			if ((t_value = (String) p_selector.get("CorrelationId")) != null)
				t_selector = (t_selector == null ? "" : t_selector + " AND ") + "JMSCorrelationID = '"
						+ t_value.replaceAll("'", "''") + "'";
		} // if selector
		return t_selector;
	} // getSelector

	// The number of messages on the queue that a browse sees.
	public int getCurrentDepth() throws kxyException {
		int t_depth = 0;

		try {
			Hashtable t_parms = new Hashtable();

			while (nextJMSMessage(t_parms) != null)
				t_depth++;
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} finally {
			closeBrowsers();
		} // try
		return t_depth;
	} // getCurrentDepth

	public int read(kxyMessage p_messages[]) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("read(kxyMessage[])");

		int t_count = 0;

		try {
			resetPendingFlag();

			for (int i = 0; i < p_messages.length; i++) {
				// Messages marked DEL are skipped. In a transaction only unchanged messages, with
				// status " ", are read. On failure the count done so far goes into
				// m_partialCompletion.
				if (p_messages[i].m_pendingStatus.equalsIgnoreCase("DEL") == false
						&& (m_transaction == false || p_messages[i].m_pendingStatus.equalsIgnoreCase(" ")))
					t_count += read((kxyJMSMessage) p_messages[i]);
			} // for
		} catch (Throwable t) {
			kxyException t_ex = kxyException.fill(t);

			t_ex.m_partialCompletion = "" + t_count;

			throw t_ex;
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("read(kxyMessage[])", t_count);

		return t_count;
	} // read

	// Destructive get of one message, by its JMSMessageID; it stays in the buffer, marked deleted.
	public int read(kxyJMSMessage p_message) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("read(kxyJMSMessage)");

		int t_count = 0;

		try {
			String t_id = (String) p_message.m_header.get("JMSMessageID");

			if (t_id != null && readById(t_id) != null) {
				t_count = 1;

				delete(p_message);
			} // if got
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("read(kxyJMSMessage)", t_count);

		return t_count;
	} // read

	Message readById(String p_id) throws kxyException {
		Message t_message;

		try {
			Hashtable t_selector = new Hashtable();

			t_selector.put("MessageId", p_id);

			// The consumer belongs to m_session, so in a transacted queue the get only takes
			// effect when commit runs.
			MessageConsumer t_consumer = m_session.createConsumer(m_queue, getSelector(t_selector));

			t_message = t_consumer.receive(m_receiveWait);

			t_consumer.close();

			if (t_message != null)
				audit("DELETE", t_message);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try
		return t_message;
	} // readById

	void audit(String p_command, Message p_message) throws Exception {
		// Nothing is logged unless kxyServer.m_audit is on, and the ids are logged only when the
		// message has them.
		if (kxyServer.m_audit) {
			Hashtable t_auditParms = new Hashtable();

			t_auditParms.put("UID", m_backend.m_session.m_uid);

			t_auditParms.put("Command", p_command);

			t_auditParms.put("QC", m_backend.m_name);

			t_auditParms.put("Q", m_name);

			if (p_message.getJMSMessageID() != null)
				t_auditParms.put("MsgId", p_message.getJMSMessageID());

			if (p_message.getJMSCorrelationID() != null)
				t_auditParms.put("CorrelId", p_message.getJMSCorrelationID());

			kxyServer.logAudit(t_auditParms);
		} // if auditing
	} // audit

	public void write(kxyMessage p_message) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("write(kxyMessage)");

		try {
			write((kxyJMSMessage) p_message, m_queue);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("write(kxyMessage)");
	} // write

	// Sends the message to that queue in this queue's session; the provider's header (JMSMessageID,
	// JMSTimestamp...) becomes the message's, which goes into the buffer unless forwarded.
	public void write(kxyJMSMessage p_message, javax.jms.Queue p_queue) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("write(kxyJMSMessage, Queue)");

		try {
			Message t_message = p_message.toJMS(m_session, this);

			// JMSExpiration is an absolute time in ms, while send takes a time to live. Example:
			// an expiration 5000 ms from now gives a live time of 5000. An expiration already past
			// gives 1 ms, and 0 gives 0, which means the message never expires. Delivery mode
			// defaults to PERSISTENT and priority to 4.
			long t_expiration = p_message.getHeaderLong("JMSExpiration", 0);

			long t_live = t_expiration > 0 ? Math.max(1, t_expiration - System.currentTimeMillis()) : 0;

			m_producer.send(p_queue, t_message,
					(int) p_message.getHeaderLong("JMSDeliveryMode", DeliveryMode.PERSISTENT),
					(int) p_message.getHeaderLong("JMSPriority", Message.DEFAULT_PRIORITY), t_live);

			audit("CREATE", t_message);

			// A forwarded or loaded message keeps its old header, so the JMSMessageID that read
			// uses afterwards is still the original one.
			if (p_message.m_isForward == false) {
				p_message.m_jmsMessage = t_message;

				p_message.m_header = kxyJMSMessage.getHeader(t_message);

				addMsgInBuffer(p_message);
			} // if not forwarding
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("write(kxyJMSMessage, Queue)");
	} // write

	// Replaces the message: JMS cannot change a message on a queue, so the new one is sent and the
	// old one (its JMSMessageID) read, in that order outside a transaction, else the other way.
	public int update(kxyMessage p_message) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("update");

		kxyJMSMessage t_message = (kxyJMSMessage) p_message;

		// write adds the message to the buffer, and the remote id saved here is set back after it
		// so the row keeps its identity.
		String t_id = t_message.m_remoteId;

		String t_messageId = (String) t_message.m_header.get("JMSMessageID");

		try {
			// A message already deleted cannot be updated and fails with KXY_ERR_DEL. In a
			// transaction, a message with any other pending change fails with KXY_ERR_OPERATION.
			if (t_message.m_pendingStatus.equalsIgnoreCase("DEL"))
				throw kxyException.format("KXY_ERR_DEL");

			// Outside a transaction, sending first means a failed send leaves the old message on
			// the queue. Inside one, both steps commit or roll back together.
			if (m_transaction == false) {
				setCursorPosition(p_message);

				write(t_message);

				t_message.m_remoteId = t_id;

				if (t_messageId != null)
					readById(t_messageId);

				setUpdateStatus(p_message);
			} // if transaction is not in use
			else if (t_message.m_pendingStatus.equals(" ")) {
				setCursorPosition(p_message);

				if (t_messageId != null)
					readById(t_messageId);

				write(t_message);

				t_message.m_remoteId = t_id;

				setUpdateStatus(p_message);
			} else
				throw kxyException.format("KXY_ERR_OPERATION");
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("update", 1);

		return 1;
	} // update

	// Moves the messages to the queue QName of the same context, in this queue's session (and so in
	// its transaction).
	public int forward(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("forward");

		kxyMessage[] t_messages = null;

		int t_msgCount = 0;

		try {
			resetPendingFlag();

			t_messages = (kxyMessage[]) p_parms.get("Messages");

			String t_name = (String) p_parms.get("QName");

			if (t_name == null)
				throw kxyException.format("KXY_ERR_NULL");

			// The target is resolved before the loop, so an unknown QName fails before any message
			// moves.
			javax.jms.Queue t_target = ((kxyJMSConnection) m_backend).lookupQueue(t_name);

			boolean t_local = t_name.equals(m_name);

			for (int i = 0; i < t_messages.length; i++) {
				kxyJMSMessage t_message = (kxyJMSMessage) t_messages[i];

				// Skips the same messages as read does, and the count of moved messages is
				// reported in m_partialCompletion on failure.
				if (t_message.m_pendingStatus.equals("DEL")
						|| (m_transaction && !t_message.m_pendingStatus.equals(" ")))
					continue;

				String t_id = t_message.m_remoteId;

				Hashtable t_header = t_message.m_header;

				// entireMessage loads the full data, so a partial message is not forwarded cut
				// short.
				t_message.entireMessage(this);

				if (m_transaction)
					read(t_message);

				t_message.m_isForward = true;

				write(t_message, t_target);

				t_message.m_isForward = false;

				t_message.m_remoteId = t_id;

				if (m_transaction == false)
					read(t_message);

				t_message.m_header = t_header;

				// Forwarding to the queue itself leaves the row shown as updated rather than
				// deleted.
				if (t_local)
					t_message.m_pendingStatus = "UPD";

				t_message.m_pendingFlag = "1";

				t_msgCount++;
			} // for
		} catch (Throwable t) {
			kxyException t_ex = kxyException.fill(t);

			t_ex.m_partialCompletion = "" + t_msgCount;

			throw t_ex;
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("forward", t_msgCount);

		return t_msgCount;
	} // forward

	// The file of Unload and Load: <ProfilePath>/Users/<uid>/messages/<File>, with the extension.
	String getFilePath(String p_fileName) throws kxyException {
		try {
			String t_path = kxyServer.m_profilePath + File.separator + "Users" + File.separator
					+ m_backend.m_session.m_uid + File.separator + "messages";

			String t_fullName = t_path + File.separator + p_fileName;

			if (p_fileName.endsWith(((kxyConnection) m_backend).m_fileFilter.m_extension) == false)
				t_fullName += ((kxyConnection) m_backend).m_fileFilter.m_extension;

			if (new File(t_fullName).getCanonicalPath().startsWith(new File(t_path).getCanonicalPath() + File.separator) == false)
				throw kxyException.format("KXY_ERR_FILE_NAME");

			return t_fullName;
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try
	} // getFilePath

	// Saves messages (Messages, or All the queue) to a file, one record per message as for MQ:
	// {data, format, header (the JMSMD table)}; Delete Yes reads them off the queue.
	public int unload(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("unload");

		int t_count = 0;

		String t_all = (String) p_parms.get("All");

		String t_delete = (String) p_parms.get("Delete");

		boolean t_delete_msgs = (t_delete != null && t_delete.equalsIgnoreCase("Yes"));

		// Append Yes adds the records to the end of an existing file, and otherwise the file is
		// overwritten.
		boolean t_append = "Yes".equalsIgnoreCase((String) p_parms.get("Append"));

		kxyMessage[] t_list = null;

		Vector t_done = new Vector();

		try {
			String t_fullName = getFilePath((String) p_parms.get("File"));

			Hashtable t_parms = new Hashtable();

			// Without Messages, as with All, the whole queue is browsed
			if (t_all == null || t_all.equalsIgnoreCase("Yes") == false)
				t_list = (kxyMessage[]) p_parms.get("Messages");

			FileOutputStream t_stream = new FileOutputStream(t_fullName, t_append);

			FilterOutputStream t_bufferedStream = new BufferedOutputStream(t_stream);

			kxyJMSMessage t_message;

			try {
				// With a list the loop takes its entries in order. Without one, peekNextMessage
				// browses the whole queue through the fresh t_parms table.
				while ((t_message = (kxyJMSMessage) (t_list != null ? (t_count < t_list.length ? t_list[t_count] : null)
						: peekNextMessage(t_parms))) != null) {
					t_message.setQueueMessage(this);

					byte[] t_data = t_message.getMessageData(this);

					t_message.setViewMessage();

					Hashtable t_table = new Hashtable();

					t_table.put("data", t_data);

					t_table.put("format", t_message.m_format);

					t_table.put("header", t_message.m_header);

					byte[] t_record = kxyEdit.getSerializedObject(t_table);

					// Each record is its length, as kxyEdit.getIntValue writes it, followed by the
					// serialized table. load reads the same layout back.
					t_bufferedStream.write(kxyEdit.getIntValue(t_record.length));

					t_bufferedStream.write(t_record);

					t_done.add(t_message);

					t_count++;
				} // while more records
			} finally {
				closeBrowsers();

				t_bufferedStream.close();
			} // try

			if (t_delete_msgs) {
				// Only the messages written to the file are read off. Afterwards the buffer and
				// spool file are emptied, since the rows they held may be gone.
				read((kxyMessage[]) t_done.toArray(new kxyMessage[0]));

				m_peekedMessages = new Vector();

				(new FileOutputStream(m_tempFile)).close();
			} // if delete messages
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("unload", t_count);

		return t_count;
	} // unload

	// Sends the messages of a file made by unload; Attributes {Attribute} names the header fields
	// taken from the file (default: all of them).
	public int load(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("load");

		int t_count = 0;

		Vector t_attributes = null;

		Object t_attributesParm = p_parms.get("Attributes");

		if (t_attributesParm != null) {
			Object t_attribute = t_attributesParm instanceof Hashtable ? ((Hashtable) t_attributesParm).get("Attribute") : null;

			if (t_attribute instanceof Vector)
				t_attributes = (Vector) t_attribute;
			else {
				t_attributes = new Vector();

				if (t_attribute != null)
					t_attributes.add(t_attribute);
			} // if one or none
		} // if value was passed

		try {
			String t_path = getFilePath((String) p_parms.get("File"));

			FileInputStream t_stream = new FileInputStream(t_path);

			// The cursor, buffer, positions and spool file are reset before sending, so no row in
			// the buffer refers to the old spool data.
			m_cursor = 0;

			m_offset = 0;

			m_peekedMessages = new Vector();

			m_lastPeeked = 0;

			m_firstPeeked = 0;

			(new FileOutputStream(m_tempFile)).close();

			try {
				while (t_stream.available() > 0) {
					// The length prefix is read as 10 bytes and then that many record bytes,
					// matching what unload writes.
					byte[] t_bytes = t_stream.readNBytes(10);

					t_bytes = t_stream.readNBytes(kxyEdit.getIntValue(t_bytes));

					Hashtable t_table = (Hashtable) kxyEdit.getSerializedObject(t_bytes);

					Hashtable t_header = (Hashtable) t_table.get("header");

					kxyJMSMessage t_message = new kxyJMSMessage((String) t_table.get("format"), m_MDR);

					if (t_attributes == null)
						t_message.m_header = t_header;
					else
						for (int i = 0; i < t_attributes.size(); i++)
							if (t_header.get(t_attributes.get(i)) != null)
								t_message.m_header.put(t_attributes.get(i), t_header.get(t_attributes.get(i)));

					t_message.m_data = (byte[]) t_table.get("data");

					// m_isForward keeps write from putting the loaded messages into the buffer or
					// replacing their headers. A loaded JMSExpiration already past is sent with a
					// 1 ms live time.
					t_message.m_isForward = true;

					write(t_message);

					t_count++;
				} // while more records
			} finally {
				t_stream.close();
			} // try
		} catch (Throwable t) {
			kxyException t_ex = kxyException.fill(t);

			t_ex.m_partialCompletion = "" + t_count;

			throw t_ex;
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("load", t_count);

		return t_count;
	} // load

	public kxyMessage decodeXML(Vector p_parms, kxyRPCBackend p_backend) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("decodeXML");

		kxyMessage t_message;

		try {
			t_message = kxyJMSMessage.decodeXML(p_parms, m_MDR, p_backend, this);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("decodeXML", t_message);

		return t_message;
	} // decodeXML

	public void commit() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("commit");

		try {
			if (m_transaction) {
				m_session.commit();

				// The committed depth is refreshed after commit and after rollback, since both
				// change what a browse sees.
				m_lastCommittedDepth = getCurrentDepth();
			} // if transacted
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("commit");
	} // commit

	public void rollback() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("rollback");

		try {
			if (m_transaction) {
				m_session.rollback();

				m_lastCommittedDepth = getCurrentDepth();
			} // if transacted
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("rollback");
	} // rollback

	public void close() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("close");

		try {
			// Uncommitted gets and sends are rolled back before the sessions close.
			if (m_transaction)
				rollback();

			closeBrowsers();

			m_browseSession.close();

			m_session.close();

			((kxyConnection) m_backend).remove(m_name);

			super.close();
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("close");
	} // close
}
