/*
 * Declares a login proxy flow: start authentication for a user, then submit the response, with
 * lookups for ASG membership, challenge, product id, socket name and remote host.
 */
package com.jaltatia.vsp.security.linux;

import java.io.IOException;

import javax.security.auth.login.LoginException;

public interface LinuxPamLoginProxy {

	public void startAuthentication(String username) throws LoginException;

	public boolean authenticate(String username, String asgResponse) throws LoginException;

	public boolean isAsgUser(String username) throws IOException;

	public String getChallenge();

	public String getProductId();

	public String getSocketName();

	public String getRemoteHost();
}
