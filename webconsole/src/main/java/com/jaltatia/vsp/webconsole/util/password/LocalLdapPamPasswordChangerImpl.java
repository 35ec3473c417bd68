/*
 * Changes a local user's password by running a PAM-backed task, and backdates the account's
 * password-modified timestamp by running a script on the host over SSH. changePassword first reads
 * the advanced-password flag. Only when that read does not throw does it build a
 * ChangePasswordThroughPamTask from the values given to the constructor and call it. A failed
 * change appends a localized message to the caller's errorMessages list, so callers read that list
 * after a false result. backdatePasswordModifiedTimestamp does not depend on changePassword and
 * reports success only for exit value 0.
 */
package com.jaltatia.vsp.webconsole.util.password;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.tasks.ChangePasswordThroughPamTask;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.File;
import java.util.List;

public class LocalLdapPamPasswordChangerImpl implements PasswordChangeManager {
   
	private static final Logger logger = LoggerHelper.getLogger(LocalLdapPamPasswordChangerImpl.class);

	private String userName;
	private String oldPassword;
	private String newPassword;
	private boolean changeOwnPasswd;
	/**
	 * Owned by the caller and only appended to here. It must not be null when the change fails,
	 * because the failure message is added without a null check.
	 */
	private List<String> errorMessages;
	private CommandExecutor executor;
	
	/**
	 * Script run through the SSH executor, with the shell-quoted user name as its only argument.
	 */
	private static final String BACKDATE_PASSWORD_MODIFIED_TIMESTAMP = "/opt/jaltatia/bin/backdateLdapTimestamp.sh";

	public LocalLdapPamPasswordChangerImpl(String userName, String oldPassword, String newPassword, boolean changeOwnPasswd,
			                    List<String> errorMessages, CommandExecutor executor) {
    	this.userName =userName;
    	this.oldPassword = oldPassword;
    	this.newPassword = newPassword;
    	this.changeOwnPasswd=changeOwnPasswd;
    	this.errorMessages =errorMessages;
    	this.executor = executor;
    }

	@Override
	public boolean changePassword() {

		boolean result = false;
		boolean isEnabledAdvancedPasswords = false;
		
		// Fills the {0} placeholder of the failure message with the user name.
		Object[] args = {userName};
		
		logger.info("Starting password change for user [" + userName + "]");
		
		// If reading the flag throws, result stays false, the change is skipped and no message is
		// added, so the caller gets false with the list unchanged.
		try {
			// Get the enabled advanced passwords flag value
			isEnabledAdvancedPasswords = this.getEnabledAdvancedPasswordsFlag();
			result = true;
		} catch (Exception e) {
			logger.error("An error occurred while trying to determine if Advanced Password flag is enabled or not: " + e.toString(), e);
			result = false;
		}
		
		if ( result ) {
			// Now perform the password change (only if the advanced passwords flag could be obtained)
			result = changePasswordCommandStatus(userName,newPassword);
			
			if ( !result ) {
                               String msgFailedPasswdChange = "Password change failed for user: {0}.  Please " +
                               "click the Password Rules button to view the rules.";
			
				errorMessages.add(MessageDisplayUtil.constructMessageFromResourceBundle("passwordChange_failed_message", msgFailedPasswdChange, args) );
			}
		}
		logger.info("\nchangePassword result = [" + result +"]\n");
		return result;		
	}
	
	/**
	 * Takes username and newPassword from its parameters but oldPassword, changeOwnPasswd and
	 * executor from the fields. Any exception from building or calling the task is logged and
	 * gives false.
	 */
	protected boolean changePasswordCommandStatus(String username, String newPassword)
	{
		ChangePasswordThroughPamTask changePasswdTask = null;
		Boolean result = Boolean.FALSE;
		try {
			changePasswdTask = getChangePasswordThroughPamTask(username,
					oldPassword, newPassword, changeOwnPasswd, executor);
			result = changePasswdTask.call();
			
		} catch (Exception e) {
			logger.error("Could not instantiate ChangePasswordThroughPamTask: " + e.toString(), e);
		} 
		return result;
	}

	/**
	 * This method gets the enabled advanced passwords flag.
	 * 
	 * @return enabledAdvancedPasswords The enabled advanced passwords flag
	 *         value.
	 * @throws SecurityException
	 */
	protected boolean getEnabledAdvancedPasswordsFlag() throws SecurityException {
	
		// The result is only whether the fixed flag file exists; its content is never read, so an
		// empty file still counts as enabled.
		logger.info("getEnabledAdvancedPasswordsFlag()-> entered");
		File flagFile = new File("/vspdata/security/enabledAdvancedPasswords.flag");	
		return flagFile.exists();
	}
	
	/**
	 * Creates the task that changes the password through PAM.
	 * 
	 * @throws TaskException
	 */
	protected ChangePasswordThroughPamTask getChangePasswordThroughPamTask(String userName,String oldPassword, String newPassword, boolean changeOwnPasswd,
			CommandExecutor executor) throws TaskException {
		// Protected, so a subclass can override it to return a different task for
		// changePasswordCommandStatus to call.
		return new ChangePasswordThroughPamTask(userName,oldPassword, newPassword,  changeOwnPasswd, executor);
	}

	@Override
	public boolean backdatePasswordModifiedTimestamp() {
		// A new executor is created on every call; none is kept between calls.
		Dom0CommandExecutor dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();

		// The user name is single-quoted so that spaces or shell characters in it stay one
		// argument to the script.
		CommandExecutorOutput output = dom0Executor.runSshCommand(BACKDATE_PASSWORD_MODIFIED_TIMESTAMP+" "+shellQuote(userName));

		// Only exit value 0 counts as success; any other value logs both the error and the normal
		// output streams.
		if(output.getExitValue() == 0){
			logger.info("account " + userName + " password modified timestamp is backdated successfully");
			return true;
		}else {
			logger.error("account " + userName+" password modified timestamp failed to backdate.\nError msg: " + output.getError() + ".\nOutput msg: " + output.getOutput());
			return false;
		}
		
	}

	/**
	 * Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped quote,
	 * reopen). For example a'b becomes 'a'\''b', and null becomes '', an empty argument.
	 */
	private static String shellQuote(String value) {
		if (value == null) {
			return "''";
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
