/*
 * Writes a small file inside the CDom through a DomU command executor. The file at
 * cdomFileLocation is removed and recreated with a single "configuration=<selection>" line. Then
 * one "disk:<id>" line is appended for each non-blank logical volume id, in list order. Nothing
 * runs when the selection is null. A non-zero exit from the create or any append throws a
 * TaskException carrying the command's output and error. The setters change the fields that call
 * reads at run time.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.util.List;
import java.util.concurrent.Callable;

public class SaveConfigurationSelectionTask implements Callable<Object>{

	private DomUCommandExecutor domUCommandExecutor;
	private String configurationSelection;
    private Logger logger = LoggerHelper.getLogger(SaveConfigurationSelectionTask.class);
    private String cdomFileLocation;
    /**
     * May be null or hold null or blank entries; those are skipped, and the remaining ids are
     * trimmed before use.
     */
    private List<String> logicalVolumeIdsForSVM;

    public SaveConfigurationSelectionTask(DomUCommandExecutor domUCommandExecutor, String configurationSelection, String cdomFileLocation,
    		List<String> logicalVolumeIdsForSVM)
    {
    	setDomUCommandExecutor(domUCommandExecutor);
    	setConfigurationSelection(configurationSelection);
    	setCdomFileLocation(cdomFileLocation);
    	setLogicalVolumeIdsForSVM(logicalVolumeIdsForSVM);
    }

    @Override
    public Boolean call() throws TaskException
    {
    	if (configurationSelection != null)
    	{
	    	// String.replace substitutes literally. The exit value of this remove is never
	    	// checked, because output is overwritten next, so a missing old file does not stop the
	    	// task.
	    	String command = CommandConstants.SUDO_REMOVE_FILE_COMMAND.replace("#filename#", cdomFileLocation);
	    	CommandExecutorOutput output = domUCommandExecutor.runCommand(command);
	
	    	// For a selection of "A" the text written is "configuration=A"; this first write
	    	// creates the file that the appends below extend.
	    	command = CommandConstants.CREATE_FILE_COMMAND.replace("#filename#", cdomFileLocation).replace("#text#", "configuration=" + configurationSelection);
	    	// Passed as bash -c so the whole command string, including any shell syntax in the
	    	// template, is interpreted by a shell.
	    	output = domUCommandExecutor.runCommand(new String[]{"bash", "-c", command});
	    	switch (output.getExitValue())
	        {
	        case 0:
	            logger.info(cdomFileLocation + " was created in cdom");
	        	if (logicalVolumeIdsForSVM != null)
	        	{
					for (String lvId : logicalVolumeIdsForSVM)
					{
						// For ids [" lv1 ", "", null] only one line, "disk:lv1", is appended.
						if (lvId != null && lvId.trim().length() != 0)
						{
							command = CommandConstants.APPEND_TO_FILE_COMMAND.replace("#filename#", cdomFileLocation).replace("#text#", "disk:" + lvId.trim());
				    		output = domUCommandExecutor.runCommand(new String[]{"bash", "-c", command});
					    	switch (output.getExitValue())
					        {
					        case 0:
					            logger.info("disk:" + lvId.trim() + " was appended to " + cdomFileLocation + " in cdom");
					            break;
					        default:
					        {
					        	String msg = "Error occurred when appending disk:" + lvId.trim() + " to " + cdomFileLocation;
					            logger.error(msg);
					            logger.error(output.getOutput() + output.getError());
					            // Lines appended before the failing id stay in the file, so the
					            // file is left partly written.
					            throw new TaskException(msg + " : " + output.getOutput() + output.getError());
					        }
					        }
						}
					}
	        	}
	            // Success path: the file now holds the configuration line plus one disk line per
	            // usable id.
	            break;
	        default:
	        {
	        	String msg = "Error occurred when generating " + cdomFileLocation;
	            logger.error(msg);
	            logger.error(output.getOutput() + output.getError());
	            // Creation failed, so no disk lines are attempted.
	            throw new TaskException(msg + " : " + output.getOutput() + output.getError());
	        }
	        }
    	}
    	// Also returned when configurationSelection is null, in which case nothing was removed or
    	// written.
    	return Boolean.TRUE;
    }

	public DomUCommandExecutor getDomUCommandExecutor()
	{
		return domUCommandExecutor;
	}

	public void setDomUCommandExecutor(DomUCommandExecutor domUCommandExecutor)
	{
		this.domUCommandExecutor = domUCommandExecutor;
	}

	public String getConfigurationSelection()
	{
		return configurationSelection;
	}

	public void setConfigurationSelection(String selection)
	{
		this.configurationSelection = selection;
	}

	public String getCdomFileLocation()
	{
		return cdomFileLocation;
	}

	public void setCdomFileLocation(String cdomFileLocation)
	{
		this.cdomFileLocation = cdomFileLocation;
	}

	public List<String> getLogicalVolumeIdsForSVM()
	{
		return logicalVolumeIdsForSVM;
	}

	public void setLogicalVolumeIdsForSVM(List<String> logicalVolumeIdsForSVM)
	{
		this.logicalVolumeIdsForSVM = logicalVolumeIdsForSVM;
	}


}
