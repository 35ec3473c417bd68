/*
 * Builds the LinuxPam and LinuxPamLoginProxy objects used for PAM work, and lets one injected
 * class replace the defaults. Each create method first builds its default implementation from its
 * argument. If a provider class has been set, it then creates that class through its no-argument
 * constructor and casts it to the requested type. Any failure there, a failed cast included, is
 * logged and the default is returned.
 */
package com.jaltatia.vsp.security.linux;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.tasks.AsgUserRetrieverImpl;
import com.jaltatia.vsp.security.identity.PamIdentity;
import com.jaltatia.vsp.security.ssh.SpSshClientFactory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

/**
 * Pam Factory
 * Provides provider/implementation injection for PAM operations
 */
public class PamFactory {

    /**
     * Static and shared by all three factory methods, so one injected class must suit whichever
     * interface a caller asks for; null means each method returns its default.
     */
    private static Class<?> provider  = null;
    private static Logger logger = LoggerHelper.getLogger(PamFactory.class);

    public enum UserType {
        asg, localLdap, enterpriseLdap;
    }

	  public static String DEFAULT_SERVICE_NAME = "passwd";

	public static LinuxPam createLinuxPamJPam(PamIdentity pamIdentity) {

        LinuxPam pam = new LinuxPamJPamImpl(pamIdentity);

        try {
            if (provider != null) {
                // Replaces the default built above, so the pamIdentity argument is not passed to
                // the injected instance.
                pam = (LinuxPam) provider.newInstance();
            }
        } catch (Exception ex) {
            logger.error("Unable to create the Injected LinuxPam Implementation - " + ex.toString(), ex);
        }

        return pam;
    }

    public static LinuxPam createLinuxPamCommandLine(SpSshClientFactory sshClientFactory) {

        LinuxPam pam = new LinuxPamCommandLineImpl(sshClientFactory);

        try {
            if (provider != null) {
                pam = (LinuxPam) provider.newInstance();
            }
        } catch (Exception ex) {
            logger.error("Unable to create the Injected LinuxPam Implementation - " + ex.toString(), ex);
        }

        return pam;
    }

    public static LinuxPamLoginProxy createLinuxPamLoginProxy(PamIdentity pamIdentity) {

        LinuxPamLoginProxy pam = new LinuxPamLoginProxyImpl(new AsgUserRetrieverImpl(), pamIdentity);

        try {
            if (provider != null) {
                pam = (LinuxPamLoginProxy) provider.newInstance();
            }
        } catch (Exception ex) {
            logger.error("Unable to create the Injected LinuxPam Implementation - " + ex.toString(), ex);
        }

        return pam;
    }

	/**
	 * @return the provider
	 */
	public static Class<?> getProvider() {

		logger.fine("getProvider - provider is: [" + (provider != null ? provider.getName() : "null") + "]");

		return provider;
	}

	/**
	 * @param provider
	 *            the provider to set
	 */
	public static void setProvider(Class<?> provider) {
		logger.info("setting Pam provider to: [" + (provider != null ? provider.getName() : "null") + "]");
		// Affects only factory calls made after this one; passing null restores the defaults.
		PamFactory.provider = provider;
	}


}
