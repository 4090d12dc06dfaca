/*
 * Declares the operations that the RPC backend performs on one opened queue: browsing pages of
 * messages, destructive reads, writes and in-place updates, copy, cut and paste, load and unload
 * to files, forwarding, and commit or rollback. Most calls take a Hashtable of named request
 * parameters, and every failure is reported as a kxyException.
 */
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;

/**
 * An opened queue, as the RPC backend drives it.
 */
public interface kxyIQueue {
   public kxyMessage[] peek(Hashtable p_parms) throws kxyException;
   public kxyMessage[] refresh(Hashtable p_parms) throws kxyException;
   public Hashtable find(Hashtable p_parms) throws kxyException;
   public void replace(Hashtable p_parms) throws kxyException;
   public int apply(Hashtable p_parms) throws kxyException;
   public String getHexaDecimal(Hashtable p_parms) throws kxyException;
   public void setHexaDecimal(Hashtable p_parms) throws kxyException;
   public void close() throws kxyException;
   public int load(Hashtable p_parms) throws kxyException;
   public int unload(Hashtable p_parms) throws kxyException;
   public void commit() throws kxyException;
   public void rollback() throws kxyException;
   public int forward(Hashtable p_parms) throws kxyException;
   public int copy(kxyMessage[] p_messages) throws kxyException;
   public int cut(kxyMessage[] p_messages) throws kxyException;
   public kxyMessage[] paste(Hashtable p_parms) throws kxyException;
   /**
    * Rebuilds one message from the client's decoded request; the backend is passed so that a
    * ConnId in the request can be resolved to the message it refers to.
    */
   public kxyMessage decodeXML(Vector p_parms, kxyRPCBackend p_backend) throws kxyException;
   public String getMDR() throws kxyException;
   public int update(kxyMessage p_message) throws kxyException;
   /**
    * Returns how many messages were got; kxyJMSQueue skips those marked DEL and, when one read
    * fails, puts the count done so far in the exception's m_partialCompletion.
    */
   public int read(kxyMessage[] p_messages) throws kxyException;
   public void write(kxyMessage p_message) throws kxyException;
}
