/*
 * Backs the password change page as a Seam conversation-scoped component that holds the old, new
 * and confirmation passwords entered by the user and runs the change for the current user.
 * changePassword first builds a validator from PasswordChangeFactory and only calls the factory's
 * change manager when validation passes. Both objects write into one shared error list, which is
 * then shown as error messages, while success produces a single info message. getPasswdRules
 * separately builds the rules text from a resource bundle key chosen by whether a flag file exists
 * on disk.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.password.PasswordChangeFactory;
import com.jaltatia.vsp.webconsole.util.password.PasswordChangeManager;
import com.jaltatia.vsp.webconsole.util.password.PasswordChangeValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.security.Identity;

@Scope(ScopeType.CONVERSATION)
@Name("passChangeAction")
public class PasswordChangeAction extends VABaseAction implements MessageConstants
{

    private static final long serialVersionUID = -2149371024615699138L;
    private static Logger logger = LoggerHelper.getLogger(PasswordChangeAction.class);
    /**
     * Fields start as empty strings rather than null, so the validator receives "" for any value
     * the page never set.
     */
    private String oldPassword = "";
    private String newPassword = "";
    private String confirmNewPassword = "";
    /**
     * Handed to the password change manager; the no-arg constructor creates its own, and the other
     * constructor takes one from the caller.
     */
    private CommandExecutor executor;

    private boolean throwExceptionOnError = false;
    /**
     * Protected so a subclass can force it; passed to the validator together with oldPassword.
     */
    protected boolean validateOldPassword = false;
    /**
     * Passed to the change manager; defaults to true and is left at true by both constructors.
     */
    private boolean changeOwnPasswd = true;

    /**
     * Cache that getPasswdRules overwrites on every call, so a value given to setPasswdRules does
     * not survive the next read.
     */
    private String passwdRules = "";

    /**
     * Supplied by Seam injection; changePassword uses it to show both error and success messages.
     */
    @In private FacesMessages facesMessages;

    public PasswordChangeAction()
    {
        executor = new CommandExecutor();
    }

    /**
     * Leaves oldPassword at "" and changeOwnPasswd at true, so callers of this constructor supply
     * the old password through the setter if it is needed.
     */
    public PasswordChangeAction(CommandExecutor executor, String newPassword, String confirmNewPassword,
            boolean validateOldPassword,
            boolean throwExceptionOnError)
    {
        this.executor = executor;
        this.newPassword = newPassword;
        this.confirmNewPassword = confirmNewPassword;
        this.validateOldPassword = validateOldPassword;
        this.throwExceptionOnError = throwExceptionOnError;
    }

    /**
     * Returns true only when the validator accepts the input and the manager then reports success;
     * the result is also shown to the user as messages.
     */
    public boolean changePassword()
    {
        boolean result = false;
        // One list shared by the validator and the manager, so any messages either adds are
        // displayed together on failure.
        List<String> errorMessages = new ArrayList<String>();
        // getUserName is overridable, so a subclass can supply a name other than the Seam
        // identity's.
        String userName = getUserName();

        // Message arguments for the success text, filling in the user name.
        Object[] args = new Object[]
        { userName };

        PasswordChangeValidator validator = PasswordChangeFactory
                .createPasswordChangeValidator(getUserName(),
                        validateOldPassword, oldPassword,
                        newPassword, confirmNewPassword, errorMessages);

        // validate syntax and ordinary validation
        if (result = validator.validatePassword())
        {
            logger.info("PasswordChangeAction.changePassword() - changeOwnPasswd = [" + changeOwnPasswd + "]");
            // Reached only after validation passed; result is then replaced by the manager's
            // outcome, so a failed change still reports false.
            PasswordChangeManager passwdChanger = PasswordChangeFactory.createLocalLdapPasswordChangeManager(userName,
                    oldPassword,
                    newPassword,
                    changeOwnPasswd,
                    errorMessages,
                    executor);
            result = passwdChanger.changePassword();
        }
        // On failure each collected message is logged with its index and then shown with error
        // severity.
        if (!result)
        {
            logger.info("Trying to display [" + errorMessages.size() + "] faces error messages\n");
            for (int ii = 0; ii < errorMessages.size(); ii++)
            {
                logger.info("error message [" + ii + "] = [" + errorMessages.get(ii) + "]");
            }
            MessageDisplayUtil.displayMultipleMessagesRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    errorMessages);
        }
        else
        {
            logger.info("Password has been changed successfully for " + userName);
            // Displays the "passwordChange_succeeded" key, with a built-in English text and the
            // user name as its argument.
            MessageDisplayUtil
                    .displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
                            "passwordChange_succeeded",
                            "Password Change Succeeded for: " + userName,
                            args, null);
        }
        return result;
    }

    /**
     * @return the oldPassword
     */
    public String getOldPassword()
    {
        return oldPassword;
    }

    /**
     * @param oldPassword the oldPassword to set
     */
    public void setOldPassword(String oldPassword)
    {
        // The argument must be non-null; leading and trailing whitespace is dropped before
        // storing, which the other two setters do as well.
        this.oldPassword = oldPassword.trim();
    }

    /**
     * @return the newPassword
     */
    public String getNewPassword()
    {
        return newPassword;
    }

    /**
     * @param newPassword the newPassword to set
     */
    public void setNewPassword(String newPassword)
    {
        this.newPassword = newPassword.trim();
    }

    /**
     * @return the confirmNewPassword
     */
    public String getConfirmNewPassword()
    {
        return confirmNewPassword;
    }

    /**
     * @param confirmNewPassword the confirmNewPassword to set
     */
    public void setConfirmNewPassword(String confirmNewPassword)
    {
        this.confirmNewPassword = confirmNewPassword.trim();
    }

    /**
     * Reads the user name from the current Seam Identity.
     */
    public String getUserName()
    {
        Identity id = Identity.instance();
        return id.getUsername();
    }

    public boolean isChangeOwnPasswd()
    {
        return changeOwnPasswd;
    }

    public void setChangeOwnPasswd(boolean changeOwnPasswd)
    {
        this.changeOwnPasswd = changeOwnPasswd;
    }

    public String loadPasswordChangePage()
    {
        // Navigation target returned to JSF as a view path string.
        return "/useradmin/vsp-password-change.action";
    }

    /**
     * Selects one of two resource keys by the flag-file check and passes the matching built-in
     * English text with it. For example, when the flag file is absent, the key is
     * "passwordChange_rules_for_non_advanced_passwords".
     */
    public String getPasswdRules()
    {
        logger.info("getPasswdRules().");

        // Empty argument array, so no placeholders are filled in the rules text.
        Object[] msgArguments = new Object[0];
        boolean isEnabledAdvancedPasswords = isEnabledAdvancedPasswordsFlag();

        logger.info("isEnabledAdvancedPasswords = [" + isEnabledAdvancedPasswords + "]");

        String msgNonAdvancedPasswords = "\nPassword should abide by the following rules:"
                + "\n  * Password must be at least 8 characters long."
                + "\n  * Upper-case letter used as the first character, digit used as the last character or username are not counted in password length."
                + "\n  * More than 5 repeating characters are counted as 5 in password length."
                + "\n  * Password cannot match one of the last ten passwords."
                + "\n  * Password cannot change more than once in 24 hours.";

        String msgAdvancedPasswords = "\nPassword should abide by the following rules:"
                + "\n  * Password length should be at least fifteen characters."
                + "\n  * Password must contain at least 1 uppercase letter, 1 lowercase letter, 1 digit and 1 special character."
                + "\n  * Upper-case letter used as the first character, digit used as the last character, username are not counted in password length or for previous rule."
                + "\n  * More than 5 repeating characters are counted as 5 in password length."
                + "\n  * Password cannot match one of the last ten passwords."
                + "\n  * Password cannot be part of a dictionary word."
                + "\n  * Password similar to the previous password is not allowed."
                + "\n  * Password cannot change more than once in 24 hours."
                + "\n  * User account will be temporarily locked with three consecutive login failures.";

        if (isEnabledAdvancedPasswords)
        {
            // Send the advancedPassword msg:
            passwdRules = MessageDisplayUtil.constructMessageFromResourceBundle(
                    "passwordChange_rules_for_advanced_passwords", msgAdvancedPasswords, msgArguments);

        }
        else
        {
            // Send non advanced password msg:
            passwdRules = MessageDisplayUtil.constructMessageFromResourceBundle(
                    "passwordChange_rules_for_non_advanced_passwords", msgNonAdvancedPasswords, msgArguments);
        }
        logger.info("getPasswdRules() - passwdRules = [" + passwdRules + "]");

        return passwdRules;
    }

    public void setPasswdRules(String passwdRules)
    {
        this.passwdRules = passwdRules;
    }

    /**
     * Returns true only when the flag file exists at the fixed path. Any exception raised during
     * the check is logged and gives false, so the initial true is replaced on every path.
     */
    public boolean isEnabledAdvancedPasswordsFlag()
    {
        logger.info("isEnabledAdvancedPasswordsFlag()-> entered");

        File flagFile = null;
        boolean result = true;

        try
        {
            flagFile = new File("/vspdata/security/enabledAdvancedPasswords.flag");
            result = flagFile.exists();
        }
        catch (Exception e)
        {
            logger.error("An error occurred while trying to determine if Advanced Password flag is enabled or not: "
                    + e.toString(), e);
            result = false;
        }
        return result;
    }

}
