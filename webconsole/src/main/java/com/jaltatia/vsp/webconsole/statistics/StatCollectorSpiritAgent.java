package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports heap and permanent-generation usage of the SAL spirit agent's JVM, keyed under "udom/".
 *
 * The agent's process is looked up with pgrep and its JVM is read with jstat: -gc gives the used
 * sizes, -gccapacity the maximum sizes, both in KB. On a JVM without a permanent generation the
 * metaspace sizes are reported instead. Nothing is reported while the agent is not running.
 */
public class StatCollectorSpiritAgent implements StatCollector {

    private static Logger logger = LoggerHelper.getLogger(StatCollectorSpiritAgent.class);

    /**
     * Matched against the full command line of the agent's process.
     */
    private static final String AGENT_PROCESS_PATTERN = "spiritAgent";

    /**
     * Collect one sample, returning a map of variable -> value
     * @return map of variables -> values
     */
    @Override
    public Map<String, StatValue> collectASample() {
        Map<String, StatValue> ret = new HashMap<String, StatValue>();

        String pid = getAgentPid();
        if (pid == null) {
            return ret;
        }

        Map<String, String> used = runJstat("-gc", pid);
        Map<String, String> capacity = runJstat("-gccapacity", pid);
        if (used == null || capacity == null) {
            return ret;
        }

        try {
            // heap: the survivor, eden and old spaces
            ret.put(makeKey(StatisticsConstants.SPIRIT_USED_MEM_BYTES),
                    new StatValue(sumKBToBytes(used, new String[] {"S0U", "S1U", "EU", "OU"})));
            ret.put(makeKey(StatisticsConstants.SPIRIT_AVAIL_MEM_BYTES),
                    new StatValue(sumKBToBytes(capacity, new String[] {"NGCMX", "OGCMX"})));

            String permUsed = used.containsKey("PU") ? "PU" : "MU";
            String permMax = capacity.containsKey("PGCMX") ? "PGCMX" : "MCMX";
            ret.put(makeKey(StatisticsConstants.SPIRIT_PERM_GEN_USED_BYTES),
                    new StatValue(sumKBToBytes(used, new String[] {permUsed})));
            ret.put(makeKey(StatisticsConstants.SPIRIT_PERM_GEN_AVAIL_BYTES),
                    new StatValue(sumKBToBytes(capacity, new String[] {permMax})));
        } catch (Exception e) {
            logger.warn("Problem reading the spirit agent's memory from jstat", e);
            ret.clear();
        }

        return ret;
    }

    /**
     * @return the process id of the oldest process running the agent, or null if none runs
     */
    protected String getAgentPid() {
        DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
        CommandExecutorOutput o = e.runCommand(new String[] {"pgrep", "-o", "-f", AGENT_PROCESS_PATTERN});

        // pgrep exits with 1 when no process matches
        if (o.getExitValue() == 0 && o.getOutput() != null && o.getOutput().trim().length() > 0) {
            return o.getOutput().trim();
        }
        if (logger.isFineEnabled()) {
            logger.fine("Spirit agent not running: status=" + o.getExitValue() + " error=" + o.getError());
        }
        return null;
    }

    /**
     * Runs jstat with the given option on the process and returns its columns.
     * @return map of column name -> value, or null on error
     */
    protected Map<String, String> runJstat(String option, String pid) {
        DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
        CommandExecutorOutput o = e.runCommand(new String[] {"sudo", "jstat", option, pid});

        if (o.getExitValue() != 0 || o.getOutput() == null) {
            logger.error("Error: cmd='jstat " + option + " " + pid + "' status=" + o.getExitValue() + " error=" + o.getError() + " output=" + o.getOutput());
            return null;
        }
        return parseJstat(o.getOutput());
    }

    /**
     * Parse jstat output: a line of column names followed by a line of values.
     * @param out
     * @return map of column name -> value, or null if the output has not these two lines
     */
    protected Map<String, String> parseJstat(String out) {
        String[] lines = out.trim().split("\n");
        if (lines.length < 2) {
            logger.error("Unexpected jstat output: " + out);
            return null;
        }
        String[] names = lines[0].trim().split("\\s+");
        String[] values = lines[1].trim().split("\\s+");

        Map<String, String> columns = new HashMap<String, String>();
        for (int i = 0; i < names.length && i < values.length; i++) {
            columns.put(names[i], values[i]);
        }
        return columns;
    }

    private long sumKBToBytes(Map<String, String> columns, String[] names) {
        double kb = 0;
        for (String name : names) {
            kb += Double.parseDouble(columns.get(name));
        }
        return (long) (kb * 1024);
    }

    private String makeKey(String vname) {
        return "udom/" + vname;
    }
}
