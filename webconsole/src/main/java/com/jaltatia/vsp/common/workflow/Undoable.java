package com.jaltatia.vsp.common.workflow;

/**
 * Allows tasks to indicate that their effects can be undone.
 *
 */
public interface Undoable {


	/**
	 * ManagedTask calls this for any task that was not PENDING; anything thrown here is logged as
	 * a warning and not propagated.
	 */
	public void undo();

	/**
	 * Return null if undo succeeded, otherwise a useful
	 * String describing the problem. If the problem is
	 * that the undo() was never needed/invoked, null
	 * must also be returned - eg there was never an 'undo state'.
	 */
	public String getUndoProblem();

	/**
	 * Called if undo is not wanted,
	 * IE the task should forget any undoable commands
	 * or any previous command.
	 * <p>
	 * If the workflow is undo'ed after this, there are no steps to undo.
	 */
	public void clearUndoState();
}
