/*
 * Checks a parsed UpdateRequest before it is applied. Every property name must exist in the
 * environment properties file read through a TemplateEnvInteractor, either as it stands or
 * prefixed with the request's VM id. Names ending in ".ip" or ".hostname" must also hold a
 * well-formed IP address or hostname. validate throws InvalidRequestException at the first failing
 * property and returns normally when all of them pass.
 */
package com.jaltatia.vsp.webconsole.services.vmupdate;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.servlet.InvalidRequestException;
import com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor;
import com.jaltatia.vsp.webconsole.util.TemplateEnvInteractorFactory;
import com.jaltatia.vsp.webconsole.util.validators.HostnameValidator;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.util.Map;
import java.util.Properties;

/**
 * UpdateRequestValidator does following validations on update request.
 *  - if IP address, do validation of IP format
 *  - if hostname, do validation of hostname
 *  - check if the properties exist in ovf-env
 */
public class UpdateRequestValidator {
	
	
	private UpdateRequest request;

	private final static String IP_SUFFIX = ".ip"; 
	private final static String HOSTNAME_SUFFIX = ".hostname";
	
	private static Logger logger = LoggerHelper.getLogger(UpdateRequestValidator.class);
	
	public UpdateRequestValidator(UpdateRequest request) {
		this.request = request;
	}
	
	public void validate() throws InvalidRequestException {
		if (request == null) {
			throw new InvalidRequestException("request is null");
		}
		Map<String, String> attrs = request.getAttributes();
		// The properties file is read fresh on every validate call, even when the request has no
		// attributes.
		Properties props = getOvfEnvProps();
		
		// Iteration follows HashMap order, so when several properties fail, which one is reported
		// is not fixed.
		for (String key : attrs.keySet()) {
			String value = attrs.get(key);
			// The format checks run before the existence check, so a bad IP on an unknown name
			// reports the IP error.
			if (isIpProperty(key)) {
				if (!IpAddressValidator.validate(value)) {
					throw new InvalidRequestException("Invalid IP address " + value + " for " + key);
				}
			} else if (isHostnameProperty(key)) {
				if (!HostnameValidator.validate(value)) {
					throw new InvalidRequestException("Invalid hostname " + value + " for " + key);
				}
			} 
			
			// Example: vmid "vm1" and key "eth0.ip" give "vm1" + separator + "eth0.ip"; a null
			// vmid yields a key starting with "null".
			String vmKey = request.getVmid() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + key;
			if (!props.containsKey(key) && !props.containsKey(vmKey)) {
				throw new InvalidRequestException("Invalid property name " + key + " for VM " + request.getVmid());
			}
		}
	}

	/**
	 * Check if the property name represents an IP address or not.
	 */
	private boolean isIpProperty(String key) {
		return key.endsWith(IP_SUFFIX);
	}

	/**
	 * Check if the property name represents hostname or not.
	 */
	private boolean isHostnameProperty(String key) {
		return key.endsWith(HOSTNAME_SUFFIX);
	}
	
	/**
	 * Each read uses a new interactor from the factory.
	 */
	private Properties getOvfEnvProps() {
		TemplateEnvInteractor templateEnvInteractor = TemplateEnvInteractorFactory.createTemplateEnvInteractor();
		return templateEnvInteractor.readEnvFile(TemplateConfig.TEMPLATE_ENV_BASENAME);
	}
}
