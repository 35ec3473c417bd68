/*
 * Runs external commands through CommandExecutor and turns their outcome into a result string. The
 * script methods only guard against a null array and delegate to the matching command method. The
 * quiet variants wrap the throwing ones, log any exception and return null. The two command forms
 * treat failure differently: the plain form throws on a non-zero exit, while the form with a
 * directory returns a fault description as its result.
 */
package com.jaltatia.vsp.webconsole.template.plugin.executor;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class BasePluginExecutor implements VspPluginExecutor {

	private static Logger logger = LoggerHelper.getLogger(BasePluginExecutor.class);

	/**
	 * Because this calls executeShellScript through dynamic dispatch, a subclass override of that
	 * method also applies here.
	 */
	public String executeShellScriptQuietly(String[] pluginExecutable) {
		String result = null;
		try {
			result = executeShellScript(pluginExecutable);
		} catch (Exception e) {
			logger.error("Error: "+e.toString());
		}
		return result;
	}
	
	public String executeShellScript(String[] pluginExecutable) throws Exception {
		if (logger.isFineEnabled()) logger.fine("Entering executeShellScript");
		String result = null;
		if (pluginExecutable != null) 
			result = executeShellCommand(pluginExecutable);
		return result;
	}
	
	public String executeShellScript(String[] pluginExecutable, String execDir) throws Exception {
		if (logger.isFineEnabled()) logger.fine("Entering executeShellScript");
		String result = null;
		if (pluginExecutable != null) 
			result = executeShellCommand(pluginExecutable,execDir);
		return result;
	}

	public String executeShellCommandQuietly(String[] command) {
		String result = null;
		try {
			result = executeShellCommand(command);
		} catch (Exception e) {
			logger.warn("executeShellCommand: error while executing command: "
					+ArrayUtils.toString(command)+". "+e.toString());
		}
		return result;
	}
	
	public String executeShellCommand(String[] command) throws Exception {
		if (logger.isFineEnabled()) logger.fine("Entering executeShellCommand");
		if (command == null) return null;
		String result = null;
		String cmdStr = ArrayUtils.toString(command);
		logger.info("executeShellCommand: executing command: "+cmdStr);
		CommandExecutor executor = new CommandExecutor();
		CommandExecutorOutput cmdOutput = executor.execute(command);
		String error = cmdOutput.getError();
		result = cmdOutput.getOutput();
		String msg = null;
		// A non-zero exit throws with stderr in the message; on a zero exit stdout is returned and
		// stderr is discarded.
		if (cmdOutput.getExitValue() != 0) {
			msg = "Error occured while executing command: "+cmdStr+".  "+error;
			logger.error("executeShellCommand: "+msg);
			throw new Exception(msg);
		}			
		return result;
	}

	public String executeShellCommand(String[] command, String execDir) throws Exception {
		if (logger.isFineEnabled()) logger.fine("Entering executeShellCommand");
		if (command == null) return null;
		String result = null;
		String cmdStr = ArrayUtils.toString(command);
		logger.info("executeShellCommand: executing plugin command "+cmdStr+" from directory "+execDir);
		CommandExecutor executor = new CommandExecutor();
		CommandExecutorOutput cmdOutput = executor.execute(command,null,execDir,true);
		String error = cmdOutput.getError();
		// A failure here does not throw: the fault text becomes the return value. For example,
		// exit 2 with stderr "disk full" returns "plugin <command> returned fault code 2 with
		// error message: disk full".
		if (cmdOutput.getExitValue() != 0) {
			String message = null;
			if (StringUtils.isNotBlank(error))
				message = "plugin "+cmdStr+" returned fault code "+cmdOutput.getExitValue()+" with error message: "+error;
			else
				message = "plugin "+cmdStr+" returned fault code "+cmdOutput.getExitValue()+" with no error message";
			logger.error(message);
			return message;
		} 
		result = cmdOutput.getOutput();
		// On success, any stderr is appended after the output under its own heading, so reported
		// errors reach the caller alongside the result.
		if (StringUtils.isNotBlank(error)) {
			result += "\n\nErrors reported from plugin:\n"+error;
			logger.error("plugin "+cmdStr+" logged errors: "+error);
		}			
		if (logger.isFineEnabled()) logger.fine("Done with executeShellCommand, plugin returned success.");
		return result;
	}

}
