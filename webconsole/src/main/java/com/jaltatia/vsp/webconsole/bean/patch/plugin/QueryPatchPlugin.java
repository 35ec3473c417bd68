package com.jaltatia.vsp.webconsole.bean.patch.plugin;

import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;

import java.io.Serializable;

/**
 * This class is responsible for the following task:
 *
 *
 * 1) querying installed patches
 * 2) Getting True patch object by querying for patch and getting patch info out of it. 
 *      That is, getting the patch's patchinfo and its activeState and setting it back to the instance that was passed in.
 */
public interface QueryPatchPlugin extends PatchPlugin, Serializable {

    /**
     * include the activeState
     */
    public PatchBean queryPatch(PatchBean queryPatchBean) throws PatchException;
    
    /**
     * @return A list of registered patches 
     */
    public String[] queryInstalledPatches() throws PatchException;
}
