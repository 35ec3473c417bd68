package com.jaltatia.vsp.webconsole.util;

/**
 * Result of a command run by the command executors: the exit value, the standard output and the
 * error output.
 */
public class CommandExecutorOutput {

    private int exitValue;
    private String output;
    private String error;

    public CommandExecutorOutput() {
    }

    public int getExitValue() {
        return exitValue;
    }

    public void setExitValue(int exitValue) {
        this.exitValue = exitValue;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
