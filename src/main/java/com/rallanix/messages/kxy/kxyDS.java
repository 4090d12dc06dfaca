// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;
import com.ibm.mq.*;

public class kxyDS {
   public static KxmMessage getFilters(Hashtable p_query) throws kxyException { throw new UnsupportedOperationException(); }
   public static KxmMessage getVariants(Hashtable p_query) throws kxyException { throw new UnsupportedOperationException(); }
   public static KxmMessage validateDictionary(Hashtable p_query) throws kxyException { throw new UnsupportedOperationException(); }
   public static void addFilter(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public static void addVariant(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public static void updateFilter(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public static void updateVariant(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public static void deleteFilter(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
   public static void deleteVariant(Hashtable p_parms) throws kxyException { throw new UnsupportedOperationException(); }
}
