/*
 * Contract for changing a password and backdating its modified timestamp, each reporting success
 * as a boolean.
 */
package com.jaltatia.vsp.webconsole.util.password;

public interface PasswordChangeManager {
	public boolean changePassword();
	public boolean backdatePasswordModifiedTimestamp();
}
