package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GraphRequest {
    
    private static Logger logger = LoggerHelper.getLogger(GraphRequest.class);

    private String pngFilename;
    private List<StatVariable> vars;
    private long startTimeMs;           // start of graph (mSecs)
    private long endTimeMs;             // end of graph (mSecs)
    private int height = 100;
    private int width = 400;
    private String title = "A graph with no title";
    private boolean useDomainAsLabel = false;
    private boolean showMax = true;
    private boolean showMaxSet = false;

    /**
     * The list is copied with null entries dropped, so later changes to the caller's list don't
     * reach the graph. The label choice is made once here, and setVars does not redo it.
     */
    public GraphRequest(String pngFilename, List<StatVariable> vars, long startTime, long endTime) {
        this.pngFilename = pngFilename;
        this.vars = new ArrayList<StatVariable>();
        for (StatVariable sv:vars) {
            if (sv != null) {
                this.vars.add(sv);
            }
        }
        this.startTimeMs = startTime;
        this.endTimeMs = endTime;
        determineWhatToUseAsLabel();
    }

    /**
     * Sets useDomainAsLabel only when no two variables share an RRD file, and never clears it. An
     * empty list counts as one variable per file.
     */
    private void determineWhatToUseAsLabel() {
        // The label indicates the specific variable being graphed.
        // If we have multiple variables from the same RRD file then we need to include the variable name in the
        // label.  But in the case where we have just one graphed from each RRD file then we can just use the RRD
        // filename.
        boolean foundMoreThanOneVarInAnRrd = false; 
        Set<String> seenRrds = new HashSet<String>();
        for (StatVariable sv: vars) {
            if (seenRrds.contains(sv.getRrdFile())) {
                foundMoreThanOneVarInAnRrd = true;
            }
            seenRrds.add(sv.getRrdFile());
        }
        if (!foundMoreThanOneVarInAnRrd) {
            logger.fine("Only one variable from each RRD, so use will RRD name as label");
            useDomainAsLabel = true;
        }
        
    }

    public String getPngFilename() {
        return pngFilename;
    }

    public void setPngFilename(String pngFilename) {
        this.pngFilename = pngFilename;
    }

    public List<StatVariable> getVars() {
        return vars;
    }

    public void setVars(List<StatVariable> vars) {
        this.vars = vars;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public void setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    public long getEndTimeMs() {
        return endTimeMs;
    }

    public void setEndTimeMs(long endTimeMs) {
        this.endTimeMs = endTimeMs;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Units, base and upper limit are all taken from the first variable only.
     */
    public String getUnits() {
        if (vars.size() > 0) {
            StatVariable sv = vars.get(0);
            return sv.getUnits();
        }
        return "N/A";
    }

    // For graphs whose units are in "Bytes", the graph should be scaled by multiples of 
    // 1024 rather than 1000.  
    public String getBase() {
        if (vars.size() > 0) {
            StatVariable sv = vars.get(0);
            if ("Bytes".equals(sv.getUnits()) ||
                "Bytes/Second".equals(sv.getUnits())) {
                return "1024";
            }
        }
        // null means no base is given for non-byte units or an empty list.
        return null;
    }

    public boolean isUseDomainAsLabel() {
        return useDomainAsLabel;
    }

    public void setUseDomainAsLabel(boolean useDomainAsLabel) {
        this.useDomainAsLabel = useDomainAsLabel;
    }

    public long getUpperLimit() {
        if (vars.size() > 0) {
            StatVariable sv = vars.get(0);
            return sv.getUpperLimit();
        }
        // -1 when there are no variables.
        return -1;
    }

    // If not explicitly set then show max if we are showing 4 or
    // less channels.
    public boolean isShowMax() {
        // Until setShowMax is called, the result follows the current variable count: 4 variables
        // show max, 5 do not.
        if (!showMaxSet) {
            return vars.size() <= 4;
        }
        return showMax;
    }

    public void setShowMax(boolean showMax) {
        this.showMax = showMax;
        this.showMaxSet = true;
    }

}
