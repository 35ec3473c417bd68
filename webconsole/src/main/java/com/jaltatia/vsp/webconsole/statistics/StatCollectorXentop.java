/*
 * Runs xentop on Domain-0 over ssh in batch mode for a single iteration. Its per-domain lines
 * become network transmit and receive values keyed <vmName>/netTxBytesPerSec and
 * <vmName>/netRxBytesPerSec. runXentop returns the raw output, or null on a non-zero exit, and a
 * null produces an empty sample rather than a parse attempt.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

import java.util.HashMap;
import java.util.Map;

public class StatCollectorXentop implements StatCollector {

    private static Logger logger = LoggerHelper.getLogger(StatCollectorXentop.class);

    @Override
    public Map<String, StatValue> collectASample() {

        logger.error("StatCollectorXentop called!!! This can cause Xen to freeze!!!!");

        String xentopOutput = runXentop();

        if (xentopOutput == null) {
            // the error has already been logged
            return new HashMap<String, StatValue>();
        }

        return parseXentopOutput(xentopOutput);
    }

    /**
     * Run xentop command
     * @return output of xentop, or null on error
     */
    protected String runXentop() {
        Dom0CommandExecutor e = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput o = e.runSshCommand("xentop -b -i1 -d1");

        if (o.getExitValue() == 0) {
            return o.getOutput();
        } else {
            logger.error("Error: status=" + o.getExitValue() + " error=" + o.getError() + " output=" + o.getOutput());
            return null;
        }
    }

    /**
     * Parse xentop output into a map of stats
     * @param xentopOutput
     * @return map of VmName/variable -> value
     */
    protected Map<String, StatValue> parseXentopOutput(String xentopOutput) {
        Map<String, StatValue> ret = new HashMap<String, StatValue>();

        String lines[] = xentopOutput.split("\\n");

        // The first four lines are treated as a header and skipped; output of four or fewer lines
        // is logged and yields an empty map.
        int start = 4;
        if (start >= lines.length) {
            logger.error("Unexpected output from Xentop (1):\n" + xentopOutput);
        } else {
            for(int i=start; i < lines.length; i++) {
                String flds[] = lines[i].trim().split("\\s+");

                // Lines with fewer than 16 fields are logged and skipped without ending the loop.
                // For a 19-field line, transmit is read from flds[12] and receive from flds[13].
                if (flds.length < 16) {
                    logger.error("Unexpected output from Xentop (2):\n" + xentopOutput);
                } else {
                    // one line per domain; net tx/rx (in k) are the 7th and 6th fields from the end
                    String vmName = flds[0];
                    putStat(ret, vmName, "netTxBytesPerSec", flds[flds.length-7], 1024);
                    putStat(ret, vmName, "netRxBytesPerSec", flds[flds.length-6], 1024);
                }
            }
        }

        return ret;
    }

    /**
     * Parses valueStr as a whole number and scales it by multiplier, so "35" with 1024 gives
     * 35840. A value that does not parse is logged, and only that key is left out of the map.
     */
    private void putStat(Map<String, StatValue> vmap, String vmName, String varName, String valueStr, int multiplier) {
        long value = 0;

        try {
            value = Long.parseLong(valueStr) * multiplier;
        } catch(Exception ex) {
            logger.error("Error parsing " + vmName + "/" + varName + " value=" + valueStr);
            return;
        }

        String key = vmName + "/" + varName;
        vmap.put(key, new StatValue(value));
    }
}
