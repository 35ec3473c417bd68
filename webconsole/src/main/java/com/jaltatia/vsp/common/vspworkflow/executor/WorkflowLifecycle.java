/*
 * Contract to begin a workflow's execution and to request its cancellation.
 */
package com.jaltatia.vsp.common.vspworkflow.executor;

public interface WorkflowLifecycle {

  public void start();
  public void cancel();
}
