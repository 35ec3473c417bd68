package com.jaltatia.vsp.webconsole.bean.patch.plugin;

import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;

import java.io.Serializable;

/**
 * This class is responsible for removing a patch.
 */
public interface RemovePatchPlugin extends PatchPlugin, Serializable {

    /**
     * remove the patch.
     *
     * @param removePatchBean the patch to remove
     * @throws PatchException if the patch cannot be removed
     */
    public void remove(PatchBean removePatchBean) throws PatchException;
}
