package com.jaltatia.vsp.common.vspworkflow;

public interface WorkflowCondition {
    /**
     * @return true if the workflow should be executed, else false.
     */
    public boolean isCondition() throws Exception;
}
