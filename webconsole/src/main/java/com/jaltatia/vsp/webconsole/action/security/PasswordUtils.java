/*
 * Checks a clear-text password against the root entry of the Dom0 shadow file. It fetches the root
 * line over ssh, takes the second colon-separated field as the stored hash and the third
 * `$`-separated token of that hash as the salt. It then asks openssl on the same host to hash the
 * candidate with that salt in MD5-crypt form and compares the two strings exactly. Each remote
 * call builds its own executor, so no state is shared besides the logger. A failing remote command
 * surfaces as a RuntimeException, not as false.
 */
package com.jaltatia.vsp.webconsole.action.security;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;

import org.apache.commons.lang.StringUtils;

public class PasswordUtils {

	
	private static Logger logger = LoggerHelper.getLogger(PasswordUtils.class);
	
	private static final String grepDom0RootShadowPasswordCmd = "grep ^root /etc/shadow";
	
	public boolean verifyDom0RootPassword(String clearTextPassword)
	{
		// A blank candidate is rejected before any remote command runs.
		if ( StringUtils.isBlank(clearTextPassword))
		{
			logger.warn("verifyDom0RootPassword()-> input password is blank");
			return false;
		}
		
		//step 1: get encrypted root password string
		String shadowPasswordEntry = getDom0RootShadowPasswordEntry();
		
		String md5Password = extractMd5Password(shadowPasswordEntry);
		
		// Only null or not-null is logged, so the hash itself never reaches the log.
		logger.info("md5Password is " + (md5Password == null ? "null" : "not null"));
		
		if ( md5Password == null)
		{
			return false;
		}
		
		String salt = extractSalt(md5Password);
		
		logger.info("salt is " + (salt == null ? "null" : "not null"));
		if ( salt == null )
		{
			return false;
		}
		//step 2: use password and salt to generate a md5 password
		String verifyMd5Password = generateMd5Password(salt, clearTextPassword);
		logger.info("verifyMd5Password is " + (verifyMd5Password == null ? "null" : "not null"));
		//step 3: compare two md5 password 
		return  StringUtils.equals(md5Password, verifyMd5Password);		
	}
	
	private String extractMd5Password(String shadowPasswordEntry)
	{
		// Takes the hash field of a shadow line, e.g. `root:$1$abc$xyz:...` gives `$1$abc$xyz`; a
		// line without a colon yields null.
		String[] tokens = shadowPasswordEntry.split(":");
		if ( tokens.length >= 2)
		{		
			return tokens[1];
		}
		return null;
	}
	
	private String extractSalt(String md5Password)
	{

		// The leading `$` produces an empty first token, e.g. `$1$abc$xyz` splits to ["", "1",
		// "abc", "xyz"], so index 2 is the salt.
		String[] tokens = md5Password.split("\\$");
		for (int i=0; i<tokens.length; i++)
		{
			// Only token lengths are logged, never their contents.
			logger.info("tokens[" + i +"] length = " + tokens[i].length());
		}
		if ( tokens.length >= 3)
		{
			return tokens[2];
		}
		
		return null;
	}
	
	private String getDom0RootShadowPasswordEntry()
	{
		logger.info("getDom0RootShadowPasswordEntry()-> entered");
    	Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();

		CommandExecutorOutput output = executor.runSshCommand(grepDom0RootShadowPasswordCmd);
		logger.info("exit value = " + output.getExitValue());
		// A non-zero exit from grep, including no matching line, throws to the caller of
		// verifyDom0RootPassword.
		if ( output.getExitValue() != 0 ) 
		{
			logger.error("error = " + output.getError());
			throw new RuntimeException(output.getError());
		}
		// Trimming drops the trailing newline of the command output.
		return output.getOutput().trim();		
	}
	
	/**
	 * Generate MD5 password
	 *   use openssl to generate MD5 password according to Linux password construction model
	 *   e.g.
	 *   	openssl passwd -1 -salt SALT PASSWORD
	 */
	private String generateMd5Password(String salt, String password)
	{
		String md5Cmd = "openssl passwd -1 -salt " + quoteForShell(salt) + " " + quoteForShell(password);
		Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();

		CommandExecutorOutput output = executor.runSshCommand(md5Cmd);
		logger.info("exit value = " + output.getExitValue());
		if ( output.getExitValue() != 0 ) 
		{
			logger.error("error = " + output.getError());
			throw new RuntimeException(output.getError());
		}
		// Trimming is required so the generated hash compares equal to the stored field, which
		// carries no newline.
		return output.getOutput().trim();		
	}
	
	/**
	 * Wraps a value in single quotes so the shell takes it as one literal argument.
	 */
	private static String quoteForShell(String value)
	{
		// Each embedded quote becomes `'\''`, e.g. it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
