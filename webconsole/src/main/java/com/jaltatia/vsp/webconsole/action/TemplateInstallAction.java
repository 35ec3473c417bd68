/*
 * Drives the template-install pages of a Seam conversation. It validates the IP, hostname and
 * alarm-id properties of a parsed template, prepares bridge and dedicated-NIC assignments from the
 * host's network configuration, and starts, commits, rolls back or cancels the shared install
 * workflow. Network setup runs loadNetworkData first, then reloadNetworkInterface as bridge
 * interfaces change, then saveNetworkData, which writes bridges and NIC assignments back into the
 * template; installAfterConfig or installWithoutValidation then call _install. Per-VM ip and
 * hostname properties are moved into the template's system properties before install and moved
 * back when the page is shown again.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Workflow;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.network.BridgeBean;
import com.jaltatia.vsp.webconsole.bean.network.InterfaceBean;
import com.jaltatia.vsp.webconsole.bean.network.SPNetworkDataBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.epw.EPWUtilities;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationManager;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationManagerImpl;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.BridgeView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;
import com.jaltatia.vsp.webconsole.template.NetworkBean;
import com.jaltatia.vsp.webconsole.template.NicBean;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.installer.NetworkConfigurationTask;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflowLocator;
import com.jaltatia.vsp.webconsole.util.DedicatedNicUtilities;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.ObjectCloner;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities;
import com.jaltatia.vsp.webconsole.util.network.NetworkDataBeanValidator;
import com.jaltatia.vsp.webconsole.util.validators.HostnameValidator;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Conversation;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.security.Identity;

/**
 * Managed Bean for all the views about the Install Template.
 */

@Scope(ScopeType.CONVERSATION)
@Name("templateInstall")
public class TemplateInstallAction extends VABaseAction implements MessageConstants, Serializable {

	private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerHelper.getLogger(TemplateInstallAction.class);

	@In FacesMessages facesMessages;
	
	/**
	 * Shared with the other template pages under the name "template"; injection and outjection are
	 * optional, so it can be null, and the validation and network methods assume it is set.
	 */
	@In(required = false, value = "template")
	@Out(required = false, value = "template")
	private TemplateBean parsedTemplate;
	
	/**
	 * The VM picked in the tree, exchanged with the page under the name "vm".
	 */
	@In(value = "vm", required = false)
	@Out(value = "vm", required = false)
	private VMBean selectedvm;
	
	/**
	 * Injected only if the component already exists (create = false); _install refuses to start
	 * when this or templateParse is null, because it reads the media, template location and
	 * manifest from them.
	 */
	@In(required = false, create = false, value = "templateSearch")
	public TemplateSearchAction templateSearch;

	@In(required = false, create = false, value = "templateParse")
	public TemplateParseAction templateParse;
	
	
	/**
	 * When set through the second constructor, getConversationInstance returns this instead of
	 * Seam's current conversation.
	 */
	private Conversation mockConversation = null;
	
	/**
	 * Outjected after each call so the page knows whether to show the VM detail panel; _install
	 * and initParameters reset it.
	 */
	@Out
	private boolean displayVM = false;
    
    /**
     * Editable network form data, null until loadNetworkData runs; saveNetworkData,
     * reloadNetworkInterface and installWithoutValidation all read it.
     */
    private NetworkDataBean networkData;
    /**
     * Deep copy of networkData; reloadNetworkInterface compares each bridge against it by list
     * position to detect interface changes.
     */
    private NetworkDataBean oldNetworkData;
    
    /**
     * This flag specifies whether the template install should ask the user to confirm that
     * an active VM could be shutdown by the installation operation
     */
    private boolean userConfirmationBeforeShuttingDownVMsRequested = false;
    
    // Ethernet speed list to be used in external IP or network panels
    private List<SelectItem> pciEthernetSpeedList;
    
    /**
     * Physical NICs available for dedicated assignment, set by loadNetworkData and
     * installWithoutValidation; saveNetworkData and addRecoveredDedicatedNics expect it to be set.
     */
    List<NicBean> physicalNics;
    
	/**
	 * Value of rate while automatic refresh is on; toggleRefresh treats any other value as refresh
	 * switched off.
	 */
	public static int DEFAULT_REFRESH_RATE = 2000;
	public static int NO_REFRESH_RATE = 50065408;
	
	int rate = DEFAULT_REFRESH_RATE;
	
	public TemplateInstallAction(){
		
	}
	
	/**
	 * Keeps the given conversation so the conversation calls in this class use it instead of
	 * Seam's context.
	 */
	public TemplateInstallAction(Conversation mockConversation){
		this();
		this.mockConversation = mockConversation;
	}
	
    /**
     * Runs when Seam creates the component, so each new conversation starts with the VM detail
     * panel hidden.
     */
    @Create
    public void initParameters() {
    	displayVM = false;
    }
    
    
	/**
	 * This method specifies whether the template install should ask the user to confirm
	 * that an active VM could be shutdown by the installation operation.
	 * 
     * 
     * @return TRUE the workflow should ask confirmation to the user or FALSE if not.
	 */
	public boolean isUserConfirmationBeforeShuttingDownVMsRequested() {
		return userConfirmationBeforeShuttingDownVMsRequested;
	}

	/**
	 * Set whether the workflow should ask for confirmation before shutting down the VMs
	 * 
	 * @param userConfirmationBeforeShuttingDownVMsRequested TRUE yes, it should be asked FALSE not
	 */
	public void setUserConfirmationBeforeShuttingDownVMsRequested(
			boolean userConfirmationBeforeShuttingDownVMsRequested) {
		this.userConfirmationBeforeShuttingDownVMsRequested = userConfirmationBeforeShuttingDownVMsRequested;
	}

	/**
	 * If the user cancels the installation the template must be removed 
	 * @throws TaskException a problem occurred during the rollback
	 */
	public void rollback() throws TaskException {
		// Only records the decision string on the current workflow's commit-or-rollback provider;
		// the removal itself is left to the workflow.
		TemplateInstallWorkflow workflow =  new TemplateInstallWorkflowLocator().getWorkflow();

		workflow.getCommitOrRollbackProvider().setCommitOrRollbackDecision("ROLLBACK_INSTALL");
	}
	
	/**
	 * If the user confirms the install the process can finish without the need to remove the 
	 * installed VM.
	 */
	public void commit() {
		TemplateInstallWorkflow workflow =  new TemplateInstallWorkflowLocator().getWorkflow();
		
		workflow.getCommitOrRollbackProvider().setCommitOrRollbackDecision("COMMIT_INSTALL");
	}

	/**
	 * The user confirmed that the vm could be shutdown to proceed with the template install 
	 *
	 */
	public void confirmVMShutdown() {
		TemplateInstallWorkflow workflow =  new TemplateInstallWorkflowLocator().getWorkflow();
		
		// The flag goes to whatever workflow the locator returns; _install passed the confirmation
		// setting to that workflow when creating it.
		workflow.getVmShutdownRequest().setShutdownRequested(true);
	}


	
	/**
	 * Installs the VM with the configuration entered by the user 
	 */
	@Begin(join=true)
	public boolean installAfterConfig(){
		logger.info("installAfterConfig called");
		// Both checks run before the result is tested, so the user sees IP, alarm-id and hostname
		// errors together rather than only the first group.
		boolean vmIpValid = validateVmIpAddresses();
		boolean hostnameValid = validateTemplateHostnames();
		
		if(vmIpValid && hostnameValid){
			// Per-VM ip and hostname properties must be in the template's system properties when
			// the workflow is created, so they are moved there before _install.
			revertIpHostnameBackToSystemProps();
			boolean installLaunched = _install();
			if (installLaunched) {
				endConversation();
				return true;
		
			} else {
				// Since we are re-render the page, put back _IP and _hostname back to system props for UI
				removeIpHostnameFromSystemPropsForUI();
				return false;
		    }
		} else {
			return false;
		}
	}
	
	/**
	 * End the conversation 
	 */
	private void endConversation() {
		logger.info("Installation pageflow is not required anymore. Ending the conversation");
		Conversation installConversation = getConversationInstance();
		// Switching to the root conversation before end() closes the outermost conversation, not
		// just a nested one.
		installConversation.root();
		installConversation.end();
		logger.info("Conversation ended.");
	}


	/**
	 * Install a VM using default data assuming that the user didn't change them 
	 */
	@Begin(join=true)
	public boolean installWithoutValidation() {
		
		logger.info("installWithoutValidation() called");
		boolean success = true;
		// *** setup networking ***
		
		physicalNics = DedicatedNicUtilities.getAvailableNics(networkData);
		
		// Assigns physical interfaces to every dedicated NIC of the template, reusing
		// installed-template assignments first; physicalNics comes from networkData as left by the
		// last loadNetworkData call.
		List<DedicatedNic> templateDedicatedNics = getPreAssignedDedicatedNics(physicalNics);
		
        // set assigned Physical Interfaces to Dedicated Nics
		for (VMBean vm : parsedTemplate.getVmBeans()) {
	        // Each VM's NIC list is rebuilt by matching VM names, so the VM beans hold the same
	        // DedicatedNic objects that were just assigned.
	        List<DedicatedNic> vmDedicatedNics = new ArrayList<DedicatedNic>();
	
			for (DedicatedNic dNic : templateDedicatedNics) {
	        	if (dNic.getVmName().equals(vm.getName())) {
	        		vmDedicatedNics.add(dNic);
	        	}
			}
			vm.setNicBeans(vmDedicatedNics);
		}
		
		// Every required but unassigned NIC is logged and reported before giving up; unassigned
		// optional NICs do not block the install.
		for (VMBean vm : parsedTemplate.getVmBeans()) {
			for (DedicatedNic dNic : vm.getNicBeans()) {
				if (dNic.isRequired() && !dNic.isAssigned()) {
	            	logger.error("The dedicated NIC " + dNic.getVmNetworkInterface() + " " +  dNic.getVmName() + " is required and couldn't have been assigned to a physical NIC.");
	                MessageDisplayUtil.displayMessageRichFacesSummary(
	                  FacesMessage.SEVERITY_ERROR, facesMessages, 
	                  "template_vm_dedicateNIC_not_assigned",
	                  "The dedicated NIC " + dNic.getVmNetworkInterface() + " " +  dNic.getVmName() + " is required and couldn't have been assigned to a physical NIC.",
	                  new Object[] {dNic.getVmName(), dNic.getVmNetworkInterface()}, null);
	                success = false;
				}
			}
		}
		
		if (!success) {
			return false;
		}
		
		// *** setup start ***
		if (_install()) {
			// The conversation ends only when the workflow actually started; otherwise it is kept
			// and false is returned.
			endConversation();
			return true;
		}
		return false;
	}


	/**
	 * Launches the installWorkflow if no one else is running it 
	 */
	private boolean _install() {
		logger.info("_install() called");
		boolean launchedExecution = false;
		displayVM = false;
		// Any exception from the checks, from checkNetworkConfiguration or from creating and
		// starting the workflow lands in the outer catch, which logs it and returns false.
		try{
			//check if there is already an install running
	        if (new TemplateInstallWorkflowLocator().getWorkflow().isWorkflowInProgress()) {
		        logger.error("TemplateInstallationWorkflow is not IDLE");
	            MessageDisplayUtil.displayMessageRichFacesSummary(
	            	FacesMessage.SEVERITY_ERROR, facesMessages, 
	                "install_already_running",
	                "An install or upgrade is already running", null, null);
	            return false;
	        }
			
	        // Both beans supply workflow inputs below, so a missing one is reported as an internal
	        // error instead of failing on a null.
	        if (templateSearch == null || templateParse == null) {
		        logger.error("templateSearch or templateParse bean missing");
		        MessageDisplayUtil.displayMessageRichFacesSummary(
			        FacesMessage.SEVERITY_ERROR, facesMessages, 
			        "install.failed.error",
		    	    "Internal error", null, null);
		        return false;
	        }
	        
	        //check network configuration and abort in case of conflicts
	        parsedTemplate.getProductSectionBean().checkNetworkConfiguration();
	        
	        //starts the installWorkflow
	        try {
	        	
	        	// Describes the template already installed; its parsed template and OVF file name
	        	// go to the new workflow beside the new template.
	        	CurrentlyInstalledTemplateBean citb = new CurrentlyInstalledTemplateBean();
	        	Properties oldProperties = TemplateBean.getOvfEnvProps();
	        	
	        	// user name of the current identity, empty if unknown
		   		Identity identity = Identity.instance();
		   		// A null user name becomes an empty string, so the workflow never receives null
		   		// here.
		   		String user = identity.getUsername();
		   		if(user == null){
		   			user = "";
		   		}
	        	
	        	TemplateInstallWorkflow workflow = TemplateInstallWorkflowLocator.createNewWorkflow(
	        			templateParse.getTemplateLocationFile(), 
	        			templateParse.getTemplateLocationURL(), 
	        			parsedTemplate, 
	        			citb.getParsedTemplate(), 
	        			citb.getFullOvfFilename(), 
	        			oldProperties, 
	        			templateSearch.getSelectedMedia(),
	        			user,
	        			templateParse.getParsedManifest(),
	        			isUserConfirmationBeforeShuttingDownVMsRequested());
	        	
	        	workflow.start();
	        	
	            launchedExecution = true;
	        } catch(Exception ex) {
	        	logger.error("Error creating workflow", ex);
	        	// Only the message survives the wrap; the stack trace is logged on the line above,
	        	// because the outer catch logs just the message.
	        	throw new TaskException(ex.getMessage());
	        }

	        // short pause after starting the workflow
	        try{
	        	// Holds the request thread for 5000 ms after start; an interruption is swallowed
	        	// and the result stays true.
	        	Thread.sleep(5000);
	        }catch(Exception e){        	
	        }	        
		} catch (Exception e) {
		    launchedExecution = false;
		    logger.error("Error during the installation:" + e.getMessage());
		}
		return launchedExecution;
	}

	
	/**
	 * Start a new thread that execute the cancel action. 
	 * 
	 * @return true (ajax).
	 */
	public boolean abortTemplateInstallation() {
		// Cancellation runs on its own thread so the request returns at once; the audit entry is
		// written before cancel finishes, and true is returned whatever the outcome.
		logger.info("Abort of Template Installation starts.");
        // start the abortion in a different thread, the user can continue interacting with VSP Console
        new Thread(new AbortRunnable()).start();
        // --------- Audit Log Message ------------------
        addAuditLog("Template Cancellation has been requested.");
        return true;
	}
		
	/**
	 * Logic that must run in a different thread, to execute the abort functionality. 
	 */
	class AbortRunnable implements Runnable {	
		
		/**
		 * Start the abort action in a new thread.
		 */
		@Override
		public void run() {
	    	try {
				// The workflow is looked up when the thread runs, not when the abort was
				// requested.
				TemplateInstallWorkflow workflow = new TemplateInstallWorkflowLocator().getWorkflow();

				workflow.cancel();
				
		    	logger.info("Abort of Template Installation finished.");
	    	}
	    	catch (Exception e) {
				// Failures are logged and swallowed, so abortTemplateInstallation's caller never
				// sees them.
				logger.info("-ERROR in Aborting Template Installation", e);
	    	}
		}
	}

	/**
	 * Called when the user clicks on a VM in the left hand side tree 
	 * 
	 * @return "success" always
	 */
	@Begin(join=true)
	public String showVM(){
		displayVM = true;
		logger.info("Showing details of VM: " + selectedvm);
		return "success";
	}
	
	/**
	 * True if the user selected a VM (to show the details in the right panel) 
	 */
	public boolean getDisplayVM() {
		return displayVM;
	}

	public void setDisplayVM(boolean displayVM) {
		this.displayVM = displayVM;
	}
	
	/**
	 * Get the OVF template parsed
	 * 
	 * @return the parsed template
	 */
	public TemplateBean getParsedTemplate(){
		return parsedTemplate;
	}
	
	/**
	 * Set the OVF template parsed from the XHTML navigation


	 * @param parsedTemplate the parsed template
	 */
	protected void setParsedTemplate(TemplateBean parsedTemplate){
		this.parsedTemplate = parsedTemplate;
	}	
	
	/**
	 * Checks IP-qualified properties of the template and every VM, plus alarm ids of VM properties
	 * only; it continues after failures so each bad property gets a message, and only if all are
	 * valid does it reject duplicate addresses across the template.
	 */
	private boolean validateVmIpAddresses(){
		boolean isValidIp = true;
		Set uniqueAlarmids = new HashSet();
		PropertyBean p;
		List<String> templateIpList = new ArrayList<String>();
		//for template system properties
		for(Iterator i = getParsedTemplate().getProductSectionBean().getPropertyBeans().iterator() ; i.hasNext() ; ){
			p = (PropertyBean)i.next();
			
			// validateIp passes any property whose qualifier does not start with "ip".
			if(!validateIp(p))
				isValidIp = false;
						
			// Netmask and gateway values may repeat across VMs, so keys containing either word
			// stay out of the duplicate check.
			if(!p.getKey().contains("netmask") && !p.getKey().contains("gateway")){ // skip netmask and gateway
				addIpToList(templateIpList,p);
			}
		}
		
		for(Iterator j = getParsedTemplate().getVmBeans().iterator() ; j.hasNext() ; ){
			VMBean vmbean = (VMBean)j.next();
			for(Iterator i = vmbean.getProductSectionBean().getPropertyBeans().iterator() ; i.hasNext() ; ){
				p = (PropertyBean)i.next();
				
				// Alarm ids share one uniqueAlarmids set across all VMs, so two VMs cannot use the
				// same id.
				if(!validateIp(p))
					isValidIp = false;
				
				// alarm id validation
				if(!validateAlarmid(p, uniqueAlarmids))
					isValidIp = false;
				
				if(!p.getKey().contains("netmask") && !p.getKey().contains("gateway")){ // skip netmask and gateway
					addIpToList(templateIpList,p);
				}
					
			}
		}
		
		// Duplicates are only sought once every address is well formed, so a malformed address
		// does not also raise a duplicate message.
		if(isValidIp){
			if(containsDuplicates(templateIpList)){
				return false;
			}
		}
		
		return isValidIp;
	}
	
	/**
	 * Only non-blank values of "ip"-qualified properties are collected, so blank optional
	 * addresses never count as duplicates of each other.
	 */
	private void addIpToList(List<String> templateIpList, PropertyBean p){
		if(p.getQualifier() != null && !"".equalsIgnoreCase(p.getQualifier().trim()) && p.getQualifier().startsWith("ip")){
			if(p.getValue() != null && !"".equals(p.getValue().trim())){
				templateIpList.add(p.getValue());
			}
		}
	}
	
	/**
	 * Applies only to keys ending in "alarmid": the value needs at least 10 characters, only
	 * digits, and must be new to the set; the first failing rule shows its message and returns
	 * false.
	 */
	private boolean validateAlarmid(PropertyBean p, Set uniqueAlarmIds) {
		if (p.getKey().endsWith("alarmid")) {
			// For example "123456789" has 9 characters and is rejected before the digit check.
			if (p.getValue().length() < 10) {
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"template_vm_alarmid_length",
						p.getDescription() + " Alarm id must be minimum 10 characters long",
						new Object[] { p.getDescription() }, null);
				return false;
			}
			
			// Character.isDigit accepts any Unicode digit, not only ASCII 0 to 9.
			for (int i=0;i<p.getValue().length(); i++)
				if (!Character.isDigit((p.getValue().charAt(i)))) {
					MessageDisplayUtil.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_ERROR, facesMessages,
							"template_vm_alarmid_only_numeric",
							p.getDescription() + " Alarm id must be numeric",
							new Object[] { p.getDescription() }, null);
					return false;
				}
			
			// Set.add returns false when the value is already present, which marks the duplicate.
			if (!uniqueAlarmIds.add(p.getValue())) {
				logger.info("Alarm ids must be unique");
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"template_vm_alarmid_unique",
						p.getDescription() + " Alarm ids must be unique",
						new Object[] { p.getDescription() }, null);
				uniqueAlarmIds.clear();
				return false;
			}
		}
		return true;
	}

	/**
	 * Acts only on qualifiers starting with "ip": a qualifier ending in "MinLen(0)" allows a blank
	 * value, otherwise blank is an error; a non-blank value is then checked as a DNS list, an IPv6
	 * address or a single address.
	 */
	private boolean validateIp(PropertyBean p){
		if(p.getQualifier() != null && !"".equalsIgnoreCase(p.getQualifier().trim()) && p.getQualifier().startsWith("ip")){
			
			if(!(p.getQualifier().trim().endsWith("MinLen(0)"))){ // check to see if blank IP is allowed. 
				if(p.getValue() == null || "".equals(p.getValue().trim())){
					MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"template_vm_ip_reqd", p.getDescription() + " IP Address is required", new Object[]{ p.getDescription()}, null);
					return false;
				}
			} else { // if p.getQualifier().trim().endsWith("MinLen(0)") is true. this means that blank IP is allowed. so we skip the validation.
				if(p.getValue() == null || "".equals(p.getValue().trim())){
					return true;
				}
			}
		
			// A comma turns the dns or DefaultDNS value into a list whose trimmed entries must
			// each pass IpAddressValidator.validate; a single value without a comma falls through
			// to the checks below.
			if(p.getKey().equals("dns") || p.getKey().equals("DefaultDNS")){
				if(p.getValue().indexOf(',') != -1){
					StringTokenizer strTok = new StringTokenizer(p.getValue(), ",");
					while(strTok.hasMoreTokens()){
						if(!IpAddressValidator.validate((strTok.nextToken()).trim())){
							MessageDisplayUtil.displayMessageRichFacesSummary(
									FacesMessage.SEVERITY_ERROR, facesMessages,
									"template_vm_ip_invalid", p.getDescription() + " IP address is not valid", new Object[]{ p.getDescription()}, null);
							return false;
						}
					}
					return true;
				}
			}
			if(p.getQualifier().startsWith("ipV6") || p.getQualifier().startsWith("ipv6")){
				if(p.getValue().contains("/")){ // case contains subnet mask
					// The part after a slash is cut off and not checked, so "fe80::1/64" is
					// validated as "fe80::1".
					if(!IpAddressValidator.validateIPV6(p.getValue().substring(0, p.getValue().indexOf("/")))){
						MessageDisplayUtil.displayMessageRichFacesSummary(
								FacesMessage.SEVERITY_ERROR, facesMessages,
								"template_vm_ip_invalid", p.getDescription() + " IP address is not valid", new Object[]{ p.getDescription()}, null);
						return false;
					}
				} else {
					if(!IpAddressValidator.validateIPV6(p.getValue())){
						MessageDisplayUtil.displayMessageRichFacesSummary(
								FacesMessage.SEVERITY_ERROR, facesMessages,
								"template_vm_ip_invalid", p.getDescription() + " IP address is not valid", new Object[]{ p.getDescription()}, null);
						return false;
					}
				}
			} else {
				// Any other "ip" qualifier goes through IpAddressValidator.validate.
				if(!IpAddressValidator.validate(p.getValue())){
					MessageDisplayUtil.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_ERROR, facesMessages,
							"template_vm_ip_invalid", p.getDescription() + " IP address is not valid", new Object[]{ p.getDescription()}, null);
					return false;
				}
			}
		}
		return true;
	}
	
	private boolean containsDuplicates(List<String> templateIpList){
		if(templateIpList == null){
			return false;
		}
		
		Object [] templateIpArr = templateIpList.toArray();
		
		// With zero or one entry the outer bound is below one, so no pair is compared.
		for(int i= 0; i<(templateIpArr.length - 1) ; i++){
			for(int j=(i+1); j<templateIpArr.length ; j++){
				if(templateIpArr[i].equals(templateIpArr[j])){
					MessageDisplayUtil.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_ERROR, facesMessages,
							"template_dup_ip", "Duplicate IP Address entered", null, null);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Same traversal as validateVmIpAddresses, continuing after failures so every bad hostname is
	 * reported.
	 */
	private boolean validateTemplateHostnames(){
		boolean isValid = true;
		PropertyBean p;
		//for template system properties
		for(Iterator i = getParsedTemplate().getProductSectionBean().getPropertyBeans().iterator() ; i.hasNext() ; ){
			p = (PropertyBean)i.next();
			if(!validateHostname(p))
				isValid = false;
		}
		
		for(Iterator j = getParsedTemplate().getVmBeans().iterator() ; j.hasNext() ; ){
			VMBean vmbean = (VMBean)j.next();
			for(Iterator i = vmbean.getProductSectionBean().getPropertyBeans().iterator() ; i.hasNext() ; ){
				p = (PropertyBean)i.next();
				if(!validateHostname(p))
					isValid = false;
			}
		}
		
		return isValid;
	}
	
	/**
	 * Matches the key "hostname" exactly or any key ending in the separator plus "hostname"; a
	 * matching property must be non-blank and pass HostnameValidator on its untrimmed value.
	 */
	private boolean validateHostname(PropertyBean p){
		if(p.getKey().equals("hostname") || p.getKey().endsWith(TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "hostname")){
			if(p.getValue() == null || "".equals(p.getValue().trim())){
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"validation_generic_value_hostname_required", p.getDescription() + " The hostname is required.", new Object[]{ p.getDescription()} , null);
				return false;
			} 
			
			if(!HostnameValidator.validate(p.getValue()))
			{
				Object[] parameters = new Object[]{p.getDescription()};
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"validation_generic_value_invalidhostname",
						p.getDescription()+" The format of the hostname is incorrect.",
						parameters,
						null);	
				return false;
			}
		}
		
		return true;
	}
	
	
	@Begin(join=true)
	public void toggleRefresh(){
		// Any value other than DEFAULT_REFRESH_RATE, not only NO_REFRESH_RATE, counts as disabled
		// and switches refresh back on.
		logger.info(hashCode() + ": toggleRefresh: rate is " + rate + " (DEFAULT_REFRESH_RATE=" + DEFAULT_REFRESH_RATE + ")");

		if(rate != DEFAULT_REFRESH_RATE){
			logger.info("Refresh enabled (was not DEFAULT_REFRESH_RATE)");
			rate = DEFAULT_REFRESH_RATE;
		}else{
			logger.info("Refresh disabled (was DEFAULT_REFRESH_RATE)");
			rate = NO_REFRESH_RATE;
		}	
		
	}
	
	@Begin(join=true)
	public String getToggleButtonText(){
		// The label names the next action: "Enable Refresh" while refresh is off, "Disable
		// Refresh" while it is on, with those as bundle defaults.
		if(rate != DEFAULT_REFRESH_RATE){
			return ResourceBundleHelper.getInstance().getResourceValue("template_buttons_enable_refresh", "Enable Refresh", null);
		}else{
			return ResourceBundleHelper.getInstance().getResourceValue("template_buttons_disable_refresh", "Disable Refresh", null);
		}
	}
	
	@Begin(join=true)
	public boolean getShowRefreshWarning(){
		return (rate != DEFAULT_REFRESH_RATE);
	}
	
	@Begin(join=true)
	public int getRefreshRate(){
		return rate;
	}

	
	private Conversation getConversationInstance(){
		if(mockConversation != null){
			return mockConversation;
		}else{
			return Conversation.instance();
		}	
	}
	
	/**
	 * Cancels the install: detaches the install media and redirects to the template search
	 * 
	 * @return "/sysmaint/vsptemplatesearch.action" redirect to search installation
	 */
	public String cancelAction(){
		// Media are released only for CD/DVD and USB disk, as read from the current workflow; for
		// any other media nothing is detached.
		Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
		TemplateInstallWorkflow workflow =  new TemplateInstallWorkflowLocator().getWorkflow();
		if (TemplateConfig.CD_DVD.equals(workflow.getTemplateInstallMedia())) {
	            // Release this CD drive by unmounting it
	            // (if it is mounted) and then detaching it.
	            VspSystemUtilities.unmountAndDetachCD(
	                dom0CommandExecutor, domUCommandExecutor,
	                1000L);
	        } else if (TemplateConfig.USB_DISK.equals(workflow.getTemplateInstallMedia())) {
	            // Release this USB disk by unmounting it
	            // (if it is mounted) and then detaching it.
	            VspSystemUtilities.unmountAndDetachUSB(
	                dom0CommandExecutor, domUCommandExecutor,
	                1000L);
	        }
		// Switches back to the root conversation and redirects; the returned outcome names the
		// template search page.
		Conversation currentConversation = getConversationInstance();
		currentConversation.redirectToRoot();
		return "/sysmaint/vsptemplatesearch.action";
	}
	
	/**
	 * This is like cancelAction() - but we also revert the template
	 * properties back, so that the ISEL panel is using only the IP,
	 * Hostname from the VM Section.
	 * 
	 * @return "/sysmaint/vsptemplatesearch.action" redirect to search installation
	 */
	public String cancelActionAfterConfig(){
		// Moves per-VM ip and hostname properties back into the system properties before leaving.
		revertIpHostnameBackToSystemProps();
		return cancelAction();
	}
	
	/**
	 * Returns a fresh copy so the "None" entry never enters the cached list;
	 * loadPciEthernetSpeedList must have run first, since addAll throws on null.
	 */
	public List<SelectItem> getPciEthernetSpeedList(boolean isOptional) {
		List<SelectItem> ethernetList = new ArrayList<SelectItem>();
		ethernetList.addAll(this.pciEthernetSpeedList);
		
        if (isOptional) {
       	 String noneLabel = ResourceBundleHelper.getInstance().getResourceValue("none_option", "None", null);
       	 ethernetList.add(new SelectItem("", noneLabel));
        }		
		return ethernetList;
	}
	
	/**
	 * One item per physical NIC, valued by interface name: full speed when negotiation reached it
	 * or no link speed is known, a warning when the link is slower, "Dedicated" when hardware
	 * speed is 0 or less; an empty list yields one placeholder.
	 */
	protected void loadPciEthernetSpeedList(List<NicBean> physicalNics) {
		pciEthernetSpeedList = new ArrayList<SelectItem>();
		if (physicalNics.size() == 0) {
			pciEthernetSpeedList.add(new SelectItem("No Nic", "Nic port not available"));
		}
		else {
			for (NicBean availableNic : physicalNics) {
				String physicalInterfaceValue = availableNic.getPhysicalInterface();
				String physicalInterfaceLabel = null; 
				int negotiatedSpeed = availableNic.getNegotiatedInterfaceSpeed();
				int supportedSpeed = availableNic.getPhysicalInterfaceSpeed();
				// If hardware speed is 0, means we have got a pass-thru device
				if (supportedSpeed > 0) {
				   // Example: supported 1000 with negotiated 100 reaches the last branch, giving
				   // by default "eth0: 1000Mb/s (Warning: actual speed: 100Mb/s)".
				   if (negotiatedSpeed >= supportedSpeed) {
					   physicalInterfaceLabel = ResourceBundleHelper.getInstance().getResourceValueUseCurrentLocale("nic_speed_info", "{0}: {1}Mb/s",new Object[]{physicalInterfaceValue,supportedSpeed + ""});	
				   } else if (negotiatedSpeed <= 0) {
					   // When link state is down - maybe the cable isn't plugged in
					   physicalInterfaceLabel = ResourceBundleHelper.getInstance()
					   .getResourceValueUseCurrentLocale("nic_speed_info", "{0}: {1}Mb/s",new Object[]{physicalInterfaceValue, supportedSpeed + ""});
				   } else {
					   physicalInterfaceLabel = ResourceBundleHelper.getInstance().getResourceValueUseCurrentLocale("nic_speed_info_slower", "{0}: {1}Mb/s (Warning: actual speed: {2}Mb/s)",new String[]{physicalInterfaceValue, supportedSpeed + "", negotiatedSpeed + ""});
				   }
				} else {
					physicalInterfaceLabel = physicalInterfaceValue + ": " + 
					              MessageDisplayUtil.constructMessageFromResourceBundle("dedicated", "Dedicated");
				}
				pciEthernetSpeedList.add(new SelectItem(physicalInterfaceValue, physicalInterfaceLabel));
			}
		}
	}	

	
	/**
	 * Set new installation status message for template install statuses that are not set by the install execution. 
	 */
	public String getTemplateInstallationStatusMessage() {
		FacesContext context = FacesContext.getCurrentInstance();
	
	    TemplateInstallWorkflow workflow =  new TemplateInstallWorkflowLocator().getWorkflow();
	    
	    return stateString(context, workflow.getState());
	}
	
	 /**
     * Check status for state of currently ongoing or
     * last-failed template install task, both of which can be present
     * at the same time.
     * @return  true/false to indicate failure/success.
     * of the last action.
     */
    public boolean isErrorMsg() {
        // Only FAILED is an error; CANCELLED and ROLLED_BACK return false.
        TemplateInstallWorkflow workflow =  new TemplateInstallWorkflowLocator().getWorkflow();
        Workflow.State state = workflow.getState();
        switch (state) {
            case FAILED:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * A state without a case yields unlocalized "Unknown state: " followed by the state.
     */
    public static String stateString(FacesContext context, Workflow.State state) {
        switch(state) {
        case FAILED:
            return localised(context, "template_install_failure"); 
        case NOT_STARTED: 
            return localised(context, "template_install_not_started"); 
        case RUNNING:
            return localised(context, "template_install_running");
        case ROLLING_BACK:
            return localised(context, "template_install_rolling_back");
        case CANCELLING:
            return localised(context, "template_install_cancelling");
        case HANDLING_FAILURE:
            return localised(context, "template_install_failed_tidying_up");
        case COMPLETE: 
            return localised(context, "template_install_success"); 
        case CANCELLED:
            return localised(context, "template_install_canceled"); 
        case ROLLED_BACK:
            return localised(context, "template_install_rolled_back"); 
        default:
            return "Unknown state: "+state;
        }
    }
    
    /**
     * The key doubles as default text, so a missing resource shows the key; the empty argument
     * array fills no placeholders, and a view root is required for the locale.
     */
    private static String localised(FacesContext context, String m) {
		String [] args = {};
		
		return ResourceBundleHelper.getInstance().formatMessage(
			ResourceBundleHelper.getInstance().getResourceValue(m, m, context.getViewRoot().getLocale()),
			args,
			context.getViewRoot().getLocale());
	}
    
    
	/**
	 * Moves each VM's ip and hostname properties, keyed as VM name, separator, then "ip" or
	 * "hostname" and matched ignoring case, from the VM's list to the end of the template's system
	 * properties; removeIpHostnameFromSystemPropsForUI reverses it.
	 */
	public void revertIpHostnameBackToSystemProps(){
		//we are modifying the template system props by inserting IP and hostname back into the Template system props
		// this is after VM section (in wizard mode) since we need the ip attached to the VM (and not ip for Appliance)
		List<VMBean> newVMBeans = new ArrayList<VMBean>();
		List<PropertyBean> newVMPropertyBeans = new ArrayList<PropertyBean> ();
		boolean updatedVmPropsSystemProps = false;
		if(parsedTemplate.getVmBeans() != null){
			for(VMBean v : parsedTemplate.getVmBeans()){
				if(v.getProductSectionBean() != null && v.getProductSectionBean().getPropertyBeans() != null){
					// The loop walks the original list while removals hit this clone, so the
					// iterated list is never modified mid-loop.
					newVMPropertyBeans = (ArrayList<PropertyBean>)((ArrayList)v.getProductSectionBean().getPropertyBeans()).clone();
					for(PropertyBean vmProp : v.getProductSectionBean().getPropertyBeans()){
						if(vmProp.getKey().equalsIgnoreCase(v.getName()+ TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "ip")
								|| vmProp.getKey().equalsIgnoreCase(v.getName()+ TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "hostname")){
							
							parsedTemplate.getProductSectionBean().getPropertyBeans().add(vmProp);
							newVMPropertyBeans.remove(vmProp);
							updatedVmPropsSystemProps = true;
							
						}
					}
					// The VM's list is replaced only when something moved, and the flag resets for
					// the next VM.
					if(updatedVmPropsSystemProps){
						v.getProductSectionBean().setPropertyBeans(newVMPropertyBeans);
						updatedVmPropsSystemProps = false;
					}
					newVMBeans.add(v);
				}
			}
			parsedTemplate.setVmBeans(newVMBeans);
		}
	}
	
	/**
	 * Puts each system property whose key is some VM's ip or hostname key back at the front of
	 * that VM's list; does nothing without a template, while a workflow is in progress, or when
	 * there is no system property list.
	 */
	public void removeIpHostnameFromSystemPropsForUI(){
		TemplateInstallWorkflow workflow =  new TemplateInstallWorkflowLocator().getWorkflow();
		if (parsedTemplate == null || workflow.isWorkflowInProgress()) {
			return;
		}
		List systemPropertyBeans = null;
		if(parsedTemplate.getProductSectionBean() != null && 
				parsedTemplate.getProductSectionBean().getPropertyBeans() != null) {
			systemPropertyBeans = (ArrayList<PropertyBean>)((ArrayList)parsedTemplate.getProductSectionBean().getPropertyBeans()).clone();
		} else {
			return;
		}
		if(parsedTemplate.getVmBeans() != null && systemPropertyBeans != null && systemPropertyBeans.size() > 0){
			// Walking backwards while inserting at index 0 keeps the order: system properties [A,
			// B] go in as B then A, so the VM list starts [A, B].
			for(int index = systemPropertyBeans.size() - 1; index >= 0; index--) {
				PropertyBean sysProp = (PropertyBean)systemPropertyBeans.get(index);
				for(VMBean v : parsedTemplate.getVmBeans()){
					if(sysProp.getKey().equalsIgnoreCase(v.getName() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "ip")
							|| sysProp.getKey().equalsIgnoreCase(v.getName() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "hostname")){
						// ok, we know that this is a ip or hostname. Move it to the VM section
						v.getProductSectionBean().getPropertyBeans().add(0, sysProp);
						// Removal hits the live list while the loop reads the snapshot, so loop
						// indexes stay valid.
						parsedTemplate.getProductSectionBean().getPropertyBeans().remove(sysProp);
					}
				}
			}
		}
	}
    
    
    // Form bean accessors 

    @Begin(join=true)
    public boolean loadNetworkData() {
        // Builds the form from the host's configuration, minus bridges the template drops and plus
        // one bridge per bridge it adds, then snapshots it and computes NIC assignments and the
        // speed list; it always returns true.
        logger.info("TemplateNetworkAction()-> entered");

        NetworkConfigurationManager networkConfigurationManager = new NetworkConfigurationManagerImpl();
        
        // determine whether ipv6 is enabled or not
        boolean isIPv6Enabled = new IpAddressValidator().isIPv6Enabled();
        // Each call replaces networkData, discarding earlier edits.
        networkData = networkConfigurationManager.load();
        
        // Check template network section, remove the bridges which are not in template
        // find removed bridges 
        List<String> removedBridges = getRemovedBridges(parsedTemplate.getNetworkSectionBean().getNetworkBeans(), networkData.getBridgeView());
        
        // remove the bridges from virtualBridges
        for (String bridge: removedBridges) {
        	// getRemovedBridges never lists avpublic or avprivate, so those bridges always stay.
        	removeBridgeFromVirtualBridgeList(bridge, networkData.getVirtualBridges());
        }
        
        // get epw bridge beans from parsedTemplate
        EPWUtilities epwUtil = new EPWUtilities();
        List<BridgeBean> epwBridgeBeans = null;
        try {
	    	// Epw bridge values are used only when the template has epw properties; any Throwable
	    	// is logged and bridges are built without them.
	    	if(parsedTemplate.getEpwProps() != null){
	    		// network data bean from parsing the system section epw file
	    		epwUtil.processNetworkBridgeProps(parsedTemplate);
		        if(parsedTemplate.getNetworkDataBean() != null){
		        	epwBridgeBeans = parsedTemplate.getNetworkDataBean().getBridgeBeans();
		        }
	        }
        } catch (Throwable t) {
        	logger.error("caught exception while processing epw network data", t);
        }

        NetworkConfigurationTask task = new NetworkConfigurationTask(parsedTemplate);
        List<String> newBridges = task.getNewBridges(parsedTemplate);
        // A NIC shortage is only logged; bridges beyond the pool get a null interface from
        // getAvailableNic.
        if (!validateNicResource(newBridges.size())) {
        	logger.error("No enough available NICs for new bridges in template");
        }
        
        // i counts every new bridge, even those whose interface comes from epw. Example: for [b1,
        // b2], where b1's epw bean names an interface and b2 has no bean, b2 gets
        // getAvailableNic(1), not 0.
        int i = 0;
        for (String bridgeName: newBridges) {
        	VirtualBridge vb = new VirtualBridge();
        	vb.setName(bridgeName);
        	vb.setConfigurable(true);
        	// set ipv6init depending on whether ipv6 is enabled or not
        	logger.info("KESTREL >> LOAD VirBridge.getIpv6Init " + vb.getIpv6Init());
        	// IPv6 initialization of a new bridge follows whether IPv6 is enabled on the system.
        	if (isIPv6Enabled)
        		vb.setIpv6Init("yes");
        	else
        		vb.setIpv6Init("no");	
            BridgeBean epwBridgeBean = findBridgeBean(bridgeName, epwBridgeBeans);
            // Epw values win; when ip, netmask and gateway are all absent, all three come from the
            // chosen interface, if one by that name exists.
            if(epwBridgeBean != null) {
            	if (epwBridgeBean.inf != null) 
            		vb.setNetworkInterface(epwBridgeBean.inf.interfaceName);
            	// if not specified in the epw, we get an available interface from the pool
            	else 
            		vb.setNetworkInterface(getAvailableNic(i));
            	// if no network information if specified in the epw then the one from the interface is taken
            	if (epwBridgeBean.ip == null && epwBridgeBean.netmask == null && epwBridgeBean.gateway == null) {
	            	PhysicalNetworkInterface pni = getPhysicalNetworkInterface(vb.getNetworkInterface(), networkData);
                    if (pni != null) {
                    	vb.setIp(pni.getIp());
        	        	vb.setNetmask(pni.getNetmask());
                    	vb.setGateway(pni.getGateway());
                	}
            	}
            	else {
            		// Partial epw data is taken as given, so a missing field stays null rather
            		// than falling back to the interface.
            		vb.setIp(epwBridgeBean.ip);
            		vb.setNetmask(epwBridgeBean.netmask);
            		vb.setGateway(epwBridgeBean.gateway);
            	}
            } else {
                vb.setNetworkInterface(getAvailableNic(i));
	        	// get ip address, netmask, gateway from current bonding or interface
                PhysicalNetworkInterface pni = getPhysicalNetworkInterface(vb.getNetworkInterface(), networkData);
                if (pni != null) {
                	vb.setIp(pni.getIp());
    	        	vb.setNetmask(pni.getNetmask());
                	vb.setGateway(pni.getGateway());
            	}
            }
            networkData.getVirtualBridges().add(vb);
            i++;
        }
        
        // deep copy of network data
        oldNetworkData = ObjectCloner.deepCopy(networkData);
        // The snapshot includes the new bridges, so the first reload sees them as unchanged.
        if (oldNetworkData == null) {
        	logger.info("oldNetworkData after deep copy is null");
        }
        
        // set assigned Physical Interfaces to Dedicated Nics
        physicalNics = DedicatedNicUtilities.getAvailableNics(networkData);
        // Assignments are recomputed from scratch, discarding choices made in an earlier form.
        List<DedicatedNic> dedicatedNics = getPreAssignedDedicatedNics(physicalNics);
        
        // sort dedicated NICs before displaying in UI (assigned to VM names, VPC names)
        Collections.sort(dedicatedNics, DedicatedNic.getSortComparatorForUI());
        networkData.setDedicatedNics(dedicatedNics);
        
        //get full ethernet list in template screen
        loadPciEthernetSpeedList(physicalNics);
        
        return true;
    }

    
    /**
     * Gathers every VM's dedicated NICs, resets them, and fills them from a shrinking pool in two
     * passes: first the interface the same VM NIC used in the installed template, then the first
     * remaining interface by name that is fast enough.
     */
    private List<DedicatedNic> getPreAssignedDedicatedNics(List<NicBean> physicalNics) {
        List<DedicatedNic> dedicatedNics = new ArrayList<DedicatedNic>();
        // set assigned Physical Interfaces to Dedicated Nics
		for(VMBean newVm : parsedTemplate.getVmBeans()) {
			for(DedicatedNic newNic : newVm.getNicBeans()) {
				// Resetting with null first means assignments from an earlier call do not survive.
				newNic.assignNicProperties(null);
				dedicatedNics.add(newNic);
			}
		}
		
		// sort dedicated NICs before trying to re-assigning the existing ones
        Collections.sort(dedicatedNics, DedicatedNic.getSortComparatorForProcessing());
        
		// now, trying to configure already used NICs (i.e. was used in a previous template install)
		CurrentlyInstalledTemplateBean citb = null;
		TemplateBean installedTemplate = null;
		// If reading the installed template fails, the error is logged and processing continues as
		// if none were installed.
		try {
			citb = new CurrentlyInstalledTemplateBean();
			installedTemplate = citb.getParsedTemplate();
		} catch (Exception e) {
			logger.error("An error occurred while trying to get the installed template");
		}
		
		// Each assignment removes its interface from this pool, so no physical NIC is handed out
		// twice.
		Map<String, NicBean> remainedAvailableNics = new HashMap<String, NicBean>();
		for (NicBean physicalNic : physicalNics) {
			remainedAvailableNics.put(physicalNic.getPhysicalInterface(), physicalNic);
		}
		if(installedTemplate != null) {
			for (VMBean installedVm : installedTemplate.getVmBeans()) {
				for (DedicatedNic newNic : dedicatedNics) {
					if (installedVm.getName().equals(newNic.getVmName())) {
						for (DedicatedNic installedNic : installedVm.getNicBeans()) {
							// A match needs the same VM name, the same VM-side interface and an
							// assigned installed NIC; the first such NIC wins.
							if (installedNic.getVmNetworkInterface().equals(newNic.getVmNetworkInterface()) && installedNic.isAssigned()) {
								// If the earlier interface is no longer in the pool, the map
								// returns null and the NIC gets null properties, as after the
								// reset.
								newNic.assignNicProperties(remainedAvailableNics.get(installedNic.getPhysicalInterface()));
								logger.info("NIC " + newNic.getVmNetworkInterface() + " of " + newNic.getVmName() + " is on " + newNic.getPhysicalInterface());
								remainedAvailableNics.remove(installedNic.getPhysicalInterface());
								break;
							}
						}
					}
				}
			}
		}
		
		// Try to assign untouched Dedicated NICs
		for (DedicatedNic newNic : dedicatedNics) {
			if (!newNic.isAssigned()) {
				logger.info("Trying to assign Dedicated NIC " + newNic.getVmName() + " " + newNic.getVmNetworkInterface());
				// Names sort as strings, so "eth10" comes before "eth2".
				Vector<String> physicalInterfaces = new Vector<String>(remainedAvailableNics.keySet());
				Collections.sort(physicalInterfaces);
				for (String physicalInterface : physicalInterfaces) {
					NicBean nic = remainedAvailableNics.get(physicalInterface);
					// Speed 0 satisfies any requirement; otherwise the hardware speed must reach
					// the required one. Example: required 1000 with eth2 at 100 and eth3 at 1000
					// skips eth2 and takes eth3.
					if (nic.getPhysicalInterfaceSpeed() == 0 || nic.getPhysicalInterfaceSpeed() >= newNic.getRequiredSpeed()) {
						logger.info("The Dedicated NIC " + physicalInterface + " is assigned to " + newNic.getVmName() + " " + newNic.getVmNetworkInterface());
						newNic.assignNicProperties(nic);
						remainedAvailableNics.remove(physicalInterface);
						break;
					}
				}
				if (newNic.getPhysicalInterface() == null) {
					logger.info("There is no available physical interface for Dedicated NIC " + newNic.getVmName() + " " + newNic.getVmNetworkInterface());		
					// A NIC that found no interface gets an empty string rather than null.
					newNic.setPhysicalInterface("");
				}
			}
		}
		return dedicatedNics;
    }
    
    protected void removeBridgeFromVirtualBridgeList(String bridgeName, List<VirtualBridge> bridges) {
    	for (VirtualBridge bridge: bridges) {
    		String existingBridgeName = bridge.getName();
    		if (existingBridgeName.equals(bridgeName)) {
    			logger.info("Remove " + bridgeName + " from virtualBridges");
    			// Returning right after removal ends the for-each before it could throw
    			// ConcurrentModificationException.
    			bridges.remove(bridge);
    			return;
    		}
    	}
    }
    
    /**
     * Names of existing bridges that match no template network by exact name; avpublic and
     * avprivate, in any letter case, are never listed.
     */
    protected List<String> getRemovedBridges(List<NetworkBean> templateNetworkBeans, List<BridgeView> bridgeViews) {
    	List<String> ret = new ArrayList<String>();
    	for (BridgeView bridgeView: bridgeViews) {
    		String existingBridgeName = bridgeView.getBridgeName();
    		//Exclude Bridge avpublic/avprivate
    		if("avpublic".equalsIgnoreCase(existingBridgeName) || "avprivate".equalsIgnoreCase(existingBridgeName)){
    			continue;
    		}
    		boolean foundInTemplate = false;
    		for (NetworkBean bb: templateNetworkBeans) {
    			if (bb.getName().equals(existingBridgeName)) {
    				foundInTemplate = true;
    			}
    		}
    		if (!foundInTemplate) {
    			logger.info("Template will remove bridge: " + existingBridgeName);
    			ret.add(existingBridgeName);
    		}
    	}
    	return ret;
    }
    
    /**
     * Case-insensitive lookup; a null name or a null or empty list gives null.
     */
    private BridgeBean findBridgeBean(String bridgeName, List<BridgeBean> bridgeBeans) {
        if (bridgeName == null || bridgeBeans == null || bridgeBeans.size() == 0)
        	return null;
        for (BridgeBean bean: bridgeBeans) {
        	if (bean.getName().equalsIgnoreCase(bridgeName))
        		return bean;
        }
        return null;
    }
    
    // this method returns a physical network interface based on name
   private PhysicalNetworkInterface getPhysicalNetworkInterface(String inf, NetworkDataBean networkDataBean) {
	   // Names compare ignoring case; a null name matches nothing and null is returned.
	   List<PhysicalNetworkInterface> interfaces = networkDataBean.getPhysicalNetworkInterfaces();
	   for (PhysicalNetworkInterface pni: interfaces) {
		   if (pni.getName().equalsIgnoreCase(inf)) {
			   return pni;
		   }
	   }
       return null;
   }
  
    /**
     * Attaches physical NIC properties to each chosen dedicated NIC, validates, then replaces the
     * template's bridge beans and redistributes dedicated NICs to their VMs; on invalid input it
     * returns false before the bridge beans change.
     */
    @Begin(join=true)
    public boolean saveNetworkData() {
        logger.info("saveNetworkData()-> entered. networkData = " + networkData);
        new IpAddressValidator().isIPv6Enabled();
        
        // Assign physical interface configuration properties for the assigned dedicated NICs
        for (DedicatedNic dNic : networkData.getDedicatedNics()) {
        	// Matched by interface name against physicalNics; a NIC whose chosen name matches none
        	// keeps its current properties.
        	for (NicBean physicalNic : physicalNics) {
        		if (physicalNic.getPhysicalInterface().equals(dNic.getPhysicalInterface())) {
        			dNic.assignNicProperties(physicalNic);
        			break;
        		}
        	}
        }
        
        // Validate nics assignments
        if (!validateNetworkData(networkData)) {
        	return false;
        }
        
        // convert VirtualBridge in networkData to BridgeBean for template
        List<BridgeBean> bridgeBeans = new ArrayList<BridgeBean>();
        // Each virtual bridge becomes a BridgeBean with a trimmed name and its network interface
        // as the only device.
        for (VirtualBridge bridge: networkData.getVirtualBridges()) {
        	BridgeBean bean = new BridgeBean();
        	bean.setName(bridge.getName().trim());
        	InterfaceBean inf = new InterfaceBean();
        	inf.setInterfaceName(bridge.getNetworkInterface());
        	List<String> devices = new ArrayList<String>();
        	devices.add(bridge.getNetworkInterface());
        	inf.setDevices(devices);
        	bean.setInf(inf);
        	bean.setIp(bridge.getIp());
        	bean.setNetmask(bridge.getNetmask());
        	bean.setGateway(bridge.getGateway());
        	bean.setIpv6(bridge.getIpv6());
        	
        	logger.info("KESTREL >> VirBridge.getIpv6Init " + bridge.getIpv6Init());
        	bean.setIpv6Init(bridge.getIpv6Init());
        	
        	logger.info("saveNetworkData()-> bridge bean = " + bean);
        	bridgeBeans.add(bean);
        }
        // replace bridge beans in spNetworkDataBean
        if (parsedTemplate.getNetworkDataBean() == null){
        	// A template without network data gets an empty SPNetworkDataBean to hold the bridges.
        	parsedTemplate.setNetworkDataBean(new SPNetworkDataBean());
        }
        // The bridge list is replaced outright, epw-derived beans included.
        parsedTemplate.getNetworkDataBean().setBridgeBeans(bridgeBeans);
        
        // assign the assigned Dedicated NICs to the VMs 
        for(VMBean vm : parsedTemplate.getVmBeans()) {
        	List<DedicatedNic> vmDedicatedNics = new ArrayList<DedicatedNic>();
        	for (DedicatedNic dNic : networkData.getDedicatedNics()) {
        		if (dNic.getVmName().equals(vm.getName())) {
        			vmDedicatedNics.add(dNic);
        		}
        	}
        	vm.setNicBeans(vmDedicatedNics);
        }
        
        logger.info("templateBean = " + parsedTemplate + ", templateBean.networkDataBean.bridgeBeans.size() = " + parsedTemplate.getNetworkDataBean().getBridgeBeans().size());
        return true;
    }
    
    /**
     * Validate network data when user enters bridge IPs
     * 
     * @param networkData the network data to validate
     * @return true if the network data is valid
     */
    private boolean validateNetworkData(NetworkDataBean networkData) {
        
		// Skips avpublic and avprivate; for the others, ip, ipv6, netmask and gateway may be null
		// or blank, but a non-blank value must validate, and the first bad one shows one message
		// and returns false.
		for (VirtualBridge bridge : networkData.getVirtualBridges()) {
			String name = bridge.getName().trim();
			if(!"avpublic".equalsIgnoreCase(name) && !"avprivate".equalsIgnoreCase(name)){
				// validate bridge ip address
				String ip = (bridge.getIp() == null) ? null : bridge.getIp().trim();
				if (ip != null && !ip.equals("")
						&& !IpAddressValidator.validate(ip)) {
					MessageDisplayUtil.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_ERROR, facesMessages,
							"template_vm_ip_invalid",
							ip + " is not valid IP address",
							new Object[] { ip }, null);
					return false;
				}

				String ipv6 = (bridge.getIpv6() == null) ? null : bridge
						.getIpv6().trim();
				if (ipv6 != null 
						&& !ipv6.equals("") 
						&& !IpAddressValidator.validateIPV6(ipv6)) {
					MessageDisplayUtil.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_ERROR, facesMessages,
							"template_bridge_ipv6_invalid",
							ipv6 + " is not valid IP address",
							new Object[] { ipv6 }, null);
					return false;
				}

				// validate bridge netmask
				ip = (bridge.getNetmask() == null) ? null : bridge.getNetmask().trim();
				if (ip != null && !ip.equals("")
						&& !IpAddressValidator.validate(ip)) {
					MessageDisplayUtil.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_ERROR, facesMessages,
							"template_vm_ip_invalid",
							ip + " is not valid netmask",
							new Object[] { ip }, null);
					return false;
				}
				// validate if gateway is blank
				ip = (bridge.getGateway() == null) ? null : bridge.getGateway().trim();
				// A gateway starting with "no gateway defined for" counts as blank and is cleared
				// on the bridge itself, so saveNetworkData copies the empty value.
				if (ip != null && ip.startsWith("no gateway defined for")) {
					bridge.setGateway("");
					ip = "";
				}
				if (ip != null && !ip.equals("")
						&& !IpAddressValidator.validate(ip)) {
					MessageDisplayUtil.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_ERROR, facesMessages,
							"template_vm_ip_invalid",
							ip + " is not valid IP address",
							new Object[] { ip }, null);
					return false;
				}
			}
		}
        
        
        // Reached only when every bridge passed; interface usage is checked before dedicated NICs,
        // and the first failure ends validation.
        NetworkDataBeanValidator v = new NetworkDataBeanValidator(networkData, facesMessages); 

        if (!v.validateNetworkInterfaceUsage()) {
        	return false;
        }
        if (!v.validateDedicatedNics()) {
        	return false;
        }
        return true;
    }
    
    /**
     * Refreshes addressing for bridges whose interface changed since the last snapshot, using epw
     * values when the matching bean has any of ip, netmask or gateway, otherwise the new
     * interface's addressing; then takes a fresh snapshot.
     */
    public void reloadNetworkInterface() {
        logger.info("reloadNetworkInterface()-> entered");
        logger.info("reloadNetworkInterface()-> netdata = " + networkData.toString());
        
        List<VirtualBridge> virtualBridges = networkData.getVirtualBridges();
        List<VirtualBridge> oldVirtualBridges = oldNetworkData.getVirtualBridges();
        
        BridgeBean epwBridgeBean;
        List<BridgeBean> epwBridgeBeans = null;
        // After saveNetworkData these are the saved bridge beans, not only epw-derived ones.
        if (parsedTemplate.getNetworkDataBean() != null){
        	epwBridgeBeans = parsedTemplate.getNetworkDataBean().getBridgeBeans();
        }

        // Comparison by index assumes the same length and order as at the snapshot; it is
        // null-safe, so a change to or from a null interface also counts.
        for (int i=0; i<virtualBridges.size(); i++) {
        	if (virtualBridges.get(i).getNetworkInterface() == null
        			? oldVirtualBridges.get(i).getNetworkInterface() != null
        			: !virtualBridges.get(i).getNetworkInterface().equals(oldVirtualBridges.get(i).getNetworkInterface())) {
        		// bridge interface has changed
        		logger.info("bridge interface has changed");
        		VirtualBridge vb = virtualBridges.get(i);
        		//if new interface does not have Ip, netmask, gateway info, get that from
        		//corresponding bonded/system interface
        		epwBridgeBean = findBridgeBean(vb.getName(), epwBridgeBeans);
                if(epwBridgeBean != null) {
                	if (epwBridgeBean.ip == null && epwBridgeBean.netmask == null && epwBridgeBean.gateway == null) {
    	            	PhysicalNetworkInterface pni = getPhysicalNetworkInterface(vb.getNetworkInterface(), networkData);
		                if (pni != null) {
		                	vb.setIp(pni.getIp());
		    	        	vb.setNetmask(pni.getNetmask());
		                	vb.setGateway(pni.getGateway());
		            	}
                	}
                	else {
                		vb.setIp(epwBridgeBean.ip);
                		vb.setNetmask(epwBridgeBean.netmask);
                		vb.setGateway(epwBridgeBean.gateway);
                	}
                } else {
		        	// get ip address, netmask, gateway from current bonding or interface
		            PhysicalNetworkInterface pni = getPhysicalNetworkInterface(vb.getNetworkInterface(), networkData);
		            if (pni != null) {
		            	vb.setIp(pni.getIp());
		    	    	vb.setNetmask(pni.getNetmask());
		    	       	vb.setGateway(pni.getGateway());
		            }
                }
        	}
        }
        // update oldNetworkData
        oldNetworkData = ObjectCloner.deepCopy(networkData);
    }

    public NetworkDataBean getNetwork() {
    	return networkData;
    }

    public void setNetwork(NetworkDataBean network) {
    	networkData = network;
    }
    
    /**
     * Filled by getAvailableNics; an empty list means not yet loaded.
     */
    private List<String> availableNics = new ArrayList<String>();

    private List<SelectItem> availableNetworks;
    
    /**
     * Built once and then returned unchanged; on an upgrade, physical NICs from the dedicated list
     * are added when missing.
     */
    public List<SelectItem> getAvailableNetworks() {
    	logger.info("getAvailableNetworks() entered. availableNetworks = " + availableNetworks);
    	if (availableNetworks != null) {
    		return availableNetworks;
    	}
    	availableNetworks = new ArrayList<SelectItem>();
    	// nics is the cached availableNics list itself, so the additions and sort below also
    	// change what getAvailableNics and getAvailableNic return later.
    	List<String> nics = getAvailableNics();
    	
    	// addRecoveredDedicatedNics reads physicalNics, so it must already be loaded.
    	if (isUpgrade()) {
    		addRecoveredDedicatedNics(nics);
    	}
    	Collections.sort(nics);
        for (String nic: nics) {
        	availableNetworks.add(new SelectItem(nic, nic, nic));
        }
        return availableNetworks;
    }

    
    private void addRecoveredDedicatedNics(List<String> nics) {
    	for (NicBean nb : physicalNics) {
    		addToListIfNotPresent(nics, nb.getPhysicalInterface()); 
    	}
    }
    
    // If not already present, add new String to list
    private void addToListIfNotPresent(List<String> l, String newS) {
    	for (String s : l) {
    		if (s.equals(newS)) return;
    	}
    	l.add(newS);
    }
    
    /**
     * Queries the system only while the cache is empty; an empty result is not cached, so the next
     * call queries again.
     */
    public List<String> getAvailableNics() {
    	logger.info("getAvailableNics() entered");
    	
    	if (availableNics.size() != 0) {
    		return availableNics;
    	}
    	NetworkConfigurationTask task = new NetworkConfigurationTask(null);
    	availableNics = task.getAvailableNicsAndBonds();
    	for (String nicName : availableNics) {
            logger.info("getAvailableNics()-> nicName = " + nicName);
    	}
        return availableNics;
    }
    
    /**
     * Returns the pool entry at index, or null past the end.
     */
    private String getAvailableNic(int index) {
    	getAvailableNics();
    	if (availableNics != null && index < availableNics.size()) {
    		return availableNics.get(index);
    	}
    	else {
    		return null;
    	}
    }
    
    /**
     * Zero required NICs always passes.
     */
    private boolean validateNicResource(int requiredNumberOfNics) {
    	if (getAvailableNics().size() >= requiredNumberOfNics)
    		return true;
    	else
    	    return false;
    }
    public boolean isUpgrade() {
    	return new TemplateInstallWorkflowLocator().isTemplateInstalled();
    }
}
