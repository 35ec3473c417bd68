/*
 * Copies downloaded upgrade images into place by running shell commands through the
 * DomUCommandExecutor, for one of three targets chosen by ImageType. For cdom, gzip tar archives
 * are unpacked locally with sudo tar into the mount point. For dom0, the target directory on
 * dom0.vsp is emptied, the archives are pushed there with rsync into /tmp, and they are extracted
 * over ssh. For svm, one gzip file is pushed and decompressed onto the mount point path. Each step
 * first checks the volatile isCancelled flag, which cancel() sets from another thread, and a
 * failing command raises TaskException only when no cancel was requested.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

public class CopyImageTask implements Callable<Boolean>, Cancelable
{
    /////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Member Variables //////////////////////////////
    /////////////////////////////////////////////////////////////////////////////
	private Logger logger = LoggerHelper.getLogger(CopyImageTask.class);
    /**
     * This enum captures the type of image file(s) and hence tells us how much different image files need to be copied and installed
     */
    public enum ImageType {
    	/**
    	 * cdom unpacks into a local mount point, dom0 stages and unpacks on dom0, and svm writes
    	 * one decompressed image; any other value, including null, falls to the error branch in
    	 * call().
    	 */
    	cdom, dom0, svm;
    };
    
    private DomUCommandExecutor domUCommandExecutor;
    /**
     * Optional: when it is null or its name is blank, the common image steps are skipped in both
     * the cdom and dom0 paths.
     */
    private File commonImgDownloadFile;
    private ImageType imageType;
    private File domainImgDownloadFile;
    /**
     * Used as a local directory for cdom, as a directory on dom0 for dom0, and as an output path
     * on dom0 for svm.
     */
    private File mountPoint;
    /**
     * Staging paths on dom0 where rsync places the archives before installCommonImageOnDom0 and
     * installDom0ImageOnDom0 extract them.
     */
    private final static String commonImgtmpFile = "/tmp/common.tgz";
    private final static String dom0ImgtmpFile = "/tmp/dom0.tgz";
    /**
     * Set in call() only for svm, from the download's file name: a download /data/svm.img.gz gives
     * /tmp/svm.img.gz. installServicesVMImage reads it, so it must run after that assignment.
     */
    private String svmImgtmpFile; //for copying services vm template
    /**
     * Volatile so that a cancel() from another thread is seen by the step running in call(). It is
     * never cleared, so every later step of this instance returns without work.
     */
    private volatile boolean isCancelled = false;

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// Constructor //////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////
    public CopyImageTask (DomUCommandExecutor domUCommandExecutor, File commonImgDownloadFile, File domainImgDownloadFile, File mountPoint, ImageType imageType)
    {
        this.domUCommandExecutor = domUCommandExecutor;
        this.commonImgDownloadFile = commonImgDownloadFile;
        this.domainImgDownloadFile = domainImgDownloadFile;
        this.mountPoint = mountPoint;
        this.imageType = imageType;
    }

    @Override
    public Boolean call() throws TaskException
    {

        if (imageType == ImageType.cdom) {
        	// A new File("") has the name "", which counts as blank, so the common image is
        	// skipped in that case.
        	if ((commonImgDownloadFile != null) && (StringUtils.isNotBlank(commonImgDownloadFile.getName())))
        		installCommonImageOnNewCdom();
        	// The cdom image is installed after the common one, so where both archives hold the
        	// same path, its file is extracted last.
        	installCdomImageOnNewCdom();
        } else if (imageType == ImageType.dom0) {
        	// Empties the target directory first so that the extracted images do not mix with
        	// earlier contents.
        	cleanupDom0UpgradeDir();
        	if ((commonImgDownloadFile != null) && (StringUtils.isNotBlank(commonImgDownloadFile.getName())))
        		copyDownloadedImageToDom0(commonImgDownloadFile,commonImgtmpFile);
        	// Both archives are staged in /tmp on dom0 before any extraction starts, so a failed
        	// copy leaves the target directory as the cleanup left it.
        	copyDownloadedImageToDom0(domainImgDownloadFile,dom0ImgtmpFile);
        	if ((commonImgDownloadFile != null) && (StringUtils.isNotBlank(commonImgDownloadFile.getName())))
        		installCommonImageOnDom0();
        	// Runs after the common image, so where both archives contain the same path, the dom0
        	// image's file is the one left in place.
        	installDom0ImageOnDom0();
        } else if (imageType == ImageType.svm) {
        	//services vm's image goes in the /tmp folder of dom0
        	svmImgtmpFile = "/tmp/" + domainImgDownloadFile.getName();
        	copyDownloadedImageToDom0(domainImgDownloadFile, svmImgtmpFile);
        	installServicesVMImage();
        } else
        	logger.error("Unsupported image type. You should not reach here.");
        
        // Also returned after a cancel, because skipped steps and killed commands do not throw;
        // callers cannot tell completion from cancellation by this value.
        return Boolean.TRUE;
    }

    /**
     * Call rsync to copy the downloadedFile to tmpImgFile on dom0.
     * @param DownloadedFile
     * @param tmpImgFile
     * @throws TaskException
     */
    protected void copyDownloadedImageToDom0(File DownloadedFile, String tmpImgFile) throws TaskException 
    {
		logger.info("DownloadedFilePath=" + DownloadedFile);

		// Checked only before rsync starts; a cancel that arrives during the copy is handled by
		// the exit-code branch below.
		if (isCancelled) {
			logger.info("CopyImageTask.copyDownloadedImageToDom0: from "
					+ DownloadedFile + " to " + tmpImgFile
					+ " on dom0 was cancelled.");
			return;
		}

		// Code to get the image copied to the dom0
		CommandExecutorOutput output = domUCommandExecutor
				.runCommand("rsync -v " + DownloadedFile + " root@dom0.vsp:"
						+ tmpImgFile);
		// Only exit value 0 counts as success; stdout and stderr are logged together either way.
		if (output.getExitValue() == 0) {
			logger.info("The image has been successfully copied from "
					+ DownloadedFile + " to " + tmpImgFile + " on dom0.");
			logger.info(output.getOutput() + output.getError());

		} else { // An error occurred
			// A non-zero exit after cancel() is taken as the result of the kill and is only
			// logged, so call() moves on to the next step, which then sees the flag and returns.
			if (!isCancelled) {
				String msg = "The image cannot be successfully copied from "
						+ DownloadedFile + " to " + tmpImgFile + " on dom0.";
				logger.error(msg);
				logger.error(output.getOutput() + output.getError());
				throw new TaskException(msg);
			} else {
				logger.warn("This is an expected failure since we killed the task to copy from ["
						+ DownloadedFile
						+ "] to [" + tmpImgFile + "] on dom0 in response to user cancel");
			}
		}


    }

    /**
     * Call gunzip to install the services VM image into the mounted logical volume
     * @throws TaskException
     */
    protected void installServicesVMImage() throws TaskException
    {
        logger.info("\n\nInstalling the service vm's image [" + svmImgtmpFile + "] to the mounted logical volume() at: [" + mountPoint + "]");
        
        if (isCancelled) {
			logger.info("CopyImageTask.installServicesVMImage: CopyImage task was cancelled.");
			return;
		}
        
        // The background (read; kill -HUP 0) waits on stdin. When the ssh session ends and stdin
        // closes, read returns and kill -HUP 0 hangs up the remote process group, so gunzip stops
        // with the connection. Output is redirected to the mountPoint path itself, so the image is
        // written as one decompressed stream rather than unpacked.
        String[] installCommonImgCmd = new String[] { "ssh", "root@dom0.vsp", "(read; kill -HUP 0)<&0 & " + "gunzip < " + shellQuote(svmImgtmpFile) + " > " + shellQuote(mountPoint)};
        CommandExecutorOutput output = domUCommandExecutor.runCommand(installCommonImgCmd);
        if (output.getExitValue() == 0)
        {
            logger.info("The services vm image has been successfully installed on " + mountPoint);
            logger.info(output.getOutput() + output.getError());
        }
        else
        {
        	if (!isCancelled) {
        		String msg = "The services vm image cannot be successfully installed on " + mountPoint;
        		logger.error(msg);
        		logger.error(output.getOutput() + output.getError());
        		throw new TaskException(msg);
        	} else {
        		logger.warn("This is an expected failure since we killed the copy image task for ["+domainImgDownloadFile+ "] in response to user cancel");
        	}
        }
    }
    
    /**
     * Call gunzip to install Common Image into the mounted logical volume
     * @throws TaskException
     */
    protected void installCommonImageOnNewCdom() throws TaskException
    {
        logger.info("\n\nInstalling the common image [" + commonImgDownloadFile + "] to the mounted logical volume(new Cdom) at: [" + mountPoint + "]");
        
        if (isCancelled) {
			logger.info("CopyImageTask.installCdomImageOnNewCdom: CopyImage task was cancelled.");
			return;
		}
        
        // Only this step checks that the local archive and mount point exist, and it throws
        // TaskException before any command runs.
        preconditionCheckForCdom(commonImgDownloadFile, mountPoint);

        // setsid puts bash in its own process group. Its EXIT trap ignores TERM for bash itself,
        // then kill 0 sends TERM to the whole group, so gunzip and sudo tar end together when bash
        // exits, whether normally or through a kill.
        String[] installCommonImgCmd = new String[] { "setsid", "bash", "-c" , "trap '{ trap \"\" TERM; kill 0 ; }' EXIT; gunzip < " + shellQuote(commonImgDownloadFile) + "|sudo tar -x -C " + shellQuote(mountPoint)};
       CommandExecutorOutput output = domUCommandExecutor.runCommand(installCommonImgCmd);
        if (output.getExitValue() == 0)
        {
            logger.info("The common image has been successfully copied to "+ mountPoint);
            logger.info(output.getOutput() + output.getError());
        }
        else
        {
        	if (!isCancelled) {
        		String msg = "The common image cannot be successfully copied to " + mountPoint ;
        		logger.error(msg);
        		logger.error(output.getOutput() + output.getError());
        		throw new TaskException(msg);
        	} 
        	else {
        		logger.warn("This is an expected failure since we killed the copy image task for ["+commonImgDownloadFile +"] in response to user cancel");
        	}
        }
    }
    
    /**
     * Call gunzip to install Cdom Image into the mounted logical volume
     * @throws TaskException
     */
    protected void installCdomImageOnNewCdom() throws TaskException
    {
        logger.info("Installing the cdom image [" + domainImgDownloadFile + "] to the mounted logical volume(new Cdom) at: [" + mountPoint + "]");
       
        if (isCancelled) {
			logger.info("CopyImageTask.installCdomImageOnNewCdom: CopyImage task was cancelled.");
			return;
		}

        // Same local pipeline as the common image, but with no existence precondition, so a
        // missing archive shows up only as a failing exit value.
        String[] installCdomImgCmd = new String[] { "setsid", "bash", "-c" , "trap '{ trap \"\" TERM; kill 0 ; }' EXIT; gunzip < " + shellQuote(domainImgDownloadFile) + "|sudo tar -x -C " + shellQuote(mountPoint)};
        CommandExecutorOutput output = domUCommandExecutor.runCommand(installCdomImgCmd);
        if(output.getExitValue() == 0)
        {
            logger.info("The cdom image has been successfully copied to " + mountPoint);
            logger.info(output.getOutput() + output.getError());
        }
        else
        {
        	if (!isCancelled) {
        		String msg = "The cdom image cannot be successfully copied to " + mountPoint;
        		logger.error(msg);
        		logger.error(output.getOutput() + output.getError());
        		throw new TaskException(msg);
        	} 
        	else {
        		logger.warn("This is an expected failure since we killed the copy image task for ["+domainImgDownloadFile+ "] in response to user cancel");
        	}
        }
    }
    
    /**
     * Remove all the files under the mount point on Domain-0
     * @throws TaskException
     */
    protected void cleanupDom0UpgradeDir() throws TaskException
    {
        logger.info("Trying to cleanup Domain-0 upgrade directory");
        if (isCancelled) {
			logger.info("CopyImageTask.installCommonImageOnDom0: CopyImage task was cancelled.");
			return;
		}
        
        // The asterisk is appended outside the quotes so the remote shell expands it to the
        // directory's entries while the path stays quoted; for mountPoint /upg the remote command
        // becomes rm -rf '/upg/'*.
        String[] cleanUpgDirCmd = new String[]{ "ssh", "root@dom0.vsp", "(read; kill -HUP 0)<&0 & " + "rm -rf " + shellQuote(mountPoint + File.separator) + "*"};
        CommandExecutorOutput output = domUCommandExecutor.runCommand(cleanUpgDirCmd);
        if (output.getExitValue() == 0)
        {
            logger.info("The files under " + mountPoint+ " have been successfully deleted");
            logger.info(output.getOutput() + output.getError());
        }
        else
        {
        	if (!isCancelled ) {
        		String msg = "The files under '" + mountPoint + "' could not be sucessfully deleted";
        		logger.error(msg);
        		logger.error(output.getOutput() + output.getError());
        		throw new TaskException(msg);
        	}
        	else {
        		logger.warn("This is an expected failure since we killed the task removing all the files under "+mountPoint+ " in response to user cancel");
        	}
        }
    }
    
    /**
     * Call tar to install Common Image into the corresponding directory on Domain-0
     * @throws TaskException
     */
    protected void installCommonImageOnDom0() throws TaskException
    {
        logger.info("Installing Common Image on Dom0");

        if (isCancelled) {
			logger.info("CopyImageTask.installCommonImageOnDom0: CopyImage task was cancelled.");
			return;
		}

        // tar -zxf both decompresses and extracts the staged archive into mountPoint on dom0. The
        // read/kill prefix ties the remote tar to the ssh session, as in installServicesVMImage.
        String[] installCommonImgCmd = new String[]{ "ssh", "root@dom0.vsp", "(read; kill -HUP 0)<&0 & " + "tar -zxf "+ shellQuote(commonImgtmpFile) + " -C " + shellQuote(mountPoint) };
        CommandExecutorOutput output = domUCommandExecutor.runCommand(installCommonImgCmd);
        if (output.getExitValue() == 0)
        {
            logger.info("The common image has been successfully copied from " + commonImgtmpFile + " to "+ mountPoint);
            logger.info(output.getOutput() + output.getError());
        }
        else
        {
        	if (!isCancelled) {
        		String msg = "The common image cannot be successfully copied from " +commonImgtmpFile +" to " + mountPoint ;
        		logger.error(msg);
        		logger.error(output.getOutput() + output.getError());
        		throw new TaskException(msg);
        	}
        	else {
        		logger.warn("This is an expected failure since we killed the task copying ["+commonImgtmpFile+"] to ["+mountPoint + "] in response to user cancel");
        	}
        }
    }
    
    /**
     * Call tar to install Dom0 Image into the corresponding directory on Domain-0
     * @throws TaskException
     */
    protected void installDom0ImageOnDom0() throws TaskException
    {

    	if (isCancelled) {
			logger.info("CopyImageTask.installCommonImageOnDom0: CopyImage task was cancelled.");
			return;
		}
    	
        // Extracts the staged dom0 archive the same way, so it depends on
        // copyDownloadedImageToDom0 having placed /tmp/dom0.tgz first.
        String[] installDom0ImgCmd = new String[]{ "ssh", "root@dom0.vsp", "(read; kill -HUP 0)<&0 & " + "tar -zxf "+ shellQuote(dom0ImgtmpFile) + " -C " + shellQuote(mountPoint)};
        CommandExecutorOutput output = domUCommandExecutor.runCommand(installDom0ImgCmd);
        if (output.getExitValue() == 0)
        {
            logger.info("The dom0 image has been successfully copied from [" + dom0ImgtmpFile + "] to [" + mountPoint + "]");
            logger.info(output.getOutput() + output.getError());
        }
        else
        {
			if (!isCancelled) {
				String msg = "The dom0 image cannot be successfully copied from "	+ dom0ImgtmpFile + " to " + mountPoint;
				logger.error(msg);
				logger.error(output.getOutput() + output.getError());
				throw new TaskException(msg);
			} else {
				logger.warn("This is an expected failure since we killed the task copying ["
								+ dom0ImgtmpFile + "] to [" + mountPoint + "] in response to user cancel");
			}
        }
    }

	
    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell sees one literal word: a'b becomes 'a'\''b', and null becomes
     * 'null'.
     */
    private static String shellQuote(Object value)
    {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * The checks run in order (null file, null mount point, missing file, missing mount point),
     * and the first that fails decides the message. The existence checks use the local file
     * system.
     */
    private void preconditionCheckForCdom(File downloadFile, File mountPoint) throws TaskException
    {
        String msg; 
        if (downloadFile == null) 
        {
            msg = "Download path for the image file is not available";
            throw new TaskException(msg);
        }

        if (mountPoint == null) 
        {
            msg = "The mount point of the logical volume is not available";
            throw new TaskException(msg);
        }

        if (!downloadFile.exists()) 
        {
            msg = "The image file [" + downloadFile.getAbsolutePath() + "] does not exist";
            throw new TaskException(msg);
        }

        if (!mountPoint.exists()) 
        {
            msg = "The mount point [" + mountPoint.getAbsolutePath() + "] for the logical volume is not available";
            throw new TaskException(msg);
        }
    }

	@Override
	public void cancel() {
		logger.info("CopyImageTask.cancel called.....");
		isCancelled  = true;
		if (domUCommandExecutor != null) {
			domUCommandExecutor.kill();
			logger.info("killed the commands run by the domUCommandExecutor");
		}
		
	}
}
