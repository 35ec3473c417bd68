package com.jaltatia.common.logging.client;

import org.apache.log4j.MDC;

import java.util.TimeZone;

/**
 * Holds the process details that go with every log line. They are put in the log4j MDC
 * (hostName, processId, processName, timeZone, productType), where a layout can print them.
 */
public class CommonLogManager {

    public static void initializeJDO(String nameSpace, String hostName, String processId, String processName,
            TimeZone timeZone, String productType) {
        if (hostName != null) {
            MDC.put("hostName", hostName);
        }
        MDC.put("processId", processId);
        MDC.put("processName", processName);
        MDC.put("timeZone", timeZone.getID());
        MDC.put("productType", productType);
    }
}
