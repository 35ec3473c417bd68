package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs rrdtool fetch on each RRD file and joins the rows side by side into CSV. cf and resolution
 * are instance state changed by createCsvFile, so RRDImpl creates a new instance for each request.
 */
public class RRDImplCsv {
    private static Logger logger = LoggerHelper.getLogger(RRDImplCsv.class);
    /**
     * Milliseconds in a day. 86,400,000 fits in an int.
     */
    private static final int DAY = 24 * 60 * 60 * 1000;
    private CommandRunner commandRunner;
    private RRDFileLocator rrdFileLocator;

    private String cf = "LAST";
    private String resolution = "-r60";

    public RRDImplCsv(CommandRunner commandRunner, RRDFileLocator rrdFileLocator) {
        this.commandRunner = commandRunner;
        this.rrdFileLocator = rrdFileLocator;
    }

    // This command:
    // rrdtool fetch /vspdata/perf/sda2.rrd MAX -r 60 -s 0 -e now
    // returns output like this:
    // ds1 ds2
    // 0: 0.0000000000e+00 3.0791977600e+08
    // 60: 0.0000000000e+00 3.0849105920e+08
    // 120: 0.0000000000e+00 3.1012147200e+08
    //
    public void createCsvFile(CsvRequest spec) {
        logger.info("createCsvFile " + spec.csvFilename +" start=" + spec.getStartTimeMs()+ " end="+ spec.getEndTimeMs());
        // Must run before the first fetch, because it picks cf and resolution from the range.
        determineResolution(spec.getStartTimeMs(), spec.getEndTimeMs());
        
        // The first section overwrites the file. Any MAX section is appended after it with its own
        // header.
        createCsvFile(spec, false);
        
        if (!cf.equals("LAST")) {
            // If cf is LAST then we are showing the raw 1 min samples.  There is no point showing MAX when showing
            // that data (there would be no difference between the values of the AVERAGE and the MAX) so
            // only otherwise append a MAX section to the same file.
            cf = "MAX";
            // The header is built from cf, so this section's columns read "Max".
            createCsvFile(spec, true);
        }
    }

    // Fetch the chosen vars from each rrd file and write them as one CSV section.
    private void createCsvFile(CsvRequest spec, boolean showMax) {

        // The TreeMap keeps RRD files in name order. Fetch, header and stitching all walk this
        // same order, so the columns line up.
        Map<String, List<StatVariable>> rrdFileToVarMap = createRrdFileToVarMap(spec);
        for (String rrdfile : rrdFileToVarMap.keySet()) {
            StringBuffer sb = new StringBuffer();
            for (StatVariable sv : rrdFileToVarMap.get(rrdfile)) {
                sb.append(sv.getName() + " ");
            }
            logger.info("from " + rrdfile + " include " + sb.toString());
        }
        Map<String, List<String>> fetchOutputs = runFetchOnEachRrd(rrdFileToVarMap, spec.getStartTimeMs(), spec
                .getEndTimeMs());
        if (logger.isFineEnabled()) {
            for (String rrdfile : rrdFileToVarMap.keySet()) {
                logger.fine(getFirstFewLines("First few lines from " + rrdfile, fetchOutputs.get(rrdfile)));
            }
        }

        String header = createHeader(rrdFileToVarMap);
        if (logger.isFineEnabled()) {
            logger.fine("header=" + header);
        }

        List<String> csv = stichTogether(rrdFileToVarMap, fetchOutputs);
        if (logger.isFineEnabled()) {
            logger.fine(getFirstFewLines("First few lines from CSV", csv));
        }

        writeFile(spec.getCsvFilename(), header, csv, showMax);
    }

    private String getFirstFewLines(String description, String out) {
        return getFirstFewLines(description, out.split("\n"));
    }

    private String getFirstFewLines(String description, List<String> lines) {
        return getFirstFewLines(description, lines.toArray(new String[0]));
    }

    /**
     * Shows at most three lines, then "(more)" if there were others.
     */
    private String getFirstFewLines(String description, String[] lines) {
        StringBuffer sb = new StringBuffer(description + ":");
        int nlines = 3;
        if (nlines > lines.length) {
            nlines = lines.length;
        }
        for (int i = 0; i < nlines; i++) {
            sb.append("\n   " + lines[i]);
        }
        if (lines.length > nlines) {
            sb.append("\n   (more)");
        }
        return sb.toString();
    }

    /**
     * Variables with no RRD file, or null variables, are skipped. Within one file, variables keep
     * their request order.
     */
    protected Map<String, List<StatVariable>> createRrdFileToVarMap(CsvRequest spec) {
        Map<String, List<StatVariable>> rrdFileToVarMap = new TreeMap<String, List<StatVariable>>();
        for (StatVariable v : spec.getVars()) {
            if (v != null && v.getRrdFile() != null) {
                if (!rrdFileToVarMap.containsKey(v.getRrdFile())) {
                    List<StatVariable> vars = new ArrayList<StatVariable>();
                    vars.add(v);
                    rrdFileToVarMap.put(v.getRrdFile(), vars);
                } else {
                    rrdFileToVarMap.get(v.getRrdFile()).add(v);
                }
            }
        }
        return rrdFileToVarMap;
    }

    protected Map<String, List<String>> runFetchOnEachRrd(Map<String, List<StatVariable>> rrdFileToVarMap,
            long startTimeMs, long endTimeMs) {
        Map<String, List<String>> fetchOutputs = new TreeMap<String, List<String>>();
        
        // include the timestamp only in the first rrdfile (that way we don't get confused if the number of records
        // in each file is different)
        boolean includeTime = true;
        for (String rrdFile : rrdFileToVarMap.keySet()) {
            List<StatVariable> vars = rrdFileToVarMap.get(rrdFile);
            // fetch the data for a given rrd file, then keep only the columns of the vars we're interested in.
            String[] cmd = formFetchCommand(startTimeMs, endTimeMs, rrdFile);
            if (cmd != null) {
                // A failed fetch comes back as an empty string, and filterVars then yields no rows
                // for that file.
                String fetchOut = commandRunner.runCommand(cmd);
                if (logger.isFineEnabled()) {
                    logger.fine(getFirstFewLines("Start of " + rrdFile + " fetch output:", fetchOut));
                }
                // Remove the header row and remove all but the chosen vars.
                fetchOutputs.put(rrdFile, filterVars(fetchOut, vars, includeTime));
            }
            // Cleared after the first file, so only the leftmost section carries the time column.
            includeTime = false;
        }
        return fetchOutputs;
    }

    /**
     * Column titles get a prefix from cf: "Avg. " or "Max ", and none for LAST.
     */
    protected String createHeader(Map<String, List<StatVariable>> rrdFileToVarMap) {
        StringBuffer header = new StringBuffer();
        header.append("Time, ");
        String cfStr = "";
        if (cf.equals("AVERAGE")) {
            cfStr = "Avg. ";
        }
        else if (cf.equals("MAX")) {
            cfStr = "Max ";
        }
        for (String rrdFile : rrdFileToVarMap.keySet()) {
            for (StatVariable v : rrdFileToVarMap.get(rrdFile)) {
                header.append(cfStr+v.getLabel() + " (" + v.getUnits() + ")" + ", ");
            }
        }
        // Drops the trailing ", ". With no variables this leaves just "Time".
        header.delete(header.length() - 2, header.length());
        return header.toString();
    }

    protected void writeFile(String filename, String header, List<String> csv, boolean append) {
        BufferedWriter bw = null;
        try {
            // append=false truncates any existing file; true adds this section after it.
            bw = new BufferedWriter(new FileWriter(filename, append));
            bw.write(header + "\n");
            for (String s : csv) {
                bw.write(s + "\n");
            }
        }
        catch (IOException e) {
            logger.error("Error writing to " + filename, e);
        }
        finally {
            if (bw != null) {
                try {
                    bw.close();
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Only ever changes the defaults (LAST, 60 s). A start more than a day plus 10 s ago switches
     * to AVERAGE at 1 h, or at 4 h if the range is over 7 days. The age check uses the unrounded
     * start.
     */
    private void determineResolution(long startMs, long endMs) {
		// We round the start and end of the interval down to the nearest minute so that all vars will be sampled
		// together each minute.
		long start = roundToMinBoundary(startMs) / 1000; // round down to nearest min secs
        long end = roundToMinBoundary(endMs) / 1000;
        
		long duration = end - start; 
		// A range under a minute keeps the defaults, and the fetch still runs.
		if (duration < 60) {
            // If duration was less that one min we would get an error from rrdtool 
            logger.error("duration too short " + duration + "seconds");
            return;
        }
        long now = System.currentTimeMillis();
        // The 10 s slack lets a "last 24 h" request built a few seconds ago still use the 1-minute
        // archive, which holds 1442 rows.
        if (now - startMs > DAY+10000) {
            // The duration requested goes back further that the 1min samples will be retained for, 
            // use the aggregates.
            cf = "AVERAGE";
            // 7 days is 604,800 s, about what the 170 hourly rows hold.
            if (duration > 7*24*60*60) {
                // samples already aggregated into 4 hr blocks so use 4 hrs intervals
                resolution = "-r" + 4*60*60;
            }
            else {
                // use the 1hr samples.
                cf = "AVERAGE";
                resolution = "-r" + 3600;    
            }
        }
    }
    
    // This command:
    // rrdtool fetch /vspdata/perf/sda2.rrd MAX -r 60 -s 0 -e now
    // returns output like this:
    // ds1 ds2
    // 0: 0.0000000000e+00 3.0791977600e+08
    // 60: 0.0000000000e+00 3.0849105920e+08
    // 120: 0.0000000000e+00 3.1012147200e+08
    //
    protected String[] formFetchCommand(long startMs, long endMs, String rrdFile) {
		// Floored to whole minutes, e.g. 90,500 ms becomes 60,000 ms and then "-s60".
		long start = roundToMinBoundary(startMs) / 1000; // round down to nearest min secs
		long end = roundToMinBoundary(endMs) / 1000; // round down to nearest min secs
        List<String> cmd = new ArrayList<String>();
        cmd.add("rrdtool");
        cmd.add("fetch");
        cmd.add(rrdFileLocator.fullRrdPath(rrdFile));

        // consolidation function
        cmd.add(cf);
        cmd.add(resolution);     // resolution in secs
        cmd.add("-s" + start);             // starttime
        cmd.add("-e" + end);               // endtime

        StringBuffer sb = new StringBuffer();
        for (String s : cmd) {
            sb.append(s + " ");
        }
        if (logger.isFineEnabled()) {
            logger.fine("fetch cmd: " + sb.toString());
        }
        return cmd.toArray(new String[0]);
    }

    /**
     * Floors to a minute: 125,000 ms becomes 2 minutes, then 120,000 ms. Negative input rounds
     * toward zero.
     */
    private long roundToMinBoundary(long ms) {
        long roundedSecs = ms / (1000 * 60);
        return roundedSecs * 60 * 1000;
    }

    /*
     * Skip the column names line and the line after it, select just the columns that we're interested in and
     * convert "1336722000: 2.12e+00" to "yyyy-MM-dd HH:mm, <formatted value>"
     */
    protected List<String> filterVars(String fetchOut, List<StatVariable> vars, boolean includeTime) {
        List<String> ret = new ArrayList<String>();
        String[] lines = fetchOut.split("\n");
        // Column positions come from the names line. The blank line after it is skipped by the cnt
        // > 1 test.
        Map<String, Integer> cols = getCols(lines[0], vars);

        int cnt = 0;
        for (String l : lines) {
            StringBuffer sb = new StringBuffer();
            if (cnt > 1) {
                String[] flds = l.trim().split("\\s+");
                if (includeTime) {
                    // The first field looks like "1336722000:", so the colon is cut off. The date
                    // is formatted in the JVM's default time zone.
                    long time = Long.parseLong(flds[0].substring(0, flds[0].length() - 1));
                    Date date = new Date(time * 1000);
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    sb.append(df.format(date) + ", ");
                }
                for (StatVariable v : vars) {
                    Integer col = cols.get(v.getName());
                    // A variable missing from the names line is only warned about, so that row has
                    // fewer columns than the header.
                    if (col != null && col >= 0 && col < flds.length) {
                        // values not starting with a digit (eg nan) are left blank
                        String value = flds[col];

                        // Only values starting with a digit are formatted, so nan and negative
                        // values both come out blank.
                        if (value.length() > 0 && value.charAt(0) >= '0' && value.charAt(0) <= '9') {
                            try {
                                double dv = Double.parseDouble(flds[col]);
                                StringBuilder sbldr = new StringBuilder();
                                Formatter f = new Formatter(sbldr);
                                String varFormat = v.getFormat();
                                f.format(varFormat, dv);
                                sb.append(sbldr.toString() + ", ");
                            }
                            catch (Exception ex) {
                                logger.warn("Unexpected value: " + flds[col] + " fmt="+ v.getFormat(),ex);
                                sb.append(flds[col] + ", ");
                            }
                        }
                        else {
                            sb.append(" , ");
                        }
                    }
                    else {
                        logger.warn("Could not find column " + v.getName());
                    }
                }
                ret.add(sb.length() >= 2 ? sb.substring(0, sb.length() - 2) : sb.toString());
            }
            cnt++;
        }
        return ret;
    }

    private Map<String, Integer> getCols(String line, List<StatVariable> colNames) {
        logger.fine("getCols: " + line);
        Map<String, Integer> ret = new TreeMap<String, Integer>();
        String[] flds = line.trim().split("\\s+");
        int i = 0;
        for (String s : flds) {
            for (StatVariable v : colNames) {
                if (s.equals(v.getName())) {
                    // Adds 1 because the names line has no time column but data rows start with
                    // one. E.g. names "ds1 ds2" map ds2 to 2, matching "60: a b".
                    ret.put(s, i + 1); // skip time column in output
                    break;
                }
            }
            i++;
        }
        return ret;
    }

    /**
     * The row count comes from the first file; rows missing from other files are left blank.
     * Row i of each file is joined in map order.
     */
    protected List<String> stichTogether(Map<String, List<StatVariable>> rrdFiles, Map<String, List<String>> out) {
        List<String> ret = new ArrayList<String>();
        int numLines = 0;
        String[] rrdFileNames = rrdFiles.keySet().toArray(new String[0]);
        if (rrdFileNames.length > 0) {
            String firstRrdFilename = rrdFileNames[0];
            numLines = out.get(firstRrdFilename).size();
        }
        for (int i = 0; i < numLines; i++) {
            StringBuffer sb = new StringBuffer();
            for (String rrdFile : rrdFileNames) {
                List<String> lines = out.get(rrdFile);
                if (lines != null && i < lines.size()) {
                    sb.append(lines.get(i) + ", ");
                } else {
                    // one blank per variable, so the later files' columns stay under their headers
                    for (int j = 0; j < rrdFiles.get(rrdFile).size(); j++) {
                        sb.append(" , ");
                    }
                }
            }
            ret.add(sb.toString().substring(0, sb.length() - 2));
        }
        return ret;
    }

} // end class
