package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports heap and permanent-generation usage of this JVM, all keyed under "udom/".
 */
public class StatCollectorThisJvm implements StatCollector {

    private static Logger logger = LoggerHelper.getLogger(StatCollectorThisJvm.class);

    /**
     * Collect one sample, returning a map of variable -> value
     * @return map of variables -> values
     */
    @Override
    public Map<String, StatValue> collectASample() {
        Map<String, StatValue> ret = new HashMap<String, StatValue>();

        Runtime r = Runtime.getRuntime();
        // Used heap is committed minus free. availMemBytes is the maximum heap the JVM may grow
        // to, not the free space.
        long inUseMemoryBytes = r.totalMemory() - r.freeMemory();
        long availableMemoryBytes = r.maxMemory();

        long permGenUsedBytes = 0;
        long permGenAvailBytes = 0;

        List<MemoryPoolMXBean> mxbeans = ManagementFactory.getMemoryPoolMXBeans();
        for(MemoryPoolMXBean b : mxbeans) {
            // Pools whose name contains "Perm Gen" are matched and summed. On a JVM with no "Perm Gen" pool, both
            // permGen values stay 0.
            if (b.getName().contains("Perm Gen")) {
                permGenUsedBytes += b.getUsage().getUsed();
                permGenAvailBytes += b.getUsage().getMax();
            }
        }
                       
        ret.put(makeKey("usedMemBytes"), new StatValue(inUseMemoryBytes));
        ret.put(makeKey("availMemBytes"), new StatValue(availableMemoryBytes));
        ret.put(makeKey("permGenUsedBytes"), new StatValue(permGenUsedBytes));
        ret.put(makeKey("permGenAvailBytes"), new StatValue(permGenAvailBytes));

        return ret;
    }

    private String makeKey(String vname) {
        return "udom/" + vname;
    }

}
