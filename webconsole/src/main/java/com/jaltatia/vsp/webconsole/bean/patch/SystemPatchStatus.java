/*
 * Collects patch lists for three kinds of virtual system: the VSP, the template and any number of
 * VMs, each a VirtualSystemPatches keyed by vmID. Lookups and additions match ids against the
 * groups in the order VSP, template, then VMs. vspPatches and templatePatches must be set before
 * getPatches or addPatch is called.
 */
package com.jaltatia.vsp.webconsole.bean.patch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains system patches: vsp, template and vm virtual systems
 * 
 * 
 */
public class SystemPatchStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	
    private VirtualSystemPatches vspPatches;
    private VirtualSystemPatches templatePatches;
    private List<VirtualSystemPatches> vmPatches = new ArrayList<VirtualSystemPatches>();

    public VirtualSystemPatches getVspPatches() {
        return vspPatches;
    }

    public void setVspPatches(VirtualSystemPatches vspPatches) {
        this.vspPatches = vspPatches;
    }

    public VirtualSystemPatches getTemplatePatches() {
        return templatePatches;
    }

    public void setTemplatePatches(VirtualSystemPatches templatePatches) {
        this.templatePatches = templatePatches;
    }

    public List<VirtualSystemPatches> getVmPatches() {
        return vmPatches;
    }

    public void setVmPatches(List<VirtualSystemPatches> vmPatches) {
        this.vmPatches = vmPatches;
    }
    
    /**
     * Returns the first group whose vmID equals the argument, checking the VSP, then the template,
     * then the VMs in list order, and null if none matches. vmID must be non-null.
     */
    public VirtualSystemPatches getPatches(String vmID){
    	if( vmID.equals(vspPatches.getVmID()) ){
    		return vspPatches;
    	}
    	
    	if( vmID.equals(templatePatches.getVmID()) ){
    		return templatePatches;
    	}
    	
    	if( vmPatches != null ){    		
    		for( VirtualSystemPatches vm : vmPatches ){
    			if( vm.getVmID().equals(vmID) )
    				return vm;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Routes the patch by productID to every group whose vmID equals it. A patch that matches no
     * group is dropped, and one that matches several is added to each, all sharing the same
     * PatchBean object.
     */
    public void addPatch(PatchBean patch){
    
    	if( patch.getProductID().equals(this.vspPatches.getVmID()) ){
    		this.vspPatches.getPatches().add(patch);
    	}
    	
    	if( patch.getProductID().equals(this.templatePatches.getVmID()) ){
    		this.templatePatches.getPatches().add(patch);
    	}
    	
		// vmPatches must be non-null here, since this loop has no null check.
		for( VirtualSystemPatches vm : vmPatches ){
			if( vm.getVmID().equals(patch.getProductID()) )
				vm.getPatches().add(patch);
		}
    
    }
    
    /**
     * Treats null groups and null list entries as empty, and returns false as soon as any group
     * holds a patch.
     */
    public boolean isEmpty(){
    	
    	if( vspPatches != null && !vspPatches.isEmpty() )
    		return false;
    	
    	if( templatePatches != null && !templatePatches.isEmpty() )
    		return false;
    	
    	if( vmPatches == null )
    		return true;
    	
    	for( VirtualSystemPatches vs : vmPatches ){
    		if( vs != null && !vs.isEmpty() )
    			return false;
    	}
    	
    	return true;
    }
    
}
