/*
 * Stands for an MQSeries connection of a remote session, passing the session and request
 * parameters unchanged to kxyRemoteConnection.
 */
package com.rallanix.messages.kxy;

import java.util.Hashtable;

/**
 * A MQSeries connection of a remote session: it lives on the other server (see kxyRemoteConnection).
 */
public class kxyMQSeriesRemoteConnection extends kxyRemoteConnection {
   public kxyMQSeriesRemoteConnection(kxySession p_session, Hashtable p_parms) throws kxyException {
      super(p_session, p_parms);
   }
}
