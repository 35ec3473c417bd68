package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Space taken on the various logical volumes and the amount of free space in VGS.
 * <p>
 * Disk space taken.<br>
 *  "df" is run on dom0 (over ssh) and on udom.
 * Then we're looking for the %Use (e.g. 34%) and the Mounted on (e.g. /var)
 * fields, and set the percentage used for the variable whose logical volume
 * has that mount point.
 * <p>
 * Free space on the VG, from "vgs --units b" on dom0.
 */
public class StatCollectorDiskUsage implements StatCollector {

    private static Logger logger = LoggerHelper.getLogger(StatCollectorDiskUsage.class);
    // For convenience and speed, we subselect the right set of vars from all the stats at construction time.
    List<StatVariable> dom0Vars = new ArrayList<StatVariable>();
    List<StatVariable> udomVars = new ArrayList<StatVariable>();
    
    /**
     * Only LogicalVolume variables are kept. Rrd file "Domain-0" sends a variable to dom0; any
     * other rrd file sends it to udom.
     */
    public StatCollectorDiskUsage(Map<String, StatVariable> allStatistics) {
        // Figure out which ones run on dom0 and which ones run on udom
        for (StatVariable sv : allStatistics.values()) {
            if (sv.getInfo() instanceof LogicalVolume) {
                if (sv.getRrdFile().equals("Domain-0")) {
                    dom0Vars.add(sv);
                }
                else {
                    udomVars.add(sv);                    
                }
            }
        }
    }
    
    /**
     * Gather the dom0 and udom stats.
     */
    public Map<String, StatValue> collectASample() {
        
        Map<String, StatValue> ret = new HashMap<String, StatValue>();

        // dom0's df runs over ssh, udom's df runs locally; each fills only its own set of
        // variables.
        String dfOut = runDf(true);                                 // dom0
        if (dfOut != null)
            parseDfOut(true, ret, dom0Vars, dfOut);
        
        dfOut = runDf(false);                                       //udom
        if (dfOut != null)
            parseDfOut(false, ret, udomVars, dfOut);
        
        String vgsOut = runVgs();
        // runVgs returns the output even on a nonzero exit, so whatever vgs printed is still
        // parsed.
        parseVgsOut(vgsOut, ret);

        return ret;
    }

    /**
     * Run df on either dom0 or udom.  If there is an error, we just log it.
     */
    protected String runDf(boolean dom0) {
        CommandExecutorOutput o = null;
        if (dom0) {
            Dom0CommandExecutor e = Dom0CommandExecutorFactory.createDom0CommandExecutor();
            o = e.runSshCommand("df");
        }
        else {
            DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
            o = e.runCommand("df");
        }
        if (o.getExitValue() == 0) {
            return o.getOutput();
        }
        logger.error("Error: status=" + o.getExitValue() +
                " error=" + o.getError() +
                " output=" + o.getOutput());
        return null;
    }
    
    /**
     * Parse what you get from df.
     * Typical output (2 different disks showing here):<br>
Filesystem           1K-blocks      Used Available Use% Mounted on<br>
/dev/mapper/VolGroup00-LogVol00<br>
                       9584856   2770876   6349676  31% /<br>
/dev/sda1               101086     21667     73200  23% /boot<br>
     *
     * @param dom0     true if we have run df on dom0
     * @param ret      Put values in this map
     * @param vars     We need a particular set from this lot
     * @param dfOut    string output from df
     */
    protected void parseDfOut(boolean dom0, Map<String, StatValue> ret,
            List<StatVariable> vars, String dfOut) {
        String[] lines = dfOut.split("\n");
        for (String l : lines) {
            l = l.trim();
            // flds=8841872 5828944 2589288 70% /var
            String[] flds = l.split("\\s+");
            if (flds.length >= 2) {
                String volume = flds[flds.length - 1];
                String percentStr = flds[flds.length-2];
                StatVariable v = findVarForVolume(dom0, vars, volume);
                if (v != null) {
                    // Strips the trailing '%', e.g. "31%" becomes 31.
                    long percent = Long.parseLong(percentStr.substring(0, percentStr.length()-1));
                    ret.put(v.getKey(), new StatValue(percent));
                }
            }
        }
    }

    /**
     * Run vgs on dom0.  If there is an error, we just log it.
     */
    protected String runVgs() {
        Dom0CommandExecutor e = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput o = e.runSshCommand("vgs --units b");
        if (o.getExitValue() == 0) {
            return o.getOutput();
        }
        logger.warn("vgs returned " + o.getExitValue() + " error=" + o.getError());
        return o.getOutput();
    }
    
    /**
     * <pre>
  VG          #PV #LV #SN Attr   VSize      VFree
  VolGroup00    1   9   0 wz--n- 96929436160B     0B
The header line is skipped; for each following line the VG name is the first
field, and VSize and VFree are the last two fields, with the unit suffix removed.
     * @param out
     * @param ret
     */
    protected void parseVgsOut(String out, Map<String, StatValue> ret) {
        String[] lines = out.split("\n");
        int cnt=0;
        for (String l : lines) {
            // cnt skips only the first line, the vgs header.
            if (cnt>0) {
                String[] flds = l.trim().split("\\s+");
                String vgName = flds[0];
                String vSizeStr = flds[flds.length-2];
                String vFreeStr = flds[flds.length-1];
                
                // Strips the unit suffix from "--units b" output, e.g. "96929436160B" becomes
                // 96929436160 and "0B" becomes 0.
                long vSize = Long.parseLong(vSizeStr.substring(0, vSizeStr.length()-1));
                long vFree = Long.parseLong(vFreeStr.substring(0, vFreeStr.length()-1));

                // Only VolGroup00 is stored; other VGs are parsed but dropped.
                if (vgName.equals("VolGroup00")) {
                    ret.put("Domain-0/VolGroup00Size", new StatValue(vSize));
                    ret.put("Domain-0/VolGroup00Free", new StatValue(vFree));                	
                }
            }
            cnt++;
        }
        
        
    }

    private StatVariable findVarForVolume(boolean dom0, List<StatVariable> vars, String volume) {
        for (StatVariable v : vars) {
            // The cast holds because the constructor only collects variables whose info is a
            // LogicalVolume.
            LogicalVolume lv = (LogicalVolume) v.getInfo();
            // Exact string match on the mount point; the first matching variable wins.
            if (lv.getMountPoint().equals(volume)) return v;
        }
        return null;
    }
    
}
