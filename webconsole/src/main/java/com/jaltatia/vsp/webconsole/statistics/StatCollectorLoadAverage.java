/*
 * Samples the one-minute load average twice, once on Domain-0 by running cat /proc/loadavg over
 * ssh and once locally through the DomU executor, and returns them under Domain-0/loadAverage and
 * udom/loadAverage. getLoadAvg returns the raw output or null. collectASample calls parseLoadAvg
 * only on non-null output, so a failed command just leaves its key out of the map.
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

public class StatCollectorLoadAverage implements StatCollector {

    private static Logger logger = LoggerHelper.getLogger(StatCollectorLoadAverage.class);

    /**
     * Collect one sample, returning a map of variable -> value
     * @return map of variables -> values
     */
    @Override
    public Map<String, StatValue> collectASample() {
        Map<String, StatValue> ret = new HashMap<String, StatValue>();

        String dom0LoadAvg = getLoadAvg(true);
        if (dom0LoadAvg != null) {
            ret.put("Domain-0/loadAverage", new StatValue(parseLoadAvg(dom0LoadAvg)));
        }

        String udomLoadAvg = getLoadAvg(false);
        if (udomLoadAvg != null) {
            ret.put("udom/loadAverage", new StatValue(parseLoadAvg(udomLoadAvg)));
        }
        return ret;
    }


    /**
     * Read /proc/loadavg, on Domain-0 over ssh or locally
     * @return output of /proc/loadavg, or null on error
     */
    protected String getLoadAvg(boolean dom0) {
        CommandExecutorOutput o = null;

        String cmd = "cat /proc/loadavg";

        if (dom0) {
            Dom0CommandExecutor e = Dom0CommandExecutorFactory.createDom0CommandExecutor();
            o = e.runSshCommand(cmd); 
        } else {
            DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
            o = e.runCommand(cmd);
        }

        // A non-zero exit status is logged together with stderr and stdout and mapped to null,
        // which the caller treats as no sample for that domain.
        if (o.getExitValue() == 0) {
            return o.getOutput();
        } else {
            logger.error("Error: status=" + o.getExitValue() + " error=" + o.getError() + " output=" + o.getOutput());
            return null;
        }
    }

    /**
     * Parse output from /proc/loadavg command
     * @param out
     * @return the first load average field
     */
    protected double parseLoadAvg(String out) {
        // Only the first whitespace-separated field is used, so output such as "0.42 0.30 0.25
        // 1/123 4567" gives 0.42.
        String flds[] = out.trim().split("\\s+");
        return Double.parseDouble(flds[0]);
    }


}
