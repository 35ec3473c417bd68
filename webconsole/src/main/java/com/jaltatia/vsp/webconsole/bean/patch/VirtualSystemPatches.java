/*
 * Pairs a virtual system's id with the list of patches that apply to it.
 */
package com.jaltatia.vsp.webconsole.bean.patch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains virtual system patches
 * 
 * 
 */
public class VirtualSystemPatches implements Serializable {
	private static final long serialVersionUID = 1L;
	
    private String vmID;
    
    private List<PatchBean> patches;
    
    /**
     * Starts with an empty list so patches can be added right away; the vmID constructor chains
     * here to keep that.
     */
    public VirtualSystemPatches(){
        patches = new ArrayList<PatchBean>();
    }
    
    public VirtualSystemPatches(String vmID){
        this();
        this.vmID = vmID;
    }

    public String getVmID() {
        return vmID;
    }

    public void setVmID(String vmID) {
        this.vmID = vmID;
    }

    public List<PatchBean> getPatches() {
        return patches;
    }

    public void setPatches(List<PatchBean> patches) {
        this.patches = patches;
    }
    
    /**
     * A null list, e.g. after setPatches(null), also counts as empty.
     */
    public boolean isEmpty(){
    	if( patches == null || patches.size() == 0 )
    		return true;
    	
    	return false;
    }
}
