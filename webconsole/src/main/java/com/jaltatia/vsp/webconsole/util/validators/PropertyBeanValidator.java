package com.jaltatia.vsp.webconsole.util.validators;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.StrUtil;
import com.jaltatia.vsp.webconsole.util.ovf.QualifierParser;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.faces.application.FacesMessage;

/**
 * This validator is for validating the user input against the qualifier. For example a property with qualifiers
 * "mandatory", "minlen", "maxlen" will require user to enter a value of length minlen between maxlen.
 *
 */
public class PropertyBeanValidator {

	/**
	 * Messages are only ever appended, so they pile up across calls to validate; setErrorMessages
	 * replaces the whole list.
	 */
	private List<FacesMessage> errorMessages = new ArrayList<FacesMessage>();
	private static Logger logger = LoggerHelper.getLogger(PropertyBeanValidator.class);

	/**
	 * IPs used by dom0 and cdom
	 *
	 * @return the set of public IPv4 and IPv6 addresses of dom0 and cdom
	 */
	private Set<String> getPublicIpsUsedBySP() {
		// Any failure, even on the dom0 lookup, is logged and leaves the set partly filled or
		// empty. Uniqueness then only compares the properties against each other.
		Set<String> ips = new HashSet<String>();
		try {
			DomainBean dom0 = DataManager.getDataManager().getDomainDataset()
					.getDomain0();
			String ip = dom0.getIpAddress();
			String ipv6 = dom0.getIpv6IpAddress();
			addIpToSet(ip, ips);
			addIpToSet(ipv6, ips);

			DomainBean cdom = DataManager.getDataManager().getDomainDataset()
					.getUtilityDom();
			ip = cdom.getIpAddress();
			ipv6 = cdom.getIpv6IpAddress();
			addIpToSet(ip, ips);
			addIpToSet(ipv6, ips);
		} catch (Throwable t) {
			logger.error("Failed to retrieve dom0 or cdom public ip", t);
		}

		return ips;
	}

	private void addIpToSet(String ip, Set<String> ipAddress) {
		if (ip != null)
			ipAddress.add(ip);
	}

	/**
	 * Validates a list of property beans against their qualifiers
	 *
	 * @param propertyBeans
	 * @return boolean, true if all property beans are valid
	 */

	public boolean validate(List<PropertyBean> propertyBeans) {
		// Every flag is reset first so a bean marked invalid by an earlier call does not stay
		// invalid after its value is corrected.
		boolean isValid = true;

		for (PropertyBean property : propertyBeans) {
			property.setValid(true);
		}

		/* First pass- Format validation, ip address, hostname etc */
		for (PropertyBean property : propertyBeans) {
			// Every bean is checked, not only up to the first failure, so the user sees all format
			// errors at once.
			if (!validateFormat(property, propertyBeans)) {
				property.setValid(false);
				isValid = false;
			}
		}

		QualifierParser qualifier = new QualifierParser();
		String errorMsgCode = "";
		String errorDefaultMsg = "";

		/* Second pass- Uniqueness validation, alarmid, ipaddress, hostname */
		Set<String> alarmIdSet = new HashSet<String>();
		Set<String> ipAddressSet = new HashSet<String>();
		Set<String> hostnameSet = new HashSet<String>();

		/* Initialize with Dom0 and Cdom IPs */
		ipAddressSet.addAll(getPublicIpsUsedBySP());

		for (PropertyBean propertyBean : propertyBeans) {
			if (propertyBean.getValue() == null
					|| propertyBean.getValue().trim().length() <= 0) {
				continue;
			}
			/* Uniquess validation for alarmid */
			if (qualifier.isAlarmIdField(propertyBean)) {
				// The first occurrence is accepted and only later repeats are flagged.
				if (!alarmIdSet.add(propertyBean.getValue())) {
					errorMsgCode = "template_vm_alarmid_unique";
					/* Duplicate alarm ids not allowed. */
					errorDefaultMsg = propertyBean.getDescription()
							+ ": Alarm ids must be unique";
					Object[] params = { propertyBean.getDescription() };
					addErrorMsg(errorMsgCode, errorDefaultMsg, params);

					propertyBean.setValid(false);
					isValid = false;
				}
			}
			if (qualifier.isIpUnique(propertyBean)) {
				/* Uniqueness validation for ipaddress */
				if (!ipAddressSet.add(propertyBean.getValue())) {
					errorMsgCode = "template_vm_ip_unique";
					/* Duplicate ip not allowed. */
					errorDefaultMsg = propertyBean.getDescription()
							+ ": IP Address must be unique, and different from Dom0 or Cdom public IP.";
					Object[] params = { propertyBean.getDescription() };
					addErrorMsg(errorMsgCode, errorDefaultMsg, params);
					propertyBean.setValid(false);
					isValid = false;
				}
			}

			/* Uniqueness validation for hostname qualifer */
			if (qualifier.isHostNameQualifier(propertyBean)) {
				if (!hostnameSet.add(propertyBean.getValue())) {
					errorMsgCode = "template_vm_hostname_unique";
					/* Duplicate hostnames not allowed. */
					errorDefaultMsg = propertyBean.getDescription()
							+ ": Hostname must be unique";
					Object[] params = { propertyBean.getDescription() };
					addErrorMsg(errorMsgCode, errorDefaultMsg, params);

					propertyBean.setValid(false);
					isValid = false;
				}
			}
		}
		return isValid;
	}

	/**
	 * True when any property with this key holds the given value. This is the condition for a
	 * "mandatory if" field.
	 */
	private boolean isMandatory(List<PropertyBean> propertyBeans, String key,
			String value) {
		for (PropertyBean p : propertyBeans) {
			if (p.key.equals(key) && StrUtil.theSame(p.value, value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null or whitespace-only counts as empty.
	 */
	private boolean isEmpty(PropertyBean propertyBean) {
		String value = propertyBean.value;
		if (value != null)
			value = value.trim();

		return !(value != null && value.length() != 0);
	}

	/**
	 * Validates a property bean value against its qualifiers
	 *
	 * @param propertyBean
	 * @param propertyBeans
	 * @return boolean
	 */
	private boolean validateFormat(PropertyBean propertyBean,
			List<PropertyBean> propertyBeans) {

		// Checks return at the first failure, so this pass adds at most one message per bean.
		QualifierParser qualifier = new QualifierParser();

		if (isEmpty(propertyBean)) {
			boolean mandatory = qualifier.isMandatory(propertyBean);
			if (!mandatory && qualifier.isMandatoryIfQualifier(propertyBean)) {
				List<String> condition = qualifier
						.getMandatoryIfQualifier(propertyBean);
				// The condition is read as the key at index 0 and the expected value at index 1.
				String key = condition.get(0);
				String value = condition.get(1);

				mandatory = isMandatory(propertyBeans, key, value);
			}

			if (mandatory) {
				String errorMsgCode = "template_value_required";
				String errorDefaultMsg = propertyBean.getDescription()
						+ ": A value is required.";
				Object[] params = { propertyBean.getDescription() };
				addErrorMsg(errorMsgCode, errorDefaultMsg, params);

				return false;
			} else {
				// Nothing to check if it is not mandatory and value is not set.
				return true;
			}
		}

		// Check min/max length
		int minLength = qualifier.getMinLen(propertyBean);
		int maxLength = qualifier.getMaxLen(propertyBean);

		// A limit of zero or less means no limit. Lengths are taken on the untrimmed value, so
		// surrounding spaces count.
		if (minLength > 0 && propertyBean.getValue().length() < minLength) {
			String errorMsgCode = "template_value_too_short";
			String errorDefaultMsg = propertyBean.getDescription()
					+ ": Value is too short.";
			Object[] params = { propertyBean.getDescription() };
			addErrorMsg(errorMsgCode, errorDefaultMsg, params);

			return false;
		}

		if (maxLength > 0 && propertyBean.getValue().length() > maxLength) {
			String errorMsgCode = "template_value_too_long";
			String errorDefaultMsg = propertyBean.getDescription()
					+ ": Value is too long.";
			Object[] params = { propertyBean.getDescription() };
			addErrorMsg(errorMsgCode, errorDefaultMsg, params);

			return false;
		}

		// Check for alarm id
		if (qualifier.isAlarmIdField(propertyBean)) {
			if (!validateAlarmIdFormat(propertyBean)) {
				return false;
			}
		}

		// Check the IP address field data
		if (qualifier.isIpQualifier(propertyBean)) {
			if (!validateIpFormat(propertyBean))
				return false;
		}

		// Check the Hostname field data
		if (qualifier.isHostNameQualifier(propertyBean)) {
			if (!validateHostnameFormat(propertyBean)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Validates a property bean containing an IP against IP v4 and IP v6 qualifers
	 *
	 * @param propertyBean
	 * @return boolean
	 */
	private boolean validateIpFormat(PropertyBean propertyBean) {

		QualifierParser qualifier = new QualifierParser();
		if (qualifier.isDNSField(propertyBean)) {
			// is field comma separated
			String[] ipList = propertyBean.getValue().split(",");
			// With neither an IPv4 nor an IPv6 qualifier, no entry is checked and the field
			// passes.
			for (String ip : ipList) {
				if (qualifier.isIpV4Qualifier(propertyBean)) {
					if (!validateIpV4Format(propertyBean.getDescription(), ip)) {
						return false;
					}
				} else if (qualifier.isIpV6Qualifier(propertyBean)) {
					if (!validateIpV6Format(propertyBean.getDescription(), ip)) {
						return false;
					}

				}

			}

		} else if (qualifier.isIpV4Qualifier(propertyBean)) {
			if (!validateIpV4Format(propertyBean.getDescription(),
					propertyBean.getValue())) {
				return false;
			}
		} else if (qualifier.isIpV6Qualifier(propertyBean)) {
			if (!validateIpV6Format(propertyBean.getDescription(),
					propertyBean.getValue())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Validates a String containing an IP against IP v4 qualifers
	 *
	 * @param propertyName
	 * @param propertyValue
	 * @return boolean
	 */
	private boolean validateIpV4Format(String propertyName, String propertyValue) {
		if (!IpAddressValidator.validate(propertyValue)) {
			String errorMsgCode = "template_vm_ip_invalid";
			// Invalid IP address
			String errorDefaultMsg = propertyName
					+ ": IP address is not valid";
			Object[] params = { propertyName };
			addErrorMsg(errorMsgCode, errorDefaultMsg, params);

			return false;
		}

		return true;
	}

	/**
	 * Validates a String containing an IP against IP v6 qualifers
	 *
	 * @param propertyName
	 * @param propertyValue
	 * @return boolean
	 */
	private boolean validateIpV6Format(String propertyName, String propertyValue) {
		if (!IpAddressValidator.validateIPV6(propertyValue)) {
			String errorMsgCode = "template_vm_ipv6_invalid";
			// Invalid IP address
			String errorDefaultMsg = propertyName
					+ ": IPV6 address is not valid";
			Object[] params = { propertyName };
			addErrorMsg(errorMsgCode, errorDefaultMsg, params);

			return false;
		}

		return true;
	}

	/**
	 * Validates a alarm id for qualifier alarmid
	 *
	 * @param propertyBean
	 * @return boolean
	 */
	private boolean validateAlarmIdFormat(PropertyBean propertyBean) {

		String errorMsgCode = "";
		String errorDefaultMsg = "";

		// Minimum length of 10, and should be numeric
		if (propertyBean.getValue().length() < 10) {
			errorMsgCode = "template_vm_alarmid_length";
			errorDefaultMsg = propertyBean.getDescription()
					+ ": Alarm id must be minimum 10 characters long";
			Object[] params = { propertyBean.getDescription() };
			addErrorMsg(errorMsgCode, errorDefaultMsg, params);

			return false;
		}

		for (int i = 0; i < propertyBean.getValue().length(); i++) {

			if (!Character.isDigit(propertyBean.getValue().charAt(i))) {
				errorMsgCode = "template_vm_alarmid_only_numeric";
				errorDefaultMsg = propertyBean.getDescription()
						+ ": Alarm id must be numeric";
				Object[] params = { propertyBean.getDescription() };
				addErrorMsg(errorMsgCode, errorDefaultMsg, params);

				return false;
			}
		}

		return true;
	}

	/**
	 * Validate a Hostname.
	 *
	 * @param propertyBean
	 * @return boolean, true if validated
	 */
	private boolean validateHostnameFormat(PropertyBean propertyBean) {
		if (!HostnameValidator.validate(propertyBean.getValue())) {
			String errorMsgCode = "template_vm_hostname_invalid";
			// Invalid hostname
			String errorDefaultMsg = propertyBean.getDescription()
					+ ": Hostname is not valid.";
			Object[] params = { propertyBean.getDescription() };
			addErrorMsg(errorMsgCode, errorDefaultMsg, params);

			return false;
		}

		return true;
	}

	/**
	 * Add an error message to the list of error messages by getting the message
	 * key from message bundle
	 *
	 * @param msgKey
	 * @param defaultMsg
	 * @param params
	 * 
	 */
	private void addErrorMsg(String msgKey, String defaultMsg, Object[] params) {
		FacesMessage errorMsg = MessageDisplayUtil.constructFacesMessage(
				FacesMessage.SEVERITY_ERROR, msgKey, defaultMsg, params, null);
		logger.warn("Invalid value set in propertyBean " + defaultMsg);
		errorMessages.add(errorMsg);
	}

	public List<FacesMessage> getErrorMessages() {
		return errorMessages;
	}

	public void setErrorMessages(List<FacesMessage> errorMessages) {
		this.errorMessages = errorMessages;
	}
}
