/*
 * Returns the system uptime in whole seconds from the first field of /proc/uptime, falling back to
 * 99999 when the file is empty or cannot be read or parsed.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DomainUpTime {
    private static Logger logger = LoggerHelper.getLogger(DomainUpTime.class);
    
    public static long getUpTimeSeconds() {
        try {
            BufferedReader input = null;
            
            try {
                input = new BufferedReader(new FileReader(new File("/proc/uptime")));
                String line = input.readLine();
                if(line != null) {
                    //line should be in the format: 801 xxxxxx
                    String flds[] = line.split(" ");
                    // The cast truncates the fraction: a first field of 801.47 yields 801.
                    return (long) Double.parseDouble(flds[0]);
                } else {
                    logger.warn("Failed to read uptime, line==null");
                    // Same value as the catch below, so callers cannot tell a failed read from a
                    // real uptime of 99999 seconds.
                    return 99999L;
                }
            } finally {
                if (input != null) {
                    input.close();
                }
            }
                
        } catch (Exception ex) {
            logger.warn("Failed to read uptime", ex);
            return 99999L;
        }
    }
}
