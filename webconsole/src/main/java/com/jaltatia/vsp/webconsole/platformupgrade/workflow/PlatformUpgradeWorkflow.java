package com.jaltatia.vsp.webconsole.platformupgrade.workflow;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.VspWorkflow;
import com.jaltatia.vsp.common.vspworkflow.events.LifecycleEvent;
import com.jaltatia.vsp.common.vspworkflow.events.RebootEvent;
import com.jaltatia.vsp.common.vspworkflow.facade.WorkflowBean;
import com.jaltatia.vsp.common.vspworkflow.facade.WorkflowFacade;
import com.jaltatia.vsp.common.vspworkflow.facade.impl.WorkflowFacadeImpl;
import com.jaltatia.vsp.common.vspworkflow.factory.WorkflowFactory;
import com.jaltatia.vsp.common.vspworkflow.factory.WorkflowFrameworkFactory;
import com.jaltatia.vsp.common.vspworkflow.factory.impl.WorkflowFrameworkFactoryImpl;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus.WorkflowStatus;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus.WorkflowType;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.CronJob;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.VspWorkflowStateFileArchiverTask;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.cdom.DeadManSwitchCdomCronJob;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0.DeadManSwitchDom0CronJob;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.dom0cdomcombined.DeadmanSwitchDom0CdomCronJob;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;

/**
 * Application scoped and synchronized with an effectively unlimited timeout, so concurrent callers
 * queue for this single instance and never time out waiting.
 */
@Scope(ScopeType.APPLICATION)
@Synchronized(timeout=Long.MAX_VALUE)
@Name("puWorkflow")
public class PlatformUpgradeWorkflow extends VspWorkflow
{
	private static final long serialVersionUID = -8039608996037154588L;
	
	private transient Logger logger = LoggerHelper.getLogger(PlatformUpgradeWorkflow.class);
	
	protected PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType upgradeType = null;
	
	/**
	 * The product is computed in int arithmetic: 4*60*60*1000 = 14,400,000 ms, which fits. Above
	 * about 596 hours it would overflow before being widened to long, so add an L suffix if the
	 * value grows.
	 */
	private long deadMansSwitchRebootTimeMillis = 4*60*60*1000; // 4 hours in milliseconds
	private long lastRebootTime = 0;
	
	private String currentWorkflowStateFilename = null;
	
	HashMap<String, String> workflowTypeToWorkflowStateFileMap = new HashMap<String, String>();
	
	protected boolean rollback_conditionEvaluation = false;
	protected boolean rollback_firstTimeEvaluatingCondition = true;
	
	private String workflowInformationalMessage;	// i.e. "During Upgrade the console domain will reboot and you will be required to re-login to the webconsole"
	
	private boolean rollingbackPlatformUpgrade = false;
	private boolean platformUpgradeRebootInProgress = false;
	
	public static PlatformUpgradeWorkflow platformUpgradeWorkflow;
	
	private short ajaxPollCount = 0;
	private short platformUpgradeRebootInProgressCount;
	
	public PlatformUpgradeWorkflow()
	{
		/*
		 * This constructor for this class is where we check to see 
		 * if we are back from a reboot, and if we are then what type of reboot was it
		 * (expected or un-expected)? Then, if it was expected restart the Upgrade workflow
		 * otherwise cleanup so it doesn't intefere with subsequent aspects of the Platform
		 * Upgrade feature.
		 */
		super(); // call VspWorkflow super class CTOR
		// The static reference always points at the most recently constructed instance.
		platformUpgradeWorkflow = this;
		WorkflowFactory workflowFactory = null;
		
		rollingbackPlatformUpgrade = false;
		
		logger.info("Trying to determine if we are back up after a Platform Upgrade?");
		// The checks run in the order CDOM, then DOM0, then DOM0 and CDOM, so if several state
		// files exist the first one found wins. isCondition must keep the same order to pick the
		// same file.
		if(new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH).exists())
		{
			upgradeType = PlatformUpgradeType.CDOM;
			currentWorkflowStateFilename = PlatformUpgradeConstants.PLATFORM_UPGRADE_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH;
		}
		else if(new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH).exists())
		{
			upgradeType = PlatformUpgradeType.DOM0;
			currentWorkflowStateFilename = PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH;
		}
		else if(new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_AND_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH).exists())
		{
			upgradeType = PlatformUpgradeType.DOM0andCDOM;
			currentWorkflowStateFilename = PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_AND_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH;
		}

		/*
		 * If one of the 3 states exist we need to check if it is 'expected reboot' or not
		 */
		if(upgradeType!=null)
		{
			logger.info("we are back up after a [" + upgradeType.toString() + "] type of upgrade.");
			// create the Reboot Analyzer and post-reboot recover/cleanup.
			// Depending on if it was an expected reboot or not we may need to cleanup if it was an unexpected reboot in
			// order to ensure that we don't leave the system in a bad state.
			PlatformUpgradePostRebootHandlerFactory factory = getPlatformUpgradePostRebootHandlerFactory();
			// If the state file cannot be loaded, getWorkflowTasks returns an empty list rather
			// than null, so the analyzer always receives a list.
			PlatformUpgradeRebootAnalyzer rebootAnalyzer = factory.createPlatformUpgradeRebootAnalyzer(upgradeType, getWorkflowTasks(currentWorkflowStateFilename));
			boolean expectedReboot = true;
			expectedReboot = rebootAnalyzer.isExpectedReboot();
			logger.info("This was a '"+(expectedReboot==true?"expected reboot":"unexpected reboot")+"'");
			if(expectedReboot)
			{
				// Restart the Platform Upgrade workflow
				logger.info("Trying to recover and start the Platform Upgrade workflow of type: "+upgradeType.name());
				workflowFactory = new PlatformUpgradeWorkflowFactoryImpl(upgradeType, this);
				WorkflowFacade workflowFacade = new WorkflowFacadeImpl(currentWorkflowStateFilename, workflowFactory);
				WorkflowBean workflowBean = workflowFacade.createWorkflow(workflowFactory.createDataContainer());
				// init must come before start. super.start is called directly because
				// currentWorkflowStateFilename is already set from the file found on disk, so the
				// override's fallback is not needed.
				super.init(workflowBean);
				super.start();
			}
			else // unexpected reboot
			{
				/*
				 * If unexpected reboot then some cleanup needs to be performed so that our system does not
				 * get into a bad state.
				 */
				logger.info("Trying to cleanup after an unexpected reboot which occurred during the previous Platform Upgrade");
				PlatformUpgradeWorkflowCleaner cleaner;
				// An unexpected reboot ends the interrupted workflow as CleanedUp rather than
				// resuming it.
				cleaner = factory.createPlatformUpgradeWorkflowCleaner(
														currentWorkflowStateFilename, 
														AllWorkflowsStatus.WorkflowStatus.CleanedUp);
				cleaner.cleanup();
			}
		}
		else
		{
			// do nothing -- clean fresh init scenario.
			logger.info("performing clean initialization");
		}
		// workflowStatus may still be null here, which is why it is checked before use.
		logger.info("Initializing Workflow and workflowStatus = "+(workflowStatus==null?"null":workflowStatus.getWorkflowStatus(WorkflowType.PlatformUpgrade).toString()));
	}
	
	@Override
	public void externalInput(String data)
	{
		// The base class handles the input first. A ROLLBACK also sets rollingbackPlatformUpgrade,
		// which later makes notify report a Complete event as InRollback.
		super.externalInput(data);
		
		if("ROLLBACK".equals(data))
		{
			logger.info("Received external Input to Rollback Platform Upgrade");
			setWorkflowStatusMessage(AllWorkflowsStatus.WorkflowStatus.InRollback);
			logger.info("Set Workflow status message to: ["+(AllWorkflowsStatus.WorkflowStatus.InRollback).toString()+"]");
			setWorkflowInformationalMessage("platform_upgrade_rollback_informational_message", null);
			logger.info("Set Informational message to: ["+getWorkflowInformationalMessage()+"]");
			rollingbackPlatformUpgrade = true;
		}
	}

	@Override
	public void start()
	{
		
		logger.info("PlatformUpgradeWorkflow.start");
		// This applies only when no state file was found on disk. The cast requires dataContainer
		// to be a PlatformUpgradeWorkflowDataContainer.
		if(StringUtils.isBlank(currentWorkflowStateFilename))
		{
			currentWorkflowStateFilename = ((PlatformUpgradeWorkflowDataContainer)dataContainer).getWorkflowStateFilename();
		}
		super.start();
	}

	@Override
	public void cancel()
	{
		logger.info("PlatformUpgradeWorkflow.cancel()");
		super.cancel();
	}

	@Override
	public boolean isCondition()
	{
		// The disk check runs once and the result is cached. Only cleanup resets the flags so that
		// the files are checked again.
		if(firstTimeEvaluatingCondition)
		{
			firstTimeEvaluatingCondition = false;
			logger.info("PlatformUpgradeWorkflow.isCondition - evaluating condition.");
			conditionEvaluation = false;	// set initially to false;
			boolean workflowStateFileExists=false;
			
			File cdomOnly = new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH);
			File dom0Only = new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH);
			File cdomAndDom0 = new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_DOM0_AND_CDOM_WORKFLOW_STATE_FILENAME_WITH_FULL_PATH);
			
			try
			{
				if(cdomOnly.exists())
				{
					// A state file found here replaces currentWorkflowStateFilename with its
					// canonical path, which is then used by the archiver in cleanup.
					currentWorkflowStateFilename = cdomOnly.getCanonicalPath();
					workflowStateFileExists = true;
				}
				else if(dom0Only.exists())
				{
					currentWorkflowStateFilename = dom0Only.getCanonicalPath();
					workflowStateFileExists = true;
				}
				else if(cdomAndDom0.exists())
				{
					currentWorkflowStateFilename = cdomAndDom0.getCanonicalPath();
					workflowStateFileExists = true;
				}
			}
			catch(Exception e)
			{
				logger.error("An error occurred while getting canonical path for platform upgrade status:"+e.getMessage());
			}
			if(workflowStateFileExists)
			{
				conditionEvaluation = true;
			}
			logger.info("PlatformUpgradeWorkflow.isCondition condition evaluated to: " + conditionEvaluation);
		}
		
		return conditionEvaluation;
	}

	public boolean isRollback()
	{
		// Like isCondition, the rollback file is checked only once until cleanup resets the
		// first-time flag.
		if (rollback_firstTimeEvaluatingCondition)
		{
			rollback_firstTimeEvaluatingCondition = false;
			File rollback = new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_FILE_WITH_FULL_PATH);
			if(rollback.exists())
			{
				rollback_conditionEvaluation = true;
			}
			logger.info("PlatformUpgradeWorkflow.isRollback condition evaluated to: " + rollback_conditionEvaluation
					+" Also rollback_firstTimeEvaluatingCondition = "+rollback_firstTimeEvaluatingCondition);
		}
		
		return rollback_conditionEvaluation;
	}

	public String getRollbackType() throws Exception
	{
		File rollback = new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_FILE_WITH_FULL_PATH);
		// "BOOT" is returned both when the rollback file is missing and when it has no
		// rollback_reason entry.
		String reason = "BOOT";
		if (rollback.exists() == true) {
			Properties props = new Properties();
			InputStream inStream = null;
			// The stream is opened outside the try, so a failed open leaves nothing to close. Load
			// and open errors propagate to the caller.
			inStream = new FileInputStream(rollback);
			try {
				// Get rollback properties
				props.load(inStream);
			} finally {
				inStream.close();
			}

			reason = props.getProperty("rollback_reason", "BOOT");

		}
		return reason;
	}

	/**
	 * Delete rollback condition file, so rollback dialog will not appear again.
	 */
	public void ackRollback() {
		logger.info("Acknowledge rollback");
		File rollback = new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_ROLLBACK_FILE_WITH_FULL_PATH);
		if (rollback.exists() == true) {
			// The cached flag below is cleared whether or not the delete succeeds. The first-time
			// flag is left as it is, so the file is not checked again until cleanup.
			boolean delete = rollback.delete();
		}
		
		rollback_conditionEvaluation = false;
	}

	@Override
	public String getWorkflowInformationalMessage()
	{
		String localizedInfoMsg = "";
		try
		{
			// The default message is refreshed only while no state file exists and the upgrade is
			// not Complete. Otherwise the last stored message is returned, such as the rollback
			// message or null if none was ever set.
			if(!isCondition() && (AllWorkflowsStatus.getInstance().getWorkflowStatus(WorkflowType.PlatformUpgrade) != WorkflowStatus.Complete))
			{
				Object[] msgArguments = new Object[0];
				localizedInfoMsg = MessageDisplayUtil.constructMessageFromResourceBundle("platform_upgrade_informational_message", "During Upgrade the console domain will reboot and you will be required to re-login to the webconsole", msgArguments);
				workflowInformationalMessage = localizedInfoMsg;
			}
		}
		catch(Exception e)
		{
			logger.error("Error occurred when trying to check for WorkflowState file for PlatformUpgrade workflow. "+e.toString(),e);
		}
		
		return workflowInformationalMessage;
	}

	/*
	 * This method takes in a message key in ResourceBundle and a Object[] that will contain one or more arguments to plug in to the
	 * Message that is extracted from the provided messageKey
	 */
	public void setWorkflowInformationalMessage(String keyForLocalizableMessage, Object[] msgArgs)
	{
		// A null key leaves the current message unchanged, and null arguments become an empty
		// array.
		if(keyForLocalizableMessage==null)
			return;
		
		Object[] msgArguments = new Object[0];
		if(msgArgs!=null)
		{
			msgArguments = msgArgs;
		}
		String localizedInfoMsg = MessageDisplayUtil.constructMessageFromResourceBundle(keyForLocalizableMessage, "", msgArguments);
		workflowInformationalMessage = localizedInfoMsg;
	}
	
	
	/*
	 * TODO: come up with mechanism to calculate how much time is remaining for rollback following the reboot
	 * initiated by the platform upgrade process.
	 */
	public String getTimeRemainingForAutoRollback()
	{
		return "";
	}
	
	@Override
	public boolean isWorkflowInProgress()
	{
		// A null workflowStatus yields false from these status checks.
		return (workflowStatus==null?false:workflowStatus.isWorkflowInProgress(WorkflowType.PlatformUpgrade));
	}

	@Override
	public boolean isWorkflowInRollback()
	{
		return (workflowStatus==null?false:workflowStatus.isWorkflowInRollback(WorkflowType.PlatformUpgrade));
	}
	
	public boolean isWorkflowCancelling() {
		return  (workflowStatus==null?false:workflowStatus.isWorkflowCancelling(WorkflowType.PlatformUpgrade));
    }
	
    @Override
    public boolean isWorkflowNotStarted()
    {
    	// This returns false when workflowStatus is null, while getWorkflowStatusMessage shows
    	// NotStarted in the same case.
    	return (workflowStatus==null ? false : workflowStatus.isWorkflowNotStarted(WorkflowType.PlatformUpgrade));
    }
	
	public boolean isWorkflowFailed() {
		return  (workflowStatus==null?false:workflowStatus.isWorkflowFailed(WorkflowType.PlatformUpgrade));
	}
	
	public boolean isWorkflowInRollbackOrCancelledOrFailedOrCompleted() {
		boolean result = false;
		if(workflowStatus==null)
		{
			result = false;
		}
		else
		{
			WorkflowStatus status = workflowStatus.getWorkflowStatus(WorkflowType.PlatformUpgrade);
			if( status==WorkflowStatus.InRollback ||
				status==WorkflowStatus.Cancelled ||
				status==WorkflowStatus.Failed ||
				status==WorkflowStatus.Complete)
			{
				result = true;
			}
		}
		logger.info("isWorkflowInRollbackOrCancelledOrFailedOrCompleted: "+result);
		return result;
	}
    
	@Override
	public String getWorkflowStatusMessage() {
		String localizedWorkflowStatusString="";
		if (workflowStatus == null) {

			localizedWorkflowStatusString= getLocalizedWorkflowStatusString(WorkflowType.PlatformUpgrade,WorkflowStatus.NotStarted);
		} else {
			localizedWorkflowStatusString= getLocalizedWorkflowStatusString(WorkflowType.PlatformUpgrade, workflowStatus.getWorkflowStatus(WorkflowType.PlatformUpgrade));
		}
		return localizedWorkflowStatusString;
	}

	/**
	 * The workflow status should not ordinarily be set here on the workflow but 
	 * should instead be set using the corresponding AllWorkflowsStatus.
	 * @param workflowStatus
	 */
	
	public void setWorkflowStatusMessage(
			WorkflowStatus workflowStatus) {
		if(workflowStatus != null)
		{
			// "this." is required because the parameter shadows the inherited field. The inherited
			// workflowStatus must be non-null here.
			this.workflowStatus.setWorkflowStatus(WorkflowType.PlatformUpgrade,workflowStatus);
		}
	}

	
	/**
	 * Handles the lifecycle events of the Platform Upgrade workflow.
	 * 
	 * When the workflow reaches Complete, Failed or Cancelled the workflow is cleaned up: the status
	 * is set and the workflow state file is archived. A Complete event received while a rollback
	 * was requested is treated as InRollback. Any other status is only shown to the end user.
	 * 
	 * @param event
	 */
	@Override
	public void notify(LifecycleEvent event)
	{
		// This local variable shadows the inherited workflowStatus field.
		WorkflowStatus workflowStatus = null;
	
		if(event!=null)
		{
			workflowStatus = event.getWorkflowStatus();
			if(workflowStatus!=null)
			{
				logger.info("Received LifecycleEvent, workflowStatus = ["+workflowStatus.toString()+"]");
				// For each of the cases
				if(WorkflowStatus.Complete.toString().equals(workflowStatus.toString()))
				{
					// A rollback requested through externalInput turns the Complete event into
					// InRollback, so the InRollback status is the one set and archived.
					if(rollingbackPlatformUpgrade==true)
					{
						logger.info("Changing the status from Complete to InRollback since were in InRollback State before receiving this event.");
						workflowStatus = WorkflowStatus.InRollback;
					}
					cleanup(workflowStatus);
				}
				else if(WorkflowStatus.Failed.toString().equals(workflowStatus.toString()) || WorkflowStatus.Cancelled.toString().equals(workflowStatus.toString()))
				{
					cleanup(workflowStatus);
				}
				else
				{
					// otherwise just set the expected status message for display to end user based
					// on the WorkflowStatus of this event.
					setWorkflowStatusMessage(workflowStatus);
					logger.info("Set Workflow status message to: ["+workflowStatus.toString()+"]");
				}
			}
			else
			{
				logger.error("Unknown Lifecycle event.  Logging error and continuing.");
			}
		}
		else
		{
			logger.warn("Received null LifecycleEvent");
		}
	}

	@Override
	public void notify(RebootEvent event)
	{
		String eventMsg = null;
		String eventType = null;
		
		logger.info("Received RebootEvent");
	
		if(event!=null)
		{
			eventMsg = event.getEventMsg();
			eventType = event.getEventType();
			
			if(eventMsg!=null)
			{
				logger.info("RebootEvent.eventMsg = ["+eventMsg+"], eventType = ["+eventType+"]");
				// Only this exact message raises the flag. Any other reboot message is logged and
				// ignored.
				if(eventMsg.equals("PlatformUpgradeDom0Reboot"))
				{
					/*
					 * We received a Dom0 RebootEvent so we need to prevent the rebooting dialog box
					 * from being cleared
					 */
					logger.info("\n\n\nSetting  platformUpgradeRebootInProgress = true");
					platformUpgradeRebootInProgress = true;
				}
			}
		}
		else
		{
			logger.warn("Received null RebootEvent");
		}
	}

	/*
	 * This method can be called to do cleanup upon the completion of the Platform Upgrade Workflow
	 */
	private void cleanup(WorkflowStatus workflowStatus) {
		// The order matters: set the status, archive the state file, then reset the cached flags
		// so the next isCondition and isRollback see the disk as the archiver left it. An archive
		// failure is logged and the flags are still reset.
		setWorkflowStatusMessage(workflowStatus);
		// The status must be non-null, which both callers in notify ensure.
		logger.info("Set Workflow status message to: ["+workflowStatus.toString()+"]");
		Callable archiver = getVspWorkflowStateFileArchiverTask(workflowStatus);
		try
		{
			archiver.call();
		}
		catch(Exception e)
		{
			logger.error("Unable to archive Platform Upgrade Workflow state file. "+e.toString());
		}
		/*
		 * Set the conditions and status so they can be re-evaluated to support doing multiple Platform Upgrades
		 * without the need to re-launch the console
		 */
		logger.info( "Setting flags to allow for re-evaluation of isRollback and isCondition for PlatformUpgarde");
		rollback_conditionEvaluation = false;
		rollback_firstTimeEvaluatingCondition = true;
		conditionEvaluation = false;
		firstTimeEvaluatingCondition = true;	
	}

	/*
	 * This method will remove the dead man switch cronjob responsible for triggering the rollback if the necessary health checks
	 * do the not pass as expected for a newly upgraded CDOM/DOM0 after an upgrade.
	 */
	@Observer("org.jboss.seam.security.loginSuccessful")
	public void removeDeadmanSwitchCronjob() throws Exception {
		logger.info("enter removeDeadmanSwitchCronjob() method");
		if(isCondition()){	
			//condition = true ==> there is a platform upgrade workflow currently in progress.
			CronJob cronJob = null;
			if(upgradeType == PlatformUpgradeType.CDOM)
			{
				cronJob = new DeadManSwitchCdomCronJob();
			}
			else if(upgradeType == PlatformUpgradeType.DOM0)
			{
				cronJob = new DeadManSwitchDom0CronJob();
			}
			else if(upgradeType == PlatformUpgradeType.DOM0andCDOM)
			{
				cronJob = new DeadmanSwitchDom0CdomCronJob(AppRuntime.getInstance().getDomUName(), null);
			}
			
			if(cronJob != null){
				Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
				CommandExecutorOutput output = executor.runSshCommand(cronJob.getRollbackCommand());
				// Any non-empty stderr output from the ssh command counts as a failure and is
				// thrown to the caller.
				if(output.getError()!=null && output.getError().length()>0)
				{
					String errorMsg = "Error removing the deadman switch cronjob running on dom0: "+output.getError();
					logger.error(errorMsg);
					throw new Exception(errorMsg);
				}
				logger.info("The deadman switch cronjob doesn't exist or has been removed successfully");
			}
		}
	}

	public boolean isPlatformUpgradeRebootInProgress()
	{
		if(platformUpgradeRebootInProgress)
		{
			logger.info("isPlatformUpgradeRebootInProgress: "+platformUpgradeRebootInProgress);
		}
		return platformUpgradeRebootInProgress;
	}

	/**
	 * This setter does nothing, so the flag only ever goes from false to true, through
	 * notify(RebootEvent).
	 */
	public void setPlatformUpgradeRebootInProgress(boolean platformUpgradeRebootInProgress)
	{
		//Do not set the flag here so we do not accidentally set it back to false while we are still displaying the
		//rebooting dialog box!!
	}

	protected PlatformUpgradePostRebootHandlerFactory getPlatformUpgradePostRebootHandlerFactory()
	{
		return new PlatformUpgradePostRebootHandlerFactoryImpl();
	}
	
	protected Callable getVspWorkflowStateFileArchiverTask(WorkflowStatus workflowState)
	{
		logger.info("creating VspWorkflowStateFileArchiverTask");
		return new VspWorkflowStateFileArchiverTask(
				new File(currentWorkflowStateFilename), 
				new File(PlatformUpgradeConstants.PLATFORM_UPGRADE_WORKFLOW_STATEFILE_ARCHIVE_DIR), 
				workflowState);
	}
	
	protected List<TaskProgressInfo> getWorkflowTasks(String workflowStateFilename)
	{
		List<TaskProgressInfo> taskList = new ArrayList<TaskProgressInfo>();
		WorkflowFrameworkFactory wfFramerowkFactory = new WorkflowFrameworkFactoryImpl(currentWorkflowStateFilename);
		WorkflowPersistenceManager pm = wfFramerowkFactory.createWorkflowPersistenceManager();
		try
		{
			// On a load error the empty list created above is returned.
			taskList = pm.load();
		}
		catch(Exception e)
		{
			logger.error("Error ocurred trying to load the tasks from the workflow state file: [" + workflowStateFilename + "]");
		}
		return taskList;
	}
}
