package com.jaltatia.vsp.common.vspworkflow.tasks;

import com.jaltatia.vsp.utils.FileOperator;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

/**
 * This class groups/bundles together the objects needed
 * by the wait-for-persistence timer task.
 *
 */
public class EntitiesForWaitPersistenceTimerTask {
	/**
	 * Set once in the constructor and never changed; there are no setters.
	 */
	private DomUCommandExecutor domUCommandExecutor;
	private String workflowStateFileName;
	private FileOperator fileOperator;
	/**
	 * @param domUCommandExcetutor
	 * @param workflowStateFileName
	 * @param fileOperator
	 */
	public EntitiesForWaitPersistenceTimerTask(DomUCommandExecutor domUCommandExcetutor,
					String workflowStateFileName,
					FileOperator fileOperator) {
			// No null checks here. TaskCreatorDecorator reads all three values in its constructor.
			this.domUCommandExecutor = domUCommandExcetutor;
			this.workflowStateFileName = workflowStateFileName;
			this.fileOperator = fileOperator;
	}

	/**
	 * retrieves the respective entities
	 */
	public DomUCommandExecutor getDomUCommandExecutor() {
		return domUCommandExecutor;
	}


	public String getWorkflowStateFileName() {
		return workflowStateFileName;
	}

	public FileOperator getFileOperator(){
		return fileOperator;
	}
}
