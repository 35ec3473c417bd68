/*
 * Reports the virtual memory size of the process whose id is held in the inherited pid field. It
 * runs ps locally and stores the result in bytes under udom/virtualMemory. The constructor calls
 * getPID() from StatCollectorFileHandles before any sample is taken, and each sample starts one ps
 * command.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.util.HashMap;
import java.util.Map;

public class StatCollectorProcessMemory extends StatCollectorFileHandles {

    private static Logger logger = LoggerHelper.getLogger(StatCollectorProcessMemory.class);

    public StatCollectorProcessMemory() {
        super.getPID();
    }

    @Override
    public Map<String, StatValue> collectASample() {
        Map<String, StatValue> ret = new HashMap<String, StatValue>();

        // get virtual memory for our process
        long vsize = getProcessVirtualMemory();
        ret.put("udom/virtualMemory", new StatValue(vsize));

        return ret;
    }

    /**
     * Returns the virtual memory size of the java process, in bytes
     *
     * @return virtual memory size in bytes, or 0 on error
     */
    private long getProcessVirtualMemory() {
        DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();

        String cmd = "ps -p " + pid + " -o vsize --no-headers";
        CommandExecutorOutput o = e.runCommand(cmd);

        if (o.getExitValue() == 0) {
            // ps reports vsize in KiB, so output such as "123456" becomes 126418944 bytes; a
            // failed command gives 0, which is still stored in the sample.
            return Long.parseLong(o.getOutput().trim()) * 1024;
        } else {
            logger.error("Error: cmd='" + cmd + "' status=" + o.getExitValue() + " error=" + o.getError() + " output=" + o.getOutput());
            return 0;
        }
    }

}
