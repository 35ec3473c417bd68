/*
 * Rewrites a VM hook's name into a location built from the template ID, the VM, the plugin type
 * and the original name.
 */
package com.jaltatia.vsp.webconsole.virtapi.dao.patch.plugin;

import com.jaltatia.vsp.webconsole.bean.patch.CodeHookBeanExt;
import com.jaltatia.vsp.webconsole.common.VspPatchConsts;

import java.text.MessageFormat;

public class VMCodeHookBeanUpdater implements CodeHookBeanExtUpdater{

    private String vscId;
    private String vmId;

    public VMCodeHookBeanUpdater(String vscId, String vmId) {
        this.vscId = vscId;
        this.vmId = vmId;
    }

    @Override
    public void update(CodeHookBeanExt codeHookBean) {
        // The arguments fill {0} with vscId, {1} with vmId, {2} with the plugin type and {3} with
        // the original name.
        codeHookBean.setName(MessageFormat.format(VspPatchConsts.VM_PATCHPLUGIN_LOCATION_FORMAT,
                new String[] {vscId, vmId, codeHookBean.getPluginType(),codeHookBean.getName()}));

        // The template working-directory format is used, so VM hooks run in the same directory as
        // the template's hooks.
        codeHookBean.setWorkingDir(MessageFormat.format(VspPatchConsts.TEMPLATE_PATCHPLUGIN_WORKING_DIR_FORMAT,
                new String[] {vscId}));

    }

}
