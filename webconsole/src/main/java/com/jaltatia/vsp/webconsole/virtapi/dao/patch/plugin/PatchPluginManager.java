/*
 * Builds sets of patch plugins (query, install, remove, activate and deactivate) from code hook
 * definitions, for the platform ID "vsp", for the loaded template and for each of its VMs, and
 * picks the set that serves a given ID. The "vsp" set is parsed from a definition file on each
 * call. The template and VM sets are read from the template bean held by TemplateBeanHelper.
 * convert finds each hook by plugin type, wraps it in CodeHookBeanExt, lets an updater rewrite its
 * name and working directory, and stores the matching plugin implementation. A VM lookup falls
 * back to the template set when the VM has no set of its own or lacks the requested plugin.
 */
package com.jaltatia.vsp.webconsole.virtapi.dao.patch.plugin;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.patch.CodeHookBeanExt;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.bean.patch.SystemPatchPlugins;
import com.jaltatia.vsp.webconsole.bean.patch.VirtualSystemPatchPlugins;
import com.jaltatia.vsp.webconsole.common.VspPatchConsts;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.CodeHookBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateParser;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.TemplateBeanHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no state of its own: every call reads the template bean again and, for "vsp", parses the
 * definition file again, so results follow whatever template is currently loaded.
 */
public class PatchPluginManager {

    private static Logger logger = LoggerHelper.getLogger(PatchPluginManager.class);

    /**
     * IDs resolve in this order: "vsp", then the template's ID, then the first VM whose name
     * matches, then the template set. The result is null only when no template is loaded and the
     * ID is not "vsp". With a null pluginType none of the type checks match, so a matching VM's
     * set is returned as it is.
     */
    public VirtualSystemPatchPlugins queryPatchPluginByVmID(String vmID, PatchBean.PATCH_PLUGIN pluginType)
        throws PatchException {

        // This is checked before the template, so the platform's plugins are found even when no
        // template is loaded.
        if(vmID.equals("vsp")) {
            return getVspPatchPlugins();
        }

        if(TemplateBeanHelper.getTemplateBean() != null) {

            if(vmID.equals(TemplateBeanHelper.getVscId())) {
                return getTemplatePlugins();
            }
            else {
                List<VirtualSystemPatchPlugins> plugins = getVMPlugins();

                for (VirtualSystemPatchPlugins plugin : plugins) {
                    if (plugin.getVmName().equals(vmID)) {
                        // if plugin type is specified, check plugin type
                        if ((pluginType == PatchBean.PATCH_PLUGIN.Query && plugin.getQueryPlugin() == null)
                                || (pluginType == PatchBean.PATCH_PLUGIN.Install && plugin.getInstallPlugin() == null)
                                || (pluginType == PatchBean.PATCH_PLUGIN.Remove && plugin.getRemovePlugin() == null)
                                || (pluginType == PatchBean.PATCH_PLUGIN.Activate && plugin.getActivatePlugin() == null)
                                || (pluginType == PatchBean.PATCH_PLUGIN.Deactivate && plugin.getDeactivatePlugin() == null)) {
                            // Example: VM "web1" defines only query_patch and Install is
                            // requested; getInstallPlugin() is null, so the whole template set is
                            // returned in place of the VM set, and the VM's query plugin is not
                            // merged in.
                            return getTemplatePlugins();
                        }

                        return plugin;
                    }
                }

                // VMs without their own plugin definitions fall back to the template plugins
                return getTemplatePlugins();
            }
        }

        // Reached only when no template bean is loaded.
        return null;
    }

    /**
     * The vsp and template entries may be null; the VM list never is, though it may be empty.
     */
    public SystemPatchPlugins getSystemPatchPlugins() {
        SystemPatchPlugins sysPatchPlugins = new SystemPatchPlugins();

        sysPatchPlugins.setVspPlugins(getVspPatchPlugins());
        sysPatchPlugins.setTemplatePlugins(getTemplatePlugins());
        sysPatchPlugins.setVmPlugins(getVMPlugins());

        return sysPatchPlugins;
    }

    /**
     * Returns a set named "vsp" filled by convert, or null when the file has no Jaltatia section
     * or hook list. If parsing or conversion throws, the error is logged and the named set is
     * returned, possibly still empty.
     */
    protected VirtualSystemPatchPlugins getVspPatchPlugins() {
        VirtualSystemPatchPlugins vmPlugins = new VirtualSystemPatchPlugins();
        vmPlugins.setVmName("vsp");

        try {
            TemplateParser parser = new TemplateParser();
            TemplateBean templateBean = parser.process(VspPatchConsts.VSP_PLUGIN_DEFINITION_FILE);

            List<CodeHookBean> pluginDefs = templateBean.getJaltatiaSectionBean() != null ? templateBean.getJaltatiaSectionBean().getCodeHookBeans() : null;

            if (templateBean.getJaltatiaSectionBean() != null && templateBean.getJaltatiaSectionBean().getCodeHookBeans() != null) {

                // VspCodeHookBeanUpdater keeps each hook's name and sets the working directory and
                // VM ID.
                return convert(vmPlugins, templateBean.getJaltatiaSectionBean().getCodeHookBeans(), new VspCodeHookBeanUpdater());
            }

            return null;
        }
        catch(Exception e) {
            logger.error("Failed to load VspPatchPlugins from "+ VspPatchConsts.VSP_PLUGIN_DEFINITION_FILE, e);
            logger.error(e.getMessage(), e);
        }

        // Reached only after an exception, so callers get a set with no plugins rather than null.
        return vmPlugins;
    }

    /**
     * The set is named with the template's vscId, which queryPatchPluginByVmID compares against;
     * returns null when no template is loaded or it has no hooks.
     */
    private VirtualSystemPatchPlugins getTemplatePlugins() {
        TemplateBean templateBean = TemplateBeanHelper.getTemplateBean();

        if (templateBean == null) {
            return null;
        }

        if (templateBean.getJaltatiaSectionBean() != null && templateBean.getJaltatiaSectionBean().getCodeHookBeans() != null) {
            VirtualSystemPatchPlugins vmPlugins = new VirtualSystemPatchPlugins();
            vmPlugins.setVmName(templateBean.getVscId());

            // Each hook name is rewritten into the template plugin location for this vscId.
            return convert(vmPlugins, templateBean.getJaltatiaSectionBean().getCodeHookBeans(), new TemplateCodeHookBeanUpdater(templateBean.getVscId()));
        }

        return null;
    }

    /**
     * Never returns null. VMs without an Jaltatia section or hook list are left out, so
     * queryPatchPluginByVmID falls back to the template for them.
     */
    private List<VirtualSystemPatchPlugins> getVMPlugins() {
        List<VirtualSystemPatchPlugins> plugins = new ArrayList<VirtualSystemPatchPlugins>();
        TemplateBean templateBean = TemplateBeanHelper.getTemplateBean();

        if (templateBean == null) {
            return plugins;
        }

        List<VMBean> vmBeans = templateBean.getVmBeans();
        for (VMBean vm : vmBeans) {
            // The set is created and named before the skip check below; when the VM is skipped, it
            // is discarded.
            VirtualSystemPatchPlugins vmPlugins = new VirtualSystemPatchPlugins();
            String name = vm.getName();
            vmPlugins.setVmName(name);

            if (vm.getJaltatiaSectionBean() == null || vm.getJaltatiaSectionBean().getCodeHookBeans() == null) {
                continue;
            }

            // The return value is ignored because convert fills vmPlugins in place, and the list
            // is non-null here. A VM whose hooks match none of the five types is still added, with
            // no plugins set.
            convert(vmPlugins, vm.getJaltatiaSectionBean().getCodeHookBeans(), new VMCodeHookBeanUpdater(templateBean.getVscId(), vm.getName()));

            plugins.add(vmPlugins);
        }

        return plugins;
    }

    /**
     * Fills the given plugin set with the plugins found in the code hook list.
     *
     * @param plugins the plugin set to fill
     * @param list the code hook definitions
     * @param updater optional updater applied to each code hook
     * @return the filled plugin set, or null if the list is null
     */
    public VirtualSystemPatchPlugins convert(VirtualSystemPatchPlugins plugins, List<CodeHookBean> list, CodeHookBeanExtUpdater updater) {
        // A null list returns before the given set is touched.
        if (list == null)
            return null;

        // Each of the five types is looked up separately. A missing type leaves its setter
        // uncalled, so a plugin already on the set stays. Example: hooks typed "query_patch" and
        // "install_patch" set only the query and install plugins.
        CodeHookBean codeHookBean = getCodeHookBean(list, "query_patch");
        if (codeHookBean != null) {
            CodeHookBeanExt ext = new CodeHookBeanExt(codeHookBean);
            // The update runs before the plugin is built, so the plugin gets the rewritten name
            // and working directory. A null updater leaves the hook as defined.
            if (updater != null)
                updater.update(ext);

            plugins.setQueryPlugin(new QueryPatchPluginImpl(ext));
        }

        codeHookBean = getCodeHookBean(list, "install_patch");
        if (codeHookBean != null) {
            CodeHookBeanExt ext = new CodeHookBeanExt(codeHookBean);
            if (updater != null)
                updater.update(ext);
            plugins.setInstallPlugin(new InstallPatchPluginImpl(ext));
        }

        codeHookBean = getCodeHookBean(list, "remove_patch");
        if (codeHookBean != null) {
            CodeHookBeanExt ext = new CodeHookBeanExt(codeHookBean);
            if (updater != null)
                updater.update(ext);
            plugins.setRemovePlugin(new RemovePatchPluginImpl(ext));
        }

        codeHookBean = getCodeHookBean(list, "activate_patch");
        if (codeHookBean != null) {
            CodeHookBeanExt ext = new CodeHookBeanExt(codeHookBean);

            if (updater != null)
                updater.update(ext);

            plugins.setActivatePlugin(new ActivatePatchPluginImpl(ext));
        }

        codeHookBean = getCodeHookBean(list, "deactivate_patch");
        if (codeHookBean != null) {
            CodeHookBeanExt ext = new CodeHookBeanExt(codeHookBean);
            if (updater != null)
                updater.update(ext);

            plugins.setDeactivatePlugin(new DeactivatePatchPluginImpl(ext));
        }

        return plugins;
    }

    /**
     * Plugin types are compared with equals, so case matters. When two hooks share a type, the
     * first in the list wins.
     */
    private CodeHookBean getCodeHookBean(List<CodeHookBean> list, String name) {
        if (list == null)
            return null;

        for (CodeHookBean codeHookBean : list) {
            if (codeHookBean.getPluginType().equals(name))
                return codeHookBean;
        }

        return null;
    }
}
