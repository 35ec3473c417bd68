/*
 * Removes two leftover directories. The plugin download directory named by TemplateConfig is
 * deleted in-process with FileUtils. /vspdata/alc/ is removed through a DomU command built from
 * REMOVE_DIR_COMMAND. A failed deletion in either step is logged rather than thrown, and call then
 * returns true.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

public class DeletePluginsTask implements Callable<Object>{

	private transient Logger logger = LoggerHelper.getLogger(DeletePluginsTask.class);
	private DomUCommandExecutor domUCommandExecutor;

	public DeletePluginsTask(DomUCommandExecutor domUCommandExecutor) {
		this.domUCommandExecutor = domUCommandExecutor;
	}

	@Override
	public Boolean call() throws TaskException {
		File tempPluginDir;
		try{
			tempPluginDir = new File(TemplateConfig.PLUGIN_DOWNLOAD_DEST);
			if(tempPluginDir.exists()){

				logger.info("Removing directory "+tempPluginDir);
				FileUtils.deleteDirectory(tempPluginDir);

				logger.info("Directory " +TemplateConfig.PLUGIN_DOWNLOAD_DEST+ " has been deleted");
			}
		}catch (Exception e) {
			logger.error("Error occurred while trying to delete the plugin temporary directory:"+ e.getMessage());
		}

		File alcDir = new File("/vspdata/alc/");
		// Existence is checked on the local filesystem, while the removal runs through the DomU
		// executor.
		if(alcDir.exists()){
			logger.info("Removing directory "+alcDir);
			// The #filename# placeholder in the command template is replaced with the directory
			// path.
			String command = CommandConstants.REMOVE_DIR_COMMAND.replace("#filename#","/vspdata/alc/");
			CommandExecutorOutput output = domUCommandExecutor.runCommand(command);
			switch (output.getExitValue()) {
			case 0:
				logger.info("Directory /vspdata/alc/ has been deleted");
				break;
			default:
				String msg = "Error occurred when deleting /vspdata/alc/";
				logger.error(msg);
				logger.error(output.getOutput() + output.getError());
			}
		}


		return true;
	}

}
