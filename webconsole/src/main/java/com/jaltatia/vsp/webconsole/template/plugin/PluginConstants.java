package com.jaltatia.vsp.webconsole.template.plugin;

import com.jaltatia.vsp.webconsole.common.TemplateConfig;

/**
 * PluginConstants
 * Defines constants used in the Plugins framework.
 */
public class PluginConstants {

    /* Public Constants */
    public static final String PLUGIN_EXECUTABLE_NAME = "pluginExecutabletName";
    public static final String PLUGIN_EXECUTABLE_PATH = "pluginExecutablePath";
    public static final String DEFAULT_PLUGIN_EXECUTABLE_PATH = TemplateConfig.VSP_SERVER_REPOSITORY_LOCN;
    public static final String DOMAIN0_VERSION_FILE = "/opt/jaltatia/vsp/version/vsp.version";
    public static final String DOMAIN0_DETAILED_VERSION_EXECUTABLE = "/opt/jaltatia/vsp/bin/swversion";
    /**
     * The UDOM paths currently point to the same file and executable as the DOMAIN0 ones.
     */
    public static final String UDOM_VERSION_FILE = "/opt/jaltatia/vsp/version/vsp.version";
    public static final String UDOM_DETAILED_VERSION_EXECUTABLE = "/opt/jaltatia/vsp/bin/swversion";
    public static final String VM_VERSION = "vm_version";
    public static final String VERSION = "version";
    public static final String DETAILED_VERSION = "detailed version";
    public static final String UNKNOWN_VERSION = "Unknown Version";
    public static final String DETAILED_VERSION_UNAVAILABLE = "Detailed Version information not available.";
    public static final String HTTP_PROTOCOL = "http";
    public static final String OVERALL_PRODUCT_PLUGIN = "Product";
    /**
     * The OPTION values are padded with spaces for joining into command lines. The PARAM values
     * begin with "&" for appending to a query string.
     */
    public static final String DIR_OPTION = " -d ";
    public static final String DIR_PARAM = "&directory=";
    public static final String ENV_OPTION = " -e ";
    public static final String ENV_PARAM = "&env=";
    /**
     * The start and end markers are used as a pair.
     */
    public static final String PROGRESS_START_MARK = "VSP_PROGRESS[[";
    public static final String PROGRESS_END_MARK = "]]VSP_PROGRESS";
    public static final String UNKNOWN = "Unknown";
    public static final String DEVICE_OLD_DOMAIN = "xvdy";
    public static final String DEVICE_NEW_DOMAIN = "xvdz";
    public static final String VOLGROUP = "/dev/VolGroup00/";
    /**
     * Each device path is "/dev/" followed by the matching DEVICE_OLD_DOMAIN or DEVICE_NEW_DOMAIN
     * name. Keep each pair in step.
     */
    public static final String OLD_LV_DEVICE_PATH = "/dev/xvdy";
    public static final String OLD_LV_MOUNT_POINT = "/oldlv";
    public static final String NEW_LV_DEVICE_PATH = "/dev/xvdz";
    public static final String NEW_LV_MOUNT_POINT = "/newlv";

    /**
     * The different styles of plugins supported in the VSP Plugin
     * Framework. 
     * 
     */
    public static enum pluginStyle {
        /* The Plugin Architecture hook that returns an html page that
         *  will be displayed on the Web Ui.    
         */ 
        WebPage, 
        
        /* The Plugin Architecture hook that returns only the return
         * code plus the response. 
         */
        CodeHook,
        
        /* The Plugin Architecture hook that will be called from within
         * the framework after workflow process on production. 
         * This is used to to do test/sanity checks on the production.
         */
        SanityHook
    }   

    /**
     * The different types of plugins supported in the VSP Plugin
     * Framework. 
     * 
     */
    public static enum pluginType {
        
        /** 
         * The pre-Install Plugin Architecture hook to provide intelligence into the
         * VSP web console.
         */
        preinstall("pre-install"),

        /**
         * The post-Install Plugin Architecture hook to provide intelligence into the
         * VSP web console.
         */
        postinstall("post-install"),

        /**
         * The Version Plugin Architecture hook that returns a String
         * representing the version of the product/VM running on this VSP
         * server. 
         */
        version("version"),

        /**
         * The backup Plugin Architecture hook to run after any backup 
         * associated with the re-install/removal of the software specific VM
         */
        backup("backup"),
        
        /**
         * The mid-upgrade Plugin Architecture hook 
         */
        midupgrade("mid-upgrade"),
        
        /**
         * The pre-backup Plugin Architecture hook 
         */
        prebackup("prebackup"),
        
        /**
         * The post-backup Plugin Architecture hook 
         */
        postbackup("postbackup"),
        
        /**
         * The restore Plugin Architecture hook 
         */
        restore("restore"),
        
        /**
         * The consolepage Plugin Architecture hook  
         */
        consolepage("consolepage"),
        
        /**
         * Used to indicate an unknown VspPluginFactory pluginType. 
         */
        UNKNOWN(""),
        
        /**
        * Used for Base Vsp Plugins.
        */
        BaseVspPlugin("BaseVspPlugin"),

        /**
         * The Plugin Architecture hook used to install a patch. 
         */
        install_patch("install_patch"),

        /**
         * The Plugin Architecture hook used to remove a patch.
         */
        remove_patch("remove_patch"),

        /**
         * The Plugin Architecture hook used to activate a patch.
         */
        activate_patch("activate_patch"),

        /**
         * The Plugin Architecture hook used to deactivate a patch.
         */
        deactivate_patch("deactivate_patch");

        private String realName;
        
        /**
         * realName is the form used outside the code, and it may contain hyphens that enum names
         * cannot.
         */
        private pluginType(String name){
            this.realName = name;
        }
        
        @Override
        public String toString(){
            // This returns the external name, not the constant name, so UNKNOWN prints as "".
            // VspPluginFactory compares against this text.
            return this.realName;
        }

        /**
          *  Used to evaluate a string to find the corresponding
          *  enum (this allows us to match enums with names that are
          *  not valid enum names).
          *
          * @param string - the name of the enum we are looking for
          * @return the enum as a pluginType
         */
        public static pluginType getValue(String string){

            try{
                // Hyphens are removed before the lookup, so "pre-install" maps to preinstall and
                // "mid-upgrade" to midupgrade. Matching against the constant names is case
                // sensitive. A null or unmatched string makes valueOf throw, and the method
                // returns UNKNOWN.
                return valueOf(string.replaceAll("-", ""));
            }catch(Exception exception){
                    return UNKNOWN;
            }
            
        }

    }   

}
