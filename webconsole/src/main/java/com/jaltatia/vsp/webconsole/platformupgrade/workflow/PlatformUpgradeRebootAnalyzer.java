/*
 * Declares a single yes-or-no check of whether the latest reboot was expected.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.workflow;

public interface PlatformUpgradeRebootAnalyzer {
    public boolean isExpectedReboot();
}
