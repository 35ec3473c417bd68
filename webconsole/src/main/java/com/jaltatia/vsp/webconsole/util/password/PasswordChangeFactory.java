/*
 * Static factory for the password-change validator and the PAM-backed password change manager,
 * passing every argument through as given. Both products write their user-facing messages into the
 * errorMessages list the caller supplies, so one list can gather messages from validation and from
 * the change.
 */
package com.jaltatia.vsp.webconsole.util.password;

import com.jaltatia.vsp.webconsole.util.CommandExecutor;

import java.util.List;

public class PasswordChangeFactory {


    
    public static PasswordChangeValidator createPasswordChangeValidator(String userName,
    		boolean validateOldPassword, String oldPassword, String newPassword, String confirmNewPassword, List<String> errorMessages) {
    	return new PasswordChangeValidatorImpl(userName,validateOldPassword, oldPassword,newPassword, confirmNewPassword, errorMessages);
    }

	public static PasswordChangeManager createLocalLdapPasswordChangeManager(
			String userName, String oldPassword, String newPassword,
			boolean changeOwnPasswd,  List<String> errorMessages, CommandExecutor executor) {
		return new LocalLdapPamPasswordChangerImpl(userName, oldPassword, newPassword, changeOwnPasswd, errorMessages, executor);
	}
}
