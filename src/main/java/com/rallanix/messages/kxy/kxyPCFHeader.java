// SKELETON: members declared for the build; bodies throw until the owning issue writes them.
package com.rallanix.messages.kxy;

import java.util.*;
import java.io.*;
import com.rallanix.roma.kxm.*;
import com.ibm.mq.*;

public class kxyPCFHeader {
   public long Type, StrucLength, Version, Command, MsgSeqNumber, Control, CompCode, Reason, ParameterCount;
   public void read(MQMessage p_message) throws kxyException { throw new UnsupportedOperationException(); }
   public void print() { throw new UnsupportedOperationException(); }
}
