/*
 * Starts, stops and checks four system services by building sudo service and chkconfig command
 * lines from the static strings below and running them through a DomUCommandExecutor fetched at
 * the start of each public method. Each method walks the services in a fixed order, moves on only
 * when the current service succeeded, and ends the chain at the first failure. Starting goes
 * spiritAgent, axedaAgent, gatewayUI, then the watchdog, while stopping takes the watchdog down
 * first and then spiritAgent, axedaAgent and gatewayUI. Every method reports its outcome as a
 * boolean and turns any exception into false.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

/**
 * Runs the SAL service and chkconfig commands through sudo for four services: spiritAgent,
 * axedaAgent, gatewayUI and the JaltatiaSALWatchdog.
 */
public class SalServiceUtility {

	private static final Logger logger = LoggerHelper
			.getLogger(SalServiceUtility.class);

	/**
	 * Command prefixes; the methods append a space and an action word at call time, so "sudo " +
	 * SERVICE_SPIRITAGENT + " " + STATUS gives "sudo service spiritAgent status". These fields are
	 * public and not final, so reassigning one changes every command built afterwards.
	 */
	public static String SERVICE_JALTATIA_SAL_WATCH_DOG = "service JaltatiaSALWatchdog";
	public static String SERVICE_SPIRITAGENT = "service spiritAgent";
	public static String SERVICE_AxedaAgent = "service axedaAgent";
	public static String SERVICE_GATEWAYUI = "service gatewayUI";

	public static String CHKCONFIG_JALTATIA_SAL_WATCH_DOG = "chkconfig JaltatiaSALWatchdog";
	public static String CHKCONFIG_SPIRITAGENT = "chkconfig spiritAgent";
	public static String CHKCONFIG_AxedaAgent = "chkconfig axedaAgent";
	public static String CHKCONFIG_GATEWAYUI = "chkconfig gatewayUI";

	public static String ON = "on";
	public static String OFF = "off";
	public static String START = "start";
	public static String STOP = "stop";
	public static String STATUS = "status";
	/**
	 * Matched as a substring of a status command's output; a service counts as running only if its
	 * output contains these exact words.
	 */
	public static String SERVICE_RUNNING="is running";
	
	/**
	 * Instance flag written only by the setter below; the static isSalServicesRunning() neither
	 * reads nor updates it.
	 */
	public boolean isSalServicesRunning;
	public static DomUCommandExecutor mockDomUExecutor = null;
	
	/**
	 * Runs the status command for spiritAgent, axedaAgent, gatewayUI and the watchdog in that
	 * order, each only if the one before reported running, and returns true only when all four
	 * outputs contain SERVICE_RUNNING. The first output lacking the phrase ends the chain with
	 * false, so later services are never queried.
	 */
	public static boolean isSalServicesRunning(){
		CommandExecutorOutput out = null;
		boolean success = false;
		String command = "";
		try {
			// Check spiritAgent, axedaAgent, gatewayUI and the watchdog in turn
			DomUCommandExecutor e = getCommandExecutor();
			command = "sudo "+SERVICE_SPIRITAGENT+" "+STATUS;
			out = e.runCommand(command);
			// A null output makes contains throw a NullPointerException, which the catch below
			// turns into false.
			if(out.getOutput().contains(SERVICE_RUNNING)){
				command = "sudo "+SERVICE_AxedaAgent+" "+STATUS;
				out = e.runCommand(command);
				if(out.getOutput().contains(SERVICE_RUNNING)){
					command = "sudo "+SERVICE_GATEWAYUI+" "+STATUS;
					out = e.runCommand(command);
					if(out.getOutput().contains(SERVICE_RUNNING)){
						command = "sudo "+SERVICE_JALTATIA_SAL_WATCH_DOG+" "+STATUS;
						out = e.runCommand(command);
						if(out.getOutput().contains(SERVICE_RUNNING)){
							success = true;
						}else{
							success = false;
						}
					}else{
						success = false;
					}
				}else{
					success = false;
				}
			}else{
				success = false;
			}
							
		} catch (Exception e) {
			logger.error("-Error in starting SAL service");
			success = false;
		}
		return success;
	}
	
	
	public void setSalServicesRunning(boolean isSalServicesRunning) {
		this.isSalServicesRunning = isSalServicesRunning;
	}
	
	/**
	 * Calls the factory each time; every public method fetches one executor here and uses it for
	 * all of its commands.
	 */
	private static DomUCommandExecutor getCommandExecutor() {
		return DomUCommandExecutorFactory.createDomUCommandExecutor();
	}

	/**
	 * Starts each service and enables it at boot with chkconfig on. For spiritAgent, axedaAgent
	 * and gatewayUI both commands must exit with 0 before the next service is touched; otherwise
	 * that service's error is logged, later services are left alone and false is returned.
	 * Services already started earlier in the chain are not stopped again.
	 */
	public static boolean startSALService() {
		CommandExecutorOutput outServiceStart = null;
		CommandExecutorOutput outChkConfigServiceOn = null;
		boolean success = false;
		String commandServiceStart = "";
		String commandChkConfigServiceOn = "";
		try {
			// START SPIRITAGENT
			DomUCommandExecutor e = getCommandExecutor();
			commandServiceStart = "sudo " + SERVICE_SPIRITAGENT + " " + START;
			commandChkConfigServiceOn = "sudo " + CHKCONFIG_SPIRITAGENT + " "
					+ ON;
			// Both commands run before either exit value is checked, so a failed start still gets
			// its chkconfig on.
			outServiceStart = e.runCommand(commandServiceStart);
			logger.info(" SpiritAgent service Exit VAL= "+outServiceStart.getExitValue());
			outChkConfigServiceOn = e.runCommand(commandChkConfigServiceOn);
			logger.info(" SpiritAgent chkconfig Exit VAL= "+outChkConfigServiceOn.getExitValue());
			// Example: the start exits 0 but chkconfig exits 1, so this fails, the spiritAgent
			// error is logged and false is returned without trying axedaAgent.
			if (outServiceStart.getExitValue() == 0
					&& outChkConfigServiceOn.getExitValue() == 0) {
				// START AxedaAgent
				
				commandServiceStart = "sudo " + SERVICE_AxedaAgent + " "
						+ START;
				commandChkConfigServiceOn = "sudo " + CHKCONFIG_AxedaAgent
						+ " " + ON;
				outServiceStart = e.runCommand(commandServiceStart);
				outChkConfigServiceOn = e.runCommand(commandChkConfigServiceOn);

				if (outServiceStart.getExitValue() == 0
						&& outChkConfigServiceOn.getExitValue() == 0) {
					// START GatewayUI
					commandServiceStart = "sudo " + SERVICE_GATEWAYUI + " "
							+ START;
					commandChkConfigServiceOn = "sudo " + CHKCONFIG_GATEWAYUI
							+ " " + ON;
					outServiceStart = e.runCommand(commandServiceStart);

					outChkConfigServiceOn = e
							.runCommand(commandChkConfigServiceOn);

					if (outServiceStart.getExitValue() == 0
							&& outChkConfigServiceOn.getExitValue() == 0) {
						// START WatchDog
						commandServiceStart = "sudo "
								+ SERVICE_JALTATIA_SAL_WATCH_DOG + " " + START;
						commandChkConfigServiceOn = "sudo "
								+ CHKCONFIG_JALTATIA_SAL_WATCH_DOG + " " + ON;
						outServiceStart = e.runCommand(commandServiceStart);
						outChkConfigServiceOn = e
								.runCommand(commandChkConfigServiceOn);
						if (outServiceStart.getExitValue() != 0) {
							logger
									.error("-Error in starting JaltatiaSALWatchdog service");
						} else {
							// The only place success becomes true, reached after all four start
							// commands have run.
							success = true;
						}

					} else {
						logger.error("-Error in starting gatewayUI service");
					}

				} else {
					logger.error("-Error in starting axedaAgent service");
				}
			} else {
				logger.error("-Error in starting spiritAgent service");
			}
		} catch (Exception e) {
			logger.error("-Error in starting SAL service");
			success = false;
		}

		if (success) {
			logger.info("SAL Services started successfully");
		}

		return success;
	}

	/**
	 * Stops each service and disables it at boot with chkconfig off, watchdog first, then
	 * spiritAgent, axedaAgent and gatewayUI. A service's stop and chkconfig commands must both
	 * exit with 0 before the next is handled; the first failure logs its service, skips the rest
	 * and leaves the result false.
	 */
	public static boolean stopSALService() {

		CommandExecutorOutput outServiceStop = null;
		CommandExecutorOutput outChkConfigServiceOff = null;
		boolean success = false;
		String commandServiceStop = "";
		String commandChkConfigServiceOff = "";
		try {
			// Stop WatchDog
			DomUCommandExecutor e = getCommandExecutor();
			commandServiceStop = "sudo " + SERVICE_JALTATIA_SAL_WATCH_DOG + " "
					+ STOP;
			commandChkConfigServiceOff = "sudo "
					+ CHKCONFIG_JALTATIA_SAL_WATCH_DOG + " " + OFF;
			// Both commands run and their exit values are logged before the pair is checked.
			outServiceStop = e.runCommand(commandServiceStop);
			logger.info(" WatchDog service Exit VAL= "+outServiceStop.getExitValue());
			outChkConfigServiceOff = e
					.runCommand(commandChkConfigServiceOff);
			logger.info(" WatchDog ChkConfig Exit VAL= "+outChkConfigServiceOff.getExitValue());
			if (outServiceStop.getExitValue() == 0
					&& outChkConfigServiceOff.getExitValue() == 0) {
				// SpiritAgent
				commandServiceStop = "sudo " + SERVICE_SPIRITAGENT + " "
						+ STOP;
				commandChkConfigServiceOff = "sudo " + CHKCONFIG_SPIRITAGENT
						+ " " + OFF;
				outServiceStop = e.runCommand(commandServiceStop);
				logger.info(" SpiritAgent Service Exit VAL= "+outServiceStop.getExitValue());
				outChkConfigServiceOff = e
						.runCommand(commandChkConfigServiceOff);
				logger.info(" SpiritAgent chkconfig Exit VAL= "+outChkConfigServiceOff.getExitValue());

				logger.info(" SpiritAgent ChkConfig Exit VAL= "+outChkConfigServiceOff.getExitValue());

				if (outServiceStop.getExitValue() == 0
						&& outChkConfigServiceOff.getExitValue() == 0) {
					// AxedaAgent
					commandServiceStop = "sudo " + SERVICE_AxedaAgent + " "
							+ STOP;
					commandChkConfigServiceOff = "sudo " + CHKCONFIG_AxedaAgent
							+ " " + OFF;
					outServiceStop = e.runCommand(commandServiceStop);
					logger.info(" AxedaAgent Service Exit VAL= "+outServiceStop.getExitValue());
					outChkConfigServiceOff = e
							.runCommand(commandChkConfigServiceOff);
					logger.info(" AxedaAgent Chkconfig Exit VAL= "+outChkConfigServiceOff.getExitValue());
					
					if (outServiceStop.getExitValue() == 0
							&& outChkConfigServiceOff.getExitValue() == 0) {
						// GatewayUI
						commandServiceStop = "sudo " + SERVICE_GATEWAYUI + " "
								+ STOP;
						commandChkConfigServiceOff = "sudo "
								+ CHKCONFIG_GATEWAYUI + " " + OFF;
						outServiceStop = e.runCommand(commandServiceStop);
						logger.info(" GatewayUI Service Exit VAL= "+outServiceStop.getExitValue());
						outChkConfigServiceOff = e
								.runCommand(commandChkConfigServiceOff);
						logger.info(" GatewayUI Chkconfig Exit VAL= "+outChkConfigServiceOff.getExitValue());
						
						
						if (outServiceStop.getExitValue() == 0
								&& outChkConfigServiceOff.getExitValue() == 0) {
							// Set only once gatewayUI, the last in the chain, has stopped and been
							// disabled.
							success = true;
						} else {
							logger.error("-Error in stopping gatewayUI service");
						}

					} else {
						logger.error("-Error in stopping axedaAgent service");

					}
				} else {
					logger.error("-Error in stopping spiritAgent service");

				}
			} else {
				logger.error("-Error in stopping JaltatiaSALWatchdog service");
			}

			logger.info("SAL Services stopped successfully");

		} catch (Exception e) {
			logger.error("-Error in starting SAL service");
			success = false;
		}

		return success;
	}
}
