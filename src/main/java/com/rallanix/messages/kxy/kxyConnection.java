/*
 * Base for backend connections that tracks the queues opened on it and lists the session user's
 * unload files. Queues leave m_queues through remove, and close closes whatever is left before
 * detaching from the session.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.io.File;
import java.util.Vector;

/**
 * <b>kxyConnection</b> is a backend connection: it keeps the queues it opened, which
 * remove themselves when they close, and lists the user's unload files.
 */
public abstract class kxyConnection extends kxyBackend implements kxyIBackendConnection {
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyConnection");

   public kxyFileFilter m_fileFilter = new kxyFileFilter();
   // the open queues (kxyQueue)
   public Vector m_queues = new Vector();

   /**
    * Forgets the first open queue of that name.
    */
   public void remove(String p_name) {
      if (m_Ras1.isOn()) m_Ras1.Entry("remove");
      // Locking the Vector makes the scan and the removal one step for other code that also locks
      // m_queues.
      synchronized (m_queues) {
         for (int i = 0; i < m_queues.size(); i++) {
            if (((kxyQueue)m_queues.get(i)).m_name.equals(p_name)) {
               // Only the first queue with that exact name is removed, so a name opened twice
               // needs two removes.
               m_queues.remove(i);
               break;
            }
         }
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("remove");
   }

   /**
    * The unload files of <ProfilePath>/Users/<uid>/messages, sorted.
    */
   public String[] getFiles() throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("getFiles");
      String[] t_files = null;
      try {
         File t_dir = new File(kxyServer.m_profilePath + File.separator + "Users" + File.separator
            + m_session.m_uid + File.separator + "messages");
         t_files = t_dir.list(m_fileFilter);
         // File.list gives null when the folder is missing or unreadable; the caller then gets an
         // empty array.
         if (t_files == null) t_files = new String[0];
         kxyEdit.sort(t_files);
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitObject("getFiles", t_files);
      return t_files;
   }

   /**
    * Closes the queues still open and forgets the connection in its session.
    */
   public void close() throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("close");
      try {
         // Closing a snapshot keeps the loop intact if a queue's close removes it from m_queues.
         Object[] t_queues = m_queues.toArray();
         for (int i = 0; i < t_queues.length; i++) {
            try {
               ((kxyIQueue)t_queues[i]).close();
            }
            catch (Throwable t) {
               // A queue that fails to close is only traced, so the others still close and the
               // connection is still released.
               kxyException.trace(t);
            }
         }
         // Clearing afterwards also drops any queue whose close failed before it could remove
         // itself.
         m_queues.clear();
         if (m_session != null) m_session.removeConnection(this);
      }
      catch (Throwable t) {
         throw kxyException.fill(t);
      }
      if (m_Ras1.isOn()) m_Ras1.ExitVoid("close");
   }
}
