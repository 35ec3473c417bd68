/*
 * Runs a template's post-install plugin command as the VM user, forwards its progress lines, and
 * can kill it on cancel. call validates the template and returns true without running anything
 * when there is no Jaltatia section, or when an upgrade's postinstall code hook disallows running
 * on upgrade. Otherwise it parses the plugin data and executes the command with SP_CTX_FILENAME
 * set to the context file path. The inner PostInstallOutputObserver passes marked progress text to
 * the listener. postInstallPluginRunning is true only around execute, so cancel kills processes
 * only during that window.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.ProgressListener;
import com.jaltatia.vsp.common.workflow.ReportsProgress;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.CodeHookBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateInvalidException;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.template.plugin.data.PluginDataContainer;
import com.jaltatia.vsp.webconsole.template.plugin.data.PostinstallPluginData;
import com.jaltatia.vsp.webconsole.template.plugin.parser.PostinstallPluginParser;
import com.jaltatia.vsp.webconsole.template.plugin.parser.VspPluginParser;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.CommandOutputLineObserver;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class RunPostInstallPluginTask implements Serializable, Callable<Boolean>, Cancelable, ReportsProgress {
    private static transient Logger logger = LoggerHelper.getLogger(RunPostInstallPluginTask.class);
    private static final long serialVersionUID = 1L;
    /**
     * The flag is volatile because cancel reads it from another thread while call is blocked in
     * execute.
     */
    private volatile boolean postInstallPluginRunning = false;
    private TemplateBean newTemplateBean;
    private boolean isUpgrade;
    private ProgressListener progressListener;
    private static String KILL_POSTINSTALL_PLUGIN_CMD = "sudo /opt/jaltatia/vsp/template/scripts/kill-vspvm-processes.py";
    /**
     * This path is passed to the plugin process as the value of the SP_CTX_FILENAME environment
     * variable.
     */
    private String spContextFilePath;

    public RunPostInstallPluginTask(TemplateBean newTemplateBean, boolean isUpgrade, String spContextFilePath) {
        this.newTemplateBean = newTemplateBean;
        this.isUpgrade = isUpgrade;
        this.spContextFilePath = spContextFilePath;
    }

    @Override
    public Boolean call() throws TaskException {
        logger.info("RunPostInstallPluginTask");
        logger.info("starting RunPostInstallPluginTask");
        TemplateBean templateBean = newTemplateBean;
        if (templateBean == null) {
            String message = "found null TemplateBean in RunPostInstallPluginTask.executeTaskLogic";
            logger.error(message);
            throw new TaskException(message);
        }
        VspPluginParser parser = new PostinstallPluginParser();
        PluginDataContainer cont = null;
        // A template without an Jaltatia section has no plugin to run, and the task succeeds.
        if (templateBean.getJaltatiaSectionBean() == null) {
            return true;
        }
        boolean ignorePostInstallPlugin = false;
        // On upgrade, a single postinstall hook with runOnUpgrade false is enough to skip the
        // plugin, even if other hooks allow it. Hook types are compared ignoring case.
        if (isUpgrade == true) {
            List<CodeHookBean> codeHookBeanList = templateBean.getJaltatiaSectionBean().getCodeHookBeans();
            for (CodeHookBean codeHookBean : codeHookBeanList) {
                if (codeHookBean.getPluginType().equalsIgnoreCase(PluginConstants.pluginType.postinstall.toString())) {
                    if (codeHookBean.isRunOnUpgrade() == false) {
                        logger.info("Ovf specified not to Run Post-Install on Template Upgrade");
                        ignorePostInstallPlugin = true;
                    }
                }
            }
        }
        if (ignorePostInstallPlugin) {
            return true;
        }
        try {
            // Parsing may return null, and that case is only logged as no plugin found.
            cont = parser.parse(templateBean);
        } catch (TemplateInvalidException tie) {
            logger.error("An error occurred while trying to parse the plugin:" + tie.getMessage());
            throw new TaskException(tie.getMessage());
        }
    
        if (cont != null) {
            PostinstallPluginData pdata = cont.getPostinstallPluginData();
            // The user comes from VSP_VM_USER in the VSP properties, and falls back to vspvm when
            // the properties or the key are absent.
            String user = null;
            Properties props = AppRuntime.getInstance().getVspProperties();
            if (props != null) {
                user = props.getProperty("VSP_VM_USER");
            }
    
            if (user == null) {
                user = "vspvm";
            }
            // runuser runs the plugin's command string through -c as that user, with vsplog as a
            // supplementary group. The whole command is passed as one argument.
            String command[] = {"sudo", "runuser", "-c", pdata.getPostinstallExecutionCommand(), "-G", "vsplog",
                            user};
            String execDir = pdata.getPostinstallExecutionDirectory();
            try {
                CommandExecutor executor = new CommandExecutor();
                executor.setOutputLineObserver(new PostInstallOutputObserver());
                postInstallPluginRunning = true;
                String environmentParameter="SP_CTX_FILENAME=" + spContextFilePath;
                // The environment array holds only SP_CTX_FILENAME, and execDir is the working
                // directory the plugin runs in.
                CommandExecutorOutput output = executor.execute(command, new String[]{environmentParameter}, execDir, true);
                postInstallPluginRunning = false;
                // Exit value 1 means success with warnings: the listener is flagged and the task
                // still returns true. Exit value 0 is plain success. Any other value, e.g. 2,
                // throws a TaskException naming the command, the code and any error text.
                if (output.getExitValue() == 1) {
                    logger.info("Post install plugin returned warning status code (1)");
                    if (progressListener != null) {
                        progressListener.setTaskHadWarnings(true);
                    }
                }
                if ((output.getExitValue() != 0) && (output.getExitValue() != 1)) {
                    String message =
                                    "post-install plugin " + ArrayUtils.toString(command) + " returned fault code " +
                                                    output.getExitValue();
                    String error = output.getError();
                    if (StringUtils.isNotBlank(error)) {
                        message = message + " with error message: " + error;
                    } else {
                        message = message + " with no error message";
                    }
                    logger.error(message);
                    throw new TaskException(message);
                } else {
                    // The plugin's full output is logged only when fine-level logging is on.
                    if (logger.isFineEnabled()) {
                        logger.fine("post-install output: " + output.getOutput());
                    }
                }
            } catch (Exception e) {
                String message = "caught exception trying to run post-install plugin: " + e.toString();
                logger.error(message, e);
                throw new TaskException(message);
            } finally {
                // Resetting the flag here covers exceptions thrown by execute, so a later cancel
                // does not kill processes after the run.
                postInstallPluginRunning = false;
            }
        } else {
            logger.info("no post-install plugin was found in the template");
        }
        return true;
    }


    /**
     * As an inner class, the observer reads the outer task's progressListener at the moment each
     * line arrives.
     */
    public class PostInstallOutputObserver implements CommandOutputLineObserver {
        @Override
        public void outputLine(String s) {
            String line = getProgressLine(s);
            if (line != null) {
                logger.info("post-install plugin progress: " + line);
                if (progressListener != null) {
                    progressListener.addLog(line, false);
                }
            }
        }


        @Override
        public void commandComplete() {
            logger.info("post-install plugin has completed");
        }

        // Find lines starting with VSP_PROGRESS[[ and containing ]]VSP_PROGRESS
        public String getProgressLine(String outputLine) {
            if (outputLine == null) {
                return null;
            }
            int start = outputLine.indexOf("VSP_PROGRESS[[");
            int end = outputLine.indexOf("]]VSP_PROGRESS");
            if ((start == 0) && (end >= 0)) {
                int smlen = "VSP_PROGRESS[[".length();
                return outputLine.substring(smlen, end);
            }
            return null;
        }
    }


    @Override
    public void cancel() {
        // cancel does nothing unless the plugin is executing. The kill command runs twice, and
        // only the second run's exit value and error are checked.
        if (postInstallPluginRunning) {
            logger.info("Kill post-install plugin (kill every process owned by vspvm user)");
            DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
            e.runCommand(KILL_POSTINSTALL_PLUGIN_CMD);
            CommandExecutorOutput o = e.runCommand(KILL_POSTINSTALL_PLUGIN_CMD);
            if (o.getExitValue() != 0) {
                logger.error("Killing vspvm user processes returned: " + o.getError());
            } else {
                logger.info("Kill complete");
            }
        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        // Set this before call so that warnings and progress lines reach the listener; while it is
        // null they are only logged.
        this.progressListener = progressListener;
    }
}
