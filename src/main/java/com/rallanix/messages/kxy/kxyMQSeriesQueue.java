/*
 * Browses, deletes, writes, updates and forwards messages on one open MQ queue, and unloads them
 * to or loads them from files of length-prefixed serialized records. Browsing fills the inherited
 * peek buffer and cursor positions, and later deletes, updates and forwards mark or refresh
 * entries in that buffer. With logical order on, grouped or segmented messages move as whole
 * groups by group id through read, updateGroup and forwardGroup. Static helpers convert descriptor
 * fields to and from string tables, hex, CCSID text and timestamps. init must fill the static
 * option tables before any syncpoint or context option is looked up.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.roma.kxmspi.KxmBoolCond;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQC;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMD;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Extends kxyQueue with the MQ handle and the queue settings taken from the properties table; the
 * cursor fields, transaction flag, temp file, MDR and backend used below are inherited.
 */
public class kxyMQSeriesQueue extends kxyQueue {
	/**
	 * Shared by all instances; every method tests isOn before logging entry and exit, so tracing
	 * costs a single check when it is off.
	 */
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMQSeriesQueue");

	/**
	 * Three-letter month names; index 0 is January, the same base that Calendar.MONTH uses.
	 */
	public static String m_yearMonth[] = new String[] { "Jan", "Feb",
			"Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
			"Dec" };

	/**
	 * Open queue handle passed in under the MQQueue property; every get and put of this object
	 * goes through it, and close sets it to null.
	 */
	public MQQueue m_queue;

	/**
	 * Name from the TARGQ property; getCurrentDepth asks the connection for this queue's depth
	 * when this queue is an alias and its own depth cannot be read.
	 */
	public String m_targetQueue;

	/**
	 * Type from the MQType property; peek compares it with QREMOTE and getCurrentDepth with
	 * QALIAS, and peek calls it without a null test, so it must be set before browsing.
	 */
	public String m_queueType;

	/**
	 * Type of the target queue; may be null, and when it is QREMOTE peek returns no messages, the
	 * same as for a remote queue.
	 */
	public String m_targetType;

	/**
	 * Key into m_putOptions that names the context option for puts; when non-null, setContext adds
	 * that option to every put, and forward passes the name on when it opens the target queue.
	 */
	public String m_openContext;

	/**
	 * When true, browses and gets outside z/OS add the group and segment options, and read, update
	 * and forward treat grouped or segmented messages as whole groups.
	 */
	public boolean m_logical;

	/**
	 * Requests that segments be joined into one complete message on get; setting it always turns
	 * m_logical on as well.
	 */
	public boolean m_assemble;

	/**
	 * Reads the queue settings from the property table. A value of the wrong type raises a
	 * ClassCastException, which is wrapped into a kxyException like any other failure.
	 */
	public kxyMQSeriesQueue(Hashtable p_properties) throws kxyException {
		super(p_properties);

		if (m_Ras1.isOn())
			m_Ras1.EntryConstructor(this);

		try {
			m_queue = (MQQueue) p_properties.get("MQQueue");

			m_queueType = (String) p_properties.get("MQType");

			m_targetType = (String) p_properties.get("TargetType");

			m_targetQueue = (String) p_properties.get("TARGQ");

			String t_logical = (String) p_properties.get("LogicalOrder");
			// Only a case-insensitive Yes turns the option on; a missing key or any other value
			// leaves it off.
			if (t_logical != null && t_logical.equalsIgnoreCase("Yes"))
				m_logical = true;
			else
				m_logical = false;

			String t_assemble = (String) p_properties.get("AssembleSegments");
			// Assembling forces logical order because the complete-message option is only ever
			// added inside the logical-order branches.
			if (t_assemble != null && t_assemble.equalsIgnoreCase("Yes")) {
				m_assemble = true;
				m_logical = true;
			} else
				m_assemble = false;

			// Under a transaction the depth at open is recorded so that browse can cap the depth
			// it reports at the last committed value; m_transaction must already be set by the
			// superclass constructor.
			if (this.m_transaction == true)
				this.m_lastCommittedDepth = getCurrentDepth();

		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitConstructor();
	} // kxyMQSeriesQueue

	/**
	 * Copies hex identifiers from the selector into the message and ORs the matching flags into
	 * the get options, so the next get returns only a message with those ids. It is called before
	 * every get with a fresh message but often with the same options object, so flags set earlier
	 * stay set. A null selector leaves both objects untouched. Example: a CorrelationId entry
	 * gives correlationId the decoded bytes and adds MQMO_MATCH_CORREL_ID.
	 */
	public void setMessageSelectors(Hashtable p_selector, MQMessage p_message,
			MQGetMessageOptions p_gmo) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("setMessageSelectors");

		try {
			if (p_selector != null) {
				String t_value;

				if ((t_value = (String) p_selector.get("MessageId")) != null) {
					p_message.messageId = kxyEdit.fromHexa(t_value);

					p_gmo.matchOptions |= MQC.MQMO_MATCH_MSG_ID;
				} // if message id specified

				if ((t_value = (String) p_selector.get("CorrelationId")) != null) {
					p_message.correlationId = kxyEdit.fromHexa(t_value);

					p_gmo.matchOptions |= MQC.MQMO_MATCH_CORREL_ID;
				} // if correlation id specified

				if ((t_value = (String) p_selector.get("GroupId")) != null) {
					p_message.groupId = kxyEdit.fromHexa(t_value);

					p_gmo.matchOptions |= MQC.MQMO_MATCH_GROUP_ID;
				} // if group identifier specified
			} // if selector is not empty
		} catch (Throwable e) {
			throw kxyException.fill(e);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("setMessageSelectors");
	} // setMessageSelectors

	/**
	 * Chooses how to peek from the Mode parameter. Buffer reads from the existing peek buffer,
	 * Full reads whole messages, and any other or missing mode browses the queue. A remote queue,
	 * or a queue whose target is remote, always yields an empty array without touching the queue.
	 */
	public kxyMessage[] peek(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("peek");

		kxyMessage[] t_peekedMessages;

		String t_type = (String) p_parms.get("Mode");

		try {
			// Remote queues cannot be browsed so no messages are returned
			if (m_queueType.equalsIgnoreCase("QREMOTE")
					|| (m_targetType != null && m_targetType
							.equalsIgnoreCase("QREMOTE")))
				t_peekedMessages = new kxyMessage[0]; // no messages
			else if (t_type != null && t_type.equalsIgnoreCase("Buffer"))
				t_peekedMessages = peekFromBuffer();
			else if (t_type != null && t_type.equalsIgnoreCase("Full"))
				t_peekedMessages = peekEntireMessage(p_parms);
			else
				// use browse otherwise
				t_peekedMessages = browse(p_parms);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("peek", t_peekedMessages);

		return t_peekedMessages;
	} // peek

	/**
	 * Browses one page of messages into a fresh peek buffer and returns it. It takes the depth and
	 * parses the request with parsePeek. It then moves the browse cursor to m_firstPeeked by
	 * skipping messages, and reads until Count matching rows are collected, the response size
	 * limit is reached, a partial buffer is met or the queue runs out. Backward modes with row
	 * filters go to peekPrevious; without filters the forward read runs and selectPrevious
	 * reorders the result. When nothing matches, the saved positions are restored.
	 */
	public kxyMessage[] browse(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("browse");

		MQGetMessageOptions t_gmo;

		kxyMessage t_peeked = null;

		kxyMQSeriesMessage[] t_peekedMessages;

		MQMessage t_message;

		boolean t_first = true;

		boolean t_continue = true;

		boolean t_previous = false;

		boolean t_backward = false;

		int t_count = 0;

		int t_totalSize = 0;

		// Saved so that an empty result can restore both positions at the end, and the next
		// request starts where this one did.
		int t_savedFirst = m_firstPeeked;

		int t_savedLast = m_lastPeeked;

		t_peekedMessages = null;

		kxyMQSeriesMessage t_connId = null;

		Hashtable t_selector = null;

		Hashtable t_rowDataFilter = null;

		String t_rowHeaderFilter = null;

		Hashtable t_columnDataFilter = null;

		Vector t_columnHeaderFilter = null;

		String t_type;

		Hashtable t_peekParms = null;

		try {
			// Normalize the queue depth to improve performance when
			// processing very
			// large queues.
			m_depth = getCurrentDepth();

			// Under a transaction the depth is capped at the value from the last open, commit or
			// rollback, so messages put since then do not raise it.
			if (m_transaction && m_lastCommittedDepth < m_depth)
				m_depth = m_lastCommittedDepth;

			// Parse peek parameters requested by the user
			t_peekParms = parsePeek(p_parms);

			// Normalize the queue depth again to prevent
			// difference with parse
			m_depth = getCurrentDepth();

			// Prepare the peek buffer to include only
			// the messages selected by the filters
			m_peekedMessages = new Vector();

			(new FileOutputStream(m_tempFile)).close();

			// Without peek parameters no row is read, and the array returned is empty.
			if (t_peekParms != null) {
				// The ConnId entry is removed so that it applies to this request only; it is a
				// message already shown, and its next buffer slice is read first and counted as
				// one row.
				t_connId = (kxyMQSeriesMessage) p_parms.remove("ConnId");

				// Count must be a decimal string; a missing or bad value fails with a
				// NumberFormatException, which is wrapped below.
				t_count = Integer.parseInt((String) t_peekParms.get("Count"));

				t_selector = (Hashtable) p_parms.get("MessageSelector");

				t_rowDataFilter = (Hashtable) p_parms.get("RowDataFilter");

				t_rowHeaderFilter = (String) p_parms.get("RowHeaderFilter");

				t_columnDataFilter = (Hashtable) p_parms.get("ColumnDataFilter");

				t_columnHeaderFilter = (Vector) p_parms.get("ColumnHeaderFilter");

				// Previous or Last combined with at least one row filter hands the whole request
				// to peekPrevious, and the forward read is skipped.
				t_previous = (t_type = (String) p_parms.get("Mode")) != null
						&& (t_type.equalsIgnoreCase("Previous") || t_type
								.equalsIgnoreCase("Last"))
						&& (t_rowDataFilter != null || t_rowHeaderFilter != null || t_columnDataFilter != null);

				// Set for Previous or Last whether or not filters exist; it turns off the size and
				// partial-buffer limits below and, when there are no filters, triggers
				// selectPrevious after the read.
				t_backward = (t_type = (String) p_parms.get("Mode")) != null
						&& (t_type.equalsIgnoreCase("Previous") || t_type
								.equalsIgnoreCase("Last"));
			} // if parm is not null

			if (t_previous)
				peekPrevious(t_count, p_parms);
			else if (t_peekParms != null)
				while (true) {
					// When both positions are set and first is not before last, the handle's
					// browse cursor is still where the previous page left it, so browsing
					// continues with browse-next. Otherwise browsing restarts at the head, and
					// m_endPeek, the count of messages browsed, goes back to 0.
					if (m_firstPeeked != 0 && m_lastPeeked != 0
							&& m_firstPeeked >= m_lastPeeked)
						t_first = false;
					else
						m_endPeek = 0;

					// m_startPeek keeps the position this page starts from.
					m_startPeek = m_endPeek;

					t_gmo = new MQGetMessageOptions();

					// Browse-first is used only for the first get of a restart; every later get
					// uses browse-next.
					if (t_first)
						t_gmo.options |= MQC.MQGMO_BROWSE_FIRST;
					else
						t_gmo.options |= MQC.MQGMO_BROWSE_NEXT;

					// Outside z/OS, logical order adds the group and segment options, so members
					// come back in order and only once all of them are present; on z/OS none of
					// these options are added.
					if (m_logical == true
							&& ((kxyMQSeriesConnection) m_backend).m_platform != MQConstants.MQPL_ZOS) {
						t_gmo.options |= MQC.MQGMO_ALL_SEGMENTS_AVAILABLE | MQC.MQGMO_ALL_MSGS_AVAILABLE
								| MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_WAIT;

						// Force segmentation if assembling
						if (m_assemble)
							t_gmo.options |= MQC.MQGMO_COMPLETE_MSG;
					} // if logical order is requested

					// Skip backwards or forwards in case we were
					// switching between fifo and lifo
					if (m_firstPeeked != m_lastPeeked) {
						// Skips messages up to m_firstPeeked, from the head when first is before
						// last and otherwise from where the previous page stopped. Example: first
						// 30 and last 10 continue with 20 browse-next gets; first 5 and last 12
						// restart with 5 gets, the first of them a browse-first.
						int t_start = m_firstPeeked < m_lastPeeked ? 0 : m_lastPeeked;

						for (; t_start < m_firstPeeked; t_start++) {
							t_message = new MQMessage();

							setMessageSelectors(t_selector, t_message, t_gmo);

							try {
								// A failed completion or an empty queue ends the browse through
								// the outer handler; a warning is only logged when tracing, and
								// the message still counts.
								m_queue.get(t_message, t_gmo);
							} catch (MQException e) {
								if (e.completionCode == MQConstants.MQCC_FAILED
										|| e.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE)
									throw e;

								else if (kxyServer.m_trace)
									kxyServer.m_stderr.println("Exception: CC <"
											+ e.completionCode + ">, Reason <"
											+ e.reasonCode + ">\n");
							} // try

							// m_endPeek counts every browsed message, whether it matched or not.
							m_endPeek++;

							if (t_first == true) {
								// The options are rebuilt rather than edited so that browse-first
								// is dropped; the selector match flags come back on the next
								// setMessageSelectors call.
								t_gmo = new MQGetMessageOptions();

								t_gmo.options |= MQC.MQGMO_BROWSE_NEXT;

								if (m_logical
										&& ((kxyMQSeriesConnection) m_backend).m_platform != MQConstants.MQPL_ZOS) {
									t_gmo.options |= MQC.MQGMO_ALL_SEGMENTS_AVAILABLE | MQC.MQGMO_ALL_MSGS_AVAILABLE
											| MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_WAIT;

									// Force segmentation if assembling
									if (m_assemble)
										t_gmo.options |= MQC.MQGMO_COMPLETE_MSG;
								} // if logical order is requested

								t_first = false;
							} // if previously we did check the first message
						} // for
					} // if this is a tail request

					// Retrieve only the specified number
					// of messages but do read the first
					// message in any case since it could be
					// extremely large if the queue gets very large
					int t_rowCount = 0;

					// m_lastPeeked restarts at m_firstPeeked and grows by one per browsed message,
					// so at the end it marks where the browse cursor stopped.
					m_lastPeeked = m_firstPeeked;

					// A continued buffer read counts as the first row, and its length starts the
					// size total.
					if (t_connId != null) {
						t_connId.readNext(p_parms);

						m_peekedMessages.add(t_connId);

						t_totalSize = t_connId.m_length;

						// A slice that still has bytes left ends the page, so no other message
						// ever follows a partial one.
						t_continue = t_connId.m_remainingLength != 0 ? false
								: true;

						t_rowCount++;
					} // if retrieving a buffer segment

					// Example: Count 50, a size limit of 100000 and messages of 40000 bytes give 3
					// rows, because the total reaches 120000 after the third match.
					while (t_continue && m_firstPeeked >= 0
							&& t_rowCount < t_count
							&& t_totalSize < kxyServer.m_maxRspSize) {
						boolean t_retrieve = true;

						t_message = new MQMessage();

						setMessageSelectors(t_selector, t_message, t_gmo);

						try {
							m_queue.get(t_message, t_gmo);
						} catch (MQException e) {
							if (e.completionCode == MQConstants.MQCC_FAILED
									|| e.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE)
								throw e;

							else if (kxyServer.m_trace)
								kxyServer.m_stderr.println("Exception: CC <"
										+ e.completionCode + ">, Reason <"
										+ e.reasonCode + ">\n");
						} // try

						m_endPeek++;

						// Display the message
						t_peeked = new kxyMQSeriesMessage(t_message, p_parms);

						// Row data and column filters are tried first; the MQMD header filter is
						// evaluated only when those have matched.
						t_retrieve = t_peeked.matchFilters(t_rowDataFilter,
								t_columnDataFilter, this);

						if (t_retrieve && t_rowHeaderFilter != null)
							t_retrieve = matchHeader(t_message,
									t_rowHeaderFilter);

						// Increment location to reset the next record
						// to be displayed
						m_lastPeeked++;

						if (t_retrieve) {
							t_rowCount++;

							// m_peeked holds the message's position counted from 1 at the head of
							// the queue; for example, the fifth message browsed after a restart
							// gets 5.
							t_peeked.m_peeked = m_endPeek;

							// Every row carries the depth taken at the start of this browse.
							t_peeked.m_queueDepth = m_depth;

							this.m_peekedMessages.add(t_peeked);

							// Backward pages are bounded only by Count; the size and
							// partial-buffer checks are skipped for them.
							if (t_backward == false) {
								t_totalSize += t_peeked.m_length;

								t_continue = t_peeked.m_remainingLength != 0 ? false
										: true;
							} // if this is not a buffer switch back situation
						} // if match is positive

						// Same switch to browse-next as in the skip loop, for a page that started
						// with browse-first.
						if (t_first == true) {
							t_gmo = new MQGetMessageOptions();

							t_gmo.options |= MQC.MQGMO_BROWSE_NEXT;

							if (m_logical
									&& ((kxyMQSeriesConnection) m_backend).m_platform != MQConstants.MQPL_ZOS) {
								t_gmo.options |= MQC.MQGMO_ALL_SEGMENTS_AVAILABLE | MQC.MQGMO_ALL_MSGS_AVAILABLE
										| MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_WAIT;

								// Force segmentation if assembling
								if (m_assemble)
									t_gmo.options |= MQC.MQGMO_COMPLETE_MSG;
							} // if logical order is requested

							t_first = false;
						} // if previously we did check the first message
					} // while

					break;
				} // while
		} catch (MQException e) {
			if (e.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE) {
				throw kxyException.fill(e);
			}
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		// A backward request without filters was read forwards; selectPrevious turns that read
		// into the previous page.
		if (t_backward && t_previous == false)
			selectPrevious();

		t_peekedMessages = new kxyMQSeriesMessage[m_peekedMessages.size()];

		// Copies the rows into a typed array and attaches the column header filter, when there is
		// one, to every row.
		for (int k = 0; k < m_peekedMessages.size(); k++) {
			t_peekedMessages[k] = (kxyMQSeriesMessage) m_peekedMessages.get(k);
			if (t_columnHeaderFilter != null)
				t_peekedMessages[k].m_columnHeaderFilter = t_columnHeaderFilter;
		} // for

		// Restore the boundaries characteristics to allow the next request
		// to be positioned correctly if no message was retrieved on this request
		if (m_peekedMessages.size() == 0 && t_previous ==false) {
			m_firstPeeked = t_savedFirst;
			m_lastPeeked = t_savedLast;
		} // If no message
		if (m_Ras1.isOn())
			m_Ras1.ExitObject("browse", t_peekedMessages);

		return t_peekedMessages;
	} // browse

	/**
	 * Returns one browsed message per call and keeps the position in p_parms under GMO. The first
	 * call browses from the head and then stores browse-next options; later calls reuse those
	 * options, so the handle's cursor moves on. The caller must pass the same table each time.
	 * Returns null once no message is left; other MQ failures are wrapped.
	 */
	public kxyMessage peekNextMessage(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("peekNextMessage");

		kxyMessage t_peeked = null;

		MQGetMessageOptions t_gmo;

		MQMessage t_message;

		Hashtable t_selector = (Hashtable) p_parms.get("MessageSelector");

		try {
			// Browse from the first message on the first call
			if ((t_gmo = (MQGetMessageOptions) p_parms.get("GMO")) == null) {
				t_gmo = new MQGetMessageOptions();

				t_gmo.options |= MQC.MQGMO_BROWSE_FIRST;

				if (m_logical
						&& ((kxyMQSeriesConnection) m_backend).m_platform != MQConstants.MQPL_ZOS) {
					t_gmo.options |= MQC.MQGMO_ALL_SEGMENTS_AVAILABLE | MQC.MQGMO_ALL_MSGS_AVAILABLE
							| MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_WAIT;

					// Force segmentation if assembling
					if (m_assemble)
						t_gmo.options |= MQC.MQGMO_COMPLETE_MSG;
				} // if logical order is requested
			} // if this is first call

			t_message = new MQMessage();

			setMessageSelectors(t_selector, t_message, t_gmo);

			try {
				// A failure or an empty queue goes to the outer handler; warnings are only logged
				// when tracing.
				m_queue.get(t_message, t_gmo);
			} catch (MQException e) {
				if (e.completionCode == MQConstants.MQCC_FAILED
						|| e.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE)
					throw e;

				else if (kxyServer.m_trace)
					kxyServer.m_stderr.println("Exception: CC <"
							+ e.completionCode + ">, Reason <"
							+ e.reasonCode + ">\n");
			} // try

			// Display the message
			t_peeked = new kxyMQSeriesMessage(t_message, p_parms);

			// The browse-next options are stored only after the first get has succeeded, so if the
			// first call finds the queue empty, the next call starts at the head again.
			if (p_parms.get("GMO") == null) {
				// Use browse next from this point on
				t_gmo = new MQGetMessageOptions();

				t_gmo.options |= MQC.MQGMO_BROWSE_NEXT;

				if (m_logical
						&& ((kxyMQSeriesConnection) m_backend).m_platform != MQConstants.MQPL_ZOS) {
					t_gmo.options |= MQC.MQGMO_ALL_SEGMENTS_AVAILABLE | MQC.MQGMO_ALL_MSGS_AVAILABLE
							| MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_WAIT;

					// Force segmentation if assembling
					if (m_assemble)
						t_gmo.options |= MQC.MQGMO_COMPLETE_MSG;
				} // if logical order is requested

				p_parms.put("GMO", t_gmo);
			} // if initializing
		} catch (MQException e) {
			if (e.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE) {
				throw kxyException.fill(e);
			}
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("peekNextMessage", t_peeked);

		return t_peeked;
	} // peekNextMessage

	// Return the next message, from the given array or by browsing the queue
	public kxyMessage nextMessage(kxyMessage p_current[], int p_index,
			Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("nextMessage");

		kxyMessage t_next = null;

		if (p_current != null)
			if (p_index < p_current.length)
				t_next = p_current[p_index];
			else
				t_next = null; // end of table
		else
			try {
				// An empty table marks the first browse call; the entries added here are read by
				// the message constructor for every later message.
				if (p_parms.size() == 0) {
					p_parms.put("Queue", this);

					p_parms.put("FilterDict", kxyDS.getFilters(new Hashtable()));

					p_parms.put("VariantDict", kxyDS.getVariants(new Hashtable()));

					if (m_MDR != null)
						p_parms.put("MDR", m_MDR);
				} // if first call

				MQGetMessageOptions t_gmo = new MQGetMessageOptions();

				if (p_index == 0)
					t_gmo.options |= MQC.MQGMO_BROWSE_FIRST;
				else
					t_gmo.options |= MQC.MQGMO_BROWSE_NEXT;

				MQMessage t_message = new MQMessage();

				try {
					m_queue.get(t_message, t_gmo);
				} catch (MQException e) {
					// Warnings are ignored silently here, and the message is used as returned.
					if (e.completionCode == MQConstants.MQCC_FAILED
							|| e.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE)
						throw e;
				} // try

				// Display the message
				t_next = new kxyMQSeriesMessage(t_message, p_parms);
			} catch (MQException e) {
				if (e.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE) {
					throw kxyException.fill(e);
				}
			} catch (Throwable t) {
				throw kxyException.fill(t);
			} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("nextMessage", t_next);

		return t_next;
	}

	/**
	 * Deletes the given messages from the queue and returns the number of queue messages removed;
	 * for a group, every member counts. Pending flags are reset first.
	 */
	public int read(kxyMessage p_messages[]) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("read(kxyMessage)");

		int t_count = 0;

		try {
			resetPendingFlag();

			for (int i = 0; i < p_messages.length; i++) {
				// Messages already marked DEL are skipped, and under a transaction so is any
				// message whose pending status is not a single space. Example: with a transaction,
				// a message marked UPD is left alone.
				if (p_messages[i].m_pendingStatus.equalsIgnoreCase("DEL") == false
						&& (m_transaction == false || p_messages[i].m_pendingStatus
								.equalsIgnoreCase(" ")))
					t_count += read(
							(kxyMQSeriesMessage) p_messages[i],
							m_transaction);

			} // for
		} catch (Throwable t) {
			kxyException t_ex = kxyException.fill(t);

			// The partial count tells the caller how many queue messages were removed before the
			// failure.
			t_ex.m_partialCompletion = "" + t_count;

			throw t_ex;
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("read(kxyMessage[])", t_count);

		return t_count;
	} // read

	/**
	 * Removes one message, or its whole group, from the queue by destructive get and returns how
	 * many queue messages were taken. With p_transaction the get is under syncpoint, so commit or
	 * rollback decides the outcome. With logical order on, a grouped message is removed by group
	 * id until the group is empty, and then every buffered member is marked DEL. Any other message
	 * is matched by message id and then removed from the peek buffer with delete.
	 */
	public int read(kxyMQSeriesMessage p_message, boolean p_transaction)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("read(kxyMQSeriesMessage, boolean)");

		int t_count = 0;

		boolean t_grouped = false;

		MQGetMessageOptions t_gmo = new MQGetMessageOptions();

		try {
			if (p_transaction)
				t_gmo.options = ((Integer) m_getOptions.get("syncPoint"))
						.intValue();

			MQMessage t_message = new MQMessage();

			if (p_message.m_mqMessage != null) {
				// Only the message id is copied; the correlation id keeps the MQMessage default.
				t_message.messageId = p_message.m_mqMessage.messageId;

				// A message is handled as a group when its flags mark it as a group member or a
				// segment, or when hasGroup reports a group.
				if (m_logical
						&& ((p_message.m_mqMessage.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0
								|| (p_message.m_mqMessage.messageFlags & MQC.MQMF_SEGMENT) != 0 || p_message
								.hasGroup())) {
					t_grouped = true;

					t_gmo.options |= MQC.MQGMO_ALL_SEGMENTS_AVAILABLE | MQC.MQGMO_ALL_MSGS_AVAILABLE
							| MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_WAIT;

					if (m_assemble)
						t_gmo.options |= MQC.MQGMO_COMPLETE_MSG;

					// The match options are replaced, not ORed, so only the group id is matched,
					// and each get takes the next member in logical order.
					t_message.groupId = p_message.m_mqMessage.groupId;

					t_gmo.matchOptions = MQC.MQMO_MATCH_GROUP_ID;
				} // if this is the message of a group
			} // if message is not empty

			if (t_grouped) {
				try {
					// The same MQMessage is reused, so each get leaves the group id it read for
					// the next get; the loop ends only with an exception.
					for (;;) {
						m_queue.get(t_message, t_gmo);

						if (kxyServer.m_audit) {
							Hashtable t_auditParms = new Hashtable();

							t_auditParms.put("UID", m_backend.m_session.m_uid);

							t_auditParms.put("Command", "DELETE");

							t_auditParms.put("QM", m_backend.m_name);

							t_auditParms.put("Q", m_name);

							t_auditParms.put("MsgId", kxyEdit.toHexa(t_message.messageId));

							t_auditParms.put("CorrelId",
									kxyEdit.toHexa(t_message.correlationId));

							if (kxyServer.m_auditVerbose)
								t_auditParms.put("MQMSG", t_message);

							kxyServer.logAudit(t_auditParms);
						} // if auditing

						t_count++;
					} // infinite get loop
				} catch (MQException e) {
					// No message available means the group is empty; any other reason is wrapped
					// and thrown before the buffer is updated.
					if (e.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE) {
						throw kxyException.fill(e);
					}

					updateGroupStatus(kxyEdit.toHexa(p_message.m_mqMessage.groupId),
							"DEL");
				} // try
			} else {
				// Counted as 1 before the get, and a failed get whose reason is no message
				// available is tolerated, so a message that is already gone is still counted and
				// removed from the buffer.
				t_count = 1;

				try {
					m_queue.get(t_message, t_gmo);
				} catch (MQException e) {
					if (e.completionCode == MQConstants.MQCC_FAILED
							&& e.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE)
						throw e;

					if (kxyServer.m_trace)
						kxyServer.m_stderr.println("Exception: CC <"
								+ e.completionCode + ">, Reason <"
								+ e.reasonCode + ">\n");
				} // try

				if (kxyServer.m_audit) {
					Hashtable t_auditParms = new Hashtable();

					t_auditParms.put("UID", m_backend.m_session.m_uid);

					t_auditParms.put("Command", "DELETE");

					t_auditParms.put("QM", m_backend.m_name);

					t_auditParms.put("Q", m_name);

					t_auditParms.put("MsgId", kxyEdit.toHexa(t_message.messageId));

					t_auditParms.put("CorrelId",
							kxyEdit.toHexa(t_message.correlationId));

					if (kxyServer.m_auditVerbose)
						t_auditParms.put("MQMSG", t_message);

					kxyServer.logAudit(t_auditParms);
				} // if auditing

				delete(p_message);
			} // else
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("read(kxyMQSeriesMessage, boolean)", t_count);

		return t_count;
	} // read

	/**
	 * Writes messages to a file under the user's messages folder and returns how many were
	 * written. Each record is the length prefix from kxyEdit.getIntValue, followed by a serialized
	 * table of data, trimmed format and full header. All=Yes browses the whole queue through
	 * nextMessage; otherwise the Messages array is written. Delete=Yes removes the written
	 * messages from the queue, one at a time while browsing or the whole array after the file is
	 * closed, and then empties the peek buffer and temp file.
	 */
	public int unload(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("unload");

		int t_count = 0;

		Hashtable t_parms = null;

		boolean t_append = false;

		String t_fileName = (String) p_parms.get("File");

		String t_all = (String) p_parms.get("All");

		String t_value = (String) p_parms.get("Append");

		String t_delete = (String) p_parms.get("Delete");

		boolean t_delete_msgs = (t_delete != null && t_delete.equalsIgnoreCase("Yes"));

		kxyMQSeriesMessage[] t_messages = null;

		Object t_nextMsg;

		try {
			// The folder is the profile path, then Users, then the session uid, then messages.
			String t_path = kxyServer.m_profilePath + File.separator + "Users"
					+ File.separator + m_backend.m_session.m_uid
					+ File.separator + "messages";

			String t_fullName = t_path + File.separator + t_fileName;

			// The connection's extension is appended when the name lacks it; for example, a name
			// batch becomes batch followed by that extension.
			if (t_fileName.endsWith(((kxyConnection) m_backend).m_fileFilter.m_extension) == false)
				t_fullName += ((kxyConnection) m_backend).m_fileFilter.m_extension;

			// Canonical paths are compared, so a name such as ../other/batch that resolves outside
			// the folder is refused.
			if (isInside(t_path, t_fullName) == false)
				throw kxyException.format("KXY_ERR_FILE_NAME");

			if (t_value != null && t_value.equalsIgnoreCase("Yes"))
				t_append = true;

			// With All, a one-slot array carries each message to read for deletion, and an empty
			// table makes nextMessage set up its parameters on the first call.
			if (t_all != null && t_all.equalsIgnoreCase("Yes")) {
				t_messages = new kxyMQSeriesMessage[1];

				t_nextMsg = null;

				t_parms = new Hashtable();
			} else
				t_nextMsg = p_parms.get("Messages");

			// With Append, records are added after the existing ones; otherwise the file is
			// truncated.
			FileOutputStream t_stream = new FileOutputStream(t_fullName, t_append);

			FilterOutputStream t_bufferedStream = new BufferedOutputStream(t_stream);

			kxyMQSeriesMessage t_message = null;

			MQMessage t_mqmsg = null;

			try {
				// The index passed is the count written so far, so browse mode starts at the head
				// with index 0 and moves on with browse-next.
				while ((t_message = (kxyMQSeriesMessage) nextMessage(
						(kxyMessage[]) t_nextMsg, t_count,
						t_parms)) != null) {
					byte[] t_buffer = null;

					// The message's edited content is written back into its MQMessage, so the file
					// holds the current data and not only what was browsed.
					t_message.setQueueMessage(this);

					t_message.write(t_message.m_mqMessage, this);

					t_message.setViewMessage();

					t_mqmsg = t_message.m_mqMessage;

					// Reads the whole body from offset 0, after which clearMessage drops it from
					// the message.
					t_mqmsg.seek(0);

					t_buffer = new byte[t_mqmsg.getMessageLength()];

					t_mqmsg.readFully(t_buffer);

					t_message.m_mqMessage.clearMessage();

					// Write the zone as a Serialized hashtable
					Hashtable t_table = new Hashtable();

					t_table.put("data", t_buffer);

					t_table.put("format", t_mqmsg.format.trim());

					// getHeader keeps byte arrays and the calendar as raw objects, so setHeader
					// can put them back unchanged on load.
					t_table.put("header", getHeader(t_mqmsg));

					byte[] t_record = kxyEdit.getSerializedObject(t_table);

					t_bufferedStream.write(kxyEdit.getIntValue(t_record.length));

					t_bufferedStream.write(t_record);

					// If we are deleting messages after unloading then
					// read from the current position one message at the time
					if (t_delete_msgs && t_nextMsg == null) {
						t_messages[0] = t_message;

						read(t_messages);
					} // if delete messages
					t_count++;
				} // while more records
			} finally {
				// The buffered stream is closed first so its bytes are flushed before the file
				// stream closes; both streams close even on failure.
				t_bufferedStream.close();

				t_stream.close();
			} // try

			// If messages were kept in memory then delete them from here
			if (t_delete_msgs && t_nextMsg != null)
				read((kxyMessage[]) t_nextMsg);

			if (t_delete_msgs) {
				// After deletions the buffered entries no longer match the queue, so the peek
				// buffer and temp file are emptied.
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

	/**
	 * Puts every record of a file written by unload back on the queue and returns how many were
	 * put; on failure, the count so far goes into the exception as partial completion. The
	 * Attributes parameter lists the header fields to restore: no parameter restores all of them,
	 * and a parameter that is not a table restores none. Under a transaction every put is under
	 * syncpoint. The peek buffer, temp file and cursor positions are reset first.
	 */
	public int load(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("load");

		int t_count = 0;

		String t_fileName = (String) p_parms.get("File");

		Vector t_attributes = null;

		int t_option = 0;

		Object t_attributesParm = p_parms.get("Attributes");

		// Determine the list of attributes to forced from the uploaded file
		if (t_attributesParm != null) {
			if (t_attributesParm instanceof Hashtable) {
				// Attribute holds a Vector when several names were given and a single value
				// otherwise; a single value is wrapped in a one-element Vector.
				Object t_object = ((Hashtable) t_attributesParm).get("Attribute");

				if (t_object instanceof Vector)
					t_attributes = (Vector) t_object;
				else {
					t_attributes = new Vector();

					t_attributes.add(t_object);
				} // if more than one
			} else
				t_attributes = new Vector();

			if (kxyServer.m_trace)
				kxyServer.m_stderr.println("Header attributes: "
						+ t_attributes);
		} // if value was passed

		try {
			// Same extension rule and folder check as in unload.
			if (t_fileName.endsWith(((kxyConnection) m_backend).m_fileFilter.m_extension) == false)
				t_fileName += ((kxyConnection) m_backend).m_fileFilter.m_extension;

			String t_base = kxyServer.m_profilePath + File.separator + "Users"
					+ File.separator + m_backend.m_session.m_uid
					+ File.separator + "messages";

			String t_path = t_base + File.separator + t_fileName;

			if (isInside(t_base, t_path) == false)
				throw kxyException.format("KXY_ERR_FILE_NAME");

			FileInputStream t_stream = new FileInputStream(t_path);

			// Resetting the positions makes the next browse start from the head.
			m_cursor = 0;

			m_offset = 0;

			m_peekedMessages = new Vector();

			m_lastPeeked = 0;

			m_firstPeeked = 0;

			(new FileOutputStream(m_tempFile)).close();

			if (m_transaction)
				t_option |= ((Integer) m_putOptions.get("syncPoint")).intValue();

			try {
				// Reads records until the stream reports that nothing is left.
				while (t_stream.available() > 0) {
					// A 10-byte length prefix precedes each record, as written by unload.
					byte[] t_bytes = new byte[10];

					t_stream.read(t_bytes, 0, 10);

					int t_len = kxyEdit.getIntValue(t_bytes);

					if (kxyServer.m_trace)
						kxyServer.m_stderr.println("Length read: " + t_len);

					t_bytes = new byte[t_len];

					t_stream.read(t_bytes, 0, t_len);

					Hashtable t_table = (Hashtable) kxyEdit.getSerializedObject(t_bytes);

					byte[] t_buffer = (byte[]) t_table.get("data");

					Hashtable t_header = (Hashtable) t_table.get("header");

					MQMessage t_message = new MQMessage();

					// When a list is given without encoding, the encoding comes from the
					// connection. Outside z/OS, byte order 3 gives MQENC_NORMAL and any other
					// value gives MQENC_REVERSED; on z/OS it is MQENC_S390. With no list,
					// setHeader restores the saved encoding instead.
					if (t_attributes != null && t_attributes.contains("encoding") == false)
						if (((kxyMQSeriesConnection) m_backend).m_platform != MQConstants.MQPL_ZOS)
							t_message.encoding = ((kxyMQSeriesConnection) m_backend).m_platformByteOrder == 3 ? MQConstants.MQENC_NORMAL : MQConstants.MQENC_REVERSED;
						else
							t_message.encoding = MQConstants.MQENC_S390;

					setHeader(t_header, t_message, t_attributes);

					// Remove all non applicable properties
					if (((kxyMQSeriesConnection) m_backend).m_platform == MQConstants.MQPL_ZOS) {
						t_message.messageFlags = 0;

						t_message.groupId = MQC.MQGI_NONE;

						t_message.offset = 0;

						t_message.originalLength = MQC.MQOL_UNDEFINED;

						t_message.messageSequenceNumber = 1;
					} // if

					t_message.write(t_buffer);

					MQPutMessageOptions t_pmo = new MQPutMessageOptions();

					t_pmo.options = t_option;

					// Any group or segment flag makes the put use logical order.
					if (t_message != null
							&& ((t_message.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0
							|| (t_message.messageFlags & MQC.MQMF_LAST_MSG_IN_GROUP) != 0
							|| (t_message.messageFlags & MQC.MQMF_LAST_SEGMENT) != 0
							|| (t_message.messageFlags & MQC.MQMF_SEGMENT) != 0))
						t_pmo.options |= MQC.MQPMO_LOGICAL_ORDER;

					setContext(t_pmo, m_queue);

					// A missing or blank user id is replaced by the session uid.
					if (t_message.userId == null
							|| t_message.userId.trim().equals(""))
						t_message.userId = m_backend.m_session.m_uid;

					try {
						m_queue.put(t_message, t_pmo);
					} catch (MQException e) {
						// Outside z/OS, a message too big for the queue is put once more with
						// segmentation allowed; any other failure, or the same failure on z/OS,
						// stops the load.
						if (e.reasonCode == MQConstants.MQRC_MSG_TOO_BIG_FOR_Q
								&& ((kxyMQSeriesConnection) m_backend).m_platform != MQConstants.MQPL_ZOS) {
							// Let the queue manager segment the message
							t_message.messageFlags |= MQC.MQMF_SEGMENTATION_ALLOWED;

							m_queue.put(t_message, t_pmo);
						} else
							throw kxyException.fill(e);
					} // try

					if (kxyServer.m_audit) {
						Hashtable t_auditParms = new Hashtable();

						t_auditParms.put("UID", m_backend.m_session.m_uid);

						t_auditParms.put("Command", "CREATE");

						t_auditParms.put("QM", m_backend.m_name);

						t_auditParms.put("Q", m_name);

						t_auditParms.put("MsgId", kxyEdit.toHexa(t_message.messageId));

						t_auditParms.put("CorrelId",
								kxyEdit.toHexa(t_message.correlationId));

						if (kxyServer.m_auditVerbose)
							t_auditParms.put("MQMSG", t_message);

						kxyServer.logAudit(t_auditParms);
					} // if auditing

					// Frees the body before the next record is read.
					t_message.clearMessage();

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

	// Determine whether the path resolves to a location within the base folder
	private static boolean isInside(String p_base, String p_path)
			throws java.io.IOException {
		String t_base = new File(p_base).getCanonicalPath();

		String t_path = new File(p_path).getCanonicalPath();

		if (t_base.endsWith(File.separator) == false)
			t_base += File.separator;

		return t_path.startsWith(t_base);
	} // isInside

	/**
	 * Converts a file of fixed-layout records into the serialized-record format used by unload and
	 * load. Each input record is a 324-byte MQMH1 header, then 40 more bytes when its version is
	 * 2, then a 10-byte MQMT length record and that many data bytes. Each record is rewritten as a
	 * length prefix and a serialized table of data, format and header.
	 */
	public static void upgrade(String p_fromFile, String p_toFile)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("upgrade");

		Vector t_messages = new Vector();

		try {
			// The output name always ends in .pmu; for example, old becomes old.pmu.
			if (p_toFile.endsWith(".pmu") == false)
				p_toFile += ".pmu";

			// Refuses to write over the input: from A.PMU to a gives a.pmu, which is equal
			// ignoring case, so the request is refused.
			if (p_fromFile.equalsIgnoreCase(p_toFile))
				throw kxyException.format("KXY_ERR_FILE_NAME");

			MQMessage t_mqmsg;

			FileInputStream t_stream = new FileInputStream(p_fromFile);

			FileOutputStream t_fStream = new FileOutputStream(p_toFile);

			FilterOutputStream t_bufferedStream = new BufferedOutputStream(t_fStream);

			try {
				while (t_stream.available() > 0) {
					// A new descriptor for each record: version 1 is refused on one still holding a
					// version-2 record's group fields.
					t_mqmsg = new MQMessage();

					byte[] t_bytes = new byte[324];

					t_stream.read(t_bytes);

					// Fields are read by name from the MQMH1 layout laid over the 324 bytes.
					KxmField t_zone = new KxmMessage(":CandleInternal.MessageEditor:MQMH1", t_bytes, 16);

					t_mqmsg.setVersion((int) t_zone.getField("Version").getLong());

					t_mqmsg.report = (int) t_zone.getField("Report").getLong();

					t_mqmsg.messageType = (int) t_zone.getField("MsgType").getLong();

					t_mqmsg.expiry = (int) t_zone.getField("Expiry").getLong();

					t_mqmsg.feedback = (int) t_zone.getField("Feedback").getLong();

					t_mqmsg.encoding = (int) t_zone.getField("Encoding").getLong();

					t_mqmsg.characterSet = (int) t_zone.getField("CodedCharSetId").getLong();

					t_mqmsg.format = t_zone.getField("Format").getString();

					t_mqmsg.priority = (int) t_zone.getField("Priority").getLong();

					t_mqmsg.persistence = (int) t_zone.getField("Persistence").getLong();

					t_mqmsg.messageId = t_zone.getField("MsgId").getByteArray();

					t_mqmsg.correlationId = t_zone.getField("CorrelId").getByteArray();

					t_mqmsg.backoutCount = (int) t_zone.getField("BackoutCount").getLong();

					t_mqmsg.replyToQueueName = t_zone.getField("ReplyToQ").getString();

					t_mqmsg.replyToQueueManagerName = t_zone.getField("ReplyToQMgr").getString();

					t_mqmsg.userId = t_zone.getField("UserIdentifier").getString();

					t_mqmsg.accountingToken = t_zone.getField("AccountingToken").getByteArray();

					t_mqmsg.applicationIdData = t_zone.getField("ApplIdentityData").getString();

					t_mqmsg.putApplicationType = (int) t_zone.getField("PutApplType").getLong();

					t_mqmsg.putApplicationName = t_zone.getField("PutApplName").getString();

					t_mqmsg.putDateTime = new GregorianCalendar();

					// PutDate holds the put time as a decimal count of milliseconds since the
					// epoch, which is turned into a calendar.
					t_mqmsg.putDateTime.setTime(new Date(Long.parseLong(t_zone.getField("PutDate").getString())));

					t_mqmsg.applicationOriginData = t_zone.getField("ApplOriginData").getString();

					// Only a version 2 header is followed by the group and segment part.
					if (t_mqmsg.getVersion() == 2) {
						t_bytes = new byte[40];

						t_stream.read(t_bytes);

						t_zone = new KxmMessage(":CandleInternal.MessageEditor:MQMH1_2", t_bytes, 16);

						t_mqmsg.groupId = t_zone.getField("GroupId").getByteArray();

						t_mqmsg.messageSequenceNumber = (int) t_zone.getField("MsgSeqNumber").getLong();

						t_mqmsg.offset = (int) t_zone.getField("Offset").getLong();

						t_mqmsg.messageFlags = (int) t_zone.getField("MsgFlags").getLong();

						t_mqmsg.originalLength = (int) t_zone.getField("OriginalLength").getLong();
					} // if reading V2

					t_bytes = new byte[10];

					t_stream.read(t_bytes);

					t_zone = new KxmMessage(":CandleInternal.MessageEditor:MQMT", t_bytes, 16);

					// The data length comes from the MQMT record.
					long t_len = t_zone.getField("Length").getLong();

					byte t_buffer[] = new byte[(int) t_len];

					t_stream.read(t_buffer);

					Hashtable t_table = new Hashtable();

					t_table.put("data", t_buffer);

					t_table.put("format", t_mqmsg.format.trim());

					t_table.put("header", getHeader(t_mqmsg));

					byte[] t_record = kxyEdit.getSerializedObject(t_table);

					t_bufferedStream.write(kxyEdit.getIntValue(t_record.length));

					t_bufferedStream.write(t_record);
				} // while
			} finally {
				// Input and output are closed even on failure, the buffered output before its file
				// stream so that it is flushed.
				t_stream.close();

				t_bufferedStream.close();

				t_fStream.close();
			} // try
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("upgrade");
	} // upgrade

	/**
	 * Puts the message on this queue with this object's transaction setting, using this queue as
	 * the context source.
	 */
	public void write(kxyMessage p_message) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("write(kxyMessage)");

		try {
			write((kxyMQSeriesMessage) p_message, this.m_transaction, m_queue);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("write(kxyMessage)");
	} // write

	// Method: write
	// Description: Write the message to the queue
	public void write(kxyMQSeriesMessage p_message, boolean p_transaction,
			MQQueue p_queue) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("write(kxyMQSeriesMessage, boolean, MQQueue)");

		MQPutMessageOptions t_pmo = new MQPutMessageOptions();

		try {
			// Assigned rather than ORed because no other option is set yet; this requires init to
			// have run.
			if (p_transaction)
				t_pmo.options = ((Integer) m_putOptions.get("syncPoint"))
						.intValue();

			// Any group or segment flag makes the put use logical order.
			if (p_message.m_mqMessage != null
					&& ((p_message.m_mqMessage.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0
					|| (p_message.m_mqMessage.messageFlags & MQC.MQMF_LAST_MSG_IN_GROUP) != 0
					|| (p_message.m_mqMessage.messageFlags & MQC.MQMF_LAST_SEGMENT) != 0
					|| (p_message.m_mqMessage.messageFlags & MQC.MQMF_SEGMENT) != 0))
				t_pmo.options |= MQC.MQPMO_LOGICAL_ORDER;

			// Set the source context
			setContext(t_pmo, p_queue);

			MQMessage t_mqmsg = null;

			// Use the existing header properties except
			// for the data which need to be purged and replaced
			// with the new properties
			if (p_message.m_mqMessage != null) {
				// The existing header fields stay; only the body is cleared before the new data is
				// written.
				t_mqmsg = p_message.m_mqMessage;

				t_mqmsg.clearMessage();
			} else
				t_mqmsg = new MQMessage();

			t_mqmsg.characterSet = p_message.m_CCSID;

			// Byte order 3 gives MQENC_NORMAL and 2 gives MQENC_REVERSED; any other value keeps
			// the current encoding.
			if (p_message.m_byteOrder == 3)
				t_mqmsg.encoding = MQConstants.MQENC_NORMAL;
			else if (p_message.m_byteOrder == 2)
				t_mqmsg.encoding = MQConstants.MQENC_REVERSED;

			// Set the data buffer
			p_message.write(t_mqmsg, this);

			if (t_mqmsg.userId == null
					|| t_mqmsg.userId.trim().equals(""))
				t_mqmsg.userId = m_backend.m_session.m_uid;

			// The group id is cleared only when segmentation-allowed is the sole flag set.
			if (t_mqmsg.messageFlags == MQC.MQMF_SEGMENTATION_ALLOWED)
				t_mqmsg.groupId = MQC.MQGI_NONE;

			// Five descriptor fields are saved before the put and copied back after it, so the
			// message keeps its own values for them whatever the put leaves there.
			MQMessage t_hdr = new MQMessage();

			copyHeader(t_mqmsg, t_hdr);

			try {
				m_queue.put(t_mqmsg, t_pmo);
			} catch (MQException e) {
				// Outside z/OS, a message too big for the queue is retried once with segmentation
				// allowed; any other failure is thrown.
				if (e.reasonCode == MQConstants.MQRC_MSG_TOO_BIG_FOR_Q
						&& ((kxyMQSeriesConnection) m_backend).m_platform != MQConstants.MQPL_ZOS) {
					// Let the queue manager segment the message
					t_mqmsg.messageFlags |= MQC.MQMF_SEGMENTATION_ALLOWED;

					m_queue.put(t_mqmsg, t_pmo);
				} else
					throw kxyException.fill(e);
			} // try

			copyHeader(t_hdr, t_mqmsg);

			if (kxyServer.m_audit) {
				Hashtable t_auditParms = new Hashtable();

				t_auditParms.put("UID", m_backend.m_session.m_uid);

				t_auditParms.put("Command", "CREATE");

				t_auditParms.put("QM", m_backend.m_name);

				t_auditParms.put("Q", m_name);

				t_auditParms.put("MsgId", kxyEdit.toHexa(t_mqmsg.messageId));

				t_auditParms.put("CorrelId",
						kxyEdit.toHexa(t_mqmsg.correlationId));

				if (kxyServer.m_auditVerbose)
					t_auditParms.put("MQMSG", t_mqmsg);

				kxyServer.logAudit(t_auditParms);
			} // if auditing

			// If the message was constructed then swap the data back
			// to the browse buffer
			if (p_message.m_isForward == false) {
				p_message.fromQueue(this);

				addMsgInBuffer(p_message);
			} // if we are not in a forward mode

		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("write(kxyMQSeriesMessage, boolean, MQQueue)");
	} // write

	/**
	 * Copies the CCSID, both application data fields, the put application name and the user id;
	 * every other field of the target stays as it is.
	 */
	public void copyHeader(MQMessage p_source, MQMessage p_target)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("copyHeader");

		try {
			p_target.characterSet = p_source.characterSet;

			p_target.applicationIdData = p_source.applicationIdData;

			p_target.applicationOriginData = p_source.applicationOriginData;

			p_target.putApplicationName = p_source.putApplicationName;

			p_target.userId = p_source.userId;
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("copyHeader");
	} // copyHeader

	/**
	 * Adds the open-time context option to the put options, and does nothing when no context was
	 * given. The name must be a key of m_putOptions, or KXY_ERR_OPTION is thrown. Example:
	 * passContext adds MQPMO_PASS_ALL_CONTEXT and sets p_queue as the context reference, while
	 * setAllContext adds its option with no reference.
	 */
	public void setContext(MQPutMessageOptions p_pmo, MQQueue p_queue)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("setContext");

		try {
			if (m_openContext != null) {
				Integer t_context;

				if ((t_context = (Integer) m_putOptions.get(m_openContext)) != null) {
					p_pmo.options |= t_context.intValue();

					if (m_openContext.equalsIgnoreCase("passIdentityContext") || m_openContext.equalsIgnoreCase("passContext"))
						p_pmo.contextReference = p_queue;
				} // if option is known and was set
				else
					throw kxyException.format("KXY_ERR_OPTION", m_openContext);
			} // if context was specified at open time
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("setContext");
	} // setContext

	/**
	 * Creates an empty message of the given type using this queue's MDR.
	 */
	public kxyMessage newMessage(String p_type) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("newMessage");

		kxyMessage t_message;

		try {
			t_message = new kxyMQSeriesMessage(p_type, m_MDR);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("newMessage", t_message);

		return t_message;
	} // newMessage

	/**
	 * Commits the connection's unit of work, which covers every queue of that queue manager
	 * connection. It then closes the target queues that forward kept open and records the new
	 * committed depth.
	 */
	public void commit() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("commit");

		try {
			((kxyMQSeriesConnection) m_backend).m_QMGR.commit();

			for (int i = 0; i < m_forwardQueues.size(); i++) {
				((kxyMQSeriesQueue) m_forwardQueues.get(i)).close();
			} // for

			m_forwardQueues.setSize(0);

			this.m_lastCommittedDepth = getCurrentDepth();
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("commit");
	} // commit

	/**
	 * Backs out the connection's unit of work and then, as commit does, closes the kept target
	 * queues and records the depth.
	 */
	public void rollback() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("rollback");

		try {
			((kxyMQSeriesConnection) m_backend).m_QMGR.backout();

			for (int i = 0; i < m_forwardQueues.size(); i++)
				((kxyMQSeriesQueue) m_forwardQueues.get(i)).close();

			m_forwardQueues.setSize(0);

			this.m_lastCommittedDepth = getCurrentDepth();
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("rollback");
	} // rollback

	/**
	 * Under a transaction, uncommitted work is backed out before the queue closes. An
	 * incomplete-message reason on close is ignored, and other failures are wrapped. The queue is
	 * then dropped from its connection by name, and the superclass closes its own part.
	 */
	public void close() throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("close");

		try {
			if (m_transaction)
				rollback();

			try {
				m_queue.close();
			} catch (MQException e) {
				if (e.reasonCode != MQConstants.MQRC_INCOMPLETE_MSG) {
					throw kxyException.fill(e);
				}
			} // try

			m_queue = null;

			((kxyConnection) m_backend).remove(m_name);

			super.close();
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("close");
	} // close

	/**
	 * Moves the given messages to another queue and returns how many were moved. Retry=Yes
	 * resubmits dead-letter messages to the destination named in each one's header and implies
	 * Strip; Strip=Yes removes the dead-letter header before sending. Groups go through
	 * forwardGroup; other messages are sent one by one and deleted here. The target is opened for
	 * put and get with this queue's context. Under a transaction it is kept in m_forwardQueues
	 * until commit or rollback; otherwise it is closed at the end.
	 */
	public int forward(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("forward");

		Hashtable t_remote = new Hashtable();

		Hashtable t_openOption = new Hashtable();

		Vector t_option = new Vector();

		kxyMQSeriesQueue t_remoteQueue = null;

		kxyMessage[] t_messages = null;

		KxmMessage t_mdr = null;

		KxmMessage t_standalone = null;

		KxmField t_data = null;

		String t_format = "";

		String t_qmgr = null;

		String t_remoteFmt = null;

		int t_byteOrder = 0;

		int t_ccsid = 0;

		int t_length = 0;

		int t_mdeCcsid = 0;

		int t_encoding = 0;

		boolean t_replace = false;

		String t_value;

		int t_msgCount = 0;

		boolean t_resubmit = false;

		boolean t_local = false;

		try {
			resetPendingFlag();

			t_messages = (kxyMessage[]) p_parms.get("Messages");

			// Purged messages from attached MDR but conserve control properties
			// if forwarding from a dead letter queue
			if ((t_value = (String) p_parms.get("Retry")) != null && t_value.equalsIgnoreCase("Yes")) {
				t_resubmit = true;

				t_replace = true;
			} // if retrying
			else if ((t_value = (String) p_parms.get("Strip")) != null && t_value.equalsIgnoreCase("Yes"))
				t_replace = true;

			// Checked before anything moves: only MQDEAD messages get m_strip, and a resubmit that
			// meets any other active format fails with KXY_ERR_DLQ_FMT.
			if (t_resubmit || t_replace)
				for (int i = 0; i < t_messages.length; i++) {
					if (t_messages[i].m_pendingStatus.equals("DEL") == false
							&& (m_transaction == false
							|| t_messages[i].m_pendingStatus.equals(" "))) {
						if (t_messages[i].m_format.equals("MQDEAD"))
							t_messages[i].m_strip = t_replace;
						else if (t_resubmit)
							throw kxyException.format("KXY_ERR_DLQ_FMT", t_messages[i].m_format);
					} // if message is active
				} // for

			// Without a resubmit, one target, taken from QName and the optional Resource, serves
			// every message.
			if (t_resubmit == false) {
				t_remote.put("QName", p_parms.get("QName"));

				if ((t_qmgr = (String) p_parms.get("Resource")) != null)
					t_remote.put("QManagerName", t_qmgr);
			} // if not a resubmit

			t_option.add("put");

			t_option.add("get");

			t_openOption.put("Option", t_option);

			t_remote.put("OpenOptions", t_openOption);

			if (m_openContext != null)
				t_remote.put("Context", m_openContext);

			for (int i = 0; i < t_messages.length; i++) {
				// Same active-message test as in read: the message is not DEL, and under a
				// transaction its status must be a single space.
				if (t_messages[i].m_pendingStatus.equals("DEL") == false
						&& (m_transaction == false
						|| t_messages[i].m_pendingStatus.equals(" "))) {
					if (t_resubmit) {
						// Each dead letter names its own destination queue manager and queue.
						t_qmgr = ((kxyMQSeriesMessage) t_messages[i]).getDestQMGR();

						t_remote.put("QName", ((kxyMQSeriesMessage) t_messages[i]).getDestQ());

						t_remote.put("QManagerName", t_qmgr);

						if (kxyServer.m_trace)
							kxyServer.m_stderr.println("DLQ forward properties: "
									+ t_remote);
					} // if retrying

					// A fixed target is opened once; a resubmit opens one target per message.
					if (t_remoteQueue == null || t_resubmit) {
						t_remoteQueue = (kxyMQSeriesQueue) ((kxyMQSeriesConnection) m_backend).accessQueue(t_remote);

						// Initialize the local flag to determine if this is
						// a internal queue and not a real remote queue
						if (t_qmgr == null || m_backend.m_name.equals(t_qmgr) == false || m_name.equals(t_remoteQueue.m_name) == false)
							t_local = false;
						else
							t_local = true;
					}

					boolean t_strip = t_messages[i].m_strip;

					// if the message is to be stripped then
					// rebuild the entire message from the nested data
					if (t_strip) {
						boolean t_isMDE = false;

						// A nested MDE descriptor supplies the encoding, CCSID and original format
						// to write with.
						if (t_messages[i].m_nestedDescriptor.getField("MDR").isEmpty() == false) {
							t_isMDE = t_messages[i].m_nestedDescriptor.getField("MDR").getString()
									.equals(":CandleInternal.MessageEditor:MQHMDE");

							if (t_isMDE) {
								t_encoding = (int) t_messages[i].m_mdrMessage.getField("MessageData.Encoding").getLong();

								t_mdeCcsid = (int) t_messages[i].m_mdrMessage.getField("MessageData.CodedCharSetId").getLong();

								t_remoteFmt = t_messages[i].m_mdrMessage.getField("MessageData.OrigFormat").getString();
							} // if this is an MDE
						} // if nested descriptor

						// A new MQDEAD record receives the current header fields with an empty
						// payload, and then the rebuilt payload.
						KxmMessage t_deadLetter = new KxmMessage(":CandleInternal.MessageEditor:MQDEAD", 16);

						t_mdr = t_messages[i].m_mdrMessage;

						t_data = t_mdr.getField("MessageData");

						// The nested standard headers are taken out of the data and written back
						// as the message's own values, such as reply-to and format.
						Hashtable t_stdHdrs = kxyMessage.removeNestedAttributes(t_data);

						// Force update of replyTo and format as well as
						// replaceMessageData to force regeneration of the
						// entire buffer
						kxyMessage.updateNestedValues(t_messages[i], t_stdHdrs);

						t_messages[i].m_isReplace = true;

						byte[] t_bufferData = null;

						// For an MDE, the payload is read straight from the temp file at the
						// nested offset and length; a duplicated message uses the session's temp
						// file, and any other message uses this queue's.
						if (t_isMDE) {
							t_bufferData = kxySession.readMessage(
									t_messages[i].m_duplicate ? m_backend.m_session.m_tempFile : m_tempFile,
									Integer.parseInt(t_messages[i].m_nestedDescriptor.getField("NestedMessage.NestedDataOffset").getString()),
									Integer.parseInt(t_messages[i].m_nestedDescriptor.getField("NestedMessage.NestedDataLength").getString()));
						} else {
							byte[] t_bytes = kxyMessage.getMessageDataBytes(t_messages[i], t_data, this);

							t_bufferData = ((kxyMQSeriesMessage) t_messages[i]).entireMessageData(t_bytes, this);
						} // if an MDE

						// Emptied so that the copy into the new record brings header fields only.
						t_mdr.getField("MessageData").set("".getBytes());

						t_deadLetter.set(t_mdr);

						t_deadLetter.getField("MessageData").set(t_bufferData);

						// Write the entire message
						t_messages[i].m_mdrMessage = t_deadLetter;

						// Save the original format, CCSID and byte order
						// and use the nested ones for writing
						t_format = t_messages[i].m_format;

						t_ccsid = t_messages[i].m_CCSID;

						t_byteOrder = t_messages[i].m_byteOrder;

						if (t_isMDE) {
							t_messages[i].m_CCSID = t_mdeCcsid;

							t_messages[i].m_format = t_remoteFmt;
						} else {
							t_messages[i].m_CCSID =
										(int) t_deadLetter.getField("CodedCharSetId").getLong();

							t_encoding = (int) t_deadLetter.getField("Encoding").getLong();

							t_messages[i].m_format =
										t_messages[i].m_mdrMessage.getField("OrigFormat").getString().trim();
						} // if an MDE

						int t_newByteOrder;

						// Derives the byte order from the integer encoding bits: normal gives 3,
						// reversed gives 2, and neither keeps the saved order. Example: an
						// encoding with MQENC_INTEGER_REVERSED set gives 2, which write turns into
						// MQENC_REVERSED.
						if ((t_encoding & MQConstants.MQENC_INTEGER_NORMAL) != 0)
							t_newByteOrder = 3;
						else if ((t_encoding & MQConstants.MQENC_INTEGER_REVERSED) != 0)
							t_newByteOrder = 2;
						else
							t_newByteOrder = t_byteOrder;

						t_messages[i].m_byteOrder = t_newByteOrder;
					} // if message need to replace the entire payload
					else if (t_messages[i].m_kxyType.equals("STANDALONE")) {
						// Hide the standalone record
						t_standalone = t_messages[i].m_mdrMessage;

						// A standalone record is swapped for its view while it is sent and put
						// back afterwards.
						t_messages[i].m_mdrMessage = kxyMessage.getStandalone(t_standalone);
					} // if a standalone record
					else if (t_messages[i].m_kxyType.equals("RAW_TEXT"))
						if (t_messages[i].m_CCSID != 0
								&& kxyServer.m_ccsid.contains("" + t_messages[i].m_CCSID) == false)
							// Kill the MDR since the contents is possibly
							// moved
							t_messages[i].m_mdrMessage = kxyXML.createXml("A");

					// Messages in a group or segmented are forwarded as a whole
					if (((kxyMQSeriesMessage) t_messages[i]).m_mqMessage != null && m_logical
							&& ((((kxyMQSeriesMessage) t_messages[i]).m_mqMessage.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0
							|| (((kxyMQSeriesMessage) t_messages[i]).m_mqMessage.messageFlags & MQC.MQMF_SEGMENT) != 0
							|| ((kxyMQSeriesMessage) t_messages[i]).hasGroup())) {

						// Grouped messages move as a whole, and the count added is the number of
						// buffered members refreshed.
						t_msgCount += forwardGroup((kxyMQSeriesMessage) t_messages[i], t_remoteQueue, t_local);

						if (t_resubmit) {
							if (m_transaction)
								m_forwardQueues.add(t_remoteQueue);
							else
								t_remoteQueue.close();
						} // if DLQ resubmit
					} // if is part of group
					else {
						// The remote id and peek position are saved because write can replace
						// them; both are restored afterwards.
						String t_id = t_messages[i].m_remoteId;

						int t_peeked = t_messages[i].m_peeked;

						// Load the entire message unless the dead letter
						// is being stripped
						if (t_strip == false)
							t_messages[i].entireMessage(this);

						// Under a transaction the source is removed before the put, with both in
						// one unit of work; without a transaction it is removed only after the put
						// has succeeded.
						if (m_transaction)
							read((kxyMQSeriesMessage) t_messages[i], m_transaction);

						// For a local forward m_isForward is false, so write refreshes the message
						// and adds it to the target object's buffer; otherwise the message is left
						// out of that buffer.
						t_messages[i].m_isForward = t_local ? false : true;

						t_remoteQueue.write((kxyMQSeriesMessage) t_messages[i], m_transaction, m_queue);

						t_messages[i].m_isForward = false;

						t_messages[i].m_remoteId = t_id;

						t_messages[i].m_peeked = t_peeked;

						if (m_transaction == false)
							read((kxyMQSeriesMessage) t_messages[i], m_transaction);

						if (t_strip) {
							// Restore the dead letter structure from the nested data
							t_mdr.getField("MessageData").set(t_data);

							// Place it back into the message
							t_messages[i].m_mdrMessage = t_mdr;

							t_messages[i].m_format = t_format;

							t_messages[i].m_CCSID = t_ccsid;

							t_messages[i].m_byteOrder = t_byteOrder;

							t_messages[i].m_isReplace = false;
						} // if replacing the message
						else if (t_messages[i].m_kxyType.equals("STANDALONE"))
							// Expose the standalone record
							t_messages[i].m_mdrMessage = t_standalone;
						else if (t_messages[i].m_kxyType.equals("RAW_TEXT")) {
							// Reset the mdr message to force reconstitution from
							// buffer
							if (t_messages[i].m_CCSID != 0
									&& kxyServer.m_ccsid.contains("" + t_messages[i].m_CCSID) == false)
								t_messages[i].m_mdrMessage = null;
						} // if moving an entire raw text buffer

						// Set the message flag indicating the message
						// must be updated following the forward if
						// it is to avoid messages with the same content
						// to be forwarded over again
						if (t_local)
							t_messages[i].m_pendingStatus = "UPD";

						t_messages[i].m_pendingFlag = "1";

						if (t_resubmit) {
							if (m_transaction)
								m_forwardQueues.add(t_remoteQueue);
							else
								t_remoteQueue.close();
						} // if DLQ resubmit

						t_msgCount++;
					} // normal message need to be forwarded
				} // if this is an active message
			} // for

			// Every message of the request is marked pending, whether it moved or not.
			for (int i = 0; i < t_messages.length; i++)
				t_messages[i].m_pendingFlag = "1";

			if (t_resubmit == false)
				if (m_transaction)
					m_forwardQueues.add(t_remoteQueue);
				else
					t_remoteQueue.close();
		} catch (Throwable t) {
			// If an exception was thrown mark the messages
			// already forwarded as pending
			if (t_messages != null)
				for (int j = 0; j < t_msgCount; j++)
					t_messages[j].m_pendingFlag = "1";

			kxyException t_ex = kxyException.fill(t);

			t_ex.m_partialCompletion = "" + t_msgCount;

			try {
				// Closing the target is attempted, and any error there is only traced, so the
				// original exception is the one thrown.
				t_remoteQueue.close();
			} catch (Throwable t1) {
				kxyException.trace(t1);
			} // try

			throw t_ex;
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("forward", t_msgCount);

		return t_msgCount;
	} // forward

	/**
	 * Replaces a message's content on the queue and returns the number of queue messages
	 * rewritten. A message marked DEL is refused, and grouped or segmented messages go to
	 * updateGroup. Without a transaction the new copy is put first and the old message removed
	 * after it. Under a transaction, and only for a message whose status is a single space, the
	 * data is captured, the old message removed and the new one put. Any other status gives
	 * KXY_ERR_OPERATION.
	 */
	public int update(kxyMessage p_message) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("update");

		kxyMQSeriesMessage t_message = (kxyMQSeriesMessage) p_message;

		MQMD t_mqmd = t_message.m_mqMessage;

		String t_id = t_message.m_remoteId;

		int t_returnCode = 0;

		int t_count;

		byte[] t_messageId;

		// The group id is captured before write changes the descriptor, so the old message can be
		// found afterwards.
		byte[] t_groupId = t_mqmd.groupId;

		try {
			if (t_message.m_pendingStatus.equalsIgnoreCase("DEL"))
				throw kxyException.format("KXY_ERR_DEL");

			// If the message being update is a group then treat is separately
			if (t_mqmd != null && m_logical && ((t_mqmd.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0 || (t_mqmd.messageFlags & MQC.MQMF_SEGMENT) != 0))
				t_count = updateGroup(t_message);
			else {
				if (m_transaction == false) {
					// Moves the cursor to this message before the copy is written.
					setCursorPosition(p_message);

					// Save the message identifier to set it back
					// afterwards since the application may not set it
					t_messageId = t_message.m_mqMessage.messageId;

					// The new copy gets its own identifier, so that the read below finds the old one
					t_message.m_mqMessage.messageId = MQC.MQMI_NONE;

					// Insert the message
					write(t_message);

					// The remote id is put back after write.
					t_message.m_remoteId = t_id;

					// The previous identifiers are set manually
					// to avoid deleting the current added message
					byte[] t_newGroupId = t_message.m_mqMessage.groupId;

					byte[] t_newMessageId = t_message.m_mqMessage.messageId;

					// The old identifiers go back in just for the delete, so read removes the
					// original and not the copy that was just put.
					t_message.m_mqMessage.messageId = t_messageId;

					t_message.m_mqMessage.groupId = t_groupId;

					// Delete message on cursor
					read(t_message, m_transaction);

					// Reset the group and message identifiers to the new ones
					t_message.m_mqMessage.groupId = t_newGroupId;

					t_message.m_mqMessage.messageId = t_newMessageId;

					setUpdateStatus(p_message);
				} // if transaction is not in use
				else if (t_message.m_pendingStatus.equals(" ")) {
					setCursorPosition(p_message);

					// Force retrieving the data
					t_message.m_writeData = t_message.getMessageData(this);

					// Delete message on cursor
					read(t_message, m_transaction);

					// Insert the message
					write(t_message);

					t_message.m_writeData = null;

					t_message.m_remoteId = t_id;

					setUpdateStatus(p_message);
				} else
					throw kxyException.format("KXY_ERR_OPERATION");

				t_count = 1;
			} // else
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("update", t_count);

		return t_count;
	} // update

	// Method: updateGroup
	// Description: Replace a group of messages. The get with replace is not
	// allowed so each message of the group is removed and then written back
	// to the queue
	public int updateGroup(kxyMQSeriesMessage p_message) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("updateGroup");

		int t_total = 0;

		MQMD t_mqmd = p_message.m_mqMessage;

		try {
			// Retrieve the data to be written
			byte[] t_buffer = p_message.getMessageData(this);

			if (t_buffer == null || t_buffer.length == 0)
				throw kxyException.format("RC2253");

			// Complete-message gets are used only when assembling and this message is a segment.
			boolean t_assemble = m_assemble && (t_mqmd.messageFlags & MQC.MQMF_SEGMENT) != 0 ? true
					: false;

			boolean t_inGroup = (t_mqmd.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0 ? true
					: false;

			MQGetMessageOptions t_gmo = new MQGetMessageOptions();

			t_gmo.options |= MQC.MQGMO_ALL_SEGMENTS_AVAILABLE | MQC.MQGMO_ALL_MSGS_AVAILABLE
					| MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_WAIT;

			if (t_assemble)
				t_gmo.options |= MQC.MQGMO_COMPLETE_MSG;

			t_gmo.matchOptions = MQC.MQMO_MATCH_GROUP_ID;

			MQPutMessageOptions t_pmo = new MQPutMessageOptions();

			// Puts use logical order unless an assembled segmented message is being written.
			if (t_inGroup || t_assemble == false)
				t_pmo.options |= MQC.MQPMO_LOGICAL_ORDER;

			setContext(t_pmo, m_queue);

			if (m_transaction) {
				t_gmo.options |= ((Integer) m_getOptions.get("syncPoint")).intValue();

				t_pmo.options |= ((Integer) m_putOptions.get("syncPoint")).intValue();
			} // if in update mode

			try {
				for (;;) {
					// Get the next message of the group
					MQMessage t_message = new MQMessage();

					// A new MQMessage per get needs the group id set every time.
					t_message.groupId = t_mqmd.groupId;

					m_queue.get(t_message, t_gmo);

					// The buffered entry is looked up before the identifiers are cleared, because
					// the match uses group id, sequence number and offset.
					kxyMQSeriesMessage t_oldMessage = getSegment(t_message);

					if (kxyServer.m_audit) {
						Hashtable t_auditParms = new Hashtable();

						t_auditParms.put("UID", m_backend.m_session.m_uid);

						t_auditParms.put("Command", "DELETE");

						t_auditParms.put("QM", m_backend.m_name);

						t_auditParms.put("Q", m_name);

						t_auditParms.put("MsgId", kxyEdit.toHexa(t_message.messageId));

						t_auditParms.put("CorrelId",
								kxyEdit.toHexa(t_message.correlationId));

						if (kxyServer.m_auditVerbose)
							t_auditParms.put("MQMSG", t_message);

						kxyServer.logAudit(t_auditParms);
					} // if auditing

					// The offset is kept for the edited-member test below.
					int t_offset = t_message.offset;

					// Reset the identifiers before writing the message back
					t_message.offset = 0;

					// The identifiers are cleared so that the put creates new ones.
					t_message.groupId = MQC.MQGI_NONE;

					t_message.messageId = MQC.MQMI_NONE;

					t_message.correlationId = MQC.MQCI_NONE;

					// Insert the data into the message
					if (t_message.messageSequenceNumber == t_mqmd.messageSequenceNumber
							&& t_offset == t_mqmd.offset) {
						t_message.clearMessage();

						t_message.messageSequenceNumber = 1;

						int t_flag = t_message.messageFlags;

						p_message.write(t_message, this);

						t_message.messageFlags = t_flag;
					} // if this is the segment

					if (t_message.userId == null
							|| t_message.userId.trim().equals(""))
						t_message.userId = m_backend.m_session.m_uid;

					m_queue.put(t_message, t_pmo);

					if (kxyServer.m_audit) {
						Hashtable t_auditParms = new Hashtable();

						t_auditParms.put("UID", m_backend.m_session.m_uid);

						t_auditParms.put("Command", "CREATE");

						t_auditParms.put("QM", m_backend.m_name);

						t_auditParms.put("Q", m_name);

						t_auditParms.put("MsgId", kxyEdit.toHexa(t_message.messageId));

						t_auditParms.put("CorrelId",
								kxyEdit.toHexa(t_message.correlationId));

						if (kxyServer.m_auditVerbose)
							t_auditParms.put("MQMSG", t_message);

						kxyServer.logAudit(t_auditParms);
					} // if auditing

					// The buffered entry is refreshed from the queue and keeps its remote id and
					// peek position.
					if (t_oldMessage != null) {
						// Force refresh of the location coordinates before
						// fetching all the segments from the queue and since
						// those are removed this is not an issue to set the
						// pointer on the cursor
						String t_id = t_oldMessage.m_remoteId;

						int t_peeked = t_oldMessage.m_peeked;

						t_oldMessage.fromQueue(this);

						t_oldMessage.m_remoteId = t_id;

						t_oldMessage.m_peeked = t_peeked;

						t_total++;
					} // if message was determined
				} // infinite get loop
			} catch (MQException e) {
				// No message available means every member has been rewritten.
				if (e.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE) {
					throw kxyException.fill(e);
				}

				updateGroupStatus(kxyEdit.toHexa(p_message.m_mqMessage.groupId),
						"UPD");
			} // try
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("updateGroup", t_total);

		return t_total;
	} // updateGroup

	// Method: forwardGroup
	// Description: Move all the messages of the group/segments over to
	// the target queue
	public int forwardGroup(kxyMQSeriesMessage p_message,
			kxyMQSeriesQueue p_toQueue, boolean p_updateFlag)
			throws kxyException {

		if (m_Ras1.isOn())
			m_Ras1.Entry("forwardGroup");

		int t_total = 0;

		MQMD t_mqmd = p_message.m_mqMessage;

		try {
			boolean t_assemble = m_assemble && (t_mqmd.messageFlags & MQC.MQMF_SEGMENT) != 0 ? true
					: false;

			boolean t_inGroup = (t_mqmd.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0 ? true
					: false;

			MQGetMessageOptions t_gmo = new MQGetMessageOptions();

			t_gmo.options |= MQC.MQGMO_ALL_SEGMENTS_AVAILABLE | MQC.MQGMO_ALL_MSGS_AVAILABLE
					| MQC.MQGMO_LOGICAL_ORDER | MQC.MQGMO_WAIT;

			if (t_assemble)
				t_gmo.options |= MQC.MQGMO_COMPLETE_MSG;

			t_gmo.matchOptions = MQC.MQMO_MATCH_GROUP_ID;

			MQPutMessageOptions t_pmo = new MQPutMessageOptions();

			if (t_inGroup || t_assemble == false)
				t_pmo.options |= MQC.MQPMO_LOGICAL_ORDER;

			// The context reference is the target queue's handle.
			setContext(t_pmo, p_toQueue.m_queue);

			if (m_transaction) {
				t_gmo.options |= ((Integer) m_getOptions.get("syncPoint")).intValue();

				t_pmo.options |= ((Integer) m_putOptions.get("syncPoint")).intValue();
			} // if in update mode

			try {
				for (;;) {
					// Get the next message of the group
					MQMessage t_message = new MQMessage();

					// A new MQMessage per get needs the group id set every time.
					t_message.groupId = t_mqmd.groupId;

					m_queue.get(t_message, t_gmo);

					kxyMQSeriesMessage t_oldMessage = getSegment(t_message);

					if (kxyServer.m_audit) {
						Hashtable t_auditParms = new Hashtable();

						t_auditParms.put("UID", m_backend.m_session.m_uid);

						t_auditParms.put("Command", "DELETE");

						t_auditParms.put("QM", m_backend.m_name);

						t_auditParms.put("Q", m_name);

						t_auditParms.put("MsgId", kxyEdit.toHexa(t_message.messageId));

						t_auditParms.put("CorrelId",
								kxyEdit.toHexa(t_message.correlationId));

						if (kxyServer.m_auditVerbose)
							t_auditParms.put("MQMSG", t_message);

						kxyServer.logAudit(t_auditParms);
					} // if auditing

					// The offset is kept for the edited-member test below, before the identifiers
					// are reset.
					int t_offset = t_message.offset;

					// Reset the identifiers since they
					// need to be recreated for the target queue
					t_message.offset = 0;

					t_message.groupId = MQC.MQGI_NONE;

					t_message.messageId = MQC.MQMI_NONE;

					t_message.correlationId = MQC.MQCI_NONE;

					// Insert the data into the message
					if (t_message.messageSequenceNumber == t_mqmd.messageSequenceNumber
							&& t_offset == t_mqmd.offset
							&& t_mqmd.messageFlags != MQC.MQMF_SEGMENTATION_ALLOWED) {
						// entireMessage loads the full data before write copies it into this
						// member.
						t_message.clearMessage();

						t_message.messageSequenceNumber = 1;

						int t_flag = t_message.messageFlags;

						p_message.entireMessage(this);

						p_message.write(t_message, this);

						t_message.messageFlags = t_flag;
					} // if this is the segment

					if (t_message.userId == null
							|| t_message.userId.trim().equals(""))
						t_message.userId = m_backend.m_session.m_uid;

					// The put goes to the target handle; the get above took the member from this
					// queue.
					p_toQueue.m_queue.put(t_message, t_pmo);

					if (kxyServer.m_audit) {
						Hashtable t_auditParms = new Hashtable();

						t_auditParms.put("UID", m_backend.m_session.m_uid);

						t_auditParms.put("Command", "CREATE");

						t_auditParms.put("QM", p_toQueue.m_backend.m_name);

						t_auditParms.put("Q", p_toQueue.m_name);

						t_auditParms.put("MsgId", kxyEdit.toHexa(t_message.messageId));

						t_auditParms.put("CorrelId",
								kxyEdit.toHexa(t_message.correlationId));

						if (kxyServer.m_auditVerbose)
							t_auditParms.put("MQMSG", t_message);

						kxyServer.logAudit(t_auditParms);
					} // if auditing

					if (t_oldMessage != null) {
						// Force refresh of the location coordinates before
						// fetching all the segments from the queue and since
						// those are removed this is not an issue to set the
						// pointer on the cursor
						String t_id = t_oldMessage.m_remoteId;

						// Refreshed from this queue, keeping its remote id; unlike updateGroup,
						// the peek position is not kept.
						t_oldMessage.fromQueue(this);

						t_oldMessage.m_remoteId = t_id;

						t_total++;
					} // if message was determined
				} // infinite get loop
			} catch (MQException e) {
				if (e.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE) {
					throw kxyException.fill(e);
				}

				updateGroupStatus(kxyEdit.toHexa(p_message.m_mqMessage.groupId),
						p_updateFlag ? "UPD" : "DEL");
			} // try
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("forwardGroup", t_total);

		return t_total;
	} // forwardGroup

	/**
	 * Builds a message from the parsed XML parameters using this queue's MDR and the given
	 * backend.
	 */
	public kxyMessage decodeXML(Vector p_parms, kxyRPCBackend p_backend)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("decodeXML");

		kxyMessage t_message;

		try {
			t_message = kxyMQSeriesMessage.decodeXML(p_parms, m_MDR,
					p_backend, this);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("decodeXML", t_message);

		return t_message;
	} // decodeXML

	/**
	 * Lists descriptor fields as strings, leaving out those at their default value, so the table
	 * stays short. Identifiers and the accounting token are given in hex, and the put time is
	 * formatted. The flags also yield Segment and Group entries valued last or next. version is
	 * always present, and a null message gives an empty table.
	 */
	public static Hashtable getControls(MQMessage p_message) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getControls(MQMessage)");

		Hashtable t_table = new Hashtable();

		try {
			if (p_message != null) {
				if (p_message.report != 0)
					t_table.put("report", "" + p_message.report);

				if (p_message.messageType != MQC.MQMT_DATAGRAM)
					t_table.put("messageType", "" + p_message.messageType);

				if (p_message.expiry != MQC.MQEI_UNLIMITED)
					t_table.put("expiry", "" + p_message.expiry);

				if (p_message.feedback != 0)
					t_table.put("feedback", "" + p_message.feedback);

				if (p_message.encoding != MQC.MQENC_NATIVE)
					t_table.put("encoding", "" + p_message.encoding);

				if (p_message.characterSet != MQC.MQCCSI_Q_MGR)
					t_table.put("characterSet", "" + p_message.characterSet);

				// A format of eight spaces counts as empty.
				if (p_message.format != null && p_message.format.equals("        ") == false)
					t_table.put("format", p_message.format);

				if (p_message.priority != MQC.MQPRI_PRIORITY_AS_Q_DEF)
					t_table.put("priority", "" + p_message.priority);

				if (p_message.persistence != MQC.MQPER_PERSISTENCE_AS_Q_DEF)
					t_table.put("persistence", "" + p_message.persistence);

				if (p_message.backoutCount != 0)
					t_table.put("backoutCount", "" + p_message.backoutCount);

				if (p_message.replyToQueueName != null && p_message.replyToQueueName.equals("") == false)
					t_table.put("replyToQueueName", p_message.replyToQueueName);

				if (p_message.replyToQueueManagerName != null
						&& p_message.replyToQueueManagerName
								.equals("") == false)
					t_table.put("replyToQueueManagerName", p_message.replyToQueueManagerName);

				if (p_message.userId != null && p_message.userId.equals("") == false)
					t_table.put("userId", p_message.userId);

				if (p_message.applicationIdData != null && p_message.applicationIdData.equals("") == false)
					t_table.put("applicationIdData", p_message.applicationIdData);

				if (p_message.putApplicationType != 0)
					t_table.put("putApplicationType", "" + p_message.putApplicationType);

				if (p_message.putApplicationName != null && p_message.putApplicationName.equals("") == false)
					t_table.put("putApplicationName", p_message.putApplicationName);

				if (p_message.applicationOriginData != null && p_message.applicationOriginData.equals("") == false)
					t_table.put("applicationOriginData", p_message.applicationOriginData);

				if (p_message.messageSequenceNumber != 1)
					t_table.put("messageSequenceNumber", "" + p_message.messageSequenceNumber);

				if (p_message.offset != 0)
					t_table.put("offset", "" + p_message.offset);

				if (p_message.messageFlags != 0) {
					t_table.put("messageFlags", "" + p_message.messageFlags);

					// Last is checked first, so a message with both bits set shows last.
					if ((p_message.messageFlags & MQC.MQMF_LAST_SEGMENT) != 0)
						t_table.put("Segment", "last");
					else if ((p_message.messageFlags & MQC.MQMF_SEGMENT) != 0)
						t_table.put("Segment", "next");

					if ((p_message.messageFlags & MQC.MQMF_LAST_MSG_IN_GROUP) != 0)
						t_table.put("Group", "last");
					else if ((p_message.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0)
						t_table.put("Group", "next");
				}

				if (p_message.originalLength != MQC.MQOL_UNDEFINED)
					t_table.put("originalLength", "" + p_message.originalLength);

				// Identifiers equal to their none value are left out.
				if (p_message.messageId != null && bytesEqual(p_message.messageId, MQC.MQMI_NONE) == false)
					t_table.put("messageId", kxyEdit.toHexa(p_message.messageId));

				if (p_message.correlationId != null && bytesEqual(p_message.correlationId, MQC.MQCI_NONE) == false)
					t_table.put("correlationId", kxyEdit.toHexa(p_message.correlationId));

				if (p_message.groupId != null && bytesEqual(p_message.groupId, MQC.MQGI_NONE) == false)
					t_table.put("groupId", kxyEdit.toHexa(p_message.groupId));

				if (p_message.accountingToken != null && bytesEqual(p_message.accountingToken, MQC.MQACT_NONE) == false)
					t_table.put("accountingToken", kxyEdit.toHexa(p_message.accountingToken));

				if (p_message.putDateTime != null )
					t_table.put("putDateTime", getPutDateTime(p_message.putDateTime));

				t_table.put("version", "" + p_message.getVersion());
			} // If message is not null
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getControls(MQMessage)", t_table);

		return t_table;
	} // getControls

	/**
	 * Captures every descriptor field for a file record. Numbers become decimal strings, while
	 * identifiers, the token and the put time stay raw objects that setHeader restores. A null
	 * message gives an empty table.
	 */
	public static Hashtable getHeader(MQMessage p_message) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getHeader");

		Hashtable t_table = new Hashtable();

		try {
			if (p_message != null) {
				t_table
						.put("report", "" + p_message.report);

				t_table.put("messageType",
						"" + p_message.messageType);

				t_table.put("expiry", "" + p_message.expiry);

				t_table.put("feedback", "" + p_message.feedback);

				t_table.put("encoding", "" + p_message.encoding);

				t_table.put("characterSet",
						"" + p_message.characterSet);

				t_table.put("format", p_message.format);

				t_table.put("priority", "" + p_message.priority);

				t_table.put("persistence",
						"" + p_message.persistence);

				t_table.put("backoutCount",
						"" + p_message.backoutCount);

				t_table.put("replyToQueueName",
						p_message.replyToQueueName);

				t_table.put("replyToQueueManagerName",
						p_message.replyToQueueManagerName);

				t_table.put("userId",
						p_message.userId);

				t_table.put("applicationIdData",
						p_message.applicationIdData);

				t_table.put("putApplicationType",
						"" + p_message.putApplicationType);

				t_table.put("putApplicationName",
						p_message.putApplicationName);

				t_table.put("applicationOriginData",
						p_message.applicationOriginData);

				t_table.put("messageSequenceNumber",
						"" + p_message.messageSequenceNumber);

				t_table.put("offset", "" + p_message.offset);

				t_table.put("messageFlags",
						"" + p_message.messageFlags);

				t_table.put("messageId", p_message.messageId);

				t_table.put("correlationId", p_message.correlationId);

				t_table.put("groupId", p_message.groupId);

				t_table.put("accountingToken", p_message.accountingToken);

				t_table.put("putDateTime", p_message.putDateTime);

				t_table.put("originalLength",
						"" + p_message.originalLength);

				t_table.put("version", ""
						+ p_message.getVersion());
			} // If message is not null
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getHeader", t_table);

		return t_table;
	} // getHeader

	/**
	 * Restores descriptor fields from a table made by getHeader, only those named in t_options, or
	 * all of them when it is null. Numeric fields are parsed, so a selected numeric key missing
	 * from the table fails the whole call; missing text and binary fields become null. Only
	 * originalLength may be missing or bad without failing.
	 */
	public static void setHeader(Hashtable p_table, MQMessage t_message,
			Vector t_options) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("setHeader");

		try {
			if (t_message != null) {
				if (t_options == null
						|| t_options.contains("report"))
					t_message.report = Integer.parseInt
					((String) p_table.get("report"));

				if (t_options == null
						|| t_options.contains("messageType"))
					t_message.messageType = Integer.parseInt
					((String) p_table.get("messageType"));

				if (t_options == null
						|| t_options.contains("expiry"))
					t_message.expiry = Integer.parseInt
					((String) p_table.get("expiry"));

				if (t_options == null
						|| t_options.contains("feedback"))
					t_message.feedback = Integer.parseInt
					((String) p_table.get("feedback"));

				if (t_options == null
						|| t_options.contains("encoding"))
					t_message.encoding = Integer.parseInt((String) p_table.get("encoding"));

				if (t_options == null
						|| t_options.contains("characterSet"))
					t_message.characterSet = Integer.parseInt((String) p_table.get("characterSet"));

				if (t_options == null
						|| t_options.contains("format"))
					t_message.format = (String) p_table.get("format");

				if (t_options == null
						|| t_options.contains("priority"))
					t_message.priority = Integer.parseInt((String) p_table.get("priority"));

				if (t_options == null
						|| t_options.contains("persistence"))
					t_message.persistence = Integer.parseInt((String) p_table.get("persistence"));

				if (t_options == null
						|| t_options.contains("backoutCount"))
					t_message.backoutCount = Integer.parseInt((String) p_table.get("backoutCount"));

				if (t_options == null
						|| t_options.contains("replyToQueueName"))
					t_message.replyToQueueName = (String) p_table.get("replyToQueueName");

				if (t_options == null
						|| t_options.contains("replyToQueueManagerName"))
					t_message.replyToQueueManagerName = (String) p_table.get("replyToQueueManagerName");

				if (t_options == null
						|| t_options.contains("userId"))
					t_message.userId = (String) p_table.get("userId");

				if (t_options == null
						|| t_options.contains("applicationIdData"))
					t_message.applicationIdData = (String) p_table.get("applicationIdData");

				if (t_options == null
						|| t_options.contains("putApplicationType"))
					t_message.putApplicationType =
					Integer.parseInt((String) p_table.get("putApplicationType"));

				if (t_options == null
						|| t_options.contains("putApplicationName"))
					t_message.putApplicationName = (String) p_table.get("putApplicationName");

				if (t_options == null
						|| t_options.contains("applicationOriginData"))
					t_message.applicationOriginData =
					(String) p_table.get("applicationOriginData");

				if (t_options == null
						|| t_options.contains("messageSequenceNumber"))
					t_message.messageSequenceNumber =
					Integer.parseInt((String) p_table.get("messageSequenceNumber"));

				if (t_options == null
						|| t_options.contains("offset"))
					t_message.offset = Integer.parseInt((String) p_table.get("offset"));

				if (t_options == null
						|| t_options.contains("messageFlags"))
					t_message.messageFlags = Integer.parseInt((String) p_table.get("messageFlags"));

				if (t_options == null
						|| t_options.contains("messageId"))
					t_message.messageId = (byte[]) p_table.get("messageId");

				if (t_options == null
						|| t_options.contains("correlationId"))
					t_message.correlationId = (byte[]) p_table.get("correlationId");

				if (t_options == null
						|| t_options.contains("groupId"))
					t_message.groupId = (byte[]) p_table.get("groupId");

				if (t_options == null
						|| t_options.contains("accountingToken"))
					t_message.accountingToken = (byte[]) p_table.get("accountingToken");

				if (t_options == null
						|| t_options.contains("putDateTime"))
					t_message.putDateTime = (GregorianCalendar) p_table.get("putDateTime");

				if (t_options == null
						|| t_options.contains("version"))
					t_message.setVersion(Integer.parseInt((String) p_table.get("version")));

				if (t_options == null
						|| t_options.contains("originalLength"))
					// A missing or invalid original length is ignored
					try {
						t_message.originalLength =
						Integer.parseInt((String) p_table.get("originalLength"));
					} catch (Throwable t) {
					} // try
			} // If message is not null
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("setHeader");
	} // setHeader

	/**
	 * Lists the selected descriptor fields, or all of them when p_options is null, whatever their
	 * value: numbers as strings, identifiers and the token as hex, and the put time formatted.
	 * Unlike the one-argument version, default values are kept; the put time is listed only when
	 * it is set.
	 */
	public static Hashtable getControls(MQMessage p_message, Vector p_options)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getControls(MQMessage, Vector)");

		Hashtable t_table = new Hashtable();

		try {
			if (p_message != null) {
				if (p_options == null || p_options.contains("report"))
					t_table.put("report", "" + p_message.report);

				if (p_options == null || p_options.contains("messageType"))
					t_table.put("messageType", "" + p_message.messageType);

				if (p_options == null || p_options.contains("expiry"))
					t_table.put("expiry", "" + p_message.expiry);

				if (p_options == null || p_options.contains("feedback"))
					t_table.put("feedback", "" + p_message.feedback);

				if (p_options == null || p_options.contains("encoding"))
					t_table.put("encoding", "" + p_message.encoding);

				if (p_options == null || p_options.contains("characterSet"))
					t_table.put("characterSet",
							"" + p_message.characterSet);

				if (p_options == null || p_options.contains("format"))
					t_table.put("format", p_message.format);

				if (p_options == null || p_options.contains("priority"))
					t_table.put("priority", "" + p_message.priority);

				if (p_options == null || p_options.contains("persistence"))
					t_table.put("persistence", "" + p_message.persistence);

				if (p_options == null || p_options.contains("backoutCount"))
					t_table.put("backoutCount",
							"" + p_message.backoutCount);

				if (p_options == null || p_options.contains("replyToQueueName"))
					t_table.put("replyToQueueName",
							p_message.replyToQueueName);

				if (p_options == null
						|| p_options.contains("replyToQueueManagerName"))
					t_table.put("replyToQueueManagerName",
							p_message.replyToQueueManagerName);

				if (p_options == null || p_options.contains("userId"))
					t_table.put("userId", p_message.userId);

				if (p_options == null || p_options.contains("applicationIdData"))
					t_table.put("applicationIdData",
							p_message.applicationIdData);

				if (p_options == null || p_options.contains("putApplicationType"))
					t_table.put("putApplicationType",
							"" + p_message.putApplicationType);

				if (p_options == null || p_options.contains("putApplicationName"))
					t_table.put("putApplicationName",
							p_message.putApplicationName);

				if (p_options == null
						|| p_options.contains("applicationOriginData"))
					t_table.put("applicationOriginData",
							p_message.applicationOriginData);

				if (p_options == null
						|| p_options.contains("messageSequenceNumber"))
					t_table.put("messageSequenceNumber",
							"" + p_message.messageSequenceNumber);

				if (p_options == null || p_options.contains("offset"))
					t_table.put("offset", "" + p_message.offset);

				if (p_options == null || p_options.contains("messageFlags")) {
					t_table.put("messageFlags", "" + p_message.messageFlags);

					if ((p_message.messageFlags & MQC.MQMF_LAST_SEGMENT) != 0)
						t_table.put("Segment", "last");
					else if ((p_message.messageFlags & MQC.MQMF_SEGMENT) != 0)
						t_table.put("Segment", "next");

					if ((p_message.messageFlags & MQC.MQMF_LAST_MSG_IN_GROUP) != 0)
						t_table.put("Group", "last");
					else if ((p_message.messageFlags & MQC.MQMF_MSG_IN_GROUP) != 0)
						t_table.put("Group", "next");
				} // if messageFlags is selected

				if (p_options == null || p_options.contains("originalLength"))
					t_table.put("originalLength",
							"" + p_message.originalLength);

				if (p_options == null || p_options.contains("messageId"))
					t_table.put("messageId", kxyEdit.toHexa(p_message.messageId));

				if (p_options == null || p_options.contains("correlationId"))
					t_table.put("correlationId", kxyEdit.toHexa(p_message.correlationId));

				if (p_options == null || p_options.contains("groupId"))
					t_table.put("groupId", kxyEdit.toHexa(p_message.groupId));

				if (p_options == null || p_options.contains("accountingToken"))
					t_table.put("accountingToken", kxyEdit.toHexa(p_message.accountingToken));

				if (p_message.putDateTime != null && (p_options == null || p_options.contains("putDateTime")) )
					t_table.put("putDateTime", getPutDateTime(p_message.putDateTime));

				if (p_options == null || p_options.contains("version"))
					t_table.put("version", "" + p_message.getVersion());
			} // If message is not null
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getControls(MQMessage, Vector)", t_table);

		return t_table;
	} // getControls

	/**
	 * Encodes Value in the given CCSID and returns its bytes as hex. CCSID and Value are both
	 * required, and a missing one gives KXY_ERR_OPTION. Example: three characters in a single-byte
	 * CCSID give six hex digits.
	 */
	public static String getHexaValue(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getHexaValue");

		String t_value;

		try {
			String t_item;

			if ((t_item = (String) p_parms.get("CCSID")) == null)
				throw kxyException.format("KXY_ERR_OPTION", "CCSID");
			int t_ccsid = Integer.parseInt(t_item);

			if ((t_item = (String) p_parms.get("Value")) == null)
				throw kxyException.format("KXY_ERR_OPTION", "Value");

			MQMessage t_message = new MQMessage();

			t_message.characterSet = t_ccsid;

			t_message.writeString(t_item);

			// Determine the length of the buffer and retrieve
			// all other data
			int t_length;

			// After writing, the data offset equals the number of bytes written.
			t_length = t_message.getDataOffset();

			t_message.seek(0);

			byte[] t_bytes = new byte[t_length];

			t_message.readFully(t_bytes);

			t_value = kxyEdit.toHexa(t_bytes);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitString("getHexaValue", t_value);

		return t_value;
	} // getHexaValue

	/**
	 * Turns the hex Value into text in the given CCSID and sets Type to Text. It returns the hex
	 * unchanged with Type Hexa when the bytes cannot be decoded or the text cannot be placed in an
	 * XML response. Both parameters are required.
	 */
	public static String getTextValue(Hashtable p_parms) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getTextValue");

		int t_ccsid;

		String t_item;

		String t_value;

		try {
			if ((t_item = (String) p_parms.get("CCSID")) == null)
				throw kxyException.format("KXY_ERR_OPTION", "CCSID");
			t_ccsid = Integer.parseInt(t_item);

			if ((t_item = (String) p_parms.get("Value")) == null)
				throw kxyException.format("KXY_ERR_OPTION", "Value");

			byte[] t_bytes = kxyEdit.fromHexa(t_item);

			MQMessage t_message = new MQMessage();

			t_message.characterSet = t_ccsid;

			t_message.write(t_bytes);

			t_message.seek(0);

			int t_size = t_bytes.length;

			try {
				t_value = readString(t_message, t_size);

				p_parms.put("Type", "Text");

				try {
					// This test checks that the decoded text can be set as a response value.
					KxmField t_XML = kxyXML.createXml("Response");

					t_XML.getField("Value").set(t_value);
				} catch (Throwable e) {
					// KXM did not allow bytes that were non-parsable
					// Revert to hexadecimal representation
					t_value = t_item;

					p_parms.put("Type", "Hexa");
				} // try
			} catch (Throwable t1) {
				// The bytes could not be read as text
				// Revert to hexadecimal representation
				kxyException.trace(t1);

				t_value = t_item;

				p_parms.put("Type", "Hexa");
			} // try
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitString("getTextValue", t_value);

		return t_value;
	} // getTextValue

	/**
	 * Decodes the bytes in the given CCSID; unlike the table form, a failure is thrown.
	 */
	public static String getTextValue(byte[] p_bytes, int p_ccsid) throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getTextValue");

		String t_value;

		try {
			// Decode the bytes with the given ccsid
			MQMessage t_message = new MQMessage();

			t_message.characterSet = p_ccsid;

			t_message.write(p_bytes);

			t_message.seek(0);

			t_value = readString(t_message, p_bytes.length);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitString("getTextValue", t_value);

		return t_value;
	} // getTextValue

	// Method: readString
	// Description: Read the specified number of bytes
	// from the message and return the string equivalent
	public static String readString(MQMessage p_message, int p_size) throws kxyException {
		String t_value;

		if (m_Ras1.isOn())
			m_Ras1.Entry("readString");

		try {
			if (kxyServer.m_ccsid.contains("" + p_message.characterSet)) {
				StringBuffer t_buffer;

				t_buffer = new StringBuffer(p_size);

				int t_offset = p_message.getDataOffset();

				int t_length = p_size;

				int t_limit = t_offset + p_size;

				while (p_message.getDataOffset() < t_limit)
					try {
						String t_string = p_message.readString(t_length);

						// A character cut at the end is read as one more, without moving on
						if (p_message.getDataOffset() > t_limit || p_message.getDataOffset() == t_offset)
							throw new EOFException();

						t_buffer.append(t_string);

						t_offset = p_message.getDataOffset();
					} catch (java.io.EOFException e) {
						// Retry from the last position with a smaller chunk
						p_message.seek(t_offset);

						if (t_length > 1) {
							t_length = t_length / 2;

							if (t_length > t_limit - t_offset)
								t_length = t_limit - t_offset;
						} // If not in UTF8
						else
							throw e;
					} catch (Throwable t) {
						throw kxyException.fill(t);
					} // try

				t_value = t_buffer.substring(0);
			} else
				t_value = p_message.readString(p_size);
		} catch (Throwable t) {
			kxyException.trace(t);

			throw kxyException.fill(t);
		} // try
		if (m_Ras1.isOn())
			m_Ras1.ExitString("readString", t_value);

		return t_value;
	} // readString

	// Method: readFullyString
	// Description: Read the data as a string in chunks, stopping at the
	// first part that cannot be decoded instead of failing
	public static String readFullyString(MQMessage p_message, int p_size)
			throws kxyException {
		String t_value;

		if (m_Ras1.isOn())
			m_Ras1.Entry("readFullyString");

		try {
			StringBuffer t_buffer;

			t_buffer = new StringBuffer(p_size);

			int t_offset = 0;

			int t_length = p_size;

			int t_limit = p_size;

			while (p_message.getDataOffset() < t_limit)
				try {
					String t_string = p_message.readString(t_length);

					if (p_message.getDataOffset() == t_offset)
						throw new EOFException();

					t_buffer.append(t_string);

					t_offset = p_message.getDataOffset();
				} catch (java.io.EOFException e) {
					p_message.seek(t_offset);

					if (t_length > 1) {
						t_length = t_length / 2;

						if (t_length > t_limit - t_offset)
							t_length = t_limit - t_offset;
					} // If not in UTF8
					else {
						if (kxyServer.m_trace)
							kxyServer.m_stderr.println("Read " + t_offset
									+ " characters, unread bytes: "
									+ (t_limit - t_offset));

						break; // do not throw the EOF to avoid stopping
					} // length is one
				} catch (Throwable t) {
					if (kxyServer.m_trace)
						kxyServer.m_stderr.println("Read " + t_offset
								+ " characters, unread bytes: "
								+ (t_limit - t_offset));

					break;
				} // try

			t_value = t_buffer.substring(0);
		} catch (Throwable t) {
			kxyException.trace(t);

			throw kxyException.fill(t);
		} // try
		if (m_Ras1.isOn())
			m_Ras1.ExitString("readFullyString", t_value);

		return t_value;
	} // readFullyString

	// Method: validateTextValue
	// Description: Determine whether the bytes form a UTF-8 string that can
	// be assigned to a response. Returns null otherwise so the hexadecimal
	// value can be used
	public static String validateTextValue(int p_ccsid, byte[] p_bytes)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("validateTextValue");

		String t_string;

		try {
			if (kxyServer.m_trace)
				kxyServer.m_stderr.println("Converting with Java to UTF-8");

			t_string = new String(p_bytes, "UTF-8");
			// The Java decoding may enlarge characters
			// and make it impossible to read back as a reported string
			if (t_string.getBytes("UTF-8").length != p_bytes.length) {
				// The string length is not the same so revert to the hexa
				if (kxyServer.m_trace)
					kxyServer.m_stderr.println("Failure due to length differences");

				t_string = null;
			} // if string has size differences

			if (t_string != null)
				try {
					// If string has no UTF-16 representation then revert to hexa
					KxmField t_XML = kxyXML.createXml("Response");

					t_XML.getField("Value").set(t_string);

					if (kxyServer.m_trace)
						kxyServer.m_stderr.println("Resulted string length: "
								+ t_string.length()
								+ ", resulted string: " + t_string);
				} catch (Throwable e) {
					if (kxyServer.m_trace)
						kxyServer.m_stderr
								.println("Failure due to kxm string assignment");

					// Revert to hexadecimal representation
					t_string = null;
				} // try
		} catch (Throwable t) {
			kxyException.trace(t);

			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitString("validateTextValue", t_string);

		return t_string;
	} // validateTextValue

	// Method: bytesEqual
	// Description: Compare the arrays of bytes to determine if they are equal
	// in length and value
	public static boolean bytesEqual(byte[] p_value1, byte[] p_value2) {
		if (m_Ras1.isOn())
			m_Ras1.Entry("bytesEqual");

		boolean t_equal = true;

		if (p_value1.length == p_value2.length) {
			for (int i = 0; i < p_value1.length; i++)
				if (p_value1[i] != p_value2[i]) {
					t_equal = false;

					break;
				} // if character do not matches
		} // if length is equal
		else
			t_equal = false;

		if (m_Ras1.isOn())
			m_Ras1.ExitBoolean("bytesEqual", t_equal);

		return t_equal;
	} // bytesEqual

	/**
	 * Returns one descriptor field as a string, or null for a null message, a null name or an
	 * unknown name. The message id, correlation id, group id and token are turned into strings
	 * with the platform charset, not hex as in getControls.
	 */
	public static String getControl(String p_name, MQMessage p_message)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getControl");

		String t_value = null;

		try {
			if (p_message != null && p_name != null) {
				if (p_name.equals("report"))
					t_value = "" + p_message.report;
				else if (p_name.equals("messageType"))
					t_value = "" + p_message.messageType;
				else if (p_name.equals("expiry"))
					t_value = "" + p_message.expiry;
				else if (p_name.equals("feedback"))
					t_value = "" + p_message.feedback;
				else if (p_name.equals("encoding"))
					t_value = "" + p_message.encoding;
				else if (p_name.equals("characterSet"))
					t_value = "" + p_message.characterSet;
				else if (p_name.equals("format"))
					t_value = p_message.format;
				else if (p_name.equals("priority"))
					t_value = "" + p_message.priority;
				else if (p_name.equals("persistence"))
					t_value = "" + p_message.persistence;
				else if (p_name.equals("messageId"))
					t_value = new String(p_message.messageId);
				else if (p_name.equals("correlationId"))
					t_value = new String(p_message.correlationId);
				else if (p_name.equals("backoutCount"))
					t_value = "" + p_message.backoutCount;
				else if (p_name.equals("replyToQueueName"))
					t_value = p_message.replyToQueueName;
				else if (p_name.equals("replyToQueueManagerName"))
					t_value = p_message.replyToQueueManagerName;
				else if (p_name.equals("userId"))
					t_value = p_message.userId;
				else if (p_name.equals("accountingToken"))
					t_value = new String(p_message.accountingToken);
				else if (p_name.equals("applicationIdData"))
					t_value = p_message.applicationIdData;
				else if (p_name.equals("putApplicationType"))
					t_value = "" + p_message.putApplicationType;
				else if (p_name.equals("putApplicationName"))
					t_value = p_message.putApplicationName;
				else if (p_name.equals("putDateTime"))
					t_value = getPutDateTime(p_message.putDateTime);
				else if (p_name.equals("applicationOriginData"))
					t_value = p_message.applicationOriginData;
				else if (p_name.equals("groupId"))
					t_value = new String(p_message.groupId);
				else if (p_name.equals("messageSequenceNumber"))
					t_value = "" + p_message.messageSequenceNumber;
				else if (p_name.equals("offset"))
					t_value = "" + p_message.offset;
				else if (p_name.equals("messageFlags"))
					t_value = "" + p_message.messageFlags;
				else if (p_name.equals("originalLength"))
					t_value = "" + p_message.originalLength;
				else if (p_name.equals("version"))
					t_value = "" + p_message.getVersion();
			} // If message is not null
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitString("getControl", t_value);

		return t_value;
	} // getControl

	/**
	 * Sets descriptor fields from a table of strings such as getControls makes. Numbers are
	 * parsed, and text is cut to the MQ field length. Identifiers and the token are cut to twice
	 * their byte length in hex before decoding, and the put time is parsed by
	 * getGregorianCalender. Group and Segment OR their bit into messageFlags as it stands when
	 * they are reached. Unknown keys are ignored. The first bad value throws KXY_ERR_HEADER_VALUE
	 * naming its key and value.
	 */
	public static void setControls(MQMessage p_message, Hashtable p_table)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("setControls");

		Enumeration t_enum;

		String t_key = "";

		try {
			for (t_enum = p_table.keys(); t_enum.hasMoreElements();) {
				t_key = (String) t_enum.nextElement();

				if (t_key.equals("report"))
					p_message.report =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("messageType"))
					p_message.messageType =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("expiry"))
					p_message.expiry =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("feedback"))
					p_message.feedback =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("encoding"))
					p_message.encoding =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("characterSet"))
					p_message.characterSet =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("format"))
					p_message.format =
							valueOf((String) p_table.get(t_key), MQC.MQ_FORMAT_LENGTH);
				else if (t_key.equals("priority"))
					p_message.priority =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("persistence"))
					p_message.persistence =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("messageId"))
					p_message.messageId =
							kxyEdit.fromHexa(valueOf((String) p_table.get(t_key), MQC.MQ_MSG_ID_LENGTH * 2));
				else if (t_key.equals("correlationId"))
					p_message.correlationId =
							kxyEdit.fromHexa(valueOf((String) p_table.get(t_key), MQC.MQ_CORREL_ID_LENGTH * 2));
				else if (t_key.equals("backoutCount"))
					p_message.backoutCount =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("replyToQueueName"))
					p_message.replyToQueueName =
							valueOf((String) p_table.get(t_key), MQC.MQ_Q_NAME_LENGTH);
				else if (t_key.equals("replyToQueueManagerName"))
					p_message.replyToQueueManagerName =
							valueOf((String) p_table.get(t_key), MQC.MQ_Q_MGR_NAME_LENGTH);
				else if (t_key.equals("userId"))
					p_message.userId =
							valueOf((String) p_table.get(t_key), MQC.MQ_USER_ID_LENGTH);
				else if (t_key.equals("accountingToken"))
					p_message.accountingToken =
							kxyEdit.fromHexa(valueOf((String) p_table.get(t_key), MQC.MQ_ACCOUNTING_TOKEN_LENGTH * 2));
				else if (t_key.equals("applicationIdData"))
					p_message.applicationIdData =
							valueOf((String) p_table.get(t_key), MQC.MQ_APPL_IDENTITY_DATA_LENGTH);
				else if (t_key.equals("putApplicationType"))
					p_message.putApplicationType =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("putApplicationName"))
					p_message.putApplicationName =
							valueOf((String) p_table.get(t_key), MQC.MQ_PUT_APPL_NAME_LENGTH);
				else if (t_key.equals("putDateTime"))
					p_message.putDateTime =
							getGregorianCalender((String) p_table.get(t_key));
				else if (t_key.equals("applicationOriginData"))
					p_message.applicationOriginData =
							valueOf((String) p_table.get(t_key), MQC.MQ_APPL_ORIGIN_DATA_LENGTH);
				else if (t_key.equals("groupId"))
					p_message.groupId =
							kxyEdit.fromHexa(valueOf((String) p_table.get(t_key), MQC.MQ_GROUP_ID_LENGTH * 2));
				else if (t_key.equals("messageSequenceNumber"))
					p_message.messageSequenceNumber =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("offset"))
					p_message.offset =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("messageFlags"))
					p_message.messageFlags =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("Group")) {
					if (((String) p_table.get(t_key)).equalsIgnoreCase("last"))
						p_message.messageFlags |=
								MQC.MQMF_LAST_MSG_IN_GROUP;
					else
						p_message.messageFlags |=
								MQC.MQMF_MSG_IN_GROUP;
				}
				else if (t_key.equals("Segment")) {
					if (((String) p_table.get(t_key)).equalsIgnoreCase("last"))
						p_message.messageFlags |= MQC.MQMF_LAST_SEGMENT;
					else
						p_message.messageFlags |= MQC.MQMF_SEGMENT;
				}
				else if (t_key.equals("originalLength"))
					p_message.originalLength =
							Integer.parseInt((String) p_table.get(t_key));
				else if (t_key.equals("version"))
					p_message.setVersion(Integer.parseInt(
							(String) p_table.get(t_key)));
			} // for
		} catch (Throwable t) {
			throw kxyException.format("KXY_ERR_HEADER_VALUE", t_key,
					(String) p_table.get(t_key)).set(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("setControls");
	} // setControls

	/**
	 * Formats the calendar as year/month/day hour:minute:second:millisecond. Month, day and time
	 * parts are padded to two digits, milliseconds to three, and the year is not padded. Example:
	 * month 3 gives 03, and milliseconds 7 and 42 give 007 and 042.
	 */
	public static String getPutDateTime(GregorianCalendar p_calendar)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getPutDateTime");

		String t_date = "";

		try {
			String t_value = "" + p_calendar.get(Calendar.YEAR) + "/";

			int t_data = p_calendar.get(Calendar.MONTH) + 1;

			if (t_data < 10)
				t_value += "0";

			t_value += t_data + "/";

			t_data = p_calendar.get(Calendar.DATE);

			if (t_data < 10)
				t_value += "0";

			t_value += t_data + " ";

			t_data = p_calendar.get(Calendar.HOUR_OF_DAY);

			if (t_data < 10)
				t_value += "0";

			t_value += t_data + ":";

			t_data = p_calendar.get(Calendar.MINUTE);

			if (t_data < 10)
				t_value += "0";

			t_value += t_data + ":";

			t_data = p_calendar.get(Calendar.SECOND);

			if (t_data < 10)
				t_value += "0";

			t_value += t_data + ":";

			t_data = p_calendar.get(Calendar.MILLISECOND);

			if (t_data < 10)
				t_value += "0";

			if (t_data < 100)
				t_value += "0";

			t_value += t_data;

			t_date = t_value;
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitString("getPutDateTime", t_date);

		return t_date;
	} // getPutDateTime

	/**
	 * Reads tokens split on space, slash and colon in the order year, month (made 0-based), day,
	 * hour, minute, second and millisecond, the format getPutDateTime writes. Missing trailing
	 * tokens keep the creation-time values; for example, three tokens set the date and keep the
	 * current time of day. The loop runs at most once.
	 */
	public static GregorianCalendar getGregorianCalender(String p_value)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getGregorianCalender");

		GregorianCalendar t_calendar = null;

		StringTokenizer t_tokens;

		try {
			t_calendar = new GregorianCalendar();

			for (t_tokens = new StringTokenizer(p_value, " /:");
					t_tokens.hasMoreTokens();) {
				if (t_tokens.hasMoreTokens())
					t_calendar.set(Calendar.YEAR,
							Integer.parseInt(t_tokens.nextToken()));

				if (t_tokens.hasMoreTokens())
					t_calendar.set(Calendar.MONTH,
							Integer.parseInt(t_tokens.nextToken()) - 1);

				if (t_tokens.hasMoreTokens())
					t_calendar.set(Calendar.DATE,
							Integer.parseInt(t_tokens.nextToken()));

				if (t_tokens.hasMoreTokens())
					t_calendar.set(Calendar.HOUR_OF_DAY,
							Integer.parseInt(t_tokens.nextToken()));

				if (t_tokens.hasMoreTokens())
					t_calendar.set(Calendar.MINUTE,
							Integer.parseInt(t_tokens.nextToken()));

				if (t_tokens.hasMoreTokens())
					t_calendar.set(Calendar.SECOND,
							Integer.parseInt(t_tokens.nextToken()));

				if (t_tokens.hasMoreTokens())
					t_calendar.set(Calendar.MILLISECOND,
							Integer.parseInt(t_tokens.nextToken()));

				break;
			} // for loop
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getGregorianCalender", t_calendar);

		return t_calendar;
	} // getGregorianCalender

	/**
	 * Fills the static name-to-constant tables once; later calls do nothing. read, write, load and
	 * the group methods look up syncPoint in them, and setContext looks up the context names, so
	 * init must run first.
	 */
	static public void init() {
		if (m_Ras1.isOn())
			m_Ras1.Entry("init");

		if (m_openOptions == null) {
			m_openOptions = new Hashtable();

			m_openOptions.put("browse", new Integer(MQC.MQOO_BROWSE));

			m_openOptions.put("get", new Integer(MQC.MQOO_INPUT_AS_Q_DEF));

			m_openOptions.put("getShared", new Integer(MQC.MQOO_INPUT_SHARED));

			m_openOptions.put("getExclusive", new Integer(
							MQC.MQOO_INPUT_EXCLUSIVE));

			m_openOptions.put("put", new Integer(MQC.MQOO_OUTPUT));

			m_openOptions.put("inquire", new Integer(MQC.MQOO_INQUIRE));

			m_openOptions.put("setAttributes", new Integer(MQC.MQOO_SET));

			m_openOptions.put("saveContext", new Integer(MQC.MQOO_SAVE_ALL_CONTEXT));

			m_openOptions.put("setIdentityContext",
					new Integer(MQC.MQOO_SET_IDENTITY_CONTEXT));

			m_openOptions.put("setAllContext", new Integer(
							MQC.MQOO_SET_ALL_CONTEXT));

			m_openOptions.put("userAuthority", new Integer(MQC.MQOO_ALTERNATE_USER_AUTHORITY));

			m_openOptions.put("failIfQuiescing", new Integer(
							MQC.MQOO_FAIL_IF_QUIESCING));

			m_openOptions.put("defaultBinding", new Integer(
							MQC.MQOO_BIND_AS_Q_DEF));

			m_openOptions.put("bindOnOpen", new Integer(MQC.MQOO_BIND_ON_OPEN));

			m_openOptions.put("bindNotFixed", new Integer(
							MQC.MQOO_BIND_NOT_FIXED));

			m_openOptions.put("passContext", new Integer(
							MQC.MQOO_PASS_ALL_CONTEXT));

			m_openOptions.put("passIdentityContext", new Integer(MQC.MQOO_PASS_IDENTITY_CONTEXT));

			m_getOptions = new Hashtable();

			m_getOptions.put("none", new Integer(MQC.MQGMO_NONE));

			m_getOptions.put("wait", new Integer(MQC.MQGMO_WAIT));

			m_getOptions.put("noWait", new Integer(MQC.MQGMO_NO_WAIT));

			m_getOptions.put("syncPoint", new Integer(MQC.MQGMO_SYNCPOINT));

			m_getOptions.put("noSyncPoint", new Integer(
							MQC.MQGMO_NO_SYNCPOINT));

			m_getOptions.put("peekFirst", new Integer(
							MQC.MQGMO_BROWSE_FIRST));

			m_getOptions.put("peekNext", new Integer(MQC.MQGMO_BROWSE_NEXT));

			m_getOptions.put("peek", new Integer(MQC.MQGMO_BROWSE_MSG_UNDER_CURSOR));

			m_getOptions.put("get", new Integer(MQC.MQGMO_MSG_UNDER_CURSOR));

			m_getOptions.put("lock", new Integer(MQC.MQGMO_LOCK));

			m_getOptions.put("unlock", new Integer(MQC.MQGMO_UNLOCK));

			m_getOptions.put("allowTruncation", new Integer(
							MQC.MQGMO_ACCEPT_TRUNCATED_MSG));

			m_getOptions.put("failIfQuiescing", new Integer(
							MQC.MQGMO_FAIL_IF_QUIESCING));

			m_getOptions.put("convert", new Integer(MQC.MQGMO_CONVERT));

			m_getOptions.put("syncPointIfPersistent",
					new Integer(MQC.MQGMO_SYNCPOINT_IF_PERSISTENT));

			m_getOptions.put("skipBackout", new Integer(MQC.MQGMO_MARK_SKIP_BACKOUT));

			m_getOptions.put("logicalOrder", new Integer(MQC.MQGMO_LOGICAL_ORDER));

			m_getOptions.put("completeLogical", new Integer(MQC.MQGMO_COMPLETE_MSG));

			m_getOptions.put("allMessagesAvailable",
					new Integer(MQC.MQGMO_ALL_MSGS_AVAILABLE));

			m_getOptions.put("allSegmentsAvailable",
					new Integer(MQC.MQGMO_ALL_SEGMENTS_AVAILABLE));

			m_matchOptions = new Hashtable();

			m_matchOptions.put("messageId", new Integer(
							MQC.MQMO_MATCH_MSG_ID));

			m_matchOptions.put("correlationId", new Integer(
							MQC.MQMO_MATCH_CORREL_ID));

			m_matchOptions.put("groupId", new Integer(MQC.MQMO_MATCH_GROUP_ID));

			m_matchOptions.put("messageSequenceNumber",
					new Integer(MQC.MQMO_MATCH_MSG_SEQ_NUMBER));

			m_matchOptions.put("none", new Integer(MQC.MQMO_NONE));

			m_groupStatus = new Hashtable();

			m_groupStatus.put("notInGroup", new Integer(MQC.MQGS_NOT_IN_GROUP));

			m_groupStatus.put("messageInGroup", new Integer(
							MQC.MQGS_MSG_IN_GROUP));

			m_groupStatus.put("lastMessageInGroup",
					new Integer(MQC.MQGS_LAST_MSG_IN_GROUP));

			m_segmentStatus = new Hashtable();

			m_segmentStatus.put("notSegment", new Integer(MQC.MQSS_NOT_A_SEGMENT));

			m_segmentStatus.put("segment", new Integer(MQC.MQSS_SEGMENT));

			m_segmentStatus.put("lastSegment", new Integer(MQC.MQSS_LAST_SEGMENT));

			m_segmentation = new Hashtable();

			m_segmentation.put("inhibited", new Integer(MQC.MQSEG_INHIBITED));

			m_segmentation.put("allowed", new Integer(MQC.MQSEG_ALLOWED));

			m_putOptions = new Hashtable();

			m_putOptions.put("syncPoint", new Integer(MQC.MQPMO_SYNCPOINT));

			m_putOptions.put("noSyncPoint", new Integer(MQC.MQPMO_NO_SYNCPOINT));

			m_putOptions.put("noContext", new Integer(MQC.MQPMO_NO_CONTEXT));

			m_putOptions.put("defaultContext",
					new Integer(MQC.MQPMO_DEFAULT_CONTEXT));

			m_putOptions.put("setIdentityContext", new Integer(
							MQC.MQPMO_SET_IDENTITY_CONTEXT));

			m_putOptions.put("setAllContext", new Integer(
							MQC.MQPMO_SET_ALL_CONTEXT));

			m_putOptions.put("failIfQuiescing", new Integer(MQC.MQPMO_FAIL_IF_QUIESCING));

			m_putOptions.put("newMessageId",
					new Integer(MQC.MQPMO_NEW_MSG_ID));

			m_putOptions.put("newCorrelationId",
					new Integer(MQC.MQPMO_NEW_CORREL_ID));

			m_putOptions.put("logicalOrder", new Integer(MQC.MQPMO_LOGICAL_ORDER));

			m_putOptions.put("none", new Integer(MQC.MQPMO_NONE));

			m_putOptions.put("passIdentityContext", new Integer(MQC.MQPMO_PASS_IDENTITY_CONTEXT));

			m_putOptions.put("passContext",
					new Integer(MQC.MQPMO_PASS_ALL_CONTEXT));

			m_recordFields = new Hashtable();

			m_recordFields.put("messageId", new Integer(MQC.MQPMRF_MSG_ID));

			m_recordFields.put("correlationId", new Integer(MQC.MQPMRF_CORREL_ID));

			m_recordFields.put("groupId", new Integer(MQC.MQPMRF_GROUP_ID));

			m_recordFields.put("feedback", new Integer(MQC.MQPMRF_FEEDBACK));

			m_recordFields.put("accountingToken", new Integer(MQC.MQPMRF_ACCOUNTING_TOKEN));
		} // if not yet initialized

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("init");
	} // init

	/**
	 * Builds an MQMD layout record from the descriptor so that header filters can be evaluated
	 * against it; the put time is stored as the getPutDateTime string.
	 */
	public static KxmMessage getMQMD(MQMessage p_message)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getMQMD");

		KxmMessage t_data;

		try {
			t_data =
					new KxmMessage(":CandleInternal.MessageEditor:MQMD", 16);

			t_data.getField("report").set(p_message.report);

			t_data.getField("messageType").set(p_message.messageType);

			t_data.getField("expiry").set(p_message.expiry);

			t_data.getField("feedback").set(p_message.feedback);

			t_data.getField("encoding").set(p_message.encoding);

			t_data.getField("characterSet").set(p_message.characterSet);

			t_data.getField("format").set(p_message.format);

			t_data.getField("priority").set(p_message.priority);

			t_data.getField("persistence").set(p_message.persistence);

			t_data.getField("messageId").set(p_message.messageId);

			t_data.getField("correlationId").set(p_message.correlationId);

			t_data.getField("backoutCount").set(p_message.backoutCount);

			t_data.getField("replyToQueueName").set(p_message.replyToQueueName);

			t_data.getField("replyToQueueManagerName").
							set(p_message.replyToQueueManagerName);

			t_data.getField("userId").set(p_message.userId);

			t_data.getField("accountingToken").set(p_message.accountingToken);

			t_data.getField("applicationIdData").set(p_message.applicationIdData);

			t_data.getField("putApplicationType").set(p_message.putApplicationType);

			t_data.getField("putApplicationName").set(p_message.putApplicationName);

			t_data.getField("putDateTime").set(getPutDateTime(p_message.putDateTime));

			t_data.getField("applicationOriginData").set(p_message.applicationOriginData);

			t_data.getField("groupId").set(p_message.groupId);

			t_data.getField("messageSequenceNumber").set(p_message.messageSequenceNumber);

			t_data.getField("offset").set(p_message.offset);

			t_data.getField("messageFlags").set(p_message.messageFlags);

			t_data.getField("originalLength").set(p_message.originalLength);

			t_data.getField("version").set(p_message.getVersion());
		} catch (Throwable t) {
			throw kxyException.fill(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getMQMD", t_data);

		return t_data;
	} // getMQMD

	// Method: getCurrentDepth
	// Description: Extract the current depth of the queue, using the target
	// queue of an alias when the depth cannot be read directly
	public int getCurrentDepth() throws kxyException {
		int t_depth = 0;

		if (m_Ras1.isOn())
			m_Ras1.Entry("getCurrentDepth");

		try {
			t_depth = m_queue.getCurrentDepth();
		} catch (Throwable t) {
			try {
				if (m_queueType.equalsIgnoreCase("QALIAS")) {
					Hashtable t_parms = new Hashtable();

					t_parms.put("QName", m_targetQueue);

					KxmField t_message = ((kxyMQSeriesConnection) m_backend).
							displayQueue(t_parms);

					t_depth =
							Integer.parseInt(t_message.getField("Queue.CURDEPTH").getString().trim());
				} // if alias
			} catch (Throwable t1) {
			} // try
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitInt("getCurrentDepth", t_depth);

		return t_depth;
	} // getCurrentDepth

	/**
	 * Cuts the value to at most p_length characters; a shorter value is returned as it is, and a
	 * null value gives null.
	 */
	public static String valueOf(String p_value, int p_length)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("valueOf");

		String t_value = p_value;

		try {
			if (p_value.length() > p_length)
				t_value = p_value.substring(0, p_length);
		} catch (Throwable t) {
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitString("valueOf", t_value);

		return t_value;
	} // valueOf

	/**
	 * Marks every buffered message with the given hex group id as pending with the given status;
	 * errors are only traced.
	 */
	public void updateGroupStatus(String p_groupId, String p_status)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("updateGroupStatus");

		try {
			for (int i = 0; i < m_peekedMessages.size(); i++) {
				kxyMQSeriesMessage t_message =
						(kxyMQSeriesMessage) m_peekedMessages.get(i);

				if (t_message.m_mqMessage != null && kxyEdit.toHexa(t_message.m_mqMessage.groupId).equals(p_groupId)) {
					t_message.m_pendingFlag = "1";

					t_message.m_pendingStatus = p_status;
				} //if this is the proper groupiD
			} //for
		} catch (Throwable t) {
			kxyException.trace(t);
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitVoid("updateGroupStatus");
	} // updateGroupStatus

	// Retrieve the segment that matches the message passed as argument
	public kxyMQSeriesMessage getSegment(MQMessage p_message)
			throws kxyException {
		if (m_Ras1.isOn())
			m_Ras1.Entry("getSegment");

		kxyMQSeriesMessage t_segment = null;

		try {
			for (int i = 0; i < m_peekedMessages.size(); i++) {
				t_segment = (kxyMQSeriesMessage) m_peekedMessages.get(i);

				if (t_segment.m_mqMessage != null && kxyEdit.toHexa(t_segment.m_mqMessage.groupId).equals(kxyEdit.toHexa(p_message.groupId)) && t_segment.m_mqMessage.messageSequenceNumber == p_message.messageSequenceNumber && t_segment.m_mqMessage.offset == p_message.offset) {
					// Resync the buffer volatile data to hold proper references that exists
					t_segment.m_mqMessage = p_message;

					break;
				} // if message is found

				t_segment = null;
			} // for
		} catch (Throwable t) {
		} // try

		if (m_Ras1.isOn())
			m_Ras1.ExitObject("getSegment", t_segment);

		return t_segment;
	} // getSegment

	// Method: matchHeader
	// Description: Determine whether a particular message matches its
	// associated header criteria
	public static boolean matchHeader(MQMessage p_message, String p_filter)
			throws kxyException {

		if (m_Ras1.isOn())
			m_Ras1.Entry("matchHeader");

		boolean t_result = true;

		try {
			KxmMessage t_header = getMQMD(p_message);

			if (kxyServer.m_trace)
				kxyServer.m_stderr.print("KxmBoolCond(:CandleInternal.MessageEditor:MQMD, "
						+ p_filter + ")");

			try {
				KxmBoolCond t_condition = new KxmBoolCond(
						":CandleInternal.MessageEditor:MQMD", p_filter);

				t_result = t_condition.evaluate(t_header);
			} catch (Throwable t) {
				t_result = false;
			} // try

			if (kxyServer.m_trace)
				kxyServer.m_stderr.println(", Result: " + t_result + "\n");
		} catch (Throwable t) {
			kxyException.trace(t);

			throw kxyException.fill(t);
		} // try
		if (m_Ras1.isOn())
			m_Ras1.ExitBoolean("matchHeader", t_result);

		return t_result;
	} // matchHeader

	/**
	 * Open options by name, such as browse, put or passContext; filled by init and null until
	 * then.
	 */
	public static Hashtable m_openOptions;

	/**
	 * Get options by name; syncPoint is read by read, updateGroup and forwardGroup.
	 */
	public static Hashtable m_getOptions;

	/**
	 * Match options by name, filled by init.
	 */
	public static Hashtable m_matchOptions;

	public static Hashtable m_groupStatus;

	public static Hashtable m_segmentStatus;

	public static Hashtable m_segmentation;

	/**
	 * Put options by name: syncPoint for transactional puts, and the context names looked up by
	 * setContext.
	 */
	public static Hashtable m_putOptions;

	public static Hashtable m_recordFields;
} // kxyMQSeriesQueue
