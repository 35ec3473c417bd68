package com.jaltatia.vsp.webconsole.bean.patch.plugin;

import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;

import java.io.Serializable;

/**
 * This class is responsible for activating a patch.
 */
public interface ActivatePatchPlugin extends PatchPlugin, Serializable {

    /**
     * this method will do the real operation of activating.
     * @param activatePatchBean the patch to activate
     * @throws PatchException if the patch cannot be activated
     */
    public void activate(PatchBean activatePatchBean) throws PatchException;
}
