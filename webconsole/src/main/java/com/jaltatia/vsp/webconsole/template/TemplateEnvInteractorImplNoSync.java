/*
 * Manages a template environment file kept on an ISO by running shell commands, mostly on Dom0
 * over SSH and scp and partly in the local domain. The ISO is written, attached to or detached
 * from guest domains as a block device, mounted and read back as properties, and taken apart when
 * a template is removed. The multi-step methods run each step's command and map its exit status
 * into an error level. Levels 0 and 1 count as success and any higher level as failure. Apart from
 * the static logger, no state is shared: each call builds its own executor.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.PropertyHelper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The class in charge of storing the Template Environment into the specific device.
 * 
 */
public class TemplateEnvInteractorImplNoSync {

    private static Logger     logger = LoggerHelper.getLogger(TemplateEnvInteractorImpl.class);

    /**
     * Copy the template environment into the specific device.
     * 
     * @param env
     *            the template environment read from the selected template
     */

    protected boolean storeTemplateEnvNotSynchronized(File env) {

        logger.info("storeTemplateEnv called");

        // Every call gets its own executor, and the method keeps no state between calls.
        Dom0CommandExecutor in = Dom0CommandExecutorFactory.createDom0CommandExecutor();

        // The error level never drops once raised, because 1 is assigned only in the first switch
        // and later steps assign 2 or 3. For example, an unexplained detach failure (1) followed
        // by a clean write and attach still returns true, while a failed write (2) returns false.
        int error = 0;
        // Copies the local file into Dom0's /tmp under its own base name, which is where
        // writeEnvFile reads it from. The scp exit status is not checked, so a failed copy shows
        // up only as a writeEnvFile failure.
        in.runScpToDom0(env.getAbsolutePath(), "/tmp/" + env.getName());

        // The ISO is detached from all guests before writeEnvFile rewrites it and attached again
        // afterwards.
        CommandExecutorOutput output = in.runSshCommand(TemplateConfig.dom0ScriptPath + "blockDetachEnv");
        switch (output.getExitValue()) {
        case (0):
            logger.info("Block-detached from all domu");
            break;
        // Exit 1 is a clean outcome only when the output carries one of the two messages below;
        // any other exit-1 output sets error 1, which still counts as success.
        case (1):
            // if not attached to anything we'll get this message:
            // "sh: line 1: blockdetach: ('9f0fb550-ac1b-4d85-9c28-0b0aa7724c6a', 'not connected')"
            // so we'll also accept invalid literal - usually when no template/vos are deployed
            if (output.getOutput().contains("not connected") || output.getOutput().contains("invalid literal for int()")) {
                logger.info("Attempted to block-detach device which was not connected");
                break;
            }
            // something else went wrong, treated as a nonfatal error
            logger.info("Error block-detaching " + output.getOutput());
            error = 1;
            break;
        default:
            logError("running block-detach for template env", output);
            error = 2;
            break;
        }

        // The temporary path is shell-quoted so the remote shell sees it as one argument.
        output = in.runSshCommand(TemplateConfig.dom0ScriptPath + "writeEnvFile " + shellQuote("/tmp/" + env.getName()) + " "
                + TemplateConfig.TEMPLATE_ENV_ISO_DIR);
        switch (output.getExitValue()) {
        case (0):
            logger.info("New env file written:\n" + output.getOutput());
            break;
        default:
            logError("writing template env on Dom0", output);
            error = 2;
            break;
        }

        // Unlike the call in readEnvFileNotSynchronized, this attach passes the ISO directory as
        // an argument.
        output = in.runSshCommand(TemplateConfig.dom0ScriptPath + "blockAttachEnv " + TemplateConfig.TEMPLATE_ENV_ISO_DIR);
        switch (output.getExitValue()) {
        case (0):
            logger.info("Block-attached to all domu");
            try {
                // Pauses 2000 ms after a successful attach before returning, and swallows any
                // exception thrown by the sleep.
                Thread.sleep(2000);
            }
            catch (Exception e) {
                // ignore
            }
            break;
        default:
            logError("running block-attach for template env", output);
            error = 3;
            break;
        }

        // if there were no errors or only nonfatal errors then say the command succeeded
        if (error == 0 || error == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Retrieve the template environment from the selected device.
     * 
     * @return
     *         the specific template environment
     */
    protected Properties readEnvFileNotSynchronized(String envFileName) {
        // Returns null when no template is installed, when the block device cannot be attached,
        // when blockDevTest exits with anything other than 0 or 1, or when cat fails; otherwise it
        // returns the parsed properties.
        logger.info("readEnvFile " + envFileName);

        if (!isThereATemplateInstalled()) {
            logger.info("readEnvFile: There is no template installed, returning null");
            return null;
        }

        Properties ovfEnvProps = null;

        // Runs commands in the local domain, unlike the Dom0 executor used for attaching.
        CommandExecutor exec = new CommandExecutor();
        CommandExecutorOutput output;

        // Exit 0 means the device is attached, 1 means it is not, and any other value ends the
        // read with null.
        output = exec.execute(TemplateConfig.domUScriptPath + "blockDevTest");

        switch (output.getExitValue()) {
        case (0):
            logger.info("block dev attached");
            break;
        case (1):
            logger.info("block dev not attached, will attach");

            // and attach
            Dom0CommandExecutor in = Dom0CommandExecutorFactory.createDom0CommandExecutor();

            output = in.runSshCommand(TemplateConfig.dom0ScriptPath + "blockAttachEnv");

            switch (output.getExitValue()) {
            case (0):
                logger.info("Block-attached to all domu");
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) {
                    // ignore
                }
                break;
            default:
                logger.warn("Failed to block-attach. \noutput: " + output.getOutput() + "\nerror: " + output.getError()
                        + "\nexitValue:" + output.getExitValue()
                        + "Note. Is there a template installed? If there is not template installed "
                        + "the ISO does not exist (so it can't be block-attached).");
                // there is probably no template or vos installed (so there's no
                // ISO to block-attach
                return ovfEnvProps;
            }
            // Reached only after a successful attach; a failed attach has already returned null.
            break;
        default:
            logError("blockDevTest", output);
            return ovfEnvProps;
        }

        // A mount failure is only logged, and the read still goes ahead.
        String cmd = "mount /template-env";
        output = exec.execute(cmd);

        switch (output.getExitValue()) {
        case (0):
            logger.info("/template-env mounted");
            break;
        default:
            logError("mounting template-env", output);
            break;
        }

        cmd = "cat " + TemplateConfig.TEMPLATE_ENV_ISO_DIR + "/" + envFileName;
        output = exec.execute(cmd);

        // A nonzero exit from cat leaves ovfEnvProps null, and the details are logged only at fine
        // level.
        if (output.getExitValue() != 0) {
            if (logger.isFineEnabled()) {
                logger.fine("Cannot find TemplateInfo using command '" + cmd + "'");
                logger.fine(output.getOutput() + output.getError());
            }
        }
        else if (null != output.getOutput()) {
            if (logger.isFineEnabled()) {
                logger.fine("-getOvfEnvProps Output=" + output.getOutput());
            }
            logger.info("Read ovfEnvProps ok");
            // The cat output is parsed as properties without escape processing.
            ovfEnvProps = PropertyHelper.readPropFromStringNoEscape(output.getOutput());
            if (logger.isFineEnabled()) {
                logger.fine("ovfEnvProps=" + ovfEnvProps);
            }
        }

        // The unmount runs whether or not cat succeeded, but not on the early returns above.
        cmd = "umount /template-env";
        output = exec.execute(cmd);

        switch (output.getExitValue()) {
        case (0):
            logger.info("/template-env umounted");
            break;
        default:
            logError("umounting template-env", output);
            break;
        }

        return ovfEnvProps;
    }

    /**
     * A fresh bean is read on each call, and both null and "" count as no template.
     */
    protected boolean isThereATemplateInstalled() {
        // a template is installed when a current template file name is recorded
        CurrentlyInstalledTemplateBean citb = new CurrentlyInstalledTemplateBean();
        String templateFilename = citb.getCurrentTemplateFileName();
        if (templateFilename != null && !templateFilename.equals("")) {
            return true;
        }
        else {
            return false;
        }
    }

    protected boolean removeTemplateNotSynchronized(String envFileName) {
        logger.info("About to remove template");

        Dom0CommandExecutor in = Dom0CommandExecutorFactory.createDom0CommandExecutor();

        // Each failing step overwrites the error level with its own code (1, or 2 to 7). Level 1
        // comes only from the first step, so once any later step fails the method returns false.
        // For example, a failed mkdir (2) followed by clean later steps still ends with 2 and
        // returns false.
        int error = 0;

        CommandExecutorOutput output = in.runSshCommand(TemplateConfig.dom0ScriptPath + "blockDetachEnv");
        switch (output.getExitValue()) {
        case (0):
            logger.info("Block-detached from all domu");
            break;
        case (1):
            // if not attached to anything we'll get this message:
            // "sh: line 1: blockdetach: ('9f0fb550-ac1b-4d85-9c28-0b0aa7724c6a', 'not connected')"
            // so we'll also accept invalid literal - usually when no template/vos are deployed
            if (output.getOutput().contains("not connected") || output.getOutput().contains("invalid literal for int()")) {
                logger.info("Attempted to block-detach device which was not connected");
                break;
            }
            // something else went wrong, treated as a nonfatal error
            logger.info("Error block-detaching " + output.getOutput());
            error = 1;
            break;
        default:
            logError("running block-detach for template env", output);
            error = 2;
            break;
        }

        // need a tmpdir for this mount operation
        // so create a tmp dir to mount on.
        String tmpDir = "/tmp/mnt_" + System.currentTimeMillis() + "/";

        // A failed mkdir sets error 2, but the mount, removal and cleanup still run.
        output = in.runSshCommand("mkdir " + tmpDir);
        switch (output.getExitValue()) {
        case (0):
            logger.info("tmp-dir " + tmpDir + " created ");
            break;
        default:
            logError("error creating tmpdir", output);
            error = 2;
            break;
        }
        // Loop-mounts the ISO on Dom0 at the temporary directory so va_remove can read the env
        // file from it.
        output = in.runSshCommand("mount -o loop /template-env/tmpl-env.iso " + tmpDir);

        switch (output.getExitValue()) {
        case (0):
            logger.info("template-env mounted");
            break;
        default:
            logError("mounting template-env on Dom0", output);
            error = 3;
            break;
        }

        // The finally block unmounts the directory even when the exit-4 branch returns early or
        // runSshCommand throws.
        try { // To enclose file umount in inner try
            output = in.runSshCommand(TemplateConfig.dom0ScriptPath + "va_remove --file " + shellQuote(tmpDir + envFileName));

            // On exit 4 the method returns false at once; the finally block still unmounts, but
            // rmdir and removeEnvFile are skipped.
            if (output.getExitValue() == 4) {
                // exit value 4 means the logical volume could not be deleted
                logger.error("Failed to delete logical volume:");
                logger.error("Std Output of remove template script: " + output.getOutput());
                logger.error("Std Err of remove template script: " + output.getError());
                return false;
            }

            if (output.getExitValue() != 0) {
                // if the delete didn't succeed, retry with the env file from /tmp
                logger.error("Error removing Template: " + output.getOutput() + output.getError());
                error = 4;
                // Falls back to /tmp/<envFileName>, the Dom0 location
                // storeTemplateEnvNotSynchronized copies env files to. The retry's exit status is
                // not checked, and error stays 4, so the method returns false even if the retry
                // succeeds.
                output = in.runSshCommand(TemplateConfig.dom0ScriptPath + "va_remove --file " + shellQuote("/tmp/" + envFileName));
            } else {
                logger.info("Std Output of remove template script: " + output.getOutput());
                logger.info("Std Err of remove template script: " + output.getError());
            }
        } finally {
        output = in.runSshCommand("umount " + tmpDir);

            switch (output.getExitValue()) {
            case (0):
                logger.info("template-env umounted");
                break;
            default:
                logError("umounting template-env on Dom0", output);
                error = 5;
                break;
            }
        }

        // Runs after the unmount even if the unmount failed.
        output = in.runSshCommand("rmdir " + tmpDir);

        switch (output.getExitValue()) {
        case (0):
            logger.info(tmpDir + " removed");
            break;
        default:
            logError("removing tmp dir", output);
            error = 6;
            break;
        }

        // Runs regardless of earlier failures, except after the exit-4 return.
        output = in.runSshCommand(TemplateConfig.dom0ScriptPath + "removeEnvFile");

        switch (output.getExitValue()) {
        case (0):
            logger.info("env directory removed");
            break;
        default:
            logError("removing template env directory", output);
            error = 7;
            break;
        }

        if (error == 0 || error == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * ignoreError only changes how a failure is logged; a failed attach still sets error 2 and
     * returns false.
     */
    protected boolean blockAttachEnvToGuestNotSynchronized(String guestDomainName, boolean ignoreError) {

        Dom0CommandExecutor in = Dom0CommandExecutorFactory.createDom0CommandExecutor();

        int error = 0;

        // The guest name is shell-quoted so it reaches the Dom0 script as a single argument.
        CommandExecutorOutput output = in.runSshCommand(TemplateConfig.dom0ScriptPath + "blockAttachEnvGuest " + shellQuote(guestDomainName));
        switch (output.getExitValue()) {
        case (0):
            logger.info("Block-attached to " + guestDomainName);
            break;
        default:
            if (ignoreError) {
                logger.info("Couldn't block-attach to " + guestDomainName + " - maybe already attached");
            } else {
                logError("block-attach to " + guestDomainName, output);
            }
            error = 2;
            break;
        }

        if (error == 0 || error == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Unlike the store path, any nonzero exit is only logged at info level, and the caller decides
     * what a false result means.
     */
    protected boolean blockAttachEnvNotSynchronized() {
        Dom0CommandExecutor in = Dom0CommandExecutorFactory.createDom0CommandExecutor();

        CommandExecutorOutput output = in.runSshCommand(TemplateConfig.dom0ScriptPath + "blockAttachEnv");

        boolean result;
        switch (output.getExitValue()) {
        case (0):
            logger.info("Block-attached to domains");
            result = true;
            break;
        default:
            logger.info("Failed to block-attach. Perhaps already attached or no env file - " + output.getError());
            // this probably isn't fatal, the env file may not exist yet
            result = false;
            break;
        }
        return result;
    }

    public boolean addFileToGuestIso(String filename, String destFilename, String guestDomainName) {
        try {
            // Stages a local copy at /tmp/<destFilename> and then hands that path to the
            // two-argument overload. An IOException from the copy returns false before anything is
            // sent to Dom0.
            new FileUtil().copyFile(new File(filename), new File("/tmp/" + destFilename), false);
        } catch (IOException ioe) {
            return false;
        }
        return addFileToGuestIso("/tmp/" + destFilename, guestDomainName);
    }

    /**
     * Only copies the file into the guest's directory on Dom0; the guest ISO is rebuilt separately
     * by createGuestIso. Returns true only when scp exits 0.
     */
    public boolean addFileToGuestIso(String filename, String guestDomainName) {

        Dom0CommandExecutor in = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        boolean response = false;

        // copy the file to the guest's directory within the dom0
        String destDir = TemplateConfig.TEMPLATE_ENV_ISO_DIR + File.separator + guestDomainName;

        if (logger.isInfoEnabled()) {
            logger.info("copy " + filename + " to " + destDir + " in dom0");
        }
        CommandExecutorOutput output = in.runScpToDom0(filename, destDir);
        if (output.getExitValue() == 0) {
            if (logger.isInfoEnabled()) {
                logger.info("copied " + filename + " to " + destDir + " in dom0");
            }
            response = true;
        } else {
            if (output.getError() != null) {
                logger.error("failed to copy " + filename + ": " + output.getError());
            } else {
                logger.error("failed to copy " + filename);
            }
        }
        return response;
    }

    /**
     * Runs the Dom0 updateIso script for one guest and returns true only on exit 0. The script's
     * stdout is logged when present.
     */
    public boolean createGuestIso(String guestDomainName) {

        Dom0CommandExecutor in = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        boolean response = false;

        String cmd = TemplateConfig.dom0ScriptPath + "updateIso " + shellQuote(guestDomainName);
        if (logger.isInfoEnabled()) {
            logger.info("attempt to update ISO for domain " + guestDomainName);
        }

        CommandExecutorOutput output = in.runSshCommand(cmd);
        if (output.getExitValue() == 0) {
            if (logger.isInfoEnabled()) {
                if (output.getOutput() != null) {
                    logger.info("output from " + cmd + ": " + output.getOutput());
                } else {
                    logger.info(cmd + " successful");
                }
            }
            response = true;
        } else {
            if (output.getError() != null) {
                logger.error(cmd + " failed: " + output.getError());
            } else {
                logger.error(cmd + " failed");
            }
        }
        return response;
    }

    protected boolean blockDetachEnvFromGuestNotSynchronized(String guestDomainName) {
        Dom0CommandExecutor in = Dom0CommandExecutorFactory.createDom0CommandExecutor();

        int error = 0;

        // Only levels 0 and 2 can occur here, so the method returns true exactly when the detach
        // script exits 0.
        CommandExecutorOutput output = in.runSshCommand(TemplateConfig.dom0ScriptPath + "blockDetachEnvGuest " + shellQuote(guestDomainName));
        switch (output.getExitValue()) {
        case (0):
            logger.info("Block-detached from " + guestDomainName);
            break;
        default:
            logError("block-detach from " + guestDomainName, output);
            error = 2;
            break;
        }

        if (error == 0 || error == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Wraps the argument in single quotes and turns each embedded quote into close-quote, escaped
     * quote, reopen-quote; for example it's becomes 'it'\''s'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Logs the failing step's label, then its stdout and stderr, as three separate error lines.
     */
    private void logError(String command, CommandExecutorOutput output) {
        logger.error("Error running " + command);
        logger.error("Command output: " + output.getOutput());
        logger.error("Command error: " + output.getError());
    }

}
