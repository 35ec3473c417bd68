package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Derives percent CPU per domain from successive cumulative cpu_time readings of "xm list --long"
 * on Domain-0.
 */
public class StatCollectorXmList implements StatCollector {

    private static Logger logger = LoggerHelper.getLogger(StatCollectorXmList.class);

    private class CpuData {
        long timestamp;
        double cpuTime;

        public CpuData(long timestamp, double cpuTime) {
            this.timestamp = timestamp;
            this.cpuTime = cpuTime;
        }
    }

    /**
     * Static, so readings persist across instances. Entries are keyed by domain name and never
     * removed.
     */
    private static Map<String, CpuData> prevCpuData = new HashMap<String, CpuData>();

    private class CpuTime {
        String domainName;
        String cpuTime;

        public CpuTime(String domainName, String cpuTime) {
            this.domainName = domainName;
            this.cpuTime = cpuTime;
        }
    }

    @Override
    public Map<String, StatValue> collectASample() {

        String xmListOutput = runXmList();

        // A failed command leaves prevCpuData unchanged, so the next good sample is computed over
        // the whole gap.
        if (xmListOutput == null) {
            // the error has already been logged
            return new HashMap<String, StatValue>();
        }

        return cpuTimesToStatValueMap(getCpuTimeFromXmList(xmListOutput));
    }


    /**
     * Run xm list command
     * @return output of xm list, or null on error
     */
    protected String runXmList() {
        Dom0CommandExecutor e = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput o = e.runSshCommand("xm list --long");

        if (o.getExitValue() == 0) {
            return o.getOutput();
        } else {
            logger.error("Error: status=" + o.getExitValue() + " error=" + o.getError() + " output=" + o.getOutput());
            return null;
        }
    }

    /**
     * Protected so a subclass can supply the timestamp used for elapsed time.
     */
    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Calculate %CPU, give cpuTime numbers from xm list
     *
     * @param cpuTimes = list of CpuTime objects
     * @return Map<String, StatValue> where key = DomainName/percentCpu, value = StatValue()
     */
    protected Map<String, StatValue> cpuTimesToStatValueMap(List<CpuTime> cpuTimes) {
        // get map, loop over each
        Map<String, StatValue> ret = new HashMap<String, StatValue>();

        long now = getCurrentTime();

        // A domain seen for the first time only records a baseline. It gets percentCpu from its
        // second sample on.
        for (CpuTime ct: cpuTimes) {
            double cpuTime = Double.parseDouble(ct.cpuTime);

            if (logger.isFineEnabled()) {
                logger.fine(ct.domainName + " cpuTime=" + ct.cpuTime);
            }

            // calc %CPU for previous sample (not necessarily previous time, if missed samples etc)
            if (prevCpuData.containsKey(ct.domainName)) {
                CpuData prevData = prevCpuData.get(ct.domainName);

                long deltaMs = now - prevData.timestamp;
                double deltaCpuTime = cpuTime - prevData.cpuTime;

                // Example: previous 5000 s and current 30 s give a delta of 30; a current 1500 s
                // gives 0.
                if (deltaCpuTime < 0) {
                    // if domain reset, cpu time will reset
                    // - avoid absurd spike - only use the current cpu time if it is small
                    if (cpuTime < 1200) {
                        deltaCpuTime = cpuTime;
                    } else {
                        deltaCpuTime = 0;
                    }
                }

                // Example: 3 s of cpu time over deltaMs 60000 gives 3 / 60 * 100 = 5%.
                double deltaSecs = deltaMs / 1000.0;
                // cpu time and elapsed time are both in seconds, multiply by 100 to get percent
                double cpuUsage = deltaCpuTime / deltaSecs * 100.0;

                ret.put(ct.domainName + "/" + "percentCpu", new StatValue(cpuUsage));

                if (logger.isFineEnabled()) {
                    logger.fine("prev.timestamp=" + prevData.timestamp + " deltaMs=" + deltaMs);
                    logger.fine("prev.cpuTime=" + prevData.cpuTime + " deltaCpuTime=" + deltaCpuTime);
                    logger.fine("cpuUsage=" + cpuUsage);
                }

            }
            // The baseline is updated after every reading, including the first and reset cases.
            prevCpuData.put(ct.domainName, new CpuData(now, cpuTime));
        }

        return ret;
    }

    /**
     * Parse output string from xm list, return list of CpuTime objects
     *
     * @param in
     * @return List<CpuTime>
     */
    protected List<CpuTime> getCpuTimeFromXmList(String in) {
        // Pairs each (name ...) with the next (cpu_time ...), in order. A pair is emitted once
        // both are seen, then both reset, so a second name before a cpu_time replaces the first.
        List<CpuTime> ret = new ArrayList<CpuTime>();
        String lines[] = in.split("\n");

        String domainName = null;
        String cpuTime = null;

        for (String l : lines) {
            l = l.trim();
            if (l.startsWith("(name ")) {
                String flds[] = l.split(" ");
                // Example: "(name Domain-0)" splits into ["(name", "Domain-0)"], and dropping the
                // last character gives "Domain-0".
                domainName = flds[1].substring(0, flds[1].length() - 1);
            }
            if (l.startsWith("(cpu_time ")) {
                String flds[] = l.split(" ");
                // Example: "(cpu_time 1234.56)" gives "1234.56".
                cpuTime = flds[1].substring(0, flds[1].length() - 1);
            }

            if ((domainName != null) && (cpuTime != null)) {
                ret.add(new CpuTime(domainName, cpuTime));
                domainName = null;
                cpuTime = null;
            }
        }

        return ret;
    }

}
