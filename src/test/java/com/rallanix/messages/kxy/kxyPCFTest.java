/*
 * Builds PCF replies with the MQ PCFMessage class, writes them into an MQMessage with a chosen
 * encoding and CCSID, and reads them back through kxyPCFResult. The first test checks each
 * parameter class, how it displays, and the queue table from parseQueueAttributes. The second
 * shows that a byte-string parameter is still counted but does not stop the attributes being read.
 * The last checks that a failed reply yields no parameters and that kxyPCFQueue.error turns its
 * codes into a kxyException.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;
import static com.ibm.mq.constants.MQConstants.*;

import org.junit.*;
import com.ibm.mq.MQMessage;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.rallanix.roma.kxm.KxmField;

/** PCF replies as the command server writes them, read through kxyPCFResult and the kxyPCF parameters. */
public class kxyPCFTest
{
    /** The reply in an MQMessage of that encoding and CCSID, read back from its start. */
    static MQMessage message(PCFMessage p_reply, int p_encoding, int p_ccsid) throws Exception
    {
        MQMessage t_message = new MQMessage();
        t_message.encoding = p_encoding;
        t_message.characterSet = p_ccsid;
        // Writing leaves the message cursor at the end. The seek below moves it back so
        // kxyPCFResult reads from the PCF header.
        p_reply.write(t_message);
        t_message.seek(0);
        return t_message;
    }

    @Test
    public void eachParameterTypeIsReadInTheReplysCCSID() throws Exception
    {
        PCFMessage t_reply = new PCFMessage(MQCFT_RESPONSE, MQCMD_INQUIRE_Q, 1, true);
        // The name is padded to 48 characters, and displayValue shows it trimmed as "Q1".
        t_reply.addParameter(MQCA_Q_NAME, "Q1" + " ".repeat(46));
        t_reply.addParameter(MQCA_Q_DESC, "a [b] <c>");
        // Integer values with a known meaning display by name: the alias type as "QALIAS" and
        // get-inhibited as "DISABLED". The depth shows as the plain number "7".
        t_reply.addParameter(MQIA_Q_TYPE, MQQT_ALIAS);
        t_reply.addParameter(MQIA_INHIBIT_GET, MQQA_GET_INHIBITED);
        t_reply.addParameter(MQIACF_Q_TYPES, new int[] { 1, 3 });
        // The padded list entries come back trimmed as "A" and "BB".
        t_reply.addParameter(MQCACF_Q_NAMES, new String[] { "A  ", "BB " });
        t_reply.addParameter(MQIA_CURRENT_Q_DEPTH, 7);
        // EBCDIC text, strings padded to a multiple of four bytes
        kxyPCFResult t_result = new kxyPCFResult(message(t_reply, MQENC_NORMAL, 500));

        assertTrue(t_result.isSuccess());
        assertEquals(7, t_result.m_params.length);
        assertTrue(t_result.m_params[0] instanceof kxyPCFStringParm);
        assertEquals("Q1", t_result.m_params[0].displayValue());
        assertEquals("a [b] <c>", t_result.m_params[1].displayValue());
        assertTrue(t_result.m_params[2] instanceof kxyPCFIntegerParm);
        assertEquals("QALIAS", t_result.m_params[2].displayValue());
        assertEquals("DISABLED", t_result.m_params[3].displayValue());
        assertTrue(t_result.m_params[4] instanceof kxyPCFIntegerListParm);
        assertEquals("1,3", t_result.m_params[4].displayValue());
        assertArrayEquals(new String[] { "A", "BB" }, ((kxyPCFStringListParm)t_result.m_params[5]).Strings);
        assertEquals("7", t_result.m_params[6].displayValue());

        KxmField t_queue = t_result.parseQueueAttributes();
        assertEquals("Q1", t_queue.getField("QUEUE").getString());
        assertEquals("QALIAS", t_queue.getField("TYPE").getString());
        assertEquals("7", t_queue.getField("CURDEPTH").getString());
    }

    @Test
    public void aParameterOfAnotherTypeIsSkipped() throws Exception
    {
        PCFMessage t_reply = new PCFMessage(MQCFT_RESPONSE, MQCMD_INQUIRE_Q, 1, true);
        // The byte-string parameter still takes a slot in m_params (length 2), and the following
        // integer parameter is still read into CURDEPTH.
        t_reply.addParameter(MQBACF_EXTERNAL_UOW_ID, new byte[] { 1, 2, 3 });
        t_reply.addParameter(MQIA_CURRENT_Q_DEPTH, 7);
        kxyPCFResult t_result = new kxyPCFResult(message(t_reply, MQENC_NORMAL, 819));

        assertEquals(2, t_result.m_params.length);
        assertEquals("7", t_result.parseQueueAttributes().getField("CURDEPTH").getString());
    }

    @Test
    public void aFailedReplyGivesItsReasonAndNoParameters() throws Exception
    {
        PCFMessage t_reply = new PCFMessage(MQCFT_RESPONSE, MQCMD_DELETE_Q, 1, true);
        // MQCC_FAILED is completion code 2 and MQRC_UNKNOWN_OBJECT_NAME is reason 2085, which is
        // what the error checks below expect as strings.
        t_reply.getHeader().setCompCode(MQCC_FAILED);
        t_reply.getHeader().setReason(MQRC_UNKNOWN_OBJECT_NAME);
        t_reply.addParameter(MQIACF_PARAMETER_ID, MQCA_Q_NAME);
        // little-endian integers
        kxyPCFResult t_result = new kxyPCFResult(message(t_reply, MQENC_REVERSED, 819));

        assertFalse(t_result.isSuccess());
        // A failed reply keeps m_params null, and getQueueNames also returns null.
        assertNull(t_result.m_params);
        assertNull(t_result.getQueueNames());
        kxyException t_error = kxyPCFQueue.error(t_result);
        assertEquals("2", t_error.m_completionCode);
        assertEquals("2085", t_error.m_reasonCode);
        assertTrue(t_error.getMessage(), t_error.getMessage().contains("2085"));
    }
}
