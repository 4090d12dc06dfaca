/*
 * Runs pamtester as a child process for each check, feeding it the password on its standard input.
 * It judges the result only by the exit code; the merged output is kept only to explain a refusal.
 */
package com.rallanix.messages.kxy;

import java.io.*;
import com.rallanix.trace.ras1.RAS1Trace;

/**
 * Checks a user id and its password with the operating system: PAM, through Debian's pamtester
 * ({@code pamtester login <user> authenticate}, the password on its standard input). With m_enable
 * false (configuration ValidateUser No) every user is accepted. After a failed check m_reason says why.
 */
public class kxyUIDValidate {
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyUIDValidate");

   /**
    * Static, so switching it off affects every instance at once.
    */
   public static boolean m_enable = true;     // False: no check.
   public String m_reason;                    // Why the last check failed.

   public boolean validate(String p_uid, String p_password) throws kxyException {
      if (m_Ras1.isOn()) m_Ras1.Entry("validate");

      boolean t_valid = true;

      try {
         if (m_enable) {
            // Arguments go to the process one by one, with no shell; stderr is merged so the
            // refusal text arrives on the one stream read below.
            Process t_process = new ProcessBuilder("pamtester", "login", p_uid, "authenticate").redirectErrorStream(true).start();
            OutputStream t_in = t_process.getOutputStream();
            t_in.write((p_password + "\n").getBytes());
            t_in.close();

            // All output is read before waitFor, so the child never blocks on a full pipe while
            // this thread waits for it to exit.
            String t_output = new String(t_process.getInputStream().readAllBytes());
            t_valid = t_process.waitFor() == 0;

            if (!t_valid) {
               // pamtester prompts "Password: " and ends with "pamtester: <reason>".
               int k = t_output.lastIndexOf("pamtester: ");
               // 11 is the length of "pamtester: ", so output ending in "pamtester: Authentication
               // failure" gives "Authentication failure"; with no marker the whole output is kept.
               m_reason = (k < 0 ? t_output : t_output.substring(k + 11)).trim();
               if (kxyServer.m_trace) kxyServer.m_stderr.println("Login of <" + p_uid + "> refused: " + m_reason);
            }
         }
      } catch (Throwable t) {
         // A failure to start or talk to the process leaves as a kxyException rather than a false
         // result.
         throw kxyException.fill(t);
      }

      if (m_Ras1.isOn()) m_Ras1.ExitBoolean("validate", t_valid);
      return t_valid;
   }
}
