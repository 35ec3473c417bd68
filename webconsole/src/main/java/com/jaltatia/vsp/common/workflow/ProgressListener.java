package com.jaltatia.vsp.common.workflow;

/**
 * A ProgressListener is provided as the 'callback' by the Workflow to a
 * ReportsProgress Task. The task should call the setPercentComplete() method
 * regularly.
 * 
 * This will allow the Task's progress to be displayed live to the user.
 */
public interface ProgressListener {

	/**
	 * Return the percentage the wrapped Task has completed from 0 to 100.
	 */
	public int getPercentComplete();

	/**
	 * Set the percent complete, where 0 is not started yet, and 100 is fully
	 * complete.
	 */
	public void setPercentComplete(int percentComplete);

	/**
	 * Also derives the remaining seconds from elapsed time, e.g. 25% after 30 seconds leaves 90
	 * seconds.
	 */
	public void setPercentCompleteAndCalcTimeRemaining(int percentComplete);

	public int getEstimateTimeRemainingSeconds();

	/**
	 * Setting only the estimate leaves the percent unchanged.
	 */
	public void setEstimateTimeRemainingSeconds(int estimatedSecondsRemaining);

	/**
	 * Also derives the percent from elapsed time, e.g. 30 seconds elapsed and 90 remaining gives
	 * 25%.
	 */
	public void setEstimateTimeRemainingAndCalcPercent(
			int estimatedSecondsRemaining);

	/**
	 * Add a message to the task's progress log.
	 * 
	 * Messages in this log are appended to the standard message describing what
	 * the task does.
	 * 
	 * @param msg
	 * @param thisIsAWarningTheTaskWillContinue
	 *            If an failure, or 'warning' occoured, but the task will
	 *            continue and still complete.
	 */
	public void addLog(String msg, boolean thisIsAWarningTheTaskWillContinue);

	/**
	 * Mark that the task had warnings without the task aborting.
	 * 
	 * @param taskHadWarnings
	 */
	public void setTaskHadWarnings(boolean taskHadWarnings);
}
