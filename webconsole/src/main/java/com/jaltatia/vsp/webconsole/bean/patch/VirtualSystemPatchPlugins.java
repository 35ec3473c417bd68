/*
 * Holds, for one virtual system named by vmName, the plugin used for each patch action: query,
 * install, remove, activate and deactivate. Every reference starts null and is set on its own, so
 * callers must check for null before using a plugin that a system may not have. The five plugin
 * types line up with the PATCH_PLUGIN actions in PatchBean.
 */
package com.jaltatia.vsp.webconsole.bean.patch;

import com.jaltatia.vsp.webconsole.bean.patch.plugin.ActivatePatchPlugin;
import com.jaltatia.vsp.webconsole.bean.patch.plugin.DeactivatePatchPlugin;
import com.jaltatia.vsp.webconsole.bean.patch.plugin.InstallPatchPlugin;
import com.jaltatia.vsp.webconsole.bean.patch.plugin.QueryPatchPlugin;
import com.jaltatia.vsp.webconsole.bean.patch.plugin.RemovePatchPlugin;

import java.io.Serializable;

public class VirtualSystemPatchPlugins implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Identifies the virtual system by name, whereas VirtualSystemPatches identifies it by vmID.
     */
    private String vmName;
    private QueryPatchPlugin queryPlugin;
    private InstallPatchPlugin installPlugin;
    private RemovePatchPlugin removePlugin;
    private ActivatePatchPlugin activatePlugin;
    private DeactivatePatchPlugin deactivatePlugin;

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public QueryPatchPlugin getQueryPlugin() {
        return queryPlugin;
    }

    public void setQueryPlugin(QueryPatchPlugin queryPlugin) {
        this.queryPlugin = queryPlugin;
    }

    public InstallPatchPlugin getInstallPlugin() {
        return installPlugin;
    }

    public void setInstallPlugin(InstallPatchPlugin installPlugin) {
        this.installPlugin = installPlugin;
    }

    public RemovePatchPlugin getRemovePlugin() {
        return removePlugin;
    }

    public void setRemovePlugin(RemovePatchPlugin removePlugin) {
        this.removePlugin = removePlugin;
    }

    public ActivatePatchPlugin getActivatePlugin() {
        return activatePlugin;
    }

    public void setActivatePlugin(ActivatePatchPlugin activatePlugin) {
        this.activatePlugin = activatePlugin;
    }

    public DeactivatePatchPlugin getDeactivatePlugin() {
        return deactivatePlugin;
    }

    public void setDeactivatePlugin(DeactivatePatchPlugin deactivatePlugin) {
        this.deactivatePlugin = deactivatePlugin;
    }
}
