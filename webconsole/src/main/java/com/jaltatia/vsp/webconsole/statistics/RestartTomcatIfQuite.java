package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

/**
 * Restart the tomcat process if the system is quiet.
 * Quiet for these purposes means that it is the middle of the night, nobody is logged
 * onto the Web Console, tomcat has been up for more than 24 hours, and that no template
 * installations or platform upgrades are in progress.
 */
public class RestartTomcatIfQuite extends RestartIfQuite {

	// Non-final static so the initial value is the time this class was loaded,
	// which should be pretty close to the start time of tomcat.
	private static long tomcatStartedAt = System.currentTimeMillis();
	
	public RestartTomcatIfQuite() {
		super("tomcat");
	}
	
	/**
	 * Measure uptime of tomcat.
	 */
	@Override
	protected long upTimeSeconds() {
		long now = System.currentTimeMillis();
		// Milliseconds since class load, truncated to whole seconds.
		return (now - tomcatStartedAt)/1000;
	}

	/**
	 * Restart the tomcat service.
	 */
    @Override
    protected void runRestartCommand() {
        DomUCommandExecutor e = DomUCommandExecutorFactory.createDomUCommandExecutor();
        // Runs through the udom executor and needs sudo rights for the service command.
        e.runCommand("sudo /sbin/service tomcat restart");
    }

}
