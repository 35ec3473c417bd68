/*
 * Builds a link to the WebLM page from the host name the browser used for the current request,
 * with a fixed https scheme, port and path.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.net.MalformedURLException;
import java.net.URL;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.annotations.Name;

/**
 * Action class for WebLM button on the VM Manager -> VA List page.
 * 
 */
@Name("webLMAction")
public class WebLMAction {
	
	private static final long serialVersionUID = 5223797288692778455L;
	
	public static Logger logger = LoggerHelper.getLogger(WebLMAction.class);
	
	/**
	 * Holds the last address built by getWebLMAddress or stored by the setter; it is null until
	 * one of them runs.
	 */
	private String webLMAddress;
	
	public String getWebLMAddress() {
		String hostname;
		try {
			// take the host from the current request URL
			URL url = new URL(((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext()
	                .getRequest()).getRequestURL().toString());
			hostname = url.getHost();
			webLMAddress = "https://" + hostname + ":52233/WebLM";
			if(logger.isInfoEnabled())
				logger.info("Retrieved WebLM address: " + webLMAddress);
		} catch (MalformedURLException e) {
			// The field is left as it was, so the getter returns the previous address, or null if
			// none was ever set.
			logger.error("Failed to retrieve WebLM URL.", e);
		}
		return webLMAddress;
	}
	
	public void setWebLMAddress(String webLMAddress) {
		this.webLMAddress = webLMAddress;
	}
}
