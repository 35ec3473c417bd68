/*
 * Runs a patch code hook as an external command through one of two sudoer wrapper scripts, chosen
 * by whether the hook's VM ID is "vsp". invoke builds the argument string from the caller's
 * parameter, the hook's own parameters and the patch ID and file. It creates the hook's working
 * directory if missing and runs the command there under a timeout. The timeout is short for status
 * or installed queries and long for everything else. Timeouts, execution errors and non-zero exits
 * all become a PatchException carrying an error code, stderr and stdout, so a returned output
 * always has exit code 0.
 */
package com.jaltatia.vsp.webconsole.virtapi.dao.patch.plugin;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.patch.CodeHookBeanExt;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchErrors;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.bean.patch.plugin.PatchPlugin;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.TemplateBeanHelper;

import java.io.File;
import java.util.concurrent.TimeoutException;

public class PatchPluginBase implements PatchPlugin {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerHelper.getLogger(PatchPluginBase.class); 
	/**
	 * 60000 ms is one minute, chosen when the parameters contain "-s status" or "-s installed".
	 */
	protected static final long QUERY_TIMEOUT = 60000L;
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours, for every other action.
	 */
	protected static final long ACTION_TIMEOUT = 2 * 60 * 60 * 1000L; 
	private CodeHookBeanExt codeHookBean;
	/**
	 * Per-instance copies of the defaults, so the setters change the limits for one plugin only.
	 */
	private long queryTimeout = QUERY_TIMEOUT;
	private long actionTimeout = ACTION_TIMEOUT;
	
	public PatchPluginBase(CodeHookBeanExt codeHookBean) {
		setCodeHookBean(codeHookBean);
	}
	
	protected CommandExecutorOutput invoke(PatchBean patch) throws PatchException {
		return invoke(patch, null);
	}
	
	protected CommandExecutorOutput invoke(PatchBean patch, String parameter) throws PatchException {
		// With no code hook, nothing runs and callers receive null.
		if(getCodeHookBean() == null) {
			return null;
		}
		
		String additionalParameter = null;
		// Each later step prepends to this string, so the final order is: hook parameters, -f
		// file, -n ID, -e env file, -w dir. For example, hook parameters "-s apply", ID 42, file
		// p.tgz, no env file and dir /w give "-s apply -f p.tgz -n 42 -w /w".
		additionalParameter = "-w " + getCodeHookBean().getWorkingDir() + 
				(additionalParameter == null? "" : " " + additionalParameter);
		
		File wDir = new File(getCodeHookBean().getWorkingDir()); 
		// The command runs inside this directory, so it must exist first; if mkdirs fails, the
		// error is NoWorkingDir.
		if(!wDir.exists()) {
			logger.info("creating working directory: " + wDir);
			if(!wDir.mkdirs()) {
				throw new PatchException(PatchErrors.NoWorkingDir, wDir.getAbsolutePath() );
			}
		}
		
		// The -e flag is added only when an aggregate environment file path is available.
		if(TemplateBeanHelper.getCDomAggregateEnvFile() != null) {
			additionalParameter = "-e " + TemplateBeanHelper.getCDomAggregateEnvFile() + 
					(additionalParameter == null? "" : " " + additionalParameter);
		}
		
		if(patch != null && patch.getID() != null) {
			additionalParameter = "-n " + patch.getID() + 
					(additionalParameter == null? "" : " " + additionalParameter);
		}

		if(patch != null && patch.getPatchFile() != null) {
			additionalParameter = "-f " + patch.getPatchFile() + 
					(additionalParameter == null? "" : " " + additionalParameter);
		}

		if(getCodeHookBean().getParameterString() != null) {
			additionalParameter = getCodeHookBean().getParameterString() + 
					(additionalParameter == null? "" : " " + additionalParameter);
		}
		
		// The caller's parameter goes first; without one, the string starts with a space, e.g. "
		// -s apply -w /w".
		if(parameter != null && parameter.length() > 0) {
			parameter = parameter + 
					(additionalParameter == null? "" : " " + additionalParameter);
		} else {
			parameter = (additionalParameter == null? "" : " " + additionalParameter);
		}

		CommandExecutor executor = new CommandExecutor();

		String cmd; 
		// A VM ID of exactly "vsp" selects the vsp script; null or any other ID selects the VM
		// script.
		if (getCodeHookBean().getVmID() != null && getCodeHookBean().getVmID().equals("vsp")) {
			cmd = "/opt/jaltatia/vsp/bin/patch/patch-vsp-sudoer.sh " + codeHookBean.name + " " + parameter;
		} else {
			cmd = "/opt/jaltatia/vsp/bin/patch/patch-vm-sudoer.sh " + codeHookBean.name + " " + parameter;
		}
		// The timeout is judged on the whole argument string, so "-s status" coming from the
		// hook's own parameters also gets the one-minute limit.
		long timeout = getTimeout(parameter);
		
		if (logger.isInfoEnabled()) {
			logger.info( "Going to execute command: \'" + cmd + "\'. Timeout:" + timeout + "ms, parameters:" + parameter);  
		}
  
        CommandExecutorOutput output;
        try {        	
	        output = executor.execute(cmd, null, getCodeHookBean().getWorkingDir(), timeout); 
        } catch (TimeoutException e) {
        	logger.error("Failed to invoke command: " + cmd + ", reason: timeout after " + timeout + "ms", e);
        	output = new CommandExecutorOutput();
        	output.setError(e.getMessage());
        	output.setExitValue(PatchErrors.Timeout.getErrorCode());
        	throw new PatchException(output.getExitValue(), output.getError(), output.getOutput());
        } catch (Exception e) { 
        	logger.error("Failed to invoke command: " + cmd + ", reason: " + (e == null? "null" : e.getMessage()), e);
        	output  = new CommandExecutorOutput();
        	output.setError(e.getMessage());
        	output.setExitValue(PatchErrors.GenericError.getErrorCode());
        	throw new PatchException(output.getExitValue(), output.getError(), output.getOutput());
        }
        
		// A non-zero exit throws with the script's own exit code, stderr and stdout.
		if (output.getExitValue() != 0) {
			logger.info("Failed to invoke command: " + cmd + ", exitCode: " + output.getExitValue() + 
					", stderr: " + output.getError() + ", stdout: " + output.getOutput());
			throw new PatchException(output.getExitValue(), output.getError(), output.getOutput());
		}
		
		if (logger.isInfoEnabled()) {
			logger.info("Successfully executed command: " + cmd + ", exitCode: " + output.getExitValue() + 
					", stderr: " + output.getError() + ", stdout: " + output.getOutput());
		}
		
		return output;
	}

	
	public CodeHookBeanExt getCodeHookBean() {
		return codeHookBean;
	}

	public void setCodeHookBean(CodeHookBeanExt codeHookBean) {
		this.codeHookBean = codeHookBean;
	}
	
	/**
	 * Plain substring test on the full argument string; any other text selects the action timeout.
	 */
	public long getTimeout(String parameters) {
		if(parameters.contains("-s status") || parameters.contains("-s installed")) {
			return getQueryTimeout();
		} else {
			return getActionTimeout();
		}
	}

	public long getQueryTimeout() {
		return queryTimeout;
	}

	public void setQueryTimeout(long queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	public long getActionTimeout() {
		return actionTimeout;
	}

	public void setActionTimeout(long actionTimeout) {
		this.actionTimeout = actionTimeout;
	}
		
}
