/*
 * Backs a conversation-scoped Seam page for launching and toggling the SAL gateway. Both toggles
 * first start or stop the service through SalServiceUtility. On success, enabling deletes a marker
 * file and registers a local SNMP trap receiver, and disabling creates the file and removes that
 * receiver. Both then show a faces message and call load to refresh the running flag.
 * getSalUIAddress builds the gateway login address from the host of the current request.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.snmp.SNMPTrapReceiver;
import com.jaltatia.vsp.webconsole.action.snmp.SNMPTrapReceiverConfigurator;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.SalServiceUtility;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Scope(ScopeType.CONVERSATION)
@Name("salUIAction")
public class SALUIAction implements Serializable {

	private static final long serialVersionUID = 5223797288692778455L;
	public static Logger logger = LoggerHelper.getLogger(SALUIAction.class);
	private static final String salui_launcher_page = "/salui/salui-launcher.action";
	private String salUIAddress;
	private DomUCommandExecutor mockDomUExecutor = null;
	/**
	 * Cached running state, written by load and the setter; the getter below ignores it.
	 */
	public boolean SalServicesRunning;
    /**
     * The presence of this file marks SAL as disabled: enabling deletes it and disabling creates
     * it.
     */
    public static String SAL_DISABLED_FILE = "/vspdata/security/salDisabled.txt";
    /**
     * Together with the port and community, this identifies the trap receiver that is added on
     * enable and removed on disable, so the three values must match for the removal to find it.
     */
    public String SAL_GATEWAY_IP = "127.0.0.1";
    public String SAL_GATEWAY_PORT = "8162";
    public String SAL_GATEWAY_COMMUNITY = "public";
	
    /**
     * Queries SalServiceUtility on every call instead of returning the cached field.
     */
    public boolean isSalServicesRunning() {
		return SalServiceUtility.isSalServicesRunning();
	}

	public void setSalServicesRunning(boolean salServicesRunning) {
		SalServicesRunning = salServicesRunning;
	}

	@In
	FacesMessages facesMessages ;
	
	/**
	 * join=true joins a running conversation instead of failing when one is already active.
	 */
	@Begin(join = true)
	public String load() {
		SalServicesRunning = SalServiceUtility.isSalServicesRunning();
		return salui_launcher_page;
	}
	
	/**
	 * Only the host of the incoming request is kept; the scheme is always https and the port is
	 * always 7443.
	 */
	@Begin(join = true)
	public String getSalUIAddress() {
		
		URL url;
		try {
			url = new URL((((HttpServletRequest) FacesContext.getCurrentInstance()
					.getExternalContext().getRequest()).getRequestURL()
					.toString()));
			salUIAddress = "https://"+url.getHost() + ":7443/salgateway/login.iface";
			if (logger.isInfoEnabled()) {
				logger.info("Retrieved SAL address: " + salUIAddress);
			}
		} catch (MalformedURLException e) {
			logger.error("Failed to retrieve WebLM URL.", e );
		}
		
		return salUIAddress;
	}
	
	@Begin(join=true)
	public boolean enableSalGateway(){
		
		boolean success = SalServiceUtility.startSALService();
		
		if(success){
			 /** Remove the SAL disabled marker file and register the SAL Gateway as trap receiver */
			try{
				// The trap receiver is registered only when the marker file exists. If it is
				// already gone, nothing is registered and no message is shown.
				File licenseFile = new File(SAL_DISABLED_FILE); 
				boolean salDisableFiledeleted = false;
				if (licenseFile.exists()) {
					salDisableFiledeleted = licenseFile.delete();
					if(salDisableFiledeleted){
						logger.info(" - SAL Disabled file deleted- ") ;
					}
					else{
						logger.error(" - Error in deleting SAL Disabled file - ") ;
					}
					
					/** Configure SAL Gateway to receive traps as SNMP Trap Destination in Spirit Agent */
					SNMPTrapReceiverConfigurator sNMPTrapReceiverConfigurator = new SNMPTrapReceiverConfigurator();
				 	// new Integer parses the port string, so "8162" becomes 8162. A non-numeric
				 	// value throws NumberFormatException, which the catch below turns into the
				 	// failure message.
				 	SNMPTrapReceiver snmpTrapReceiver = new SNMPTrapReceiver(SAL_GATEWAY_IP, new Integer(SAL_GATEWAY_PORT), SAL_GATEWAY_COMMUNITY);
			 	boolean defaultTrapDestAdded = sNMPTrapReceiverConfigurator.addSNMPTrapReceiver(snmpTrapReceiver);
				
				// The success message needs both the deletion and the registration to have
				// succeeded; otherwise only the log lines record the outcome.
				if(salDisableFiledeleted && defaultTrapDestAdded){
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, "sal_gateway_enabled_success", "SAL Gateway enabled successfully.", null, null);
				}
				}
			 }catch(Exception e){
				logger.error(" - Error in configuring SAL Gateway after service start - " + e.getMessage(), e) ;
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "sal_gateway_enabled_failed", "Failed to enable SAL Gateway.", null, null);
			 }	
		} else{
			MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "sal_gateway_enabled_failed", "Failed to enable SAL Gateway.", null, null);
		}
		// Refreshes SalServicesRunning after the start attempt, whether or not it succeeded.
		this.load();
		
		return success;
	}
	
	private DomUCommandExecutor getCommandExecutor() {
		if (mockDomUExecutor != null) {
			return mockDomUExecutor;
		} else {
			return DomUCommandExecutorFactory.createDomUCommandExecutor();
		}
	
	}
	
	
	@Begin(join=true)
	public boolean disableSalGateway(){
		
		boolean success = SalServiceUtility.stopSALService();
		if(success){
			 try{
				File licenseFile = new File(SAL_DISABLED_FILE); 
				// Stays false when the file already existed, so the success message then never
				// appears even if the receiver is removed.
				boolean salDisabledFileCreated=false;
				if (!licenseFile.exists()) {
					salDisabledFileCreated = licenseFile.createNewFile();
				}
				 /** Remove SAL Gateway from the SNMP Trap Destinations in Spirit Agent */
				SNMPTrapReceiverConfigurator sNMPTrapReceiverConfigurator = new SNMPTrapReceiverConfigurator();
				// Removal runs even when the marker file was already present.
				boolean defaultTrapDestDeleted = sNMPTrapReceiverConfigurator.deleteSNMPTrapReceiver(SAL_GATEWAY_IP, SAL_GATEWAY_PORT,SAL_GATEWAY_COMMUNITY);
			 
				if(salDisabledFileCreated && defaultTrapDestDeleted){
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, "sal_gateway_disabled_success", "SAL gateway disabled successfully", null, null);
				}
			 }catch(Exception ex){
				logger.error(" - Error in removing SAL Gateway from SMGR Spirit Agent" +ex.getMessage() );
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "sal_gateway_disabled_failure", "Failed to disable SAL gateway.", null, null);
			
			   }
			}else{
			  MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "sal_gateway_disabled_failure", "Failed to disable SAL gateway.", null, null);
			}
		// Refreshes the running flag so the page shows the state after the stop attempt.
		this.load();
		return success;
	}

	public void setSalUIAddress(String salUIAddress) {
		this.salUIAddress = salUIAddress;
	}

}
