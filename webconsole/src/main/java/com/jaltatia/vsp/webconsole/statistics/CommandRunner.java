/*
 * Runs a command given as an argument array and returns a String.
 */
package com.jaltatia.vsp.webconsole.statistics;

public interface CommandRunner {
	String runCommand(String[] args);

}
