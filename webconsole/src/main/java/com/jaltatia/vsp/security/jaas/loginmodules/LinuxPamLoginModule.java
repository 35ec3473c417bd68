/*
 * Authenticates local users by running PAM through a command-line LinuxPam built with an SSH
 * client factory; on commit the base class maps the user's Linux groups to roles. While
 * authentication is in progress, ASG users are declined, and the service name is read from the
 * "service" option or the factory default. The PAM result is then turned into true or into a
 * LoginException with a localized message. Outside that phase, validate only reports whether the
 * identity is already logged in under its own principal.
 */
package com.jaltatia.vsp.security.jaas.loginmodules;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.security.linux.LinuxPam;
import com.jaltatia.vsp.security.linux.PamFactory;
import com.jaltatia.vsp.security.ssh.SpSshClientFactoryImpl;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import javax.security.auth.login.LoginException;

import net.sf.jpam.PamReturnValue;

/**
 * This class implements the JAAS LoginModule and overrides the validate method.
 * It authenticates a user against Linux PAM through a LinuxPam instance created by
 * PamFactory, and establishes from the returned PamReturnValue whether the login
 * request is successful or not.
 *
 */

public class LinuxPamLoginModule extends AbstractLoginModule implements MessageConstants {

	/**
	 * Same key and value as the base class constant; it names the JAAS option holding the PAM
	 * service.
	 */
	private static final String LINUX_SERVICE = "service";

    private static final Logger logger = LoggerHelper.getLogger(LinuxPamLoginModule.class);


    /**
     * Called after getting username and password entered by user
     * This validates if given username and password exist in OS or not
     */
    public
	boolean
	validate(final String userName,final char[] password )
	throws LoginException {
		logger.info("LinuxPamLoginModule.validate()");

		if (isAuthStarted()) {

			if (getIdentity().isAsgUser()) {
				logger.info("LinuxPamLoginModule - User ["+ userName+ "] is a ASG user, hence returning false for localLdap auth.");
				return false;
			}

			// get the serviceName from the configuration
			String service = (String) getOptions().get(LINUX_SERVICE);

			// With no service option, the factory default name is used and only a warning is
			// logged.
			if (service == null) {
				logger.warn("No serviceName configured in JAAS configuration file. Using default service name of " + PamFactory.DEFAULT_SERVICE_NAME);
				service = PamFactory.DEFAULT_SERVICE_NAME;
			} else {
				logger.info("service is : "+ service);
			}

			LinuxPam pam =PamFactory.createLinuxPamCommandLine(new SpSshClientFactoryImpl());
			logger.info("Created Pam service trying to authenticate user: "+ userName);

			PamReturnValue pamReturnValue = null;

			// Any Throwable from the PAM call, errors included, becomes the generic login-failed
			// message; the cause goes only to the log.
			try {
				pamReturnValue = pam.authenticate(userName, new String(password));
			} catch (Throwable e) {

				logger.error("Unable to authenticate user: "+ userName + "  Reason: "+e.toString(),e);
				throw new LoginException(getErrorMessageFromResourceBundle(
						"login_failed", "Login failed. Please try again."));
			}

			// Only PAM_SUCCESS returns true; every other result throws, so this chain never
			// returns false.
			if(pamReturnValue.equals(PamReturnValue.PAM_SUCCESS)) {
				logger.info("-PAM_SUCCESS : " + pamReturnValue);
				return true;
			}else if(pamReturnValue.equals(PamReturnValue.PAM_ACCT_EXPIRED)) {
				logger.error("-PAM_ACCT_EXPIRED : " + pamReturnValue.toString());
				throw new LoginException(getErrorMessageFromResourceBundle(
						"login_failed", "Login failed. Please try again."));
			}else if(pamReturnValue.equals(PamReturnValue.PAM_NEW_AUTHTOK_REQD)) {
				logger.error("-PAM_NEW_AUTHTOK_REQD : " + pamReturnValue.toString() + ".  Setting password expired to true");
				// The expired-token case alone marks the identity's password as expired and uses
				// its own message key, so callers can tell it apart from other failures.
				getIdentity().setPasswordExpired(true);

			    throw new LoginException(getErrorMessageFromResourceBundle(
			    							"login_failed_password_expired",
			    							"Login failed as password has expired."));
			}else if(pamReturnValue.equals(PamReturnValue.PAM_CRED_EXPIRED)) {
				logger.error("-PAM_CRED_EXPIRED : " + pamReturnValue.toString());
				throw new LoginException(getErrorMessageFromResourceBundle(
						"login_failed", "Login failed. Please try again."));
			}else {
				logger.error ("Login Failed: " + pamReturnValue.toString());
				throw new  LoginException(getErrorMessageFromResourceBundle(
						"login_failed", "Login failed. Please try again."));
			}
		} else {
			logger.info("LinuxPamLoginModule.validate() called more than once during this login operation.");
			logger.info("user: [" + getIdentity().getUsername() + "] isLoggedIn ? ["
							+ getIdentity().isLoggedIn() + "]");

			// On a repeated call within one login, this returns true only when the identity is
			// logged in under a principal whose name equals its username.
			if (getIdentity().isLoggedIn()
					&& getIdentity().getUsername().compareTo(
							getIdentity().getPrincipal().getName()) == 0) {
				logger.info("User: [" + getIdentity().getUsername()
						+ "] is already logged in - returning true");

				return true;
			}

			logger.info("User: [" + getIdentity().getUsername()
					+ "] is not logged in - returning false");

			return false;
		}
    }
}
