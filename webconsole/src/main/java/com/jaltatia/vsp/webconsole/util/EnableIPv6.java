/*
 * Turns on IPv6 networking on dom0 (over SSH) and on Cdom (through the DomU executor) by editing
 * the network config and the modprobe settings. Each method runs its commands in order and returns
 * false at the first nonzero exit, leaving earlier edits in place. Any exception also gives false.
 * Only the dom0 method creates the ovf-env-ipv6.txt file, and the two methods share nothing but
 * the static strings and the logger.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

public class EnableIPv6 {
	
	/**
	 * sed exits 0 even when no line matches, for example when the value is already yes, so that
	 * case still counts as success.
	 */
	static String CMD_TO_ENABLE_IPv6 = "sed -i 's/NETWORKING_IPV6=no/NETWORKING_IPV6=yes/' /etc/sysconfig/network";
	
	static String CMD_TO_REMOVE_IPV6_FROM_MODPROBE_IN_DOM0 = "sed -i '/options ipv6 disable=1/d' /etc/modprobe.conf";//Removing only the IPv6 disable statement

	static String CMD_TO_REMOVE_IPV6_FROM_MODPROBE_IN_CDOM = "sudo /opt/jaltatia/vsp/bin/network/network_utils_cdom -rv6";
	
	/**
	 * touch also exits 0 when the file already exists, so running this method again does not fail
	 * at this step.
	 */
	static String CMD_TO_CREATE_ENV_FILE = "touch /opt/jaltatia/vsp/template/ovf-env-ipv6.txt";

	
	private static Logger logger = LoggerHelper.getLogger(EnableIPv6.class);
	
	public static boolean enableIPv6OnDom0() {
		
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		CommandExecutorOutput commandexecutoroutput;
		
		try {
		
			commandexecutoroutput = executor.runSshCommand(CMD_TO_ENABLE_IPv6);		
			if (commandexecutoroutput.getExitValue() != 0){
				logger.error("Error occured in enabling IPv6 on dom0 command ");
				return false;
			}
			logger.info("Modifying /etc/modprobe on Dom0");
			commandexecutoroutput = executor.runSshCommand(CMD_TO_REMOVE_IPV6_FROM_MODPROBE_IN_DOM0);		
			if (commandexecutoroutput.getExitValue() != 0) {	
				logger.error("Error occured in modifying /etc/modprobe on dom0");
				return false;
			}
			
			logger.info("Creating /opt/jaltatia/vsp/template/ovf-env-ipv6.txt on Dom0");
			commandexecutoroutput = executor.runSshCommand(CMD_TO_CREATE_ENV_FILE);		
			if (commandexecutoroutput.getExitValue() != 0) {	
				logger.error("Error occured in creating /opt/jaltatia/vsp/template/ovf-env-ipv6.txt on dom0");
				return false;
			}
			return true;
		}
		catch (Exception ex) {
			// Only a fixed message is logged; the exception itself is dropped.
			logger.error("Exception occured while enabling IPv6 on dom0");
			return false;	
		}
	}
	
	/**
	 * Unlike the dom0 path, the modprobe change here is delegated to the network_utils_cdom
	 * script, and no env file is created.
	 */
	public static boolean enableIPv6OnCdom() {
		DomUCommandExecutor executor = DomUCommandExecutorFactory.createDomUCommandExecutor();
		CommandExecutorOutput commandexecutoroutput;
		
		try {
			commandexecutoroutput = executor.runCommand("sudo sed -i s/NETWORKING_IPV6=no/NETWORKING_IPV6=yes/ /etc/sysconfig/network");
			if (commandexecutoroutput.getExitValue() != 0){
				logger.error("Error occured in enabling IPv6 on Cdom command ");
				return false;
			}
			logger.info("Modifying /etc/modprobe on Cdom");
			commandexecutoroutput = executor.runCommand(CMD_TO_REMOVE_IPV6_FROM_MODPROBE_IN_CDOM);		
			if (commandexecutoroutput.getExitValue() != 0) {	
				logger.error("Error occured in modifying /etc/modprobe on Cdom");
				return false;
			}
			return true;
		}
		catch (Exception ex) {
			logger.error("Exception occured while enabling IPv6 on Cdom");
			return false;	
		}
		
	}

}
