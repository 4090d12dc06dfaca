// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;
import com.ibm.mq.*;

public class kxyPCFIntegerParm extends kxyPCFParameter {
   public kxyPCFIntegerParm(kxyPCFParameter p_header) { throw new UnsupportedOperationException(); }
}
