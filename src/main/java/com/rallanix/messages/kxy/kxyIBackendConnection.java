/*
 * Lists what the RPC backend calls on any open connection; every method takes the request's
 * parameter table or nothing, and reports failures as kxyException.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmMessage;

import java.util.Hashtable;

/**
 * <b>kxyIBackendConnection</b> is what the RPC backend asks of an open connection
 * (MQSeries or JMS, local or remote): its queues, their administration, and its files.
 */
public interface kxyIBackendConnection {
   public String[] getFiles() throws kxyException;
   public String[] getQueues(Hashtable p_parms) throws kxyException;
   public KxmMessage displayQueue(Hashtable p_parms) throws kxyException;
   public KxmMessage refreshQueues(Hashtable p_parms) throws kxyException;
   public void deleteQueue(Hashtable p_parms) throws kxyException;
   public void clearQueue(Hashtable p_parms) throws kxyException;
   public void createQueue(Hashtable p_parms) throws kxyException;
   public kxyIQueue accessQueue(Hashtable p_parms) throws kxyException;
   /**
    * kxyConnection's close also closes the queues still open and detaches from the session.
    */
   public void close() throws kxyException;
}
