package com.jaltatia.vsp.webconsole.services.frontpanelupdate;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.sp.interfaces.frontPanelUpdate.AlarmsType;
import com.jaltatia.sp.interfaces.frontPanelUpdate.AppStatusType;
import com.jaltatia.sp.interfaces.frontPanelUpdate.FrontPanelUpdateRequestDocument;
import com.jaltatia.sp.interfaces.frontPanelUpdate.HAStatusType;
import com.jaltatia.sp.interfaces.frontPanelUpdate.VMFrontPanelUpdateRequestType;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.services.ProcessException;
import com.jaltatia.vsp.webconsole.servlet.InvalidRequestException;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlOptions;

/**
 * The FrontPanelUpdateController class is used for receiving a front panel update request, then calling the panelIndicator
 * cli tool to update the front panel leds.
 */

public class FrontPanelUpdateController {

	// parameter strings for panelIndicator script

	private static final String PARAM_HA = "-h";
	private static final String PARAM_APP = "-s";
	private static final String ALARM_MAJOR = "-M";
	private static final String ALARM_MINOR = "-m";
	private static final String ALARM_WARNING = "-w";
	private static final String COMMAND = "/opt/jaltatia/bin/panelIndicator";

	/**
	 * The map is shared by every request and keyed by VMID. The shown code never removes entries,
	 * so it holds one document per distinct VMID. process() runs under the class lock, which
	 * serializes its access to the map.
	 */
	private static HashMap<String, FrontPanelUpdateRequestDocument> vmStatusMap
	    = new HashMap<String, FrontPanelUpdateRequestDocument>();

	private static Logger logger = LoggerHelper.getLogger(FrontPanelUpdateController.class);

	/**
	 * Holds the last command built. It is static and written under the class lock.
	 */
	protected static String command = "";

    /**
     * process a front panel update request.
     *
     * @param fpUpdateRequest
     * @throws InvalidRequestException
     * @throws ProcessException
     */
	public static synchronized void process(FrontPanelUpdateRequestDocument fpUpdateRequest)
		throws InvalidRequestException, ProcessException
	{

		if (fpUpdateRequest == null) {
			throw new InvalidRequestException("Null request");
		}

		// The error listener collects validation messages here. They are joined later with no
		// separator.
		ArrayList<XmlError> validationErrors = new ArrayList<XmlError>();
		XmlOptions voptions = new XmlOptions();
		voptions.setErrorListener(validationErrors);
		boolean valid = fpUpdateRequest.validate(voptions);

		if (valid) {
			String vmID = fpUpdateRequest.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getVMID();

			// Check that the VM is known to the domain dataset
			if (DataManager.getInstance().getDomainDataset().getDomain(vmID) == null) {
				logger.error("Invalid VMID: "+ vmID);
				throw new InvalidRequestException("Invalid VMID");
			}

			// Reached only after the VMID check, so unknown VMIDs never get a map entry.
			try {

				// place VM and its respective request into a Map.
				// first time encountering a particular VM: add a new Document into Map
				// if updating seen VM: update its existing Document
				putVmStatus(fpUpdateRequest);

				// Arbitrate VM status's to get correct LED representation
				fpUpdateRequest =  arbitrateStatus(vmStatusMap);

				// providing a VM's status as a parameter to panelIndicator script
				String parameters = buildScriptParameters(fpUpdateRequest);

				// putVmStatus has just stored an entry, so arbitrateStatus finds a non-empty map
				// and returns a document. HashMap iteration order is unspecified, so with several
				// VMs the chosen document does not follow request order. Example: major and
				// warning alarms plus an HA status give "/opt/jaltatia/bin/panelIndicator -M -w -h
				// <ha>".
				command = COMMAND + parameters.toString();

				Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
				CommandExecutorOutput output = executor.runSshCommand(command);

				// The full command and its error text are logged only. Callers see the generic
				// "Internal Error" message.
				if ( output.getExitValue() != 0) {
					String message = null;

					String errorText = output.getError();
					if (errorText != null) {
						message = command + " failed:\n" + errorText;
					} else {
						message = command + " failed with exit code " + output.getExitValue();
					}

					logger.error(message);
					throw new ProcessException("Internal Error");
				}

				String text = output.getOutput();
				if (logger.isInfoEnabled()) {
					logger.info(command + " output:\n" + text);
				}

			} catch (ProcessException pe) {
				// A ProcessException is rethrown as is, so it is not wrapped again. Other
				// exceptions become a ProcessException carrying only their message, which may be
				// null.
				throw pe;
			} catch (Exception e) {
				throw new ProcessException(e.getMessage());
			}

		} else {

			String error_message = "";

			// With no errors collected, the message is the empty string.
			for (Iterator<?> itr = validationErrors.iterator(); itr.hasNext(); )
				error_message += itr.next().toString();

			logger.info("invalid request: " +  error_message);

			throw new InvalidRequestException(error_message);
		}
	}

	/**
	 * putVmStatus will place the HA Status, App Status and Alarms of the given
	 * FrontPanelUpdateRequestDocument into our VM status Map, keyed by the
	 * VMID that exists within the document.
	 *
	 * If no entry exists for the VMID yet, a new empty document is added to the
	 * VM status Map first. The values present in the request are then copied
	 * into the stored document.
	 *
	 * @param fpUpdateRequest
	 * @return Document's current snapshot state from within our Map
	 */
	protected static FrontPanelUpdateRequestDocument putVmStatus(FrontPanelUpdateRequestDocument fpUpdateRequest) {
		String vmID = fpUpdateRequest.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getVMID();
		FrontPanelUpdateRequestDocument currentData = getVmStatus(vmID);

		// check if key exists
		if (currentData == null) {
			currentData = FrontPanelUpdateRequestDocument.Factory.newInstance();
			// Creates the request and VM elements up front so that the getters below never return
			// null for them.
			currentData.addNewFrontPanelUpdateRequest().addNewVMFrontPanelUpdateRequest();
			vmStatusMap.put(vmID, currentData);
		}

		// retrieve Alarm, Status data of request to place in currentData Document
		AlarmsType alarms = fpUpdateRequest.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getAlarms();
		HAStatusType.Enum haStatus = fpUpdateRequest.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getHAStatus();
		AppStatusType.Enum appStatus = fpUpdateRequest.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getAppStatus();

		// All three alarm flags are copied together and replace the stored ones. A request without
		// alarms keeps the stored flags.
		if (alarms != null) {
			if (currentData.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getAlarms() == null) {
				currentData.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().addNewAlarms();
			}
			currentData.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getAlarms().setMajor(alarms.getMajor());
			currentData.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getAlarms().setMinor(alarms.getMinor());
			currentData.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getAlarms().setWarning(alarms.getWarning());
		}

		// requests may omit a status; if so, keep the current value
		if (haStatus != null)
			currentData.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().setHAStatus(haStatus);
		// A status missing from the request leaves the stored value unchanged.
		if (appStatus != null)
			currentData.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().setAppStatus(appStatus);

		// This looks up the same VMID again, so it returns the stored document (currentData), not
		// the request.
		return getVmStatus(fpUpdateRequest.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getVMID());
	}

	/**
	 * buildScriptParameters takes a vmStatus request as a parameter and
	 * generates the appropriate arguments to be passed into panelIndicator script.
	 *
	 * @param request vmStatus request
	 * @return the arguments passed into panelIndicator
	 */
	protected static String buildScriptParameters(FrontPanelUpdateRequestDocument request){
		StringBuilder parameters = new StringBuilder();

		// A null request, or one missing either element, yields an empty string, so the command
		// then runs with no arguments.
		if (request != null && request.getFrontPanelUpdateRequest() != null &&
	        request.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest() != null) {

			// retrieve each status
			AlarmsType alarms = request.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getAlarms();
			HAStatusType.Enum haStatus = request.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getHAStatus();
			AppStatusType.Enum appStatus = request.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest().getAppStatus();

			// Switches are appended in the order major, minor, warning, one for each flag that is
			// true. Each switch starts with a space so it can follow COMMAND directly.
			if (alarms != null) {
				// build alarms
				if (alarms.getMajor() == true)
					parameters.append(" " + ALARM_MAJOR );
				if (alarms.getMinor() == true)
					parameters.append(" "  + ALARM_MINOR );
				if (alarms.getWarning() == true)
					parameters.append(" "  + ALARM_WARNING );
			}

			// build ha status
			if (haStatus != null)
				parameters.append(" " + PARAM_HA + " "  + haStatus.toString() );

			// build application status
			if (appStatus != null)
				parameters.append(" " + PARAM_APP + " "  + appStatus.toString() );
		}

		return parameters.toString();
	}

	/**
	 * arbitrateStatus returns a copy of the first FrontPanelUpdateRequestDocument found in
	 * our vmStatusMap, with each alarm flag set if any VM reports it, the worst App status
	 * of all VMs, and a missing HA status taken from another VM. This document is used within our
	 * buildScriptParameters method to build appropriate parameters for panelIndicator
	 *
	 * @param hm vmStatusMap, our Map containing VM requests to be used
	 * @return the combined document, or null if the map is null or empty
	 */
	protected static FrontPanelUpdateRequestDocument arbitrateStatus(HashMap<String, FrontPanelUpdateRequestDocument> hm) {
		// Returns null for a null or empty map. process() always passes a non-empty one.
		if (hm != null && !hm.values().isEmpty()) {
			FrontPanelUpdateRequestDocument result = null;
			VMFrontPanelUpdateRequestType merged = null;
			for (FrontPanelUpdateRequestDocument doc : hm.values()) {
				if (result == null) {
					result = (FrontPanelUpdateRequestDocument) doc.copy();
					merged = result.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest();
					continue;
				}
				VMFrontPanelUpdateRequestType vm = doc.getFrontPanelUpdateRequest().getVMFrontPanelUpdateRequest();
				AlarmsType alarms = vm.getAlarms();
				AlarmsType mergedAlarms = merged.getAlarms();
				if (alarms != null) {
					if (mergedAlarms == null) {
						merged.addNewAlarms().set(alarms);
					} else {
						mergedAlarms.setMajor(mergedAlarms.getMajor() || alarms.getMajor());
						mergedAlarms.setMinor(mergedAlarms.getMinor() || alarms.getMinor());
						mergedAlarms.setWarning(mergedAlarms.getWarning() || alarms.getWarning());
					}
				}
				if (merged.getHAStatus() == null && vm.getHAStatus() != null)
					merged.setHAStatus(vm.getHAStatus());
				// the worst App status wins: normal, degraded, failed
				AppStatusType.Enum appStatus = vm.getAppStatus();
				if (appStatus != null && (merged.getAppStatus() == null || appStatus.intValue() > merged.getAppStatus().intValue()))
					merged.setAppStatus(appStatus);
			}

			return result;
		}

		return null;
	}

	/**
	 * Returns document with current status found in our vmStatusMap
	 * @param vmName VM whose document you wish to retrieve
	 * @return document
	 */
	protected static FrontPanelUpdateRequestDocument getVmStatus(String vmName) {
		return vmStatusMap.get(vmName);

	}

}
