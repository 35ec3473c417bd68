/*
 * Holds the console's HTTP proxy, WebLM license-server location and domain-0 memory setting, and
 * loads them from the XML properties file TemplateConfig.VSP_CONFIG_FILE when an instance is
 * built. setFromProperties and getProperties convert between the fields and the file's keys. save
 * writes the file and then passes the combined proxy string and the full WebLM URL to
 * TemplateBean.applyProperties. The WebLM host, port and path setters store an empty string or
 * null when given the default, and the getters substitute the defaults, so only overrides reach
 * the file.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.OptimisticLockException;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.util.PropertyHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jboss.seam.annotations.Name;

@Name("vspConfig")
public class VspConfigurationBean implements Serializable, MessageConstants {
	private static final long serialVersionUID = 5224797288692778425L;

	private static final Logger logger = LoggerHelper.getLogger(VspConfigurationBean.class);
	
	
	// default binding
	private final Integer defaultWebLMPort = new Integer("52233");
	
	private final String defaultWebLMPath = "/WebLM/LicenseServer";
	
	/**
	 * Keys shared by setFromProperties and getProperties; renaming one stops existing files from
	 * supplying that setting.
	 */
	private String httpProxy_propName = "httpProxy";
	private String httpProxyPort_propName = "httpProxyPort";
	private String sysLogIPAddress_propName = "sysLogIPAddress";
	private String proxyDisabled_propName = "proxyDisabled";

	// Property names for the parts of the WebLM location
	public static final String weblmhost_propName = "weblmHost";
	public static final String weblmport_propName = "weblmPort";
	public static final String weblmpath_propName = "weblmPath";
	public static final String weblmssl_propName = "weblmSSL";
	
	private String httpProxy = "";
	private Integer httpProxyPort;
	
	//internal vars for the WebLM URL parts
	private String webLMHost = "";
	/**
	 * Null means no override, and getWebLMPort then returns the default 52233.
	 */
	private Integer webLMPort;
	/**
	 * Empty means no override, and getWebLMPath then returns the default path.
	 */
	private String webLMPath = "";
	/**
	 * Starts as true, so the URL uses https until a file or setter says otherwise.
	 */
	private boolean isWebLMSSL = true;
	private String webLMURL;
	
	/**
	 * Set only by setDefaultConfiguration and read only by toString.
	 */
	private String sysLogIPAddress = ""; // Syslog set up on domUAddress
	private boolean proxyDisabled = true;
	/**
	 * Also serves as the fallback when the file lacks the DOMAIN_0_REAL_MAX_MEM key.
	 */
	private String domain0RealMaxMem = "524288";

	/**
	 * Every new instance reads the file at once, taking the defaults from setDefaultConfiguration
	 * if the file is missing.
	 */
	public VspConfigurationBean() {
		loadFromFile();
	}
	
	public String getHttpProxy() {
		return httpProxy;
	}

	public Integer getHttpProxyPort() {
		return httpProxyPort;
	}
	
	public String getWebLMURL(){
		String url= this.getWebLMProtocol() + "://" + this.getWebLMHost() + ":" + this.getWebLMPort() + this.getWebLMPath();
		
		return url;
	}

	/**
	 * 
	 * @return the IP address or host name for the Web License Manager
	 */

	public String getWebLMHost(){
		// An empty stored host means no override, so the domU address from TemplateConfig is used.
		if(webLMHost == null || webLMHost.length() == 0 ){
			return this.getDefaultWebLMHost();
		}
		return webLMHost;
	}

	/**
	 * 
	 * @return the protocol HTTPS or HTTP according to if we should use SSL
	 */

	public String getWebLMProtocol(){
		if(this.getIsWebLMSSL()){
			return  "https";
		}
		else{
			return "http";
		}
	}

	/**
	 * 
	 * @return the port of the WebLM web service
	 */

	public Integer getWebLMPort(){
		if (webLMPort == null){
			return this.getDefaultWebLMPort();
		}
		else{
			return webLMPort;
		}
	}

	/**
	 * 
	 * @return path to the Web License Manager
	 */
	public String getWebLMPath(){
		if( webLMPath == null || webLMPath.length() == 0 ){
			return this.getDefaultWebLMPath();
		}
		else {
			return webLMPath;
		}
	}

	
	public String getDefaultWebLMHost(){
		return TemplateConfig.getDomUAddress();
	}

	public Integer getDefaultWebLMPort(){
		return this.defaultWebLMPort;

	}

	public String getDefaultWebLMPath(){
		return 	defaultWebLMPath;
	}

	/**
	 * True exactly when a host override is stored.
	 */
	public boolean isLocalWebLMDisabled() {
		return webLMHost != null && webLMHost.length() > 0;
	}

	public boolean getIsWebLMSSL(){
		return isWebLMSSL;
	}


	public String getSysLogIPAddress() {
		// The domU address is the sys log server address
		return TemplateConfig.getDomUAddress();
	}
	
	public String getHttpLongProxy() {
		String longProxy = "";
		// Empty while the proxy is disabled. Otherwise host "proxy" with port 8000 gives
		// "proxy:8000", and a port never set gives "proxy:null".
		if (!isProxyDisabled()) {
			longProxy = httpProxy + ":" + httpProxyPort;
		}
		
		return longProxy;
	}

	
	public void setHttpProxy(String httpProxy) {
		this.httpProxy = httpProxy;
	}


	public void setHttpProxyPort(Integer httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}
	
	
	public boolean isProxyDisabled() {
		return proxyDisabled;
	}
	
	public void setProxyDisabled(boolean proxyDisabled) {
		this.proxyDisabled = proxyDisabled;
	}
	
	/**
	 * 
	 * sets the IP address or host name for the WebLM component
	 * 
	 * @param host, the host or IP address for WebLM
	 */

	public void setWebLMHost(String host){
		// matches treats the default host as a regular expression over the whole string. A match
		// or a null host stores an empty string, which clears the override.
		if (host != null && ! host.matches(this.getDefaultWebLMHost())) {
			this.webLMHost = host;
		}
		else{
			this.webLMHost = "";
		}
	}

	
	/**
	 * 
	 * @param wlmp
	 *            port of the webLM
	 */
	public void setWebLMPort(Integer wlmp) {
		// wlmp must be non-null, since intValue is called on it. Passing 52233 stores null, so
		// getProperties leaves the port out of the file.
		if (wlmp.intValue() != this.getDefaultWebLMPort()) {
			this.webLMPort = wlmp;
		} else {
			webLMPort = null;
		}
	}

	/**
	 * 
	 * sets the path of the WebLM web component. The default value is
	 * "/WebLM/LicenseServer"
	 * 
	 * @param path,
	 *            path of the webLM application e.g.
	 *            "/WebLM/LicenseServer"
	 */

	public void setWebLMPath(String path) {
		// As with the host, a match against the default path, or null, stores an empty string,
		// which clears the override.
		if (path != null && !path.matches(this.getDefaultWebLMPath())) {
			this.webLMPath = path;
		} else {
			this.webLMPath = "";
		}
	}

	
	/**
	 * 
	 * @param isSSL
	 *            true to use HTTPS for the WebLM URL, false for HTTP
	 */
	public void setIsWebLMSSL(boolean isSSL) {
		this.isWebLMSSL = isSSL;

	}
	
	/**
	 * 
	 * @param isSSL
	 *            "yes" or "true" (any case) selects HTTPS, any other value
	 *            selects HTTP; null leaves the setting unchanged
	 */
	public void setIsWebLMSSL(String isSSL) {
		// Null means the key was absent and leaves the current value. "YES" or "True" select
		// https, and "no" or "1" select http.
		if (isSSL != null) {
			if ((isSSL.compareToIgnoreCase("yes") == 0)
					|| (isSSL.compareToIgnoreCase("true") == 0)) {
				this.isWebLMSSL = true;
			} else {
				this.isWebLMSSL = false;
			}
		}

	}
	
	public void setWebLURL(String URL) {
		
	}
	


	/**
	 * An absent host key gives an empty host. An absent path key passes null, which clears that
	 * override. An absent port key leaves the current port unchanged.
	 */
	public void setFromProperties(Properties props) {
		logger.finest("setFromProperties() START");
		
		// A missing proxy key gives an empty proxy host.
		this.setHttpProxy(PropertyHelper.getStringProperty(props, httpProxy_propName, ""));
		
		String proxyPortStr = PropertyHelper.getStringProperty(props, httpProxyPort_propName);
		// Only a present key changes the port. A non-numeric value throws NumberFormatException,
		// which stops the remaining assignments and reaches loadFromFile's generic handler.
		if (proxyPortStr != null) {
			this.setHttpProxyPort(Integer.parseInt(proxyPortStr));
		}
		
		this.setProxyDisabled(PropertyHelper.getBoolProperty(props, proxyDisabled_propName));
		
		this.domain0RealMaxMem = PropertyHelper.getStringProperty(props, TemplateConfig.DOMAIN_0_REAL_MAX_MEM, domain0RealMaxMem);
		
		this.setIsWebLMSSL(PropertyHelper.getStringProperty(props,weblmssl_propName));
		this.setWebLMHost(PropertyHelper.getStringProperty(props,weblmhost_propName));
		String webLMPortStr = PropertyHelper.getStringProperty(props, weblmport_propName);
		if(webLMPortStr != null) {
			this.setWebLMPort(Integer.parseInt(webLMPortStr));
		}
		// An absent path key passes null, which clears any path override.
		this.setWebLMPath(PropertyHelper.getStringProperty(props, weblmpath_propName));
		this.setIsWebLMSSL(PropertyHelper.getStringProperty(props,weblmssl_propName));
		
		logger.finest("setFromProperties() END");
	}
	
	/**
	 * WebLM host, port and path are written only when an override is stored, so their defaults are
	 * recomputed on every load. The remaining settings are written every time.
	 */
	public Properties getProperties() {
		logger.finest("getProperties() START");
		
		Properties properties = new Properties();
		
		properties.put(httpProxy_propName, getHttpProxy());
		// Properties is a Hashtable, which rejects null values, so nullable values are put only
		// when present.
		if (getHttpProxyPort() != null) {
			properties.put(httpProxyPort_propName, getHttpProxyPort().toString());
		}
		if(webLMHost != null && webLMHost.length() > 0 ){
			properties.put(weblmhost_propName, getWebLMHost());
		}
		if(webLMPort != null){
			// webLMPort is non-null here, so getWebLMPort returns the stored override.
			properties.put(weblmport_propName, getWebLMPort().toString());
		}
		if(getIsWebLMSSL()){
			properties.put(weblmssl_propName, "true");
		}
		else{
			properties.put(weblmssl_propName, "false");
		}
		if(webLMPath != null && webLMPath.length() > 0){
			properties.put(weblmpath_propName, getWebLMPath());
		}
		// Always written from the domU address, not from the field, and setFromProperties never
		// reads it back.
		properties.put(sysLogIPAddress_propName, getSysLogIPAddress());
		
		properties.put(proxyDisabled_propName, isProxyDisabled() ? "true" : "false");
		
		properties.put(TemplateConfig.DOMAIN_0_REAL_MAX_MEM, this.domain0RealMaxMem);
		
		logger.finest("getProperties() END");
		
		return properties;
	}
	
	/**
	 * Runs only when the file is missing. It sets port 8000 but keeps the proxy disabled, so
	 * getHttpLongProxy still returns an empty string, and the WebLM fields keep their initial
	 * values.
	 */
	private void setDefaultConfiguration() {
		setProxyDisabled(true);
		setHttpProxy("");
		setHttpProxyPort(8000);
		this.sysLogIPAddress = TemplateConfig.getDomUAddress();
	}
	
	/**
	 * Each call opens a new stream, and FileOutputStream truncates any existing file; the caller
	 * must close the stream.
	 */
	protected OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(TemplateConfig.VSP_CONFIG_FILE);
	}
	
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(TemplateConfig.VSP_CONFIG_FILE);
	}
	
	/**
	 * The file is written first, so an IOException there means templates are not updated. An
	 * OptimisticLockException from applyProperties arrives after the file is already written.
	 */
	public void save() throws IOException, OptimisticLockException {
		saveIntoFile();
		
		List<PropertyBean> updatedProps = new ArrayList<PropertyBean>();
		
		PropertyBean proxyProperty = new PropertyBean();
		proxyProperty.setKey("httpsproxy");
		proxyProperty.setValue(this.getHttpLongProxy());
		updatedProps.add(proxyProperty);
		
		// Save the WebLM URL as well.
		PropertyBean weblmProperty = new PropertyBean();
		weblmProperty.setKey("weblmAddr");
		weblmProperty.setValue(this.getWebLMURL());
		updatedProps.add(weblmProperty);
		
		TemplateBean.applyProperties(updatedProps);
	}
	
	private void saveIntoFile() throws IOException {
		Properties props = getProperties();
		
		OutputStream envFile = null;
		try {
			envFile = getOutputStream();
			// XML format with no comment, the same format loadFromFile reads with loadFromXML.
			props.storeToXML(envFile, null);
		}
		finally {
			// Closed in finally so the file handle is released even when storeToXML throws.
			if (envFile != null) {
				envFile.close();
			}
		}
	}

	public void loadFromFile() {
		InputStream envFile = null;
		try {
			 Properties props = new Properties();
			 envFile = getInputStream();
			 props.loadFromXML(envFile);
			 
			 setFromProperties(props);
	    } catch (java.io.FileNotFoundException e) {
	        logger.info("The configuration has not yet been registered. Loading the default configuration.");
	        setDefaultConfiguration();
		} catch (IOException ioex) {
		    // Other read errors are only logged, and defaults are not applied, so fields keep
		    // their initial values, including a null proxy port.
		    logger.error("IOException: " + ioex.getMessage());
		} catch (Exception ex) {
			// An exception whose cause is FileNotFoundException counts as a missing file. Anything
			// else, such as a NumberFormatException from setFromProperties, is logged, and the
			// fields keep whatever was assigned before the failure.
			if (ex.getCause() instanceof FileNotFoundException) {
		        logger.info("The configuration has not yet been registered. Loading the default configuration.");
		        setDefaultConfiguration();
		    } else {
		        logger.error("Exception: ", ex);
		    }
		} finally {
	    	 // A failure to close is ignored because loading has already finished or failed.
	    	 if (envFile != null) {
	    		 try {
	    			 envFile.close();
	    		 } catch (IOException e) {
	    			 // ignore
	    		 }
	    	 }
		}
	}
	
	@Override
	public String toString() {
		// This prints the sysLogIPAddress field, which stays empty unless defaults were applied,
		// whereas getSysLogIPAddress always returns the domU address.
		StringBuilder sb = new StringBuilder(256);
		sb
			.append("Proxy disabled:")
			.append(this.proxyDisabled)
			.append(", httpProxy:")
			.append(this.httpProxy)
			.append(", httpProxyPort:")
			.append(this.httpProxyPort)
			.append(", sysLog IP Address:")
			.append(this.sysLogIPAddress)
			.append(", webLMAddress:")
			.append(this.getWebLMURL());

		
		return sb.toString();
	}
}
