package com.jaltatia.vsp.common.vspworkflow;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.events.ExternalInputEvent;
import com.jaltatia.vsp.common.vspworkflow.events.LifecycleEvent;
import com.jaltatia.vsp.common.vspworkflow.executor.WorkflowLifecycle;
import com.jaltatia.vsp.common.vspworkflow.executor.impl.TaskExecutorImpl;
import com.jaltatia.vsp.common.vspworkflow.facade.WorkflowBean;
import com.jaltatia.vsp.common.vspworkflow.listener.ExternalEventListener;
import com.jaltatia.vsp.common.vspworkflow.listener.LifecycleListener;
import com.jaltatia.vsp.common.vspworkflow.listener.RebootListener;
import com.jaltatia.vsp.common.vspworkflow.listener.impl.CdomMonitorController;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ExternalEventListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.MyMulticaster;
import com.jaltatia.vsp.common.vspworkflow.resultupdater.TaskResultUpdater;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.AjaxListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressFeeder;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.WorkflowProgressInfo;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.Serializable;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.ajax4jsf.event.PushEventListener;

/**
 * Base class for workflows; runs its tasks through a task executor
 * and reports progress to the clients.
  */
public abstract class VspWorkflow
	implements WorkflowLifecycle, WorkflowInterface, ExternalEventListenerRegistry, WorkflowCondition, LifecycleListener, RebootListener, Serializable {

	private static final long serialVersionUID = 1941754794206179001L;

	private Logger logger = LoggerHelper.getLogger(VspWorkflow.class);
	private TaskProgressFeeder ajaxFeeder;
	private ExternalEventRouter externalEventRouter;
	private MyMulticaster multicaster;
	private TaskExecutorImpl taskExecutor;
	private AllWorkflowsStatus.WorkflowType workflowType;
	
	protected PushEventListener listener;
	protected TaskCreator taskCreator;
	protected DataContainer dataContainer;

    protected boolean conditionEvaluation=false;
    protected boolean firstTimeEvaluatingCondition = true;

    public AllWorkflowsStatus workflowStatus;

	/**
	 * Create a workflow bound to the shared workflow status.
	 */
	public VspWorkflow(){

		logger.info("VspWorkflow created.");

		workflowStatus = AllWorkflowsStatus.getInstance();

	}
	/**
	 * Initialize the workflow
	 * @param workflowBean contains the executor service, task creator, result updater, progress feeder, etc.
	 */
	public void init(WorkflowBean workflowBean) {
logger.info("Initializing Workflow and workflowStatus = " + (workflowStatus == null ? "null" : workflowStatus.toString()));
		ExecutorService executorService = workflowBean.getExecutorService();
		taskCreator = workflowBean.getTaskCreator();
		TaskResultUpdater taskResultUpdater = workflowBean.getTaskResultUpdater();
		ajaxFeeder = workflowBean.getTaskProgressFeeder();
		externalEventRouter = workflowBean.getExternalEventRouter();
		workflowType = workflowBean.getWorkflowType();
		taskExecutor = new TaskExecutorImpl(executorService, taskCreator, taskResultUpdater);
		dataContainer = workflowBean.getDataContainer();
		multicaster = new MyMulticaster();

		// register listeners
		registerLifecycleListener(this);
		addListener(externalEventRouter);
        registerLifecycleListener(new CdomMonitorController());
	}
	
	/**
	 * Start the workflow
	 */
	public void start() {
        logger.info("VspWorkflow.start()");
		if (taskExecutor == null)
			throw new RuntimeException("workflow may not have been initialized");

		workflowStatus.setWorkflowStatus(this.workflowType, AllWorkflowsStatus.WorkflowStatus.InProgress);
		logger.info("Set the workflowStatus for " + this.workflowType.toString() + " to " + AllWorkflowsStatus.WorkflowStatus.InProgress.toString());
        taskExecutor.start();
	}

	/**
	 * Cancel the workflow
	 */
	public void cancel(){
        logger.info("VspWorkflow.cancel()");
		if (taskExecutor == null)
			throw new RuntimeException("workflow may not have been initialized");

		taskExecutor.cancel();
	}

    /**
      * @return WorkflowProgressInfo object or null if the AjaxFeeder
      * has not been initialized
      */
	public WorkflowProgressInfo getWorkflowProgressInfo() {
		if (ajaxFeeder == null)
			return null;
		
		return ajaxFeeder.getWorkflowProgressInfo();
	}

    /**
      * @return TaskProgressInfo object or null if the AjaxFeeder
      * has not been initialized
      */
	public List<TaskProgressInfo> getWorkflowProgressSummary() {
		if (ajaxFeeder == null)
			return null;
		
		return ajaxFeeder.getTaskProgressInfo();
	}

    /**
     * This method returns whether any workflow is in progress.
     * @return
     */
    public boolean isAnyWorkflowInProgress()
    {

        return workflowStatus == null ? false : workflowStatus.isAnyWorkflowInProgress();

    }

    /**
     *
     * @return true if the workflow should be executed, else false.
     */
    public boolean isCondition() throws Exception {
        return false;
    }


    /**
     * Returns an informational message about the workflow; empty by default.
     * @return
     */
    public String getWorkflowInformationalMessage(){return "";};



    /**
     * Fires an external input event carrying the given data to the registered listeners.
     * @param data
     */
    public void externalInput(String data) {
        logger.info("VspWorkflow.externalInput called");
        ExternalInputEvent externalInputEvent = new ExternalInputEvent();
        externalInputEvent.setData(data);
        if(multicaster != null)
            multicaster.fireExternalEvent(externalInputEvent);
    }

    /**
     *
     * Registers an ajax push listener with the progress feeder.
     * @param listener
     */
    @Override
    public void addListener(EventListener listener)
    {
        logger.info("Workflow.addListener()");
        synchronized (listener) {            
            if(ajaxFeeder != null)
                ((AjaxListenerRegistry)ajaxFeeder).addAjaxListener((PushEventListener)listener);
        }
    }

    @Override
    public boolean addListener(ExternalEventListener externalEventListener) {
        return multicaster.addListener(externalEventListener);
    }

    public boolean registerLifecycleListener(LifecycleListener lifecycleListener) {
        return taskExecutor.addListener(lifecycleListener);
    }

    @Override
    public boolean clearAllListeners() {
        return false;
    }

    @Override
    public void notify(LifecycleEvent event) {
        // default do nothing
    }

    /*
     * Builds the localized status string from the workflow type and status.
     */
    protected String getLocalizedWorkflowStatusString(AllWorkflowsStatus.WorkflowType workflowType, AllWorkflowsStatus.WorkflowStatus workflowStatus) {
        Object[] msgArguments = new Object[0];
        
        String workflowTypeLocalizedString = MessageDisplayUtil.constructMessageFromResourceBundle(workflowType.toString(), workflowType.toString(), msgArguments);
        String workflowStatusLocalizedString = MessageDisplayUtil.constructMessageFromResourceBundle(workflowStatus.toString(), workflowStatus.toString(), msgArguments);
        
        // Build the string to return
        return workflowTypeLocalizedString + " " + workflowStatusLocalizedString;
    }
    
    /**
     * Gets task executor containing business logic for the workflow.
     * @return taskExecutor
     */
	public TaskExecutorImpl getTaskExecutor() {
		return taskExecutor;
	}

	/**
     * Sets task executor containing business logic for the workflow.
	 * @param taskExecutor
	 */
	public void setTaskExecutor(TaskExecutorImpl taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

}
