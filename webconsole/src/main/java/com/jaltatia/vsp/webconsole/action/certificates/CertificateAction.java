/*
 * Backs the certificate maintenance page within a Seam conversation. load() reads the LDAP
 * configuration and the installed server and enterprise LDAP certificates. The two upload
 * listeners keep the temporary certificate and private-key uploads. save() checks them and hands
 * them to CertificateManager for installation. The upload references live in this bean between
 * requests, so the listeners must run before save(). Failed checks delete the temp files through
 * cleanup(), and reset() then drops the references.
 */
package com.jaltatia.vsp.webconsole.action.certificates;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.EnterpriseLDAPCertManager;
import com.jaltatia.vsp.webconsole.action.VABaseAction;
import com.jaltatia.vsp.webconsole.bean.EnterpriseLDAPConfigurationBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.EnterpriseLdapUtil;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.security.cert.X509Certificate;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

/**
 * Conversation scope keeps the uploaded items across the separate upload and save requests, and
 * the join on load() and save() reuses an open conversation instead of starting another.
 */
@Scope(ScopeType.CONVERSATION)
@Name("certificateAction")
public class CertificateAction extends VABaseAction {

	private static final long serialVersionUID = 5592644280288500358L;
	/**
	 * Extensions are only exposed through getters and setters; nothing in this class checks
	 * uploads against them.
	 */
	private String certificateFileExtention = "crt";
	private String keyFileExtention = "key";

	private boolean certificateUploaded = false;
	/**
	 * Set by reloadPage() from whether the enterprise LDAP certificate manager returned a
	 * certificate.
	 */
	private boolean entLdapCertUploaded;
	private boolean tlsEnabled;

	/**
	 * Filled by load(); isTlsEnabled() and isEnterpriseLDAPEnabled() dereference it, so they throw
	 * NullPointerException if load() has not run in this conversation.
	 */
	EnterpriseLDAPConfigurationBean ldapConfiguration;
	private X509Certificate certificate;
	private X509Certificate entLdapCertificate;

	/**
	 * Set only by the upload listeners or setters and cleared by reset(); null means no usable
	 * upload is pending.
	 */
	private UploadItem uploadedCertificateFile = null;
	private UploadItem uploadedPrivateKeyFile = null;

	// Fallback text used when a message key cannot be resolved
	public static String message_not_found = "Message to display not found.";

	public static Logger logger = LoggerHelper.getLogger(CertificateAction.class);

	@In
	FacesMessages facesMessages;

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public X509Certificate getEntLdapCertificate() {
		return entLdapCertificate;
	}

	public void setEntLdapCertificate(X509Certificate entLdapCertificate) {
		this.entLdapCertificate = entLdapCertificate;
	}

	public String getCertificateFileExtention() {
		return certificateFileExtention;
	}

	public boolean isCertificateUploaded() {
		return certificateUploaded;
	}

	public void setCertificateUploaded(boolean certificateUploaded) {
		this.certificateUploaded = certificateUploaded;
	}

	public void setCertificateUploaded() {
		this.certificateUploaded = true;
	}

	public void setCertificateFileExtention(String certificateFileExtention) {
		this.certificateFileExtention = certificateFileExtention;
	}

	public String getKeyFileExtention() {
		return keyFileExtention;
	}

	public void setKeyFileExtention(String keyFileExtention) {
		this.keyFileExtention = keyFileExtention;
	}

	public UploadItem getUploadedCertificateFile() {
		return uploadedCertificateFile;
	}

	public void setUploadeCertificateFile(UploadItem uploadedCertificateFile) {
		this.uploadedCertificateFile = uploadedCertificateFile;
	}

	public UploadItem getUploadedPrivateKeyFile() {
		return uploadedPrivateKeyFile;
	}

	public void setUploadedPrivateKeyFile(UploadItem uploadedPrivateKeyFile) {
		this.uploadedPrivateKeyFile = uploadedPrivateKeyFile;
	}

	public EnterpriseLDAPConfigurationBean getLdapConfiguration() {
		return ldapConfiguration;
	}

	public void setLdapConfiguration(EnterpriseLDAPConfigurationBean ldapConfiguration) {
		this.ldapConfiguration = ldapConfiguration;
	}

	/**
	 * Prepare page for display
	 * 
	 * @return the certificates page view id
	 */
	@Begin(join = true)
	public String load() {

		// The configuration is read here rather than in reloadPage(), so clearAll() and a
		// successful save() keep the copy read at load time.
		ldapConfiguration = EnterpriseLdapUtil.loadLDAPConfiguration();

		reloadPage();

		setPageLoaded(true);
		return "/sysmaint/certificates.action";
	}

	/**
	 * Forgets pending uploads without deleting their files and rereads both installed certificates
	 * from disk. The server certificate becomes null if its file cannot be read.
	 */
	private void reloadPage() {
		reset();

		setCertificate(CertificateManager.getInstance().load());

		X509Certificate entLdapCertificate = EnterpriseLDAPCertManager.getInstance().load();
		// When no enterprise LDAP certificate is found only the flag changes, and the field keeps
		// whatever it held before.
		if (entLdapCertificate != null) {
			setEntLdapCertificate(entLdapCertificate);
			setEntLdapCertUploaded(true);
		} else {
			setEntLdapCertUploaded(false);
		}
	}

	public boolean isTlsEnabled() {
		boolean tlsEnabled = false;
		if (ldapConfiguration.isTlsEnabled()) {
			tlsEnabled = true;
		}
		return tlsEnabled;
	}

	public boolean isEnterpriseLDAPEnabled() {
		boolean enterpriseLDAPEnabled = false;
		if (ldapConfiguration.isEnterpriseLDAPEnabled()) {
			enterpriseLDAPEnabled = true;
		}

		return enterpriseLDAPEnabled;
	}

	public boolean isEntLdapCertUploaded() {
		return entLdapCertUploaded;
	}

	public void setEntLdapCertUploaded(boolean entLdapCertUploaded) {
		this.entLdapCertUploaded = entLdapCertUploaded;
	}

	@Begin(join = true)
	public boolean save() {

		// Rejects a missing, unreadable or out-of-date upload. For example, a certificate whose
		// end date has passed makes checkValidity throw, so validate returns false, both temp
		// files are deleted and the invalid-format message is queued.
		if (getUploadedCertificateFile() == null || CertificateValidator.validate(getUploadedCertificateFile()) == false) {
			cleanup();
			MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
					"invalid_certificate_file_format", message_not_found, null, null);
		} else if (getUploadedPrivateKeyFile() == null
				|| CertificateValidator.matching(getUploadedCertificateFile().getFile().getAbsolutePath(),
				getUploadedPrivateKeyFile().getFile().getAbsolutePath()) == false) {
			// Matching is decided by the management script's exit status on the two temp paths; a
			// missing key upload also lands here.
			cleanup();
			MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
					"certificate_private_key_mismatch", message_not_found, null, null);
		} else if (CertificateManager.getInstance().save(getUploadedCertificateFile().getFile().getAbsolutePath(),
				getUploadedPrivateKeyFile().getFile().getAbsolutePath())) {
			// CertificateManager.save has already verified, replaced, restarted and reread the
			// certificate, so reloading shows the new one and clears the upload references.
			reloadPage();
			MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
					"certificate_replacement_success", message_not_found, null, null);
			return true;

		} else {
			// When the replace command fails, CertificateManager.save has already deleted both
			// temp files. When its own verify or match step fails, it has not.
			MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
					"certificate_replacement_failure", message_not_found, null, null);
		}

		// Reached only on failure paths, so the next attempt needs fresh uploads.
		reset();

		return false;
	}

	public void richCertificateUploadListener(UploadEvent event) {
		// Only items stored as temporary files are kept, because save() and cleanup() work on
		// their paths. A later upload replaces the reference without deleting the earlier file.
		if (event.getUploadItem() != null && event.getUploadItem().isTempFile()) {
			uploadedCertificateFile = event.getUploadItem();
			if (logger.isInfoEnabled())
				logger.info("Uploaded temp certificate file [" + uploadedCertificateFile.getFile().getAbsolutePath()
						+ "]");
		}
	}

	public void richPrivateKeyUploadListener(UploadEvent event) {
		if (event.getUploadItem() != null && event.getUploadItem().isTempFile()) {
			uploadedPrivateKeyFile = event.getUploadItem();
			if (logger.isInfoEnabled())
				logger.info("Uploaded temp private key file [" + uploadedPrivateKeyFile.getFile().getAbsolutePath()
						+ "]");
		}
	}

	/**
	 * Only nulls the references; call cleanup() first when the temp files must also be removed.
	 */
	public void reset() {
		certificateUploaded = false;
		uploadedCertificateFile = null;
		uploadedPrivateKeyFile = null;
	}

	/**
	 * Seam calls this when the component is destroyed, so uploads still pending at conversation
	 * end are deleted through CertificateManager.
	 */
	@Destroy
	public void cleanup() {
		if (uploadedCertificateFile != null && uploadedCertificateFile.getFile() != null) {
			CertificateManager.getInstance().deleteFile(uploadedCertificateFile.getFile().getAbsolutePath());
		}
		if (uploadedPrivateKeyFile != null && uploadedPrivateKeyFile.getFile() != null)
			CertificateManager.getInstance().deleteFile(uploadedPrivateKeyFile.getFile().getAbsolutePath());
	}

	public void clearAll() {
		if (logger.isInfoEnabled())
			logger.info("Clear all...");
		// cleanup() must precede reset(), since reset() nulls the references cleanup() needs to
		// locate the files.
		cleanup();
		reset();
		reloadPage();
	}

	public void setTlsEnabled(boolean tlsEnabled) {
		this.tlsEnabled = tlsEnabled;
	}

}
