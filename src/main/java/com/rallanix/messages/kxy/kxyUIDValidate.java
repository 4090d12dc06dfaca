// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;
import com.ibm.mq.*;

public class kxyUIDValidate {
   public static boolean m_enable = true;
   public String m_reason;
   public boolean validate(String p_uid, String p_password) throws kxyException { throw new UnsupportedOperationException(); }
}
