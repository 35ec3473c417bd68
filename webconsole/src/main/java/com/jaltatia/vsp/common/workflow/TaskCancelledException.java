package com.jaltatia.vsp.common.workflow;

/**
 * Throw this from the call method if it's detected the task
 * was cancelled.
 * <p>
 * eg Tasks that call a 3rd party JDK library will need to catch
 * the resulting InterruptedException and convert it to an 
 * appropriate application exception - such as this - thrown
 * from the call method.
 *
 */
public class TaskCancelledException extends TaskException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Expected only after cancel has set CANCELLING; otherwise ManagedTask.run marks the task
	 * FAILED.
	 */
	public TaskCancelledException(String message) {
		super(message);
	}
}
