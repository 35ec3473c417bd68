/*
 * Returns scripted values in place of real measurements. Callers register key-to-value entries
 * through setOverride, and each collectASample returns one entry per override key. Gauges come
 * back exactly as set. Counters grow by the override value on every sample, starting from the last
 * value handed out, which setOverride seeds from AlarmCheckerImpl so the series continues from
 * recorded data.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.HashMap;
import java.util.Map;

public class StatCollectorOverrideForTesting implements StatCollector {
    private static Logger logger = LoggerHelper.getLogger(StatCollectorOverrideForTesting.class);

    public static Map<String,StatValue> overrides = new HashMap<String, StatValue>();
    private static Map<String,StatValue> lastReturned = new HashMap<String, StatValue>();

    private StatisticsConfig config;

    public StatCollectorOverrideForTesting(StatisticsConfig config) {
        this.config = config;
    }

    @Override
    public synchronized Map<String,StatValue> collectASample() {
        // Taking the class lock makes this method exclusive with setOverride, which is static
        // synchronized and so also locks the class.
        synchronized (StatCollectorOverrideForTesting.class) {
        Map<String,StatValue> ret = new HashMap<String,StatValue>();

        StringBuffer logStringBuffer = new StringBuffer("returning:");

        for(String key : overrides.keySet()) {

            StatVariable sv = config.getStatistic(key);
            StatValue retValue = null;

            // Each override key must name a statistic known to config, because its type and units
            // are read here. For a counter last returned as 500 with an override of 100, this
            // sample returns 600.
            if (sv.getType() == StatVariable.Type.COUNTER) {

                StatValue lastReturnedSv = lastReturned.get(key);
                if (lastReturnedSv == null) {
                    retValue = overrides.get(key);
                } else {
                    // counters advance by the override value each sample
                    retValue = new StatValue(lastReturnedSv.longValue() + overrides.get(key).longValue());
                }

            } else {
                retValue = overrides.get(key);
            }

            int base = 1000;
            if ("Bytes".equals(sv.getUnits()) || "Bytes/Second".equals(sv.getUnits())) {
                base = 1024;
            }

            logStringBuffer.append(" " + key + "=");
            logStringBuffer.append(retValue.niceFormat(base));
                                        
            ret.put(key, retValue);
        }

        if (ret.size() > 0)
            logger.info(logStringBuffer.toString());

        // Replacing lastReturned with this sample drops any key that is no longer overridden.
        lastReturned = ret;
        return ret;
        }
    }


    public static synchronized void setOverride(String key, StatValue value) {
        overrides.put(key, value);

        // use the last value recorded by the AlarmChecker as the most recent data point
        StatValue lastRecorded = AlarmCheckerImpl.lastValueFor(key);
        if (lastRecorded != null)
            lastReturned.put(key, lastRecorded);
    }

}
