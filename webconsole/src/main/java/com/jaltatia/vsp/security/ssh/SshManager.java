/*
 * Authenticates users and runs commands over SSH, reporting failures through LoginException and
 * SshManagerException.
 */
package com.jaltatia.vsp.security.ssh;

import javax.security.auth.login.LoginException;

public interface SshManager {

	public boolean authenticate(String userName, String userPassword) throws LoginException;

	public void executeCommand(SshCommand sshCommand, String userName) throws SshManagerException;

}
