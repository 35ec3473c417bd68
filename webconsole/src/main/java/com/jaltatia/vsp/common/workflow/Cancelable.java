package com.jaltatia.vsp.common.workflow;

/**
 * Allows tasks to indicate that they can be cancelled from 
 * outside of their run() method (IE interrupted).
 * <p>
 * This allows high level operations (like directory copy)
 * to be cancelled midway through, eg my stopping and
 * changing their state.
 * <p>
 * If a Task is significant (eg takes a long time) and does
 * not implement this interface, the most you can do is wait
 * for the task to finish.
 * <p>
 * <strong>cancel</strong> should always be implemented 
 * in a thread-safe manner.
 *
 */
public interface Cancelable {

	/**
	 * Called from a thread other than the one running the task; ManagedTask forwards it only while
	 * the task is RUNNING.
	 */
	public void cancel();
}
