/*
 * Writes the upgrade descriptor's product-section properties to a file on Domain-0 as key=value
 * lines, using one SSH command per line. call first rebuilds fileContents from the descriptor. It
 * then removes the old file, creates it with the first line and appends the rest in order, passing
 * each line through FileUtil.shellQuote. With no properties, nothing on Domain-0 is touched. A
 * non-zero exit from the create or any append raises a TaskException with the command's output and
 * error. fileContents stays readable through its getter after call.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.util.CommandConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SaveDescriptorPropertiesTask implements Callable<Object>{

	private Dom0CommandExecutor dom0CommandExecutor;
	private TemplateBean parsedUpgradeDescriptor;
    private Logger logger = LoggerHelper.getLogger(SaveDescriptorPropertiesTask.class);
    private String dom0FileLocation;
    /**
     * Shared across calls and cleared at the start of each one, so a second call does not repeat
     * the lines of the first.
     */
    private List<String> fileContents = new ArrayList<String>();

    public SaveDescriptorPropertiesTask(Dom0CommandExecutor dom0CommandExecutor, TemplateBean parsedUpgradeDescriptor, String dom0FileLocation)
    {
    	setDom0CommandExecutor(dom0CommandExecutor);
    	setParsedUpgradeDescriptor(parsedUpgradeDescriptor);
    	setDom0FileLocation(dom0FileLocation);
    }

    @Override
    public Boolean call() throws TaskException
    {
    	fileContents.clear();
    	// If the descriptor, its product section or the property list is null, the list stays
    	// empty and the file-writing block below is skipped.
    	if (parsedUpgradeDescriptor != null && parsedUpgradeDescriptor.getProductSectionBean() != null &&
    			parsedUpgradeDescriptor.getProductSectionBean().getPropertyBeans() != null)
    	{
		    for (int i=0; i < parsedUpgradeDescriptor.getProductSectionBean().getPropertyBeans().size(); i++)
		    {
			    PropertyBean pBean = parsedUpgradeDescriptor.getProductSectionBean().getPropertyBeans().get(i);
			    // A property with key "a" and value "1" gives "a=1"; a null value is concatenated
			    // as the text "null".
			    fileContents.add(pBean.key + "=" + pBean.value);
		    }
    	}

    	// With no lines, the existing file on Domain-0 is left as it is, not removed.
    	if (fileContents.size() > 0)
    	{
	    	String command = "";
	    	CommandExecutorOutput output =null;

	    	// The remove's exit value is not checked; its output is replaced by the create's
	    	// result before the switch.
	    	command = CommandConstants.SUDO_REMOVE_FILE_COMMAND.replace("#filename#", dom0FileLocation);
	    	output = dom0CommandExecutor.runSshCommand(command);

	    	// Only the first line goes through the create template; every later line must be
	    	// appended after it, in this order.
	    	String line = fileContents.get(0);
	    	command = CommandConstants.CREATE_FILE_COMMAND.replace("#filename#", dom0FileLocation).replace("#text#", FileUtil.shellQuote(line));
	    	output = dom0CommandExecutor.runSshCommand(command);

	    	switch (output.getExitValue())
	        {
	        case 0:
	        {
	            logger.info(dom0FileLocation + " was created in Dom0");

	            // Starts at 1 because index 0 was written by the create; three properties mean one
	            // create and two appends.
	            for (int i=1; i < fileContents.size(); i++)
	            {
		            command = CommandConstants.APPEND_TO_FILE_COMMAND.replace("#filename#", dom0FileLocation).replace("#text#", FileUtil.shellQuote(fileContents.get(i)));
		            output = dom0CommandExecutor.runSshCommand(command);
		            switch (output.getExitValue())
		            {
		            case 0:
		            {
		                logger.info(dom0FileLocation + " was created in Dom0");
		                break;
		            }
		            default:
		            {
		            	String msg = "Error occurred when generating " + dom0FileLocation;
		                logger.error(msg);
		                logger.error(output.getOutput() + output.getError());
		                // Lines written before the failing append stay in the file on Domain-0.
		                throw new TaskException(msg + " : " + output.getOutput() + output.getError());
		            }
		            }
	            }
	            break;
	        }
	        default:
	        {
	        	String msg = "Error occurred when generating " + dom0FileLocation;
	            logger.error(msg);
	            logger.error(output.getOutput() + output.getError());
	            throw new TaskException(msg + " : " + output.getOutput() + output.getError());
	        }
	        }
    	}
    	return Boolean.TRUE;
    }

	public Dom0CommandExecutor getDom0CommandExecutor()
	{
		return dom0CommandExecutor;
	}

	public void setDom0CommandExecutor(Dom0CommandExecutor dom0CommandExecutor)
	{
		this.dom0CommandExecutor = dom0CommandExecutor;
	}

	public TemplateBean getParsedUpgradeDescriptor()
	{
		return parsedUpgradeDescriptor;
	}

	public void setParsedUpgradeDescriptor(TemplateBean parsedUpgradeDescriptor)
	{
		this.parsedUpgradeDescriptor = parsedUpgradeDescriptor;
	}

	public String getDom0FileLocation()
	{
		return dom0FileLocation;
	}

	public void setDom0FileLocation(String dom0FileLocation)
	{
		this.dom0FileLocation = dom0FileLocation;
	}

	/**
	 * Returns the internal list itself, so callers see the lines from the last call and any change
	 * they make alters it until the next call clears it.
	 */
	public List<String> getFileContents()
	{
		return fileContents;
	}

}
