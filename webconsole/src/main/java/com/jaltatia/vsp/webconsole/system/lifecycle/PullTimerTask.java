/*
 * Runs a heartbeat command for one domain on each timer pass, turns its XML output into a
 * HeartBeatState, and updates the lifecycle manager's stored heartbeat state and failure counter
 * for that domain. A stopped domain skips the command and clears that record instead. After each
 * evaluated pass, the manager may take a lifecycle action. The task counts consecutive actions in
 * rebootCounter and stops asking once the retry limit is reached, until a healthy heartbeat or a
 * stopped domain resets the count. That counter lives in the instance, so it only holds while the
 * same object keeps running for the domain.
 */
package com.jaltatia.vsp.webconsole.system.lifecycle;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.io.ByteArrayInputStream;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class PullTimerTask extends TimerTask {

    private static Logger logger          = LoggerHelper.getLogger(PullTimerTask.class);
    private String       domainName;
    private String[]     heartBeatCommand;
    private String       execDirectory;
    /**
     * startDelay and timeout are in seconds; both are multiplied by 1000 before use.
     */
    private long         startDelay;
    private long         timeout;
    /**
     * Counts consecutive lifecycle actions for this domain. It can go one past RETRY_LIMIT, which
     * marks that the limit message has already been logged at error level.
     */
    private int          rebootCounter    = 0;

    public PullTimerTask(String domainName, String[] cmds, String execDir, long startDelay, long timeout) {

        logger.info("PullTimerTask()-> domainName = "
                + domainName + ", cmds = "
                + ArrayUtils.toString(cmds) + ", execDir = "
                + execDir + ", startDelay = "
                + startDelay + ", timeout = "
                + timeout);

        this.domainName = domainName;
        this.heartBeatCommand = cmds;
        this.execDirectory = execDir;
        this.startDelay = startDelay;
        this.timeout = timeout;
    }

    @Override
    public void run() {

        logger.fine("run() entered");
        CommandExecutor executor = new CommandExecutor();
        String cmd = ArrayUtils.toString(heartBeatCommand);
        try {

            // A stopped domain is not a heartbeat failure: its stored state is cleared and both
            // counters reset, so monitoring starts fresh when it runs again.
            if (!VALifeCycleManager.isDomainRunning(domainName)) {
                if (logger.isFineEnabled()) {
                    logger.fine("run()-> domain " + domainName + " is not running. reset heartbeat state and reboot counter");
                }
                VALifeCycleManager.getInstance().storeHeartBeatState(domainName, null);
                VALifeCycleManager.getInstance().resetHeartBeatFailure(domainName);
                rebootCounter = 0;

                // domain is stopped. No point to continue PullTimerTask.run()
                return;
            }
            if (logger.isFineEnabled()) {
                logger.fine("cmd = " + cmd);
            }
            // Runs in execDirectory with the timeout converted from seconds to milliseconds, e.g.
            // 10 becomes 10000; a TimeoutException from here is counted as a TIMEOUT state in the
            // handler below.
            CommandExecutorOutput result = executor.execute(heartBeatCommand, null, execDirectory, timeout*1000);
            String error = result.getError();
            String ouput = result.getOutput();

            logger.fine("run()-> heartBeatCommand = " + cmd + "exit code = " + result.getExitValue() + ", error = " + error
                    + ", ouput = " + ouput);
            // The state stays UNKNOWN when the command exits non-zero, so a plugin fault counts as
            // a heartbeat failure just like a timeout.
            HeartBeatState state = HeartBeatState.UNKNOWN;

            logger.fine("run()-> exitCode = " + result.getExitValue());
            if (result.getExitValue() == 0) {

                // Output such as <sanity state="running"/> reduces to "running" and then RUNNING;
                // unparsable output gives null and so UNKNOWN.
                ouput = processXml(ouput);
                state = HeartBeatState.getStateByValue(ouput);
            } else {
                String message = null;
                if (StringUtils.isNotBlank(error)) {
                    message = "plugin " + cmd
                            + " returned fault code "
                            + result.getExitValue()
                            + " with error message: " + error;
                } else {
                    message = "plugin " + cmd
                            + " returned fault code "
                            + result.getExitValue()
                            + " with no error message";
                }
                logger.error(message);
            }

            logger.fine("run()-> heartbeat state = " + state);
            updateFailureCounter(state);

        } catch (TimeoutException te) {
            logger.warn("command " + cmd + " timeout", te);

            updateFailureCounter(HeartBeatState.TIMEOUT);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }
    }

    /**
     * Returns the state attribute of a root element named sanity, or null when the root has
     * another name, the attribute is absent or the text does not parse; errors are logged, never
     * thrown. The bytes come from String.getBytes, so the platform default charset applies.
     */
    public String processXml(String data) {
        logger.fine("processXml()-> data = " + data);
        String state = null;
        try {

            SAXBuilder builder = new SAXBuilder();
            // plugin output is parsed without resolving external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.build(new ByteArrayInputStream(data.getBytes()));

            Element element = null;

            element = doc.getRootElement();

            if ((element != null) && element.getName().equals("sanity")) {
                state = element.getAttributeValue("state");
            }
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }
        logger.fine("processXml()-> heartbeat pull state = " + state);
        return state;
    }

    private void updateFailureCounter(HeartBeatState state) {
        VALifeCycleManager manager = VALifeCycleManager.getInstance();

        // The state is only stored and counted for a domain the data manager still knows, but the
        // action step below runs either way.
        DomainBean bean = DataManager.getInstance().getDomainDataset().getDomain(domainName);

        if (bean != null) {
            manager.storeHeartBeatState(domainName, state);

            // Only UNKNOWN and TIMEOUT count as failures; every other state, including ERROR and
            // STOPPED, resets both the failure count and rebootCounter.
            if ((state == HeartBeatState.UNKNOWN)
                    || (state == HeartBeatState.TIMEOUT)) {

                logger.warn("domain " + domainName + " pull sanity plugin returns app state as " + state);

                boolean ret = manager.increaseHeartBeatFailure(domainName);

                if (logger.isFineEnabled()) {
                    logger.fine("updateFailureCounter()-> manager.increaseHeartBeatFailure returns = " + ret);
                }

            } else {
                if (logger.isFineEnabled()) {
                    logger.fine("updateFailureCounter()-> heartbeat is not error or timeout, reset heartbeat failure");
                }
                manager.resetHeartBeatFailure(domainName);

                rebootCounter = 0;
            }
        } else {
            logger.warn("updateFailureCounter()-> can not find domain " + domainName + " from DomainDataset");
        }


        // Example if RETRY_LIMIT were 3: after three actions rebootCounter is 3, the next pass
        // logs the error once and moves it to 4, and later passes only log at fine level until a
        // reset.
        if (rebootCounter < VALifeCycleManager.RETRY_LIMIT) {

            // The counter grows only when the manager reports that it took an action. The thread
            // then sleeps startDelay seconds before this run returns, and an interrupt just ends
            // the wait early.
            if (manager.takeLifeCycleAction(domainName, rebootCounter)) {
                rebootCounter++;
                logger.info("updateFailureCounter()-> domain " + domainName + "'s rebootCounter = " + rebootCounter);

                try {
                    Thread.sleep(startDelay * 1000);
                } catch (InterruptedException ie) {
                    // do nothing
                }
            }

        } else if (rebootCounter == VALifeCycleManager.RETRY_LIMIT) {
            logger.error("updateFailureCounter()-> domain " + domainName
                    + "'s consecutive reboots have reached its limit of "
                    + VALifeCycleManager.RETRY_LIMIT + ". No action is taken");
            rebootCounter++;
        } else {
            logger.fine("updateFailureCounter()-> domain " + domainName
                    + "'s consecutive reboots have reached its limit of "
                    + VALifeCycleManager.RETRY_LIMIT + ". No action is taken");
        }
    }
}
