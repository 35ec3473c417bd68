/*
 * Accepts a property bean as an alarm id when its key equals OVF_ALARMID_KEY exactly or ends with
 * the environment key delimiter followed by it.
 */
package com.jaltatia.vsp.webconsole.util.alarm;

import com.jaltatia.vsp.webconsole.template.EnvironmentPropertyKeys;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.util.TemplateBeanHelper;

public class AlarmPropertyMatcher implements TemplateBeanHelper.PropertyBeanMatcher {
	public static final String OVF_ALARMID_KEY = "alarmid";
	public static final String OVF_ALARMID_POSTFIX = EnvironmentPropertyKeys.KEY_DELIMITER + OVF_ALARMID_KEY;

	@Override
	public boolean isMatch(PropertyBean propertyBean) {
		// Both tests are case-sensitive, so a key ending in "AlarmId" does not match.
		if (propertyBean.getKey().endsWith(OVF_ALARMID_POSTFIX) || propertyBean.getKey().equals(OVF_ALARMID_KEY)) {
			return true;
		}
		return false;
	}

}
