/*
 * Workflow step that waits for the shared WebappNotifier to report the webapp as complete,
 * consumes that completion, hides the preinstall pop-up and pauses two seconds before succeeding.
 * Cancelling signals the notifier to release the wait and undeploys the preinstall war.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;
import java.util.concurrent.Callable;

public class WaitPreInstallPluginConfirmationTask  implements Serializable, Callable<Boolean>, Cancelable {

    private static final long serialVersionUID = 1L;
    private static transient Logger logger = LoggerHelper.getLogger(WaitPreInstallPluginConfirmationTask.class);
    private PreinstallPluginProvider preinstallPluginProvider;

    public WaitPreInstallPluginConfirmationTask(PreinstallPluginProvider preinstallPluginProvider) {
        this.preinstallPluginProvider = preinstallPluginProvider;
    }

    public Boolean call() throws TaskException {
       WebappNotifier notifier = WebappNotifier.getInstance();
       // A completion signalled before this task ran is consumed here without blocking.
       if (notifier.isComplete()){
          notifier.clearComplete();
          logger.info("webapp has completed");
       } else {
          if ( logger.isFinestEnabled()){
             logger.finest("webapp has not responded yet");
          }
          notifier.waitForComplete();
          logger.info("done waiting, isComplete = " + notifier.isComplete());
          // The flag is checked again after waiting and cleared only if set, so call still
          // succeeds when it is not set.
          if ( notifier.isComplete()){
             notifier.clearComplete();
          }
       }


        preinstallPluginProvider.setShouldShowPreinstallPopUp(false);
        try{
            // An interruption of the two-second pause is ignored.
            Thread.sleep(2000);
        } catch(InterruptedException e) {

        }
        return true;
    }

    public void cancel() {
        logger.info("cancelTask called - interupt notifier");
        WebappNotifier notifier = WebappNotifier.getInstance();
        notifier.completed();
        logger.info("Undeploy preinstall war");
        try {
           // An undeploy failure is logged and not rethrown, so cancel does not fail because of
           // it.
           WarDeployHelper warDeployHelper = WarDeployHelperFactory.getInstance();
           warDeployHelper.unDeployWar();
        } catch(Exception ex) {
           logger.error("Undeploy war failed", ex);
        }
    }
}
