// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;

public abstract class kxyConnection extends kxyBackend implements kxyIBackendConnection {
   public kxyFileFilter m_fileFilter;
   public void remove(String p_name) { throw new UnsupportedOperationException(); }
}
