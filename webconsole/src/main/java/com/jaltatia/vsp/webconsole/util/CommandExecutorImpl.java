/*
 * Runs an external process through Runtime.exec and drains its stdout and stderr on two
 * StreamGobbler threads into in-memory buffers. It returns the exit value and both texts in a
 * CommandExecutorOutput. The process, the killed flag, the stdin stream and the line observer are
 * per-instance fields, so kill() can destroy the latest process from another thread. The timeout
 * variant runs doit on a separate thread and kills the process when time runs out. Optionally,
 * each run is appended to /tmp/commands-run.log.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.ServerConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Helper class to execute a command a returns the exit value, error output, and the command output.
 * 
 */
public class CommandExecutorImpl {
  private static Logger       logger          = LoggerHelper.getLogger(CommandExecutorImpl.class);

  /**
   * Copied into the process's stdin and then closed. The field is not cleared, so later commands
   * on this instance read from it too.
   */
  private InputStream         inputStream     = null;
  private CommandOutputLineObserver outputLineObserver = null;
  /**
   * Holds the process of the latest doit call so kill() can destroy it.
   */
  private Process             process         = null;
  /**
   * Once set by kill() it is never reset, so later failures on this instance are no longer logged.
   */
  protected boolean           killed          = false;

  // The 'debug*' statics causes the output to be appended to /tmp/commands-run.log
  public static boolean       debugCommandEnabled = false;
  /**
   * Set by debugCmdStart and read by debugCmdComplete to report duration and command.
   */
  private long                startTime            = 0;
  private String              cmdRan               = "";

  public CommandExecutorImpl() {
  }

  public void setInput(InputStream is) {
    this.inputStream = is;
  }

  public void setOutputLineObserver(CommandOutputLineObserver outputLineObserver) {
    this.outputLineObserver = outputLineObserver;
  }

  /**
   * These overloads default envp and dir to null and wait to true. Array forms pass each element
   * as one argument. String forms let Runtime.exec split on whitespace, ignoring quotes.
   */
  public CommandExecutorOutput execute(String[] cmds) {
    return execute(cmds, null, null, true);
  }

  public CommandExecutorOutput execute(String[] cmds, String[] envp) {
    return execute(cmds, envp, null, true);
  }

  public CommandExecutorOutput execute(String[] cmds, String[] envp, String dir, boolean wait) {
    return doit(cmds, null, envp, dir, wait);
  }

  public CommandExecutorOutput execute(String cmd) {
    return execute(cmd, null, null, true);
  }

  public CommandExecutorOutput execute(String cmd, String[] envp) {
    return execute(cmd, envp, null, true);
  }

  public CommandExecutorOutput execute(String cmd, String[] envp, String dir,boolean wait) {
    return doit(null, cmd, envp, dir, wait);
  }

  public CommandExecutorOutput execute(final String[] cmds, final String cmd,
          final String[] envp, final String dir, long timeout) throws TimeoutException, Exception {

    Callable<CommandExecutorOutput> call = new Callable<CommandExecutorOutput>() {
      @Override
      public CommandExecutorOutput call() throws Exception {
        return doit(cmds, cmd, envp, dir, true);
      }
    };
    // Same label as in doit: the string command if given, else the array printed by ArrayUtils.
    String cmdout = cmd == null ? ArrayUtils.toString(cmds) : cmd;
    // A fresh single-thread executor per call, shut down in finally.
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    Future<CommandExecutorOutput> future = executorService.submit(call);
    try {
        // Blocks up to timeout milliseconds; for example, 5000 waits at most 5 s for doit to
        // return.
        return future.get(timeout, TimeUnit.MILLISECONDS);
    } catch(TimeoutException to) {
        logger.error("command " + cmdout + " timeout", to);
        // Destroying the process lets the worker thread's waitFor return instead of running on.
        kill();
        throw to;
    } catch(Exception t) {
        logger.error("command " + cmdout + " caught throwable", t);
        kill();
        // Also catches ExecutionException, which wraps any failure from doit, and an interrupt of
        // this waiting thread.
        throw t;
    } finally {
	if(executorService != null) {
            // shutdownNow interrupts the worker if it is still in waitFor or a gobbler join.
            executorService.shutdownNow();
        }
    }
  }

  public CommandExecutorOutput execdom0(String cmd) {
    // The command is one ssh argument, so it is not split locally and is handed to the remote
    // shell on the dom0 host.
    String[] dom0cmd = {"ssh", "root@" + ServerConfig.getDom0SymbolicName(), cmd};
    return execute(dom0cmd);
  }

  /**
   * Called to execute the given command.
   *
   * @param cmds The command and its arguments, used when not null
   * @param cmd The command to execute, used when cmds is null
   * @param envp Additional environment variables, added to the system environment
   * @param dir The working directory of the command
   * @param wait Boolean flag to indicate to wait for the return status flag
   * @return CommandExecutorOutput The exit value, standard output and standard error of the command
   */
  protected CommandExecutorOutput doit(String[] cmds, String cmd, String[] envp, String dir, boolean wait) {
    // Declared outside the try so finally can close them.
    ByteArrayOutputStream bosError = null;
    ByteArrayOutputStream bosOutput = null;
    String cmdout = cmd == null ? ArrayUtils.toString(cmds) : cmd;
    if (CommandExecutorImpl.debugCommandEnabled) {
        debugCmdStart(cmdout);
    }
    try {
        if (logger.isFineEnabled()) {
          logger.fine("Exec: " + cmdout);
        }
        Runtime runTime = Runtime.getRuntime();
        File dirFile = null;

        if (dir != null) {
          dirFile = new File(dir);
        }

        // A non-null envp makes exec replace the whole environment, so the current environment is
        // copied first and the extras appended. For example, {"A=1"} yields every inherited
        // variable plus A=1. With a null envp, the child inherits the environment directly.
        if (envp != null) {
            // retain system environment settings
            List<String> envPropsList = new ArrayList<String>();

            // get a map of system environment property names and values by using System.getenv()
            Map <String, String> systemEnvironment = System.getenv();
            Set <String> keys = systemEnvironment.keySet();

            for (String key : keys) {
              String value = systemEnvironment.get(key);
              envPropsList.add(key + "=" + value);
            }

            // now add new environment variables to this list
            for (String envProp : envp) {
              envPropsList.add(envProp);
            }

            // convert list to array
            envp = envPropsList.toArray(new String[]{});
        }

        StreamGobbler outputGobbler = null;
        StreamGobbler errorGobbler = null;

        CommandExecutorOutput ret = new CommandExecutorOutput();
        // The default value should be 1 - if it is set 0 it should mean that the basy
        // call was successful
        ret.setExitValue(1);
        // Cleared so a failed exec leaves null, and the wait, exit-value and destroy steps are
        // skipped.
        process = null;

        try {
          if (cmds != null) {
              process = runTime.exec(cmds, envp, dirFile);
          } else {
              process = runTime.exec(cmd, envp, dirFile);
          }
          bosError = new ByteArrayOutputStream();
          errorGobbler = new StreamGobbler(process.getErrorStream(), StreamType.ERROR, bosError);
          errorGobbler.setOutputLineObserver(outputLineObserver);

          bosOutput = new ByteArrayOutputStream();
          outputGobbler = new StreamGobbler(process.getInputStream(), StreamType.OUTPUT, bosOutput);
          outputGobbler.setOutputLineObserver(outputLineObserver);

          // The gobblers start before stdin is fed, so the child cannot stall on a full output
          // pipe while it waits for input.
          errorGobbler.start();
          outputGobbler.start();

          // If we have been given an input stream then copy it into
          // system process
          if (inputStream != null) {
            OutputStream processInput = process.getOutputStream();
            IOUtils.copy(inputStream, processInput);
            // Closing stdin gives the child end-of-file.
            processInput.close();
          }
        } catch (IOException ioe) {
          if(! killed ) {
            logger.error("Failed to execute: " + cmdout, ioe);
          }
          // Kept only if exec itself failed. When the process started, bosError exists and the
          // stderr text later overwrites this message.
          ret.setError(ioe.getMessage());
        }

        logger.fine("Waiting for the command to complete.");
        try {
          // With wait false this returns at once and the exit value stays 1. The output is
          // whatever the gobblers have copied so far.
          if (process != null && wait) process.waitFor();
        } catch (InterruptedException e) {
          if(! killed ) {
            logger.error("Unexpected exception", e);
          }
        }

        if (process != null && wait) {
          ret.setExitValue(process.exitValue());
        }

        try {
          // Each join waits up to 60 s (1000*60 ms) so the streams finish draining after the exit.
          // A gobbler still running after that leaves partial output.
          if (outputGobbler != null && wait) outputGobbler.join(1000*60);
        } catch (InterruptedException e) {
          if(! killed) {
            logger.error("Unexpected exception", e);
          }
        }

        try {
          if (errorGobbler != null && wait) errorGobbler.join(1000*60);
        } catch (InterruptedException e) {
          if(! killed ) {
            logger.error("Unexpected exception", e);
          }
        }

        if (bosOutput != null) ret.setOutput(bosOutput.toString());
        if (bosError != null) ret.setError(bosError.toString());

        if (logger.isFineEnabled()) {
          logger.fine("return code: " + ret.getExitValue());
          logger.fine("standard output: " + ret.getOutput());
          logger.fine("standard error:" + ret.getError());
        }

        if (CommandExecutorImpl.debugCommandEnabled) {
            debugCmdComplete(ret);
        }

        return ret;
    }finally {
      try {
        if (bosError != null) bosError.close();
        if (bosOutput != null) bosOutput.close();
      } catch (IOException ioe) {
        if(!killed) {
          logger.error("unable to close output", ioe);
        }
      }
      // destroy() runs here only when wait is true.
      if(process != null && wait) {
          // destroy() also runs after a normal exit, so the process's resources are released. A
          // process not waited for is left running; kill() can still end it.
          process.destroy();
      }
    }
  }

  // The 'debug*' call appends the output to /tmp/commands-run.log
  private void debugCmdStart(String cmd) {
    startTime = System.currentTimeMillis();
    cmdRan = cmd;
  }

  private void debugCmdComplete(CommandExecutorOutput out) {
    long duration = System.currentTimeMillis() - startTime;
    StringBuffer calledFrom = new StringBuffer();
    try {
        // Throwing and catching an exception captures the current call stack.
        throw new Exception();
    } catch(Exception e) {
        StackTraceElement[] sti = e.getStackTrace();
        // Skip enough to get the caller of CommandExecutor
        for (int i=6; i<sti.length && i < 12; i++) {
            calledFrom.append(sti[i].getFileName() + ":" + sti[i].getLineNumber());
            if (i+1 < sti.length)
                calledFrom.append(" | ");
        }
        // Runs whose caller frames include "Statistics" are not logged.
        if (calledFrom.indexOf("Statistics") != -1)
            return;
    }

    try {
        // true opens the file in append mode.
        FileWriter fstream = new FileWriter("/tmp/commands-run.log", true);
        BufferedWriter bw = new BufferedWriter(fstream);
        bw.write(new Date() + " (duration=" + duration + "ms) " + cmdRan + "\n");
        bw.write("Called from: " + calledFrom.toString() + "\n");
        bw.write("Status: " + out.getExitValue() + "\n");
        bw.write("Error: " + out.getError() + "\n");
        bw.write("Output: " + out.getOutput() + "\n");
        bw.write("===============================================\n\n");
        bw.close();
    } catch (Exception e) {
        System.err.println("Error: " + e.getMessage());
    }
  }

  /**
   * killed is set before destroy, so the IOException and InterruptedException errors that follow
   * are not logged. If no process has started, this only logs.
   */
  public void kill() {
    logger.info("kill called");
    killed = true;
    if (process != null) {
        logger.info("Calling process.destroy() ");
        process.destroy();
    } else {
        logger.info("process is null");
    }
  }

  /**
   * Only OUTPUT reaching end-of-stream triggers commandComplete.
   */
  enum StreamType {
    OUTPUT, ERROR
  }

  /**
   * Copies one process stream line by line into os and reports each line to the observer. The
   * observer is locked for each call, so the stdout and stderr threads never call it at the same
   * time.
   */
  class StreamGobbler extends Thread {
    InputStream is;
    StreamType type;
    OutputStream os;
    boolean terminated;
    CommandOutputLineObserver lineObserver = null;

    StreamGobbler(InputStream is, StreamType type) {
      this(is, type, null);
    }

    StreamGobbler(InputStream is, StreamType type, OutputStream redirect) {
      this.is = is;
      this.type = type;
      this.os = redirect;
      this.terminated = false;
    }

    public void setOutputLineObserver(CommandOutputLineObserver outputLineObserver) {
      this.lineObserver = outputLineObserver;
    }

    @Override
    public void run() {
      // Uses the platform default charset.
      BufferedReader br =  new BufferedReader(new InputStreamReader(is));
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
      try {
        // The loop ends only at end-of-stream or on an IOException.
        while(true) {
            if(os != null) {
                String s = br.readLine();
                if (s != null) {
                    // readLine strips line terminators and "\n" is appended, so "a\r\nb" is stored
                    // as "a\nb\n", with a final newline even if the input lacked one.
                    bw.write(s + "\n");
                    bw.flush();
                    if (lineObserver != null) {
                      synchronized (lineObserver) {
                        lineObserver.outputLine(s);
                      }
                    }
                } else {
                    if (lineObserver != null) {
                      synchronized (lineObserver) {
                        if (type == StreamType.OUTPUT) lineObserver.commandComplete();
                      }
                    }
                    break;
                }
            }
        }
      } catch (IOException ioe) {
        if(!killed) {
          logger.error("Unexpected exception from IOUtils.copy", ioe);
        }
      } finally {
         try {
            if(os != null) {
                // Each line is already flushed through bw; this final flush is for os itself.
                os.flush();
            }
         } catch (IOException e) {
         }
      }
    }
  }

  /**
   * Resets the logger instance
   */
  public static void resetLogger() {
    // Re-fetches the shared static logger under the CommandExecutor class, so every instance logs
    // through the new one.
    logger = LoggerHelper.getLogger(CommandExecutor.class);
  }

}
