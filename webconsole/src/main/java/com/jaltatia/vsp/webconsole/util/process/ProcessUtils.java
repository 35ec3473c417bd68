package com.jaltatia.vsp.webconsole.util.process;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessUtils {
	private static transient Logger logger = LoggerHelper.getLogger(ProcessUtils.class);

	/**
	 * Kill a process by ID. All children are enumerated from the output of ps
	 * and killed along with it.
	 */
	public void killProcessTree(int victim) {
		logger.info("killProcessTree: " + victim);

		// Takes one ps snapshot up front, so processes started after it are not found. If ps
		// fails, the snapshot is empty and no pid is collected.
		List<ProcessInfo> pidToParentPidMap = getAllProcesses();
		List<ProcessInfo> childList = new ArrayList<ProcessInfo>();
		findAllChildren(victim, pidToParentPidMap, childList);
		killProcesses(childList);
	}

	/**
	 * Depth-first walk that collects victim and every descendant. Each process is added when its
	 * own line is reached, so the order follows ps output, not tree depth. If victim no longer
	 * appears, only its descendants are collected.
	 */
	private void findAllChildren(int victim, List<ProcessInfo> processes, List<ProcessInfo> childList) {
		for (ProcessInfo p : processes) {
			if (p.ppid == victim) {
				findAllChildren(p.pid, processes, childList);
			}
			if (p.pid == victim) {
				childList.add(p);
			}
		}
	}

	private void killProcesses(List<ProcessInfo> processList) {
		String plist = "";
		for (ProcessInfo p : processList) {
			logger.info("Will kill " + p.pid + " (" + truncate(p.cmd, 70) + ")");
			// Prepending reverses the list, so pids go to kill in reverse collection order.
			plist = p.pid + " " + plist;
		}
		DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();

		// try killing with -SIGTERM first giving processes time to try and do a clean shutdown
		String cmd = "sudo kill -SIGTERM " + plist;
		e.runCommand(cmd);

		// 4 seconds should be long enough for all of the webconsole child processes to go away :)
		try {
			// Interruption is swallowed too, and the SIGKILL pass still runs.
			Thread.sleep(4000);
		} catch (Exception ex) {
		}

		// In the case where one parent is responsible for killing one or more of the
		// child processes, it could be that the child process may have been killed
		// on the first pass. To avoid the potential of this generating misleading
		// errors in the log file, we will ignore the return code.
		cmd = "sudo kill -9 " + plist;
		e.runCommand(cmd);
	}

	/**
	 * Keeps the result at len characters: a 100-character cmd with len 70 gives 67 characters plus
	 * "...". Needs len of at least 3.
	 */
	private String truncate(String s, int len) {
		if (s.length() > len) {
			return s.substring(0, len - 3) + "...";
		}
		return s;
	}

	class ProcessInfo {
		public ProcessInfo(int pid, int ppid, String cmd) {
			this.pid = pid;
			this.ppid = ppid;
			this.cmd = cmd;
		}

		int pid;
		int ppid;
		String cmd;
	}

	/**
	 * Returns an output of all processes on the system and their parent process IDs
	 */
	private List<ProcessInfo> getAllProcesses() {
		List<ProcessInfo> ret = new ArrayList<ProcessInfo>();

		DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
		CommandExecutorOutput o = e.runCommand("ps --no-headers -eo pid,ppid,cmd");

		// Leading whitespace is allowed because ps right-aligns the pid column. Group 3 takes the
		// rest of the line, spaces included. Lines that don't match are skipped.
		Pattern p = Pattern.compile("\\s*(\\d+)\\s+(\\d+)\\s+(.+)");
		if (o.getExitValue() == 0) {
			String lines[] = o.getOutput().split("\n");
			for (String l : lines) {
				Matcher m = p.matcher(l);
				if (m.find()) {
					int pid = Integer.parseInt(m.group(1));
					int ppid = Integer.parseInt(m.group(2));
					String cmd = m.group(3);
					ret.add(new ProcessInfo(pid, ppid, cmd));
				}
			}
		}
		return ret;
	}
}
