/*
 * Holds the state of a user's commit-or-rollback choice: whether one is awaited and which
 * decision, if any, was made.
 */
package com.jaltatia.vsp.webconsole.template.installer;

public interface CommitOrRollbackProvider
{   
    public boolean isWaitingForUserCommitRollbackDecision();
    
    public void setWaitingForUserCommitRollbackDecision(boolean waitingForUserCommitRollbackDecision);
    
    public boolean isCommitOrRollbackClicked();
    
    public String getCommitOrRollbackDecision();
    
    public void setCommitOrRollbackDecision(String commitOrRollbackDecision);
}
