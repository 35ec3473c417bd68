/*
 * Changes a user's password by running passwd through sudo, feeding the passwords on the command's
 * standard input, and returns true only when the command exits with status zero. The constructor
 * checks the user name and new password, and creates a new CommandExecutor when none is passed.
 * call picks one of two command templates based on changeOwnPasswd, hands the input stream to the
 * executor before executing, and closes the stream afterwards.
 */
package com.jaltatia.vsp.common.tasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

public class ChangePasswordThroughPamTask  implements Callable<Boolean>
{
    private Logger logger = LoggerHelper.getLogger(ChangePasswordThroughPamTask.class);
    /**
     * The user name replaces #username#; only the new password is written to the input, since
     * --stdin makes passwd read it from there.
     */
    private static String PAM_SUDO_PASSWORD_CHANGE_CMD = "sudo passwd --stdin #username#";
    /**
     * Runs passwd as the target user, which asks for the current password and then the new one
     * twice.
     */
    private static String PAM_PASSWORD_CHANGE_CMD = "sudo -u #username# passwd";

    private String userName = "";
    private String newPassword = "";
    private CommandExecutor executor;
    private String oldPassword = "";
    private boolean changeOwnPasswd = false;

    public ChangePasswordThroughPamTask(String userName, String oldPassword, String newPassword, boolean changeOwnPasswd, CommandExecutor executor) throws TaskException
    {
        this.userName = userName;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.changeOwnPasswd = changeOwnPasswd;
        this.executor = executor;

        if(this.executor == null)
        {
            this.executor = new CommandExecutor();
        }

        // oldPassword is not checked; it is used only when changeOwnPasswd is true.
        if(StringUtils.isBlank(userName))
            throw new TaskException("username cannot be blank");

        if(StringUtils.isBlank(this.newPassword))
            throw new TaskException("new password cannot be blank");
    }

    public Boolean call() {
        Boolean result = Boolean.TRUE;
        logger.info("ChangePasswordThroughPamTask.call()");

        String cmdPasswordChange = "";
        InputStream passwordInputStream = null;
        CommandExecutorOutput out = null;
        logger.info("\n\nchangeOwnPasswd = [" + changeOwnPasswd + "]\n");

        if(changeOwnPasswd)
        {
            cmdPasswordChange = PAM_PASSWORD_CHANGE_CMD.replace("#username#", userName);
            // oldpasswd
            // newpasswd
            // newpasswd
            passwordInputStream = new ByteArrayInputStream((oldPassword + "\n" + newPassword + "\n" + newPassword + "\n").getBytes());
        }
        else
        {
            cmdPasswordChange = PAM_SUDO_PASSWORD_CHANGE_CMD.replace("#username#", userName);
            // This input has no trailing newline, unlike the three-line input above.
            passwordInputStream = new ByteArrayInputStream(newPassword.getBytes());
        }

        try
        {
            // The stream must be set on the executor before execute is called.
            executor.setInput(passwordInputStream);
            logger.info("ChangePasswordThroughPamTask.call() executing cmd: [" + cmdPasswordChange + "]");
            out = executor.execute(cmdPasswordChange);
        }
        finally
        {
            // Runs whether or not execute throws; a failure to close is only logged and does not
            // change the result.
            if (passwordInputStream != null)
            {
                try
                {
                    passwordInputStream.close();
                }
                catch(Exception e)
                {
                    logger.warn("Unable to close input stream for password: " + e.toString());
                }
            }
        }

        // Reached only when execute returned normally; if it threw, the exception leaves call
        // after the finally block.
        logger.info("Exit value: " + out.getExitValue());
        logger.info("Output: " + out.getOutput());
        logger.info("Error: " + out.getError());

        // A non-zero exit value means the password change failed
        if(out.getExitValue() != 0)
        {
            result = Boolean.FALSE;
        }

        logger.info("ChangePasswordThroughPamTask.call() result: [" + result + "]");
        return result;
    }

}
