/*
 * Walks the Xen store tree by shelling out to xenstore-list and xenstore-read, and joins every
 * leaf as path=value into one string. dumpXenStore starts from three root keys, and dumpkey
 * recurses into each child listed for a path, reading a value only where the list comes back
 * empty. Every shell call goes through execute, so one failing read aborts the whole dump with a
 * RuntimeException.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

public class NewXenCommandExecutor {
    
    private static Logger log = Logger.getLogger(NewXenCommandExecutor.class);
	private CommandExecutor commandExecutor = new CommandExecutor();
	
	public String dumpXenStore() {
		String[] keys = new String[] { "//vm", "//local/domain", "/tool" };
		StringBuilder sb = new StringBuilder("");
		for (String key : keys) {
			sb.append(dumpkey(key));
		}
		return sb.toString();							
	}

	private String dumpkey(final String param) {
		StringBuilder sb = new StringBuilder("");
		String list = xenstoreList(param);
		if (!list.isEmpty()) {
			String[] splitResult = list.split("\n");
			for (int i = 0; i < splitResult.length; i++) {
				String key = splitResult[i];
				sb.append(dumpkey(param + "/" +key));
			}
		
		} else {
			// The value is read twice, once for the result and once for console output, so each
			// leaf costs two shell calls.
			sb.append(param + "=" + xenstoreRead(param));
			System.out.println(param + "=" + xenstoreRead(param));
		}
		return sb.toString();
	}

	private String xenstoreRead(final String param) {
		return execute("xenstore-read " + shellQuote(param));	
	}

	private String xenstoreList(final String param) {
		return execute("xenstore-list " + shellQuote(param));	
	}

	// Wraps a value in single quotes so the shell treats it as one literal argument
	private static String shellQuote(String value) {
		if (value == null) {
			return "''";
		}
		// Each embedded single quote becomes close-quote, escaped quote, reopen, so a value like
		// a'b yields 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
   
	public String execute(final String command) {
		String[] cmd = new String[] {"/bin/sh","-c", command};
		CommandExecutorOutput output;
		try {
			output = commandExecutor.execute(cmd);
		}catch(Exception e) {
	    	log.info("CommandExecutor threw an exception", e);
	    	throw new RuntimeException("CommandExecutor threw an Exception", e);
		}
		// Any text on the error stream fails the call, even when normal output was also produced.
		if (output != null && output.getError() != null && output.getError().length() > 0) {
			throw new RuntimeException("got an error from CommandExecutor "
			                           + output.getError());
		}
		String out = "";
		if (output != null && output.getOutput() != null) {
			out = output.getOutput();
		}
           return out;
	}
	

}
