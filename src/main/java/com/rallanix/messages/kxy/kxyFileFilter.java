// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;

public class kxyFileFilter {
   public String m_extension = ".pmu";
}
