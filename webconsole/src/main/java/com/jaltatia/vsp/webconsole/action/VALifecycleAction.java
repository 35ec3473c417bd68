/*
 * Lets a user start, stop and reboot libvirt domains and shut down the host server, as a
 * session-scoped Seam component. Each lifecycle method looks up the domain by name in the
 * DomainDataset from DataManager and reads its libvirt state. It then publishes that domain
 * through the outjected domain field and a one-element domainsDetail data model, and acts only in
 * the states its switch allows. Reboots run later on a DomainRebootThread whose type string
 * selects one of three paths: "dom0" for ID 0, "udom" for the console domain named by AppRuntime,
 * and "domain" for all others. Server shutdown and a successful dom0 reboot both end by
 * suppressing pending HA commands.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.bean.DomainInfoBean;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.system.DomainTransition;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.TemplateEnvInteractorFactory;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.DomainDataset;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.faces.FacesMessages;
import org.libvirt.DomainInfo;
import org.libvirt.LibvirtException;

/**
 * Seam serializes concurrent requests to this session-scoped instance, so the shared domain and
 * domainsDetail fields are not written by two requests at once; with a Long.MAX_VALUE timeout a
 * waiting request effectively never gives up.
 */
@Synchronized(timeout=Long.MAX_VALUE)
@Scope(ScopeType.SESSION)
@Name("lifecycleAction")
public class VALifecycleAction extends VABaseAction implements MessageConstants {

    private static final long serialVersionUID = -7759838531085452209L;
    
    private static Logger logger = LoggerHelper.getLogger(VALifecycleAction.class);

    @In
    FacesMessages facesMessages;
    
    /**
     * Outjected after each call so views can read the domain that was last acted on; start, stop
     * and reboot set it before deciding whether to act.
     */
    @Out
    private DomainBean domain;

    /**
     * Exposed to JSF as a DataModel; each lifecycle method replaces it with a new list holding
     * only the domain just looked up.
     */
    @DataModel
    private List<DomainBean> domainsDetail;


	/*-------------------------------------------------------------------
	 * Public Methods
	 *-------------------------------------------------------------------*/

    /**
     * Starts a domain
     * 
     * @param domainInput
     *            input domain info
     */
    public void start(DomainBean domainInput) {
        if (logger.isInfoEnabled()) {
            logger.info("Enter VALifecycleAction:start");
        }

        // Null input or a null name only logs and returns, so the caller gets no error message for
        // these cases.
        if (domainInput == null) {
            logger.info("domain input is null. cannot start it.");
            return;
        }

        String domainName = domainInput.getName();

        if (domainName == null) {
            logger.info("domainName is null. cannot start it.");
            return;
        }
        
        logger.info("starting domain: " + domainName);

        try {
            // The input bean supplies only the name; state is read from the bean the dataset
            // returns, not from the possibly stale input.
            DomainDataset dataset = DataManager.getInstance().getDomainDataset();
            DomainBean domainWrapper = dataset.getDomain(domainName);
            if (domainWrapper == null) {
                logger.info("The domain doesn't exist. cannot start it.");
                return;
            }
            DomainInfoBean info = domainWrapper.getInfo();
            DomainInfo.DomainState state = info.getState();
            // Set before the switch so the page shows the domain even when its state prevents a
            // start.
            domain = domainWrapper;
            domainsDetail = new ArrayList<DomainBean>();
            domainsDetail.add(domainWrapper);

            // Only VIR_DOMAIN_SHUTOFF leads to a start; every other listed state just logs, and a
            // state not listed, such as PAUSED, falls to the default branch.
            switch (state) {
                case VIR_DOMAIN_NOSTATE:
                    logger.info("The domain is in unknown state: domainName " + domainName);
                    break;
                case VIR_DOMAIN_RUNNING:
                    logger.info("The domain is already running: domainName " + domainName);
                    break;
                case VIR_DOMAIN_BLOCKED:
                    logger.info("The domain is already running: domainName " + domainName);
                    break;
                case VIR_DOMAIN_SHUTDOWN:
                    logger.info("The domain is shutting down now... - cannot start: domainName " + domainName);
                    break;
                case VIR_DOMAIN_CRASHED:
                    logger.info("The domain is crashed - can not start: domainName " + domainName);
                    break;
                case VIR_DOMAIN_SHUTOFF:
                    logger.info("The domain is starting:  domainName " + domainName);                     
                    // Recorded in the audit log as asynchronous, so the domain may not be running
                    // yet when this method returns.
                    dataset.start(domainWrapper);                     
                    addAuditLog("The domain started (asyn): domainName " + domainName);
                    // Attaching the environment file is best effort: any failure is logged as a
                    // warning and the start already requested is left in place.
                    try {                               
                        TemplateEnvInteractorFactory.createTemplateEnvInteractor()
                                .blockAttachEnvToGuest(domainName, true);                
                    } catch (Exception e) {
                        logger.warn("Unable to attach Environment file to the domain " + 
                                domain + ", perhaps there is no environment file -" +
                                e.getMessage());
                    }                          
                    break;
                default:
                    logger.info("It should not reach here - a nonexistent state");
            }
        } catch (LibvirtException e) {
            // The user-facing error names the domain by its name, passed as the {0} argument of
            // the "error.on.start" message.
            Object[] msgArguments = { domainInput.getName() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR, facesMessages,
                    "error.on.start", "An error occurred staring domain with name {0}",
                    msgArguments, e);
            logger.error(e.getMessage(), e);
        } finally {
            if (logger.isInfoEnabled()) {
                logger.info("Leave VALifecycleAction:start");
            }
        }
    }

    /**
     * stops the domain.
     * 
     * @param domainInput
     *            input domain info
     */
    public void stop(DomainBean domainInput) {
        if (logger.isFineEnabled()) {
            logger.fine("Enter VALifecycleAction:stop");
        }

        if (domainInput == null) {
            logger.info("domain input is null. cannot stop it.");
            return;
        }
        String domainName = domainInput.getName();

        if (domainName == null) {
            logger.info("domainName is null. cannot stop it.");
            return;
        }
        logger.info("stopping domain: " + domainName);
        try {
            DomainDataset dataset = DataManager.getInstance().getDomainDataset();

            DomainBean domainWrapper = dataset.getDomain(domainName);
            if (domainWrapper == null) {
                logger.info("The domain doesn't exist. cannot stop it.");
                return;
            }
            DomainInfoBean info = domainWrapper.getInfo();
            DomainInfo.DomainState state = info.getState();

            logger.fine("Getting state again: " + state);

            domain = domainWrapper;
            domainsDetail = new ArrayList<DomainBean>();
            domainsDetail.add(domainWrapper);

            // RUNNING, BLOCKED and PAUSED all lead to a shutdown request; SHUTOFF and SHUTDOWN are
            // treated as already stopping or stopped.
            switch (state) {
                case VIR_DOMAIN_NOSTATE:
                    logger.info("The domain is in unknown state - can not shutdown: domainName " + domainName);
                    break;
                case VIR_DOMAIN_RUNNING:
                case VIR_DOMAIN_BLOCKED:
                case VIR_DOMAIN_PAUSED:
                    logger.info("The domain is shutting down now: domainName " + domainName);
                    dataset.shutdown(domainWrapper);
                    addAuditLog("The domain has been shut down (async): domainName " + domainName);
                    logger.info("Setting transition target in : " + domainName + "-" + domainWrapper.hashCode() + " to transitionStop: " + DomainTransition.TransitionTo.TRANSITION_STOP);
                    break;
                case VIR_DOMAIN_SHUTDOWN:
                    logger.info("The domain is already shutting down: domainName " + domainName);
                    break;
                case VIR_DOMAIN_CRASHED:
                    logger.info("The domain is crashed - can not shutdown: domainName " + domainName);
                    break;
                case VIR_DOMAIN_SHUTOFF:
                    logger.info("The domain is down: domainName " + domainName);
                    break;
                default:
                    logger.info("It should not reach here - a nonexistent state");
            }
            
        } catch (LibvirtException e) {
            logger.error(e.getMessage(), e);
            // Unlike start, the stop error message identifies the domain by its ID rather than its
            // name.
            Object[] msgArguments = { domainInput.getID() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR, facesMessages,
                    "error.on.stop", "An error occurred stopping domain with id {0}",
                    msgArguments, e);
        } finally {
            if (logger.isFineEnabled()) {
                logger.fine("Leave VALifecycleAction:stop");
            }
        }
    }

    /**
     * reboots the domain. Exceptions during the reboot are caught
     * internally and logged.
     * 
     * @param domainInput
     *            input domain info
     * @return <code>String</code> with a success or failure code.
     */
    public String reboot(DomainBean domainInput) {
    	// The request is audit-logged before any validation, so failed or refused reboots are
    	// recorded too.
    	addAuditLog("Requested reboot of domain " +domainInput.getName());
		// Result codes returned to the page: "0" dom0 reboot scheduled, "1" console domain reboot
		// scheduled, "2" guest domain path finished, "3" failure.
		final String rebootDom0 = "0";
		final String rebootUdom = "1";
		final String rebootGuestDomain = "2";
		final String rebootFailure = "3";
		
        if (logger.isFineEnabled()) {
            logger.fine("Enter VALifecycleAction:reboot");
        }

        if (domainInput == null) {
            logger.info("domain input is null. cannot reboot it.");
            return rebootFailure;
        }

        String domainName = domainInput.getName();
        if (domainName == null) {
            logger.info("domainName is null. cannot reboot it.");
            return rebootFailure;
        }

        logger.info("rebooting domain: " + domainName);
        try {
            DomainDataset dataset = DataManager.getInstance().getDomainDataset();
            DomainBean domainWrapper = dataset.getDomain(domainName);
            
            if (domainWrapper == null) {
                logger.info("The domain doesn't exist. cannot reboot it.");
                return rebootFailure;
            }

            DomainInfoBean info = domainWrapper.getInfo();
            DomainInfo.DomainState state = info.getState();
            
            domain = domainWrapper;
            domainsDetail = new ArrayList<DomainBean>();
            domainsDetail.add(domainWrapper);
            
            // ID 0 is checked before the state switch, so a dom0 reboot is scheduled whatever its
            // state; that thread gets no dataset or wrapper because rebootDom0 reboots over ssh
            // instead.
            if (domainInput.getID() == 0){
            	DomainRebootThread domainReboot = new DomainRebootThread(domain.getName(), "dom0");
            	domainReboot.start();
            	return rebootDom0;
            }

            switch (state) {
                case VIR_DOMAIN_NOSTATE:
                    logger.info("The domain is in unknown state -can not reboot: domainName " + domainName);
                    break;
                case VIR_DOMAIN_RUNNING:
                case VIR_DOMAIN_BLOCKED:
                	// The console domain is matched case-insensitively against AppRuntime's name;
                	// this branch returns "1" at once and writes no completion audit entry.
                	if (domainName.equalsIgnoreCase(AppRuntime.getInstance().getDomUName())){
                	    
                	    DomainRebootThread udomReboot = new DomainRebootThread(domain.getName(), "udom");
                        udomReboot.setDataset(dataset);
                        udomReboot.setDomainWrapper(domainWrapper);
                        udomReboot.start();
                        return rebootUdom;
                	}
                        
                	else {
                	    // Any other running or blocked guest is rebooted on a background thread
                	    // that later polls until it runs again.
                	    DomainRebootThread domainReboot = new DomainRebootThread(domain.getName(), "domain");
                	    domainReboot.setDataset(dataset);
                	    domainReboot.setDomainWrapper(domainWrapper);
                        domainReboot.start();
                            
                       addAuditLog("The domain has been rebooted (async):  domainName " + domainName);                        
                    }             
                	break;
                case VIR_DOMAIN_SHUTDOWN:
                    logger.info("The domain is shutting down now... - cannot reboot: domainName " + domainName);
                    break;
                case VIR_DOMAIN_CRASHED:
                    logger.info("The domain is crashed - can not reboot: domainName " + domainName);
                    break;
                case VIR_DOMAIN_SHUTOFF:
                    logger.info("The domain is down - can not reboot: domainName " + domainName);
                    break;
                default:
                    logger.info("It should not reach here - a nonexistent state");
            }            
          
            if (logger.isFineEnabled()) {
                logger.fine("Leave VALifecycleAction:reboot");
            }
            // Reached for every state that did not return earlier, so "2" is also returned for
            // SHUTOFF, CRASHED and similar states in which nothing was scheduled.
            return rebootGuestDomain;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            Object[] msgArguments = { domainInput.getID() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR, facesMessages,
                    "error.on.reboot", "An error occurred during reboot of domain with id {0}",
                    msgArguments, e);
            if (logger.isFineEnabled()) {
                logger.fine("Leave VALifecycleAction:reboot");
            }
            return rebootFailure;
        }
    }
    
    /**
    * Triggers a dom0 shutdown on the server.
    * Exceptions are caught internally and logged.
    *
    * @param domainInput domain bean from which the requesting jsp page obtains attributes
    * @return <code>String</code> with a success or failure code.
    *
    */
   public String shutdownServer(DomainBean domainInput){	   
	   
	   logger.info("shutdownServer called");

	   addAuditLog("Requested shutdown of domain " +domainInput.getName());

	   try {	            
		   DomainDataset dataset = DataManager.getInstance().getDomainDataset();

		   String domainName = domainInput.getName();
		   
		   // The domain must exist in the dataset; otherwise the method returns
		   // "shutdownServerError" and runs no shutdown command.
		   DomainBean domainWrapper = dataset.getDomain(domainName);

		   if (domainWrapper == null) {
			   logger.info("The domain doesn't exist. cannot reboot it.");
			   return "shutdownServerError";
		   }

		   DomainInfoBean info = domainWrapper.getInfo();
		   // The state is read but its value is not used, so the server shutdown proceeds in any
		   // domain state.
		   info.getState();

		   domain = domainWrapper;

            // The ssh command runs on its own thread, so this request returns without waiting for
            // the host to go down.
            Thread shutdownThread = new Thread() {
               public void run() {
                  String cmd = "shutdown -h now"; 
                  logger.info("Running shutdown command in dom0: " + cmd); 
                  Dom0CommandExecutor c = Dom0CommandExecutorFactory.createDom0CommandExecutor();
                  c.runSshCommand(cmd);                       
                }
              };
              // The thread is only started here; HA suppression below runs right away, without
              // waiting for the shutdown command to finish.
              shutdownThread.start();
	     
              //Shut down HA functionality.
              suppressHaCommands();
              
	     // "shutdownServerOk" means only that the shutdown thread was launched; the command's
	     // outcome is never checked.
	     return "shutdownServerOk";

        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR, facesMessages,
                    "error.on.server.shutdown", "An error occurred during shutdown of server",
                    null, e);

            return "shutdownServerError";
        }
    }



	/*-------------------------------------------------------------------
	 * Accessor Methods
	 *-------------------------------------------------------------------*/

    public DomainBean getDomain() {
        return domain;
    }

    public void setDomain(DomainBean domain) {
        this.domain = domain;
    }

    public List<DomainBean> getDomainsDetail() {
        return domainsDetail;
    }

    public void setDomainsDetail(List<DomainBean> domainsDetail) {
        this.domainsDetail = domainsDetail;
    }

    /*-------------------------------------------------------------------
	 * Inner classes
	 *-------------------------------------------------------------------*/

    /*
     * This thread is used for rebooting a domain after a delay of 4 seconds.
    */
    class DomainRebootThread extends Thread {
    	
        /**
         * Set by the constructor; the names "dom0" and "udom" select special reboot paths in run,
         * and any other value takes rebootDomain.
         */
        String domainName = "";
        String domainType = "";
        
        /**
         * Set only through the setters; they stay null for the dom0 path, and rebootUdom and
         * rebootDomain do nothing while either is null.
         */
        DomainDataset dataset;
        DomainBean domainWrapper;
        
        public DomainRebootThread(String pDomainName, String pDomainType) {
        	domainName = pDomainName;
        	domainType = pDomainType;
    	}

        public void run() {        	
        	try {
            // Waits 4 seconds before rebooting; if the sleep is interrupted, the trace is printed
            // and the reboot goes ahead at once.
            Thread.sleep(4000);
        	} catch (InterruptedException e) {
            e.printStackTrace();
        	}
        	
        	// The string comparison decides the path: for example "udom" leads to rebootUdom,
        	// while "domain" or any unknown text leads to rebootDomain.
        	if (domainType.equals("dom0"))
        		rebootDom0();
        	else if (domainType.equals("udom"))
        	    rebootUdom();
        	else
        	    rebootDomain();  
        }

		public void rebootDom0() {

            String url = AppRuntime.getInstance().getServerConfig().getServerUrl();            
            String[] cmds = {"/bin/sh", "-c", "ssh " + 
                       url.substring(url.lastIndexOf("/")+1, url.length()) +
                       " reboot"};
            
            // Runs the command in the local process environment and waits for its exit value and
            // error output.
            CommandExecutor exec = new CommandExecutor();            
            CommandExecutorOutput output = exec.execute(cmds);            
            
            // Logged before the exit value is checked, so this line also appears when the reboot
            // command failed.
            logger.info("Domain 0 has been rebooted (async):  domainName " + domainName);
            
            // A non-zero exit is only logged. The exception is thrown and caught locally, so the
            // caller never sees it, and HA is not suppressed.
            if (output.getExitValue() != 0) {
                logger.warn("Failed to reboot Dom0 ");
                try {
                    throw new Exception(output.getExitValue() + " - " + output.getError());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    return;
                }                
            }
            
            //Shut down HA functionality.
            suppressHaCommands();              
        }
		
		public void rebootUdom() {
			
			// A single reboot request is sent with no follow-up check, unlike rebootDomain, which
			// waits and retries.
			if (dataset != null && domainWrapper != null)
			{
				try {
					
					// Errors are reported through facesMessages and the logger; nothing is
					// returned to the request that started the thread.
					dataset.reboot(domainWrapper);
					logger.info("The console domain " + domainName + " has been rebooted (async)");
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
		            MessageDisplayUtil.displayMessageRichFacesSummary(
		                    FacesMessage.SEVERITY_ERROR, facesMessages,
		                    "error.on.reboot", "An error occurred during the reboot of the console domain",
		                    null, e);
				}
			}    	
		}
		
    
        public void rebootDomain()
        {
            if (dataset != null && domainWrapper != null)
            {
                  try {

                  dataset.reboot(domainWrapper);
                  logger.info("The template domain " + domainName + " has been rebooted (async)");
                  
                  // Polls at most 300 / 10 = 30 times, 10 seconds apart, so a domain is given
                  // about 300 seconds to come back.
                  boolean rebooted = false;
                  final int REBOOT_WAIT_TIME = 300; // in seconds
                  final int REBOOT_CHECK_INTERNAL = 10; // in seconds
                  
                  for( int i = 0; i < REBOOT_WAIT_TIME/REBOOT_CHECK_INTERNAL; i++ )
                  {
                      Thread.sleep(REBOOT_CHECK_INTERNAL*1000);
                      
                      // Fetches a fresh bean by name on each poll instead of reading state from
                      // the wrapper held by this thread.
                      DomainBean domainBean = dataset.getDomain(domainWrapper.getName());
                      // The first poll that finds the domain present and running ends the wait
                      // early; a domain missing from the dataset counts as not yet running.
                      if( domainBean != null && domainBean.isDomainRunning() )
                      {
                          rebooted = true;
                          break;
                      }
                  }
                  
                  // After the timeout it falls back to a forced destroy followed by a start on the
                  // same wrapper.
                  if( ! rebooted ) 
                  {
                      logger.error("The template domain " + domainName + " has not rebooted successfully in " 
                              + REBOOT_WAIT_TIME + " seconds, now try to destroy and start it.");
                      
                      dataset.destroy(domainWrapper);
                      dataset.start(domainWrapper);
                  }
                  else
                  {
                      logger.info("The template domain " + domainName + " has been rebooted successfully");
                  }
                  
              } catch (Exception e) {
                  // Any failure in the reboot, the polling or the fallback is logged and shown as
                  // an "error.on.reboot" summary.
                  logger.error(e.getMessage(), e);
                  MessageDisplayUtil.displayMessageRichFacesSummary(
                          FacesMessage.SEVERITY_ERROR, facesMessages,
                          "error.on.reboot", "An error occurred during the reboot of the console domain",
                          null, e);
              }
          }       
      }

		/**
		 * Must be called before start() for the "udom" and "domain" paths; otherwise those reboot
		 * methods do nothing.
		 */
		public void setDataset(DomainDataset dataset) {
			this.dataset = dataset;
		}

		/**
		 * Like setDataset, it must be set before the thread starts, or the null check in the
		 * reboot methods skips the reboot.
		 */
		public void setDomainWrapper(DomainBean domainWrapper) {
			this.domainWrapper = domainWrapper;
		}    	
    }
    

    /**
     * Suppress pending HA commands
     */
   private void suppressHaCommands() {
      // Reached from shutdownServer and from a dom0 reboot whose command exited with 0, so pending
      // HA commands are suppressed when the host is going down.
      HaCommandExecutor haExecutor = HaCommandExecutorFactory.getCommandExecutor();
      haExecutor.suppressExecution();
   }   
}
