/*
 * Replaces Seam's session identity with a two-step login. startAuthentication runs first on the
 * typed username: it logs out any current session and asks an AsgUserRetriever whether the name
 * belongs to an Asg user. If so, it starts a PAM challenge through LinuxPamLoginProxy and switches
 * to challenge mode; otherwise it uses password mode. login() then runs Seam's login under that
 * name, records the outcome with LoginTracker and refreshes backup and NTP status. authStarted and
 * userNameEntered carry state between the two calls and are reset after every attempt; an expired
 * password turns login into logout plus a redirect cookie that isPasswdExpiredRedirect reads.
 */
package com.jaltatia.vsp.security.identity;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.backup.BackupRestoreUtils;
import com.jaltatia.vsp.common.tasks.AsgUserRetriever;
import com.jaltatia.vsp.common.tasks.AsgUserRetrieverImpl;
import com.jaltatia.vsp.security.license.LicenseManagerFactory;
import com.jaltatia.vsp.security.license.LicensePageManager;
import com.jaltatia.vsp.security.linux.LinuxPamLoginProxy;
import com.jaltatia.vsp.security.linux.PamFactory;
import com.jaltatia.vsp.security.tracking.LoginRecord;
import com.jaltatia.vsp.security.tracking.LoginTracker;
import com.jaltatia.vsp.webconsole.action.PasswordChangeStandaloneAction;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CookieUtils;
import com.jaltatia.vsp.webconsole.util.DateAndTimeUtility;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Startup;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.security.Identity;

/**
 * Taking Seam's own identity component name with precedence 20 lets this class be installed in
 * place of the built-in Identity for each session.
 */
@Name("org.jboss.seam.security.identity")
@Scope(ScopeType.SESSION)
@Install(precedence = 20)
@BypassInterceptors
@Startup
public class PamIdentity extends Identity
{
   private static final Logger logger = LoggerHelper.getLogger(PamIdentity.class);
   private static final long serialVersionUID = -7934091631973139888L;

   private String challenge = null;
   private String productId = null;
   /**
    * Set only by startAuthentication: true for Asg users who answer a PAM challenge, false for
    * ordinary password users.
    */
   private boolean challengeAuth = false;
   /**
    * Guards startAuthentication, so repeated calls do nothing until login() or a start failure
    * sets it back to false.
    */
   private boolean authStarted = false;

   private boolean isEnterpriseLdapUser = false;
   private LoginRecord loginRecord = new LoginRecord();

   /**
    * Username as typed; startAuthentication and login() both read it, and login() resets it to the
    * empty string after every attempt, successful or not.
    */
   private String userNameEntered = "";
   private AsgUserRetriever asgUserRetriever = null;
   private boolean asgUser = false;

   private boolean passwordExpired = false;

   private String passwordChangeErrorMessage = "";
   private boolean passwdExpiredRedirect = false;

   @In(value = "facesMessages")
   FacesMessages facesMessages;

   private LicensePageManager licensePageManager = LicenseManagerFactory.createEulaLicensePageManager();

   public boolean isChallengeAuth()
   {
      return challengeAuth;
   }

   public boolean isPasswordAuth()
   {
      return !isChallengeAuth();
   }

   public void setChallengeAuth(boolean challengeAuth)
   {
      this.challengeAuth = challengeAuth;
   }

   public String getChallenge()
   {
      return challenge;
   }

   public void setChallenge(String challenge)
   {
      this.challenge = challenge;
   }

   public String getProductId()
   {
      return productId;
   }

   public void setProductId(String productId)
   {
      this.productId = productId;
   }

   public boolean isAuthStarted()
   {
      return authStarted;
   }

   public void setAuthStarted(boolean authStarted)
   {
      this.authStarted = authStarted;
   }

   public boolean isEnterpriseLdapUser()
   {
      return isEnterpriseLdapUser;
   }

   public void setEnterpriseLdapUser(boolean isEnterpriseLdapUser)
   {
      this.isEnterpriseLdapUser = isEnterpriseLdapUser;
   }

   public boolean isAsgUser()
   {
      return asgUser;
   }

   public void setAsgUser(boolean asgUser)
   {
      this.asgUser = asgUser;
   }

   public LoginRecord getLoginRecord()
   {
      return loginRecord;
   }

   public void setLoginRecord(LoginRecord loginRecord)
   {
      this.loginRecord = loginRecord;
   }

   /**
    * Only the first call of an attempt does any work; later calls return at once while authStarted
    * is true.
    */
   public void startAuthentication()
   {
      logger.info("\n\nPamIdentity.startAuthentication()\n");
      try
      {
         if (!isAuthStarted())
         {
            logger.info("PamIdentity - isAuthStarted = false");
            if (isLoggedIn())
            {
               logger.info("PamIdentity - User is already logged in so unauthenticating the user first");
               identityLogout();
            }
            setAuthStarted(true);

            try
            {
               asgUser = getAsgUserRetriever().isAsgUser(getUserNameEntered());
            }
            catch (Exception e)
            {
               // Reset before throwing so the next call retries the lookup instead of being
               // skipped by the authStarted guard.
               setAuthStarted(false);
               String msg = "Unable to determine if the username entered " + getUserNameEntered()
                  + " is an Asg user or not.";
               logger.error("Error: " + msg + ".  " + e.toString(), e);

               // The localized text comes from the resource key
               // login_unable_to_determine_if_asg_user with the typed username as its argument.
               Object[] args =
               { getUserNameEntered() };
               String localizedMessage = MessageDisplayUtil
                  .constructMessageFromResourceBundle("login_unable_to_determine_if_asg_user", msg, args);

               throw new LoginException(localizedMessage);
            }

            if (asgUser)
            {
               LinuxPamLoginProxy loginProxy = getLinuxPamLoginProxy();
               // The PAM exchange begins here, ahead of login(); if it throws LoginException,
               // challengeAuth keeps its previous value and the catch below resets authStarted.
               loginProxy.startAuthentication(getUserNameEntered());
               logger.info("Setting challengeAuth to true");
               setChallengeAuth(true);
            }
            else
            {
               logger.info("Setting challengeAuth to false");
               setChallengeAuth(false);
            }
         }
      }

      catch (LoginException le)
      {
         logger.error("Exception caught while starting authentication", le);
         setAuthStarted(false);
         FacesContext facesContext = FacesContext.getCurrentInstance();
         // Without a JSF request there is no FacesContext, so the error is only logged.
         if (facesContext != null)
         {
            facesContext.addMessage(null,
               new FacesMessage(FacesMessage.SEVERITY_ERROR, le.getMessage(), le.getMessage()));
         }
      }

   }

   /**
    * Returns the outcome string of Seam's login, except that an expired password forces
    * login_failed_password_expired; a null outcome means failure and triggers a logout.
    */
   @Override
   public String login()
   {
      String ret = null;
      logger.info("login() called for username: [" + getUserNameEntered() + "]");
      try
      {
         setUsername(getUserNameEntered());

         ret = identityLogin();
         logger.info("\n\nsuper.login() - return value = [" + ret + "]\n");

         // The tracker receives both the outcome, which may be null on failure, and this identity.
         setLoginRecord(getLoginTracker().update(ret, this));

         BackupRestoreUtils.reloadLastBackupRestoreStatus();
         DateAndTimeUtility.reloadLastNTPDStartStatus();

      }
      finally
      {
         // Runs even if a step above throws, so an attempt never leaves authStarted set or the
         // typed name behind.
         setAuthStarted(false);
         setUserNameEntered("");

         // Checked after Seam's login so an expired password overrides a success: the user is
         // logged out again and the cookie marks the next request for the password-change
         // redirect.
         if (isPasswordExpired())
         {
            logger.info("User: [" + getUsername()
               + "] - password has expired.Logging out user and redirecting to password change page.");
            ret = "login_failed_password_expired";
            identityLogout();

            CookieUtils.addCookieInHttpServletResponse(FacesContext.getCurrentInstance(),
               PasswordChangeStandaloneAction.PASSWORD_EXPIRED_REDIRECT_COOKIE_NAME,
               PasswordChangeStandaloneAction.PASSWORD_EXPIRED_REDIRECT_COOKIE_VALUE_TRUE);
         }
         else if (ret == null)
         {
            logger.info("login() - Login failed.  return value is  'null' - hence logging the user Out");
            identityLogout();
         }
      }
      logger.info("login() - return value = [" + ret + "]");

      return ret;
   }

   /**
    * Kept apart from login() so a subclass can replace the call to Seam's login; identityLogout
    * and the protected getters below can be overridden in the same way.
    */
   protected String identityLogin()
   {
      return super.login();
   }

   protected void identityLogout()
   {
      super.logout();
   }

   @Override
   public boolean isLoggedIn()
   {
      return super.isLoggedIn();
   }

   protected LoginTracker getLoginTracker()
   {
      return LoginTracker.getInstance();
   }

   /**
    * Creates the retriever on first use and keeps it for the life of this session identity.
    */
   protected AsgUserRetriever getAsgUserRetriever()
   {
      if (asgUserRetriever == null)
      {
         asgUserRetriever = new AsgUserRetrieverImpl();
      }
      return asgUserRetriever;
   }

   public LicensePageManager getLicensePageManager()
   {
      return licensePageManager;
   }

   public void setLicenseManager(LicensePageManager licensePageManager)
   {
      this.licensePageManager = licensePageManager;
   }

   public String getUserNameEntered()
   {
      return userNameEntered;
   }

   public void setUserNameEntered(String userNameEntered)
   {
      this.userNameEntered = userNameEntered;
   }

   public boolean isPasswordExpired()
   {
      return passwordExpired;
   }

   public void setPasswordExpired(boolean passwordExpired)
   {
      this.passwordExpired = passwordExpired;
   }

   public String getPasswordChangeErrorMessage()
   {
      return passwordChangeErrorMessage;
   }

   public void setPasswordChangeErrorMessage(String passwordChangeErrorMessage)
   {
      this.passwordChangeErrorMessage = passwordChangeErrorMessage;
   }

   public boolean isPasswdExpiredRedirect()
   {
      logger.info("isPasswdExpiredRedirect() called.  passwdExpiredRedirect = [" + passwdExpiredRedirect + "]");

      // Reads the cookie that login() sets on an expired password, looked up by the same name and
      // true-value constants.
      Cookie cookie = CookieUtils.findCookieInHttpServletRequest(FacesContext.getCurrentInstance(),
         PasswordChangeStandaloneAction.PASSWORD_EXPIRED_REDIRECT_COOKIE_NAME,
         PasswordChangeStandaloneAction.PASSWORD_EXPIRED_REDIRECT_COOKIE_VALUE_TRUE);

      // The field is recomputed from the request on every call, so a value stored through
      // setPasswdExpiredRedirect lasts only until the next read.
      if (cookie != null)
      {
         passwdExpiredRedirect = true;
      }
      else
      {
         passwdExpiredRedirect = false;
      }
      logger.info("isPasswdExpiredRedirect(): passwdExpiredRedirect = [" + passwdExpiredRedirect + "]");

      return passwdExpiredRedirect;
   }

   public void setPasswdExpiredRedirect(boolean passwdExpiredRedirect)
   {
      this.passwdExpiredRedirect = passwdExpiredRedirect;
   }

   /**
    * Asks PamFactory for a proxy tied to this identity on each call; nothing is cached here.
    */
   public LinuxPamLoginProxy getLinuxPamLoginProxy()
   {
      return PamFactory.createLinuxPamLoginProxy(this);
   }
}
