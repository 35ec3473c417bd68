/*
 * Declares username and password authentication, with or without a PAM service name, returning a
 * jpam PamReturnValue, plus shared service-name and token constants.
 */
package com.jaltatia.vsp.security.linux;

import javax.security.auth.login.LoginException;

import net.sf.jpam.PamReturnValue;

public interface LinuxPam {

	public static final String PASSWD_SERVICE_NAME = "passwd";	
    public enum AsgTokens {
        AuthSuccess("auth-success"),passwd("passwd");
        private AsgTokens(String s){displayName = s;}
        private String displayName;
        private String value;
        /**
         * Returns the display text, so AuthSuccess prints as auth-success, the form matched
         * against text read from the login proxy.
         */
        public String toString() {
           return displayName;
        }
    }

	public PamReturnValue authenticate(String username, String pw, String serviceName) throws LoginException;
	public PamReturnValue authenticate(String username, String pw) throws LoginException;
}
