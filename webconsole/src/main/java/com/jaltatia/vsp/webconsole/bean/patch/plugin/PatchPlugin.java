/*
 * Common Serializable base type that the activate, deactivate, install, query and remove patch
 * plugin interfaces extend, holding one name string for each operation.
 */
package com.jaltatia.vsp.webconsole.bean.patch.plugin;

import java.io.Serializable;

public interface PatchPlugin extends Serializable {

    public static final String QUERY_PATCH_PLUGIN_NAME = "query_patch";
    public static final String INSTALL_PATCH_PLUGIN_NAME = "install_patch";
    public static final String REMOVE_PATCH_PLUGIN_NAME = "remove_patch";
    public static final String ACTIVATE_PATCH_PLUGIN_NAME = "activate_patch";
    public static final String DEACTIVATE_PATCH_PLUGIN_NAME = "deactivate_patch";

}
