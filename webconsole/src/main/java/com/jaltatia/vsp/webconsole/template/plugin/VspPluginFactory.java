/*
 * Picks and builds the executor and parser for a plugin from two strings, a style and a type, and
 * hands out new data container objects. The executor and parser methods apply the same checks in
 * the same order, so any style and type pair yields a matching executor and parser or the same
 * UnknownPluginException. One factory is held in a static field. getFactory returns it and
 * setFactory swaps it for another instance. Every create call returns a new object.
 */
package com.jaltatia.vsp.webconsole.template.plugin;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.plugin.data.PluginDataContainer;
import com.jaltatia.vsp.webconsole.template.plugin.data.PluginDataContainerImpl;
import com.jaltatia.vsp.webconsole.template.plugin.data.PostinstallPluginData;
import com.jaltatia.vsp.webconsole.template.plugin.data.PostinstallPluginDataImpl;
import com.jaltatia.vsp.webconsole.template.plugin.data.VersionPluginData;
import com.jaltatia.vsp.webconsole.template.plugin.data.VersionPluginDataImpl;
import com.jaltatia.vsp.webconsole.template.plugin.executor.BasePluginExecutor;
import com.jaltatia.vsp.webconsole.template.plugin.executor.VersionPluginExecutor;
import com.jaltatia.vsp.webconsole.template.plugin.executor.VspPluginExecutor;
import com.jaltatia.vsp.webconsole.template.plugin.parser.BasePluginParser;
import com.jaltatia.vsp.webconsole.template.plugin.parser.VersionPluginParser;
import com.jaltatia.vsp.webconsole.template.plugin.parser.VspPluginParser;

/**
 * VspPluginFactory
 * 
 * Factory used to create PluginExecutors, respective PluginParsers
 * and PluginDataContainers.
 * 
 */
public class VspPluginFactory {
    
    /* Private Constants */
    private static Logger logger = LoggerHelper.getLogger(VspPluginFactory.class);

    // Used for Singleton vend
    private static VspPluginFactory factoryInstance = new VspPluginFactory();

    /** 
     * Creates a VspPluginExecutor according to pluginStyle and pluginType 
     * @param pluginStyle (By default should be always CodeHook)
     * @param pluginType
     * @return VspPluginExecutor
     * @throws UnknownPluginException
     */
    public VspPluginExecutor createPluginExecutor(String pluginStyle, String pluginType) throws UnknownPluginException{
        VspPluginExecutor vspPluginExecutor = null;

        // The type is checked before the style, so "BaseVspPlugin" (matched ignoring case) selects
        // the base executor whatever the style is, even a null style.
        if(PluginConstants.pluginType.BaseVspPlugin.toString().equalsIgnoreCase(pluginType)) {
            vspPluginExecutor = new BasePluginExecutor();
        } else if (PluginConstants.pluginStyle.CodeHook.toString().equalsIgnoreCase(pluginStyle)) {
            // Under the CodeHook style only the type text "version" is accepted, e.g. ("codehook",
            // "VERSION") gives a VersionPluginExecutor while ("CodeHook", "backup") throws.
            if(PluginConstants.pluginType.version.toString().equalsIgnoreCase(pluginType)) {
                vspPluginExecutor = new VersionPluginExecutor();
            }else{
                String msg = "Unknown pluginType: " + pluginType + " for pluginStyle: " + pluginStyle;
                logger.error(msg);
                throw new UnknownPluginException(msg);
            }
        }else{
            // Reached by any style other than CodeHook, including null or "WebPage", once the type
            // has failed the BaseVspPlugin check.
            String msg = "Unknown pluginStyle: " + pluginStyle;                 
            logger.error(msg);
            throw new UnknownPluginException(msg);
        }                           
        return vspPluginExecutor;                                        
    }// createPluginExecutor

    /**
     * Creates a VspPluginParser according to pluginStyle and pluginType 
     * @param pluginStyle (By default should be always CodeHook)
     * @param pluginType
     * @return VspPluginParser
     * @throws UnknownPluginException
     */
    public VspPluginParser createPluginParser(String pluginStyle, String pluginType) throws UnknownPluginException{
        VspPluginParser vspPluginParser = null;

        // Same checks in the same order as createPluginExecutor, so a pair that gets an executor
        // also gets the matching parser.
        if(PluginConstants.pluginType.BaseVspPlugin.toString().equalsIgnoreCase(pluginType)) {
            vspPluginParser = new BasePluginParser();
        } else if (PluginConstants.pluginStyle.CodeHook.toString().equalsIgnoreCase(pluginStyle)) {
            if(PluginConstants.pluginType.version.toString().equalsIgnoreCase(pluginType)) {
                vspPluginParser = new VersionPluginParser();
            }else{
                String msg = "Unknown pluginType: " + pluginType + " for pluginStyle: " + pluginStyle;
                logger.error(msg);
                throw new UnknownPluginException(msg);
            }
        }else{
            String msg = "Unknown pluginStyle: " + pluginStyle;                 
            logger.error(msg);
            throw new UnknownPluginException(msg);
        }                           
        return vspPluginParser;                                        
    }//createPluginParser 
    
    /**
     * Return a new PluginDataContainer object
     * @return PluginDataContainer
     */
    public PluginDataContainer createPluginDataContainer(){
        // A fresh container is made on each call, so callers never share one through the factory.
        return new PluginDataContainerImpl();
    }

    /**
     * Return a new VersionPluginData object
     * @return VersionPluginData
     */
    public VersionPluginData createVersionPluginData(){
        return new VersionPluginDataImpl();
    }

    /**
     * Return a new PostinstallPluginData object
     * @return PostinstallPluginData
     */
    public PostinstallPluginData createPostinstallPluginData(){
        return new PostinstallPluginDataImpl();
    }    
    
    public static VspPluginFactory getFactory(){
        if(logger.isFineEnabled()) {
            logger.fine("VspPluginFactory getFactory");
        }
        // The field is set when the class loads, so this branch runs only after setFactory(null)
        // has cleared it.
        if(factoryInstance == null){
            logger.info("Creating singleton instance of VspPluginFactory");
            factoryInstance = new VspPluginFactory();
        }   
        return factoryInstance;            
    }
    
    /**
     * Replaces the instance that every later getFactory call returns; passing null makes the next
     * getFactory build a new default factory.
     */
    public static void setFactory(VspPluginFactory factoryInstance){
        VspPluginFactory.factoryInstance = factoryInstance;
    }

}
