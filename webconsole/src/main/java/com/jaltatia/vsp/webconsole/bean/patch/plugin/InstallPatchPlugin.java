package com.jaltatia.vsp.webconsole.bean.patch.plugin;

import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;

import java.io.Serializable;

/**
 * This class is responsible for installing a patch.
 */
public interface InstallPatchPlugin extends PatchPlugin, Serializable {

    /**
     * Installs the patchBean.
     *
     * @throws PatchException if any error occurs installing the patchBean
     */
    public void install(PatchBean patchBean) throws PatchException;
}
