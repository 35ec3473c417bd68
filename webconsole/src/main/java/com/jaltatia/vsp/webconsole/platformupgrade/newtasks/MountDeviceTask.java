/*
 * Mounts a device on a mount point inside the domU through the DomU command executor. call() makes
 * one mountDevice call. An exit value of zero is success and returns Boolean.TRUE; any other exit
 * value is logged with its output and error and raised as a TaskException naming the device and
 * mount point.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.util.concurrent.Callable;

public class MountDeviceTask implements Callable<Boolean> {
    private String device;
    private String mountPoint;
    private DomUCommandExecutor domUCommandExecutor;
    private Logger logger = LoggerHelper.getLogger(MountDeviceTask.class);
    
    public MountDeviceTask(DomUCommandExecutor domUCommandExecutor, String device,
            String mountPoint) {
        this.domUCommandExecutor = domUCommandExecutor;
        this.device = device;
        this.mountPoint = mountPoint;
    }

    @Override
    public Boolean call() throws TaskException {
        // The device and mount point are passed as given; building the actual mount command is
        // left to the executor.
        CommandExecutorOutput output = domUCommandExecutor.mountDevice(device, mountPoint);
        if (output.getExitValue() == 0) {
            logger.info("Mount device " + device + " to " + mountPoint + " successfully.");
            logger.info(output.getOutput() + output.getError());
        } else {
            String msg = "Failed to mount device " + device + " to " + mountPoint;
            logger.error(msg);
            logger.error("Output: " + output.getOutput());
            logger.error("Error: " + output.getError());
            throw new TaskException(msg);
        }
        return Boolean.TRUE;
    }

}
