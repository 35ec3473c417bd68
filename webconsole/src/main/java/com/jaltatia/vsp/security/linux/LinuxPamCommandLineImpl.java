package com.jaltatia.vsp.security.linux;

import ch.ethz.ssh2.Connection;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.security.ssh.SpSshClientFactory;
import com.jaltatia.vsp.security.ssh.SshCommand;
import com.jaltatia.vsp.security.ssh.SshManager;
import com.jaltatia.vsp.security.ssh.SshManagerException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.IOException;

import javax.security.auth.login.LoginException;

import net.sf.jpam.PamReturnValue;

import org.apache.commons.lang.RandomStringUtils;

/*
 *	This class performs linux authentication by logging in over ssh to localhost.
 */
public class LinuxPamCommandLineImpl implements LinuxPam {
	
	/**
	 * Logs in over ssh to localhost, then runs a command to tell a valid password from an expired
	 * one.
	 */
	private static final Logger logger = LoggerHelper.getLogger(LinuxPamCommandLineImpl.class);
	public static String DEFAULT_SERVICE_NAME = "passwd";
	public static final String PASSWORD_EXPIRED_MESSAGE = "Your password has expired.";

	
	private SpSshClientFactory factory;
	
	public LinuxPamCommandLineImpl(){
	}

	public LinuxPamCommandLineImpl(SpSshClientFactory factory){
		this.factory = factory;
	}
	
	/**
	 * this is a blocking method
	 */
	@Override
	public PamReturnValue authenticate(String username, String pw) throws LoginException {
		// Blocks on the ssh login and the echo command. Returns PAM_SUCCESS, PAM_NEW_AUTHTOK_REQD
		// or PAM_AUTH_ERR; connection or execution failures become LoginException.
		PamReturnValue retval = null;
		
		Connection connection = null;
		SshManager sshManager = null;
		try {
			// Needs the factory from the one-argument constructor; the no-argument constructor
			// leaves it null.
			connection = factory.createSshConnection("localhost");
			sshManager = factory.createSshManager(connection);
		} catch (IOException ioe) {
			logger.error("Error creating Ssh connection for authentication: "+ioe.toString(),ioe);
			if(connection != null){
				connection.close();
			}
			throw new LoginException("Unable to create Ssh connection for authentication.");
		}
		
		try {
			// The token is echoed back after login; getting it back shows the shell ran the command
			// rather than a password-change prompt.
			String randomString = generateRandomString(username);
			boolean authResult = false;
			//Step 1: Authenticate user using ssh authentication
			authResult = sshManager.authenticate(username, pw);
			if(authResult){
				logger.info("Password authentication was successful for user: ["+username+"].  Checking to see if the password has expired or not.");
				//Step 2: Execute simple command to test if user's password has expired.
				//Create an Ssh command to execute to test if password has expired
				SshCommand command = new SshCommand(
					"echo "+randomString+"\n", 
					0L, 
					1000L, 
					null, 
					SshCommand.MatchCriteria.IGNORE, 
					true, 
					true);
				//Execute command using current Ssh connection
				try {
					sshManager.executeCommand(command, username);
				} catch (SshManagerException sme) {
					logger.error("Error occurred trying to Execute Ssh command to authenticate the user: ["+username+"]. "+sme.toString());
					throw new LoginException("Unable to authenticate the user");
				}
				//If error returned, see if it is because password has expired.
				if(command.getExitStatus() != 0){
					// A non-zero exit without this exact message is treated as an authentication
					// error.
					if(command.getCommandError().contains(PASSWORD_EXPIRED_MESSAGE)){
						retval = PamReturnValue.PAM_NEW_AUTHTOK_REQD;
					} else {
						retval = PamReturnValue.PAM_AUTH_ERR;
					}
				//else verify that the correct result was returned
				} else if(randomString.equals(command.getCommandOutput())){
					retval = PamReturnValue.PAM_SUCCESS;
				//if you can successfully connect (without password expired message) but result 
				//string is not the same, the user is not authenticated.
				} else{
					retval = PamReturnValue.PAM_AUTH_ERR;
				}
			//Password authentication failed for this user.
			}else{
				logger.info("Password authentication failed for user: ["+username+"]");
				//Set return value to indicate authentication failure.
				retval = PamReturnValue.PAM_AUTH_ERR;
			}
		
			logger.info("LinuxPamCommandLineImpl.authenticate return value is: ["+retval+"]");
			return retval;
		} finally {
			connection.close();
		}
	}

	@Override
	public PamReturnValue authenticate(String username, String pw, String serviceName) throws LoginException {
		// Only the two-argument form is supported in this class.
		throw new LoginException("JPam authentication not supported for Command Line");
	}
	
	/**
	 * @param userName
	 * @return a string nearly unique to this incarnation or username
	 */
	protected String generateRandomString(String userName) {
		// Example for user bob: 1300000000000_a1B2c3D4e5Fbob-G6h7I8j9K0l, that is, time, 11
		// alphanumerics, user name, dash, 11 more.
		return System.currentTimeMillis() + "_" +
			RandomStringUtils.randomAlphanumeric(11) + userName+"-"+
			RandomStringUtils.randomAlphanumeric(11);
	}	
}
