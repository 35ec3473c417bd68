package com.jaltatia.vsp.webconsole.statistics;

import java.util.List;

/**
 * Holds what one CSV export needs: the output file, the variables and a time range in
 * milliseconds. The fields are package-visible and the list is stored as given, not copied.
 */
public class CsvRequest {
    String           csvFilename;
    List<StatVariable> vars;
    long             startTimeMs;           // start of range (mSecs)
    long             endTimeMs;             // end of range (mSecs)
    // Note that the startTime and endTime ultimately get rounded down to a
    // 60 sec boundary.
    // (because that's the bucket width in the rrd file.)
    // So if the duration would be less than 60 seconds no CSV data is produced.

    
    public CsvRequest(String csvFilename, List<StatVariable> vars, long startTimeMs, long endTimeMs) {
        super();
        this.csvFilename = csvFilename;
        this.vars = vars;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
    }
    
    public String getCsvFilename() {
        return csvFilename;
    }
    
    
    public List<StatVariable> getVars() {
        return vars;
    }
    
    
    public long getStartTimeMs() {
        return startTimeMs;
    }
    
    
    public long getEndTimeMs() {
        return endTimeMs;
    }
    
}
