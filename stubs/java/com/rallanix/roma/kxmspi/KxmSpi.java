// STAND-IN for the maker's message-format library (com.rallanix.roma.kxmspi): the list of the
// formats of a namespace, read from the definition files (see com.rallanix.roma.kxm.KxmDefinition).
package com.rallanix.roma.kxmspi;

import com.rallanix.roma.kxm.KxmDefinition;

public class KxmSpi {
  /** Short names for a namespace such as ":CandleInternal.MessageEditor"; for ":" the full names of all. Never null. */
  public static String[] getFormatList(String namespace) throws Exception {
    return KxmDefinition.list(namespace);
  }
}
