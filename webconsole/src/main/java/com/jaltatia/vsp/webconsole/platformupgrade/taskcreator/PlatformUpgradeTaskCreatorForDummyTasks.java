/*
 * Feeds a workflow a fixed run of demonstration tasks, one step per getNextTask call, driven by a
 * counter. The steps are three dummy tasks each wrapped in an EventingTask, then a
 * wait-for-external-input task, and then null to end the workflow. The constructor pushes a
 * one-entry task list to the given change listener right away. The rollback and listener methods
 * do nothing and return null or false.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.taskcreator;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.events.TaskListEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.RebootListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.ExternalEventListenerTask;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.common.vspworkflow.tasks.EventingTask;
import com.jaltatia.vsp.common.vspworkflow.tasks.WaitForExternalInputTask;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DummyTask1;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DummyTask2;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.DummyTask3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class PlatformUpgradeTaskCreatorForDummyTasks implements TaskCreator {
	Logger logger = LoggerHelper.getLogger(PlatformUpgradeTaskCreatorForDummyTasks.class);
	private PlatformUpgradeWorkflowDataContainer dataContainer;
	private TaskListener taskProgressListener;
	private TaskListChangeListener taskListChangeListener;
	/**
	 * Starts at 0 and is incremented before the switch, so the first call runs case 1; it is never
	 * reset, so every call after the fourth returns null.
	 */
	private int taskSequenceNumber;


	// These are IDs and messages for the dummy tasks
	public static String DUMMY_TASK_1_ID = "DummyTask1_ID";
	public static String DUMMY_TASK_1_DESC     = "I am Dummy Task #1 - Hope I Succeed";
	public static String DUMMY_TASK_1_DESC_DEF = DUMMY_TASK_1_DESC;


	public static String DUMMY_TASK_2_ID = "DummyTask2_ID";
	public static String DUMMY_TASK_2_DESC     = "I am Dummy Task #2 - Hey I am number 2";
	public static String DUMMY_TASK_2_DESC_DEF = DUMMY_TASK_2_DESC;

	public static String DUMMY_TASK_3_ID = "DummyTask3_ID";
	public static String DUMMY_TASK_3_DESC     = "I am Dummy Task #3 - I have three intermediate Updates";
	public static String DUMMY_TASK_3_DESC_DEF = DUMMY_TASK_3_DESC;


	public static String WAIT_FOR_USER_COMMIT_TASK_ID = "WAIT_FOR_USER_COMMIT_TASK_ID";
	public static String WAIT_FOR_USER_COMMIT_TASK_DESC = "Waiting for User To either commit or rollback.";
	public static String WAIT_FOR_USER_COMMIT_TASK_DESC_DEF = WAIT_FOR_USER_COMMIT_TASK_DESC;


	/**
	 * Used only for the list entry's duration estimate; the tasks themselves don't receive it.
	 */
	private Long DUMMY_TASK_1_DURATION_ESTIMATE = new Long(5);


	/**
	 * Task progress entries reported to the task list listener, keyed by task id
	 */
	private LinkedHashMap<String, TaskProgressInfo> linkedHashMapForTaskList;

	/**
	 * The change listener is called inside the constructor, so passing null for it throws a
	 * NullPointerException.
	 */
	public PlatformUpgradeTaskCreatorForDummyTasks(PlatformUpgradeWorkflowDataContainer dataContainer,
			TaskListChangeListener taskListChangeListner,
			TaskListener taskProgressListener) {
		this.dataContainer        = dataContainer;
		this.taskProgressListener = taskProgressListener;
		this.taskListChangeListener = taskListChangeListner;
		linkedHashMapForTaskList = new LinkedHashMap<String, TaskProgressInfo>();

		taskListChangeListener.taskListAdded(new TaskListEvent(getTaskList()));
	}


	private List<TaskProgressInfo> getTaskList() {
		// Only DummyTask1 gets a list entry; tasks 2, 3 and the wait task are never added to this
		// list.
		linkedHashMapForTaskList.put(DUMMY_TASK_1_ID,
				new TaskProgressInfo(DUMMY_TASK_1_ID, DUMMY_TASK_1_DESC, DUMMY_TASK_1_DESC_DEF, "", "",
						new Integer(0), new Long(0), new Long(DUMMY_TASK_1_DURATION_ESTIMATE), "", null));

		return new ArrayList(linkedHashMapForTaskList.values());
	}


	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator#getNextRollbackTask()
	 */
	@Override
	public Callable[] getNextRollbackTask() {
		// Null means there are no rollback tasks to run.
		return null;
	}


	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator#addListener(com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener)
	 */
	@Override
	public boolean addListener(TaskListChangeListener listener) {
		// The listener is not stored; false reports that nothing was registered.
		return false;
	}


	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator#clearAllListeners()
	 */
	@Override
	public boolean clearAllListeners() {
		return false;
	}


	/**
	 * Overload for reboot listeners; like the others, it registers nothing and returns false.
	 */
	public boolean addListener(RebootListener rebootListener) {
		return false;
	}


	/**
	 * This method provides the next task for Workflow
	 * @see com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator#getNextTask()
	 */
	@Override
	public Callable[] getNextTask() {
		// Trace: calls 1 to 4 return one task each, in the order DummyTask1, DummyTask2,
		// DummyTask3, then the wait task; call 5 reaches the default return of null.
		taskSequenceNumber = taskSequenceNumber + 1;
		switch ( taskSequenceNumber ) {
		case 1: {
			logger.info("Creating task DummyTask1");
			EventingTask eventingTask;
			DummyTask1 dt1 = new DummyTask1();
			eventingTask = new EventingTask(dt1 , DUMMY_TASK_1_ID, DUMMY_TASK_1_DESC, DUMMY_TASK_1_DESC_DEF);
			return new Callable[] {eventingTask};
		}
		case 2: {
			logger.info("Creating task DummyTask2");
			DummyTask2 dt2 = new DummyTask2();
			// DummyTask2 is wrapped with task 1's id and descriptions, so anything it reports is
			// tagged with task 1's id.
			EventingTask eventingTask = new EventingTask(dt2 ,DUMMY_TASK_1_ID , DUMMY_TASK_1_DESC, DUMMY_TASK_1_DESC_DEF);
			// Progress for this task reaches taskProgressListener through this registration.
			ListenerRegistry listenerReg = (ListenerRegistry)eventingTask;
			// Only this case attaches taskProgressListener; the other three tasks get no listener
			// here.
			listenerReg.addListener(taskProgressListener);
			return new Callable[] {eventingTask };
		}

		case 3: {
			logger.info("Creating task DummyTask3");
			DummyTask3 dt3 = new DummyTask3();
			EventingTask eventingTask;
			eventingTask = new EventingTask(dt3 , DUMMY_TASK_3_ID, DUMMY_TASK_3_DESC, DUMMY_TASK_3_DESC_DEF);
			return new Callable[] {eventingTask};
		}



		case 4: {
			// The wait task is wrapped twice, first in an EventingTask for its id and
			// descriptions, then in the external-event listener task.
			WaitForExternalInputTask wt = new WaitForExternalInputTask();
			EventingTask eventingTask;
			eventingTask = new EventingTask(wt , WAIT_FOR_USER_COMMIT_TASK_ID, WAIT_FOR_USER_COMMIT_TASK_DESC, WAIT_FOR_USER_COMMIT_TASK_DESC_DEF);
			// The wrapper takes the external input the waiting task needs to end.
			return new Callable[] {new ExternalEventListenerTask(eventingTask)};
		}
		}
		return null; // workflow done, no more tasks left.
	}
}
