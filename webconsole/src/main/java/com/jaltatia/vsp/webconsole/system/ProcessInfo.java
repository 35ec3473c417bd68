package com.jaltatia.vsp.webconsole.system;

/**
 * Identifies the running console process in the logs: its operating system process id and name.
 */
public class ProcessInfo {

    private String processId;
    private String processName;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
}
