package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.device.DiskDeviceData;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * AttachDiskDeviceTask implements Callable and executes xm
 * block-attach command to attach wb disk device to DomU.
 * 
 */
public class AttachDiskDeviceTask implements Callable<Boolean> {
    private String domainName;
    private DiskDeviceData data;
    private Dom0CommandExecutor dom0CmdExecutor;
    private transient Logger logger = LoggerHelper.getLogger(AttachDiskDeviceTask.class);
    private static final int MAX_STATUS_CHECKS = 30;

    /**
     * Constructs the Task with Dom0 cmd executer and data.
     * 
     * @param dom0CmdExecutor cmd executor for Dom0
     * @param domainName Domain name
     * @param data DiskDeviceConfig Data
     */
    public AttachDiskDeviceTask(Dom0CommandExecutor dom0CmdExecutor, String domainName, DiskDeviceData data){
        this.dom0CmdExecutor = dom0CmdExecutor;
        this.domainName = domainName;
        this.data = data;
        logger.info("domain name is " + this.domainName);
    }

    @Override
    public Boolean call() throws Exception {
        boolean rtnStatus = false;
        CommandExecutorOutput output;
        try{
            // Example: domain "vm1", driver "phy", source "sdb1" and target "xvdb" give "xm
            // block-attach vm1 phy:/sdb1 /dev/xvdb w", attaching the disk in write mode.
            String cmd = "xm block-attach " + domainName+" "+data.getDriverName()+":/"+data.getSourceDev()+" /dev/"+data.getTargetDev()+" w";
            logger.info("Command to attach device: " +cmd);
            output = dom0CmdExecutor.runSshCommand(cmd);
            if(output.getExitValue() != 0){
                throw new TaskException("command " + cmd + " returned " + output.getExitValue());
            }
            // This polls every 2 seconds. If /dev/<target> has not appeared after MAX_STATUS_CHECKS
            // polls, or the thread is interrupted, the exception is logged and rethrown below.
            int checks = 0;
            while(true) {
                rtnStatus=checkDiskDeviceStatus(data.getTargetDev());
                if(rtnStatus){
                    break;
                }
                if(++checks > MAX_STATUS_CHECKS){
                    throw new TaskException("Timed out waiting for device " + data.getTargetDev() + " to appear.");
                }
                Thread.sleep(2000);
            }
            logger.info("The disk device " + data.getSourceDev() + " is attached to " + domainName + " successfully");

        }catch(Exception e){
            logger.error(e.getMessage(),e);
            String msg = "The disk device " + data.getSourceDev() + " failed to attach to " + domainName;
            logger.error(msg);
            // The original exception is rethrown, so this task never returns FALSE. Failure always
            // surfaces as an exception.
            throw e;
        }
        return Boolean.TRUE;
    }
    /**
     * To check if attached disk device is available.
     * 
     * @param targetDevice target disk device
     * @return true if device exists
     */
    public  boolean checkDiskDeviceStatus(String targetDevice){
        // This checks the filesystem where this JVM runs, not through dom0CmdExecutor.
        File f = new File("/dev/"+targetDevice);
        return f.exists();
    }
}
