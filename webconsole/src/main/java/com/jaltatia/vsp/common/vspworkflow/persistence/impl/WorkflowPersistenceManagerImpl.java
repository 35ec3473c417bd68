/*
 * Stores workflow task progress in one text file as a series of java.util.Properties records and
 * reads them back. Task events arrive through notify, which builds a TaskProgressInfo for a
 * COMPLETE task and calls persist. persist checks the required fields and appends one Properties
 * block to the file. load later splits the file on its '#' comment lines and rebuilds one
 * TaskProgressInfo per block. The file path set in the constructor is the state these methods
 * share, and a FAILED entry is sent to the task-list listener when persisting fails inside notify.
 */
package com.jaltatia.vsp.common.vspworkflow.persistence.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.Task;
import com.jaltatia.vsp.common.vspworkflow.Util;
import com.jaltatia.vsp.common.vspworkflow.events.TaskEvent;
import com.jaltatia.vsp.common.vspworkflow.events.TaskListEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListChangeListener;
import com.jaltatia.vsp.common.vspworkflow.listener.TaskListener;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class WorkflowPersistenceManagerImpl implements WorkflowPersistenceManager, TaskListener 
{
    private Logger logger = LoggerHelper.getLogger(WorkflowPersistenceManagerImpl.class);
    /**
     * The path given to the constructor. wfStateFile wraps the same path and is used to check for
     * and create the file, while this string is used to open streams.
     */
    private String workflowStateFilename;
    /**
     * Used only on the failure path of notify, to show the task that could not be persisted.
     */
    private TaskListChangeListener ajaxFeeder;
    private File wfStateFile;
    
    /**
     * Keys of each Properties record. createPersistableProps writes every key except errorMsg, and
     * createTaskProgressInfo reads all eight.
     */
    public static enum PersistableProps
    {
         taskId, taskDesc, startTime, state, percentComplete, eta, taskDurationEstimateInSeconds, errorMsg;
    }
    
    public static String DELIMITER_COMMENT = "---WorkflowTask---";
    /**
     * Suffix added to a task id to build the id of the FAILED entry, so task id t1 becomes
     * t1PERSISTENCE_FAILED_ID.
     */
    private static String PERSISTENCE_FAILED_ID = "PERSISTENCE_FAILED_ID"; 
    
    public WorkflowPersistenceManagerImpl(String workflowStateFilename, TaskListChangeListener ajaxFeeder)
    {
        // A null, empty or whitespace-only path is rejected here with an unchecked exception.
        // ajaxFeeder is stored without a null check.
        if( StringUtils.isBlank( workflowStateFilename ))
        {
            logger.error( "Workflowstate file not specified" );
            throw new RuntimeException( "Workflowstate file not specified" );
        }
        
        this.workflowStateFilename = workflowStateFilename;
        wfStateFile = new File( workflowStateFilename );
        
        this.ajaxFeeder = ajaxFeeder;
    }
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager#persist(com.jaltatia.vsp.common.vspworkflow.uifeeders.TaskProgressInfo)
     */
    @Override
    public String persist( TaskProgressInfo taskInfo ) throws FileNotFoundException, IOException 
    {
        FileOutputStream fileOut = null;
        
        logger.info( "Persisting state for task: ["+taskInfo.getTaskId()+"] with description: ["+taskInfo.getDescription()+"]" );
        
        // The file is created on first use so the append stream below always opens an existing
        // file. The IOException is logged and replaced with one that names the path.
        if( !wfStateFile.exists())
        {
            try
            {
                wfStateFile.createNewFile();
            }
            catch(IOException ioe)
            {
                String errMsg = "Error trying to create the WorkflowState file: "+workflowStateFilename;
                logger.error( errMsg + ". " + ioe.getMessage() );
                throw new IOException( errMsg );
            }
        }
        
        Properties props = new Properties();
        try
        {
            // The stream opens in append mode, so each call adds a record after the existing ones.
            // Properties.store writes a '#' timestamp comment line before the key=value lines, and
            // load uses that line as the record boundary.
            fileOut = this.getFileOutputStream( workflowStateFilename, true );
            // This runs after the stream is open, so a null required field raises a
            // RuntimeException from doPreConditionCheck. That exception passes through the
            // IOException handlers here, and finally still closes the stream.
            props = createPersistableProps(taskInfo);
            props.store(fileOut, null);
            fileOut.flush();
        }
        catch(FileNotFoundException fnfe)
        {
            String errMsg = "Unable to find WorkflowState file: "+workflowStateFilename;
            logger.error( errMsg + ". " + fnfe.getMessage() );
            throw new FileNotFoundException( errMsg );
        }
        catch(IOException ioe)
        {
            String errMsg = "Error trying to persist data to the WorkflowState file: "+workflowStateFilename;
            logger.error( errMsg + ". " + ioe.getMessage() );
            throw new IOException( errMsg );
        }
        finally
        {
            try 
            {
                // A close error is only logged, so a record that was already written and flushed
                // still counts as persisted.
                if(fileOut != null)
                {
                    fileOut.close();
                }
            } 
            catch (Exception e) 
            {
                logger.error("Unable to close FileOutputStream for "+wfStateFile.getCanonicalPath(), e);
            } 
        }
        
        // The return value is the state file path, not anything about the record written.
        return workflowStateFilename;
    }

    /*
     * (non-Javadoc)
     * @see com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager#load()
     */
    @Override
    public List<TaskProgressInfo> load() throws FileNotFoundException, IOException 
    {
        // Reads the state file as blocks separated by lines that start with '#'. Each block of
        // key=value lines is parsed with Properties.load and becomes one TaskProgressInfo, in file
        // order. A missing file gives an empty list, not an error.
        List<TaskProgressInfo> listOfLoadedTasks = new ArrayList<TaskProgressInfo>();

        BufferedReader br = null;
        FileReader fileReader = null;
        String line = null;
        StringBuffer taskData = new StringBuffer();
        Properties taskDataProps = null;
        boolean newRecordFlag = false;
        
        try
        {
            if( !new File(workflowStateFilename).exists())
            {
                logger.info("Workflow state file: ["+workflowStateFilename+"] does not exist so no tasks to load.");
                return listOfLoadedTasks;
            }
            
            fileReader = getFileReader( workflowStateFilename );
            br = getBufferedReader(fileReader);
            
            taskDataProps = new Properties();
            while( (line = br.readLine()) != null ) 
            {
                // A '#' line with nothing buffered is skipped, so no empty record is created. This
                // covers the header of the first record and back-to-back comment lines.
                if( line.startsWith( "#" ) && StringUtils.isBlank( taskData.toString())) 
                { 
                    continue; 
                }
                
                // A '#' line that follows buffered data closes the current record. For example,
                // with the lines '#a', 'taskId=t1', ..., '#b', 'taskId=t2', ...: '#a' is skipped,
                // t1's lines are buffered, t1 is flushed at '#b', and t2 is flushed after the
                // loop.
                if (line.startsWith( "#" ))
                {
                    InputStream taskDataInputStream = new ByteArrayInputStream(taskData.toString().getBytes());
                    taskDataProps.load(taskDataInputStream);
                    // createTaskProgressInfo parses the numeric fields, so a missing or
                    // non-numeric value throws NumberFormatException. That exception is not caught
                    // here and ends the whole load.
                    listOfLoadedTasks.add(createTaskProgressInfo( taskDataProps ));                    
                    logger.info("Task : ["+taskData.toString()+"]");
                    logger.info("task Properties recovered = [" + taskDataProps.toString() + "]" );
                    taskData = new StringBuffer();
                }
                else
                {
                    // The newline is added back because readLine strips it and Properties.load
                    // needs line breaks between entries.
                    taskData.append( line ).append( "\n" );
                }
            }
            
            //Get the last one
            if( !StringUtils.isBlank( taskData.toString()))
            {
            // The last record has no '#' line after it, so it is flushed here once the file ends.
            InputStream taskDataInputStream = new ByteArrayInputStream(taskData.toString().getBytes());
            taskDataProps.load(taskDataInputStream);
            listOfLoadedTasks.add(createTaskProgressInfo( taskDataProps ));                    
            logger.info("Task : ["+taskData.toString()+"]");
            logger.info("task Properties recovered = [" + taskDataProps.toString() + "]" );
            }
            
        }
        catch(FileNotFoundException fnfe)
        {
            String errMsg = "Unable to find WorkflowState file: "+workflowStateFilename;
            logger.error( errMsg + ". " + fnfe.getMessage(), fnfe );
            throw new FileNotFoundException( errMsg );
        }
        catch(IOException ioe)
        {
            String errMsg = "Unable to load data from WorkflowState file: "+workflowStateFilename;
            logger.error( errMsg + ". " + ioe.getMessage(), ioe );
            throw new IOException( errMsg );
        }
        finally
        {
            try
            {
                // Only the FileReader is closed, and close errors are ignored.
                if(fileReader != null)
                {
                    fileReader.close();
                }
            }
            catch(Exception e){}
        }
        logger.info("WorkflowPersistenceManagerImpl: Loaded ["+listOfLoadedTasks.size()+"] tasks");
        return listOfLoadedTasks;
    }

    /**
     * These stream factories are protected so a subclass can supply other streams. persist and
     * load open their streams only through them.
     */
    protected FileOutputStream getFileOutputStream( String workflowStateFilename, boolean append )throws FileNotFoundException 
    {
        return new FileOutputStream(workflowStateFilename, append);
    }
    
    protected FileReader getFileReader( String workflowStateFilename ) throws FileNotFoundException
    {
        return new FileReader( workflowStateFilename );
    }
    
    protected BufferedReader getBufferedReader( FileReader fileReader )
    {
        return new BufferedReader( fileReader );
    }
    
    /**
     * Synchronized so that concurrent events on this listener append their records one at a time.
     * Only COMPLETE events are persisted, and every other status is ignored.
     */
    @Override
    public synchronized void notify(TaskEvent event) 
    {
        TaskProgressInfo taskProgressInfo = null ;
        
        if(event.getTaskStatus().equals(Task.TaskStatus.COMPLETE))
        {
            taskProgressInfo = new TaskProgressInfo( event.getTaskId(), event.getTaskDescription(), event.getTaskDefaultDescription() );
            taskProgressInfo.setStartTime(event.getStartTime());
            taskProgressInfo.setState(event.getTaskStatus().toString());
            taskProgressInfo.setEta(event.getTimeLeftInSec());
            taskProgressInfo.setPercentComplete( event.getPercentDone());
            taskProgressInfo.setTaskDurationEstimateInSeconds( event.getTaskDurationEstimateInSec());
            try 
            {
                this.persist( taskProgressInfo );
                logger.info( "Persisting state for task: " +taskProgressInfo.getTaskId()+ " completed successfully");
            }
            catch(Exception e)
            {
                // Any failure is reported twice, including a RuntimeException from the
                // precondition check. A FAILED copy of the task goes to the listener, then the
                // error is rethrown unchecked to whoever called notify.
                String msg =  "Error occurred when persisting the taskInfo for TaskId: " +taskProgressInfo.getTaskId();
                logger.error( msg );                
                taskProgressInfo.setErrorMsg( msg );
                
                TaskListEvent taskListevent = new TaskListEvent(getTaskList( taskProgressInfo));
                ajaxFeeder.taskListAdded(taskListevent);
                               
                throw new RuntimeException( msg, e);
            }
        }
    }
    /**
     *  This method is responsible for creating a properties object of supported properties
     *  
     * @param taskInfo
     * @return properties object for one task. 
     */
     private Properties createPersistableProps(TaskProgressInfo taskInfo) 
     {
        // All required fields are checked first, so either every value is written or none is.
        // Numbers are stored through toString so load can parse them back with Integer.parseInt
        // and Long.parseLong.
        Properties props = new Properties();
        doPreConditionCheck(taskInfo);
        
        props.put(PersistableProps.taskId.toString(),taskInfo.getTaskId());
        props.put(PersistableProps.taskDesc.toString(), taskInfo.getDescription());
        props.put( PersistableProps.startTime.toString(), taskInfo.getStartTime());
        props.put( PersistableProps.state.toString(), taskInfo.getState());
        props.put( PersistableProps.percentComplete.toString(), taskInfo.getPercentComplete().toString());
        props.put( PersistableProps.eta.toString(), taskInfo.getEta() == null?"":taskInfo.getEta().toString());
        props.put( PersistableProps.taskDurationEstimateInSeconds.toString(), taskInfo.getTaskDurationEstimateInSec().toString());
        return props;
    }
    
    private void doPreConditionCheck( TaskProgressInfo taskInfo )
    {
        // Throws an unchecked RuntimeException that names the first of the seven written fields
        // found null. errorMsg is not checked because it is never written.
        if( taskInfo.getTaskId() == null)
            throw new RuntimeException("task id is null.");
        
        if( taskInfo.getDescription() == null)
            throw new RuntimeException("task desc is null");
        
        if( taskInfo.getState() == null)
            throw new RuntimeException("task state is null");
        
        if( taskInfo.getStartTime() == null)
            throw new RuntimeException("task start time is null");
        
        if( taskInfo.getPercentComplete() == null)
            throw new RuntimeException("task percent complete is null");
        
        if( taskInfo.getEta() == null)
            throw new RuntimeException("task eta is null");
        
       if( taskInfo.getTaskDurationEstimateInSec() == null)
            throw new RuntimeException("task DurationEstimateInSec is null");
    }
    
    /**
     * This method is responsible for creating a TaskProgressInfo object for a particular task
     * 
     *   
     * @param taskProps - Task properties
     * @return TaskProgressInfo object
     */
    private TaskProgressInfo createTaskProgressInfo(Properties taskProps)
    {
        // Rebuilds a task from one record. String fields are copied, percentComplete is parsed as
        // an int, and eta and the duration estimate as longs. A key absent from the Properties
        // gives null, which the parse calls reject with NumberFormatException. A null taskProps
        // returns null.
        TaskProgressInfo tpInfo = null;
        if (taskProps != null)
        {       
            tpInfo = new TaskProgressInfo( taskProps.getProperty( PersistableProps.taskId.toString()),
                    taskProps.getProperty( PersistableProps.taskDesc.toString()), 
                    null );
            
            
            tpInfo.setStartTime(taskProps.getProperty( PersistableProps.startTime.toString()));
            tpInfo.setState(taskProps.getProperty( PersistableProps.state.toString()));
            tpInfo.setPercentComplete( Integer.parseInt( taskProps.getProperty( PersistableProps.percentComplete.toString())));
            
            tpInfo.setEta( Long.parseLong( taskProps.getProperty( PersistableProps.eta.toString())));
            
            tpInfo.setTaskDurationEstimateInSeconds( Long.parseLong( taskProps.getProperty( PersistableProps.taskDurationEstimateInSeconds.toString())));
            
            tpInfo.setErrorMsg( taskProps.getProperty( PersistableProps.errorMsg.toString()));                                                  
        }                        
        return tpInfo;
    }
    
    /**
     *  Record task to be shown as FAILED in case of persistence failure
     * @param taskProgressInfo
     * @return list holding the failed task entry
     */
    private List<TaskProgressInfo> getTaskList( TaskProgressInfo taskProgressInfo ) 
    {                      
        //Show current task as failed when persistence failed
        Map<String,TaskProgressInfo> linkedHashMapForTaskList = new LinkedHashMap<String,TaskProgressInfo>();         
        // The single entry gets an id built from the task id plus the suffix, the current time as
        // start time, FAILED state, 0 percent and 0 eta. It keeps the description and the duration
        // estimate. The map holds only this entry, so the returned list has exactly one element.
        linkedHashMapForTaskList.put( taskProgressInfo.getTaskId()+PERSISTENCE_FAILED_ID, 
                                      new TaskProgressInfo( taskProgressInfo.getTaskId()+PERSISTENCE_FAILED_ID,
                                              taskProgressInfo.getDescription(), 
                                              null, 
                                              Util.getCurrentTime(), 
                                              Task.TaskStatus.FAILED.toString(), 
                                              new Integer( 0 ),
                                              new Long( 0L ),
                                              taskProgressInfo.getTaskDurationEstimateInSec(), 
                                              "", 
                                              null));              
        return new ArrayList<TaskProgressInfo>(linkedHashMapForTaskList.values());          
    }         
}
