package com.jaltatia.vsp.webconsole.platformupgrade.workflow;

/**
 * Created with a workflow state filename and the status to apply, for example CleanedUp after an
 * unexpected reboot.
 */
public interface PlatformUpgradeWorkflowCleaner
{
	/*
	 * Cleans up after a Platform Upgrade workflow that was interrupted by an unexpected reboot.
	 */
	void cleanup();
}
