package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.vsp.webconsole.action.certificates.CertificateValidator;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.TemplateEnvInteractorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Properties;

/**
 * Manages the upload of the enterprise LDAP certificate.
 * 
 */
public class EnterpriseLDAPCertManager extends Setter {

    public static String enterpriseLdapCertificate = "/vspdata/certs/enterpriseLdap.crt";
    private static String SCRIPT = "/opt/jaltatia/vsp/bin/certificate" + "/certificate-management-script";
    private final String tomcatRestartCmd = "sudo nohup /sbin/service tomcat restart";

    private X509Certificate certificate = null;
    private static EnterpriseLDAPCertManager certificateManager;

    private DomUCommandExecutor mockDomUExecutor = null;

    /**
     * returns instance of EnterpriseLDAPCertManager Class
     * 
     * @return the single EnterpriseLDAPCertManager instance
     */
    public static synchronized EnterpriseLDAPCertManager getInstance() {
        // Created lazily under the class lock, so concurrent first calls get the same instance.
        if (certificateManager == null) {
            certificateManager = new EnterpriseLDAPCertManager();
        }

        return certificateManager;

    }

    /**
     * @throws CloneNotSupportedException always throws this exception because this is
     *             a singleton that must be only one instance
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * @return the Certificate
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Sets the Certificate.
     * 
     * @param cert Certificate.
     */
    public void setCertificate(X509Certificate cert) {
        this.certificate = cert;
    }

    /**
     * This method loads the Enterprise Ldap Certificate if it exists.
     * 
     * @return null if it didn't load successfully (or didn't exist) or the
     *         X509Certificate.
     */
    public X509Certificate load() {
        return loadCertificate(enterpriseLdapCertificate);
    }

    /**
     * Load Certificate from certificate file.
     * 
     * @param certificateFile to get Certificate.
     * @return Object of X509Certificate.
     */
    public X509Certificate loadCertificate(String certificateFile) {
        // Cleared first so that a missing file or a parse failure leaves getCertificate()
        // returning null rather than an earlier certificate.
        certificate = null;
        InputStream is = null;
        try {
            File file = new File(certificateFile);
            if (file.exists()) {
                is = new FileInputStream(certificateFile);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                setCertificate((X509Certificate) cf.generateCertificate(is));
                is.close();
                return getCertificate();
            }
        } catch (Exception e) {
            // Any failure, including content that is not an X.509 certificate, is logged and
            // yields null. The finally block closes the stream if the early close was not reached.
            logger.error("Excepion while loading enterprise ldap certificate.", e);
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception ex) {
                // Ignore
            }
        }
        return null;
    }

    /**
     * Saves Certificate to the certificate file.
     * 
     * @param certificateSource File Path of the certificate to save.
     * @return Boolean True/False Based on the saving success.
     */
    public synchronized boolean save(String certificateSource) {

        // Invalid input returns false before anything on disk or in the guests is changed.
        boolean validationResult = CertificateValidator.validate(certificateSource);
        if (!validationResult) {
            return false;
        }
        // The certificate is installed on disk here, before any guest ISO is touched. Every later
        // failure returns false with the new file already in place and without restarting tomcat.
        CommandExecutorOutput commandOutputStatus = replaceEnterpriseLdapCertificate(certificateSource);
        if (commandOutputStatus.getExitValue() == 0) {

            // With no OVF environment properties the guest ISO copy is skipped, and only tomcat is
            // restarted and the certificate reloaded.
            if ((TemplateBean.getOvfEnvProps() == null) || (TemplateBean.getOvfEnvProps().size() <= 0)) {
                restartTomcat();
                load();

                return true;
            }

            CurrentlyInstalledTemplateBean template = new CurrentlyInstalledTemplateBean();
            Properties ovfEnvProps = TemplateBean.getOvfEnvProps();

            try {
                String guestDomainName = null;
                if (template.getParsedTemplate() != null) {
                    TemplateEnvInteractor templateEnvInteractor = TemplateEnvInteractorFactory.createTemplateEnvInteractor();
                    for (VMBean v : template.getParsedTemplate().getVmBeans()) {
                        guestDomainName = v.getName();
                        /**
                         * Since the new certificate is replaced in the existing iso, copy the same to
                         * the guest vm Dom0
                         */
                        logger.info("Copying Enterprise Ldap certificate file to the vm-" + guestDomainName + " on Dom0");
                        // Stops at the first VM whose ISO cannot take the file. VMs handled
                        // earlier keep the new certificate and the rest keep the old one.
                        if (!templateEnvInteractor.addFileToGuestIso(enterpriseLdapCertificate, guestDomainName)) {
                            logger.error("Unable to attach the Enterprise Ldap certificate file to the vm-"
                                    + guestDomainName);
                            return false;

                        }

                    }
                    try {
                        // guestDomainName now holds the last VM from the loop, so this log line
                        // names only that VM. The environment file is rebuilt once, not per VM.
                        logger.info("Re-Attaching ISO to the vm-" + guestDomainName);
                        template.getParsedTemplate().createOvfEnvFile(ovfEnvProps);

                    } catch (Exception e) {
                        logger.error("An error occurred while trying to update the LDAP Configuration in the environment file:"
                                + e.getMessage());
                        return false;
                    }
                } else {
                    // no parsed template: nothing to restart or reload
                    return true;
                }
            } catch (Exception e) {
                logger.error("An error occurred while trying to update the Ent LDAP Cert in the environment file:"
                        + e.getMessage());
                return false;
            }

            restartTomcat();

            // Refreshes the cached certificate field from the newly installed file after the
            // restart.
            load();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Replaces the enterprise LDAP certificate with the given one, running the
     * delete command first if a certificate is already installed.
     * 
     * @param newCertificate the path (on the virtual CDom instance that is running
     *            this code) of the new certificate
     * @return the output of the certificate replace command. It will have a
     *         non-zero exit code if the replacement failed.
     */
    public CommandExecutorOutput replaceEnterpriseLdapCertificate(String newCertificate) {
        String replaceCommand = "sudo " + SCRIPT + " --replaceldapcrt " + newCertificate;
        File certFile = new File(enterpriseLdapCertificate);
        // The delete step runs only when a certificate is already installed, and its exit value is
        // ignored. Only the replace command's output decides success.
        if (certFile.exists()) {
            String deleteCommand = "sudo " + SCRIPT + " --delete " + enterpriseLdapCertificate;
            executeCommand(deleteCommand, Domain.CDOM);
        }

        return executeCommand(replaceCommand,
                Domain.CDOM);
    }

    /**
     * Executes external command to restart apache tomcat.
     */
    public void restartTomcat() {
        DomUCommandExecutor executor = getCommandExecutor();

        logger.info("Restarting tomcat after uploading enterprise LDAP certificate ...");
        executor.runCommand("sudo service tomcat restart");

    }

    // this allows this instance to be mocked, during tests
    private DomUCommandExecutor getCommandExecutor() {
        // When a mock is set it is used for every call. Otherwise each call gets a new executor
        // from the factory.
        if (mockDomUExecutor != null) {
            return mockDomUExecutor;
        }

        return DomUCommandExecutorFactory.createDomUCommandExecutor();
    }


}
