/*
 * Reads /proc/meminfo on Domain-0 over ssh and locally through the DomU executor. Each read is
 * parsed into a map from label to bytes, and the Committed_AS and Slab entries are copied into the
 * sample under keys prefixed Domain-0/ and udom/. A failed read yields null, which parseMemInfo
 * turns into an empty map. addIfPresent then logs a warning and omits that key instead of failing
 * the whole sample.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.util.HashMap;
import java.util.Map;

public class StatCollectorMemory implements StatCollector {

    private static Logger logger = LoggerHelper.getLogger(StatCollectorMemory.class);

    /**
     * The trailing colon is part of each constant because parseMemInfo keeps the first field of
     * each line as it appears, colon included.
     */
    private static String COMMITTED_AS = "Committed_AS:";
    private static String SLAB = "Slab:";

    /**
     * Collect one sample, returning a map of variable -> value
     * @return map of variables -> values
     */
    @Override
    public Map<String, StatValue> collectASample() {
        Map<String, StatValue> ret = new HashMap<String, StatValue>();

        String memInfo = getMemInfo(true);
        Map<String, Long> memInfoMap = parseMemInfo(memInfo);

        addIfPresent(COMMITTED_AS, memInfoMap, "Domain-0/memCommittedAs", ret);
        addIfPresent(SLAB, memInfoMap, "Domain-0/memSlab", ret);

        memInfo = getMemInfo(false);
        memInfoMap = parseMemInfo(memInfo);

        addIfPresent(COMMITTED_AS, memInfoMap, "udom/memCommittedAs", ret);
        addIfPresent(SLAB, memInfoMap, "udom/memSlab", ret);

        return ret;
    }

    /**
     * Copies one parsed value into the sample under varName when memInfoKey was found; otherwise
     * it only logs a warning, so a sample may hold fewer than four entries.
     */
    private void addIfPresent(String memInfoKey, Map<String, Long> memInfoMap, String varName, Map<String,StatValue> sample) {
        if (memInfoMap.containsKey(memInfoKey)) {
            sample.put(varName, new StatValue(memInfoMap.get(memInfoKey).longValue()));
        } else {
            logger.warn("Could not find " + memInfoKey + " in /proc/meminfo (" + varName + ")");
        }
    }


    /**
     * Read /proc/meminfo, on Domain-0 over ssh or locally
     * @return output of /proc/meminfo, or null on error
     */
    protected String getMemInfo(boolean dom0) {
        CommandExecutorOutput o = null;

        String cmd = "cat /proc/meminfo";

        if (dom0) {
            Dom0CommandExecutor e = Dom0CommandExecutorFactory.createDom0CommandExecutor();
            o = e.runSshCommand(cmd); 
        } else {
            DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
            o = e.runCommand(cmd);
        }

        if (o.getExitValue() == 0) {
            return o.getOutput();
        } else {
            logger.error("Error: status=" + o.getExitValue() + " error=" + o.getError() + " output=" + o.getOutput());
            return null;
        }
    }

    private Map<String, Long> parseMemInfo(String memInfo) {
        Map<String, Long> ret = new HashMap<String, Long>();

        if (memInfo == null) {
            return ret;
        }

        String lines[] = memInfo.split("\\n");
        for(String l: lines) {
            // A line such as "Slab:   2048 kB" splits into "Slab:", "2048" and "kB", giving the
            // entry Slab: -> 2097152 bytes.
            String flds[] = l.trim().split("\\s+");

            // Lines with no second field, or a non-numeric one, throw inside this block and are
            // skipped; a repeated label overwrites the earlier value.
            try {
                // values are in kB, multiply by 1024 to get bytes
                long v = Long.parseLong(flds[1]) * 1024L;
                ret.put(flds[0], v);
            } catch(Exception ex) {
                continue;
            }

        }

        return ret;
    }
}
