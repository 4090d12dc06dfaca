// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;
import com.ibm.mq.*;

public class kxyMVSCommand {
   public static void init() throws kxyException { throw new UnsupportedOperationException(); }
}
