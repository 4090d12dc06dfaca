// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;

public abstract class kxyBackend {
   public String m_name;
   public kxySession m_session;
}
