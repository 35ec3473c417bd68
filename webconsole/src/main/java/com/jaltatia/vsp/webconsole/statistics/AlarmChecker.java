/*
 * Callback contract for examining a map of named StatValue entries for alarm conditions.
 */
package com.jaltatia.vsp.webconsole.statistics;

import java.util.Map;

public interface AlarmChecker {
    public void checkForAlarms(final Map<String, StatValue> values);

}
