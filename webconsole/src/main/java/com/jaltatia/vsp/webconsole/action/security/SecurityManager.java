package com.jaltatia.vsp.webconsole.action.security;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.Domain;
import com.jaltatia.vsp.webconsole.action.Setter;
import com.jaltatia.vsp.webconsole.action.security.loginBanner.LoginBannerConstants;
import com.jaltatia.vsp.webconsole.action.security.loginBanner.LoginBannerReader;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Main class for the configuring/updating/deleting the Linux OS Security
 * settings for Cdom as well as for Dom0.
 *
 */

public class SecurityManager extends Setter {
	/* commands used with grep */
	private static final String grepCmd = "grep";
	private static final String grepGrubPasswordEntryCmd = "grep password /boot/grub/grub.conf";
	private static final String grepHostsAllowCmd = "grep -v ^# /etc/hosts.allow";
	private static final String grepHostsDenyCmd = "grep -v ^# /etc/hosts.deny";

	/**
	 * The Cdom script runs locally through sudo. The Dom0 script runs over ssh without sudo.
	 */
	private static final String jitcCdomCmd = "sudo /opt/jaltatia/vsp/bin/jitc/ConfigureJITC";
	private static final String jitcDom0Cmd = "/opt/jaltatia/bin/jitc/ConfigureJITC";
	
	private static final String DOM0_DEBUGGING_TOOLS_SCRIPT = "/opt/jaltatia/bin/jitc/debugging_tools";
	private static final String CDOM_DEBUGGING_TOOLS_SCRIPT = "/opt/jaltatia/vsp/bin/jitc/debugging_tools";
	private static final String DEBUGGING_TOOLS = "wireshark";
	
	private static final String UPDATE_HOSTS_FILE  = "/opt/jaltatia/vsp/bin/jitc/updateHostsFile";
	private static final String ADVANCED_PASSWORD_SCRIPT = "sudo /opt/jaltatia/vsp/bin/jitc/strongPassword";
	
	private static Logger logger = LoggerHelper.getLogger(SecurityManager.class);
	private LoginBannerReader loginBannerReader;
	
	/** Flag file marking that advanced passwords are enabled */
	public static final String ENABLED_ADVANCED_PASSWORDS_FLAG = "/vspdata/security/enabledAdvancedPasswords.flag";
	/**
	 * Holds the last flag value read from disk; both load() and updateEnabledAdvancedPasswords
	 * refresh it.
	 */
	public boolean currentEnabledAdvancedPasswordsFlag = false;

	
	public SecurityManager() {
		currentEnabledAdvancedPasswordsFlag = false;
	}

	public SecurityManager(LoginBannerReader loginBannerReader) {
		this();
		this.loginBannerReader = loginBannerReader;
	}

	/**
	 * Load the Operating System Security Configuration details such as the
	 * GRUB/BIOS password, hosts allow and deny list it back to the user.
	 * 
	 * @return SecurityConfiguration Object that contains the Operating System Security Configuration details.
	 */
	public SecurityConfiguration load() {
		SecurityConfiguration config = new SecurityConfiguration();

		// Check whether jitc flag exists on cdom or not
		// if "true" then it means that JITC should be enabled
		// else it means that JITC should not be enabled.
		boolean jitcFlag = getJitcFlag();
		config.hasEnabled = jitcFlag;
		config.enabled = jitcFlag;

		// Check whether advanced passwords flag exists on cdom or not
		// if "true" then it means that Enabled Advanced Passwords should be enabled
		// else it means that Enabled Advanced Passwords should not be enabled.
		currentEnabledAdvancedPasswordsFlag = getEnabledAdvancedPasswordsFlag();
		config.setEnabledAdvancedPasswords(currentEnabledAdvancedPasswordsFlag);


		// Check whether the Grub Password (BIOS Passwd) is defined or not.
		CommandExecutorOutput output = getDom0CommandOuput(grepGrubPasswordEntryCmd);
		// Exit 0 means a line containing "password" was found, 1 means none was found and
		// hasGrubPassword keeps its default, and 2 means grep itself failed.
		if (output.getExitValue() == 0) {
			// This means that the BIOS password is set
			config.setHasGrubPassword(true);
		} else if (output.getExitValue() == 2) {
			logger.error(grepGrubPasswordEntryCmd + " exit with error code 2. error message: "  + output.getOutput());
			throw new RuntimeException(grepGrubPasswordEntryCmd + " exit with code 2");
		} 

		// Password fields are always returned empty; no stored password is ever read back to the
		// UI.
		config.grubPassword = "";
		config.grubPasswordConfirm = "";
		config.rootPassword = "";

		// Grab all the active entries in the hosts.allow/hosts.deny files on
		// cdom and dom0
		config.cdomHostsAllow = runCdomCommand(grepHostsAllowCmd);
		config.cdomHostsDeny = runCdomCommand(grepHostsDenyCmd);
		config.dom0HostsAllow = runDom0Command(grepHostsAllowCmd);
		config.dom0HostsDeny = runDom0Command(grepHostsDenyCmd);

		// Need to check whether debugging tools are removed or not.
		// a zero exit value means that the debugging tools are still installed.
		String command = DOM0_DEBUGGING_TOOLS_SCRIPT + " -p " + DEBUGGING_TOOLS;
		boolean foundOnDom0 = executeCommand(command, Domain.DOM0).getExitValue() == 0;
		command = "sudo " + CDOM_DEBUGGING_TOOLS_SCRIPT + " -p " + DEBUGGING_TOOLS;
		boolean foundOnCDom = executeCommand(command, Domain.CDOM).getExitValue() == 0;
		// A mismatch is only logged. The tools count as removed only when absent from both
		// domains.
		if (foundOnDom0 != foundOnCDom) {
			logger.warn("Inconsistent Dom0 and CDom setup. " + DEBUGGING_TOOLS + (foundOnDom0? " found on Dom0 but NOT on CDom." : " NOT found on Dom0 but found on CDom."));
		}
		// Set the removeDebuggingTools to true only if the debugging tools are not found on the system.
		config.setRemovedDebuggingTools(!foundOnDom0 && !foundOnCDom);
		
		// These calls need the LoginBannerReader constructor, because the no-arg constructor
		// leaves loginBannerReader null.
		config.loginBannerHeader = loginBannerReader.getBannerHeaderText();
		config.loginBanner = loginBannerReader.getBannerText();
		return config;
	}

	/**
	 * Persist the Operating System Security Configuration details in /vspdata/security directory in the CDOM.
	 * If the file alreay exist, then it is overwritten with the new data.
	 * 
	 * @param config
	 *            SecurityConfig object containing the user entered settings
	 *            configured through the Webconsole UI.
	 * 
	 */
	public void save(SecurityConfiguration config) {
		logger.info("entering save()");
		// save() stops at the first step that throws; earlier steps are not undone.
		updateGrubPassword(config);
		updateEnabledAdvancedPasswords(config);

		// configure hosts allow/deny on cdom
		saveCdomHostsAllowDeny(config);
		// configure hosts allow/deny on dom0
		saveDom0HostsAllowDeny(config);

		// Run the updateHostsFile script to apply the saved hosts allow/deny lists.
		String cmd = "sudo " + UPDATE_HOSTS_FILE;
		// This must run after both allow/deny files are written. If it throws, the login banner
		// and debugging-tool steps are skipped, but the grub, password and list changes already
		// made stay in place.
		runCdomCommand(cmd);

		// Configure LoginBanner on both cdom and dom0.
		saveLoginBanner(config);

		// If 'Remove Debugging Tools' CheckBox is checked then remove the
		// debugging tools on dom0 and cdom.
		if (config.isDisableDebugging()) {

			String command = DOM0_DEBUGGING_TOOLS_SCRIPT + " -r "	+ DEBUGGING_TOOLS;
			boolean removedFromDom0 = executeCommand(command,	Domain.DOM0).getExitValue() == 0;
			command = "sudo " + CDOM_DEBUGGING_TOOLS_SCRIPT
					+ " -r " + DEBUGGING_TOOLS;
			// Exit 0 from the -r script counts as removed. The flag is set only if both domains
			// succeed.
			boolean removedFromCDom = executeCommand(command, Domain.CDOM).getExitValue() == 0;

			if (removedFromDom0 != removedFromCDom) {
				logger.warn("Inconsistent Dom0 and CDom setup. " + DEBUGGING_TOOLS + (removedFromDom0? " found on Dom0 but NOT on CDom." : " NOT found on Dom0 but found on CDom."));
			}
			// Set the removeDebuggingTools to true only if the debugging tools are removed successsfully from the system.
			config.setRemovedDebuggingTools(removedFromDom0 && removedFromCDom);
		}

	}

	/**
	 * FileWriter truncates any existing file. A newline is added only to non-empty text, so empty
	 * text gives an empty file. The writer is closed even if write fails.
	 */
	protected void saveToFile(String fileName, String text, boolean appendNewLine) throws IOException{
		FileWriter writer = null;
		if(appendNewLine && StringUtils.isNotEmpty(text)){
			text += "\n";
		}
		try {
            writer = new FileWriter(fileName);
            writer.write(text);
            writer.flush();	
        }finally{
            if(writer != null){
            	writer.close();
            }
        }
	}
	
	/**
	 * A file that does not exist counts as successfully deleted.
	 */
	protected boolean deleteFile(String fileName){
		File f = new File(fileName);
		boolean result = true;
		if(f.exists()){
			result = f.delete();
		}
		return result;
	}
	
	private void saveCdomHostsAllowDeny(SecurityConfiguration config) {
		logger.info("configuring/updating Cdom Host Allow and Deny Lists");
		
		try {
			saveToFile("/vspdata/security/cdomHostsAllow", config.cdomHostsAllow, true);
			saveToFile("/vspdata/security/cdomHostsDeny", config.cdomHostsDeny, true);
		}catch(Exception e) {
			logger.error("Error configuring/updating Cdom Host Allow/Deny lists");
			throw new RuntimeException(e);
		}
	}

	private void saveDom0HostsAllowDeny(SecurityConfiguration config) {
		logger.info("configuring/updating Dom0 Host Allow and Deny Lists");
		try {
			saveToFile("/vspdata/security/dom0HostsAllow", config.dom0HostsAllow, true);
			saveToFile("/vspdata/security/dom0HostsDeny", config.dom0HostsDeny, true);
		}catch(Exception e) {
			logger.error("Error configuring/updating Dom0 Host Allow/Deny lists");
			throw new RuntimeException(e);
		}

	}

	public void saveLoginBanner(SecurityConfiguration config) {
		logger.info("configuring/updating Login Banner for Cdom");

		try {
			// When both header and banner are blank the banner is removed instead of written, and
			// any delete error is wrapped again here.
			if(StringUtils.isBlank(config.getLoginBannerHeader()) && StringUtils.isBlank(config.getLoginBanner())) {
				deleteLoginBanner();
				return;
			}
		} catch (Exception e) {
			logger.error("Error configuring/updating Login banner for Cdom.", e);
			throw new RuntimeException(e);
		}

		//check for trailing whit spaces
		//Replace all the trailing white spaces with one new line character in the given string by regular expression.
		config.loginBanner = config.loginBanner.replaceAll("\\s+$", "\n");
		// Add new line to if not exist in trailer of banner text
		if(! config.loginBanner.endsWith("\n"))
			config.loginBanner += "\n";
		
		boolean result = true;
		String cmdOutput = null;
		// The file holds the header, a newline, then the banner ending in exactly one newline. For
		// example, header "H" and banner "Hi  \n\n" give "H\nHi\n".
		try {
			// First write it to a temp file on CDOM. Later that temp file will be copied to the real banner filename.
			saveToFile(LoginBannerConstants.CDOM_TEMP_LOGIN_BANNER_FILE, config.loginBannerHeader + "\n" +  config.loginBanner, false);

			cmdOutput = runCdomCommand(LoginBannerConstants.COPY_TEMP_TO_REAL_LOGIN_BANNER_ON_CDOM);			
		}
		catch(Exception e) {
			logger.error("Error occurred when trying copy the saved temp Login banner to " + LoginBannerConstants.CDOM_LOGIN_BANNER_FILE + " on Cdom: " + e.toString(), e);
			result = false;
			throw new RuntimeException(e);
		}

		// Now, do the same and copy the file from cdom to dom0 using scp.
		logger.info("configuring/updating Login Banner for Dom0");
		try {
			// Dom0 receives the real Cdom banner file, not the temp file, so it gets whatever the
			// Cdom copy now holds.
			runScpToDom0(LoginBannerConstants.CDOM_LOGIN_BANNER_FILE, LoginBannerConstants.DOM0_LOGIN_BANNER_FILE, false);
		} catch (Exception e) {
			logger.error("Error configuring/updating Login banner for Dom0.  Also rolling back changes for Cdom's Login banner.");
			// On failure the Cdom banner is deleted rather than restored to its earlier text.
			FileUtils.deleteQuietly(new File(LoginBannerConstants.CDOM_LOGIN_BANNER_FILE));
			throw new RuntimeException(e);
		}

		logger.info("Successfully saved the Login Banner in Cdom as well as Dom0");
	}
	
	
	/**
	 * Dom0 is deleted first because the Cdom banner file is the source used to restore Dom0 on any
	 * later failure, so the Cdom copy must be removed last.
	 */
	public void deleteLoginBanner() {
		File f = null;
		boolean result = true;        
		String cmdOutput = null;
		
		logger.info("deleting Login Banner on Dom0");
		// First delete it on dom0
		try{		
			runDom0Command(LoginBannerConstants.DELETE_LOGIN_BANNER_ON_DOM0, true);
		}catch(Exception e){
			logger.error("Error deleting Login banner for Dom0.  Since we have not deleted the Cdom's login banner yet, we need to re-instate dom0' login banner.");
			// The restore runs quietly so a failed copy back is only logged and the original
			// delete error is what reaches the caller.
			runScpToDom0Quietly(LoginBannerConstants.CDOM_LOGIN_BANNER_FILE, LoginBannerConstants.DOM0_LOGIN_BANNER_FILE); // need to rollback the changes done on dom0
			StringBuilder errorMsg = new StringBuilder();
			String msg = "Unable to delete Login banner."; 
			errorMsg.append(MessageDisplayUtil.constructMessageFromResourceBundle("security_login_banner_unable_to_delete", msg));
			errorMsg.append(", ");
			errorMsg.append(e.toString());	
			throw new RuntimeException(errorMsg.toString(), e);
		}
		
		try {
			StringBuilder errorMsg = null;
			try {
				cmdOutput = runCdomCommand(LoginBannerConstants.DELETE_LOGIN_BANNER_ON_CDOM);
			}catch(Exception e) {
				logger.error("Error occurred when trying to delete the Login Banner on Cdom: " + e.toString(), e);
				result = false;
			}

			if (!result) {
				errorMsg = new StringBuilder();
				String msg = "Unable to delete Login banner."; 
				logger.error(msg + " on Cdom.");
				errorMsg.append(MessageDisplayUtil.constructMessageFromResourceBundle("security_login_banner_unable_to_delete", msg));
				
				// we need to rollback the changes done on dom0
				logger.error("Error deleting Login banner for Dom0.  Since we have not deleted the Cdom's login banner yet, we need to rollback dom0's login banner deletion.");
				// The Cdom file still exists here, so it restores the banner that was just deleted
				// on Dom0.
				runScpToDom0Quietly(LoginBannerConstants.CDOM_LOGIN_BANNER_FILE, LoginBannerConstants.DOM0_LOGIN_BANNER_FILE);
				throw new RuntimeException(errorMsg.toString());
			}
		}catch(SecurityException se) {
			String msg = "Unable to delete Login banner." + "  " + se.toString();
			logger.error("Unable to delete Login banner on Cdom.  Trying to rollback dom0's login banner deletion.");
			// we need to rollback the changes done on dom0
			runScpToDom0Quietly(LoginBannerConstants.CDOM_LOGIN_BANNER_FILE, LoginBannerConstants.DOM0_LOGIN_BANNER_FILE); 
			StringBuilder errorMsg = new StringBuilder();			
			errorMsg.append(MessageDisplayUtil.constructMessageFromResourceBundle("security_login_banner_unable_to_delete", msg));	
			throw new RuntimeException(errorMsg.toString());
		}

		logger.info("Successfully deleted the Login Banner in Cdom as well as Dom0");
	}
	
	private void updateGrubPassword(SecurityConfiguration config) {
		logger.info("updateGrubPassword() entered");
		/*
		 * Let's assume that the UI does all the vaildation about the user entered Grub Password.
		 * UI would alert user if:
		 * - password and confirmed password are not the same.
		 * - password length is too short
		 * - password is a comon dictionary word. 
		 */
		String clearPassword = config.getGrubPassword();
		// If password is empty then nothing to do here...
		if (StringUtils.isEmpty(clearPassword)) {
			return;
		}
		// single-quote the password so the remote shell takes it literally
		String cmd = "/opt/jaltatia/bin/jitc/grub-passwd '" + clearPassword.replace("'", "'\\''") + "'";
		runDom0Command(cmd, false); // not verbose since we do not want to show the
		// password in system log file.
		config.setHasGrubPassword(true);
	}

	/**
	 * The flag is re-read from disk instead of using the value from load(), and the script only
	 * runs when the requested value differs from it.
	 */
	private void updateEnabledAdvancedPasswords(SecurityConfiguration config) {
		logger.info("updateEnabledAdvancedPasswords() entered");
		String cmd = "";
		String action = "";

		// Get user specified enabled advanced password settting from the config object.
		boolean userSpecifiedAdvancedPasswordsEnabledValue = config.isEnabledAdvancedPasswords();
		
		// Get the current enabledAdvancedPasswords flag value from the cdom as boolean value
		currentEnabledAdvancedPasswordsFlag = getEnabledAdvancedPasswordsFlag();

		// enabledAdvancedPassword true || false
		logger.info("currentEnabledAdvancedPasswordsFlag = [" + currentEnabledAdvancedPasswordsFlag 
				+ "] userSpecifiedAdvancedPasswordsEnabledValue = ["
				+ userSpecifiedAdvancedPasswordsEnabledValue + "]");

		if (currentEnabledAdvancedPasswordsFlag != userSpecifiedAdvancedPasswordsEnabledValue) {
			// do the following if the user checks/uncheks the Enabled Advanced Password setting.
			action = (userSpecifiedAdvancedPasswordsEnabledValue == true) ? "enable" : "disable";
			cmd = ADVANCED_PASSWORD_SCRIPT + " " + action;

			// runCdomCommand throws on a non-zero exit, so a failed script leaves the flag file as
			// it was.
			runCdomCommand(cmd);
			if (userSpecifiedAdvancedPasswordsEnabledValue == true) {
				setEnabledAdvancedPasswordsFlag();
			}
			else {
				removeEnabledAdvancedPasswordsFlag();
			}
		} 
	}

	private String runCdomCommand(String cmd) {
		CommandExecutor executor = new CommandExecutor();
		CommandExecutorOutput out = executor.execute(cmd);
		logger.info("runCdomCommand()-> executing cmd = " + cmd);
		// grep exits with 1 when nothing matched, which is not an error
		if (out.getExitValue() != 0
				&& !(cmd.startsWith(grepCmd) && out.getExitValue() == 1)) {
			logger.error("Exit value: " + out.getExitValue());
			logger.error("Output: " + out.getOutput());
			logger.error("Error: " + out.getError());
			throw new RuntimeException(out.getError());
		}
		logger.info("runCdomCommand()-> Output: " + out.getOutput());
		return out.getOutput().trim();
	}

	/*
	 * Return just true/false to indicate pass/fail
	 */
	private boolean getCdomCommandStatus(String cmd) {
		CommandExecutor executor = new CommandExecutor();
		CommandExecutorOutput out = executor.execute(cmd);
		logger.info("getCdomCommandStatus()-> executing cmd = " + cmd);
		// Any non-zero exit is a normal "false" answer (for example, test -f on a missing file),
		// so it is logged at info and not thrown.
		if (out.getExitValue() != 0) {
			logger.info("Exit value: " + out.getExitValue());
			logger.info("Output: " + out.getOutput());
			logger.info("Error: " + out.getError());
			return false;
		}
		logger.info("getCdomCommandStatus()-> Output: " + out.getOutput());
		return true;
	}

	private String runDom0Command(String cmd) {
		return runDom0Command(cmd,false);
	}

	protected String runDom0Command(String cmd, boolean verbose) {
		Dom0CommandExecutor executor = getDom0CommandExecutor();
		CommandExecutorOutput out = executor.runSshCommand(cmd);
		if(verbose){
			logger.info("runDom0Command()-> executing dom0 cmd = " + cmd);
		}
		// As on Cdom, exit 1 is accepted only for commands that begin with "grep".
		if (out.getExitValue() != 0
				&& !(cmd.startsWith(grepCmd) && out.getExitValue() == 1)) {
			logger.error("Exit value: " + out.getExitValue());
			logger.error("Output: " + out.getOutput());
			logger.error("Error: " + out.getError());
			throw new RuntimeException(out.getError());
		}
		logger.info("runDom0Command()-> Output: " + out.getOutput());
		return out.getOutput().trim();
	}

	/**
	 * The exit value is not checked here, so the caller must check it.
	 */
	protected CommandExecutorOutput getDom0CommandOuput(String cmd) {
		Dom0CommandExecutor executor = getDom0CommandExecutor();
		return executor.runSshCommand(cmd);
	}

	protected String runScpToDom0Quietly(String srcFile, String destFile){
		return runScpToDom0(srcFile, destFile, true);
	}

	/**
	 * Perform Scp'ing file and directories from one location to other OR local to remote(dom0) host
	 * 
	 * @param srcFile
	 *            Name of the src file (can include path to the file)
	 * @param destFile
	 *            Name of the destination file (can include path to the file)
	 * @param quietly
	 *            if true, a failed scp is logged but no exception is thrown
	 *            
	 */
	protected String runScpToDom0(String srcFile, String destFile, boolean quietly) {
		Dom0CommandExecutor executor = getDom0CommandExecutor();
		// When quietly is true, a failed copy still returns its trimmed output.
		CommandExecutorOutput out = executor.runScpToDom0(srcFile, destFile, true);
		logger.info("Security.runScpToDom0()-> Scp'ing source file: " + srcFile + " to destination file: " + destFile);
		if (out.getExitValue() != 0) {
			logger.error("Exit value: " + out.getExitValue());
			logger.error("Output: " + out.getOutput());
			logger.error("Error: " + out.getError());
			if(!quietly){
				throw new RuntimeException(out.getError());
			}
		}
		logger.info("runScpToDom0()-> Output: [" + out.getOutput() + "]");
		logger.info("Exit value: [" + out.getExitValue() + "]");
		logger.info("Error: [" + out.getError() + "]");
		return out.getOutput().trim();
	}
	

	public void startAuditServiceOnSecondary() {		
		//add auditd service, "chkconfig --add auditd"
		final String ADD_AUDITD_SERVICE = "chkconfig --add auditd"; 
		//start audit daemon: service auditd start
		final String START_AUDITD_SERVICE = "service auditd start";
		// The service must be added before it is started; start is not attempted if add fails.
		if(executeCommandOnSecondary(ADD_AUDITD_SERVICE)){
			if(!executeCommandOnSecondary(START_AUDITD_SERVICE)){
				throw new RuntimeException("Failed to start auditd service");
			}
		}else{
			throw new RuntimeException("Failed to add auditd service");
		}
	}
		
	public void removeDebuggingToolOnSecondary(SecurityConfiguration config) {
		if(config.isDisableDebugging()) {
			String command = DOM0_DEBUGGING_TOOLS_SCRIPT + " -r "	+ DEBUGGING_TOOLS;
			logger.info("Try to remove debugging tool on secondary node");
			if(!executeCommandOnSecondary(command)) {
				throw new RuntimeException("Failed to remove wireshare rpm from secondary");
			}
		}
	}

	public void rebootDom0() throws ClusteringException {
		HaCommandExecutor haExecutor = HaCommandExecutorFactory.getCommandExecutor();
		// With HA running, the whole HA system is rebooted instead of only this Dom0.
		if(haExecutor.isRunning()) {
		    logger.info("HA is running, so reboot HA system");
		    haExecutor.rebootHaSystem();
		}
		else {
		    logger.info("HA is not running, reboot dom0");
		    String cmd = "reboot";
		    Dom0CommandExecutor dom0Executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		    // The exit value of reboot is not checked.
		    dom0Executor.runSshCommand(cmd);
		}
	}
	
	protected void setJitcFlag() {
		logger.info("setJitcFlag()-> entered");
		String cmd = "touch /vspdata/security/jitc";
		runCdomCommand(cmd);
	}

	/**
	 * True only when the flag file exists, because test -f exits 0.
	 */
	protected boolean getJitcFlag() {
		logger.info("getJitcFlag()-> entered");
		String cmd = "test -f /vspdata/security/jitc";
		return getCdomCommandStatus(cmd);
	}

	protected void setEnabledAdvancedPasswordsFlag() {
		logger.info("setEnabledAdvancedPasswordsFlag()-> entered");
		String cmd = "touch " + ENABLED_ADVANCED_PASSWORDS_FLAG;
		runCdomCommand(cmd);
	}
	
	protected void removeEnabledAdvancedPasswordsFlag() {
		logger.info("removeEnabledAdvancedPasswordsFlag()-> entered");
		String cmd = "rm -f " + ENABLED_ADVANCED_PASSWORDS_FLAG;
		runCdomCommand(cmd);
	}

	protected boolean getEnabledAdvancedPasswordsFlag() {
		logger.info("getEnabledAdvancedPasswordsFlag()-> entered");
		String cmd = "test -f " + ENABLED_ADVANCED_PASSWORDS_FLAG;
		return getCdomCommandStatus(cmd);
	}

	/**
	 * Run the JITC configuration script on cdom.
	 */
	public void enableCdomJitc() {
		logger.info("enableCdomJitc()-> entered");
		CommandExecutor executor = new CommandExecutor();
		CommandExecutorOutput out = executor.execute(jitcCdomCmd);
		if (out.getExitValue() != 0) {
			logger.error("Exit value: " + out.getExitValue());
			logger.error("Output: " + out.getOutput());
			logger.error("Error: " + out.getError());
			throw new RuntimeException("Failed to enable cdom JITC. " + out.getError());
		}
		// Stderr is logged even on success, since the script may write to it without failing.
		logger.info("enableCdomJitc()-> Output:\n" + out.getOutput());
		logger.info("enableCdomJitc()-> Error Output:\n" + out.getError());		
	}
	
	public void enableDom0Jitc() {
		logger.info("enableDom0Jitc()-> entered");
		// This will be executed on Dom0 (service domain) 
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput out = executor.runSshCommand(jitcDom0Cmd);
		if (out.getExitValue() != 0) {
			logger.error("Exit value: " + out.getExitValue());
			logger.error("Output: " + out.getOutput());
			logger.error("Error: " + out.getError());
			throw new RuntimeException("Failed to enable dom0 JITC. " + out.getError());
		}
		logger.info("enableDom0Jitc()-> Output:\n" + out.getOutput());
		logger.info("enableDom0Jitc()-> Error Output:\n" + out.getError());
	}
	
}
