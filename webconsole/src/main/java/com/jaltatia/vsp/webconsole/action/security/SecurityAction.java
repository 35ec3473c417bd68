/*
 * Session-scoped Seam component behind the security configuration page; `@Synchronized` serializes
 * concurrent requests on the same session instance. `load` fills `securityConfiguration` through a
 * SecurityManager and keeps a deep copy, and `getSecurityConfiguration` triggers it lazily. `save`
 * validates the grub password (verifying the root password via PasswordUtils) and the login
 * banner. It then fills in default hosts deny and allow entries, persists through the shared
 * manager and propagates to the HA standby. On the first JITC enable it also enables auditing,
 * starts the audit service on the secondary and reboots Dom0 from a background thread. All user
 * feedback goes through `facesMessages`.
 */
package com.jaltatia.vsp.webconsole.action.security;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.action.VABaseAction;
import com.jaltatia.vsp.webconsole.action.security.loginBanner.LoginBannerReader;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.logging.MsgCodes;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.ObjectCloner;

import javax.faces.application.FacesMessage;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.faces.FacesMessages;

/**
 * Security configuration UI action class.
 * 
 */

@Synchronized(timeout = Long.MAX_VALUE)
@Scope(ScopeType.SESSION)
@Name(value = "securityAction")
public class SecurityAction extends VABaseAction implements MessageConstants {
	private static final long serialVersionUID = 1L;
	/**
	 * Marker looked up by substring in the deny lists; its presence is what makes amendHostsAllow
	 * add allow defaults.
	 */
	protected static final String ALL_ALL = "ALL:ALL";
	private static Logger logger = LoggerHelper.getLogger(SecurityAction.class);
	/**
	 * Form model bound to the page; most methods dereference it, so it must be loaded before save
	 * or the banner methods run.
	 */
	private SecurityConfiguration securityConfiguration;		
	/**
	 * Deep copy taken at load time.
	 */
	private SecurityConfiguration oldSecurityConfiguration;
	/**
	 * Shared by save and RebootThread, which runs after the request has finished.
	 */
	private SecurityManager manager = new SecurityManager();
	@In
	FacesMessages facesMessages; 

	/**
	 * Optional and created on demand; handed to SecurityManager in load and queried in
	 * deleteLoginBanner.
	 */
	@In(required=false, create=true, value="loginBanner")
	public LoginBannerReader loginBannerReader;
	
	public SecurityAction()
	{
		// The page counts as not loaded until load completes successfully.
		setPageLoaded(false);
	}
	
    /**
     * Returns "same" to stay on the page, or "reboot" on the first JITC enable. Any Throwable
     * escaping validation, amendment or persistence leaves the result at "same" and shows a
     * generic error. HA and secondary-node failures are only reported and do not stop the save.
     */
    public String save()
    {
        logger.info("save()-> entered");
        logger.info("securityConfuration = " + securityConfiguration );
        String result = "same";
        final String REBOOT = "reboot";
        try
        {
        	// The banner is validated only after the grub check passes, so a grub error hides any
        	// banner errors.
        	if ( ! validateGrubPassword() )
        		return result;
        	if ( ! validateLoginBanner() )
        		return result;
					
			// Deny lists must be amended first: amendHostsAllow keys off ALL:ALL in the deny
			// lists, so with JITC enabled the allow defaults get added in this same save.
			amendHostsDeny();
			amendHostsAllow();
	
			manager.save(securityConfiguration);
			// hasEnabled false with enabled true marks the first enable. The same test is repeated
			// below, and hasEnabled is only set true there, so both blocks run in one call.
			if(!securityConfiguration.hasEnabled && securityConfiguration.enabled){
				manager.enableCdomJitc();
				manager.setJitcFlag();
			}
			//notify the standby
			try{
				// A ClusteringException is shown as an error, but the save continues and the
				// success message still appears.
				notifyHA();
			} catch (ClusteringException e){
	            logger.error("An error occured while trying to synchronise Ha settings.  Unable to propagate security settings to the standby node:"+e.toString(), e);
	            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "security_configuration_could_not_be_propagated_with_ha",
	                    "Unable to propagate security settings to the standby node", null, null);
			} 	
				
			// Failing to remove the debugging tool on the secondary is only a warning and does not
			// affect the result.
			if(securityConfiguration.isDisableDebugging()) {
				try{
					manager.removeDebuggingToolOnSecondary(securityConfiguration);
				} catch (Throwable t) {
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_WARN, facesMessages, "security_failed_to_remove_debugging_tool_on_secondary",
		                    "Failed to remove debugging tool on secondary node", null, null);
		            logger.error(new EventMsg(MsgCodes.A_UNABLE_TO_REMOVE_DEBUGGING_TOOL_ON_SECONDARY));
				}
			}
			// reboot DOM0 if this is the first time enabled CDOM JITC (audit enable)
	        if(!securityConfiguration.hasEnabled && securityConfiguration.enabled){
	        	// Flipping the flag stops a later save on this session object from triggering
	        	// another reboot.
	        	securityConfiguration.hasEnabled = true;
	        	//start auditd on secondary if HA is enable
	        	try{
	        		manager.startAuditServiceOnSecondary();
	        	} catch (Throwable t){
	        		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "security_auditd_failed_to_start_on_secondary",
	                    "Failed to start auditd on secondary node", null, null);
	                logger.error(new EventMsg(MsgCodes.A_UNABLE_TO_START_AUDITD_ON_SECONDARY));
	        	}
	        	//do the reboot on primary
	        	RebootThread reboot = new RebootThread();
	        	reboot.start();
	        	result = REBOOT;
	        }
            // Reached only when nothing escaped the earlier steps.
            addAuditLog("Security configuration updated successfully");
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, "security_save_success",
                    "Security configuration saved successfully", null, null);
            logger.info("Security configuration saved successfully");
        }
        catch (Throwable t)
        {
            logger.error("Caught exception when saving security configuration", t);
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "security_save_failure",
                    "Security Configuration failed to save due to internal error. Check the log", null, null);
        }
        
        logger.info("returning result [" + result + "]");
        return result;
    }

    /**
     * Waits two seconds, then reboots through the outer manager. Errors can only be logged,
     * because the request that started it has already returned.
     */
    class RebootThread extends Thread {
    	@Override
    	public void run()
    	{
    		try 
    		{
                Thread.sleep(2000); // Sleep for 2 seconds
    			manager.rebootDom0();
    		} 
    		catch(ClusteringException ce)
    		{
    			logger.error("Caught exception when doing reboot",ce);
    		}
    		catch (Throwable t)
    		{
    		    logger.error("Caught exception when doing reboot",t);
    		}
    	}
    }
    


    /**
     * Blanks the banner fields in the form before checking whether a banner is configured, so the
     * form ends up blank either way. When none is configured, it returns without touching the
     * manager or the standby. This uses a fresh SecurityManager built without the reader.
     */
    public void deleteLoginBanner() {
        logger.info("deleteLoginBanner()");
        SecurityManager manager = new SecurityManager();

        securityConfiguration.setLoginBanner("");
        securityConfiguration.setLoginBannerHeader("");

        
        if (!getLoginBannerReader().isLoginBannerConfigured()) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
                    "security_login_banner_not_currently_configured", "Login Banner is not currently configured.", null, null);
            return;
        }

        manager.deleteLoginBanner();

        addAuditLog("Login Banner deleted successfully");
        MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
                "security_login_banner_deleted_successfully", "Login Banner deleted successfully.", null, null);
		logger.info("Login Banner deleted successfully.");
        //notify the standby
        try{
            // A propagation failure is reported after the deletion success message has already
            // been queued.
            notifyHA();
        } catch (ClusteringException e){
            logger.error("An error occured while trying to synchronise Ha settings.  Unable to propagate security settings to the standby node:"+e.toString(), e);
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "security_configuration_could_not_be_propagated_with_ha",
                    "Unable to propagate security settings to the standby node", null, null);
        }
        return;
    }

    /**
	 * When JITC is enabled, host deny section should have defaults added if not exist
	 * for example: cdom_hosts_deny and dom0_hosts_deny
	 */
    private void amendHostsDeny(){
    	// Runs only with JITC enabled and appends ALL:ALL on a new line after trimming, e.g.
    	// "sshd:host1  " becomes "sshd:host1\nALL:ALL". Any text containing ALL:ALL as a substring
    	// counts as present.
    	if (securityConfiguration.enabled) { // JITC enabled
            if (!StringUtils.contains(securityConfiguration.cdomHostsDeny, ALL_ALL)) {
                securityConfiguration.cdomHostsDeny = securityConfiguration.cdomHostsDeny.trim() +"\n"+ ALL_ALL;
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO,
						facesMessages, "security_cdom_block_all",
						"System added " + ALL_ALL
								+ " to Cdom hosts deny list to satisfy JITC requirement", null, null);
            }

            if (!StringUtils.contains(securityConfiguration.dom0HostsDeny, ALL_ALL)) {
                securityConfiguration.dom0HostsDeny = securityConfiguration.dom0HostsDeny.trim() +"\n"+ ALL_ALL;
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO,
            		   	facesMessages, "security_dom0_block_all",
                        "System added " + ALL_ALL
                                + " to Dom0 hosts deny list to satisfy JITC requirement", null, null);
            }
        }
    }
    
    /**
	 * When a hosts deny list contains ALL:ALL, the matching hosts.allow section should have defaults added if not exist:
	 * cdom_hosts_allow
	 * 	ALL:dom0.vsp
	 * 	ALL:192.11.13.* or sshd:192.11.13.*
	 * 	ALL:localhost
	 * dom0_hosts_allow
	 * 	ALL:cdom.vsp
	 * 	ALL:192.11.13.* or sshd:192.11.13.*
	 * 	slapd:ALL
	 */
	private void amendHostsAllow(){
			// Runs regardless of JITC, driven only by the Cdom deny list content. Each default is
			// appended only when no substring match exists.
			if (StringUtils.contains(securityConfiguration.cdomHostsDeny, ALL_ALL)) {
				if (!StringUtils.contains(securityConfiguration.cdomHostsAllow, "ALL:dom0.vsp")) {
					securityConfiguration.cdomHostsAllow = securityConfiguration.cdomHostsAllow.trim() +"\n"+ "ALL:dom0.vsp";
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO,
							facesMessages, "security_cdom_add_dom0",
                            "System added ALL:dom0.vsp to Cdom hosts allow list", null, null);
				}
				// Either the ALL: or the sshd: prefix for 192.11.13 satisfies this check, so an
				// existing sshd entry is not duplicated by an ALL entry.
				if (!StringUtils.contains(securityConfiguration.cdomHostsAllow, "ALL:192.11.13")
						&& !StringUtils.contains(securityConfiguration.cdomHostsAllow, "sshd:192.11.13")) {
					securityConfiguration.cdomHostsAllow = securityConfiguration.cdomHostsAllow.trim() +"\n"+ "ALL:192.11.13.*";
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO,
							facesMessages, "security_cdom_add_service_port",
                            "System added service port ALL:192.11.13.* to Cdom hosts allow list", null, null);
				}
				if (!StringUtils.contains(securityConfiguration.cdomHostsAllow, "ALL:localhost")) {
					securityConfiguration.cdomHostsAllow = securityConfiguration.cdomHostsAllow.trim() +"\n"+ "ALL:localhost";
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO,
							facesMessages, "security_cdom_add_localhost",
                            "System added ALL:localhost to Cdom hosts allow list", null, null);
				}
			}

			// Same pattern for Dom0, with cdom.vsp and slapd:ALL in place of dom0.vsp and
			// localhost.
			if (StringUtils.contains(securityConfiguration.dom0HostsDeny, ALL_ALL)) {
				if (!StringUtils.contains(securityConfiguration.dom0HostsAllow, "ALL:cdom.vsp")) {
					securityConfiguration.dom0HostsAllow = securityConfiguration.dom0HostsAllow.trim() +"\n"+ "ALL:cdom.vsp";
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO,
							facesMessages, "security_dom0_add_cdom",
                            "System added ALL:cdom.vsp to Dom0 hosts allow list", null, null);
				}
				if (!StringUtils.contains(securityConfiguration.dom0HostsAllow, "ALL:192.11.13")
						&& !StringUtils.contains(securityConfiguration.dom0HostsAllow, "sshd:192.11.13")) {
					securityConfiguration.dom0HostsAllow = securityConfiguration.dom0HostsAllow.trim() +"\n"+ "ALL:192.11.13.*";
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO,
							facesMessages, "security_dom0_add_service_port",
                            "System added service port ALL:192.11.13.* to Dom0 hosts allow list", null, null);
				}
				if (!StringUtils.contains(securityConfiguration.dom0HostsAllow, "slapd:ALL")) {
					securityConfiguration.dom0HostsAllow = securityConfiguration.dom0HostsAllow.trim() +"\n"+ "slapd:ALL";
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO,
							facesMessages, "security_dom0_add_slapd",
                            "System added slapd:ALL to Dom0 hosts allow list", null, null);
				}
			}
	}
	
	/**
	 * Checks only when either grub field is non-empty. The mismatch and root-password checks both
	 * run, so several errors can show at once.
	 */
	private boolean validateGrubPassword()
	{
		boolean ret = true;
		if ( StringUtils.isNotEmpty(securityConfiguration.grubPassword)
				|| StringUtils.isNotEmpty(securityConfiguration.grubPasswordConfirm))
		{
			if ( ! StringUtils.equals(securityConfiguration.grubPassword, securityConfiguration.grubPasswordConfirm))
			{
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "security_grub_password_not_match",
						"Grub passwords don't match", null, null);
				ret = false;
			}
			if ( StringUtils.isEmpty(securityConfiguration.rootPassword))
			{
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "security_root_password_not_entered",
						"Root password is not entered", null, null);
				logger.warn("validateGrubPassword()-> root password is empty");
				ret = false;
			}
			else
			{
				// Runs remote commands; an exception from them propagates to the catch in save
				// rather than returning false.
				boolean verify = new PasswordUtils().verifyDom0RootPassword(securityConfiguration.rootPassword);
				logger.info("validateGrubPassword()-> verify = " + verify);
				if (! verify)
				{
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "security_root_password_not_correct",
							"Root password is not correct", null, null);
					ret = false;
				}
			}
		}
		
		logger.info("validateGrubPassword()-> ret = " + ret);
		return ret;
	}
    /**
     * Verify login banner characteristics: header and banner configured together, header at most one line
     * of 80 characters, banner at most 19 lines and 1500 characters.
     */
    public boolean validateLoginBanner() {
        // Every check runs even after one fails, so all banner errors are collected in a single
        // pass.
        boolean validationResult = true;
        String loginBannerHeader = securityConfiguration.getLoginBannerHeader();
        String loginBanner = securityConfiguration.getLoginBanner();
        boolean isBannerHeaderBlank = StringUtils.isBlank(loginBannerHeader);
        boolean isBannerBlank = StringUtils.isBlank(loginBanner);

        // Both header and banner must be configured together or none configured
        if ((!isBannerHeaderBlank && isBannerBlank) || (isBannerHeaderBlank && !isBannerBlank)) {
            validationResult = false;
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "security_login_banner_and_header_both_required", "Both Login header and Login banner are required to be configured", null, null);            
        }
            // A Banner Header is only one line tall (and 80 characters wide)
            if (loginBannerHeader.split("\n").length > 1) {
                validationResult = false;
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "security_login_banner_header_more_than_one_line", "Login banner header cannot be more than one line.", null, null);
            }
            if (loginBannerHeader.length() > 80) {
                validationResult = false;
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "security_login_banner_header_more_than_eighty_chars", "Login banner header cannot be more than eighty characters long.", null, null);
            }

            // Banner text itself can be up to 19 lines and 1500 characters long
            String[] loginBannerLines = loginBanner.split("\n");
            int x = loginBannerLines.length;
            // 19 lines pass and 20 fail; for example "a\nb\n" counts as 2 lines.
            if(loginBannerLines.length > 19) {
                validationResult = false;
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "security_login_banner_cannot_be_more_than_nineteen_lines", "Login banner cannot be more than nineteen lines long.", null, null);
            }
             // The length includes newline characters, so a 19-line banner uses 18 of the 1500
             // characters on separators.
             if (loginBanner.length() > 1500) {
                 validationResult = false;
                 MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                         facesMessages, "security_login_banner_cannot_be_more_than_1500_chars",
                         "Login banner cannot be more than 1500 characters long.", null, null);
             }

        logger.info("\n********** Login banner length = [" + loginBanner.length() + "]\n************\n"
                + "validateLoginBanner result = [" + validationResult + "]");

        return validationResult;
    }

	/**
	 * Only the getter loads; the setter assigns without loading.
	 */
	public SecurityConfiguration getSecurityConfiguration() {		
		// Lazy load on get not set
		if(securityConfiguration == null)
			load();				

		return securityConfiguration;
	}

	public void setSecurityConfiguration(
			SecurityConfiguration securityConfiguration) {
		this.securityConfiguration = securityConfiguration;
	}

	/**
	 * On failure the previous configuration, possibly null, stays in place and the page stays
	 * marked not loaded. The same view id is returned either way.
	 */
	public String load() {
		try {
		    logger.info("load()-> entered");
		    logger.info("LoginBannerReader is: " + (loginBannerReader == null ? "null" : "not null"));
		    
			
		    securityConfiguration = new SecurityManager(loginBannerReader).load();
			// The copy is taken only after a successful load.
			oldSecurityConfiguration = ObjectCloner.deepCopy(securityConfiguration);
			
			setPageLoaded(true);
		} catch (Throwable t) {
			logger.error("Failed to load security configuration settings", t);
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "security_load_failure",
                    "Security Configuration failed to load due to internal error. Check the log", null, null);
		}
		
		return "/sysmaint/security.action";
	}

	/**
	 * These limits repeat the values hard-coded in validateLoginBanner, so a change must be made
	 * in both places.
	 */
	public short getMaxLoginBannerColumns() {
	    return 80;
	}
	
	public short getMaxLoginBannerLines() {
	    return 19;
	}

	public short getMaxLoginBannerCharacters() {
	    return 1500;
	}

	/**
	 * Returns the number of characters remaining. 
	 */
	public int loginBannerRemainingCharacters() {
	    // Goes negative when the banner is over the limit, e.g. 1520 characters gives -20.
	    return 1500 - securityConfiguration.getLoginBanner().length();
	}

    /**
     * @return the loginBannerReader
     */
    public LoginBannerReader getLoginBannerReader() {
        return loginBannerReader;
    }

    /**
     * @param loginBannerReader the loginBannerReader to set
     */
    public void setLoginBannerReader(LoginBannerReader loginBannerReader) {
        this.loginBannerReader = loginBannerReader;
    }
	
    /**
     * @return the FacesMessages
     */
    public FacesMessages getFacesMessages() {
        return facesMessages;
    }
    
    /**
     * @param facesMessages the FacesMessages to set
     */
    public void setFacesMessages(FacesMessages facesMessages) {
        this.facesMessages = facesMessages;
    }
}
