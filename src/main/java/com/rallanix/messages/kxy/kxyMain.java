package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

/**
 * The kxyMain is the main class of the application.
 * <br> It parses the command line parameters and runs the requested command:
 * <ul>
 * <li> -kxyimpul: it converts a PQEdit unloaded file with kxyMQSeriesQueue.upgrade.
 * <li> -?: it prints the usage.
 * </ul>
 * It is made of static functions:
 * <ul>
 * <li> main: it is the java default entry point.
 * </ul>
 * It has private static attribute:
 * <ul>
 * <li> m_Ras1: this attribute is accessible to all the methods of this class.
 * </ul>
 */
public class kxyMain
{
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMain");
   /**
    * The Java entry-point of the kxyMain class for running the PathWAI Editor for Messages commands.
    * @param  args   array of arguments.
    */
   public static void main(String[] args)
   {
   	if (m_Ras1.isOn()) m_Ras1.Entry("main");
   	String usage = "\nUsage: kxyMain [-<command> [...]] | [-?] \n" +
				   	     "\nwhere:\n" +
				   	     "  - <command> is the name of the command: \n" +
                 "\tkxyimpul <old_file> <new_file>\n"+
                 "\t  convert an unloaded file with PQEdit to PathWAI Editor for Messages\n" +
                 "\t  <old_file> is the name of the PQEdit unloaded file\n" +
                 "\t  <new_file> is the name of the PathWAI Editor for Messages file\n" +
				   	     "  - -? print the usage";
		/* print welcome message
		 */
		kxyServer.m_stderr.println(
		"\n*************************************************" +
		"\n*\t\t\t\t\t\t*" +
		"\n*\t  PathWAI Editor for Messages \t\t*" +
		"\n*\t\t\t\t\t\t*" +
		"\n*************************************************" +
		"\nCopyright (c) 2003 by Example Software Inc.  All rights reserved." +
		"\n<PathWAI Editor for Messages> Version 200" + 
		" - Tue Jun 06 12:38:14 PDT 2006\n");

		try {
	   	int k = 0;
	   	if (args.length == 0) {
	   		kxyServer.m_stderr.print("Missing command");
	         kxyServer.m_stderr.println(usage);
	         System.exit(1);
	   	}
	   	// Arguments are handled left to right, so several commands can run in one invocation. A
	   	// command with operands moves k past them before the k++ at the end of the loop.
	   	while (k < args.length) {

	   		String command = args[k];
	         // -? exits with status 0 at once, so later arguments are ignored, but commands before
	         // it have already run.
	         if (command.equals("-?")) {
	         	kxyServer.m_stderr.println(usage);
	         	System.exit(0);
	         }
	         /** 
	          * Start of the kxyimpul command
	          * <br> It converts the old file into the new file.
	          */
	   		else if (command.equals("-kxyimpul")) {
	            // Both file names must follow the command: for "-kxyimpul a b", k is 0 and index 2
	            // exists.
	            if ((k + 2) < args.length) {
                 k++;
                 String arg = args[k];
                 k++;
                 kxyMQSeriesQueue.upgrade(arg, args[k]);
	            }
	            else {
	         		kxyServer.m_stderr.println(
	                  "Invalid number of arguments for <kxyimpul> command");
	            	 kxyServer.m_stderr.println("\tkxyimpul <old_file> <new_file>");
	         		System.exit(1);
	            }
	         }
	         /** 
	          * Otherwise: it is an invalid command.
	          */
	   		else {
	            // Processing stops at the first unknown argument, and commands run before it are
	            // not undone.
	            kxyServer.m_stderr.print("Invalid command <" + args[k] +">");
	            kxyServer.m_stderr.println(usage);
	         	System.exit(1);
	         }
	   		k++;
	   	} // end while on arguments
		} // end try
		catch (Throwable e) {
			// Any failure, including one thrown by upgrade, prints the usage and stack trace, then
			// exits with status 1.
			kxyServer.m_stderr.println(usage);
         kxyServer.m_stderr.println("\n\n");
			kxyServer.m_stderr.println(kxyException.getStackTrace(e));
			System.exit(1);
		}
      System.exit(0);
   	if (m_Ras1.isOn()) m_Ras1.ExitVoid("main");
	}
}
