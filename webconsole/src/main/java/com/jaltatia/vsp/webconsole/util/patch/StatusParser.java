/*
 * Turns patch status text in Java properties format into a PatchBean. parse(String) loads the text
 * into Properties and hands it to parse(Properties), which matches each key case-insensitively
 * against the KEY_ constants and fills the matching bean field. List values are split by
 * parseStringList, and states, plugin actions and severities are mapped to enum constants by the
 * parse helpers, which log and return null for unsupported values. Unsupported keys are logged and
 * skipped rather than failing the parse. The bean's refresh time is stamped after all keys are
 * read.
 */
package com.jaltatia.vsp.webconsole.util.patch;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean.PATCH_PLUGIN;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean.PATCH_SERVITY;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean.PATCH_STATE;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.StrUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class StatusParser {

    private static Logger logger = LoggerHelper.getLogger(StatusParser.class);
    
    public static final String KEY_ID = "ID";
    public static final String KEY_VERSION = "Version";
    public static final String KEY_PRODUCTID = "ProductID";
    public static final String KEY_DESCRIPTION = "Description";
    public static final String KEY_DETAILDESCRIPTION = "DetailDescription";
    public static final String KEY_DEPENDENCE = "Dependence";
    public static final String KEY_APPLICABLEFOR = "ApplicableFor";
    public static final String KEY_STATE = "State";
    public static final String KEY_REQUIREREBOOT = "RequireReboot";
    public static final String KEY_REQUIREWCREBOOT = "RequireWebConsoleReboot";
    public static final String KEY_DISABLESANITY = "DisableSanity";
    public static final String KEY_SUPPORTEDPATCHACTION = "SupportedPatchAction";
    public static final String KEY_SERVITY = "Servity";
    
    public static PatchBean parse(String strStatus){
    	// Returns a bare new PatchBean without calling parse(Properties), so no refresh time is
    	// set on this path.
    	if(strStatus == null || strStatus.trim().length() ==0 ){
    		return new PatchBean();
    	}
    	Reader is = new StringReader(strStatus);
    	Properties properties = new Properties();
        // An IOException is ignored, and the Properties object is passed on as it stands.
        try {
            // load(Reader) reads the characters as they are, with no byte decoding.
            properties.load(is);
        } catch (IOException e) {
        }finally{
        	if(is != null){
        		try{
        			is.close();
        		}catch(Throwable t){
        			
        		}
        	}
        }
        
        return parse(properties);
    }
    
    public static PatchBean parse(Properties properties) {
        PatchBean bean = new PatchBean();
        // Keys come in hashtable order. If two keys differ only in case, such as "State" and
        // "STATE", both reach setState and whichever is visited last wins.
        Enumeration enumKeys = properties.keys();
        
        while(enumKeys.hasMoreElements()){
        	String key = StrUtil.trim((String)enumKeys.nextElement());
        	String value = StrUtil.trim(properties.getProperty(key));
        	
        	if(key.equalsIgnoreCase(KEY_ID)){
        		bean.setID(value);
        	}
        	else if(key.equalsIgnoreCase(KEY_APPLICABLEFOR)){
        		// ApplicableFor and Dependence keep the split strings as they are; a blank value
        		// sets null.
        		String[] list = parseStringList(value);
        		bean.setApplicableFor(list);
        	}
        	else if(key.equalsIgnoreCase(KEY_DEPENDENCE)){
        		String[] list = parseStringList(value);
        		bean.setDependence(list);
        	}
        	else if(key.equalsIgnoreCase(KEY_DESCRIPTION)){
        		bean.setDescription(value);
        	}
        	else if(key.equalsIgnoreCase(KEY_DETAILDESCRIPTION)){
        		bean.setDetail(value);
        	}
        	else if(key.equalsIgnoreCase(KEY_DISABLESANITY)){
        		// Plugin lists keep only recognized action names, so a value like "Install, Foo"
        		// stores just Install and logs Foo.
        		PATCH_PLUGIN[] list = parsePluginList(value);
        		bean.setOffSanityActions(list);
        	}
        	else if(key.equalsIgnoreCase(KEY_PRODUCTID)){
        		bean.setProductID(value);
        	}
        	else if(key.equalsIgnoreCase(KEY_REQUIREREBOOT)){
        		PATCH_PLUGIN[] list = parsePluginList(value);
        		bean.setRebootActions(list);
        	}
        	else if(key.equalsIgnoreCase(KEY_REQUIREWCREBOOT)){
        		PATCH_PLUGIN[] list = parsePluginList(value);
        		bean.setWebConsoleRebootActions(list);
        	}
        	else if(key.equalsIgnoreCase(KEY_STATE)){
        		// An unsupported state still calls setState, so the bean's state becomes null.
        		PATCH_STATE state = parseState(value);
        		bean.setState(state);
        	}
        	else if(key.equalsIgnoreCase(KEY_SUPPORTEDPATCHACTION)){
        		PATCH_PLUGIN[] list = parsePluginList(value);
        		bean.setSupportedPluginActions(list);
        	}
        	else if(key.equalsIgnoreCase(KEY_VERSION)){
        		bean.setVersion(value);
        	}
        	else if(key.equalsIgnoreCase(KEY_SERVITY)){
        		PATCH_SERVITY servity = parseServity(value);
        		// Unlike State, an unsupported severity leaves the bean's current severity
        		// untouched.
        		if(servity != null){
        			bean.setServity(servity);
        		}
        	}
        	else{
        		// Unsupported keys are only logged; the loop goes on with the remaining keys.
        		logger.error("The key \"" + key + "\" is not supported.");
        	}
        }
        
        // Stamped after every key is applied, so it marks when the bean was filled.
        bean.setRefreshTime(System.currentTimeMillis());
        return bean;
    }
    
    public static String[] parseStringList(String strList){
    	if(strList == null || strList.trim().length() ==0 ){
    		return null;
    	}
    	// Runs of separators collapse, so "A, B;;C" gives A, B and C. A leading separator still
    	// produces an empty first element, as " A,B" gives "", A and B, which the list parsers
    	// below skip.
    	return strList.split("[\\s;:,]+");
    }
    
    public static PATCH_PLUGIN[] parsePluginList(String strList){
    	String[] list = parseStringList(strList);
    	if(list == null){
    		return null;
    	}
    	List<PATCH_PLUGIN> pluginList = new ArrayList<PATCH_PLUGIN>();
    	for(String item: list){
    		// Skips the empty element that split yields for a leading separator.
    		if(item.trim().length() ==0 ){
    			continue;
    		}
    		PATCH_PLUGIN  plugin = parsePlugin(item);
    		if(plugin != null){
    			pluginList.add(plugin);
    		}
    	}
    	// Returns an empty array when no item is recognized, and null only when the input itself
    	// is blank.
    	PATCH_PLUGIN[] pluginArray = new PATCH_PLUGIN[pluginList.size()]; 
    	return pluginList.toArray(pluginArray);
    }

    /**
     * Same as parsePluginList but maps each item to a patch state, dropping unsupported ones.
     */
    public static PATCH_STATE[] parseStateList(String strList){
    	String[] list = parseStringList(strList);
    	if(list == null){
    		return null;
    	}
    	List<PATCH_STATE> stateList = new ArrayList<PATCH_STATE>();
    	for(String item: list){
    		if(item.trim().length() ==0 ){
    			continue;
    		}
    		PATCH_STATE  state = parseState(item);
    		if(state != null){
    			stateList.add(state);
    		}
    	}
    	PATCH_STATE[] stateArray = new PATCH_STATE[stateList.size()]; 
    	return stateList.toArray(stateArray);
    }
    
    /**
     * Trims the value, then compares it case-insensitively with each enum constant's string form,
     * so "Installed" maps to installed. Any other value is logged and gives null.
     */
    public static PATCH_STATE parseState(String state) {
    	state = StrUtil.trim(state);
        if (state == null) {
            return null;
        } else if (state.equalsIgnoreCase(PATCH_STATE.not_installed + "")) {
            return PATCH_STATE.not_installed;
        } else if (state.equalsIgnoreCase(PATCH_STATE.installed + "")) {
            return PATCH_STATE.installed;
        } else if (state.equalsIgnoreCase(PATCH_STATE.active + "")) {
            return PATCH_STATE.active;
        } else {
            logger.error("The state \""+state+"\" is not supported. " +
                         "Supported values are not_installed, installed, active");
            return null;
        }
    }
    
    /**
     * Case-insensitive match against Install, Remove, Activate and Deactivate after trimming;
     * anything else is logged and gives null.
     */
    public static PATCH_PLUGIN parsePlugin(String plugin) {
    	plugin = StrUtil.trim(plugin);
        if (plugin == null) {
            return null;
        } else if (plugin.equalsIgnoreCase(PATCH_PLUGIN.Install + "")) {
            return PATCH_PLUGIN.Install;
        } else if (plugin.equalsIgnoreCase(PATCH_PLUGIN.Remove + "")) {
            return PATCH_PLUGIN.Remove;
        } else if (plugin.equalsIgnoreCase(PATCH_PLUGIN.Activate + "")) {
            return PATCH_PLUGIN.Activate;
        } else if (plugin.equalsIgnoreCase(PATCH_PLUGIN.Deactivate + "")) {
            return PATCH_PLUGIN.Deactivate;
        } else {
            logger.error("The plugin \""+plugin+"\" is not supported. " +
                         "Supported values are Install, Remove, Activate, Deactivate");
            return null;
        }
    }
    
    /**
     * Case-insensitive match against high, medium and low after trimming, so "HIGH" maps to high;
     * anything else is logged and gives null.
     */
    public static PATCH_SERVITY parseServity(String servity){
    	servity = StrUtil.trim(servity);
        if (servity == null) {
            return null;
        } else if (servity.equalsIgnoreCase(PATCH_SERVITY.high + "")) {
            return PATCH_SERVITY.high;
        } else if (servity.equalsIgnoreCase(PATCH_SERVITY.medium + "")) {
            return PATCH_SERVITY.medium;
        } else if (servity.equalsIgnoreCase(PATCH_SERVITY.low + "")) {
            return PATCH_SERVITY.low;
        } else {
            logger.error("The servity level \""+servity+"\" is not supported. " +
                         "Supported values are high, medium, low");
            return null;
        }
    }
    
}
