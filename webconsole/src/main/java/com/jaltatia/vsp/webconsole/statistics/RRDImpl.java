package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RRDImpl implements RRD ,RRDFileLocator {

    private static Logger           logger  = LoggerHelper.getLogger(RRDImpl.class);     

    public static String RRD_DIR = "/vspdata/perf/";
    /**
     * The version is part of every file name, so files written under another version are neither
     * read nor overwritten.
     */
    private String version = "";
    
    private CommandRunner commandRunner;

    public RRDImpl(CommandRunner commandRunner, String version) {
        this.commandRunner = commandRunner;
        this.version = version;
    }

    // Does the file hold past stats in and RRD format?
    @Override
    public boolean rrdFileExists(String rrdFile) {
        File f = new File(fullRrdPath(rrdFile));
        return f.exists();
    }

    // Create a new RRD file with the given name. Data source in the file is taken
    // from the given StatVariables.
    @Override
    public void createRrd(String rrdFile, List<StatVariable> vars) {
        logger.info("createRrd: " + rrdFile + " " + vars);
        String[] cmd = formCreateCommand(rrdFile, vars);
        // The runner's result is ignored, so a failed create shows up only in the runner's warning
        // log.
        commandRunner.runCommand(cmd);
    }

    @Override
    public void deleteRrd(String rrdFile) {
        logger.info("deleteRrd: " + rrdFile);
        File f = new File(fullRrdPath(rrdFile));
        if (f.exists()) {
            f.delete();
        }
    }

    // Insert values into the given RRD file
    @Override
    public void store(long collectionTime, String rrdFile, String[] values) {
        String[] cmd = formUpdateCommand(collectionTime, rrdFile, values);
        commandRunner.runCommand(cmd);
    }

    /*
     * Create a graph of the given collections over the given time range.
     */
    @Override
    public void createGraph(GraphRequest spec) {
        logger.fine("createGraph: " + spec);
        new RRDImplGraph(commandRunner, this).createGraph(spec);
    }

    // Create a CSV file of the given RRD stats
    @Override
    public void createCsvFile(CsvRequest spec) {
        logger.info("createCsv: " + spec);
        new RRDImplCsv(commandRunner, this).createCsvFile(spec);
    }

    protected String[] formCreateCommand(String rrdFile, List<StatVariable> vars) {
        List<String> cmd = new ArrayList<String>();
        cmd.add("rrdtool");
        cmd.add("create");
        cmd.add(fullRrdPath(rrdFile));      // dbFilename
        cmd.add("--start");             // starttime
        cmd.add("0");                   // epoch
        	// A 60 s step is the bucket width. The CSV code floors its times to whole minutes to
        	// match it.
        	cmd.add("--step");
        	cmd.add("60");                  // base interval
        	
        	// Heartbeat is 2 times the step
        	int hbSecs = 120;
    		// With a 120 s heartbeat, one missed minute is bridged, but a gap over 120 s between
    		// updates leaves unknowns. The order of the DS entries fixes the order of values in
    		// every update.
    		for (StatVariable var:vars) {
                // DS:<name>:<type>:<heartbeat>:<min>:<max>
                // hb- Heartbeat interval. If no data arrives within the heartbeat (in seconds), RRD fills in the
                // time slot with "unknowns".
                // min and max are left unknown (U).
                cmd.add("DS:"+var.getName()+":"+var.getType() +":" + hbSecs + ":U:U");
    		}
  	    	// rra definitions
    	    // Last value of every 1 min step for ~24 hours (1442 rows)
    	    cmd.add("RRA:LAST:0.5:1:1442");
    	    	
    	    // Average and max over 1 hr (60 steps) for ~7 days (170 rows)
    	    cmd.add("RRA:AVERAGE:0.5:60:170");
    	    cmd.add("RRA:MAX:0.5:60:170");
    	    		
    	    // Average and max over 4 hrs (240 steps) for ~720 days (4322 rows)
    	    cmd.add("RRA:AVERAGE:0.5:240:4322");
    	    cmd.add("RRA:MAX:0.5:240:4322");
        return cmd.toArray(new String[0]);
    }

    /**
     * Builds "rrdtool update <path> <secs>:<v1>:...:<vn>". Values must follow the DS order from
     * createRrd. A null or negative value (a DomainBean's -1 for network counters it was never
     * given) becomes U, rrdtool's unknown: today's rrdtool refuses the empty field and the negative
     * counter. At least one value is required, because an empty array throws. E.g. 1336722000123
     * ms with {"5", null, "7"} gives "1336722000:5:U:7".
     */
    protected String[] formUpdateCommand(long collectionTimeMs, String rrdFileName, String[] values) {
        List<String> cmd = new ArrayList<String>();
        cmd.add("rrdtool");
        cmd.add("update");
        
        cmd.add(fullRrdPath(rrdFileName));

        // <time in secs>:<value1>:<value2>... with missing values unknown
        String data = "";
        // Milliseconds are truncated to whole seconds.
        data = (collectionTimeMs/1000)+":";
        for (int i = 0; i < values.length-1; i++) {
            if (values[i] != null && !values[i].startsWith("-")) {
                data += values[i];
            }
            else {
                data += "U";
            }
            data += ":";
        }
        String lastValue = values[values.length-1];
        if (lastValue != null && !lastValue.startsWith("-")) {
            data += lastValue;
        }
        else {
            data += "U";
        }
        cmd.add(data);
        
        return cmd.toArray(new String[0]);
    }

    @Override
    public long getLastCollectionTime(String rrdFile) {
        File dom0RRDFile = new File(RRDImpl.RRD_DIR + rrdFile + "-" + version+ ".rrd");
        if (dom0RRDFile.exists()) {
            
            DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
            CommandExecutorOutput o = e.runCommand("rrdtool last "+fullRrdPath(rrdFile));
            // rrdtool prints seconds, which are converted to ms. A non-zero exit or unparsable
            // output returns 0, the same as no collection yet.
            if (o.getExitValue() == 0) {
                try {
                    // ms
                    return Long.parseLong(o.getOutput().trim())*1000;    
                }
                catch (Exception ex) {
                    logger.warn("Coudln't get time of last sample for " + rrdFile, ex);
                }
            }
        }
        return 0;
    }

    @Override
    public String fullRrdPath(String rrdFile) {
        return RRD_DIR + rrdFile + "-" + version + ".rrd";
    }

}
