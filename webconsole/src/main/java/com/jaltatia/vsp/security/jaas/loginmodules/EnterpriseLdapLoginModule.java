package com.jaltatia.vsp.security.jaas.loginmodules;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.bean.EnterpriseLDAPConfigurationBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.EnterpriseLdapUtil;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

/**
 * LoginModule for authenticating / authorising users against Enterprise LDAP.
 * The VSP roles found in LDAP are added to the user later, on commit.
 *
 */
public class EnterpriseLdapLoginModule extends AbstractLoginModule implements MessageConstants{

    private static final Logger logger = LoggerHelper.getLogger(EnterpriseLdapLoginModule.class);

    public EnterpriseLdapLoginModule()
    {
    }


    /**
     * Abstract method overridden here Authentication is done here in against Enterprise LDAP server.
     */
    public boolean validate(String userName, char[] password) throws LoginException {

    	logger.info("EnterpriseLdapLoginModule.validate()");

    	if(!isAuthStarted())
    	{
    		logger.info("EnterpriseLdapLoginModule.validate() called more than once during this login operation.");
    		logger.info("user: [" + getIdentity().getUsername() + "] isLoggedIn ? [" + getIdentity().isLoggedIn() + "]");

    		if( getIdentity().isLoggedIn() &&
    			getIdentity().getUsername().compareTo(getIdentity().getPrincipal().getName()) == 0
    		    )
    		{
    			logger.info("User: [" + getIdentity().getUsername() + "] is already logged in - returning true");
    			return true;
    		}

    		logger.info("User: [" + getIdentity().getUsername() + "] is not logged in - returning false");

    		return false;
    	}

    	/* check if user ASG user before trying enterpriseldap authentication */
    	if( getIdentity().isAsgUser() )
    	{
    		logger.info("EnterpriseLdapLoginModule - User [" + userName + "] is a ASG user, hence returning false for enterpriseLdap auth.");
    		return false;
    	}
    	enterpriseLdapMemberOf = new ArrayList<String>();
    	EnterpriseLDAPConfigurationBean ldapConfiguration = EnterpriseLdapUtil.loadLDAPConfiguration();

    	/* Enterprise LDAP uses the ENTERPRISE LDAP configuration to do the authentication */
		if(ldapConfiguration.isEnterpriseLDAPEnabled()){

			List<String> vspRolesInLdap = EnterpriseLdapUtil.getVspRoleInEnterpriseLDAP(userName, new String(password));
			if(vspRolesInLdap!=null && vspRolesInLdap.size()>0)
			{

 				logger.info("User authenticated successfully in LDAP.");
 				enterpriseLdapMemberOf = vspRolesInLdap;
 				setEnterpriseLdapUser( true );

 				return true;
			}

			logger.error("-Failure in Enterprise LDAP Authentication ");

		}else{
			logger.info("EnterpriseLDAP is not enabled hence cannot authenticate this user against EnterpriseLDAP.");
		}

		throw new LoginException(getErrorMessageFromResourceBundle("login_failed","Login failed. Please try again."));

    }
}
