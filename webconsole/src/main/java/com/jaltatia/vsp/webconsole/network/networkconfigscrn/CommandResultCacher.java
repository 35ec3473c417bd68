package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to cache the results of various commands.
 */
public class CommandResultCacher {

	private static Logger log = LoggerHelper.getLogger(CommandResultCacher.class);
	
	/**
	 * Keys are a domain prefix plus the trimmed command, so the same text run on cdom and on dom0
	 * is cached separately. Entries are never removed, so one instance holds every result for its
	 * whole life.
	 */
	private Map<String, CommandExecutorOutput> cachedResult = new HashMap<String, CommandExecutorOutput>();

	private int commandsRun = 0;
	private int cachedResultsReturned = 0;
	
	private long createdAt = System.currentTimeMillis();
	
	/**
	 * Runs the command (if needed), and caches the result
	 */
	public CommandExecutorOutput run(DomUCommandExecutor exec, String command) {
		commandsRun++;
		
		// Trimming makes "ip addr " and "ip addr" share one entry. The untrimmed command is still
		// the one that runs.
		String key = "[cdom]" + command.trim();
		if (!cachedResult.containsKey(key)) {
			cachedResult.put(key, exec.runCommand(command));
		} else {
			cachedResultsReturned++;
		}
		
		return cachedResult.get(key);
	}

	/**
	 * Runs the command (if needed), and caches the result
	 */
	public CommandExecutorOutput run(Dom0CommandExecutor exec, String command) {
		commandsRun++;
		
		String key = "[dom0]" + command.trim();
		if (!cachedResult.containsKey(key)) {
			cachedResult.put(key, exec.runSshCommand(command));
		} else {
			cachedResultsReturned++;
		}
		
		return cachedResult.get(key);
	}

	/**
	 * Caches the given output of a command, unless a result for that command is already cached.
	 */
	public CommandExecutorOutput run(String output, String command) {
		// Uses the same "[dom0]" prefix as the Dom0 overload. Output stored here is returned by a
		// later dom0 run of that command, which then runs nothing.
		String key = "[dom0]" + command.trim();
		if (!cachedResult.containsKey(key)) {
			CommandExecutorOutput cmd = new CommandExecutorOutput();
			cmd.setOutput(output);
			cachedResult.put(key, cmd);
		} else {
			cachedResultsReturned++;
		}

		return cachedResult.get(key);
	}
	
	public void report() {
		// Integer division rounds down, so 2500 ms since creation is reported as 2 seconds.
		log.info("Created " + (System.currentTimeMillis() - createdAt)/1000L + " seconds ago");
		log.info("Out of " + commandsRun + " commands, returned " +
				cachedResultsReturned + " cached results");
	}

}
