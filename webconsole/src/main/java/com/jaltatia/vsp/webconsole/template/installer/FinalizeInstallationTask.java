/*
 * Performs the closing steps of a template install or upgrade as one workflow task that cannot be
 * undone. call replaces the installed OVF specification file, registers a new current-template
 * bean and writes the OVF environment and group id files. It then detaches the install media,
 * updates which VMs statistics are collected for, runs a collection script and writes an audit log
 * entry. If failover is configured, it also refreshes the dedicated NIC on the remote node. Most
 * steps only log their failures; the audit log step is the only one that turns an exception into a
 * TaskException, and undo does nothing.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.statistics.StatisticsCollector;
import com.jaltatia.vsp.webconsole.statistics.VspStatistics;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DedicatedNicUtilities;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

public class FinalizeInstallationTask implements Serializable, Callable<Boolean>, Undoable{ 
    private static transient Logger logger = LoggerHelper.getLogger(FinalizeInstallationTask.class);
    private static final long serialVersionUID = 1L;
    /**
     * Path of the new template file; when null nothing is copied, though old template files are
     * still deleted.
     */
    private String ovfFilename;
    private TemplateBean newTemplateBean;
    /**
     * Compared with TemplateConfig.CD_DVD and USB_DISK to choose which medium to detach; any other
     * value, including null, detaches nothing.
     */
    private Object templateInstallMedia;
    /**
     * The template being replaced; null for a fresh install, in which case every new VM is added
     * to statistics. Also passed to the dedicated NIC refresh.
     */
    private TemplateBean oldTemplateBean;
    private boolean isUpgrade;
    /**
     * Name written into the audit log entry.
     */
    private String user;
    
    public FinalizeInstallationTask(
            String ovfFilename,
            TemplateBean newTemplateBean,
            Object templateInstallMedia,
            TemplateBean oldTemplateBean,
            boolean isUpgrade,
            String user)
    {
        this.ovfFilename = ovfFilename;
        this.newTemplateBean = newTemplateBean;
        this.templateInstallMedia = templateInstallMedia;
        this.oldTemplateBean = oldTemplateBean;
        this.isUpgrade = isUpgrade;
        this.user = user;
    }

    
    /**
     * {@inheritDoc}
     */
    public Boolean call() throws TaskException {
        logger.info("FinalizeInstallationTask");
        // Deletion and copy share one try, so a failed deletion skips the copy; either way only an
        // error is logged and the task goes on.
        try {
            // remove the currently installed template files, before putting a new one in directory
            FileUtil
                    .deleteFilesInDirectory(TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN, TemplateConfig.TEMPLATE_EXT);
            logger.fine("Ready to copy template file: " + ovfFilename);
            /* There is nothing to copy when ovfFilename is null */
            if (ovfFilename != null) {
                FileUtil.copyFileToDir(ovfFilename, TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN);
            }
        } catch (Exception e) {
            logger.error("FileUtil ERROR - " + e.getMessage());
        }

        CurrentlyInstalledTemplateBean currentlyInstalledTemplateBean = new CurrentlyInstalledTemplateBean();
        // Set before onTemplateUpdate is called, so the refresh runs with the new current-template
        // bean in place.
        AppRuntime.getInstance().setCurrentTemplate(currentlyInstalledTemplateBean);
        // refresh template definition collection after installing the new template
        AppRuntime.getInstance().onTemplateUpdate();
        // create OVF environment and groupID files
        newTemplateBean.createOvfEnvFile();
        newTemplateBean.createGroupIdFile();

        Dom0CommandExecutor dom0CommandExecutor =
                        Dom0CommandExecutorFactory.createDom0CommandExecutor();

        DomUCommandExecutor domUCommandExecutor =
        		DomUCommandExecutorFactory.createDomUCommandExecutor();

        // equals is called on the constant, so a null templateInstallMedia matches neither branch.
        if(TemplateConfig.CD_DVD.equals(templateInstallMedia)){
            VspSystemUtilities.unmountAndDetachCD(dom0CommandExecutor,domUCommandExecutor,1000L);
        } else if (TemplateConfig.USB_DISK.equals(templateInstallMedia)){
            VspSystemUtilities.unmountAndDetachUSB(dom0CommandExecutor,domUCommandExecutor,1000L);
        }
        
        // Add/Remove VMs from statistics collection as required
        Set<String> oldVms = getVmNames(oldTemplateBean);
        // Example: old VMs {a, b} and new VMs {b, c} remove a and add c to statistics collection,
        // leaving b as it is.
        Set<String> newVms = getVmNames(newTemplateBean);
        
        logger.info("oldVms=" + oldVms + " newVms=" + newVms);

        StatisticsCollector statisticsCollector = VspStatistics.getStatisticsCollector();
        // With no collector, no VM list changes are made at all.
        if (statisticsCollector != null)
        {
            for (String v : oldVms)
            {
                if (!newVms.contains(v))
                {
                    statisticsCollector.removeVm(v);
                }
            }
            for (String v : newVms)
            {
                if (!oldVms.contains(v))
                {
                    statisticsCollector.addVm(v);
                }            
            }
        }

        // Run the gdc.pl script with its default argument; failures are only logged
        try 
        {
            String tempPmtFileGenCmd = "/opt/collectd/scripts/gdc.pl default";
            // A non-zero exit and exceptions are only logged, so this step never fails
            // the task.
            CommandExecutorOutput tempPmtFileGenOut = domUCommandExecutor.runCommand(tempPmtFileGenCmd);
            if(tempPmtFileGenOut.getExitValue() != 0)
            {
                logger.error("Error - executing the command: " + tempPmtFileGenCmd);
                logger.error("Exit value: " + tempPmtFileGenOut.getExitValue());
                logger.error("Output: " + tempPmtFileGenOut.getOutput());
                logger.error("Error" + tempPmtFileGenOut.getError());
            }
        } catch(Exception ex) {
            logger.error("Error - running the gdc.pl script: " + ex.getMessage());
        }
                
                
        // The exception is rethrown as TaskException with its message only, failing the task after
        // all earlier steps have already run.
        try {
            if(isUpgrade) {
                addAuditLog(user, "Template upgraded . . ");        
            } else {
                addAuditLog(user, "Template Installed . . ");
            }  
        } catch(Exception e) {
            throw new TaskException(e.getMessage());
        }    
        
        // Refresh the dedicated NIC on the remote node if failover is configured
        try{
            HaCommandExecutor haExecutor = HaCommandExecutorFactory.getCommandExecutor();
            boolean failoverConfigured = haExecutor.isConfigured();
            // The refresh uses the old template bean; a false result or a ClusteringException is
            // logged and does not fail the task.
            if(failoverConfigured)
                if(!DedicatedNicUtilities.refreshDedicatedNicOnRemoteNode(oldTemplateBean))
                    logger.error("An error occurred while copying the dedicated NIC on the remote node");
        }catch(ClusteringException ce){
            logger.error("An error occurred while copying the dedicated NIC on the remote node:"+ce.getMessage());
        }

        return true;
    }

    private Set<String> getVmNames(TemplateBean templateBean)
    {
        // A null template gives an empty set, and duplicate VM names collapse into one entry.
        Set<String> ret = new HashSet<String>();
        if (templateBean != null)
        {
            for (VMBean v : templateBean.getVmBeans())
            {
                ret.add(v.getName());
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    public void undo() {
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void clearUndoState() {
        /* No undo state needs to be cleared; this does nothing. */
    }

    /*
     * Writes the audit log --
     * */
    public void addAuditLog(String user, String message) {
        // Writes the entry at info level through the class logger, prefixed with the audit marker
        // and the user name.
        logger.info(TemplateConfig.VSP_WEBCONSOLE_AUDIT_LOG + "- User : " + user + " -" + message);    	
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getUndoProblem() {
        // Nothing is undone, so no problem is reported.
        return null;
    }
    

}
