/*
 * Sets up and tears down a dummy network bridge on the Xen dom0 host by sending shell commands
 * over SSH. createDummyBridge and removeDummyBridge first call dummyBridgeExists with "brctl show"
 * to decide whether to act. Setup writes the ifcfg-dummy0 file, adds the dummy module lines to
 * modprobe.conf, then runs the multi-bridge script's start and persist. Teardown runs stop and
 * then remove. Every command gets a fresh executor from the factory, so no connection state is
 * kept between calls.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.StringTokenizer;

public class DummyBridgeUtilities {

	private static Logger logger = 
		LoggerHelper.getLogger(DummyBridgeUtilities.class);

	private static final String XEN_SCRIPTS = "/etc/xen/scripts/";
	private static final String DUMMY_NIC_LOCATION = "/etc/sysconfig/network-scripts/ifcfg-dummy0";

	/**
	 * The &= on booleans does not short-circuit, so each later command still runs after an earlier
	 * one fails, and false comes back if any step failed.
	 */
	public static boolean createDummyBridge() {
		
		// check if the dummy bridge exists; if so dont create,
		// else create dummy0 configuration also
		if(!dummyBridgeExists("brctl show")) {
			
			// Its result is recorded; a failed or partial config write does not stop the
			// modprobe and bridge steps.
			boolean ok = createDummyNicConfiguration();
			
			// Appended with >> only when the line is not already present.
			ok &= runCommandOnDom0("grep -qx 'alias dummy0 dummy' /etc/modprobe.conf || echo alias dummy0 dummy >> /etc/modprobe.conf");
			ok &= runCommandOnDom0("grep -qx 'options dummy numdummies=1' /etc/modprobe.conf || echo options dummy numdummies=1 >> /etc/modprobe.conf");

			ok &= runCommandOnDom0("sh /etc/xen/scripts/network-xen-multi-bridge start");
			ok &= runCommandOnDom0("sh /etc/xen/scripts/network-xen-multi-bridge persist");
		
			return ok;
		}
		else
			logger.info("dummy bridge already exists !!");
			
        // True when the bridge already exists.
        return true;
    }
	
	/**
	 * Returns true in every case: runCommandOnDom0 logs the exit status of stop and remove, but
	 * that status is not returned.
	 */
	public static boolean removeDummyBridge() {
		
		if(dummyBridgeExists("brctl show")) {
		
			runCommandOnDom0("sh /etc/xen/scripts/network-xen-multi-bridge stop");	
			runCommandOnDom0("sh /etc/xen/scripts/network-xen-multi-bridge remove");
		}
		else
			logger.info("dummy bridge doesn't exist !!");
			
        return true;
    }

	/**
	 * The ls -l check passes on exit 0 even when the file is empty or partly written. The loop
	 * stops at the first failed echo and returns false, leaving any lines already appended in the
	 * file.
	 */
	public static boolean createDummyNicConfiguration() {
	
		// create dummy nic configuration
        String[] commands = new String[9];
						
		commands[0] = "DEVICE=dummy0"; 
		commands[1] = "BOOTPROTO=none"; 					
		commands[2] = "USERCTL=no"; 
		commands[3] = "IPV6INIT=no"; 	
		commands[4] = "PEERDNS=yes";
		commands[5] = "TYPE=Ethernet";
		commands[6] = "NETMASK=255.255.255.0";		
		commands[7] = "IPADDR=10.1.1.1";
		commands[8] = "ARP=yes";

		// if nic configuration exists return		
		if(runCommandOnDom0("ls -l "+ DUMMY_NIC_LOCATION)) {
			return true;
		}
		
		for(int i = 0; i < commands.length; i++)  {
			logger.info("createDummyNicConfiguration: echo " + commands[i] + " >> "+ DUMMY_NIC_LOCATION);
			
			// Each line is wrapped in double quotes so echo writes it as one argument.
			if(!runCommandOnDom0("echo \"" + commands[i].trim() + "\" >> "+ DUMMY_NIC_LOCATION)) {			
				return false;
			}
			
			// sleep 1 sec between commands
			try {
				// An interrupt is swallowed and the loop goes on; nine lines take about nine
				// seconds in total.
				Thread.sleep(1000);
			}
			catch(Exception e) {}	
		}
		
		return true;	
	}
	
	/**
	 * Success means only exit value 0; the command's output is ignored.
	 */
	public static boolean runCommandOnDom0(String commandOnDom0) {
		
		logger.info("runCommandOnDom0: " + commandOnDom0);
		
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();	
        CommandExecutorOutput out = executor.runSshCommand(commandOnDom0);
        
        if (out.getExitValue() != 0) {                               
        	logger.error("command " + commandOnDom0 + " FAILED on DOM0");
        	
        	return false;
        }
        
        return true;	
	}
	
	/**
	 * A nonzero exit from the command counts as "no bridge".
	 */
	public static boolean dummyBridgeExists(String commandOnDom0) {
		
		String found = null;
		
		logger.info("dummyBridgeExists: " + commandOnDom0);
		
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();	
        CommandExecutorOutput out = executor.runSshCommand(commandOnDom0);
                
        if(out.getExitValue() != 0) {                               
        	logger.error("command " + commandOnDom0 + " FAILED on DOM0");
        	
        	return false;
        }
        
        // any dummyXXXXX is listed then the bridge exists
        // otherwise the bridge does not exist
        
        StringTokenizer tokenizer = new StringTokenizer(out.getOutput(), "\n");
        
        // StringTokenizer skips empty lines, and a match must begin the line. For example,
        // "dummy0\t8000.0\tno" returns true, while a line starting with a tab never matches.
        while(tokenizer.hasMoreTokens()) {
        	
        	found = tokenizer.nextToken();
        	
        	if(found != null && found.startsWith("dummy"))
        		return true;    	
        }
        	
        return false;	
	}
}
