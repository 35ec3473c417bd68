package com.jaltatia.vsp.webconsole.failover;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventCode;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.vsp.webconsole.bean.StonithInfoBean;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.failover.exception.CrossoverConnectionFailureException;
import com.jaltatia.vsp.webconsole.failover.exception.DifferentNetworkSettingsException;
import com.jaltatia.vsp.webconsole.failover.exception.DifferentPlatformVersionsException;
import com.jaltatia.vsp.webconsole.failover.exception.MissingRemoteCdomException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.logging.MsgCodes;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.PropertyHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class implementation contains the HA commands executed over SSH. It uses the
 * VSP HA command line to perform all operations.
 * When the command execution fails, a SP HA alarm can be raised. In some cases, the command
 * execution's alarm has to be suppressed after it has been printed once, in order to avoid the
 * generation of too many alarms. In this case, add to the set of suppressed alarm codes!
 */
public class HaCommandExecutorImpl implements HaCommandExecutor {
	private static final String DELAYED_CMD_START_SECS = "5";
	/**
	 * Exit codes of the vspha script that createCluster and startCluster turn into specific
	 * exceptions.
	 */
	private static final int ERR_CODE_REM_CDOM_NOT_ACCESSIBLE = 100;
	private static final int ERR_CODE_PLATFORM_VERSIONS = 101;
	private static final int ERR_CODE_XOVER_CABLE = 102;
	private static final int ERR_CODE_NET_SETTINGS = 103;
	private static final String PASS_KEY_CDOM = "standbyCdom";
	private static final String PASS_KEY_PREF_IPMI = "preferredIpmi";
	private static final String PASS_KEY_STDBY_IPMI = "standbyIpmi";
	private static Logger logger = LoggerHelper.getLogger(HaCommandExecutorImpl.class);

  private static final boolean DEBUG = true;
  private static final String DEBUG_OPTION = "--debug ";
  private static final String PASSWORDS_FILE = "/opt/jaltatia/ha/scripts/.passwords";

	// ************** HA COMMANDS **************
	// Status commands (run without the debug option)
	private static final String VSP_HA_COMMAND = "/opt/jaltatia/ha/scripts/vspha " + (DEBUG ? DEBUG_OPTION : "");
	/**
	 * The stdout of status -l and read-ipmi is parsed as properties.
	 */
	private static final String HA_STATUS_CMD = "/opt/jaltatia/ha/scripts/vspha status -l";
	private static final String HA_RETRIEVE_STONITH = "/opt/jaltatia/ha/scripts/vspha read-ipmi";
	private static final String HA_WRITE_IPMI = "/opt/jaltatia/ha/scripts/vspha write-ipmi";
	private static final String HA_DELETE_IPMI = "/opt/jaltatia/ha/scripts/vspha delete-ipmi";

	// Maintenance commands
	private static final String HA_CREATE_CLUSTER_CMD = VSP_HA_COMMAND + "createcluster";
	/**
	 * VSP_HA_COMMAND already ends with a space after --debug, so subcommand names are appended
	 * without one.
	 */
	private static final String HA_REMOVE_CLUSTER_CMD = VSP_HA_COMMAND + "removecluster";
	private static final String HA_CHANGE_SYNC_SPEED = VSP_HA_COMMAND + "sync-rate -r ";
	private static final String HA_PAUSE_SYNC = VSP_HA_COMMAND + "pause-sync";
	private static final String HA_RESUME_SYNC = VSP_HA_COMMAND + "unpause-sync";
	private static final String HA_SYNC_SERVICES_CMD = VSP_HA_COMMAND + "sync-services";
	private static final String HA_REMOVE_VMS_CMD = VSP_HA_COMMAND + "remove-vms";
	private static final String HA_REFRESH_VMS_CMD = VSP_HA_COMMAND + "refresh-vms";
	private static final String HA_STOP_STANDBY_CRM_CMD = VSP_HA_COMMAND + "stop-standby-crm";
	private static final String HA_START_STANDBY_CRM_CMD = VSP_HA_COMMAND + "start-standby-crm";
	private static final String HA_IS_STARTABLE = VSP_HA_COMMAND + "is-startable";

	// Maintenance commands with delay
	private static final String NOHUP_VSP_HA_COMMAND = "/opt/jaltatia/ha/scripts/nohup_commands.sh ";
	/**
	 * The nohup wrapper receives the debug option before the subcommand name.
	 */
	private static final String NOHUP_HA_START_CLUSTER_CMD = NOHUP_VSP_HA_COMMAND + (DEBUG ? DEBUG_OPTION : "") + "start";
	private static final String NOHUP_HA_STOP_CLUSTER_CMD = NOHUP_VSP_HA_COMMAND + (DEBUG ? DEBUG_OPTION : "") + "stop";
	private static final String NOHUP_HA_MAKE_ACTIVE_CMD = NOHUP_VSP_HA_COMMAND + (DEBUG ? DEBUG_OPTION : "") + "switchover";
	private static final String NOHUP_HA_UPGRADE_PLATFORM_CMD = NOHUP_VSP_HA_COMMAND + (DEBUG ? DEBUG_OPTION : "") + "upgrade-platform";
	private static final String NOHUP_REBOOT_HA_SYSTEM_CMD = NOHUP_VSP_HA_COMMAND + (DEBUG ? DEBUG_OPTION : "") + "reboot";
	private static final String NOHUP_SHUTDOWN_HA_SYSTEM_CMD = NOHUP_VSP_HA_COMMAND + (DEBUG ? DEBUG_OPTION : "") + "shutdown";
	// *****************************************

	private static final String[] PLATFORM_UPG_TYPES = { "cdom", "dom0", "both" };

	/**
	 * 3600000 ms is one hour, compared against the time since the alarm was last raised.
	 */
	private static final long ALARM_SUPPRESS_TIME_MS = 3600000L; // Alarms are suppressed every 1 hour max
	private static final Set<EventCode> SUPPRESSABLE_ALARMS = new HashSet<EventCode>(Arrays.asList( MsgCodes.A_INCORRECTHARETIEVESTATUSCMD ));
	/**
	 * Holds only suppressible codes, each with the time it was last raised.
	 */
	private static final Map<EventCode,Long> alarmLastRaisedAt = new HashMap<EventCode,Long>();

	/**
	 * Static, so suppression applies to every instance at once.
	 */
	private static boolean commandsSuppressed = false;

	/**
	 * Allows default constructor only.
	 */
	HaCommandExecutorImpl() {
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.failover.HaCommandExecutor#changeSyncSpeed(java.lang.String)
	 */
	@Override
	public void changeSyncSpeed(final String speed) throws ClusteringException {
		logger.info("Executing Change Sync. Speed");
		List<String> paramList = new ArrayList<String>();
		paramList.add(speed);
		// HA_CHANGE_SYNC_SPEED ends in "-r ", and trimming it leaves the separator to
		// createParametersString, giving "...sync-rate -r '50'" for speed 50.
		executeSshHACommand(false, HA_CHANGE_SYNC_SPEED.trim() + createParametersString(paramList), true, null);
		logger.info("Change Sync. Speed Finished");
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.failover.HaCommandExecutor#pauseSync()
	 */
	@Override
	public void pauseSync() throws ClusteringException {
		logger.info("Executing Pause Sync");
		executeSshHACommand(false, HA_PAUSE_SYNC, true, null);
		logger.info("Pause Sync Finished");
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.failover.HaCommandExecutor#resumeSync()
	 */
	@Override
	public void resumeSync() throws ClusteringException {
		logger.info("Executing Resume Sync");
		executeSshHACommand(false, HA_RESUME_SYNC, true, null);
		logger.info("Resume Sync Finished");
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.failover.HaCommandExecutor#createCluster
	 */
	@Override
	public void createCluster(final String remoteDomainAddress, final String remoteUser, final String remotePassword,
                            final String networkInterface, final String crossoverInterface,
	                          final boolean isStonithOn, final String stonithIp, final String stonithUsername, final String stonithKey,
	                          final String stonithRemoteIp, final String stonithRemoteUsername, final String stonithRemoteKey)
			throws MissingRemoteCdomException, ClusteringException {
    List<String> paramList = new ArrayList<String>();
		paramList.add("-c");
		paramList.add(remoteDomainAddress);
    paramList.add("-u");
    paramList.add(remoteUser);
    paramList.add("-i");
    paramList.add(networkInterface);
    paramList.add("-x");
    paramList.add(crossoverInterface);
    paramList.add("-p");
    paramList.add("local");

		// retrieve (and save into ".password" file whatever passwords are needed
		initPasswordsFile();
		// The results of initPasswordsFile and savePasswordForKey are not checked; a failure there
		// is only logged and createcluster still runs.
		savePasswordForKey(PASS_KEY_CDOM, remotePassword);

		if (isStonithOn) {
			logger.info("Executing Create Cluster with Stonith");
      paramList.add("-s"); // "stonithType"
      paramList.add("ipmi"); // "stonithType"
      paramList.add("--preferred-ipmi-username");
      paramList.add(stonithUsername);
      paramList.add("--preferred-ipmi-ip-addr");
      paramList.add(stonithIp);

      paramList.add("--standby-ipmi-username");
      paramList.add(stonithRemoteUsername);
      paramList.add("--standby-ipmi-ip-addr");
      paramList.add(stonithRemoteIp);

			// All three password lines are in the file when createcluster runs, each under its own
			// key.
			savePasswordForKey(PASS_KEY_PREF_IPMI, stonithKey);
			savePasswordForKey(PASS_KEY_STDBY_IPMI, stonithRemoteKey);
		}
		else {
			logger.info("Executing Create Cluster without Stonith");
		}

    String command = HA_CREATE_CLUSTER_CMD + createParametersString(paramList);
		// The passwords file is filled before this try, and the finally removes it whether the
		// command succeeds, fails or throws.
		try {
			// throwException is false so the exit code reaches this method. 100 becomes
			// MissingRemoteCdomException, and any other non-zero code becomes a
			// ClusteringException carrying stderr.
			CommandExecutorOutput output = executeSshHACommand(false, command, false, null);
			// if we got back an error we create a ClusteringException
			if (null != output && output.getExitValue() != 0) {
        String errOut = output.getError();
        if (output.getExitValue() == ERR_CODE_REM_CDOM_NOT_ACCESSIBLE) {
					throw new MissingRemoteCdomException(errOut);
				}
				else {
					throwClusteringException(errOut);
				}
			}
		} finally {
			// in all cases we should remove the passwords file
			deletePasswordsFile();
		}

		logger.info("Create Cluster Finished");
	}

	private void throwClusteringException(final String s) throws ClusteringException {
		// A null message becomes an empty string.
		throw new ClusteringException(s == null ? "" : s);
	}
	private void throwClusteringException(final String s, final Exception e) throws ClusteringException {
		throw new ClusteringException(s == null ? "" : s, e);
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.failover.HaCommandExecutor#removeCluster()
	 */
	@Override
	public void removeCluster() throws ClusteringException {
		logger.info("Executing Remove Cluster");
		executeSshHACommand(false, HA_REMOVE_CLUSTER_CMD, true, null);
		logger.info("Remove Cluster Finished");
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.failover.HaCommandExecutor#synchroniseServices()
	 */
	@Override
	public void synchroniseServices() throws ClusteringException {
		logger.info("Executing Synchronise Services");
		executeSshHACommand(false, HA_SYNC_SERVICES_CMD, true, MsgCodes.A_INCORRECTHASYNCSERVICESCMD);
		logger.info("Synchronise Services Finished");
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.failover.HaCommandExecutor#switchOver()
	 */
	@Override
	public void switchOver() throws ClusteringException {
		logger.info("Executing Switch over");
		executeSshHACommand(false, NOHUP_HA_MAKE_ACTIVE_CMD, true, null);
		logger.info("Switch over Finished");
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.failover.HaCommandExecutor#startCluster()
	 */
	@Override
	public void startCluster() throws ClusteringException {
		logger.info("Executing Start Cluster");
		// is-startable runs without throwing so that its exit code can choose the exception: 101
		// platform versions, 102 crossover cable, 103 network settings. The start command below
		// runs only when this exits with 0 or returns null while suppressed.
		CommandExecutorOutput output = executeSshHACommand(false, HA_IS_STARTABLE, false, null);
		// if we got back an error we create a ClusteringException
		if (null != output && output.getExitValue() != 0) {
			String errOut = output.getError();
			if (output.getExitValue() == ERR_CODE_PLATFORM_VERSIONS) {
				throw new DifferentPlatformVersionsException(errOut);
			}
			else if (output.getExitValue() == ERR_CODE_XOVER_CABLE) {
				throw new CrossoverConnectionFailureException(errOut);
			}
			else if (output.getExitValue() == ERR_CODE_NET_SETTINGS) {
				throw new DifferentNetworkSettingsException(errOut);
			}
			else {
				throwClusteringException(errOut);
			}
		}
		executeSshHACommand(false, NOHUP_HA_START_CLUSTER_CMD, true, null);
		logger.info("Start Cluster Finished");
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.failover.HaCommandExecutor#stopCluster()
	 */
	@Override
	public void stopCluster() throws ClusteringException {
		logger.info("Executing Stop Cluster");
		executeSshHACommand(false, NOHUP_HA_STOP_CLUSTER_CMD, true, null);
		logger.info("Stop Cluster Finished");
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.failover.HaCommandExecutor#getStatusAsProperties()
	 */
	@Override
	public Properties getStatusAsProperties() throws ClusteringException {
		if (logger.isFineEnabled()) {
			logger.fine("Executing Get Status As Properties");
		}

		// This is the one suppressible alarm code, so repeated status failures raise at most one
		// alarm per hour, though every failure still throws.
		CommandExecutorOutput output = executeSshHACommand(false, HA_STATUS_CMD, true, MsgCodes.A_INCORRECTHARETIEVESTATUSCMD);
		// Stays null while commands are suppressed or when stdout is null.
		Properties props = null;

		if (null != output) {
			if (output.getExitValue() != 0) {
				throwClusteringException("An error occured while executing Get Status As Properties command: "+
						output.getOutput() + ", " + output.getError() + ", exit code: " + output.getExitValue());
			}
			else {
				if (null != output.getOutput()) {
					props = PropertyHelper.readPropFromString(output.getOutput());
				}
			}
		}

		if (logger.isFineEnabled()) {
			logger.fine("Get Status As Properties Finished");
		}
		return props;
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.failover.HaCommandExecutor#getStonithParametersAsProperties()
	 */
	@Override
	public Properties getStonithParametersAsProperties() throws ClusteringException {
		if (logger.isFineEnabled()) {
			logger.fine("Executing Get Stonith Parameters As Properties");
		}

		// Starts empty, so an empty Properties rather than null comes back when commands are
		// suppressed or stdout is null. The call below does not throw, so a non-zero exit is
		// thrown here.
		Properties props = new Properties();
		CommandExecutorOutput output = executeSshHACommand(false, HA_RETRIEVE_STONITH, false, null);
		if (null != output) {
			if (output.getExitValue() != 0) {
				throwClusteringException("Impossible to get the stonith parameters: "+
						output.getOutput() + ", " + output.getError() + ", exit code: " + output.getExitValue());
			}
			else {
				if (null != output.getOutput()) {
					props = PropertyHelper.readPropFromString(output.getOutput());
				}
			}
		}
		return props;
	}

	/**
	 * Write stonith details to VSP HA.
	 * @param stonithInfo Stonith details to be entered.
	 * @throws ClusteringException In case the HA command fails.
	 */
	@Override
	public void saveStonithParameters(StonithInfoBean stonithInfo) throws ClusteringException {
		if (logger.isFineEnabled()) {
			logger.fine("Saving the stonith parameters: " + stonithInfo.toString());
		}
		// Enabled writes the four username and address options, with both IPMI passwords going
		// through the passwords file; disabled deletes the IPMI settings instead.
		if (stonithInfo.isEnabled()) {
      List<String> paramList = new ArrayList<String>();
      paramList.add("--preferredIpmiUsername");
      paramList.add(stonithInfo.getPrimaryNodeUsername());
      paramList.add("--preferredIpmiIp");
      paramList.add(stonithInfo.getPrimaryNodeIPAddress());
      paramList.add("--standbyIpmiUsername");
      paramList.add(stonithInfo.getRemoteNodeUsername());
      paramList.add("--standbyIpmiIp");
      paramList.add(stonithInfo.getRemoteNodeIPAddress());

			// Passwords management
			initPasswordsFile();
			savePasswordForKey(PASS_KEY_PREF_IPMI, stonithInfo.getPrimaryNodeKey());
			savePasswordForKey(PASS_KEY_STDBY_IPMI, stonithInfo.getRemoteNodeKey());
			String command = HA_WRITE_IPMI + createParametersString(paramList);
			try {
				CommandExecutorOutput output = executeSshHACommand(false, command, true, null);
				if (null != output && output.getExitValue() != 0) {
					throwClusteringException("An error occured while saving ipmi parameters: " +
							output.getOutput() +  ", " + output.getError() + ", exit code: " + output.getExitValue());
				}
			}
			finally {
				deletePasswordsFile();
			}
		}
		else {	// Stonith disabled -> disable it also from HA!
			CommandExecutorOutput output = executeSshHACommand(false, HA_DELETE_IPMI, true, null);
			if (null != output && output.getExitValue() != 0) {
				throwClusteringException("An error occured while trying to disable stonith ipmi: " +
						output.getOutput() +  ", " + output.getError() + ", exit code: " + output.getExitValue());
			}
		}
	}

	/**
	 * Returns a Dom0CommandExecutor instance.
	 * @return Dom0CommandExecutor an instance of the Dom0CommandExecutor class.
	 */
	private Dom0CommandExecutor getCommandExecutor() {
		return Dom0CommandExecutorFactory.createDom0CommandExecutor();
	}

	/**
	 * Execute a ssh command.
	 * @param standbyNodeCommand if it we must execute the command on the standby node.
	 * 		  For this we need to change the local address to be the standby node address
	 * @param cmd command to be executed (without ssh call command, just the command itself).
	 * @param throwException whether to throw the exception and raise eventually the alarm
	 * @param alarmCode an alarm code to raise when the command fails
	 */
	private CommandExecutorOutput executeSshHACommand(final boolean standbyNodeCommand, final String cmd,
			final boolean throwException, final EventCode alarmCode) throws ClusteringException {
		CommandExecutorOutput output = null;

		if (logger.isFineEnabled()) {
			logger.fine("executeSshHACommand: " + cmd);
		}

		// While suppressed, no command runs and null is returned. Callers treat null as no error:
		// status reads yield null properties, so isRunning and isConfigured return false.
		if (commandsSuppressed) {
			logger.info("Execution of commands is suppressed now, exiting without command execution.");
			return output;
		}

		try {
			Dom0CommandExecutor sshExecutor = getCommandExecutor();
			if (standbyNodeCommand) {
				if (logger.isFineEnabled()) {
					logger.fine("executeSshHACommand against standby node - setting standby node address");
				}
				// Every call in this class passes false, so this branch is never reached from
				// here.
				sshExecutor.setDom0IpAddress(AppRuntime.getInstance().getServerConfig().getSecondaryDom0ip());
			}
			output = sshExecutor.runSshCommand(cmd);
			if (output != null && output.getExitValue() != 0) {
				String stdErr = null == output.getError() ? "" : output.getError().trim();
				String stdOut = null == output.getOutput() ? "" : output.getOutput().trim();
				String msg = "Errors while executing the command '" + cmd + "' against '" + sshExecutor.getDom0IpAddress() + "'\n" +
						" stderr: " + stdErr + "\n" +
						" stdout: " + stdOut + "\n" +
						" exit code: " + output.getExitValue();
				// With throwException false, a non-zero exit only logs a warning and the output is
				// returned so the caller can map the exit code itself.
				if (throwException) {
					logger.error(msg);
					if (null != alarmCode) {
						raiseAlarm(alarmCode, output);
					}
					// Only the trimmed stderr goes into the exception; the full message with
					// command, address, stdout and exit code is logged just above.
					throwClusteringException(stdErr);
				}
				else {	// as the exception is not thrown, we print out a warning only
					logger.warn(msg);
				}
			}
		} catch (ClusteringException ce) {
			// Rethrown as is so the generic handler below does not wrap it a second time.
			throw ce;
		} catch (Exception e) {
      String msg = "Unable to execute the command line: " + e.getMessage();
      logger.error(msg);
      throwClusteringException(msg, e);
		}
		return output;
	}

	private void raiseAlarm(EventCode alarmCode, CommandExecutorOutput output) {
		boolean shouldRaiseNow = true;
		boolean isSuppressable = SUPPRESSABLE_ALARMS.contains(alarmCode);
		// Codes outside SUPPRESSABLE_ALARMS are never recorded in alarmLastRaisedAt, so they raise
		// an alarm on every failure.
		if(isSuppressable && alarmLastRaisedAt.containsKey(alarmCode)) {
			long lastRaisedAt = alarmLastRaisedAt.get(alarmCode);
			long now = System.currentTimeMillis();
			// The window runs from the last raised alarm, not the last failure. If an alarm is
			// raised at T, a failure at T+59 min is only logged and one at T+60 min raises it
			// again.
			if (now - lastRaisedAt < ALARM_SUPPRESS_TIME_MS) {
				shouldRaiseNow = false;
			}
		}
		if(shouldRaiseNow) {
			logger.info("Creating an alarm with alarm code: " + alarmCode.toString());
			// Attribute order for the event message: exit value, stdout, stderr.
			Object[] attributes = { output.getExitValue(), output.getOutput(), output.getError() };
			logger.error(new EventMsg(alarmCode, attributes));
			if (isSuppressable) {
				alarmLastRaisedAt.put(alarmCode, System.currentTimeMillis());
				logger.info("Alarm " + alarmCode + " now suppressed for " + (ALARM_SUPPRESS_TIME_MS / 1000) + " seconds");
			}
		}
	}

	/**
	 * detects if cluster is running - this will only be true if status is determined
	 * to be STARTED
	 * @return boolean true if running, false otherwise.
	 */
	@Override
	public boolean isRunning() throws ClusteringException {
		boolean running = false;

		Properties props = getStatusAsProperties();
    if (null != props) {
    	// Key read from the "status -l" output.
    	String status = PropertyHelper.getStringProperty(props, "globalStatus");
      running = "STARTED".equals(status);
    }
		return running;
	}

  /**
	 * detects if cluster is configured - this will only be true if status is determined
	 * to be CONFIGURED, or better in case the cluster is STARTED
	 * @return boolean true if configured, false otherwise.
	 */
  @Override
  public boolean isConfigured() throws ClusteringException {
	  boolean configured = false;

	  Properties props = getStatusAsProperties();
		if (null != props) {
			String status = PropertyHelper.getStringProperty(props, "globalStatus");
			configured = "CONFIGURED".equals(status) || "STARTED".equals(status);
  	}
	  return configured;
  }

  @Override
  public void removeVMs(String exceptVmName) throws ClusteringException {
    logger.info("Executing Remove VMs with parameter: " + exceptVmName);
    List<String> paramList = new ArrayList<String>();
    paramList.add("-e");
    paramList.add(exceptVmName);
    String parameters = createParametersString(paramList);

    // failures are thrown to the callers
    executeSshHACommand(false, HA_REMOVE_VMS_CMD + parameters, true, MsgCodes.A_INCORRECTHAREMOVEVMSCMD);
    logger.info("Remove VMs Finished");
  }

  @Override
  public void removeTemplateVMs() throws ClusteringException {
    // isRunning reads the status, which throws ClusteringException if the status command fails.
    if (isRunning()) { // We eventually remove the template VMs, otherwise we log that nothing has been done
      logger.info("Executing Remove VMs (all VMs except cdom)");
      // The cdom's own DomU name is passed to -e so it is excluded from removal.
      final String exceptVmName = AppRuntime.getInstance().getDomUName();
      this.removeVMs(exceptVmName);
    }
    else {
      logger.info("HA is not running, not executing Remove VMs");
    }
  }

  @Override
  public void rollbackTemplateVMs() {
  	logger.info("Executing rollback of template VMs (all VMs except cdom)");
    final String exceptVmName = AppRuntime.getInstance().getDomUName();
    List<String> paramList = new ArrayList<String>();
    paramList.add("-e");
    paramList.add(exceptVmName);
    // Unlike removeVMs, --ignore-errors is passed and any ClusteringException is caught and
    // logged, so rollback never throws to the caller.
    paramList.add("--ignore-errors");
    String parameters = createParametersString(paramList);
    try {
      // we only print out an exception in case it goes wrong
      executeSshHACommand(false, HA_REMOVE_VMS_CMD + parameters, true, MsgCodes.A_INCORRECTHAREMOVEVMSCMD);
    } catch (ClusteringException e) {
      String msg = "An error occured while trying to rollback template VMs: " + e.getMessage();
      logger.error(msg);
    }
    logger.info("Rollback of template VMs Finished");
  }

  @Override
  public void refreshVMs() throws ClusteringException {
    logger.info("Executing Refresh VMs");

    // throw the exception to the caller in case the refresh-vms operation fails
    executeSshHACommand(false, HA_REFRESH_VMS_CMD, true, MsgCodes.A_INCORRECTHAREFRESHVMSCMD);
    logger.info("Refresh VMs Finished");
  }

	@Override
	public void upgradePlatform(final PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType upgradeType, final String oldCdomLvmName, final String newCdomLvmName) throws ClusteringException {
		logger.info("Executing Upgrade Platform");
    List<String> paramList = new ArrayList<String>();
    // Positional order read by the nohup script: start delay in seconds, upgrade type, old then
    // new cdom LVM name. For DOM0andCDOM the parameters begin " '5' 'both'" followed by the two
    // quoted LVM names.
    paramList.add(DELAYED_CMD_START_SECS);
    paramList.add(getPlatformUpgTypeString(upgradeType));
    paramList.add(oldCdomLvmName);
    paramList.add(newCdomLvmName);
    String parameters = createParametersString(paramList);
		executeSshHACommand(false, NOHUP_HA_UPGRADE_PLATFORM_CMD + parameters, true, MsgCodes.A_ERRORHAUPGRADECDOMCMD);
		logger.info("Upgrade Platform Finished");
	}

	@Override
	public void stopStandbyCrm() throws ClusteringException {
		logger.info("Executing Stop Standby CRM");
		executeSshHACommand(false, HA_STOP_STANDBY_CRM_CMD, true, null);
		logger.info("Stop Standby CRM Finished");
	}

	@Override
	public void startStandbyCrm() throws ClusteringException {
		logger.info("Executing Start Standby CRM");
		executeSshHACommand(false, HA_START_STANDBY_CRM_CMD, true, null);
		logger.info("Stop Start CRM Finished");
	}

  @Override
  public void rebootHaSystem() throws ClusteringException {
    logger.info("Executing Reboot of the whole HA cluster");

    // Without re-enabling, isConfigured would get null properties and report not configured, and
    // the reboot command would be skipped. The finally restores suppression even if a step throws.
    boolean mustFixCommandsExecution = false;
    try {
      // If execution is currently suppressed, we have to re-enable it
      if (this.commandsSuppressed) {
        mustFixCommandsExecution = true;
        this.reenableExecution();
      }

      // True for a globalStatus of CONFIGURED or STARTED.
      if (!(isConfigured())) {
        throwClusteringException("SP HA Failover is not configured, cannot reboot the HA system");
      }

      List<String> paramList = new ArrayList<String>();
      // Reboot takes the start delay as its only parameter; shutdown takes none.
      paramList.add(DELAYED_CMD_START_SECS);

      String parameters = createParametersString(paramList);
      executeSshHACommand(false, NOHUP_REBOOT_HA_SYSTEM_CMD + parameters, true, MsgCodes.A_ERRORHAREBOOTSYSTEMCMD);
    }
    // If we re-enabled the execution above, we have to suppress it again
    finally {
      if (mustFixCommandsExecution) {
        this.suppressExecution();
      }
    }

    logger.info("Reboot of the whole HA cluster Finished");
  }

  @Override
  public void shutdownHaSystem() throws ClusteringException {
    logger.info("Executing Shutdown of the whole HA cluster");

    // Same as rebootHaSystem: execution is re-enabled so that the configuration check and the
    // shutdown command actually run, then suppressed again in the finally.
    boolean mustFixCommandsExecution = false;
    try {
      // If execution is currently suppressed, we have to re-enable it
      if (this.commandsSuppressed) {
        mustFixCommandsExecution = true;
        this.reenableExecution();
      }

      if (!(isConfigured())) {
        throwClusteringException("SP HA Failover is not configured, cannot shutdown the HA system");
      }

      executeSshHACommand(false, NOHUP_SHUTDOWN_HA_SYSTEM_CMD, true, MsgCodes.A_ERRORHASHUTDOWNSYSTEMCMD);
    }
    // If we re-enabled the execution above, we have to suppress it again
    finally {
      if (mustFixCommandsExecution) {
        this.suppressExecution();
      }
    }

    logger.info("Shutdown of the whole HA cluster Finished");
  }

	@Override
	public synchronized void suppressExecution() {
		this.commandsSuppressed = true;
	}

	@Override
	public synchronized void reenableExecution() {
		this.commandsSuppressed = false;
	}

	private static String getPlatformUpgTypeString(final PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType upgradeType) {
		String typeStr = null;
		switch (upgradeType) {
			case CDOM:
				typeStr = PLATFORM_UPG_TYPES[0];
				break;
			case DOM0:
				typeStr = PLATFORM_UPG_TYPES[1];
				break;
			case DOM0andCDOM:
				typeStr = PLATFORM_UPG_TYPES[2];
				break;
      // Unknown types fall back to "cdom" rather than failing.
      default:
        // For any other type we log an error but we proceed with the "CDOM" type
        typeStr = PLATFORM_UPG_TYPES[0];
        logger.error("Unknown platform upgrade type" + upgradeType + ", using default " + PLATFORM_UPG_TYPES[0]);
        break;
		}
		return typeStr;
	}

	private boolean initPasswordsFile() {
		boolean ret = true;
		// "echo >" truncates the file to a single empty line, so no key left from an earlier
		// operation is mixed in.
		String cmd = "echo > " + PASSWORDS_FILE;
		try {
			// Failures only log a warning; both file helpers report through the return value and
			// never throw.
			executeSshHACommand(false, cmd, false, null);
		}
		catch(ClusteringException ce) {
			logger.warn("An exception occurred while initializing the passwords file: " + ce.getLocalizedMessage());
			ret = false;
		}
		return ret;
	}
	private boolean deletePasswordsFile() {
		boolean ret = true;
		// rm -f also exits with 0 when the file is already absent.
		String cmd = "rm -f " + PASSWORDS_FILE;
		try {
			executeSshHACommand(false, cmd, false, null);
		}
		catch(ClusteringException ce) {
			logger.warn("An exception occurred while deleting the passwords file: " + ce.getLocalizedMessage());
			ret = false;
		}
		return ret;
	}

	/**
	 * Adds (by appending) a password to the passwords file (under /opt/jaltatia/ha/scripts/).
	 * @param key Partial key of password
	 * @param password Actual password
	 * @return true if executed successfully, false otherwise
	 */
	private static boolean savePasswordForKey(String key, String password) {
		if (commandsSuppressed) {
			logger.info("Execution of commands is suppressed now, not adding password for key: " + key);
			return false;
		}
		if (logger.isFineEnabled()) {
			logger.fine("Adding password for key: " + key);
		}
		StringBuilder sb = new StringBuilder(64);
		sb.append(key).append('=');
		// A null password is stored as "key=" followed by a newline.
		if (null != password) {
			sb.append(password);
		}
		sb.append('\n');

		// Add now the 'key=password' line to the passwords file on Dom0
		String passwordLineToStore = sb.toString();
		// The line is sent on stdin through execdom0, so the password never appears in a command
		// string that executeSshHACommand logs. This path checks commandsSuppressed itself above.
		CommandExecutor cdomExecutor = new CommandExecutor();
		String addPasswordCmd = "cat >> " + PASSWORDS_FILE;
		cdomExecutor.setInput(new ByteArrayInputStream(passwordLineToStore.getBytes()));
		CommandExecutorOutput output = cdomExecutor.execdom0(addPasswordCmd);
		if (output.getExitValue() != 0) {
			logger.error("An error occurred while trying to add the password for key: " + key + " into passwords file. " +
					"exit value: " + output.getExitValue() + ", error: " + output.getError() + ", output: " + output.getOutput());
			return false;
		}
		else {
			if (logger.isFineEnabled()) {
				logger.fine("Successfully added password for key: " + key);
			}
			return true;
		}
	}

  /**
   * Builds the command line parameters: options (starting with '-' and made of letters, digits
   * and dashes only) are appended as they are, any other value is single-quoted for the shell.
   */
  private static String createParametersString(List<String> paramsList) {
    StringBuilder sb = new StringBuilder(128);
    for (String param: paramsList) {
      sb.append(' ');
      if (param == null) {
        param = "";
      }
      // Each parameter is preceded by one space, so callers append the result straight after a
      // command name. An option such as "-e" or "--ignore-errors" is passed unquoted. Any other
      // value is wrapped in single quotes, and a null is quoted as an empty string. A quote inside
      // the value becomes '\'' so that a'b is emitted as 'a'\''b'. For ["-e", "vm 1"] the result
      // is " -e 'vm 1'".
      if (param.matches("-[-A-Za-z0-9]*")) {
        sb.append(param);
      }
      else {
        // close the quoting, add an escaped quote and reopen it for any embedded single quote
        sb.append('\'').append(param.replace("'", "'\\''")).append('\'');
      }
    }
    return sb.toString();
  }

}
