/*
 * Checks the values typed into the network configuration pages in two ways. The JSF validator
 * methods each check one field: on failure they clear the shared valid flag and throw a
 * ValidatorException with a localized message. validate(NetworkConfigurationBean) walks the whole
 * configuration, writes a localized message into each decorator's validation-result field and
 * returns the overall outcome. That path casts host, NIC and property beans to the UI decorator
 * types, so the configuration must first pass through UIDecoratorBeanConvertor.convert or a
 * ClassCastException follows. Messages come from getMsg, which reads the locale of the current
 * FacesContext, so every check needs an active JSF request.
 */
package com.jaltatia.vsp.webconsole.util.uihelper;

import com.jaltatia.vsp.webconsole.bean.NICConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.VMConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.util.network.TemplateNetworkConfigurationParser;
import com.jaltatia.vsp.webconsole.util.ovf.QualifierParser;
import com.jaltatia.vsp.webconsole.util.validators.HostnameValidator;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.util.List;
import java.util.Locale;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

/**
 * This class implements the field validation logic for the UI components in the 
 * Network configuration pages. 
 */
public class NetworkConfigurationValidator {

	/**
	 * Overall outcome, read through isValid; cleared by any failing field validator and
	 * overwritten by validate.
	 */
	private boolean valid = true;
	
	/**
	 * Read once from IpAddressValidator at construction, so it stays fixed for the life of this
	 * validator and decides whether property IP fields may also hold IPv6 addresses.
	 */
	private boolean isIPv6Enabled = false;
	
	public NetworkConfigurationValidator() {
		super();
		IpAddressValidator ipAddressValidator = new IpAddressValidator();
		this.isIPv6Enabled = ipAddressValidator.isIPv6Enabled();
	}
	
	/**
	 * Reports only non-blank values: it formats the resource text with the value as its single
	 * argument, attaches the message to the component's client id, then throws. A null or blank
	 * value returns quietly.
	 */
	public void validateCommon(FacesContext context, UIComponent component, Object value, String msgId) {
 
		String strValue = (String)value;
		
		if (null != strValue && 0 != strValue.trim().length()) {
			Locale locale = context.getViewRoot().getLocale();
			
			String errMsg = ResourceBundleHelper.getInstance().formatMessage(
								ResourceBundleHelper.getInstance().getResourceValue(msgId,
			                     	"", locale),	new String[] {strValue}, locale);

			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg);
			context.addMessage(component.getClientId(context), message);
			throw new ValidatorException(message);
		}
	}
	
	/**
	 * A blank or null name that HostnameValidator rejects clears the valid flag but raises no
	 * message, because validateCommon ignores blank values.
	 */
	public void validateHostName(FacesContext context, UIComponent component, Object value) {
		 
		String strValue = (String)value;
		if(strValue != null) {
			strValue = strValue.trim();
		}
		
		if (!HostnameValidator.validate(strValue)) {
			setValid(false);
			validateCommon(context, component, strValue, "validation_generic_value_invalidhostname");
		}
	}
	
	public void validateDomain(FacesContext context, UIComponent component, Object value) {
		 
		String strValue = (String)value;
		if(strValue != null) {
			strValue = strValue.trim();
		}

		if (!HostnameValidator.validate(strValue)) {
			setValid(false);
			validateCommon(context, component, strValue, "validation_generic_value_invaliddomain");
		}
	}
	
	/**
	 * Splits on commas and trims each part before checking it, so "a.com, b.org" tests "a.com" and
	 * "b.org". Returns false at the first bad entry.
	 */
	public boolean validateSearchList(String value) {
		
		String strValue = value;
		if(strValue != null) {
			strValue = strValue.trim();
		}
		String[] valueList = strValue.split(",");
		for(String item : valueList) {
			if(item != null) {
				item = item.trim();
			}
			if (!HostnameValidator.validate(item)) {
				return false;
			}
		}
		
		return true;
	}
	
	public void validateSearchList(FacesContext context, UIComponent component, Object value) {
		 
		String strValue = (String)value;

		if (!validateSearchList(strValue)) {
			setValid(false);
			// Passes the untrimmed input, so the message shows the value exactly as typed.
			validateCommon(context, component, value, "validation_generic_value_invalidsearchlist");
		}
	}
	
	public void validateIpAddress(FacesContext context, UIComponent component, Object value){
		 
		String strValue = (String)value;
		if(strValue != null) {
			strValue = strValue.trim();
		}

		if (!IpAddressValidator.validate(strValue)) {
			setValid(false);
			validateCommon(context, component, strValue, "validation_generic_value_invalidip");
		}
	}
	
	/**
	 * This local flag shadows the field. Each check only lowers it and never returns early, so
	 * every invalid field in one pass gets its own message.
	 */
	public boolean validate(NetworkConfigurationBean config) {
		boolean valid = true;
		
		HostNetworkConfigurationBeanUIDecorator dom0 = (HostNetworkConfigurationBeanUIDecorator)config.getDom0();
		
		String value = dom0.getHostName();
		
		// The host name is required for dom0; search list and both DNS entries are checked only
		// when non-blank.
		if (null == value || 0 == value.trim().length()) {
			dom0.setHostNameValidationResult(getMsg("validation_generic_value_required"));
			valid = false;
		} else {
			value = value.trim();
			if (!HostnameValidator.validate(value)) {
				dom0.setHostNameValidationResult(getMsg("validation_generic_value_invalidhostname"));
				valid = false;
			}
		}
		
		value = dom0.getSearchList();
		if(value != null && value.trim().length() > 0) {
			value = value.trim();
			if(!validateSearchList(value)) {
				dom0.setSearchListValidationResult(getMsg("validation_generic_value_invalidsearchlist"));
				valid = false;
			}
		}
		
		value = dom0.getPrimaryDNS();
		if(value != null && value.trim().length() > 0) {
			value = value.trim();
			if(!IpAddressValidator.validate(value)) {
				dom0.setPrimaryDNSValidationResult(getMsg("validation_generic_value_invalidip"));
				valid = false;
			}
		}		
				
		value = dom0.getSecondaryDNS();
		if(value != null && value.trim().length() > 0) {
			value = value.trim();
			if(!IpAddressValidator.validate(value)) {
				dom0.setSecondaryDNSValidationResult(getMsg("validation_generic_value_invalidip"));
				valid = false;
			}
		}		
		
		List<NICConfigurationBean> nics = config.getDom0().getNICS();
		
		// The true flag makes the first dom0 NIC's IP required and turns on the gateway and
		// subnet-mask checks.
		if (!validateSystemNICList(nics, true)) {
			valid = false;
		}

		// For cdom only the host name and the NIC IP addresses are checked.
		HostNetworkConfigurationBeanUIDecorator cdom = (HostNetworkConfigurationBeanUIDecorator)config.getCdom();

		value = cdom.getHostName();
		
		if (null == value || 0 == value.trim().length()) {
			cdom.setHostNameValidationResult(getMsg("validation_generic_value_required"));
			valid = false;
		} else {
			value = value.trim();
			if (!HostnameValidator.validate(value)) {
				cdom.setHostNameValidationResult(getMsg("validation_generic_value_invalidhostname"));
				valid = false;
			}
		}

		if (!validateSystemNICList(config.getCdom().getNICS(), false)) {
			valid = false;
		}

		if (!validatePropertyBeanList(config.getTemplateConfigurableParameters().
								getGlobalParameters())) {
			valid = false;
		}

		// Each VM's parameters are checked with the same rules as the global ones.
		for (VMConfigurableParametersBean vm : config.getTemplateConfigurableParameters().
																getVmParameters()) {
			if (!validatePropertyBeanList(vm.getParameters())) {
				valid = false;
			}
		}
		
		// The field is set only after all parts are checked, so isValid matches the value returned
		// here.
		setValid(valid);

		return isValid();
	}

	/**
	 * first is true only for the first NIC in list order. For dom0 NICs [eth0, eth1] that both
	 * have blank IPs, only eth0 gets the required message.
	 */
	private boolean validateSystemNICList(List<NICConfigurationBean> nics, boolean isDom0) {
		boolean valid = true;
		boolean first = true;
		
		for (NICConfigurationBean item : nics) {
			
			if (!validateNIC(item, isDom0, first)) {
				valid = false;
			}
			
			if (first) {
				first = false;
			}
			
		}

		return valid;
	}

	private boolean validateNIC(NICConfigurationBean origNic, boolean isDom0, boolean first) {
		boolean valid = true;
		
		NICConfigurationBeanUIDecorator nic = (NICConfigurationBeanUIDecorator)origNic;
		
		String ip = nic.getIpAddress();
		
		// Old messages are cleared first, so nothing is left over from an earlier run of validate.
		nic.setDefaultGatewayValidationResult(null);
		nic.setIpAddressValidationResult(null);
		nic.setNameValidationResult(null);
		nic.setSubnetMaskValidationResult(null);
	
		// A blank IP passes except on the first dom0 NIC, where it is required.
		if (null == ip || 0 == ip.trim().length()) {
			if (isDom0 && first) {
				valid = false;
				nic.setIpAddressValidationResult(getMsg("validation_generic_value_required"));
			}	
		} else if (!IpAddressValidator.validate(ip.trim())) {
			valid = false;
			nic.setIpAddressValidationResult(getMsg("validation_generic_value_invalidip"));
		}
	
		if (isDom0) {

			String gateway = nic.getDefaultGateway();
			
			if (null != gateway && 0 != gateway.trim().length()) {
				if (!IpAddressValidator.validate(gateway.trim())) {
					nic.setDefaultGatewayValidationResult(getMsg("validation_generic_value_invalidip"));
					valid = false;
				}
			}
			
			String subnetMask = nic.getSubnetMask();
	
			if (null == subnetMask || 0 == subnetMask.trim().length()) {
				if (null != ip && 0 != ip.trim().length()) {
					nic.setSubnetMaskValidationResult(getMsg("validation_generic_value_required"));
					valid = false;
				}
			} else if (!IpAddressValidator.validate(subnetMask.trim())) {
				nic.setSubnetMaskValidationResult(getMsg("validation_generic_value_invalidnetmask"));
				valid = false;
			}
		} 

		return valid;
	}
	
	/**
	 * Checks every bean without stopping at the first failure, so each one gets its own message.
	 */
	public boolean validatePropertyBeanList(List<PropertyBean> propertyBeans) {
		boolean valid = true;
		for (PropertyBean bean : propertyBeans) {
			if (!validatePropertyBean(bean)) {
				valid = false;
			}
		}
		return valid;
	}

	private boolean validatePropertyBean(PropertyBean origBean) {
		boolean valid = true;
		
		// The cast requires the list to hold PropertyBeanUIDecorator instances.
		PropertyBeanUIDecorator bean = (PropertyBeanUIDecorator)origBean;
		
		String qualifier = bean.getQualifier();
		String strValue = bean.getValue();
		if(strValue != null) {
			strValue = strValue.trim();
		}

		// Cleared first, so the return value depends only on this run.
		bean.setValidationResult(null);

		// With no qualifier, only the key is used. A key ending with the hostname postfix or equal
		// to "hostname" must be a valid host name, and one ending with the IP postfix or equal to
		// "ip" must be a valid IP. Blank values pass both.
		if (null == qualifier || 0 == qualifier.trim().length()) {
			if (bean.getKey().endsWith(TemplateNetworkConfigurationParser.OVF_HOSTNAME_POSTFIX) ||
				bean.getKey().equals("hostname")) {
				if (null != strValue && strValue.trim().length() > 0) {
					if (!HostnameValidator.validate(strValue)) {
						bean.setValidationResult(getMsg("validation_generic_value_invalidhostname"));
					}
				}
			}

			if (bean.getKey().endsWith(TemplateNetworkConfigurationParser.OVF_IP_POSTFIX) ||
				bean.getKey().equals("ip")) {
				if (strValue != null && strValue.trim().length() > 0) {
					if (!IpAddressValidator.validate(strValue)) {
						bean.setValidationResult(getMsg("validation_generic_value_invalidip"));
					}
				}
			}		
			
		} else {

			QualifierParser qualifierParser = new QualifierParser();
			
			if (qualifierParser.isMandatory(qualifier) &&
					(null == strValue || 0 == strValue.trim().length())) {
				bean.setValidationResult(getMsg("validation_generic_value_required"));
				valid = false;
			}

			// Runs only when no required message was set. A mandatory blank value therefore
			// reports "required" rather than "too short", while "ab" with a minimum of 3 reports
			// "too short". Lengths are measured after trimming.
			if (null == bean.getValidationResult()) {
				int minLen = qualifierParser.getMinLen(qualifier);
				
				if (minLen > 0 &&
					(null == strValue || strValue.length() < minLen)) {
					bean.setValidationResult(getMsg("validation_generic_too_short"));
				}
			}
	
			// The later length, host-name and IP checks overwrite any earlier message, so only the
			// last failing check is shown.
			int maxLen = qualifierParser.getMaxLen(qualifier);
	
			if (maxLen > 0 && null != strValue && strValue.length() > maxLen) {
				bean.setValidationResult(getMsg("validation_generic_too_long"));
			}
			
			if (qualifierParser.isHostNameField(qualifier)) {
				if (null != strValue && strValue.trim().length() > 0) {
					if (!HostnameValidator.validate(strValue)) {
						bean.setValidationResult(getMsg("validation_generic_value_invalidhostname"));
					}
				}
			}
			
			if (qualifierParser.isIpQualifier(origBean)) {
				if (null != strValue && strValue.trim().length() > 0) {
					// With IPv6 off, only IpAddressValidator.validate is accepted. With it on, a
					// value passes if either validate or validateIPV6 accepts it.
					if(this.isIPv6Enabled == false) {
						if (!IpAddressValidator.validate(strValue)) {
							bean.setValidationResult(getMsg("validation_generic_value_invalidip"));
						}
					
					} else {
						if ((!IpAddressValidator.validate(strValue)) && 
							(!IpAddressValidator.validateIPV6(strValue))) {
							bean.setValidationResult(getMsg("validation_generic_value_invalidip"));
						}
							
					}
				}
			}			
		}
		
		// The outcome comes from whether any message is left, so every failing check above counts,
		// including those that do not set valid directly.
		if (null != bean.getValidationResult()) {
			valid = false;
		}

		return valid;
	}
	
	/**
	 * Looks up the text in the view root's locale; it needs FacesContext.getCurrentInstance to
	 * return an active context.
	 */
	public String getMsg(String key) {
		Locale locale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
		return ResourceBundleHelper.getInstance().getResourceValue(key, "", locale);
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
