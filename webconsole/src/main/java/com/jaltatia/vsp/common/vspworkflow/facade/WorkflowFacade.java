package com.jaltatia.vsp.common.vspworkflow.facade;

import com.jaltatia.vsp.common.vspworkflow.DataContainer;

/**
 * Entry point that builds one workflow's collaborators from its data.
 */
public interface WorkflowFacade {

    /**
     * Create the main workflow objects.
     * @param data The data needed to run a workflow.
     * @return The bean holding the created workflow objects.
     */
    WorkflowBean createWorkflow(DataContainer data);

}
