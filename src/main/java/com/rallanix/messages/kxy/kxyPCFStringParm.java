// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;
import com.ibm.mq.*;

public class kxyPCFStringParm extends kxyPCFParameter {
   public kxyPCFStringParm(kxyPCFParameter p_header) { throw new UnsupportedOperationException(); }
   public static String getStringValue(MQMessage p_message, int p_length) throws kxyException { throw new UnsupportedOperationException(); }
}
