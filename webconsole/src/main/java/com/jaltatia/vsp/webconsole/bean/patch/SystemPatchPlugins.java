/*
 * Groups the patch plugin sets for the VSP, the template and each VM, each one a
 * VirtualSystemPatchPlugins, with every field marked by Seam's @DataModel annotation.
 */
package com.jaltatia.vsp.webconsole.bean.patch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jboss.seam.annotations.datamodel.DataModel;

/**
 * Contains system patch plugins: vsp, template and vm virtual systems
 * 
 * 
 */
public class SystemPatchPlugins implements Serializable {
    private static final long serialVersionUID = 1L;

    @DataModel
    private VirtualSystemPatchPlugins vspPlugins;
    
    @DataModel
    private VirtualSystemPatchPlugins templatePlugins;
    
    /**
     * Starts as an empty list, so getVmPlugins returns a non-null list unless a caller passes null
     * to setVmPlugins.
     */
    @DataModel
    private List<VirtualSystemPatchPlugins> vmPlugins = new ArrayList<VirtualSystemPatchPlugins>();

    public VirtualSystemPatchPlugins getVspPlugins() {
        return vspPlugins;
    }

    public void setVspPlugins(VirtualSystemPatchPlugins vspPlugins) {
        this.vspPlugins = vspPlugins;
    }

    public VirtualSystemPatchPlugins getTemplatePlugins() {
        return templatePlugins;
    }

    public void setTemplatePlugins(VirtualSystemPatchPlugins templatePlugins) {
        this.templatePlugins = templatePlugins;
    }

    public List<VirtualSystemPatchPlugins> getVmPlugins() {
        return vmPlugins;
    }

    public void setVmPlugins(List<VirtualSystemPatchPlugins> vmPlugins) {
        this.vmPlugins = vmPlugins;
    }
}
