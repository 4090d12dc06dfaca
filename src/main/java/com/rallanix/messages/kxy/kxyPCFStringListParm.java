// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;
import com.ibm.mq.*;

public class kxyPCFStringListParm extends kxyPCFParameter {
   public kxyPCFStringListParm(kxyPCFParameter p_header) { throw new UnsupportedOperationException(); }
   public String[] Strings;
}
