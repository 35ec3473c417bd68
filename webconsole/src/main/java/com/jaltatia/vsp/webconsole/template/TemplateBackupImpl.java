/*
 * Backs up a VM's state on dom0 before its template is changed, and later either rolls that state
 * back or discards the backup. backupAction first stops the VM if it is running. It then unplugs
 * the dedicated NICs that the old template gave the VM, backs up each logical volume that the two
 * templates do not preserve, and backs up the xen config. restoreAction reverses these steps and
 * then re-registers and starts the VM, while commitTemplate deletes the backups. Every dom0 step
 * is a shell command sent through a Dom0CommandExecutor with names wrapped by shellQuote, and each
 * result is judged only by its exit value.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DedicatedNicUtilities;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.TemplateParserUtils;

import java.util.List;

public class TemplateBackupImpl implements TemplateBackup {

	private static Logger logger = LoggerHelper
			.getLogger(TemplateBackupImpl.class);

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.template.TemplateBackup#backupAction(com.jaltatia.vsp.webconsole.template.VMBean, com.jaltatia.vsp.webconsole.template.TemplateBean, com.jaltatia.vsp.webconsole.template.TemplateBean)
	 */
	public void backupAction(VMBean changedVM, TemplateBean oldTemplate, TemplateBean newTemplate) throws Exception{

		// The disk list is read before the VM is destroyed; a null list skips the disk backup with
		// only an error log.
		List<DiskBean> dbList = changedVM.getDiskBeans();

		// create the command executor
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory
				.createDom0CommandExecutor();

		CommandExecutorOutput output = new CommandExecutorOutput();
		// vm_check's exit value picks the branch: 0 is treated as not running, 1 as running and
		// stopped first, and anything else throws before any backup is taken.
		output = dom0CommandExecutor.vmCheck(changedVM.getName());
		switch (output.getExitValue()) {
		case 0:
			logger.info("VM " + changedVM.getName()
					+ " is not running (do not need to destroy)");
			break;
		case 1:
			logger.info("VM " + changedVM.getName()
					+ " is running. Going to destroy it now.");
			shutdownAndDestroyVm(changedVM.getName());
			break;
		default:
			logError("vm_check for " + changedVM.getName(), output);
			throw new Exception("Error checking if VM "
					+ changedVM.getName() + " is running");
		}
		
		// backup dedicated nic assigned to VMs
		backupDnic(changedVM, oldTemplate);
		// lv backup
		if (dbList != null) {
			for (DiskBean db : dbList) {
				// A disk that is not preserved between the old and new templates gets an
				// lv_backup. The first failing disk throws, so later disks and the xen config are
				// not backed up.
				if (TemplateParserUtils.isDiskPreserved(db.getId(), oldTemplate, newTemplate)) {
					logger.info("disk "+ db.getId() + " is preserved");
				} else {
					String cmd = TemplateConfig.scriptPath
							+ "lv_backup " + shellQuote(db.getId());
					// execute the command
					output = dom0CommandExecutor
							.runSshCommand(cmd);
					switch (output.getExitValue()) {
					case 0:
						logger.info("VM " + db.getId()
								+ " backup successful");
						break;
					default:
						logError(cmd + "\nlv_backup for " + db
								.getId(), output);
						throw new Exception("lv_backup failed");
					}
				}
			}
		} else {
			logger.error("Impossible to find the disks for "
					+ changedVM.getName());
		}
		
		// file xen cfg backup
		String cmd = TemplateConfig.scriptPath + "xencfg_backup "
				+ shellQuote(changedVM.getName()) + " "
				+ shellQuote(changedVM.getName()
				+ TemplateConfig.xenCfgBackupSuffix);
		// execute the command
		output = dom0CommandExecutor.runSshCommand(cmd);
		switch (output.getExitValue()) {
		case 0:
			logger.info("xen config file " + changedVM.getName()
					+ " backup successful");
			break;
		default:
			// Dedicated NICs and volumes are restored and the VM is re-registered and started before
			// throwing, so the caller gets the VM back running.
			restoreDnic(changedVM, oldTemplate);
			// This uses the same preserved-disk test as the backup loop, so only volumes that were
			// given an lv_backup get an lv_restore.
			restoreLv(changedVM, oldTemplate, newTemplate);
			createVm(changedVM);
			logError(cmd + "\nxen config file for "
					+ changedVM.getName(), output);
			throw new Exception("backup xen config failed");
		}
	}

	/**
	 * Tries a graceful shutdown first, capped at five minutes by the timeout wrapper, then always
	 * runs destroy and delete. A failed shutdown is only logged, while a failed destroy or delete
	 * throws.
	 */
	private void shutdownAndDestroyVm(String vmName) throws Exception{
		logger.info("shutdownAndDestroyVm " + vmName);
		String cmd = "/opt/jaltatia/bin/timeout 5m xm shutdown -w " + shellQuote(vmName);
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();;
		CommandExecutorOutput output=dom0CommandExecutor.runSshCommand(cmd);
		if(output.getExitValue()==0){
			logger.info("VM "+vmName+" was gracefully shutdown");
		}else{
			logError("xm shutdown failed for "+vmName, output);
			logger.info("Will destroy/delete it anyway");
		}
		
		// The && makes xm delete run only if xm destroy exits 0, so one exit value covers both
		// commands.
		cmd = "xm destroy " + shellQuote(vmName) + " && xm delete " + shellQuote(vmName);
		dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();;
		output = dom0CommandExecutor.runSshCommand(cmd);
		
		if(output.getExitValue() == 0){
			logger.info("VM " + vmName + " destroyed and deleted");
		}
		else {
			logError("xm destroy for "+vmName, output);
			throw new Exception("Unable to destroy VM " + vmName);
		}
	}


	/**
	 * Finds the old-template VM by name (every match, if names repeat) and removes each of its
	 * assigned dedicated NICs by PCI id and default location. If the VM is not in the old
	 * template, nothing is removed.
	 */
	private void backupDnic(VMBean changedVM, TemplateBean oldTemplate) {
		for(VMBean oldVm : oldTemplate.getVmBeans()){
			if(oldVm.getName().equals(changedVM.getName())){
				for(DedicatedNic oldVMDNic: oldVm.getNicBeans()){
					if(oldVMDNic.isAssigned()){
						DedicatedNicUtilities.removeDedicatedNic(oldVMDNic.getPciId(), oldVMDNic.getNicDefaultLocation());
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.template.TemplateBackup#restoreAction(com.jaltatia.vsp.webconsole.template.VMBean, com.jaltatia.vsp.webconsole.template.TemplateBean, com.jaltatia.vsp.webconsole.template.TemplateBean)
	 */
	public void restoreAction(VMBean changedVm, TemplateBean oldTemplate, TemplateBean newTemplate) {
		logger.info("Restoring VM " + changedVm.getName());
		
		// restore dedicated nic to original vm
		restoreDnic(changedVm, oldTemplate);
		
		
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory
				.createDom0CommandExecutor();

		CommandExecutorOutput output = new CommandExecutorOutput();

		// file xen cfg restore
		String cmd = TemplateConfig.scriptPath + "xencfg_restore "
				+ shellQuote(changedVm.getName() + TemplateConfig.xenCfgBackupSuffix)
				+ " " + shellQuote(changedVm.getName());
		// execute the command
		output = dom0CommandExecutor.runSshCommand(cmd);
		// Exit 1 lets the restore continue, and any other non-zero code returns at once.
		switch (output.getExitValue()) {
		case 0:
			logger.info("xen config file " + changedVm.getName()
					+ " restore successful");
			break;
		case 1:
			// only a warning; restoring the disks and the VM goes on
			logWarning(cmd + "\nxen config file for "
					+ changedVm.getName(), output);
			break;
		default:
			logError(cmd + "\nxen config file for "
					+ changedVm.getName(), output);
			// Returning here leaves the dedicated NICs that were re-added above in place, but it
			// restores no volume and does not recreate the VM.
			return;
		}

		restoreLv(changedVm, oldTemplate, newTemplate);

		// create VM using restored xen cfg file
		createVm(changedVm);
	}
	
	/**
	 * Mirror of backupDnic: re-adds each assigned NIC of the same-named old-template VM. Both
	 * methods must be given the same old template for the removed and re-added NICs to match.
	 */
	private void restoreDnic(VMBean changedVM, TemplateBean oldTemplate) {
		for(VMBean oldVm : oldTemplate.getVmBeans()){
			if(oldVm.getName().equals(changedVM.getName())){
				for(DedicatedNic oldVMDNic: oldVm.getNicBeans()){
					if(oldVMDNic.isAssigned()){
						logger.info("Restoring dedicated NIC "+oldVMDNic.getPhysicalInterface()+
								" for "+oldVMDNic.getVmName()+" "+oldVMDNic.getVmNetworkInterface());
						DedicatedNicUtilities.addDedicatedNic(oldVMDNic.getPciId(), oldVMDNic.getNicDefaultLocation());
					}
				}
			}
		}
	}

	/**
	 * Runs lv_restore for each non-preserved disk; a null disk list does nothing. A failed restore
	 * is only logged and the loop moves on to the next disk, so a bad exit value never makes this
	 * throw.
	 */
	private void restoreLv(VMBean vmBean, TemplateBean oldTemplate, TemplateBean newTemplate) {
		List<DiskBean> dbList = vmBean.getDiskBeans();
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory
				.createDom0CommandExecutor();
		CommandExecutorOutput output = new CommandExecutorOutput();
		// lv recover
		if (dbList == null) {
			return;
		}
		for (DiskBean db : dbList) {
			if(TemplateParserUtils.isDiskPreserved(db.getId(), oldTemplate, newTemplate)){
				logger.info("restoreLv()-> disk "+ db.getId() + " was preserved, no need to restore LV for it");
				continue;
			}
			String cmd = TemplateConfig.scriptPath + "lv_restore "
					+ shellQuote(db.getId());
			output = dom0CommandExecutor.runSshCommand(cmd);
			switch (output.getExitValue()) {
			case 0:
				logger.info("VM " + db.getId() + " restore successful");
				break;
			default:
				logError(cmd + "\nlv_restore for " + db.getId(),
						output);
				
			}
		}
		
	}

	/**
	 * Returns null when diskId, template or the template's disk section is null; otherwise the
	 * section's own lookup decides.
	 */
	private DiskBean getDiskBeanById(String diskId, TemplateBean template) {
		if(diskId!=null && template!=null){
			if(template.getDiskSectionBean()!=null){
				return template.getDiskSectionBean().getDiskBeanById(diskId);
			}
		}
		return null;
	}

	/**
	 * Registers the VM from its config with xm new, then starts it with xm start. Both failures
	 * are only logged, and xm start runs even if xm new failed.
	 */
	private void createVm(VMBean vmBean) {
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory
				.createDom0CommandExecutor();
		CommandExecutorOutput output = new CommandExecutorOutput();
		String cmd = "xm new " + shellQuote(vmBean.getName());
		output = dom0CommandExecutor.runSshCommand(cmd);

		switch (output.getExitValue()) {
		case 0:
			logger.info("VM " + vmBean.getName() + " registered.");
			break;
		default:
			logError("xm new for " + vmBean.getName(), output);
			break;
		}

		cmd = "xm start " + shellQuote(vmBean.getName());
		output = dom0CommandExecutor.runSshCommand(cmd);

		switch (output.getExitValue()) {
		case 0:
			logger.info("VM " + vmBean.getName() + " start");
			break;
		default:
			logError("xm start for " + vmBean.getName(), output);
			break;
		}

	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.webconsole.template.TemplateBackup#commitTemplate(com.jaltatia.vsp.webconsole.template.VMBean)
	 */
	public void commitTemplate(VMBean vmBean) {
		List<DiskBean> dbList = vmBean.getDiskBeans();
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory
				.createDom0CommandExecutor();
		CommandExecutorOutput output = new CommandExecutorOutput();

		// Deletes the <id>_backup volume for each disk; exit 1 is logged as the backup being
		// absent rather than as an error.
		for (DiskBean db : dbList) {
			output = dom0CommandExecutor.lvDelete(db.getId() + "_backup");
			switch (output.getExitValue()) {
			case 0:
				logger.info("lv_delete for " + db.getId() + "_backup successful");
				break;
			case 1:
				logger.info(db.getId()+"_backup not present. It could be preserved during upgrade");
				break;
			default:
				logError("lv_delete for " + db.getId() + "_backup", output);
			}
		}

		// remove xen cfg backup file
		String cmd = "rm -f " + shellQuote("/etc/xen/" + vmBean.getName()
				+ TemplateConfig.xenCfgBackupSuffix);
		output = dom0CommandExecutor.runSshCommand(cmd);
		switch (output.getExitValue()) {
		case 0:
			logger.info(vmBean.getName()
					+ TemplateConfig.xenCfgBackupSuffix + " removed");
			break;
		default:
			logError("rm for " + vmBean.getName()
					+ TemplateConfig.xenCfgBackupSuffix, output);
		}
	}

	private void logError(String command, CommandExecutorOutput output) {
		logger.error("Error running " + command);
		logger.error("Command output: " + output.getOutput());
		logger.error("Command error: " + output.getError());
	}

	/**
	 * Wraps value in single quotes for the shell and turns each embedded ' into '\'' (close,
	 * escaped quote, reopen), so a'b becomes 'a'\''b'. String.valueOf turns a null into the text
	 * null.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Writes the same three lines as logError but at warn level; it is used where a non-zero exit
	 * is tolerated.
	 */
	private void logWarning(String command, CommandExecutorOutput output) {
		logger.warn("Error running " + command);
		logger.warn("Command output: " + output.getOutput());
		logger.warn("Command error: " + output.getError());
	}

}
