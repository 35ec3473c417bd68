package com.jaltatia.vsp.webconsole.failover;

/**
 * Suppressable interface for Failover commands.
 * This interface contains two methods for suppressing and re-enabling the execution of commands
 */
public interface Suppressable {
	
    /**
     * Suppresses (disables) the command processing.
     * @see #reenableExecution()
     */
    void suppressExecution();
        
    /**
     * Re-enables the command processing.
     * @see #suppressExecution()
     */
    void reenableExecution();

}
