package com.jaltatia.vsp.common.workflow;

/**
 * A Task that is expected to take a long time can implement this interface,
 * indicating it can/will update it's progress status as it runs.
 * <p>
 * When the workflow engine notices the task implements this interface, it
 * will provide a ProgressListener for the task to report progress to.
 *
 */
public interface ReportsProgress {

	/**
	 * Set the progress listener that can be updated as the task progresses.
	 */
	public void setProgressListener(ProgressListener progressListener);
}
