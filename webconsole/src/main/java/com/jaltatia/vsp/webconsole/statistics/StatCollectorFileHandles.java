package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Gather the number of open file handles.
 *
 * The process id is the parent of a bash started by the udom command executor,
 * and the number of entries in /proc/<pid>/fd is taken as the number of
 * open file handles.
 */
public class StatCollectorFileHandles implements StatCollector {

    private static Logger logger = LoggerHelper.getLogger(StatCollectorFileHandles.class);

    /**
     * -1 means the pid has not been found yet.
     */
    protected int pid = -1;
    
    public Map<String, StatValue> collectASample() {
        
        Map<String, StatValue> ret = new HashMap<String, StatValue>();
        
        // Look up the pid until it has been found once
        if (pid==-1) getPID();
        if (pid==-1) return ret;
        
        try {
            File fd = new File("/proc/" + pid + "/fd");
            // File.list returns null if the directory is missing or unreadable; the
            // NullPointerException is caught below and no value is stored.
            String[] l = fd.list();
            ret.put("udom/fileDescriptors", new StatValue(l.length));
        }
        catch (Exception ee) {
            logger.warn("Problem getting number of open file descriptors", ee);
        }

        return ret;
    }
    
    protected void getPID() {
        DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
        // $PPID is the parent of the bash started by the executor, and that parent's fd count is
        // what gets reported.
        CommandExecutorOutput o = e.runCommand(new String[]{"bash", "-c", "echo $PPID"});
        try {
            // On a parse failure pid stays -1, so the next sample tries again.
            pid = Integer.parseInt(o.getOutput().trim());
        } catch (Exception ex) {
            logger.error("Could not parse PID from " + o.getOutput().trim());
            logger.error("Using: " + e.getClass().getName());
        }
    }

}
