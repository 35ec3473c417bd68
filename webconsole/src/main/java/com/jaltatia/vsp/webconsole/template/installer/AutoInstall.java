package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.io.File;

/**
 * Auto-installs a template found in the dom0 appliance directory when no template
 * is currently installed.
 * 
 * The template files are copied from dom0, installed via SilentInstall using
 * ks-props.txt, and then deleted from dom0.
 * 
 */
public class AutoInstall extends Thread {
    private static Logger logger = LoggerHelper.getLogger(AutoInstall.class);
    private static String DOM0_AUTO_INSTALL_DIR = "/jaltatia/appliance/";
    private static String KS_PROPS_FILENAME = "ks-props.txt";
    
    protected String templateFilename;
    protected String targetDir;
    
    private SilentInstall silentInstall;
    /**
     * Milliseconds to wait before polling. The field is not final, so it can be changed at run
     * time.
     */
    protected static long INSTALL_STARTUP_SLEEP = 10000;
    
    /**
     * Thread run method
     */
    @Override
    public void run() {
        // If a template is installed, then don't auto-install
        if( isThereATemplateInstalled() ) {
            logger.info("There is a template installed, do nothing");
            return;
        }
        
        logger.info("There is not a template currently installed.");
       
        try {
            logger.info("Check if auto install template exists");
            if( isThereAnAutoInstallTemplate() ) { // Yes, found auto-install template
                logger.info("Found an auto-install template: " + templateFilename);
                
                copyAutoInstallTemplateFromDom0();
                
                runSilentInstall();
                
                // Wait for install to get going before checking to see if it completed.
                logger.info("Waiting for install to complete");
                // Waits before the first check so that inProgress is not read before the install
                // has started. An early false would end the loop and delete the dom0 files
                // mid-install. After that, the loop polls once a second with no upper limit.
                Thread.sleep(INSTALL_STARTUP_SLEEP);
                
                do {
                    Thread.sleep(1000);
                } while( silentInstallInProgress() );
                logger.info("SilentInstall no longer in progress");
                
                logger.info("Delete files from dom0");
                // Runs only after the install is no longer in progress. If any earlier step
                // throws, the dom0 files are left in place.
                deleteFilesFromDom0();
            }
            else { // No, there isn't an auto-install template, do nothing
                logger.info("No auto-install template found");
            }
        }
        catch( Exception ex ) {
            // Every failure ends here. It is only logged and the thread finishes.
            logger.error("AutoInstall failed", ex);
        }
    }
    
    /**
     * Checks if a silent install is still in progress.
     * 
     * @return  true if the install is still in progress, false otherwise.
     */
    protected boolean silentInstallInProgress() {
        // Relies on silentInstall being set by runSilentInstall, so it must not be called before
        // that.
        return silentInstall.inProgress();
    }
    
    /**
     * Determines if a template is installed by looking for any file in the data
     * repository that does not end in .ser
     * @return true if a template is installed
     */
    protected boolean isThereATemplateInstalled() {
        File f = new File(TemplateConfig.DATA_REPOSITORY);
        // A missing repository counts as no template. Files ending in .ser are ignored, so a
        // repository holding only those also counts as empty.
        if( !f.exists() ) {
            return false;
        }
        
        for( File file : f.listFiles() ) {
            if( !file.getName().endsWith(".ser") ) {
                logger.info("Found " + file.getName());
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sets templateFilename
     * @return true if a template is found in DOM0_AUTO_INSTALL_DIR and sets templateFilename to the template name.
     * @throws Exception
     */
    private boolean isThereAnAutoInstallTemplate() throws Exception {
        Dom0CommandExecutor c = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput o = c.runSshCommand("ls " + DOM0_AUTO_INSTALL_DIR);
        
        // Any nonzero exit from ls is treated as the directory being absent.
        if( o.getExitValue() == 0 ) { // Yes, found auto-install directory
            
            // Only the first occurrence of the extension is used. The name runs back to the
            // preceding space or newline, or to the start of the output if there is neither. With
            // ".ovf", "ks-props.txt\nvsp.ovf\n" gives "vsp.ovf".
            int ovfIndex = o.getOutput().indexOf(TemplateConfig.TEMPLATE_EXT);
            if( ovfIndex != - 1 ) { // Yes, found ovf file
                int prevSpace = o.getOutput().substring(0, ovfIndex).lastIndexOf(" ");
                int prevCr = o.getOutput().substring(0, ovfIndex).lastIndexOf("\n");
                int startIndex = Math.max(prevSpace, prevCr) + 1;
                
                templateFilename = o.getOutput().substring(startIndex, ovfIndex+TemplateConfig.TEMPLATE_EXT.length());
                logger.info("Yes: Found " + templateFilename);
                return true;
            }
            else { // No, there isn't an ovf file
                logger.info("No: There is no ovf file in DOM0 " + DOM0_AUTO_INSTALL_DIR);
                return false;
            }
        }
        else { // No, there isn't an auto-install directory
            logger.info("No: DOM0 " + DOM0_AUTO_INSTALL_DIR + " does not exist");
            return false;
        }
    }
    
    /**
     * Copies the auto-install files from the dom0 appliance directory to a temp location in the cdom and then
     * moves them to the template's target directory.
     */
    private void copyAutoInstallTemplateFromDom0() throws Exception {
        // Create directory for saving auto-install template file
        
        logger.info("Copy auto-install template from dom0 to cdom");
        
        // Must be set before runSilentInstall, which reads targetDir. For "vsp.ovf" this is
        // domUImagePath + "vsp/".
        targetDir = TemplateConfig.domUImagePath + stripExt(templateFilename, TemplateConfig.TEMPLATE_EXT) + "/";
        new File(targetDir).mkdirs();
        
        // Copy auto-install template files from dom0 to a temp location in this VM
        
        String dom0IpAddress = Dom0CommandExecutorFactory.createDom0CommandExecutor().getDom0IpAddress();
        String tempDir = "/tmp/auto-install";
        logger.info("Create " + tempDir);
        new File(tempDir).mkdirs();
        
        DomUCommandExecutor c = DomUCommandExecutorFactory.createDomUCommandExecutor();
        // Copies every entry of the appliance directory, not only the template. -r takes
        // subdirectories, -p keeps modes and times, and -q suppresses progress output.
        String cmd = "scp -pq -r root@" + dom0IpAddress + ":" + DOM0_AUTO_INSTALL_DIR + "* " + tempDir;
        logger.info("Running: " + cmd);
        CommandExecutorOutput o = c.runCommand(cmd);
        
        throwExceptionIfFailed(cmd, o, "copyAutoInstallTemplateFromDom0 failed");
        
        // Move auto-install template files from temp location to the target directory
        
        String mvCmd[] = {"sh", "-c", "mv -u " + tempDir + "/* " + targetDir};
        String mvCmdStr = mvCmd[0] + " " + mvCmd[1] + " \"" + mvCmd[2] + "\""; 
        
        logger.info("Running: " + mvCmdStr);
        o = c.runCommand(mvCmd);
        
        throwExceptionIfFailed(mvCmdStr, o, "copyAutoInstallTemplateFromDom0 failed");
    }
    
    /**
     * Removes an extension from a filename
     * @param s         filename with extension
     * @param ext       extension of filename
     * @return          filename with extension stripped off
     */
    private String stripExt(String s, String ext) {
        // Trims ext's length from the end without checking that s actually ends with ext.
        return s.substring(0, s.length() - ext.length());
    }
    
    /**
     * Runs the installation via SilentInstall.
     */
    protected void runSilentInstall() throws Exception {
        logger.info("Run silent install");
        
        // The template and ks-props.txt are expected in targetDir, put there by the earlier move.
        silentInstall = new SilentInstall(templateFilename,
                targetDir + templateFilename,
                targetDir + KS_PROPS_FILENAME, true);
        
        silentInstall.startInstall();
    }
    
    /**
     * Upon completion of the installation, this method deletes the auto-install files from dom0. 
     */
    private void deleteFilesFromDom0() throws Exception {
        // Delete dom0 appliance directory tree
        
        Dom0CommandExecutor c = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        // Removes the appliance directory itself, so a later run finds no auto-install template.
        String cmd = "rm -rf " + DOM0_AUTO_INSTALL_DIR;
        CommandExecutorOutput o = c.runSshCommand(cmd);
        
        throwExceptionIfFailed(cmd, o, "deleteFilesFromDom0 failed");
    }
    
    /**
     * Throws an exception if an error occurs.
     * 
     * @param cmd   command executed
     * @param o     return status output
     * @param msg   error message
     * @throws Exception
     */
    protected void throwExceptionIfFailed(String cmd, CommandExecutorOutput o, String msg) throws Exception {
        // Only a nonzero exit counts as failure. Details are logged here, and the exception
        // carries only msg.
        if( o.getExitValue() != 0 ) {
            logger.error("Error:");
            logger.error("cmd=" + cmd);
            logger.error("status=" + o.getExitValue());
            logger.error("output=" + o.getOutput());
            logger.error("error=" + o.getError());
            throw new Exception(msg);
        }
    }
}
