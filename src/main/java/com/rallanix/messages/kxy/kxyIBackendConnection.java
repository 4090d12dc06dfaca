// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;

public interface kxyIBackendConnection {
   public String[] getFiles() throws kxyException;
   public String[] getQueues(Hashtable p_parms) throws kxyException;
   public KxmMessage displayQueue(Hashtable p_parms) throws kxyException;
   public KxmMessage refreshQueues(Hashtable p_parms) throws kxyException;
   public void deleteQueue(Hashtable p_parms) throws kxyException;
   public void clearQueue(Hashtable p_parms) throws kxyException;
   public void createQueue(Hashtable p_parms) throws kxyException;
   public kxyIQueue accessQueue(Hashtable p_parms) throws kxyException;
   public void close() throws kxyException;
}
