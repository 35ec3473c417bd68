/*
 * Gathers two things during a processing sequence: the names of systems that need a restart, and
 * commands to run at its end. Callers record restarts with add and test them with contains, while
 * deferred commands accumulate until runDeferredCommands executes them.
 */
package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class groups together commands that need to be run at the end of a processing sequence.
 */
public class RestartSet {
	private static Logger logger = LoggerHelper.getLogger(RestartSet.class);
    public static String CDOM_NETWORK = "CDOM_NETWORK";
    public static String DOM0_NETWORK = "DOM0_NETWORK";
	/**
	 * Adding the same system again logs the new reason but stores the name once.
	 */
	private Set<String> systems = new HashSet<String>();
	private List<CommandToRunLater> deferredCommands = new ArrayList<CommandToRunLater>();
	
	public RestartSet() {
    } 
	
	public void add(String system, String reason) {
	    logger.info("add " + system + " because " + reason);
	    systems.add(system);
	}
	
	public boolean contains(String system) {
	    return systems.contains(system);
	}

	public void addDefferedCommand(CommandToRunLater commandToRunLater) {
	    logger.info("addDefferedCommand: " + commandToRunLater);
	    deferredCommands.add(commandToRunLater);
	}

	public void addDefferedCommand(List<CommandToRunLater> cmds) {
        for (CommandToRunLater c : cmds) {
            addDefferedCommand(c);
        }
	}	
	
	public void runDeferredCommands() {
	    logger.info("runDeferredCommands");
	    // Commands run in the order they were added; the list is not cleared, so a second call
	    // runs every command again.
	    for (CommandToRunLater c : deferredCommands) {
	        c.run();
	    }
	}
}
