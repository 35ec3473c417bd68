/*
 * Checks the fields of a password-change form and collects one localized message for each failed
 * check. validatePassword runs every check instead of stopping at the first failure, so one call
 * can add several messages, and it returns false if any check failed. When old-password validation
 * is requested, it requires a non-blank old password and also asks PamUtils.validatePassword to
 * accept the user name and old password. The new and confirm fields must both be non-blank and
 * exactly equal. Messages go into the list passed to the constructor.
 */
package com.jaltatia.vsp.webconsole.util.password;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.PamUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PasswordChangeValidatorImpl implements PasswordChangeValidator {

      private static Logger logger = LoggerHelper.getLogger(PasswordChangeValidatorImpl.class);
	  private String userName;
      private boolean validateOldPassword = false;
      private String oldPassword = "";
      private String newPassword = "";
      private String confirmNewPassword = "";
      /**
       * Replaced in the constructor by a new list when null is passed, so adding a message never
       * meets a null list.
       */
      private List<String> returnErrorMessages;


      public PasswordChangeValidatorImpl(String userName,
    		  boolean validateOldPasswd, String oldPassword, String newPassword,
            String confirmNewPassword,
            List<String> returnErrorMessages){
    	  this.userName=userName;
         this.validateOldPassword = validateOldPasswd;
         this.oldPassword = oldPassword;
         this.newPassword = newPassword;
         this.confirmNewPassword = confirmNewPassword;
         this.returnErrorMessages = returnErrorMessages;

         if (this.returnErrorMessages == null) {
            this.returnErrorMessages = new ArrayList<String>();
         }
    }


      @Override
      public boolean validatePassword(){
         boolean result = true;

        logger.info("validatePassword() called.");
      
        // The two old-password checks run independently: a blank old password is still sent to
        // PamUtils.validatePassword, so it can add both the required and the incorrect message.
        if (this.validateOldPassword) {
           // Old password is required.
           if (StringUtils.isBlank(this.oldPassword)) {
              logger.error("Old Password is required but not specified.");
              String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
                 "passwordChange_oldPassword_required", "Old Password is required.", (Object[])null);
              returnErrorMessages.add(msg);
              result = false;
           }

           //check if they type correct old passwd.
           if ( !PamUtils.validatePassword(this.userName, this.oldPassword, true) ) {
              logger.error("Old Password value is incorrect.");
              String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
                 "passwordChange_oldPassword_invalid", "Old Password value is incorrect.", (Object[])null);
              returnErrorMessages.add(msg);
              result = false;
           }
        }

        // New password is required.
        if (StringUtils.isBlank(this.newPassword)) {
           logger.error("New Password is required but not specified.");
           String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
              "passwordChange_newPassword_required", "New Password is required.", (Object[])null);
           returnErrorMessages.add(msg);
           result = false;
        }

        // Confirm new password is required.
        if (StringUtils.isBlank(this.confirmNewPassword)) {
           logger.error("Confirm New Password is required but not specified.");
           String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
              "passwordChange_confirmNewPassword_required", "Confirm New Password is required.", (Object[])null);
           returnErrorMessages.add(msg);
           result = false;
        }

        //check if new passwd and confirm are same
        if(!StringUtils.equals(this.newPassword, this.confirmNewPassword)){
           logger.error("New Password and Confirm Password do not match.");
           String msg = MessageDisplayUtil.constructMessageFromResourceBundle(
              "passwordChange_NewAndConfirmDoNotMatch", "New Password and Confirm Password do not match.", (Object[])null);
           returnErrorMessages.add(msg);
           result = false;
        }
		logger.info("validatePassword() - returning result: [" + result + "]");

	    return result;
	}

}
