/*
 * Path, file name and identifier constants for the console, mostly built by joining a base path
 * with a relative part, so changing a base constant moves every path built from it.
 */
package com.jaltatia.vsp.webconsole.common;

public class CommonConsts {

    public static final String DOM0_BASE_PATH = "/opt/jaltatia";
    public static final String VSP_BASE_PATH = DOM0_BASE_PATH + "/vsp";
    /**
     * Resolves to /opt/jaltatia/vsp/conf, the directory that SERVICES_VM_CONF_CDOM is built from.
     */
    public static final String VSP_CDOM_CONFIG_DIR = VSP_BASE_PATH + "/conf";
    public static final String VSP_TOMCAT_PATH = VSP_BASE_PATH + "/tomcat/webapps";
    public static final String VSP_STATISTICS_PATH = "/webconsole/images/statistics/";
    public static final String VSP_TEMPLATE_PATH = "/vsp-template";
    public static final String VSP_TEMPLATE_PATH_DOM0 = "/template-env/";
    public static final String VSP_DATA_PATH = "/vspdata";
    public static final String SVCS_VM_NAME = "services_vm";
    public static final String SVCS_OVF_FILENAME = "Services_VM";
    public static final String SVCS_VIRTUAL_SYSTEM_COLLECTION_ID = "ServicesVM";
    public static final String A_LA_CARTE = "alc";
    /**
     * Same file name as the CDOM constant below, so the two config files are told apart only by
     * the directory each is joined to.
     */
    public static final String SERVICES_VM_DOM0_CONFIG_FILENAME = SVCS_VM_NAME + ".conf";
    public static final String SERVICES_VM_CDOM_CONFIG_FILENAME = SVCS_VM_NAME + ".conf";
    public static final String VSP_XEN_DIR = "/etc/xen/";
    /**
     * Resolves to "/opt/jaltatia/vsp/services_vm.conf", while the CDOM copy below resolves to
     * "/opt/jaltatia/vsp/conf/services_vm.conf".
     */
    public static final String SERVICES_VM_CONF_DOM0 = VSP_BASE_PATH + "/" + SERVICES_VM_DOM0_CONFIG_FILENAME;
    public static final String SERVICES_VM_CONF_CDOM = VSP_CDOM_CONFIG_DIR + "/" + SERVICES_VM_CDOM_CONFIG_FILENAME;
    /**
     * Resolves to /vspdata/alc/ with a trailing slash, so the constants below append names to it
     * without adding a separator.
     */
    public static final String A_LA_CARTE_DIR = VSP_DATA_PATH + "/" + A_LA_CARTE + "/";
    /**
     * Resolves to /vspdata/alc/Services_VM.ovf.
     */
    public static final String SERVICES_VM_OVF = A_LA_CARTE_DIR + SVCS_OVF_FILENAME + ".ovf";
    /**
     * Resolves to /vspdata/alc/tmp, with no trailing slash.
     */
    public static final String SERVICES_VM_TMP_DIR = A_LA_CARTE_DIR + "tmp";
    public static final String BACKUP_SUFFIX = "_backup";
    public static final String SELECTED_HARDWARE_CONFIG_FILENAME = "selectedHardwareConfig.cfg";
}
