/*
 * Guards the web console while a template install or a platform upgrade runs and picks the page a
 * user lands on. beforeActionListener, a JSF phase hook, rejects form POSTs other than a short
 * list of polling, progress and commit forms. isDisableMenu and isCompHeaderRendered turn UI parts
 * off from the same workflow state. getFirstPage ranks licence, workflow state, a failed network
 * save and three static failure flags to choose a start page, and redirectUserIfLoggedIn sends
 * logged-in users there. The template-install workflow is looked up through its locator on each
 * call, while puWorkflow and vspNetworkAction are injected by Seam. The static flags are shared by
 * every instance and are only read here.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.security.identity.PamIdentity;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.workflow.PlatformUpgradeWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflowLocator;

import java.io.IOException;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.security.Identity;

/**
 * This class is a action bean class used in backing main web page
 */

@Name("webconsoleAction")
public class WebconsoleAction {
	// Local logger instance
    private static Logger logger = LoggerHelper.getLogger(WebconsoleAction.class);
    
	/**
	 * Injected under the name puWorkflow and created on demand; the one-argument constructor sets
	 * it directly instead.
	 */
	@In(required = false, create = true, value = "puWorkflow")
	public PlatformUpgradeWorkflow puWorkflow;
	
	// Seam wired VspNetworkAction pbean
	@In(required = false, create = true, value = "vspNetworkAction")
	public VspNetworkAction vspNetworkAction;
	
    /**
     * Indication of the last restore failure
     */
    public static boolean lastRestoreFailed = false;
    /**
     * Indication of the last backup failure
     */
    public static boolean lastBackupFailed = false;
    /**
     * Indication of the last NTP daemon failure
     */
	public static boolean lastNTPDStartFailed = false;
	
	
    
    public WebconsoleAction(PlatformUpgradeWorkflow puWorkflow){
    	this.puWorkflow = puWorkflow;
    }
    
    public WebconsoleAction(){
    }
    	
    // Blocks POST requests from forms not allowed while a template install or platform upgrade is running
    public void beforeActionListener(PhaseEvent event) 
    		throws InstallationInProgressException,PlatformUpgradeInProgressException{
    	// Looked up again on every phase event rather than cached, so each request sees the
    	// current install state.
    	TemplateInstallWorkflow workflow = new TemplateInstallWorkflowLocator().getWorkflow();
    	
   		// A running template install takes precedence; the platform-upgrade check in the else
   		// branch is then never reached.
   		if(workflow.isWorkflowInProgress()){ 
   			FacesContext context = event.getFacesContext();
       		HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getRequest();
       		
       		// Throws only for a POST in the APPLY_REQUEST_VALUES phase that carries none of the
       		// listed parameters. If even one of these form names is present, the request goes
       		// through. GET requests and other phases are never blocked.
       		if("POST".equalsIgnoreCase (request.getMethod()) && 
           		request.getParameter("pollForm") == null &&
           		request.getParameter("pollHaForm") == null &&
           		request.getParameter("userLoggedInPollerForm") == null &&
           		request.getParameter("header_temp_prog_info") == null &&
           		request.getParameter("installation") == null &&
           		request.getParameter("cancelForm") == null &&
           		request.getParameter("installProgress") == null &&
           		request.getParameter("toggleProgressRefresh") == null &&
           		event.getPhaseId() == PhaseId.APPLY_REQUEST_VALUES)
               {
           			logger.error("User attempted to access functionality not allowed during Template Install");
           			throw new InstallationInProgressException();
               }
   			}
   		else if (puWorkflow.isWorkflowInProgress()){
   	   			try{
   		   			// Once the upgrade reports isCondition true, no POST is blocked, even though
   		   			// the upgrade is still in progress.
   		   			if(!puWorkflow.isCondition()){
   		   				FacesContext context = event.getFacesContext();
	   		       		HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getRequest();
	   		       		// The same filter with its own allowed forms for the upgrade: status, logs
	   		       		// and cancel, and commit or rollback messages.
	   		       		if("POST".equalsIgnoreCase (request.getMethod()) && 
	   		           		request.getParameter("pollForm") == null &&
	   		           		request.getParameter("pollHaForm") == null &&
	   		           		request.getParameter("userLoggedInPollerForm") == null &&
	   		           		request.getParameter("header_temp_prog_info") == null &&
	   		           		request.getParameter("statusform") == null &&
	   		           		request.getParameter("pu_logs_and_cancel") == null &&
			           		request.getParameter("commitRollbackMessagesId") == null &&
			           		request.getParameter("platformUpgradeCommit") == null &&
	   				         event.getPhaseId() == PhaseId.APPLY_REQUEST_VALUES)
	   		               {
	   		           			logger.error("User attempted to access functionality not allowed during Platform Upgrade");
	   		           			throw new PlatformUpgradeInProgressException();
	   		               }
   		   			}
   	   			}catch (PlatformUpgradeInProgressException e){
   	   				throw e;
   	   			}catch (Exception e){
   	   				// Any other failure while querying the workflow is only logged, and the
   	   				// request is allowed to proceed.
   	   				logger.error("Error occured when trying to get isCondition value on PlatformUpgrade workflow: " + e.toString(), e);
   	   			}
   	   		}
    }
    
    
    
    /**
     * Helper method which will redirect a user to the first page if he is currently logged in. This should be
     * called on all seperate login pages.
     * 
     * @param event
     */
    public void redirectUserIfLoggedIn(PhaseEvent event){
    	Identity id = org.jboss.seam.security.Identity.instance();
    	
    	if(id != null && id.isLoggedIn())
    	{
    		FacesContext context = event.getFacesContext();
    		HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getRequest();
    		HttpServletResponse response = (HttpServletResponse)context.getExternalContext().getResponse();
    		
	    	// only redirect GET requests in the render response phase
	    	if("GET".equalsIgnoreCase(request.getMethod()) &&  
	    				event.getPhaseId() == PhaseId.RENDER_RESPONSE )
	    	{
	    		try {
	    			// the first page is prefixed with /webconsole
		    		logger.info("User already logged in. Redirecting him to first page." );
		    		// The login check above makes getFirstPage return a real path, for example
		    		// "/webconsole/vmmanager/va-list.action".
		    		response.sendRedirect("/webconsole" + getFirstPage()); 
				} catch (IOException e) {
					// The error is logged and not rethrown, so the current page renders as normal.
					logger.error("Error while redirecting logged in user to Va list page:" + e.getMessage());
					e.printStackTrace();
				}
	
	    	}
    	}
    }
    
    /**
     * Returns "" when nobody is logged in. Without a platform licence the user goes to the licence
     * page. With one, the first true check wins, in this order: template install, upgrade
     * condition, rollback, upgrade in progress, failed network save, backup, restore, NTP,
     * otherwise the VA list. Example: with no workflows running and both backup and restore
     * failed, the result is the schedule-backup page.
     */
    public String getFirstPage()
    {
    	String firstPage = "";
    	
		// The cast throws ClassCastException if the current identity is not a PamIdentity.
		PamIdentity id = (PamIdentity)org.jboss.seam.security.Identity.instance();
    	if(id != null && id.isLoggedIn())
    	{   
    		TemplateInstallWorkflow templateInstallworkflow = new TemplateInstallWorkflowLocator().getWorkflow();
    		
    		// check if licensed, if not go to license page
    		if ( id.getLicensePageManager().platformLicenseExist())
    		{
    			// if workflow in progress go to complete page
    			if ( templateInstallworkflow.isWorkflowInProgress())
    				firstPage = "/sysmaint/vsptemplatecomplete.action";
    			else if(puWorkflow.isCondition()){
    				firstPage = "/sysmaint/platformupgrade/vsp-upgrade-user-commit.action";
    			}
    			else if(puWorkflow.isRollback()){
    				firstPage = "/sysmaint/platformupgrade/vsp-upgrade-rollback-notification.action";
    			}
    			else if ( puWorkflow.isWorkflowInProgress())
    			{
    				firstPage = "/common/workflow-display-status.action";
    			} 
    			else if (vspNetworkAction.isLastSaveFailed()) {
                   // This is the same path that VspNetworkAction.load returns.
                   firstPage = "/sysmaint/vspnetwork.action";
                }
                else if (isLastBackupFailed()) {
                    firstPage = "/sysmaint/backup-restore/schedule-backup.action";
                }
                else if (isLastRestoreFailed()) {
                    firstPage = "/sysmaint/backup-restore/restore-archive.action";
                }
                else if (isLastNTPDStartFailed()) {
                    firstPage = "/sysmaint/dateandtime.action";
                }
                else 
    			{
    				firstPage = "/vmmanager/va-list.action";
    			}
    		}
    		else
    		{
    			firstPage = "/vmmanager/platform-license.action";
    		}
     	}
    	
    	return firstPage;
    }
    
    
    /**
     * is a disable menu for the system
     * 
     * @return true if the menu is to be disabled
     * @throws Exception
     */
    public boolean isDisableMenu() throws Exception {
    	// Despite the throws clause, any exception raised inside is caught, logged, and yields
    	// false, so the menu stays enabled.
    	try{
    		TemplateInstallWorkflow workflow = new TemplateInstallWorkflowLocator().getWorkflow();
        	// True during a template install, or during an upgrade not yet at its condition state.
        	// Example: upgrade running and isCondition true gives false.
        	boolean c1 = workflow.isWorkflowInProgress() || (puWorkflow.isWorkflowInProgress() && !puWorkflow.isCondition());
        	boolean c2 = puWorkflow.isWorkflowCancelling();
        	boolean c3 = puWorkflow.isWorkflowInRollback();
        	logger.fine("c1: "+c1);
        	logger.fine("c2: "+c2);
        	logger.fine("c3: "+c3);
        	// A cancelling or rolling-back upgrade also disables the menu, even if c1 is false.
        	if(c1 || c2 || c3){
        		return true;
        	}
    	}catch (Exception e){
    		logger.error("isDisableMenu; Error occured when trying to get isCondition on PlatformUpgrade workflow: " + e.toString(), e);
    	}
        return false;
    }
    
    /**
     * True only while an upgrade is running and has reached its condition state.
     */
    private boolean isPlatformUpgradeInProgressButRecovered() throws Exception {
        if (puWorkflow.isWorkflowInProgress() && puWorkflow.isCondition()) {
            return true;
        }

        return false;
    }
    
    //Need to check whether AJAX components needs to be there on the page or not 
    public boolean isCompHeaderRendered() {
    	// Uses the same test as c1 in isDisableMenu, so a cancelling or rolling-back upgrade alone
    	// does not hide the header; an exception also gives false.
    	try{
    		TemplateInstallWorkflow workflow = new TemplateInstallWorkflowLocator().getWorkflow();
    		//No PU in progress and no Template installation
    		if( workflow.isWorkflowInProgress() 
    			|| (puWorkflow.isWorkflowInProgress() && !puWorkflow.isCondition()) )
    		{
    			return false;
    		}
    		
    		return true;
    	}catch (Exception e){
    		logger.error("isCompHeaderRendered: Error occured when trying to get isCondition on PlatformUpgrade workflow: " + e.toString(), e);
    	}
        return false;
    }

    /**
     * These instance getters expose the static flags as bean properties for page expressions.
     */
    public boolean isLastRestoreFailed() {
        return lastRestoreFailed;
    }
    

    public boolean isLastBackupFailed() {
        return lastBackupFailed;
    }

    public boolean isLastNTPDStartFailed() {
        return lastNTPDStartFailed;
    }
}
