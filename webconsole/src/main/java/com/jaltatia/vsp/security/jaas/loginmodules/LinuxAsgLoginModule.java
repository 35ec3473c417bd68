/*
 * Authenticates ASG users by passing the name and challenge response to a PAM login proxy built
 * from the session identity; commit then grants the advanced administrator role through the base
 * class. Once authentication has started, non-ASG users are declined. Otherwise validate only
 * reports whether the identity is already logged in under its own principal.
 */
package com.jaltatia.vsp.security.jaas.loginmodules;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.security.linux.LinuxPamLoginProxy;
import com.jaltatia.vsp.security.linux.PamFactory;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import javax.security.auth.login.LoginException;

/**
 *
 * LoginModule that authenticates ASG users through a Linux PAM login proxy.
 *
 */

public class LinuxAsgLoginModule extends AbstractLoginModule implements
		MessageConstants {

	private static final Logger logger = LoggerHelper
			.getLogger(LinuxAsgLoginModule.class);

	/**
	 * Built once per module instance, from the identity found at construction time.
	 */
	private LinuxPamLoginProxy loginProxy = getLinuxPamLoginProxy();

	@Override
	public boolean validate(String userName, char[] responseForChallenge)
			throws LoginException {

		boolean result = false;

		if (isAuthStarted()) {

			// Returning false rather than throwing makes JAAS ignore this module for non-ASG
			// users.
			if (!getIdentity().isAsgUser()) {
				logger.info("LinuxAsgLoginModule - User ["+ userName+ "] is Not a ASG user, hence returning false for login_proxy auth.");
				return false;
			}

			result = loginProxy.authenticate(userName, new String(
					responseForChallenge));
			logger.info("LinuxAsgLoginModule.validate() result for user: ["
					+ userName + "] = [" + result + "]");
			return result;
		}

		logger
				.info("LinuxAsgLoginModule.validate() called more than once during this login operation.");
		logger.info("user: [" + getIdentity().getUsername() + "] isLoggedIn ? ["
				+ getIdentity().isLoggedIn() + "]");

		// On a repeated call this returns true only when the identity is logged in and its
		// username equals its principal's name.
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

	public LinuxPamLoginProxy getLinuxPamLoginProxy()
	{
	  return PamFactory.createLinuxPamLoginProxy(getIdentity());
	}

}
