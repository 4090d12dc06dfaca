// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;
import com.ibm.mq.*;

public class kxyFreeFormStanza {
   public static String m_KXCDIR;
   public static String m_dictionaryDomain = "dc=dictionary";
   public static String m_principal;
   public static String m_password;
}
