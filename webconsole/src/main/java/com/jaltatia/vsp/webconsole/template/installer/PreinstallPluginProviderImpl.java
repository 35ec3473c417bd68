/*
 * Holds the settings of a preinstall plugin as a serializable bean: its URL, its name, whether one
 * exists and whether the pop-up should be shown. Each setter logs the new value at info level
 * before storing it. Each getter returns the field as stored, so values are null or false until
 * set.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;

/**
 * @see PreinstallPluginProvider
 *
 */
public class PreinstallPluginProviderImpl implements PreinstallPluginProvider, Serializable {
    /**
     * Being static, the logger is never part of the serialized state, whatever the transient
     * keyword says.
     */
    private static transient Logger logger =
            LoggerHelper.getLogger(PreinstallPluginProviderImpl.class);
    private static final long serialVersionUID = 1L;

    private String preInstallPluginURL;

    /**
     * This field is written by both setPreInstallPlugin and setHasPreinstallPlugin, and read by
     * both isPreInstallPlugin and isHasPreinstallPlugin, so the two accessor pairs see the same
     * value.
     */
    private boolean hasPreinstallPlugin;
   
    /**
     * This field is written by both setPreInstallPluginName and setPreinstallPluginName, whose
     * names differ only in letter case, so whichever is called last wins.
     */
    private String preinstallPluginName;
    private boolean shouldShowPreinstallPopUp;
    
    public PreinstallPluginProviderImpl() {
    }

    @Override
    public String getPreInstallPluginURL() {
        return preInstallPluginURL;
    }


    @Override
    public boolean isPreInstallPlugin() {
        return hasPreinstallPlugin;
    }
    
    @Override
    public boolean isShouldShowPreinstallPopUp() {
        return shouldShowPreinstallPopUp;
	}

    @Override
    public void setPreInstallPlugin(boolean hasPreInstallPlugin) {
        logger.info("setPreInstallPlugin: " + hasPreInstallPlugin );
        this.hasPreinstallPlugin = hasPreInstallPlugin;
    }
    

    @Override
    public void setPreInstallPluginName(String preInstallPluginName) {
        logger.info("setPreInstallPluginName: " + preInstallPluginName );
        this.preinstallPluginName = preInstallPluginName;
    }
    
    @Override
    public void setPreInstallPluginURL(String preInstallPluginURL) {
        // The whole URL goes into the info log.
        logger.info("setPreInstallPluginURL: " + preInstallPluginURL );
        this.preInstallPluginURL = preInstallPluginURL;
    }
    
    @Override
    public void setShouldShowPreinstallPopUp(boolean shouldShowPreinstallPopUp) {
        logger.info("setShouldShowPreinstallPopUp: " + shouldShowPreinstallPopUp );
        this.shouldShowPreinstallPopUp = shouldShowPreinstallPopUp;
    }

    public boolean isHasPreinstallPlugin() {
        return hasPreinstallPlugin;
    }

    public void setHasPreinstallPlugin(boolean hasPreinstallPlugin) {
        logger.info("setHasPreinstallPlugin: " + hasPreinstallPlugin );
        this.hasPreinstallPlugin = hasPreinstallPlugin;
    }
    
    @Override
    public String getPreinstallPluginName() {
        return preinstallPluginName;
    }

    public void setPreinstallPluginName(String preinstallPluginName) {
        logger.info("setPreinstallPluginName: " + preinstallPluginName );
        this.preinstallPluginName = preinstallPluginName;
    }
}
