/*
 * Holds two flags shared between the GUI and WaitUserConfirmationForVMShutdownTask. That task
 * polls until waitForDecisionRequested is false or shutdownRequested is true, then clears both
 * flags.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import java.io.Serializable;

/**
 * Holds the state of a user's VM shutdown decision.
 */
public class VMShutdownRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

	/**
	 * Both flags start false, so a waiting task given a fresh request returns at once.
	 */
	boolean shutdownRequested = false;
	boolean waitForDecisionRequested = false;

	public boolean isShutdownRequested()
	{
		return shutdownRequested;
	}

	public void setShutdownRequested(boolean shutdownRequested)
	{
		this.shutdownRequested = shutdownRequested;
	}

	public boolean isWaitForDecisionRequested()
	{
		return waitForDecisionRequested;
	}

	public void setWaitForDecisionRequested(boolean waitForDecisionRequested)
	{
		this.waitForDecisionRequested = waitForDecisionRequested;
	}
}
