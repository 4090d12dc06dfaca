/*
 * Builds an MQ external security exit, setting the library name, entry point and user data only
 * for arguments that are not null.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQExternalSecurityExit;
import com.ibm.mq.MQExternalUserExit;

public class kxyMQ6
{
	// Initialize debug trace
	private  static RAS1Trace m_Ras1 = new RAS1Trace("kxyMQ6");

	// Create MQ exit
	public static Object createMQExternalSecurityExit(String libName, String eptName, String usrData) throws kxyException {
		if (m_Ras1.isOn()) m_Ras1.Entry("createMQExternalSecurityExit");

		MQExternalUserExit exit;
		try {
			exit = new MQExternalSecurityExit();
			if (libName != null) { exit.setLibraryName(libName);      }
			if (eptName != null) { exit.setEntryPointName(eptName);  }
			if (usrData != null) { exit.setUserData(usrData);    }
		} catch (Throwable t) {
			// Any Throwable, including a class that fails to load, comes back as a kxyException.
			throw kxyException.fill(t);
		}

		if (m_Ras1.isOn()) m_Ras1.ExitObject("createMQExternalSecurityExit", exit);

		return exit;
	}
}
