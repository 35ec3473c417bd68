package com.jaltatia.vsp.common.workflow;

import com.jaltatia.vsp.common.workflow.impl.WorkflowImpl;

/**
 * Creates the WorkflowHistory; a mock implementation class can be named instead.
 */
public abstract class WorkflowHistoryFactory {

	/**
	 * When set, names a class with a no-argument constructor that must be a WorkflowImpl.
	 */
	public static String mockWorkflowHistoryClassName = null;

	public static WorkflowHistory createWorkflowHistory() {
		if (mockWorkflowHistoryClassName != null) {
			try {
				return (WorkflowImpl) Class.forName(mockWorkflowHistoryClassName).newInstance();
			} catch (Exception e) {
				// Any failure to load, create or cast the named class is reported with its cause.
				throw new IllegalStateException("Cannot create mock workflow history class " + mockWorkflowHistoryClassName, e);
			}
		} else { // return real workflow
            return new WorkflowImpl(null);
		}
	}
}
