/*
 * Reads property qualifier strings, which can hold several qualifiers at once such as MinLen(1)
 * ip(Net), by testing each against a regex that must match the whole string. The leading and
 * trailing .* let a qualifier appear anywhere in that string. Capture group 1 carries the
 * qualifier's argument and is turned into a string, an int, a list or a value map. A second set of
 * checks classifies fields by their property key, using an exact name or a key suffix. isMandatory
 * combines both kinds: MinLen, plus a default for ip and hostname qualifiers.
 */
package com.jaltatia.vsp.webconsole.util.ovf;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.EnvironmentPropertyKeys;
import com.jaltatia.vsp.webconsole.template.PropertyBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class that parses the values from various vcenter/ovf specific
 * qualifiers such as MinLen, MaxLen, ValueMap, etc.
 * 
 */
public class QualifierParser {
	// *********************************************************************
	// Vcenter's OVF defined qualifiers
	// **********************************************************************
	public static Pattern MINLENGTH_QUALIFIER = Pattern
			.compile(".*MinLen\\(([0-9]+)\\).*");
	/**
	 * Group 1 holds only digits. For example, "MinLen(1) MaxLen(15)" gives 1 from the min pattern
	 * and 15 from this one.
	 */
	public static Pattern MAXLENGTH_QUALIFIER = Pattern
			.compile(".*MaxLen\\(([0-9]+)\\).*");
	/**
	 * Group 1 is everything up to the first ')'. For example, "ip(Network 1)" gives "Network 1".
	 * "ipV6(...)" does not match here because "ip" must be followed directly by '('.
	 */
	public static Pattern IPV4_QUALIFIER = Pattern.compile(".*ip\\(([^\\)]*)\\).*");	
	public static Pattern HOSTNAME_QUALIFIER = Pattern.compile(".*hostname\\(([^\\\\)]*)\\).*");	
	public static Pattern IPV6_QUALIFIER = Pattern.compile(".*ipV6\\(([^\\)]*)\\).*");	
	/**
	 * The first entry must be non-empty and quoted, and later entries may be empty. The pattern
	 * has no capture group; getValueMap extracts the entries itself.
	 */
	public static Pattern VALUEMAP_QUALIFIER = Pattern.compile(".*ValueMap\\{\"[^\"]+\"(\\s*,\\s*\"[^\"]*\")*\\}.*");
	/**
	 * Group 1 is the property name, which cannot contain whitespace or ')'. Group 2 is the quoted
	 * value. For example, mandatoryif(mode == "static") gives "mode" and "static".
	 */
	public static Pattern MANDATORYIF_QUALIFIER = Pattern.compile(".*mandatoryif\\([\\s]*([^\\s)]+)[\\s]*==[\\s]*\"([^\"]*)\"[\\s]*\\).*");
	/**
	 * Returned when the qualifier is absent, which keeps that case apart from an explicit
	 * MinLen(0).
	 */
	private static final int UNDEFINED = -1;
	
	//internal extended qualifier pattern
	public static Pattern ADDRESSFAMILY_QUALIFIER = Pattern.compile(".*addressfamily\\(([^\\)]*)\\).*");

	private static transient Logger logger = LoggerHelper.getLogger(QualifierParser.class);
	
	
	/**
	 * A null or blank qualifier counts as no match, and the regex is not run.
	 */
	protected boolean isMatched(String qualifier, Pattern pattern) {
		if (qualifier == null || qualifier.trim().length() == 0) {
			return false;
		} else {
			Matcher matcher = pattern.matcher(qualifier);
			if (matcher != null && matcher.matches()) {				
				return true;
			} else {
				return false;
			}
		}
	}
	
	protected boolean isMatched(PropertyBean propertyBean, Pattern pattern) {
		return isMatched(propertyBean.getQualifier(), pattern);
	}

	
	/**
	 * Returns null both for a blank qualifier and for no match, so callers cannot tell these cases
	 * apart.
	 */
	protected String getValue(String qualifier, Pattern pattern) {
		if (qualifier == null || qualifier.trim().length() == 0) {
			return null;
		} else {
			Matcher matcher = pattern.matcher(qualifier);

			if (matcher != null && matcher.matches()) {
				return matcher.group(1);
			} else {
				return null;
			}
		}
	}
	
	protected String getValue(PropertyBean propertyBean, Pattern pattern) {
		return getValue(propertyBean.getQualifier(), pattern);
	}
	
	/**
	 * The pattern allows only digits, but a digit string beyond int range still makes parseInt
	 * throw NumberFormatException.
	 */
	protected int getIntValue(String qualifier, Pattern pattern) {
		String value = getValue(qualifier, pattern);

		if (value != null) {
			return Integer.parseInt(value);
		} else {
			return UNDEFINED;
		}
	}

	protected int getIntValue(PropertyBean propertyBean, Pattern pattern) {
		return getIntValue(propertyBean.getQualifier(), pattern);
	}

	public int getMinLen(String qualifier) {
		return getIntValue(qualifier, MINLENGTH_QUALIFIER);
	}

	public int getMinLen(PropertyBean propertyBean) {
		return getIntValue(propertyBean.getQualifier(), MINLENGTH_QUALIFIER);
	}

	public int getMaxLen(String qualifier) {
		return getIntValue(qualifier, MAXLENGTH_QUALIFIER);
	}

	public int getMaxLen(PropertyBean propertyBean) {
		return getIntValue(propertyBean.getQualifier(), MAXLENGTH_QUALIFIER);
	}

	/**
	 * Only MinLen decides here. An absent MinLen or MinLen(0) gives false.
	 */
	public boolean isMandatory(String qualifier) {
		int minLen = getMinLen(qualifier);

		if (minLen > 0) {
			// *** If minLen is available, and minLen is greater than 0
			return true;
		} else
			return false;
	}

	/**
	 * Unlike the String overload, ip and hostname qualifiers are mandatory when MinLen is absent.
	 * An explicit "MinLen(0) ip(Net)" gives false, because minLen is 0 rather than UNDEFINED.
	 */
	public boolean isMandatory(PropertyBean propertyBean) {
		int minLen = getMinLen(propertyBean);

		if (minLen > 0) {
			// *** If minLen is available, and minLen is greater than 0
			return true;
		} else if ((isIpV4Qualifier(propertyBean) || isHostNameQualifier(propertyBean)) && minLen == UNDEFINED) {
			// *** ip qualifier, not minLen defined, we treat ip field as mandatory by default
			return true;
		} else
			return false;
	}
	
	/**
	 * True for an ip or ipV6 qualifier unless the key marks a gateway, DNS or netmask field.
	 */
	public boolean isIpUnique(PropertyBean propertyBean) {
		return (isIpQualifier(propertyBean) && !isGatewayField(propertyBean) && !isDNSField(propertyBean) && !isNetmaskField(propertyBean));
	}

	public boolean isIpQualifier(PropertyBean propertyBean) {
		return isIpV4Qualifier(propertyBean) || isIpV6Qualifier(propertyBean);
	}
	
	public boolean isIpV4Qualifier(PropertyBean propertyBean) {
		return (isMatched(propertyBean.getQualifier(), IPV4_QUALIFIER));
	}
	
	public boolean isIpV6Qualifier(PropertyBean propertyBean) {
		return (isMatched(propertyBean.getQualifier(), IPV6_QUALIFIER));
	}

	public boolean isAddressFamilyQualifier(PropertyBean propertyBean) {
		return (isMatched(propertyBean.getQualifier(), ADDRESSFAMILY_QUALIFIER));
	}
	
	/**
	 * Checks the key, unlike isIpQualifier, which checks the qualifier. The key must end with the
	 * ip or ipV6 suffix or equal "ip" or "ipV6".
	 */
	public boolean isIpAddressField(PropertyBean propertyBean) {
		return isIpV4AddressField(propertyBean) || isIpV6AddressField(propertyBean);
	}

	/**
	 * Either the key (a suffix or exactly "addressfamily") or an addressfamily(...) qualifier is
	 * enough.
	 */
	public boolean isAddressFamilyField(PropertyBean propertyBean) {
		return ((propertyBean.getKey() != null && (propertyBean.getKey()
				.endsWith(EnvironmentPropertyKeys.ENV_ADDRESSFAMLIY_POSTFIX) || propertyBean.getKey().equals("addressfamily"))) ||
				isAddressFamilyQualifier(propertyBean));
	}

	public boolean isIpV4AddressField(PropertyBean propertyBean) {
		return (propertyBean.getKey() != null && (propertyBean.getKey()
				.endsWith(EnvironmentPropertyKeys.ENV_IP_POSTFIX) || propertyBean.getKey().equals("ip")));
	}
	
	public boolean isIpV6AddressField(PropertyBean propertyBean) {
		return (propertyBean.getKey() != null && (propertyBean.getKey()
				.endsWith(EnvironmentPropertyKeys.ENV_IPV6_POSTFIX) || propertyBean.getKey().equals("ipV6")));
	}

	public boolean isHostNameQualifier(PropertyBean propertyBean) {
		return (isMatched(propertyBean.getQualifier(), HOSTNAME_QUALIFIER));
	}

	public boolean isValueMapQualifier(PropertyBean propertyBean) {
		return (isMatched(propertyBean.getQualifier(), VALUEMAP_QUALIFIER));
	}

	public boolean isMandatoryIfQualifier(PropertyBean propertyBean) {
		return (isMatched(propertyBean.getQualifier(), MANDATORYIF_QUALIFIER));
	}
	//
	// Obtain the valueMap from qualifier
	//
	public List<String> getValueMap(PropertyBean propertyBean) {
		ArrayList<String> valueMap = new ArrayList<String>();
		String q = propertyBean.getQualifier();
		if (q != null) {
			Matcher matcher = VALUEMAP_QUALIFIER.matcher(q);
			if (matcher != null && matcher.matches()) {
				try {				
			        // Uses the text between the first '{' and the first '}' of the whole
			        // qualifier. Each quoted entry is kept without its quotes, commas inside an
			        // entry included, so ValueMap{"a", "b"} gives a and b. On any exception, the error
			        // is logged and the entries collected so far are returned.
			        String g = matcher.group();
			        if (g != null) {
			            int begin = g.indexOf("{");
			            int end =g.indexOf("}");
			            final String QUOT = "\"";
			            String vmap = g.substring(begin + 1, end);
			            Matcher entry = Pattern.compile(QUOT + "([^" + QUOT + "]*)" + QUOT).matcher(vmap);
			            while (entry.find()) {
			                valueMap.add(entry.group(1));
			            }
			        } 
			    } catch (Exception e) {
			        logger.error("caught exception parsing ValueMap: ", e);
			    }
			}
		}
		return valueMap;
	}

	/**
	 * Returns null for a blank qualifier, an empty list when nothing matches, and otherwise every
	 * capture group in order.
	 */
	protected List<String> getValues(String qualifier, Pattern pattern) {
		if (qualifier == null || qualifier.trim().length() == 0) {
			return null;
		} else {
			Matcher matcher = pattern.matcher(qualifier);
			List<String> output = new ArrayList<String>();
			if (matcher != null && matcher.matches()) {
				matcher.group(1);
				for (int i = 1; i <= matcher.groupCount(); i++) {
					output.add(matcher.group(i));
				}
			} 
			
			return output;
		}
	}
	//
	// Return a list of mandatoryif results:
	// The first element is the name of the property the current property
	// depends on.
	// The second is the value of that property which makes the current
	// property mandatory.
	//
	public List<String> getMandatoryIfQualifier(PropertyBean propertyBean) {
		// Returns null when there is no mandatoryif qualifier, and otherwise the two groups: the
		// property name, then the value.
		if (!isMandatoryIfQualifier(propertyBean)) {
			return null;
		}
		return getValues(propertyBean
				.getQualifier(), MANDATORYIF_QUALIFIER);
	}

	//*****************************************************************************************
	// Additional field format checking methods, many are name matching based heuristics
	
	public boolean isHostNameField(String qualifier) {
		// This overload tests the qualifier text, while the PropertyBean overload below tests only
		// the key.
		return ( isMatched(qualifier, HOSTNAME_QUALIFIER));
	}

	public boolean isHostNameField(PropertyBean propertyBean) {
		return (propertyBean.getKey() != null && (propertyBean.getKey()
				.endsWith(EnvironmentPropertyKeys.ENV_HOSTNAME_POSTFIX) || propertyBean.getKey().equals("hostname")));
	}
	
	public boolean isNetmaskField(PropertyBean propertyBean) {
		// A null key gives false. Otherwise the key is matched by an exact name or by the netmask
		// suffix; the gateway, DNS and alarm checks follow the same rule.
		return (propertyBean.getKey() != null && (propertyBean.getKey().equals(
				"DefaultNetmask") || propertyBean.getKey().equals("netmask") || propertyBean.getKey()
				.endsWith(EnvironmentPropertyKeys.ENV_NETMASK_POSTFIX)));
	}

	public boolean isGatewayField(PropertyBean propertyBean) {
		return (propertyBean.getKey() != null && (propertyBean.getKey().equals(
				"DefaultGateway") || propertyBean.getKey().equals("gateway") || propertyBean.getKey()
				.endsWith(EnvironmentPropertyKeys.ENV_GATEWAY_POSTFIX)));
	}

	public boolean isDNSField(PropertyBean propertyBean) {
		return (propertyBean.getKey() != null && (propertyBean.getKey().equals(
				"DefaultDNS") || propertyBean.getKey().equals("dns")||propertyBean.getKey()
				.endsWith(EnvironmentPropertyKeys.ENV_DNS_POSTFIX)));
	}

	public boolean isAlarmIdField(PropertyBean propertyBean) {
		return (propertyBean.getKey() != null && (propertyBean.getKey()
				.endsWith(EnvironmentPropertyKeys.ENV_ALARMID_POSTFIX) || propertyBean.getKey().equals("alarmid")));
	}
}
