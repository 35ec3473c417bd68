/*
 * Exposes per-task progress entries and overall workflow progress for display.
 */
package com.jaltatia.vsp.common.vspworkflow.uifeeders;

import java.util.List;

public interface TaskProgressFeeder {
    public List <TaskProgressInfo> getTaskProgressInfo();
    public WorkflowProgressInfo getWorkflowProgressInfo();
}
