/*
 * Runs a fixed four-step test workflow: two dummy tasks, a wait for outside input, then one of two
 * dummy tasks chosen by that input. The constructor builds an ordered task-progress list keyed by
 * task ID, merges in any progress the persistence manager recovers, and publishes that list once
 * to the task-list listener. getNextTask hands out tasks in the same order as the list, using
 * taskSequenceNumber as its cursor. After recovery the cursor starts at the recovered count, so
 * the next call resumes with task count+1. The fourth step reads external input from the data
 * container slot that PlatformUpgradeTaskResultUpdater fills from a WaitForExternalInputTask
 * result.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.taskcreator;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.ExternalEventRouter;
import com.jaltatia.vsp.common.vspworkflow.Task;
import com.jaltatia.vsp.common.vspworkflow.events.TaskListEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.RebootListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.ExternalEventListenerTask;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.common.vspworkflow.tasks.EventingTask;
import com.jaltatia.vsp.common.vspworkflow.tasks.PersistableTask;
import com.jaltatia.vsp.common.vspworkflow.tasks.WaitForExternalInputTask;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DummyTask1;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DummyTask2;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DummyTask3;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile.DownloadInfoForWrapper;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PUExternalInputTestDummyTaskCreator implements TaskCreator{

    Logger logger = LoggerHelper.getLogger(PUExternalInputTestDummyTaskCreator.class);
    /**
     * Shared with the rest of the workflow; getNextTask reads the external input from it, and the
     * descriptor helper reads the parsed descriptor, URL and manifest data.
     */
    private PlatformUpgradeWorkflowDataContainer dataContainer;
    private TaskListChangeListener taskListChangeListener;
    private TaskListener taskProgressListener;
    private TaskListener taskStateListener;
    private ExternalEventRouter externalEventRouter;
    private Map<Integer, String> taskNumberToTaskIdMap;


    public static String DUMMY_TASK_3_ID = "DummyTask3_ID";
    public static String DUMMY_TASK_3_DESC = "I am Dummy Task #3 - I have three intermediate Updates";
    public static String DUMMY_TASK_3_DESC_DEF = "I am Dummy Task #3 - I have three intermediate Updates";
    public static long DUMMY_TASK_3_ESTIMATED_TIME_DURATION = 20;

    public static String DUMMY_TASK_2_ID = "DummyTask2_ID";
    public static String DUMMY_TASK_2_DESC = "I am Dummy Task #2 - Hey I am number 2";
    public static String DUMMY_TASK_2_DESC_DEF = "I am Dummy Task #2 - Hey I am number 2";
    public static long DUMMY_TASK_2_ESTIMATED_TIME_DURATION = 3;

    public static String DUMMY_TASK_1_ID = "DummyTask1_ID";
    public static String DUMMY_TASK_1_DESC = "I am Dummy Task #1 - Hope I Succeed";
    public static String DUMMY_TASK_1_DESC_DEF = "I am Dummy Task #1 - Hope I Succeed";
    public static long DUMMY_TASK_1_ESTIMATED_TIME_DURATION = 3;

    public static String REBOOT_CDOM_TASK_ID = "REBOOT_CDOM_TASK_ID";
    public static String REBOOT_CDOM_TASK_DESC = "reboot cdom";
    public static String REBOOT_CDOM_TASK_DESC_DEF = "reboot cdom";
    public static long REBOOT_CDOM_TASK_ESTIMATED_TIME_DURATION = 60;

    public static String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID = "WAIT_FOR_USER_COMMIT_TASK_ID";
    public static String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC = "Waiting for User To either commit or rollback.";
    public static String WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_DEF = "Waiting for User To either commit or rollback.";
    private long WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION = 0;

    public static String COMMIT_OR_ROLLBACK_TASK_ID = "COMMIT_OR_ROLLBACK_TASK_ID";
    public static String COMMIT_OR_ROLLBACK_TASK_DESC = "Waiting for User To either commit or rollback.";
    public static String COMMIT_OR_ROLLBACK_TASK_DESC_DEF = "Waiting for User To either commit or rollback.";
    private long COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION = 0;

    /**
     * Task-progress entries keyed by task ID; the insertion order DummyTask3, DummyTask2, wait,
     * commit-or-rollback matches cases 1 to 4 of getNextTask and is the order published to the
     * listener.
     */
    private LinkedHashMap<String, TaskProgressInfo> linkedHashMapForTaskList;

    /**
     * Size of the recovered list, or 0 on a fresh start; it is used only to seed
     * taskSequenceNumber and for logging.
     */
    private int recoveredTasksCount = 0;

    /**
     * Number of the last task handed out; 0 means no task has been handed out yet.
     */
    private int taskSequenceNumber;

    /**
     * Constructor. Loads any persisted task list and publishes either the initial
     * or the post recovery task list.
     *
     * @param dataContainer
     * @param taskListChangeListener gets the initial or the post recovery task list
     */
    public PUExternalInputTestDummyTaskCreator(PlatformUpgradeWorkflowDataContainer dataContainer,
                                    TaskListChangeListener taskListChangeListener,
                                    WorkflowPersistenceManager persistenceManager ){
        this.dataContainer = dataContainer;
        this.taskListChangeListener = taskListChangeListener;
        linkedHashMapForTaskList = new LinkedHashMap<String, TaskProgressInfo>();

        List<TaskProgressInfo> recoveredTaskProgressInfoList = new ArrayList<TaskProgressInfo>();

        try {
            // The persistence manager is used only here and is not kept, so recovery happens once,
            // at construction.
            recoveredTaskProgressInfoList = persistenceManager.load();
        } catch (IOException e) {
            // An IOException is treated like an empty load, so the fresh-start branch below runs.
            logger.info("got IOException. Assuming there is no workflow file to recover from." +
                    "We are not in recovery mode for PlatformUpgradeWorkflow", e);
        }

        // A null or empty recovered list both count as a fresh start.
        if ((recoveredTaskProgressInfoList == null) || (recoveredTaskProgressInfoList.isEmpty())){
            // No workflow file to recover. This is a new PlatformUpgrade flow. Add initial tasks to AJAX Feeder.
            taskListChangeListener.taskListAdded(new TaskListEvent(getInitialTaskList()));
        }
        else {
            this.recoveredTasksCount = recoveredTaskProgressInfoList.size();
            // Setting the cursor to the recovered count makes the next getNextTask resume after
            // it; for example, two recovered tasks set it to 2, and the pre-increment then yields
            // case 3, the wait task.
            this.taskSequenceNumber = recoveredTasksCount;
            logger.info("Received [" + recoveredTaskProgressInfoList.size() + "] recovered tasks." +
                    "recoveredTasksCount = [" + recoveredTasksCount + "].  Updating AjaxFeeder with post recovery tasklist.");

            // The return value is ignored; the call only fills the map with all four default
            // entries in display order, so the recovered entries below can overlay them.
            getInitialTaskList();
            updateTaskList(recoveredTaskProgressInfoList);
            // Publishes a copy of the merged map values, so later map changes do not alter the
            // list already sent.
            taskListChangeListener.taskListAdded(new TaskListEvent(new ArrayList<TaskProgressInfo>(linkedHashMapForTaskList.values())));
        }
    }

    /**
     * Adds the two dummy-task entries with an empty status string, then delegates so the wait and
     * commit-or-rollback entries follow them in order.
     */
    private List<TaskProgressInfo> getInitialTaskList(){
        linkedHashMapForTaskList.put(DUMMY_TASK_3_ID,
                new TaskProgressInfo(DUMMY_TASK_3_ID, DUMMY_TASK_3_DESC, DUMMY_TASK_3_DESC_DEF, "",
                        "", new Integer(0), new Long(0), new Long(DUMMY_TASK_3_ESTIMATED_TIME_DURATION), "", null));
        linkedHashMapForTaskList.put(DUMMY_TASK_2_ID,
                new TaskProgressInfo(DUMMY_TASK_2_ID, DUMMY_TASK_2_DESC, DUMMY_TASK_2_DESC_DEF, "",
                        "", new Integer(0), new Long(0), new Long(DUMMY_TASK_2_ESTIMATED_TIME_DURATION), "", null));
        return getPostRecoveryTaskList();
    }

    /**
     * Adds the last two entries with status NOT_STARTED and returns a snapshot of every value in
     * the map, in insertion order.
     */
    private List<TaskProgressInfo> getPostRecoveryTaskList(){
        linkedHashMapForTaskList.put(WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
                new TaskProgressInfo(WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID, WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC, WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_DEF,
                    "",
                    Task.TaskStatus.NOT_STARTED.toString(), new Integer(0), new Long(0), new Long(WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION), "", null));
        linkedHashMapForTaskList.put(COMMIT_OR_ROLLBACK_TASK_ID,
                new TaskProgressInfo(COMMIT_OR_ROLLBACK_TASK_ID, COMMIT_OR_ROLLBACK_TASK_DESC, COMMIT_OR_ROLLBACK_TASK_DESC_DEF, "",
                        Task.TaskStatus.NOT_STARTED.toString(), new Integer(0), new Long(0), new Long(COMMIT_OR_ROLLBACK_TASK_ESTIMATED_TIME_DURATION), "", null));
        return new ArrayList<TaskProgressInfo>(linkedHashMapForTaskList.values());
    }

    /**
     * Putting an existing key in a LinkedHashMap replaces its value but keeps its position, so a
     * recovered entry takes its default's place in the order; a recovered ID with no default entry
     * is appended at the end.
     */
    private void updateTaskList(List<TaskProgressInfo> taskList){
        for(TaskProgressInfo tpInfo : taskList) {
            linkedHashMapForTaskList.put(tpInfo.getTaskId(), tpInfo);
        }
    }

    @Override
    public Callable[] getNextTask() {
        logger.info("PUExternalInputTestDummyTaskCreator.getNextTask - requested to get next task. " +
        		"[taskSequenceNumber is" + taskSequenceNumber + "]. Getting task " + (taskSequenceNumber+1));
        EventingTask eventingTask;
        PersistableTask persistableTask;
        // Because the counter is incremented before the switch, it also advances on calls that
        // fall to the default case.
        switch (++taskSequenceNumber){ // preincrement the sequence so it is in sync with case numbers. case 0 means no tasks completed.
        	case 1: {
                logger.info("Creating task DummyTask3");
                DummyTask3 dt3 = new DummyTask3();
                // Cases 1 and 2 wrap the work in an EventingTask carrying the ID, descriptions and
                // estimated duration, then in a PersistableTask.
                eventingTask = new EventingTask(dt3,
                        DUMMY_TASK_3_ID, DUMMY_TASK_3_DESC, DUMMY_TASK_3_DESC_DEF, DUMMY_TASK_3_ESTIMATED_TIME_DURATION);
                persistableTask = new PersistableTask(eventingTask);
                return new Callable[]{persistableTask};
            }
           	case 2: {
    	       	logger.info("Creating task DummyTask2");
        	    DummyTask2 dt2 = new DummyTask2();
        	    eventingTask = new EventingTask(dt2,
                        DUMMY_TASK_2_ID, DUMMY_TASK_2_DESC, DUMMY_TASK_2_DESC_DEF, DUMMY_TASK_2_ESTIMATED_TIME_DURATION);
        	    persistableTask = new PersistableTask(eventingTask);
        	    return new Callable[]{persistableTask};
            }
           	case 3: {
    	       	logger.info("Creating task Wait for external input");
    	       	WaitForExternalInputTask waitTask = new WaitForExternalInputTask();
    	       	// No estimated duration is passed here, and the task is wrapped in an
    	       	// ExternalEventListenerTask rather than a PersistableTask.
    	       	eventingTask = new EventingTask(waitTask, WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_ID,
    	       			WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC, WAIT_FOR_USER_COMMIT_OR_ROLLBACK_TASK_DESC_DEF);
    	       	ExternalEventListenerTask externalEventListenerTask;
                externalEventListenerTask = new ExternalEventListenerTask(eventingTask);
                return new Callable[]{externalEventListenerTask};
	        }
           	case 4: {
           		// The input must already be in the container: a null value throws
           		// NullPointerException on the equals call below.
           		String externalInputData = dataContainer.getExternalInputData();
    	       	logger.info("PUExternalInputTestDummyTaskCreator externalInputData = [" + externalInputData + "]" );
    	       	// Only the exact string "COMMIT" takes this branch; any other value, including
    	       	// lowercase "commit", runs the rollback branch.
    	       	if (externalInputData.equals("COMMIT")){
    	       		logger.info("Running DummyTask2 for  COMMIT");
    	       		DummyTask2 dt2Again = new DummyTask2();
    	       		// Both branches reuse the ID of the fourth task-list entry, each with its own
    	       		// description instead of COMMIT_OR_ROLLBACK_TASK_DESC, and return the
    	       		// EventingTask without a persistence wrapper.
    	       		eventingTask = new EventingTask(dt2Again, COMMIT_OR_ROLLBACK_TASK_ID, " C o m m i t i n g . . . ",
    	       				" C o m m i t i n g . . . ");
    	       		return new Callable[]{eventingTask};
    	       	}
    	       	else {
        	       	logger.info("Running DummyTask1 for  ROLLBACK");
            	    DummyTask1 dt1 = new DummyTask1();
                	eventingTask = new EventingTask(dt1,
        	               	COMMIT_OR_ROLLBACK_TASK_ID, "R o l l i n g    b a c k . . . ",
        	               	"R o l l i n g    b a c k . . . ");
        	    	return new Callable[]{eventingTask};
    	       	}
        	}
        	default:
                // Once all four tasks have been handed out, this and every later call return null.
                return null;
        }

    }

	@Override
	public Callable[] getNextRollbackTask() {
		// No rollback tasks are offered; every call returns null.
		return null;
	}


    /**
     * This method returns the DownloadInfoForWrapper bean for the first file referenced in the parsed descriptor.
     *
     * @return - DownloadInfoForWrapper bean.
     */
    private DownloadInfoForWrapper getDownloadInfoForWrapperForCdom(){
        TemplateBean parsedDescriptor = dataContainer.getParsedDescriptor();
        List<FileBean> fileBeanList = parsedDescriptor.getReferencesBean().getFileBeans();
        String fileName = fileBeanList.get(0).getFileName();
        return new DownloadInfoForWrapper(dataContainer.getPlatformUpgradeURL(),
                                                                                   fileName, dataContainer.getManifestData());
    }

    @Override
    public boolean addListener(TaskListChangeListener listener) {
        // The listener is not stored and false is returned; task-list updates go only to the
        // listener passed to the constructor.
        return false;
    }

    public boolean addListener(RebootListener rebootListener) {
        // The reboot listener is not stored, and false is returned.
        return false;
    }

    @Override
    public boolean clearAllListeners() {
        // There are no registered listeners to clear, and false is returned.
        return false;
    }
}
