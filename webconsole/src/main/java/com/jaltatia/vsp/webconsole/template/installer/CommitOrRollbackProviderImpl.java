/*
 * Keeps the commit-or-rollback state in two plain fields and logs each change made through the
 * setters.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;

public class CommitOrRollbackProviderImpl implements CommitOrRollbackProvider, Serializable
{
    private static final long serialVersionUID = 1L;
    private static transient Logger logger = LoggerHelper.getLogger(CommitOrRollbackProviderImpl.class);

    /**
     * Null means no choice has been made yet. Any non-null string, including an empty one, counts
     * as a click.
     */
    private String commitOrRollbackDecision;
    /**
     * Independent of the decision field. Setting one does not change the other.
     */
    private boolean waitingForUserCommitRollbackDecision;
    
    @Override
    public String getCommitOrRollbackDecision ()
    {
        return commitOrRollbackDecision;
    }
    
    @Override
    public void setCommitOrRollbackDecision (String commitOrRollbackDecision)
    {
        logger.info("setCommitOrRollbackDecision: " + commitOrRollbackDecision);
        this.commitOrRollbackDecision = commitOrRollbackDecision;
    }

    @Override
    public boolean isCommitOrRollbackClicked ()
    {
        // Setting the decision back to null makes this false again, so the same object can wait
        // for another choice.
        return (this.commitOrRollbackDecision != null);
    }

    @Override
    public boolean isWaitingForUserCommitRollbackDecision ()
    {
        return waitingForUserCommitRollbackDecision;
    }

    @Override
    public void setWaitingForUserCommitRollbackDecision (boolean waitingForUserCommitRollbackDecision)
    {
        logger.info("setWaitingForUserCommitRollbackDecision: " + waitingForUserCommitRollbackDecision);
        this.waitingForUserCommitRollbackDecision = waitingForUserCommitRollbackDecision;
    }

}
