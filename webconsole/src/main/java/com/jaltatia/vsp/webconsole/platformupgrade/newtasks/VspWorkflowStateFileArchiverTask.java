/*
 * Moves a workflow state file into an archive directory under a timestamped name, then writes the
 * workflow's state into the moved file, as a Callable returning a VspWorkflowArchivedFileInfo.
 * call first runs preconditionCheck, creates the archive directory when it is missing, and then
 * moves the file and records the state line. Failed steps are logged rather than thrown. A failed
 * step or a missing source file leaves the returned info with its empty strings; only a completed
 * archive fills in the path, timestamp and state line.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;

public class VspWorkflowStateFileArchiverTask
	implements Callable<VspWorkflowStateFileArchiverTask.VspWorkflowArchivedFileInfo>
{
    private Logger logger = LoggerHelper.getLogger(VspWorkflowStateFileArchiverTask.class);

    private File srcWorkflowStateFile;
    private File destArchiveDir;
    private long  currentTimeMillis;
    
    /**
     * Never null after construction, since a null argument becomes WorkflowStatus.Unknown, so
     * workflowState.toString() when the state line is written cannot meet a null.
     */
    private AllWorkflowsStatus.WorkflowStatus workflowState;

    public VspWorkflowStateFileArchiverTask(
    						File 			srcWorkflowStateFile,
    						File 			destArchiveDir,
    						AllWorkflowsStatus.WorkflowStatus	workflowState)
    {
        this.srcWorkflowStateFile = srcWorkflowStateFile;
        this.destArchiveDir = destArchiveDir;
        this.workflowState = workflowState == null ? AllWorkflowsStatus.WorkflowStatus.Unknown : workflowState;
    }

    @Override
    public VspWorkflowArchivedFileInfo call()
        throws Exception
    {
	boolean result = true;
	VspWorkflowArchivedFileInfo info = new VspWorkflowArchivedFileInfo();


	// When either file argument is null the check fails, and call returns the empty info without
	// touching the file system.
	if( preconditionCheck() )
	{
		//Create the destination archive directory if it didn't exist.
		if (destArchiveDir.exists() == false)
		{
			logger.info(	"Trying to archive workflow state file: [" + srcWorkflowStateFile.getAbsolutePath() + "]"
							+ " to directory: [" + destArchiveDir.getAbsolutePath() + "]");
	
			try {
			    // forceMkdir also creates missing parent directories; if it fails, the error is
			    // logged and the method still goes on to attempt the move.
			    FileUtils.forceMkdir(destArchiveDir);
			    logger.info("Created destination directory since it did not exist.");
			}
			catch (IOException ioe) 
			{
			    logger.error("Error Creating archive directory: " + ioe.getMessage());
			    result = false;
			}
		}


		
	    // A missing source file is not logged and simply yields the empty info.
	    if(srcWorkflowStateFile.exists())
	    {
		String srcFilename = FilenameUtils.getName(srcWorkflowStateFile.getAbsolutePath());
		System.out.println("\n\n\n\nsrcFilename = [" + srcFilename + "]\n\n\n\n");
		if(StringUtils.isNotBlank(srcFilename))
		{
		    // The stamp uses the pattern MM-dd-yyyy_HH.mm.ss, so state.xml is archived as
		    // state.xml_ followed by the stamp. Repeated archives of one file get distinct names
		    // unless they fall in the same second; then moveFile finds the destination already
		    // present and throws.
		    String formattedDateTime = DateFormatUtils.format(System.currentTimeMillis(), "MM-dd-yyyy_HH.mm.ss");

		    String destFilename = destArchiveDir.getAbsolutePath()+ "/"+srcFilename+"_"+formattedDateTime;
		    File destFile = new File(destFilename);
		    try
		    {
			logger.info("Archiving ["+srcWorkflowStateFile.getAbsolutePath()+"] to ["+destFile.getAbsolutePath()+"]");
			// The move must come before the write, because the state line goes to destFilename,
			// the file's new location, once the source path is gone.
			FileUtils.moveFile(srcWorkflowStateFile, destFile);

			//Now persist out the workflow state to the archived workflow state file.
			logger.info("Writing state information to the Archived File");
			String stateStr = "WorkflowState="+workflowState.toString();
			Vector lines = new Vector();
			lines.add(stateStr);
			// The single WorkflowState=<status> line is handed to FileUtil.addLinesInFile for the
			// archived copy, so the file records the state it was archived in.
			FileUtil.addLinesInFile(destFilename, lines);


			info = new VspWorkflowArchivedFileInfo(destFilename, formattedDateTime, stateStr);
			logger.info("Successfully Archived Workflow State file to: ["+destFilename+"]");
		    }
		    catch(Exception e)
		    {
			// Any exception from the move or the write lands here; info is not replaced, so the
			// caller gets empty strings.
			logger.error("Unable to copy file: ["+srcWorkflowStateFile.getAbsolutePath()+"] to: [" + destFile.getAbsolutePath()+"]");
			result = false;
		    }
		}
		else
		{
		    logger.error("Source workflow state filename: ["+srcFilename+"] is incorrect");
		    result = false;
		}
	    }
	}

	return info;
    }
    /**
     * Returns false when the source file or the archive directory is null; both are checked, so
     * the message gathers every missing argument.
     */
    private boolean preconditionCheck()
    {
	StringBuffer msg = new StringBuffer();
	boolean result = true;
	if (srcWorkflowStateFile == null)
	{
	    msg.append("source workflow State file has to be provided.\n");
	    result = false;
	}
	if (destArchiveDir == null)
	{
	    msg.append("destination archive directory has to be provided.");
	    result = false;
	}
	
	return result;
    }
    //Describes the archived workflow state file.
    public class VspWorkflowArchivedFileInfo
    {
	/**
	 * Each field starts as an empty string, not null, and is package-private as well as exposed
	 * through the accessors below.
	 */
	String archivedFilenameWithFullPath = "";
	String archivedDateAndTimestamp = "";
	String stateStr = "";
	
	/**
	 * Leaves all three fields empty; call returns it in this state whenever archiving does not
	 * complete.
	 */
	public VspWorkflowArchivedFileInfo()
	{
	}
	/**
	 * Filled by call with the archive's full path, the timestamp used as its suffix, and the
	 * WorkflowState= line written into the file.
	 */
	public VspWorkflowArchivedFileInfo(
							String archivedFilenameWithFullPath,
							String archivedDateAndTimestamp, 
							String stateStr)
	{
	    this.archivedFilenameWithFullPath	= archivedFilenameWithFullPath;
	    this.archivedDateAndTimestamp		= archivedDateAndTimestamp;
	    this.stateStr						= stateStr;
	}

	public String getArchivedFilenameWithFullPath()
	{
	    return archivedFilenameWithFullPath;
	}
	public void setArchivedFilenameWithFullPath(
			String archivedFilenameWithFullPath)
	{
	    this.archivedFilenameWithFullPath = archivedFilenameWithFullPath;
	}
	public String getArchivedDateAndTimestamp()
	{
	    return archivedDateAndTimestamp;
	}
	public void setArchivedDateAndTimestamp(String archivedDateAndTimestamp)
	{
	    this.archivedDateAndTimestamp = archivedDateAndTimestamp;
	}
	public String getStateStr()
	{
	    return stateStr;
	}
	public void setStateStr(String stateStr)
	{
	    this.stateStr = stateStr;
	}
    }
}
