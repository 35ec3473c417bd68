/*
 * Holds one boolean per console menu section for the length of a user's session, each starting
 * false. Seam exposes the bean under the name navMenuBean, and the menu reads and writes the flags
 * through plain getters and setters. No method links one flag to another.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Scope(ScopeType.SESSION)
@Name("navMenuBean")
public class NavigationMenuBean implements Serializable
{

    /**
     * The bean is serializable because it lives in the HTTP session. A fixed id keeps stored
     * sessions readable across rebuilds as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 8805555602790625448L;

    private static transient Logger logger = LoggerHelper.getLogger(NavigationMenuBean.class);

    /**
     * Each flag is false for a new session and keeps whatever the menu last set until the session
     * ends.
     */
    private boolean userAdministrationState = false;
    private boolean virtualMachineManagerState = false;
    private boolean systemMaintenanceState = false;
    private boolean licenseManagementState = false;
    private boolean highAvailabilityState = false;
    private boolean backupRestoreState = false;

    /**
     * Follows the same default and session lifetime as the other section flags.
     */
    private boolean patchManagementState = false;

    public boolean isUserAdministrationState()
    {

        return userAdministrationState;
    }

    public void setUserAdministrationState(boolean userAdministrationState)
    {
        this.userAdministrationState = userAdministrationState;

    }

    public boolean isVirtualMachineManagerState()
    {
        return virtualMachineManagerState;
    }

    public void setVirtualMachineManagerState(boolean virtualMachineManagerState)
    {
        this.virtualMachineManagerState = virtualMachineManagerState;

    }

    public boolean isSystemMaintenanceState()
    {
        return systemMaintenanceState;
    }

    public void setSystemMaintenanceState(boolean systemMaintenanceState)
    {
        this.systemMaintenanceState = systemMaintenanceState;

    }

    public boolean isLicenseManagementState()
    {
        return licenseManagementState;
    }

    public void setLicenseManagementState(boolean licenseManagementState)
    {
        this.licenseManagementState = licenseManagementState;

    }

    public boolean isHighAvailabilityState()
    {
        return highAvailabilityState;
    }

    public void setHighAvailabilityState(boolean highAvailabilityState)
    {
        this.highAvailabilityState = highAvailabilityState;

    }

    public boolean isBackupRestoreState()
    {
        return backupRestoreState;
    }

    public void setBackupRestoreState(boolean backupRestoreState)
    {
        this.backupRestoreState = backupRestoreState;

    }

    public boolean isPatchManagementState()
    {
        return patchManagementState;
    }

    /**
     * @param patchManagementState
     *            the patchManagementState to set
     */
    public void setPatchManagementState(boolean patchManagementState)
    {
        this.patchManagementState = patchManagementState;
    }
}
