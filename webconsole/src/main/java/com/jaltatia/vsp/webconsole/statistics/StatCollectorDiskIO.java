package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * This gathers disk throughput statistics from dom0.
 * <p>
 * Disk I/O.
 * "iostat -d sda" is the command being run.
 *
 * The -d gives just the I/O data without the CPU data, and sda is the first disk.
 * You get something like this:
 *  Device:            tps   kB_read/s   kB_wrtn/s   kB_read   kB_wrtn
 *  sda              45.15        55.62       600.49 8854695350  95570415579
 *  We get the last 2 fields.
 */
public class StatCollectorDiskIO implements StatCollector {

    private static Logger logger = LoggerHelper.getLogger(StatCollectorDiskIO.class);

    /**
     * Gather the dom0 stats.
     */
    public Map<String, StatValue> collectASample() {
        
        Map<String, StatValue> ret = new HashMap<String, StatValue>();
        
        // A failed iostat gives null, so the sample is returned empty.
        String out = runIOStatCommand();
        if (out != null) {
            parseIOStatOutput(out, ret);
        }
        
        return ret;
    }

    /**
     * Run iostat -d sda on dom0 over ssh.  If there is an error, we just log it.
     */
    protected String runIOStatCommand() {
        Dom0CommandExecutor e = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput o = e.runSshCommand("iostat -d sda");
        // Nonzero exit is logged with stderr and stdout, and null is returned.
        if (o.getExitValue() == 0) {
            return o.getOutput();
        }
        logger.error("Error: status=" + o.getExitValue() +
                " error=" + o.getError() +
                " output=" + o.getOutput());
        return null;
    }
    
    /**
     * When you run iostat -d sda you get something like this:
   Device:            tps   kB_read/s   kB_wrtn/s   kB_read   kB_wrtn
   sda              45.15        55.62       600.49 8854695350  95570415579
   We get the last 2 fields.
     */
    protected void parseIOStatOutput(String out, Map<String, StatValue> ret) {
        String[] lines = out.split("\n");
        for (String l : lines) {
            // Leading spaces are trimmed so the device name is field 0; a blank line still yields
            // one empty field.
            String[] flds = l.trim().split("\\s+");
            if (flds.length>=1) {
                String devname = flds[0];
                // Only the sda row is used; the header row starts with "Device:".
                if (devname.equals("sda")) {
                    // The last two columns (kB_read and kB_wrtn in the sample above) are
                    // cumulative totals, whatever the key names say.
                    String blksReadStr = flds[flds.length-2];
                    String blksWrtnStr = flds[flds.length-1];
                    // A non-numeric field throws NumberFormatException out of collectASample.
                    long blksRead = Long.parseLong(blksReadStr);
                    long blksWrtn = Long.parseLong(blksWrtnStr);
                    ret.put("Domain-0/sdaBlksRead", new StatValue(blksRead));
                    ret.put("Domain-0/sdaBlksWrtn", new StatValue(blksWrtn));
                }
            }
        }
    }

    
    

}
