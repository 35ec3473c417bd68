/*
 * Handles a password change where the user name is set directly on this component instead of being
 * read from the Seam identity. Before delegating to the parent's changePassword, it forces
 * old-password validation and own-password mode on. After the attempt it deletes the
 * password-expired redirect cookie, whether or not the change succeeded.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CookieUtils;

import javax.faces.context.FacesContext;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Scope(ScopeType.CONVERSATION)
@Name("passChangeStandaloneAction")
public class PasswordChangeStandaloneAction extends PasswordChangeAction
{

    /**
     * Cookie name and its two values, passed to CookieUtils to delete the redirect flag after a
     * change attempt.
     */
    public static String PASSWORD_EXPIRED_REDIRECT_COOKIE_NAME = "passwdExpiredRedirect";
    public static String PASSWORD_EXPIRED_REDIRECT_COOKIE_VALUE_TRUE = "true";
    public static String PASSWORD_EXPIRED_REDIRECT_COOKIE_VALUE_FALSE = "false";

    private static final long serialVersionUID = -2149371024615699138L;

    private static Logger logger = LoggerHelper.getLogger(PasswordChangeStandaloneAction.class);

    /**
     * Returned by the overridden getUserName, so the parent's changePassword validates and changes
     * the password for this name.
     */
    private String userName = ""; // used instead of the Identity user name

    @In private FacesMessages facesMessages;

    public PasswordChangeStandaloneAction()
    {
        validateOldPassword = true;
        setChangeOwnPasswd(true); // Always true
    }

    public PasswordChangeStandaloneAction(CommandExecutor executor, String newPassword, String confirmNewPassword,
            boolean validateOldPassword,
            boolean throwExceptionOnError)
    {
        super(executor, newPassword, confirmNewPassword, validateOldPassword, throwExceptionOnError);
        logger.info("PasswordChangeStandaloneAction called");
        setChangeOwnPasswd(true); // Always true
    }

    @Begin(join = true)
    @Override
    public boolean changePassword()
    {
        // Both flags are set again on every call, which undoes any change made through the
        // inherited setter or protected field since construction.
        validateOldPassword = true;
        setChangeOwnPasswd(true); // Always true
        // The cookie is removed after this call, regardless of the result.
        boolean result = super.changePassword();
        // Remove the cookie flag:
        CookieUtils.deleteCookieFromHttpServletResponse(FacesContext.getCurrentInstance(),
                PASSWORD_EXPIRED_REDIRECT_COOKIE_NAME, PASSWORD_EXPIRED_REDIRECT_COOKIE_VALUE_TRUE,
                PASSWORD_EXPIRED_REDIRECT_COOKIE_VALUE_FALSE);
        return result;
    }

    /**
     * These overrides only delegate to the parent.
     */
    @Override
    public String getOldPassword()
    {
        return super.getOldPassword();
    }

    @Override
    public void setOldPassword(String oldPassword)
    {
        super.setOldPassword(oldPassword);
    }

    @Override
    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

}
