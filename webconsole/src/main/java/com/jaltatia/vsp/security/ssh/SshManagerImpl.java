/*
 * Wraps an already connected SSH connection to check a user's password and to run commands on the
 * remote host. The connection is shared by every call and is never closed here, so the caller must
 * keep it open for the life of this object. executeCommand opens a session, runs the command,
 * waits for its exit status and then records the exit status, stdout and stderr on the given
 * SshCommand, which the caller reads afterwards. Failures surface as LoginException or
 * SshManagerException, each carrying only the user name.
 */
package com.jaltatia.vsp.security.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.StrUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.security.auth.login.LoginException;

public class SshManagerImpl implements SshManager {

    public static Logger logger = LoggerHelper.getLogger(SshManagerImpl.class);

    private Connection conn;
    private String host;

    public SshManagerImpl(Connection conn) {
        this.conn = conn;
        // The host is captured once and used only in log messages.
        this.host = conn.getHostname();
    }

    @Override
    public boolean authenticate(String userName, String userPassword)
            throws LoginException {
        // Stays false when the server rejects the password; only an IOException from the
        // connection is turned into a LoginException.
        boolean authResult = false;

        try {
            logger.info("Trying to authenticate user: [" + userName + "]");
            authResult = conn.authenticateWithPassword(userName, userPassword);
        } catch (IOException e) {
            logger.error("Error authenticating User: [" + userName + "]");
            throw new LoginException("Unable to authenticate user: [" + userName + "]");
        }

        logger.info("\n\n==================     SshManagerImpl.authenticate end     ================\n");

        return authResult;
    }

    @Override
    public void executeCommand(SshCommand sshCommand, String userName)
            throws SshManagerException {
        Session sess = null;

        try {
            logger.info("Opening Session with host: [" + host + "]");
            // One session per command; the connection itself stays open after the call.
            sess = conn.openSession();
        } catch (IOException e) {
            logger.error("IO exception when attempting to open ssh session." + e.getMessage());
            if (sess != null) {
                sess.close();
            }
            throw new SshManagerException("Unable to execute ssh command to auhenticate user: [" + userName + "]");
        }

        // StreamGobbler drains the remote stream in its own thread, so output is buffered while
        // waiting below.
        InputStream stdout = new StreamGobbler(sess.getStdout());
        InputStream stderr = new StreamGobbler(sess.getStderr());

        BufferedReader brStdout = new BufferedReader(new InputStreamReader(stdout));
        BufferedReader brStderr = new BufferedReader(new InputStreamReader(stderr));

        try {
            // When the command may not be logged, a placeholder is written instead of its text.
            logger.info("\n\nExecuting ssh cmd [" + (sshCommand.isOkayToLogCommand()?sshCommand.getCmd():"command not allowed to be logged") + "]");
            sess.execCommand(sshCommand.getCmd());

            // Waits at most 5000 ms for an exit status before reading output.
            sess.waitForCondition(ChannelCondition.EXIT_STATUS, 5000);
            logger.info("\nexit status = [" + String.valueOf(sess.getExitStatus()) + "]");
            Integer exitStatus = sess.getExitStatus();
            // A null status means no exit status had arrived within the wait, so the call fails
            // without storing any output; the finally block still closes readers and session.
            if (exitStatus == null) {
                throw new SshManagerException("No exit status received for ssh command of user: [" + userName + "]");
            }
            // The status is stored before output is read, so if reading output throws, the
            // SshCommand keeps a status but no output.
            sshCommand.setExitStatus(exitStatus);

            // Stdout is read to the end before stderr.
            String stdoutStr = StrUtil.readOutput(brStdout);
            sshCommand.setCommandOutput(stdoutStr);

            String stderrStr = StrUtil.readOutput(brStderr);
            sshCommand.setCommandError(stderrStr);

            logger.info("stdout = [" + stdoutStr + "]");
            logger.info("stderr = [" + stderrStr + "]");

        } catch (IOException e) {
            logger.error("IO exception when attempting to open session." + e.getMessage());
            throw new SshManagerException("Unable to execute ssh command for user: [" + userName + "]");
        } finally {

            // The readers are closed in their own try, so the session close below still runs if
            // they fail.
            try {
                brStdout.close();
                brStderr.close();
            } catch (Exception e) {                        //NOSONAR
                logger.error("Error when closing the BufferedReader for stdout and stderr streams for com.ethz.ssh.Session");
            }

            // Runs on every path after the session opened, including the exceptions thrown above.
            sess.close();
        }
    }
}
