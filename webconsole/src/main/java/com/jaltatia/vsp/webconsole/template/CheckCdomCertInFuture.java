/*
 * Decides whether the Cdom certificate needs regenerating and, if so, rebuilds and redelivers
 * guest certificates before restarting Tomcat. checkCertInFuture returns early only when the
 * certificate's start date has passed and it matches the Dom0 copy. Otherwise it runs
 * ldap_cert_updater on DomU and checks for a flag file. Without the flag it just restarts Tomcat.
 * With the flag it deletes it, loads the installed template, and for each VM signs a new cert with
 * handleCerts and pushes it with attachEnvToGuest, then restarts Tomcat.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.installer.CertHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.TemplateEnvInteractorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public class CheckCdomCertInFuture {
	private static Logger logger = LoggerHelper.getLogger(CheckCdomCertInFuture.class);
	
	/**
	 * Checks if Cdom cert start date is in the future
	 * If it is in the future then it will regenerate the certs with
	 * later start date 
     *
     * @throws TaskException
     */	
	public static void checkCertInFuture() throws TaskException {
		logger.info( "checkCertInFuture START" );
		
		
		// Both checks must pass to skip the update. An unreadable cert also yields false here, so
		// a missing cdom.crt leads to the update path, and areCertsSame is then never called.
		if ( isCertStartDateValid() ) {
			logger.info( "Cdom Cert is valid." );
			if ( areCertsSame() )
				return;			
		}
		
		DomUCommandExecutor domUCommandExecutor  = DomUCommandExecutorFactory.createDomUCommandExecutor();
		domUCommandExecutor.runCommand("sudo /opt/jaltatia/vsp/bin/ldap_cert_updater");
		logger.info( " -ldap_cert_date_checker script run" );
		  
		// The presence of this flag file alone decides whether VM certificates are regenerated
		// after the updater script runs.
		File f  = new File(TemplateConfig.DATA_REPOSITORY +File.separator +TemplateConfig.RECREATE_CERTS );

		if (!f.exists()) {
			restartTomcat();
			return;
		}

		logger.info( "Certs start date is in future" );
		// The flag is removed before regeneration begins, so a later call regenerates again only
		// if the flag is recreated.
		f.delete();
		logger.info( "Removed Certs file flag indicator" );
		TemplateBean t;
		List<VMBean> vms = null;
		try {
			// With no OVF environment properties there is no installed template, so there are no
			// VMs whose certs need replacing.
			if ( TemplateBean.getOvfEnvProps() == null || TemplateBean.getOvfEnvProps().size() == 0 ) {
				logger.info( ">> No TemplateInstalled and hence no work needed.." );
				restartTomcat();
				return;
			}
			CurrentlyInstalledTemplateBean currentlyInstalledTemplateBean = new CurrentlyInstalledTemplateBean();
			t = currentlyInstalledTemplateBean.getParsedTemplate();
			vms = t.getVmBeans();
		} catch (Exception e) {
			logger.error( ">> Error during loading of template.", e);
			restartTomcat();
			return;
		}
		
		// Any failure throws TaskException at once, so the remaining VMs are not processed and
		// Tomcat is not restarted on that path.
		for(VMBean v : vms) {
			String signdir = handleCerts(v.getName(), CertHelper.getDefaultRootDirectory( t.getVscId() ),
					CertHelper.getDefaultConfigFile(), CertHelper.getDefaultRootCert(), CertHelper.getDefaultRootKey());

			if(signdir == null)
				throw new TaskException("Error creating certificate for " + v.getName());
			logger.info( ">> ReCreated VM certs" );
			// The signed certificate and key are expected as domu.crt and domu.key inside the
			// directory that handleCerts returns.
			String cert = signdir+File.separator+"domu.crt";
    	    String key = signdir+File.separator+"domu.key";
    	    if (!attachEnvToGuest(v.getName(), cert, key, CertHelper.getDefaultRootCert())) {
    	        throw new TaskException("Error on attachEnvToGuest: "+ v.getName());
    	    }
    	    logger.info( "Attached VM certs to the guest" );
		}
		logger.info( "checkCertInFuture - Certs regenerated for all the VM's, Tomcat is going to be restarted so as to reload the Certs for Sanity plugin");
		try {
		   // A one-second pause precedes the restart; any exception from the sleep or the restart
		   // is only logged, so the method still ends normally.
		   Thread.sleep(1000L);
		   restartTomcat();
		} catch (Exception e) {
			logger.error( "Tomcat restart error -" + e.getMessage() + "IGNORE this" );
		}
		logger.info( "checkCertInFuture END" );
	}

	/**
	 * Returns the directory produced by signing with the CA cert and key, or null if the CSR and
	 * key could not be created. The CSR and key are read from domu.csr and domu.key in the
	 * directory createDomuCert returns.
	 */
	public static String handleCerts(String vmid, String rootDir, String configFile, String caCert, String caKey) {
        String response = null;
        CertHelper certHelper = new CertHelper(rootDir, configFile);

        String certdir = certHelper.createDomuCert(vmid);
        if (certdir == null)
            return response;

        return certHelper.signDomuCert(caCert, caKey, certdir+File.separator+"domu.csr",
                certdir+File.separator+"domu.key");
    }
	
	/**
	 * Order matters: cert and key go onto the guest ISO first, their local files are deleted, then
	 * the root cert is added, the ISO is rebuilt, and the block device is detached and reattached.
	 * Returns false at the first step that fails; otherwise it returns the result of the reattach.
	 */
	public static boolean attachEnvToGuest(String guestDomainName, String cert, String key, String cdomCert) {
        TemplateEnvInteractor templateEnvInteractor = TemplateEnvInteractorFactory.createTemplateEnvInteractor();

        logger.info("Adding "+ cert + " to the vm-" + guestDomainName );
        if (!templateEnvInteractor.addFileToGuestIso(cert, guestDomainName)){
            logger.info("Error Adding "+ cert + " to the vm-" + guestDomainName );
            return false;
			}

        logger.info("Adding "+ key + " to the vm-" + guestDomainName );
        if (!templateEnvInteractor.addFileToGuestIso(key, guestDomainName)){
            logger.info("Error Adding "+ key + " to the vm-" + guestDomainName );
            return false;
			}
		 
    	try{
    		File tcert = new File(cert);
    		File tkey =  new File(key);
    		boolean tcertdel = tcert.delete();
    		boolean tkeydel = tkey.delete();
    		// A delete that returns false aborts with false, while an exception during deletion is
    		// only logged and the method continues.
    		if(!tcertdel || !tkeydel) {
                logger.error("could not delete " + cert + " or " + key + " for guest " + guestDomainName);
                return false;
    		}
		} catch (Exception e) {
            logger.error("caught exception trying to delete cert or key for " + guestDomainName,  e);
		}

        logger.info("Adding "+ cdomCert + " to the vm-" + guestDomainName );
        if (!templateEnvInteractor.addFileToGuestIso(cdomCert, guestDomainName))
			return false;

        logger.info("Updating the " + guestDomainName + " ISO");
        if (!templateEnvInteractor.createGuestIso(guestDomainName))
			return false;

        logger.info("blockDetach from the " + guestDomainName);
        templateEnvInteractor.blockDetachEnvFromGuest(guestDomainName);
        try {
            // Waits two seconds between detaching and reattaching the ISO; interruption is
            // ignored.
            Thread.sleep(2000L);
        } catch (Exception e) {
        }

        logger.info("blockAttach iso to the " + guestDomainName);
        return templateEnvInteractor.blockAttachEnvToGuest(guestDomainName);
	}

	/*
	 * return true - if cert startdate exists in the past
	 *        false - if cert startdate in the future
	 */ 
	public static boolean isCertStartDateValid() {
		 // Returns false when the current time is before the certificate's notBefore date, and
		 // also on any read or parse error. For example, a notBefore one hour ahead of now gives
		 // false.
		 InputStream inStream=null;
		 try {
		    inStream=new FileInputStream(TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN+"/certs/cdom.crt");
		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
		    Date startDate = cert.getNotBefore();
		    logger.info( "cert StartDate=" + startDate );
		    Date sysDate = new Date();
		    logger.info( "SysDate=" + sysDate );
		    if (sysDate.before(startDate)){
		    	logger.info( "Cert startdate exists in the future" );
		    	return false;
		    }
		}	catch(Exception e){
			System.out.println( "Excepion-" + e );
			return false;
		}	finally{
			try {
				if ( inStream != null )
					inStream.close();
			}	catch (Exception e) { }
		}	   	
		return true;
	}
	
	// Check if Certs on Dom0 and Cdom are same
	public static boolean areCertsSame() {
		
	     Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
		 // The Cdom cert is copied to this temporary path on Dom0 so diff can compare it there
		 // with the LDAP CA copy.
		 String tmpCert = "/tmp/tmpcdom.crt";
		 logger.fine("Copying cdom.crt to tmp location on Dom0");
		 CommandExecutorOutput op = dom0CommandExecutor.runScpToDom0(TemplateConfig.VSP_COMMON_DATA_REPOSITORY_LOCN+"/certs/cdom.crt", tmpCert);
		 // A failed copy counts as "not the same", which sends checkCertInFuture down the update
		 // path.
		 if (op.getExitValue() != 0) {
				logger.info("Issue copying cdom.crt ot dom0 for comparison test");
				logger.info(op.getOutput() + op.getError());
				return false;
		 }
		 logger.fine("Checking if certs on Dom0 and Cdom are the same");
		 op = dom0CommandExecutor.runSshCommand("diff -q /etc/openldap/cacerts/cdom.crt " + tmpCert);
		 // diff -q exits 0 only for identical files; a difference or a diff error both give false.
		 if (op.getExitValue() == 0) {
			 logger.info("Dom0 and cdom ldap certs match");
			 return true;
		 } else {
			 logger.info("Dom0 and cdom ldap certs do not match");
			 return false;
		 }
	}
	
	public static void restartTomcat() {
		logger.info( "- Restarting Tomcat -" );
		DomUCommandExecutor domUCommandExecutor  = DomUCommandExecutorFactory.createDomUCommandExecutor();
		// Only starts the restart command; it does not wait for Tomcat to come back.
		domUCommandExecutor.runCommand("sudo service tomcat restart");
		logger.info( "- Kicked off Tomcat Restart -" );
	}
}
