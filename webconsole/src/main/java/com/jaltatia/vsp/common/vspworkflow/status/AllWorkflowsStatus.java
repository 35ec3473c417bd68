/*
 * Tracks one status per workflow type in a static map that every instance reads and writes, so a
 * Seam-created component and the one from getInstance see the same state. getInstance creates the
 * shared instance on first use and, when the map is empty, marks every workflow type NotStarted.
 * setWorkflowStatus records changes, and each is... query compares the stored status with one
 * value.
 */
package com.jaltatia.vsp.common.vspworkflow.status;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Synchronized;

/**
 * Seam serializes concurrent calls to this component and lets callers wait up to Long.MAX_VALUE
 * milliseconds instead of timing out.
 */
@Synchronized (timeout=Long.MAX_VALUE)
@Name("allWorkflowStatus")
public class AllWorkflowsStatus implements Serializable
{
    private static final long serialVersionUID = -7406408193008904723L;

    private static AllWorkflowsStatus instance = null;
    
    private static Logger logger = LoggerHelper.getLogger(AllWorkflowsStatus.class);
    
    public enum WorkflowType { TemplateInstall, PlatformUpgrade };
    public enum WorkflowStatus { NotStarted, InProgress, InRollback, RolledBack, Complete, Failed, Cancelled, Cancelling, CleanedUp, Unknown };
    
    // The map is static, so statuses outlive any one instance, including one replaced through
    // setInstance.
    private static Map<WorkflowType, WorkflowStatus> workflows = new HashMap<WorkflowType, WorkflowStatus>();
    
    public AllWorkflowsStatus()
    {
        logger.info("AllWorkflowsStatus created");
    }

    private void init()
    {
       logger.info("Initializing AllWorkflowsStatus.");
       getInstance();
    }
    
    public static synchronized AllWorkflowsStatus getInstance() 
    {
        // The instance is created only when none is held, and the map is filled only when empty,
        // so statuses already set are kept. With the two workflow types, the map starts as
        // TemplateInstall=NotStarted and PlatformUpgrade=NotStarted.
        if (instance == null)
        {
            instance = new AllWorkflowsStatus();
            if (workflows == null || workflows.isEmpty())
            {
                workflows = new HashMap<WorkflowType, WorkflowStatus>();
                
                // Initialize the status of all defined Workflows to NotStarted.
                for (WorkflowType wfType : WorkflowType.values())
                {
                    workflows.put(wfType, WorkflowStatus.NotStarted);
                }
            }
        }
        
        
        return instance;
    }

    /**
     * Replaces the single instance held by this class.
     * 
     * @param   newInstance     instance to be stored.
     * 
     */
    public static synchronized void setInstance(AllWorkflowsStatus newInstance)
    {
        // The static map is left as is, so the new instance reports the existing statuses. Passing
        // null makes the next getInstance build a fresh instance.
        AllWorkflowsStatus.instance = newInstance;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
    
    // A type with no entry, or with a null status, counts as not in progress. The Cancelling,
    // InRollback and Failed checks follow the same rule.
    public boolean isWorkflowInProgress(WorkflowType wfType)
    {
        WorkflowStatus retVal;
        
        if (workflows.containsKey(wfType))
        {
            retVal = workflows.get(wfType);
            if (retVal != null)
            {
                return retVal.equals(WorkflowStatus.InProgress);
            }
        }

        return false;
    }
    
    public boolean isWorkflowCancelling(WorkflowType wfType)
    {
        WorkflowStatus retVal;
        
        if (workflows.containsKey(wfType))
        {
            retVal = workflows.get(wfType);
            if (retVal != null)
            {
                logger.fine("isWorkflowCancelling Retval: " +retVal);
                return retVal.equals(WorkflowStatus.Cancelling);
            }
        }

        return false;
    }
    
    public boolean isWorkflowInRollback(WorkflowType wfType)
    {
        WorkflowStatus retVal;
        
        if (workflows.containsKey(wfType))
        {
            retVal = workflows.get(wfType);
            if (retVal != null)
            {
                logger.fine("isWorkflowInRollback Retval: " +retVal);
                return retVal.equals(WorkflowStatus.InRollback);
            }
        }

        return false;
    }
    
    public boolean isWorkflowFailed(WorkflowType wfType)
    {
        WorkflowStatus retVal;
        
        if (workflows.containsKey(wfType))
        {
            retVal = workflows.get(wfType);
            if (retVal != null)
            {
                return retVal.equals(WorkflowStatus.Failed);
            }
        }
        
        return false;
    }

    public boolean isWorkflowNotStarted(WorkflowType wfType)
    {
        WorkflowStatus retVal;
        
        if (workflows.containsKey(wfType))
        {
            retVal = workflows.get(wfType);
            if (retVal != null)
            {
               return retVal.equals(WorkflowStatus.NotStarted);
            }
        }
        
        // Unlike the other checks, a type with no entry or a null status counts as not started and
        // returns true.
        return true;
    }
    
    public boolean isAnyWorkflowInProgress()
    {
        // Returns true as soon as one workflow is InProgress or InRollback. An empty map gives
        // false.
        boolean retVal = false;
        
        for (WorkflowType type : workflows.keySet())
        {
            if (workflows.containsKey(type))
            {
                if (workflows.get(type).equals(WorkflowStatus.InProgress) 
                    || workflows.get(type).equals(WorkflowStatus.InRollback))
                {
                    retVal = true;
                    break;
                }
            }
        }
        
        return retVal;
    }

    public WorkflowStatus getWorkflowStatus(WorkflowType wfType)
    {
        // Returns null for a type that was never set.
        return workflows.get(wfType);
    }
    
    public synchronized void setWorkflowStatus(WorkflowType wfType, WorkflowStatus status)
    {
        // The method synchronizes on this instance, but the write goes to the static map shared by
        // all instances.
        workflows.put(wfType, status);
    }
}
