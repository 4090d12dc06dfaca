// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;

public class kxyMQSeriesRemoteConnection extends kxyConnection {
   public kxyMQSeriesRemoteConnection(kxySession p_session, Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public String[] getFiles() throws kxyException { throw new UnsupportedOperationException(); }
   public String[] getQueues(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public KxmMessage displayQueue(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public KxmMessage refreshQueues(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public void deleteQueue(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public void clearQueue(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public void createQueue(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public kxyIQueue accessQueue(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public void close() throws kxyException { throw new UnsupportedOperationException(); }
}
