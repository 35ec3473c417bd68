/*
 * Rewrites a template hook's name into a location built from the template ID, its plugin type and
 * its original name, and sets a working directory for that template.
 */
package com.jaltatia.vsp.webconsole.virtapi.dao.patch.plugin;

import com.jaltatia.vsp.webconsole.bean.patch.CodeHookBeanExt;
import com.jaltatia.vsp.webconsole.common.VspPatchConsts;

import java.text.MessageFormat;

public class TemplateCodeHookBeanUpdater implements CodeHookBeanExtUpdater{

    private String vscId;

    public TemplateCodeHookBeanUpdater(String vscId) {
        this.vscId = vscId;
    }

    @Override
    public void update(CodeHookBeanExt codeHookBean) {
        // The arguments fill {0} with vscId, {1} with the plugin type and {2} with the original
        // name, which is read before it is overwritten.
        codeHookBean.setName(MessageFormat.format(VspPatchConsts.TEMPLATE_PATCHPLUGIN_LOCATION_FORMAT,
                new String[] {vscId, codeHookBean.getPluginType(),codeHookBean.getName()}));

        codeHookBean.setWorkingDir(MessageFormat.format(VspPatchConsts.TEMPLATE_PATCHPLUGIN_WORKING_DIR_FORMAT,
                new String[] {vscId}));

    }

}
