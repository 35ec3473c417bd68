package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBackup;
import com.jaltatia.vsp.webconsole.template.TemplateBackupFactory;
import com.jaltatia.vsp.webconsole.template.VMBean;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;

/**
 *
 * Handler for OVA Template Commit Installation on user directive
 */
public class UserCommitTask implements Serializable, Callable<Boolean>{

    private static transient Logger logger = LoggerHelper.getLogger(UserCommitTask.class);

	private static final long serialVersionUID = 1L;

    public static String TEMPLATE_LOGGING_FILE = "/tmp/TemplateInstall.txt";

    private String user;
	private List<VMBean> installedVmsChanged;

	public UserCommitTask(String user, List<VMBean> installedVmsChanged){
		super();
		this.user = user;
		this.installedVmsChanged = installedVmsChanged;
	}

    /**
     * Entry method
     */
	public Boolean call() throws TaskException{
        logger.info("UserCommitTask");
        // The audit entry is written only after the commit succeeds. A failed commit is logged
        // but does not fail the task, as a failure here would roll back the committed upgrade.
        if (userCommitTemplateInstall()) {
            addAuditLog(user, "Template committed . . ");
        }
		return true;
	}

    /**
     * Write an audit entry to the log
     *
     * @param user
     * @param message
     */
   public void addAuditLog(String user, String message){
      logger.info(TemplateConfig.VSP_WEBCONSOLE_AUDIT_LOG + "- User : " + user + " -" + message);

   }

   /**
    * Commit the new template
    */
	public boolean userCommitTemplateInstall(){
        logger.info("userCommitTemplateInstall START");
        try	{
            invokeCommitScript();
            return true;
        } catch(TaskException e){
            logger.error("Template installation User Commit error: " + e.getMessage());
            return false;
        }
    }


    /**
     * Commit the changed VMs and remove the backup directory
     *
     * @throws TaskException
     */
    private void invokeCommitScript() throws TaskException {

        boolean status = true;
        // The backup directory is removed only after every changed VM has been committed. Any
        // exception skips that removal and is rethrown as a TaskException carrying the same
        // message.
        try {
            logger.info("Invoking the commit script....");
            status = commitVirtualMachines(status);
            logger.info("Invoked the commit script.....");
        } catch (Exception e) {
            status = false;
            logger.error("Exception in Commit Thread -" + e.getMessage());
            throw new TaskException(e.getMessage());
        }

        // Remove the backup directory
        BackupBeforeUpgradeTask.deleteBackupDir();
    }

    /**
     * Commit the template for all changed VMs
     */

    public boolean commitVirtualMachines(boolean status) throws Exception{
        TemplateBackup templateBackup = TemplateBackupFactory.newInstance();
        logger.info("Commit using old template");
        // VMs are committed in list order, and an exception from one stops the rest. The method
        // returns true whatever status is passed in.
        for (VMBean vm : installedVmsChanged) {
            logger.info("Removing old vm:"+ vm.getName());
            templateBackup.commitTemplate(vm);
        }
        return true;
    }

}
