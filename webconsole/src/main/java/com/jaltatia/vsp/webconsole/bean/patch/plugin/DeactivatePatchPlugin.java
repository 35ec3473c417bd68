package com.jaltatia.vsp.webconsole.bean.patch.plugin;

import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;

import java.io.Serializable;

/**
 * This class is responsible for deactivating a patch.
 */
public interface DeactivatePatchPlugin extends PatchPlugin, Serializable {
    /**
     * do the real operation for deactivating patch.
     * @param deactivatePatchBean the patch to deactivate
     * @throws PatchException if the patch cannot be deactivated
     */
    public void deactivate(PatchBean deactivatePatchBean) throws PatchException;
}
