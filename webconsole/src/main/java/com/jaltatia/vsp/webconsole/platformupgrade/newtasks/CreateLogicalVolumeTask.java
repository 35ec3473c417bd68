/*
 * Prepares a logical volume on dom0 for an upgrade. It checks whether the volume named lvId
 * exists, deletes and recreates it if so, creates it otherwise, and formats it as ext3 when asked.
 * All commands go through the Dom0CommandExecutor, and each result passes through a handler that
 * logs success or throws TaskException. Blank inputs raise RuntimeException instead.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;

import java.util.concurrent.Callable;

public class CreateLogicalVolumeTask implements Callable<Boolean>
{
////////////////////////////////////////////////////////////////////////////
///////////////////////// Member Variables /////////////////////////////////
////////////////////////////////////////////////////////////////////////////
    private String lvId; //The logical volume identifier
    /**
     * Passed unchanged to lvCreate; the only check made on it is that it is not blank.
     */
    private String lvCapacity; //The capacity of the logical volume
    private boolean createFileSystem; // If true it means the file system has to be created on the logical volume
    private Dom0CommandExecutor dom0CommandExecutor; //The command executor
	private
	Logger logger = LoggerHelper.getLogger(CreateLogicalVolumeTask.class);
////////////////////////////////////////////////////////////////////////////
///////////////////////// Constructors //////////////////////////////////
////////////////////////////////////////////////////////////////////////////
    
    public CreateLogicalVolumeTask(Dom0CommandExecutor dom0CommandExecutor, String lvId, String lvCapacity, boolean createFileSystem)
    {
        this.dom0CommandExecutor = dom0CommandExecutor;
        this.lvId = lvId;
        this.lvCapacity = lvCapacity;
        this.createFileSystem = createFileSystem;
    }
////////////////////////////////////////////////////////////////////////////
///////////////////////// Public Methods /////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
    @Override
    public Boolean call() throws TaskException
    {
        // trim() makes an all-space value count as missing. These are unchecked exceptions, so
        // callers that handle only TaskException will not catch them.
        if(lvId == null || lvId.trim().length() == 0)
        {
            throw new RuntimeException("The logical volume Id does not exist. This is a bug");
        }
        if(lvCapacity == null || lvCapacity.trim().length() == 0)
        {
            throw new RuntimeException("The logical volume Capacity does not exist. This should be a bug. If not we need to handle it.");
        }

        String msg;
        CommandExecutorOutput output = new CommandExecutorOutput();
        output = runLvCheck();
        // Any exit code other than 0 or 1 means the check itself failed, and its output is carried
        // in the thrown message.
        switch (output.getExitValue())
        {
        case 0:
            logger.info("The Logical Volume '" + lvId + "' doesn't exist, creating it now");
            //return value of 0 means the LV does not exist. So we need to create it. 
            handleLVOperationCommandOutput(dom0CommandExecutor.lvCreate(lvId, lvCapacity), "create");
            if(createFileSystem)
            {
            	// Formats /dev/VolGroup00/<lvId>, for example /dev/VolGroup00/svm1 for lvId svm1;
            	// -q suppresses mkfs's normal output.
            	handleFileSystemCreationCommandOutput(dom0CommandExecutor.runSshCommand("mkfs.ext3 -q /dev/VolGroup00/"+lvId));
            }
            break;
        case 1:
            logger.info("The Logical Volume '" + lvId + "' already exists");
            //return value of 1 means the LV exists. So we need to delete it and then create the same LV again.
            handleLVOperationCommandOutput(dom0CommandExecutor.lvDelete(lvId), "delete");
            handleLVOperationCommandOutput(dom0CommandExecutor.lvCreate(lvId, lvCapacity), "create");
            if(createFileSystem)
            {
            	handleFileSystemCreationCommandOutput(dom0CommandExecutor.runSshCommand("mkfs.ext3 -q /dev/VolGroup00/"+lvId));
            }
            break;
        default:
        	//The logical volume is not in a state to be handled.
            msg = "Error occurred when checking Logical Volume '" + lvId + "'";
            logger.error(msg);
            logger.error(output.getOutput() + output.getError());
            throw new TaskException(msg +  " : "   + output.getOutput() + output.getError());
        }

        return Boolean.TRUE;
    }

//////////////////////////// Protected Methods ///////////////////////////////
    protected CommandExecutorOutput runLvCheck()
    {
       // Protected so that a subclass can supply its own check result; call() reads only its exit
       // value and output.
       return dom0CommandExecutor.lvCheck(lvId);
    }
////////////////////////////////////////////////////////////////////////////
/////////////////////////// Private Methods ////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
    private void handleLVOperationCommandOutput(CommandExecutorOutput output, String operation) throws TaskException
    {
        String msg; 
        if (output.getExitValue() == 0)
        {
            // The operation word plus "d" builds the past tense, so "create" logs "Logical Volume
            // 'svm1' created".
            logger.info("Logical Volume '" + lvId + "' " + operation + "d");
        }
        else
        {
            msg = "Error " + operation  + " the Logical Volume '" + lvId + "'";
            logger.error(msg);
            logger.error(output.getOutput() + output.getError());
            throw new TaskException(msg + " : "  + output.getOutput() + output.getError());
        }
    }
    private void handleFileSystemCreationCommandOutput(CommandExecutorOutput output) throws TaskException
    {
        String msg;
        if (output.getExitValue() == 0)
        {
            logger.info("The file system for '" + lvId + "' created successfully");
        }
        else
        {
        	msg = "Error creating the file system for '" + lvId + "'";
        	logger.error(msg);
        	logger.error(output.getOutput() + output.getError());
        	// Unlike the logical volume handler, the thrown message omits the command output,
        	// which is only logged.
        	throw new TaskException(msg);
        }
    }
}
