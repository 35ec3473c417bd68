/*
 * Runs an external command through Runtime.exec, optionally in a given working directory and with
 * an environment, and collects its stdout and stderr in memory through two StreamGobbler threads.
 * setInput stores a stream that the next execute call copies to the child's stdin and then closes
 * and clears, so input must be set again before every call that needs it. When waiting, both
 * threads are joined and the exit value is recorded. Otherwise the result holds whatever output
 * was copied so far and the process keeps running. Any failure is rethrown as
 * CommandExecutionException carrying only the cause's message.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl.tempcopyfromwebconsole;

import com.jaltatia.common.logging.client.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class CommandExecutorImpl implements CommandExecutor {

    /**
     * Shared by all instances and by the inner gobbler threads, which log copy failures through
     * it.
     */
    private static Logger logger = LoggerHelper.getLogger(CommandExecutorImpl.class);

    /**
     * Pending stdin source, set by setInput and consumed by the next execute. Concurrent calls on
     * one instance share this field.
     */
    private InputStream inputStream = null;

    @Override
    public void setInput(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public CommandExecutorOutput execute(String[] cmdarray) throws CommandExecutionException {
        // Both short overloads run in the directory returned by OSHelper.getCurrentDir() and wait
        // for completion. A null envp lets the child inherit this JVM's environment.
        return execute(cmdarray, null, OSHelper.getCurrentDir(), true);
    }

    @Override
    public CommandExecutorOutput execute(String[] cmdarray, String[] envp) throws CommandExecutionException {
        return execute(cmdarray, envp, OSHelper.getCurrentDir(), true);
    }

    @Override
    public CommandExecutorOutput execute(String[] cmdarray, String[] envp, String currentDir, boolean waitForCompletion) throws CommandExecutionException {
        ByteArrayOutputStream bosError = null;
        ByteArrayOutputStream bosOutput = null;
        Process process = null;
        // Set to true only just before a successful return without waiting, so the finally block
        // leaves that process alive.
        boolean detached = false;
        try {
            // The guard avoids building the space-joined command string when fine logging is off.
            if (logger.isFineEnabled()) {
                StringBuffer strBuffer = new StringBuffer();
                for (String cmd : cmdarray) {
                    strBuffer.append(cmd);
                    strBuffer.append(" ");
                }
                logger.fine("command is going to be executed: " + strBuffer.toString());
            }

            // Invoke the process_command with required parameters
            Runtime runTime = Runtime.getRuntime();

            // A non-null directory must exist and be a directory before exec runs. The
            // null-directory branches use the JVM's working directory.
            if (currentDir != null) {
                File dir = new File(currentDir);
                if (!dir.exists()) {
                    throw new CommandExecutionException("Directory [" + currentDir + "] doesn't exist");
                } else if (!dir.isDirectory()) {
                    throw new CommandExecutionException("Directory [" + currentDir + "] doesn't exist");
                }
                process = runTime.exec(cmdarray, envp, dir);
            } else if (envp != null) {
                process = runTime.exec(cmdarray, envp);
            } else {
                process = runTime.exec(cmdarray);
            }

            // collect stderr
            bosError = new ByteArrayOutputStream();
            // Both pipes are drained on their own threads, started before stdin is written,
            // because a child blocked on a full stdout or stderr pipe would never read its input
            // or exit.
            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR", bosError);

            // collect stdout
            bosOutput = new ByteArrayOutputStream();
            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT", bosOutput);

            // start reading the outputs for the streams that most likely have
            // output
            errorGobbler.start();
            outputGobbler.start();

            if (inputStream != null) {
                OutputStream os = process.getOutputStream();
                // Reads the whole input stream to its end before the child's stdin is closed.
                IOUtils.copy(inputStream, os);
                os.close(); // this is important to signal the process of the end
                            // of stream
            }

            logger.fine("Waiting for the command to complete.");

            // When waiting, the readers are joined before the buffers are read, so both buffers
            // hold the complete output.
            if (waitForCompletion) {
                outputGobbler.join();
                errorGobbler.join();
                // waitFor comes after the joins. The gobblers finish only when the child closes
                // its pipes, normally when it exits.
                process.waitFor();
            }

            CommandExecutorOutput ret = new CommandExecutorOutput();

            // Note: the exit value is valid only is we wait for the process to
            // end
            if (waitForCompletion) {
                // exitValue is read only after waitFor, because on a running process it throws
                // IllegalThreadStateException. Without waiting, ret keeps whatever exit value
                // CommandExecutorOutput starts with.
                int exitValue = process.exitValue();
                ret.setExitValue(exitValue);
            }
            // Decodes the buffers with the platform default charset. Without waiting, the gobblers
            // may still be writing, so the text can be partial.
            ret.setOutput(bosOutput.toString());
            ret.setError(bosError.toString());

            if (logger.isFineEnabled()) {
                logger.fine("return code: " + ret.getExitValue());
                logger.fine("standard output: " + ret.getOutput());
                logger.fine("standard error:" + ret.getError());
            }

            detached = !waitForCompletion;
            return ret;
        } catch (Exception e) {
            // The stack trace goes to stderr and only the message is kept, so a cause with no
            // message yields an exception whose message is null.
            e.printStackTrace();
            throw new CommandExecutionException(e.getMessage());
        } finally {
            // The input stream is closed and cleared on every outcome, so one setInput serves at
            // most one execute call.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // We can only print stack trace at this point.
                    e.printStackTrace();
                }
                inputStream = null;
            }
            // Closing a ByteArrayOutputStream has no effect, so gobblers of a still-running
            // process can keep writing into these buffers.
            if (bosError != null) {
                try {
                    bosError.close();
                } catch (IOException e) {
                    // We can only print stack trace at this point.
                    e.printStackTrace();
                }
            }
            if (bosOutput != null) {
                try {
                    bosOutput.close();
                } catch (IOException e) {
                    // We can only print stack trace at this point.
                    e.printStackTrace();
                }
            }

            // Runs on every path except a successful non-waiting call. On a waiting success the
            // process has already ended.
            if (process != null && !detached)
                process.destroy();
        }
    }

    /**
     * Thread that copies one process stream into the redirect target until end of stream. The
     * two-argument constructor passes a null target, in which case run reads nothing and ends at
     * once.
     */
    class StreamGobbler extends Thread {
        InputStream is;
        String type;
        OutputStream os;
        boolean terminated;

        StreamGobbler(InputStream is, String type) {
            this(is, type, null);
        }

        StreamGobbler(InputStream is, String type, OutputStream redirect) {
            this.is = is;
            this.type = type;
            this.os = redirect;
            this.terminated = false;
        }

        @Override
        public void run() {
            try {
                if (os != null)
                    IOUtils.copy(is, os);
            } catch (IOException ioe) {
                // The error is logged and not propagated. The buffer keeps the bytes copied before
                // the failure.
                logger.error("Unexpected exception from IOUtils.copy", ioe);
            } finally {
                if (os != null) {
                    try {
                        // The flush runs in the finally block so data reaches the target even
                        // after a copy error. Flush errors are ignored.
                        os.flush();
                    } catch (IOException ioe) {
                    }
                }
            }
        }
    }
}
