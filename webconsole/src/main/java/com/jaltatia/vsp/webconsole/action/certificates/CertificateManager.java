/*
 * Keeps one shared instance that reads the installed server certificate with the standard X.509
 * CertificateFactory. It installs new certificate and key pairs by running shell commands through
 * the inherited executeCommand. save() verifies and matches the pair with the management script,
 * runs its replace mode, restarts tomcat and rereads the certificate, and it deletes the supplied
 * files if replacement fails. Every loadCertificate call overwrites the cached certificate field,
 * including loads of uploaded files.
 */
package com.jaltatia.vsp.webconsole.action.certificates;

import com.jaltatia.vsp.webconsole.action.Domain;
import com.jaltatia.vsp.webconsole.action.Setter;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateManager extends Setter {
	private static String spCertificate = "/opt/jaltatia/vsp/tomcat/conf/Jaltatia.crt";
	private static String SCRIPT = "/opt/jaltatia/vsp/bin/certificate/certificate-management-script";

	private X509Certificate certificate = null;
	private static CertificateManager certificateManager;

	/**
	 * Lazily created under the class lock, so concurrent first calls get the same instance.
	 */
	public static synchronized CertificateManager getInstance() {
		if (certificateManager == null) {
			certificateManager = new CertificateManager();
		}

		return certificateManager;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public X509Certificate load() {
		return loadCertificate(spCertificate);
	}

	public X509Certificate loadCertificate(String certificateFile) {
		// Cleared first so a failed read leaves the cache null rather than the previous
		// certificate. Loading an upload replaces the cached installed certificate until load()
		// runs again.
		certificate = null;
		InputStream input = null;

		try {
			input = new FileInputStream(certificateFile);
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			X509Certificate loaded = (X509Certificate) factory.generateCertificate(input);
			this.setCertificate(loaded);
			input.close();

			return loaded;
		} catch (Exception e) {
			// Any failure, such as a missing file or content that is not an X.509 certificate, is
			// logged and reported as null, which CertificateValidator treats as invalid.
			logger.error("Excepion while loading sp certificate.", e);
			return null;
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Synchronized so two saves cannot interleave their replace and restart commands on the shared
	 * instance.
	 */
	public synchronized boolean save(String newCertificateFile, String newPrivateKeyFile) {
		// validate if certificate is valid
		if (CertificateValidator.validate(newCertificateFile) == false)
			return false;

		// validate certificate and private match
		if (CertificateValidator.matching(newCertificateFile, newPrivateKeyFile) == false)
			return false;

		// certificate is valid check if we replaced
		if (replaceSpCertificate(newCertificateFile, newPrivateKeyFile).getExitValue() == 0) {
			// Only the replace command's exit status decides success; the restart's output is not
			// examined.
			restartTomcat();
			// reload certificate
			load();
			return true;
		}

		// replacement failed
		deleteFile(newCertificateFile);
		deleteFile(newPrivateKeyFile);
		return false;
	}

	public CommandExecutorOutput restartTomcat() {
		String command = "sudo service tomcat restart";
		return executeCommand(command, Domain.CDOM);
	}

	public CommandExecutorOutput replaceSpCertificate(String newCertificate, String newPrivateKeyFile) {
		// The script's replace mode receives the certificate path then the key path, and save()
		// treats exit value 0 as success.
		String command = "sudo " + SCRIPT + " --replace " + newCertificate + " " + newPrivateKeyFile;
		return executeCommand(command, Domain.CDOM);
	}

	public CommandExecutorOutput deleteFile(String file) {
		String command = "sudo rm -f " + file;
		return executeCommand(command, Domain.CDOM);
	}

	public CommandExecutorOutput deleteFiles(String fileCrt, String fileKey) {
		String command = "sudo rm -f " + fileCrt + " " + fileKey;
		return executeCommand(command, Domain.CDOM);
	}

	public CommandExecutorOutput verify(String certificateFile) {
		// Unlike the replace and delete commands, verify and match run without sudo.
		String command = SCRIPT + " --verify " + certificateFile;
		return executeCommand(command, Domain.CDOM);
	}

	public CommandExecutorOutput match(String certificateFile, String privateKeyFile) {
		String command = SCRIPT + " --match " + certificateFile + " " + privateKeyFile;
		return executeCommand(command, Domain.CDOM);
	}

}
