/*
 * Contract for checking password-change input; it returns true only when every check passes.
 */
package com.jaltatia.vsp.webconsole.util.password;

public interface PasswordChangeValidator {
	public boolean validatePassword();
}
