// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;
import com.ibm.mq.*;

public class kxyXML {
   public static Object m_mqHeaders = new Hashtable();
   public String m_operation;
   public String m_handler;
   public String m_objId;
   public Vector m_params = new Vector();
   public boolean m_status;
   public Throwable m_error;
   public Object m_result;
   public kxyXML(byte[] p_request) throws kxyException { throw new UnsupportedOperationException(); }
   public static byte[] buildResponse(String p_operation, Vector p_result) throws kxyException { throw new UnsupportedOperationException(); }
   public static KxmMessage createXml(String p_root) throws kxyException { throw new UnsupportedOperationException(); }
   public static KxmField findField(KxmField p_root, String p_path, String p_key, String p_value) throws kxyException { throw new UnsupportedOperationException(); }
   public static Vector getElements(KxmField p_array) throws kxyException { throw new UnsupportedOperationException(); }
   public static KxmMessage sort(KxmMessage p_message) throws kxyException { throw new UnsupportedOperationException(); }
   public static String writeStringPrsp(KxmMessage p_message) throws kxyException { throw new UnsupportedOperationException(); }
}
