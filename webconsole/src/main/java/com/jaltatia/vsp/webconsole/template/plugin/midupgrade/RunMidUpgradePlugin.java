/*
 * Runs the mid-upgrade plugin workflow from the constructor. It fills a data container with the
 * template, the VM, the VM's first disk bean and the collection id, then drives the plugin's tasks
 * through a single-thread TaskExecutorImpl. Tasks and the result updater share that container, so
 * a parser task's String result becomes the command to execute. A lifecycle listener turns a
 * Failed workflow status into a RuntimeException.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.events.LifecycleEvent;
import com.jaltatia.vsp.common.vspworkflow.executor.impl.TaskExecutorImpl;
import com.jaltatia.vsp.common.vspworkflow.listener.LifecycleListener;
import com.jaltatia.vsp.common.vspworkflow.persistence.impl.WorkflowPersistenceManagerImpl;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;

import java.util.concurrent.Executors;

public class RunMidUpgradePlugin {
    private static Logger log = LoggerHelper.getLogger(RunMidUpgradePlugin.class);
    private TemplateBean parsedTemplate;

    public RunMidUpgradePlugin(TemplateBean parsedTemplate, VMBean vmBean) {
        log.info("in RunMidUpgradePlugin");

        // create the factory
        MidUpgradePluginWorkflowFactory factory = new MidUpgradePluginWorkflowFactory();
        MidUpgradePluginDataContainer dataContainer = (MidUpgradePluginDataContainer) factory.createDataContainer();
        // need to set parsedTemplate, vmBean, diskBean, vscId
        dataContainer.setParsedTemplate(parsedTemplate);
        // Only the first disk bean is used.
        dataContainer.setDiskBean(vmBean.getDiskBeans().get(0));
        dataContainer.setVmBean(vmBean);
        dataContainer.setVsCollectionId(parsedTemplate.getVscId());

        // create the task creator
        TaskCreator taskExecutorTaskCreator = factory
                .createTaskCreator(dataContainer, new WorkflowPersistenceManagerImpl("/tmp/foo", null));

        // start the task executor and wait for it. Also set up a lifecycle
        // listener.
        log.fine("about to run task executor");
        TaskExecutorImpl taskExecutor = new TaskExecutorImpl(Executors.newSingleThreadExecutor(),
                taskExecutorTaskCreator, new MidUpgradePluginTaskResultUpdater(dataContainer));
        // The listener is added before run so it is in place when the executor starts.
        taskExecutor.addListener(new MyLifecycleListener()); // see inner class
        taskExecutor.run();

        log.fine("done running task executor");
    }

    private class MyLifecycleListener implements LifecycleListener {
        @Override
        public void notify(LifecycleEvent event) {
            if (event == null) {
                log.info("event is null");
                return;
            }
            AllWorkflowsStatus.WorkflowStatus status = event.getWorkflowStatus();
            if (status == null) {
                log.info("status is null");
                return;
            }
            // Statuses are compared by their text. Null events and null statuses are only logged
            // and ignored.
            if (status.toString().equals(AllWorkflowsStatus.WorkflowStatus.Failed.toString())) {
                throw new RuntimeException(
                        "something went wrong with the mid-upgrade plugin execution. Need to roll back...");
            }

        }
    }
}
