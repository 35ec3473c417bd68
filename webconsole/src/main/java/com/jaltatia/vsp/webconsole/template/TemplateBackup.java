package com.jaltatia.vsp.webconsole.template;

/**
 * TemplateBackup provides a mechanism for backing up a vm,
 * and restoring the backup if a process fails.
 */
public interface TemplateBackup {

	/**
	 * 
	 * backs up a VM.
	 * 
	 * @param oldvm
	 *            the vm to back up
	 * 
	 * @throws Exception  on error
	 */
	void backupAction(VMBean oldvm, TemplateBean newTemplate,
			TemplateBean currentTemplate) throws Exception;
	
	/**
	 * 
	 * restores a backed up VM.
	 * 
	 * @param oldvm
	 *            the vm that was backed up
	 */
	void restoreAction(VMBean oldvm, TemplateBean newTemplate,
			TemplateBean currentTemplate);
	
	/**
	 * 
	 * remove backup template.
	 * 
	 * @param archivalTemplate
	 * 
	 */
	void commitTemplate(VMBean archivalTemplate);
}
