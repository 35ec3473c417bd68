/*
 * Decides whether an uploaded certificate is acceptable by two routes. One parses the file in Java
 * and checks its validity dates. The other asks the management script through CertificateManager
 * and relies on its exit status. The upload check goes through CertificateManager.loadCertificate,
 * so it also replaces that manager's cached certificate.
 */
package com.jaltatia.vsp.webconsole.action.certificates;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.richfaces.model.UploadItem;

public class CertificateValidator {

	public static Logger logger = LoggerHelper.getLogger(CertificateValidator.class);

	public static boolean validate(UploadItem uploadedCertificateFile) {
		X509Certificate uploadedCertificate = CertificateManager.getInstance()
				.loadCertificate(uploadedCertificateFile.getFile().getAbsolutePath());
		return validate(uploadedCertificate);
	}

	/**
	 * False for a null certificate or when the current time lies outside its start and end dates.
	 * For example, a certificate starting next month throws CertificateNotYetValidException.
	 */
	public static boolean validate(X509Certificate uploadedCertificate) {
		boolean success = true;

		// check if loaded successfully
		if (uploadedCertificate == null) {
			if (logger.isInfoEnabled())
				logger.info("Null certificate.");
			success = false;
		} else {
			// check start / end date validity
			try {
				uploadedCertificate.checkValidity();

			} catch (CertificateExpiredException ex) {
				if (logger.isInfoEnabled())
					logger.info("Uploaded certificate end date is unacceptable (in the past).");

				success = false;

			} catch (CertificateNotYetValidException ex) {

				if (logger.isInfoEnabled())
					logger.info("Uploaded certificate start date is unacceptable (in the future).");

				success = false;

			}
		}

		return success;
	}

	public static boolean validate(String certificateFile) {
		// Exit value 0 means valid; any other code rejects the file.
		return ((CertificateManager.getInstance()).verify(certificateFile).getExitValue() == 0);
	}

	public static boolean matching(String certificateFile, String privateKeyFile) {
		return ((CertificateManager.getInstance()).match(certificateFile, privateKeyFile).getExitValue() == 0);
	}
}
