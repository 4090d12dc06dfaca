// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;
import com.ibm.mq.*;

public class kxyClient {
   public kxyClient(String p_host, int p_port, kxySession p_session) throws kxyException { throw new UnsupportedOperationException(); }
   public Object execute(String p_id, String p_operation, Vector p_params) throws kxyException { throw new UnsupportedOperationException(); }
   public void disconnect() throws kxyException { throw new UnsupportedOperationException(); }
}
