package com.jaltatia.vsp.common.vspworkflow.uifeeders;

import com.jaltatia.vsp.common.vspworkflow.Util;

import java.util.Locale;

/**
 * A POJO class for holding workflow-level progress for display on
 * a jsf jsp page.
 */
public class WorkflowProgressInfo {
    // percent complete of entire workflow. Default to 0
    private int percentComplete = 0;
    // remaining time estimate. Default 0
    private int remainingEstimateSeconds = 0;

    /**
     * No range check; the stored value is whatever the feeder computed.
     */
    public void setPercentComplete( int percentComplete ) {
        this.percentComplete = percentComplete;
    }
    public void setRemainingEstimateSeconds( int remainingEstimateSeconds ) {
        this.remainingEstimateSeconds = remainingEstimateSeconds;
    }

    public int getPercentComplete() { return percentComplete; }
    public int getRemainingEstimateSeconds() { return remainingEstimateSeconds; }
    /**
     * Formats the remaining seconds as hours, minutes and seconds for the given locale.
     */
    public String getRemainingEstimateSecondsFormatted( Locale locale ){
        return Util.getHHMMSSFormattedSeconds( remainingEstimateSeconds, locale );
    }
}
