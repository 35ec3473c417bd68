/*
 * Gives platform hooks a fixed working directory and VM ID "vsp", leaving their names unchanged,
 * unlike the template and VM updaters.
 */
package com.jaltatia.vsp.webconsole.virtapi.dao.patch.plugin;

import com.jaltatia.vsp.webconsole.bean.patch.CodeHookBeanExt;
import com.jaltatia.vsp.webconsole.common.VspPatchConsts;

public class VspCodeHookBeanUpdater implements CodeHookBeanExtUpdater {

    @Override
    public void update(CodeHookBeanExt codeHookBean) {
        codeHookBean.setWorkingDir(VspPatchConsts.VSP_PATCHPLUGIN_WORKING_DIR);
        codeHookBean.setVmID("vsp");
    }
}
