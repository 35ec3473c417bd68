/*
 * Simulates progress for a long-running step on its own thread by raising the listener's percent
 * complete by a fixed step after each sleep. The step size comes from the estimated time in
 * seconds and a sleep interval read from the server's cache expiration setting. The loop stops
 * when kill sets the finished flag, or when progress would reach 100 and the object is not
 * infinite. An infinite one stays below 100 and keeps sleeping until it is killed.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.ProgressListener;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.util.KillableCommand;

import java.io.Serializable;

public class FakeTaskProgress extends Thread implements Serializable, KillableCommand
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerHelper.getLogger(FakeTaskProgress.class);
    
    public ProgressListener progressReporter;
    /**
     * Volatile because kill is called from another thread while run polls the flag after each
     * sleep; a kill can take up to one refresh interval to take effect.
     */
    public volatile boolean finished = false;
    public int estimatedTime;
    /**
     * When true, progress never reaches 100 on its own and the thread runs until kill is called.
     */
    boolean infinite = false;
    
    public int refreshInterval = 4000;
    
    public FakeTaskProgress(
            ProgressListener progressReporter, 
            int estimatedTime,
            boolean infinite) {
        this.progressReporter = progressReporter;
        this.estimatedTime = estimatedTime;
        this.infinite = infinite;

        String refresh = AppRuntime.getInstance()
                .getServerConfig().getCacheExpirationInterval();
            
        // Replaces the 4000 default; a non-numeric setting makes the constructor throw
        // NumberFormatException, and a zero value makes run divide by zero.
        this.refreshInterval = Integer.parseInt(refresh);
    }
    
    @Override
    public void run() {

        if(progressReporter==null) {
            return;
        }

        // Compute how many progress updates there will be, plus one extra update
        int noOfUpdates = ((estimatedTime * 1000)/refreshInterval) + 1; 
        // Example: estimatedTime 60 and refreshInterval 4000 give 60000/4000+1 = 16 updates and a
        // step of 100/16 = 6 percent; with more than 100 updates the step would be 0, so it is
        // raised to 1.
        int percIncrementStep = 100 / noOfUpdates;
        if(percIncrementStep < 1) percIncrementStep = 1;

        logger.info("Setting up a fake progress object with refresh interval: " + 
                refreshInterval + " and increment step: " + percIncrementStep);

        while(true)
        {
            try
            {
                // Interruption is swallowed, so only the finished flag stops the loop.
                Thread.sleep(refreshInterval);
            } catch (Exception ex) {}

            logger.fine("After sleep");

            if(finished) break;
            
            int newPercenComplete = progressReporter.getPercentComplete() + percIncrementStep;

            logger.fine("Old perc: " + progressReporter.getPercentComplete() + ", new perc: " + newPercenComplete);

            if(newPercenComplete < 100 ) {
                progressReporter.setPercentCompleteAndCalcTimeRemaining(newPercenComplete);
            } else 
            {
                if(!infinite)
                {
                    progressReporter.setPercentComplete(100);
                    finished = true;
                                        break;
                } 
            }
        }

    }
    
    public void kill() {
        finished = true;
    }
    
    public boolean isFinished() {
        return finished;
    }

}
