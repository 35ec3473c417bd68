/*
 * Conversation-scoped Seam action for the Enterprise LDAP page. load reads the saved configuration
 * into ldapConfiguration; saveEnterpriseLDAPConfig either disables LDAP or validates and writes
 * the edited bean; testEntLdapConnection reports success when the bean's validate passes. A second
 * flow handles the certificate: richCertificateUploadListener keeps the uploaded temp file, and
 * save checks it, stores it through EnterpriseLDAPCertManager and reloads the stored certificate.
 * Because ldapConfiguration is bijected, the bean that load builds is also published to the Seam
 * context.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.certificates.CertificateManager;
import com.jaltatia.vsp.webconsole.action.certificates.CertificateValidator;
import com.jaltatia.vsp.webconsole.bean.EnterpriseLDAPConfigurationBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.EnterpriseLdapUtil;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.security.cert.X509Certificate;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

/**
 * This object binds all the objects and methods that come into play when
 * managing the Enterprise LDAP configuration and its certificate.
 * 
 */

@Scope(ScopeType.CONVERSATION)
@Name("enterpriseLDAP")
public class EnterpriseLDAPAction extends VABaseAction {

	private static final long serialVersionUID = 1L;
	/**
	 * BEAN 
	 * The Enterprise LDAP configuration shown and edited on the page.
	 */
	@In(required = false) @Out(required = false) 
	private EnterpriseLDAPConfigurationBean ldapConfiguration;
	private static Logger logger = LoggerHelper.getLogger(EnterpriseLDAPAction.class);

	// Certificate pre-Loading info
	private UploadItem uploadedCertificateFile = null;
	/**
	 * Exposed to the page through getCertificateFileExtention; defaults to crt.
	 */
	private String certificateFileExtention = "crt";

	/**
	 * save passes this in the same argument position where other calls pass readable text, so
	 * those messages depend on their bundle keys for wording.
	 */
	public static String message_not_found = "Message to display not found.";

	// If certificate has been uploaded.
	private boolean certificateUploaded = false;
	// contains certificate info like issuer, expiry, sig info 
	private X509Certificate certificate;

	@In
	FacesMessages facesMessages;

	public EnterpriseLDAPAction() {
		setPageLoaded(false);
	}

	/**
	 * Starts a long-running conversation or joins the current one, so repeated saves stay in the
	 * same conversation.
	 */
	@Begin(join = true)
	public boolean saveEnterpriseLDAPConfig() {

		// The disabled branch skips field validation; after disabling, whether it worked or not,
		// load replaces the edited bean with the stored configuration, so the form shows what is
		// actually saved.
		if (!ldapConfiguration.isEnterpriseLDAPEnabled()) {
			// Turn Enterprise LDAP off
			if (disableLdapConfiguration()) {
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, 
						facesMessages,"enterprise_ldap_turn_off_success","Enterprise LDAP has been turned off successfully.",null,null);
				load();
				return true;
			} else {
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, 
						facesMessages,"enterprise_ldap_turn_off_failure","Failed to turn off Enterprise LDAP.",null,null);
				load();
				return false;			
			}
		}

		// Enterprise LDAP Enabled

		// validate input data
		if (!ldapConfiguration.validateFields(facesMessages)) {
			// No message is added here; facesMessages is handed to validateFields instead.
			return false;
		}

		// turn on and save config
		boolean success = saveLdapConfiguration(ldapConfiguration);
		// On failure the edited values stay in ldapConfiguration, so the user can correct them and
		// resubmit without reloading.
		if(!success){
			logger.error("An error occurred while trying to save the LDAP configuration.");
			MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, 
					facesMessages,"enterprise_ldap_config_save_failed","An error occurred while trying to save the LDAP configuration.",null,null);
			return false;	

		}else{
			if(ldapConfiguration.isEnterpriseLDAPEnabled()){
				// With TLS on, the message asks the user to upload a certificate before testing
				// the connection; without TLS the test is optional.
				if(ldapConfiguration.isTlsEnabled()){
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
							"enterprise_ldap_tls_config_save_success",
							"Configuration for Enterprise LDAP has been saved successfully, To test your "+
							"configuration works correctly click on upload Certificate button and upload "+ 
							"the Certificate from the Certificate Management page and finally click on the "+
							"Test Connection button.",null,null);
				}else{//recommended but not mandatory to test the connection
					MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
							"enterprise_ldap_config_save_success",
							"Configuration for Enterprise LDAP has been saved successfully, To test your "+
							"configuration works correctly click on the Test Connection",null,null);
				}
			}else{//enterprise ldap not enabled.
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
						"enterprise_ldap_config_save_success",
						"Configuration for Enterprise LDAP has been saved successfully, To test your "+
						"configuration works correctly click on the Test Connection",null,null);
			}
			return true;				
		}//end else from if(!success)

	}//end saveEnterpriseLDAPConfig()

	//test the configuration if ent ldap is enabled
	public boolean testEntLdapConnection(){
		//validate input data
		if (!ldapConfiguration.validate(facesMessages)) {	
			return false;
		}
		// Shown whenever validate returned true; this method opens no connection itself, so the
		// check is whatever validate performs.
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
				"enterprise_ldap_connection_success","Test Connection successful.",null,null);
		return true;
	}//end testEntLdapConnection()

	/**
	 * Protected, so a subclass can override the persistence step; the first argument of
	 * changeLDAPConfiguration selects disable (true) or save (false).
	 */
	protected boolean saveLdapConfiguration(EnterpriseLDAPConfigurationBean ldapConfig) {
		return EnterpriseLdapUtil.changeLDAPConfiguration(false, ldapConfig);
	}

	protected boolean disableLdapConfiguration() {
		//if disable is true then second param has no importance and hence is sent as null 
		return EnterpriseLdapUtil.changeLDAPConfiguration(true,null);
	}

	/**
	 * Discards any unsaved edits in ldapConfiguration and returns the view path for navigation.
	 */
	@Begin(join = true)
	public String load() {
		/**
		 * The reads current saved status and puts it in the interface load
		 * status = clean.
		 */
		ldapConfiguration = EnterpriseLdapUtil.loadLDAPConfiguration();	
		setPageLoaded(true);

		return "/useradmin/enterprise-ldap.action";
	}

	public EnterpriseLDAPConfigurationBean getLdapConfiguration() {
		return ldapConfiguration;
	}

	public void setLdapConfigurationBean(EnterpriseLDAPConfigurationBean ldapConfiguration) {
		this.ldapConfiguration = ldapConfiguration;
	}

	   	  // get called from 'richCertUpload' element on page when an instant 
	   	  // uploaded is requested 
	   	  public void richCertificateUploadListener( UploadEvent event ) {  
	   	        // Only uploads stored as temp files are kept, since save later reads the file
	   	        // path; a null item or an in-memory upload leaves the previous value in place.
	   	        if ( event.getUploadItem() != null && event.getUploadItem().isTempFile() ) {  
	   	              uploadedCertificateFile = event.getUploadItem(); 
	   	              if(logger.isInfoEnabled()){
		   	              logger.info("Uploaded temp certificate file [" + uploadedCertificateFile.getFile().getAbsolutePath() + "]");
	   	              }
	   	        }  
	   	  } //end richCertificateUploadListener() 

	   	  public UploadItem getUploadedCertificateFile() {
			return uploadedCertificateFile;
		}

		public void setUploadeCertificateFile(UploadItem uploadedCertificateFile) {
			this.uploadedCertificateFile = uploadedCertificateFile;
		}

		@Begin(join = true)
		public void save() {

			// Null means nothing was uploaded or the upload was not a temp file.
			if (uploadedCertificateFile == null || !CertificateValidator.validate(getUploadedCertificateFile())) {
				// got invalid cert file, remove it and display error message.
				if (uploadedCertificateFile != null) {
					// The temp file of an invalid upload is deleted here so it is not left on
					// disk.
					CertificateManager.getInstance().deleteFile(uploadedCertificateFile.getFile().getAbsolutePath());
				}
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, 
						facesMessages,"invalid_certificate_file_format",message_not_found,null,null);
			} else if (EnterpriseLDAPCertManager.getInstance().save(getUploadedCertificateFile().getFile().getAbsolutePath())) {
				reloadPage();
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, 
						facesMessages,"ent_ldap_certificate_replacement_success",message_not_found,null,null);
			}
			else {
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, 
						facesMessages,"ent_ldap_certificate_replacement_failure",message_not_found,null,null);
			}
			// Runs on every path, so each upload is saved once; a second save without a new upload
			// hits the null check and reports an invalid file.
			reset();
		}
		
		public String getFilterExamples(){
			logger.info("getFilterExamples().");
			// Passes the key, this literal and an empty argument array; the literal holds no {n}
			// placeholders, so nothing is substituted and %LDAP_USER% stays as written.
			Object[] msgArguments = new Object[0];
			String msgFilterExamples = "\nADVANCED ADMINISTRATOR FILTER examples:"+
					"\nLdap filter eg 1: (&(memberOf=vsp-craft)(userstatus=active))"+
					"\nLdap filter eg 2: (&(cn=vsp-craft)(memberUid=%LDAP_USER%)(userstatus=active)) \n"+
					"The above uses the %LDAP_USER% variable substitution which for full user DN substitution criteria results in:\n"+
					" (&(cn=vsp-craft)(memberUid=sid=1234567,ou=internal,o=SomeCorp,c=us)(userstatus=active))\n"+
					"and for a Username only substitution criteria it results in:\n"+
					" (&(cn=vsp-craft)(memberUid=1234567)(userstatus=active))\n"+
					"ADVANED ADMINISTRATOR FILTER examples:"+ 		
					"\nLdap filter eg 3: (&(memberOf=vsp-admin)(userstatus=active))"+
					"\nLdap filter eg 4: (&(cn=vsp-admin)(memberUid=%LDAP_USER%)(userstatus=active)) \n"+
					"The above uses the %LDAP_USER% variable substitution which for full user DN substitution criteria results in:\n"+
					" (&(cn=vsp-admin)(memberUid=sid=0056789,ou=internal,o=SomeCorp,c=us)(userstatus=active))\n"+
					"and for a Username only substitution criteria it results in:\n"+
					" (&(cn=vsp-admin)(memberUid=0056789)(userstatus=active))"; 
			logger.info("Ldap Filter examples = [" + msgFilterExamples + "]");
			return MessageDisplayUtil.constructMessageFromResourceBundle("enterprise_ldap_filter_examples",
					msgFilterExamples, msgArguments);
		}//end getFilterExamples()

		/**
		 * reset runs first so the upload is cleared before the stored certificate is loaded;
		 * certificate ends up as whatever load returned, null included.
		 */
		private void reloadPage() {
			reset();
	    	
	    	X509Certificate cert = EnterpriseLDAPCertManager.getInstance().load();
			if(cert!=null){
				setCertificate(cert);
			}else{
				setCertificate(null);
			}
		} 
		
		/**
		 * Clears only the references; the temp file of a valid upload is not deleted here.
		 */
		private void reset(){
			certificateUploaded = false;
			uploadedCertificateFile = null;		
		}
		
		

		public X509Certificate getCertificate() {
			return certificate;
		}

		public void setCertificate(X509Certificate certificate) {
			this.certificate = certificate;
		}

		public boolean isCertificateUploaded() {
			return certificateUploaded;
		}

		public void setCertificateUploaded(boolean certificateUploaded) {
			this.certificateUploaded = certificateUploaded;
		}
		
		/**
		 * setLdapConfigurationBean assigns the same field.
		 */
		public void setLdapConfiguration(
				EnterpriseLDAPConfigurationBean ldapConfiguration) {
			this.ldapConfiguration = ldapConfiguration;
		}


		public void setUploadedCertificateFile(UploadItem uploadedCertificateFile) {
			this.uploadedCertificateFile = uploadedCertificateFile;
		}


		public String getCertificateFileExtention() {
			return certificateFileExtention;
		}


		public void setCertificateFileExtention(String certificateFileExtention) {
			this.certificateFileExtention = certificateFileExtention;
		}


		/**
		 * The no-argument form sets the flag to true; reset clears it again.
		 */
		public void setCertificateUploaded() {
			this.certificateUploaded = true;
		}

}//end class EnterpriseLDAPAction
