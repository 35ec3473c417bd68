/*
 * Holds one command to run over SSH, together with its run settings and its result fields. The
 * settings are the command text, pauses before and after it, the expected output and how to
 * compare it, whether a failure should stop further commands, and whether the text may be logged.
 * Output, error text and exit status have setters, so results can be written back into the same
 * object that SshManager.executeCommand receives.
 */
package com.jaltatia.vsp.security.ssh;

public class SshCommand {
    /**
     * Chosen per command; the constructor turns a null choice into CONTAINS, but setMatchCriteria
     * stores null as given.
     */
    public enum MatchCriteria {
        CONTAINS, MATCHES, IGNORE;
    }

    private String cmd;
    private long waitBeforeCmdMillis = 0;
    private long waitAfterCmdMillis = 0;
    /**
     * Output and error start as empty strings rather than null, so callers can read them before
     * any result is set.
     */
    private String commandOutput = "";
    private String commandError = "";
    /**
     * Stays -1 until setExitStatus is called, which marks a command with no recorded exit status.
     */
    private int exitStatus = -1;

    private String expectedOutput;
    private MatchCriteria matchCriteria;
    private boolean stopIfFailed;

    /**
     * Defaults to true; pass false in the constructor to mark a command whose text should not be
     * logged.
     */
    private boolean okayToLogCommand = true;

    public SshCommand(String cmd, long waitBeforeCmdMillis, long waitAfterCmdMillis, String expectedOutput, MatchCriteria matchCriteria, boolean stopIfFailed, boolean okayToLogCommand) {
        this.cmd = cmd;
        this.waitBeforeCmdMillis = waitBeforeCmdMillis;
        this.waitAfterCmdMillis = waitAfterCmdMillis;
        this.commandOutput = this.commandOutput;

        this.expectedOutput = expectedOutput;

        // A null argument falls back to CONTAINS, so a newly built command always has a criterion.
        if (matchCriteria == null) {
            this.matchCriteria = MatchCriteria.CONTAINS;
        } else {
            this.matchCriteria = matchCriteria;
        }

        this.stopIfFailed = stopIfFailed;

        this.okayToLogCommand = okayToLogCommand;

    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public long getWaitBeforeCmdMillis() {
        return waitBeforeCmdMillis;
    }

    public void setWaitBeforeCmdMillis(long waitBeforeCmdMillis) {
        this.waitBeforeCmdMillis = waitBeforeCmdMillis;
    }

    public long getWaitAfterCmdMillis() {
        return waitAfterCmdMillis;
    }

    public void setWaitAfterCmdMillis(long waitAfterCmdMillis) {
        this.waitAfterCmdMillis = waitAfterCmdMillis;
    }

    public String getCommandOutput() {
        return commandOutput;
    }

    public void setCommandOutput(String commandOutput) {
        this.commandOutput = commandOutput;
    }

    public MatchCriteria getMatchCriteria() {
        return matchCriteria;
    }

    public void setMatchCriteria(MatchCriteria matchCriteria) {
        this.matchCriteria = matchCriteria;
    }

    public String getExpectedOutput() {
        return expectedOutput;
    }

    public void setExpectedOutput(String expectedOutput) {
        this.expectedOutput = expectedOutput;
    }

    public boolean isStopIfFailed() {
        return stopIfFailed;
    }

    public void setStopIfFailed(boolean stopIfFailed) {
        this.stopIfFailed = stopIfFailed;
    }

    /**
     * True only for a non-null, non-empty expected output; both null and "" give false.
     */
    public boolean isOutputExpected() {
        if (this.expectedOutput != null && this.expectedOutput.length() != 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isOkayToLogCommand() {
        return okayToLogCommand;
    }

    public void setOkayToLogCommand(boolean okayToLogCommand) {
        this.okayToLogCommand = okayToLogCommand;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public void setExitStatus(int exitStatus) {
        this.exitStatus = exitStatus;
    }

    public String getCommandError() {
        return commandError;
    }

    public void setCommandError(String commandError) {
        this.commandError = commandError;
    }
}
