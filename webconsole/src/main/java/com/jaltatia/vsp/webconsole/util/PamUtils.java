/*
 * Checks a user's password through a command-line PAM object built with an SSH client factory,
 * logs each step, and reports the outcome as a boolean. If authenticate throws a LoginException,
 * the error is logged and the method returns false.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.security.linux.LinuxPam;
import com.jaltatia.vsp.security.linux.PamFactory;
import com.jaltatia.vsp.security.ssh.SpSshClientFactoryImpl;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import javax.security.auth.login.LoginException;

import net.sf.jpam.PamReturnValue;

public class PamUtils {
	private static final Logger logger = LoggerHelper.getLogger(PamUtils.class);
	public static String DEFAULT_SERVICE_NAME = "passwd";

	public static boolean validatePassword(String userName, String password, boolean isPasswdExpiredSuccess) {
		boolean success = false;

		logger.info("Validating password for user: [" + userName + "]");

		LinuxPam pam = PamFactory.createLinuxPamCommandLine(new SpSshClientFactoryImpl());

		PamReturnValue pamReturnValue = null;
		try {
			pamReturnValue = pam.authenticate(userName, new String(password));

			logger.info("pam.authenticate result for [" + userName + "] = [" + pamReturnValue.toString() + "]");

			// PAM_SUCCESS always passes. PAM_NEW_AUTHTOK_REQD passes only when the caller sets
			// isPasswdExpiredSuccess, and every other return value fails.
			success = (pamReturnValue.equals(PamReturnValue.PAM_SUCCESS) || (pamReturnValue.equals(PamReturnValue.PAM_NEW_AUTHTOK_REQD) && isPasswdExpiredSuccess));

		} catch (LoginException e) {
			logger.error("Error: Unable to validate old password value for user: " + userName, e);
		}

		logger.info("Password validation result for: [" + userName + "] = [" + success + "]");

		return success;
	}
}
