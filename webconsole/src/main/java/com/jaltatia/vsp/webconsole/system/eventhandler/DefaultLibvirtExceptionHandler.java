/*
 * Restarts the libvirtd service on dom0 in a background thread when a libvirt exception event
 * arrives, and rate-limits those restarts. processEvent drops events of other types and events
 * that arrive while a restart is in progress. An event with a null exception clears the recorded
 * restart time. Otherwise it sets the running flag and starts a LibvirtdRestarter. The restarter's
 * run always records the finish time and clears the flag in a finally block, so running and
 * lastRestartedTime are the state shared between the event caller and the restart thread.
 */
package com.jaltatia.vsp.webconsole.system.eventhandler;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorImpl;
import com.jaltatia.vsp.webconsole.virtapi.event.Event;
import com.jaltatia.vsp.webconsole.virtapi.event.EventHandler;
import com.jaltatia.vsp.webconsole.virtapi.event.LibvirtExceptionEvent;

public class DefaultLibvirtExceptionHandler implements EventHandler{

    /**
     * Throttle window of 30000 ms, measured from the end of the previous restart attempt.
     */
    private static long INTERVAL = 30*1000;
    
    /**
     * -1 means no restart is recorded; then the window ends at -1 + 30000 = 29999 ms after the
     * epoch, so the next exception always triggers a restart.
     */
    protected long lastRestartedTime = -1;
    
    /**
     * Set to true by processEvent before the thread starts and set back to false by the thread.
     */
    protected boolean running = false;
    
    /**
     * Instantiated with newInstance on every restart, so it must be a Dom0CommandExecutor with an
     * accessible no-arg constructor; otherwise restartLibvirtd logs the error and returns false.
     */
    protected Class commandExecutorClass = Dom0CommandExecutorImpl.class;
    
    private static Logger logger = LoggerHelper.getLogger(
            DefaultLibvirtExceptionHandler.class);
    
    public void processEvent(Event event, Object userData) {
        
        //check the type of event received
        if (!(event instanceof LibvirtExceptionEvent)) {
            logger.info("The type of event received is " + event.getClass().getName() + " and is not an event expected. Ignored");
            return;
        }
        
        LibvirtExceptionEvent libvirtEvent = (LibvirtExceptionEvent)event;
        
        // A restart is already in progress, so the event is dropped rather than queued.
        if (isRunning())
        {
            logger.info("Currently, we are restarting libvirtd. Hence the event will be ignored.");
            return;
        }
            
        // Example: a restart finished at time T and an exception arrives at T+10000. Since 10000
        // <= 30000, it is ignored. At T+30001 a new restart starts.
        long currentTime = System.currentTimeMillis();
            
        //if the exception is null, we treat it as there is no exception and return
        if (libvirtEvent.getException() == null)
        {
            // Resetting to -1 lets the next exception restart at once, regardless of when the last
            // restart happened.
            setLastRestartedTime(-1);
            return;
        }
            
        //compare this new exception with the last restarted time
        if (currentTime <= (getLastRestartedTime() + INTERVAL))
        {
            logger.info("The libvirt API just restared " + (currentTime - getLastRestartedTime()) 
                    + "ms ago and never recovered from it. Hence, we will not restart it.");
            return;
        }
        
        // Set before start() so that an event arriving before the thread runs is already rejected
        // by the check above.
        setRunning(true);
        
        logger.info("Going to call restart thread to restart libvirtd");
        //create a thread
        new LibvirtdRestarter().start();
    }
    
    
    public boolean isRunning() {
        return running;
    }


    public void setRunning(boolean running) {
        this.running = running;
    }


    public long getLastRestartedTime()
    {
        return lastRestartedTime;
    }
    
    public void setLastRestartedTime(long lastRestartedTime)
    {
        this.lastRestartedTime = lastRestartedTime;
    }
    
    public Class<Dom0CommandExecutorImpl> getCommandExecutor() {
        return commandExecutorClass;
    }
    
    public void setCommandExecutor(Class<Dom0CommandExecutorImpl> commandExecutor) {
        this.commandExecutorClass = commandExecutor;
    }
    
    public class LibvirtdRestarter extends Thread {
        
        /**
         * Escalates in steps: a plain service restart, then diagnostics, then kill -9 of the
         * pgrep-matched process and one more restart. It returns true only if a restart exits with
         * 0.
         */
        protected boolean restartLibvirtd() {
            logger.info("going to restart libvirtd running on dom0");
            
            Dom0CommandExecutor cmdExecutor = null;
            try {
                cmdExecutor = (Dom0CommandExecutor) commandExecutorClass.newInstance();
        
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                return false;
            }
            
            CommandExecutorOutput output = cmdExecutor.runSshCommand("service libvirtd restart");
        
            if (output.getExitValue() == 0) {
                logger.info("Successfully restarted libvirtd");
                return true;
            }
            else {
                logger.info("Failed to restart libvirtd, exit code: "+ output.getExitValue() + ", standard out: " + output.getOutput() + ", standard err: " + output.getError());
                
                // The ps and lsof outputs are only logged; their exit codes do not change the
                // outcome.
                output = cmdExecutor.runSshCommand("ps -F `pgrep libvirtd`");
                
                logger.info("The information of libvirtd process, exit code: "+ output.getExitValue() + ", standard out: " + output.getOutput() + ", standard err: " + output.getError());
                
                output = cmdExecutor.runSshCommand("lsof -p `pgrep libvirtd`");
                
                logger.info("lsof of libvirtd, exit code: "+ output.getExitValue() + ", standard out: " + output.getOutput() + ", standard err: " + output.getError());
                
                //try to kill the process
                output = cmdExecutor.runSshCommand("kill -9 `pgrep libvirtd`");
               
                logger.info("Try to kill libvirtd process: "+ output.getExitValue() + ", standard out: " + output.getOutput() + ", standard err: " + output.getError());
               
                // A failed kill returns false without a second restart attempt.
                if (output.getExitValue() == 0)
                {
                    output = cmdExecutor.runSshCommand("service libvirtd restart");
                    
                    if (output.getExitValue() == 0) {
                        logger.info("Successfully restarted libvirtd");
                        return true;
                    }
                    else {
                        logger.error("Failed to restart libvirtd, exit code: "+ output.getExitValue() + ", standard out: " + output.getOutput() + ", standard err: " + output.getError());
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
        }
        
        /**
         * The boolean result is discarded. The finally block stamps the time and clears running
         * even if restartLibvirtd throws, so the 30 s window starts after every attempt,
         * successful or not.
         */
        public void run() {
            try {
                restartLibvirtd();
            }
            finally {
                setLastRestartedTime(System.currentTimeMillis());
                setRunning(false);
            }
            
        }
    }
    
}
