/*
 * Implements the JAAS login lifecycle shared by the concrete login modules, leaving only the
 * credential check to each subclass's validate. initialize stores the Subject, handler and
 * options. login gathers name and password through the handler, rejects empty values and records
 * whether validate accepted them. commit then adds a VspPrincipal to the Subject and adds Seam
 * Identity roles chosen by the module's runtime class, while abort and logout reset the flags and
 * wipe the held credentials. initialize must run before login, and login before commit, because
 * commit reads the username and success flag that login leaves behind.
 */
package com.jaltatia.vsp.security.jaas.loginmodules;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.security.identity.PamIdentity;
import com.jaltatia.vsp.security.roles.RoleMapper;
import com.jaltatia.vsp.security.roles.VspPrincipal;
import com.jaltatia.vsp.security.roles.VspRoleMapper;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.faces.context.FacesContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.security.Identity;

/**
 * Abstract LoginModule. LDAP / PAM LoginModules extend this class.
 *
 */

public abstract class AbstractLoginModule implements LoginModule {

	private Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * JAAS configuration options, read by subclasses through getOptions; LinuxPamLoginModule looks
     * up its PAM service name here.
     */
    private Map<String, ?> options;

    /**
     * Credentials are held from a successful login until commit, abort or logout calls cleanState;
     * a failed login wipes them at once.
     */
    private String username;
    private char[] password;
    private boolean isLoginSucceeded = false;
    /**
     * Set only by commit, so abort can tell a committed login, which needs a full logout, from an
     * uncommitted one.
     */
    private boolean commitSucceeded;
    private Vector<String> roles = null;

    protected static final String LDAP_IDENTIFICATION_KEY = "ldap";
	protected static final String ENTERPRISE_LDAP = "enterprise";
	protected static final String LOCAL_LDAP = "local";
	protected static final String LINUX_SERVICE = "service";
	public static final String VSP_ROLE_ADMINISTRATOR = "administrator";
    public static final String VSP_ROLE_ADVANCED_ADMINISTRATOR = "advancedadministrator";
	/**
	 * Filled by EnterpriseLdapLoginModule.validate with the roles found in LDAP, and consumed on
	 * commit by addRoleForEnterpriseLDAP, which refuses an empty list.
	 */
	public List<String> enterpriseLdapMemberOf = new ArrayList<String>();

	private PamIdentity identity = new PamIdentity();

    private static final Logger logger = LoggerHelper.getLogger(AbstractLoginModule.class);

    protected short callCounter = 0;

    public AbstractLoginModule() {
    }

    /**
     * Invoked this by JAAS to initialize this LoginModule
     *
     * @param subject
     * @param callbackHandler
     * @param sharedState
     * @param options
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map<String, ?> sharedState, Map<String, ?> options) {
    	if( logger.isFineEnabled() )
    		logger.fine("in initialize method ");
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.options = options;

    }

    /**
     * Authenticate the user by prompting for a username and password.
     *
     * @return true if authenticated
     */

    public boolean login()
    throws LoginException {
        roles = new Vector<String>();

        // prompt for a username and password
        if (callbackHandler == null) {
        	// Without a handler there is no way to obtain credentials, so login fails before
        	// validate is ever reached.
        	logger.error("No CallbackHandler available.");
            throw new LoginException("No CallbackHandler available.");
        }


        try {
			// Index 0 is the name and index 1 is the password or null; any failure while asking
			// the handler, such as an unsupported callback, surfaces as a LoginException carrying
			// its message.
			String[] details = getUserAndPasswordDetails();
			username = details[0];
			password = details[1] == null ? null : details[1].toCharArray();
		} catch (Exception e) {
			logger.error(e);
			throw new LoginException(e.getMessage());
		}

        // Both checks run before validate, so an empty name or a missing or zero-length password
        // never reaches LDAP or PAM.
        if(username == null || username.length() == 0){
        	throw new LoginException ("username is null or blank");
        }

        if(password == null || password.length == 0){
        	throw new LoginException ("Password is null or blank");
        }

        // The subclass does the actual check; it may also throw LoginException, in which case
        // neither this assignment nor the wipe below runs.
        isLoginSucceeded = validate(username, password);
        logger.info("login() - LoginSucceeded=" + isLoginSucceeded );

		// On rejection commit will not run, so the credentials are overwritten with spaces and
		// dropped here; on success they stay for commit, which needs the username.
		if( !isLoginSucceeded ) {
			username = null;
			for (int i = 0; i < password.length; i++)
				password[i] = ' ';
			password = null;
		}

        return isLoginSucceeded;
    }

    /**
     * After a successful login, add this users to a Subject.
     *
     * @return true if successful, false if the login did not succeed
     */
    public boolean commit()
    throws LoginException {
    	if(this instanceof LinuxPamLoginModule)
    		logger.info("commit() called for LinuxPamLoginModule");
    	else if( this instanceof EnterpriseLdapLoginModule)
    		logger.info("commit() called for EnterpriseLdapLoginModule");
    	else if( this instanceof LinuxAsgLoginModule )
    		logger.info("commit() called for LinuxAsgLoginModule");
    	else
    		logger.info("commit() called for Unknown Login Module");

        if (!isLoginSucceeded) {
            return false;
        } else {
            // add a Principal (authenticated identity)
            addUserPrincipal( username );
            addRole(username);

            // Set only after the principal and roles are in place, so a LoginException from
            // addRole leaves it false and abort then takes the uncommitted branch.
            commitSucceeded = true;
            // in any case, clean out state

            cleanState();

            return true;
        }
    }

    /**
     * Add Role to the user.
     * @param loginName
     * @throws LoginException
     */
	protected void
    addRole(String loginName)
	throws LoginException {

		// The role source depends on the concrete class: local PAM users get roles mapped from
		// their Linux groups, enterprise users get the roles found in LDAP, and ASG users get a
		// fixed role. Any other subclass, such as LdapLoginModule, fails at commit.
		if	(       this instanceof LinuxPamLoginModule)
			this.addRoleForLocalLdap(loginName, false);
		else if	(	this instanceof EnterpriseLdapLoginModule)
			this.addRoleForEnterpriseLDAP( loginName, false );
		else if	( 	this instanceof LinuxAsgLoginModule )
			this.addRoleForLinuxAsg(loginName, false);

		else {
			throw new LoginException("Invalid LoginModule : [" + this.getClass().getName() + "] specified." );
		}
	}

	private
	void
	addRoleForEnterpriseLDAP( String loginName, boolean populateFacesMessage )
	throws LoginException {
		logger.info("Trying to add role(s) for Enterprise LDAP user: [" + loginName + "]");
		// An empty list means validate stored no roles, so the user is refused rather than
		// committed without roles.
		if(enterpriseLdapMemberOf.size()<1 )
		{
			String errMsg = "Unable to add role for user: [" + loginName + "] to Seam Identity.";
			logger.error(errMsg);
			throw new LoginException(errMsg);
		}

		Identity id = Identity.instance();
		if( id == null ) {
			String errMsg = "Unable to add role for user: [" + loginName + "] to Seam Identity.";
			logger.error(errMsg);
			throw new LoginException(errMsg);
		}
		for( String role : enterpriseLdapMemberOf ) {
			logger.info( "Adding role: [" + role + "] for user: [" + loginName + "]" );
			id.addRole(role);
		}
	}

	/**
	 * Roles come from the user's Linux groups, except that the name craft in any case, for example
	 * "CRAFT", skips the lookup, leaves roles null and commits with no roles added.
	 */
	private
	void
	addRoleForLocalLdap( String loginName, boolean populateFacesMessage )
	throws LoginException {
		logger.info("Trying to add role(s) for local LDAP user: [" + loginName + "]");

		List<String> roles = null;
		if (!loginName.equalsIgnoreCase("craft"))
			roles = getVspRolesForLinuxUser(loginName);
		// The group lookup above runs first, so its failure is reported before a missing Identity
		// is.
		Identity id = Identity.instance();
		String errMsg ;
		if(id == null) {
			errMsg = "Unable to add role for user: [" + loginName + "] to Seam Identity.";
			logger.error(errMsg);
			throw new LoginException(errMsg);
		}

		if (roles != null) {
			for( String role : roles ) {
				logger.info( "Adding role: [" + role + "] for user: [" + loginName + "]" );
				id.addRole(role);
			}
		}
		
	}
	
	/**
	 * Every user committed by LinuxAsgLoginModule gets exactly the advanced administrator role,
	 * whatever the login name.
	 */
	private
	void
	addRoleForLinuxAsg( String loginName, boolean populateFacesMessage )
	throws LoginException {
		logger.info("Trying to add role(s) for Linux Asg user: [" + loginName + "]");
		List<String> roles = null;
		
		//Here setting advancedadministrator as role in case of ASG user
		List<String> craftRole = new ArrayList<String>();
		craftRole.add(VSP_ROLE_ADVANCED_ADMINISTRATOR);
		roles = craftRole;
		
		Identity id = Identity.instance();
		String errMsg ;
		if(id == null) {
			errMsg = "Unable to add role for user: [" + loginName + "] to Seam Identity.";
			logger.error(errMsg);
			throw new LoginException(errMsg);
		}
		for( String role : roles ) {
			logger.info( "Adding role: [" + role + "] for user: [" + loginName + "]" );
			id.addRole(role);
		}

	}

    /**
     * The flag is kept on the session PamIdentity rather than on the module, so it stays visible
     * to other code using that identity.
     */
    protected boolean
    isEnterpriseLdapUser()
    {
    	return getIdentity().isEnterpriseLdapUser( );
    }

    protected void
    setEnterpriseLdapUser( boolean isEnterpriseLdapUser )
    {
    	getIdentity( ).setEnterpriseLdapUser( isEnterpriseLdapUser );
    }

    /**
     *  Abstract method - invoked from login method
     *  Authentication is done here in derived classes.
     */
    public abstract boolean validate(String userName, char[] password) throws LoginException;


    /**
     * Method to abort the authentication process
     *
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    public boolean abort()
    throws LoginException {
        // Three cases, following JAAS: with nothing to undo it returns false; a login that passed
        // but was not committed is reset locally; a committed login goes through logout, which
        // also calls logout on the Seam Identity.
        if (!isLoginSucceeded) {
            return false;
        } else if (isLoginSucceeded && !commitSucceeded) {
            isLoginSucceeded = false;
            cleanState();
        } else {
            logout();
        }
        return true;
    }

    /**
     * Logout a user from the Seam Identity.
     *
     * @return true if the user was logged out; throws a LoginException if the Seam Identity is unavailable
     */
    public boolean logout()
    throws LoginException {
        // Flags and credentials are reset before the Identity lookup, so the module is cleared
        // even when that lookup fails and a LoginException follows.
        isLoginSucceeded = false;
        commitSucceeded = false;
        cleanState();
        Identity id = Identity.instance();
        if( id != null ) {
        	id.logout();
            return true;
        }

        // Seam Identity is unavailable.
        String errMsg = "Unable to logout user: [" + username + "] as Seam Identity is unavailable.";
        logger.error(errMsg);
        throw new LoginException(errMsg);
    }

    protected CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    protected Map<String, ?> getOptions() {
        return options;
    }

    /**
	 * Methods to get the user and password details from the callbackHandler
	 */
	public String[] getUserAndPasswordDetails() throws Exception {
		String details[] = {null, null};
        NameCallback nameCallback = new NameCallback("User name: ", "default");
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        Callback[] callbacks = { nameCallback, passwordCallback };
        try {
            getCallbackHandler().handle(callbacks);
            details[0] = nameCallback.getName();
            char[] tmpPassword = passwordCallback.getPassword();
            if (tmpPassword != null) {
                // The password is copied and the callback's own array is cleared before the copy
                // is turned into a String for login.
                char[] password = new char[tmpPassword.length];
                System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
                passwordCallback.clearPassword();
                details[1] = new String(password);
            }
            return details;
        } catch (IOException ioe) {
            throw new Exception(ioe.toString());
        } catch (UnsupportedCallbackException uce) {
            throw new Exception("Error: allbackHandler does not support: " +
                        uce.getCallback().toString());
        }
	}

    /**
     * Add the user Principal if it has not already been added
     *
     */
    private void addUserPrincipal(String username) {

        // contains uses the principal's equals, so an equal principal already in the Subject is
        // not added twice.
        VspPrincipal principalObject = new VspPrincipal(username);

        // Add the principal only if the subject does not already contain it
        if (!subject.getPrincipals().contains(principalObject)) {
            subject.getPrincipals().add(
              principalObject);
        }

    }
    
    public void setRoles(Vector<String> roles) {
		this.roles = roles;
	}

    /**
     * Clean out state because of a invocation of login/logout or abort method
     */
    protected void cleanState() {
        // Called by commit, abort and logout; the password characters are overwritten with spaces
        // before the reference is dropped, and the role list is emptied and nulled.
        username = null;
        if (password != null) {
            for (int i = 0; i < password.length; i++) {
                password[i] = ' ';
            }
            password = null;
        }
        if( roles != null )
        	roles.clear();
        roles = null;
    }

    protected
    CommandExecutorOutput
    executeCommand( String[] cmds )
    throws Exception {
		// Returns the output only for exit value 0; a non-zero exit is logged and thrown as an
		// Exception whose message holds the command line, exit value and error text.
		CommandExecutor ce = new CommandExecutor();

		CommandExecutorOutput output = null;
		output = ce.execute(cmds);

		String msg = "Command: [" + StringUtils.join(cmds, " ") + "] executed successfully." +
				     "\nExit Value: [" + output.getExitValue() + "]" +
				     "\nError: [" + output.getError() + "]";
		logger.info(msg);

		if( output != null ) {
			if( output.getExitValue() == 0 ) {
				return output;
			} else {
				logger.error(msg);
				throw new Exception(msg);
			}
		}

		logger.info("Command output is null");
    	return output;
    }

    protected List<String>
    getVspRolesForLinuxUser( String userName )
    throws LoginException {
		// Runs the configured user-identity command for the name and reads its output as group
		// names separated by spaces or newlines. For example, "staff wheel\n" gives [staff,
		// wheel], which VspRoleMapper then maps to VSP roles.
		final String[] cmds = { CommandConstants.USER_IDENTITY_CMD, CommandConstants.USER_IDENTITY_CMD_OPTION, userName };
		CommandExecutorOutput co;
		try {
			co = executeCommand( cmds );
		} catch (Exception e) {
			String msg = "Error occured while trying to retrieve group information for user: " + userName + " Error is: " + e.toString();
			logger.error(msg);
			throw new LoginException(msg);
		}


		String groups = co.getOutput();
		logger.info("\nOutput of the linux groups command is: [" + groups + "]" +
				    "\nExitValue: ["   + co.getExitValue() + "]" +
				    "\nError stream: [" + co.getError() + "]" );
		groups = groups.trim();

		List<String> linuxUserGroups = new ArrayList<String>();
		StringTokenizer strtok = new StringTokenizer( groups, " \n" );
		while( strtok.hasMoreTokens() ) {
			linuxUserGroups.add(strtok.nextToken());
		}

		try {
		    // A LoginException thrown inside this try for an empty mapping is caught by the
		    // handler below and rethrown with the "Unable to get" prefix around it.
		    RoleMapper  roleMapper = VspRoleMapper.getInstance();
			List<String> vspRoles = roleMapper.getVspRoles(linuxUserGroups);

			if( vspRoles == null || vspRoles.size() == 0 ) {
				String msg = "Could not map any of the linux user groups: [" + groups + "] to a Vsp role.";
				logger.error(msg);
				throw new LoginException ("Could not map any of the linux user groups to a Vsp role.");
			}
			return vspRoles;
		} catch (Exception e) {
			String msg = "Unable to get the information to map user to Vsp Role: " + e.toString();
			logger.error(msg);
			throw new LoginException(msg);
		}
	}

    protected
	String getErrorMessageFromResourceBundle( String msgKey, String defaultMsg ) {
		FacesContext context = FacesContext.getCurrentInstance();
		Locale locale = Locale.getDefault();
		if( context != null )
			locale = context.getViewRoot().getLocale();
		return ResourceBundleHelper.getInstance().getResourceValue(msgKey, defaultMsg, locale);
	}

    protected
	PamIdentity getIdentity() {
    	PamIdentity id;
		try {
			// Looks up Seam's identity component in the session context and casts it to
			// PamIdentity; only an exception switches to the per-module fallback.
			id = (PamIdentity)Contexts.getSessionContext().get("org.jboss.seam.security.identity");
		} catch (Exception e) {
			if( identity == null )
				identity = new PamIdentity();
			id = identity;
		}
		return id;
	}

    /**
     * True while a login operation is under way; the subclasses treat false as a repeated validate
     * call for the same login.
     */
    public boolean isAuthStarted() {
    	return getIdentity().isAuthStarted();
    }

    /**
     * Sets the value to true as a flag to show that authentication has started.
     * @param authStarted
     */
    protected void setAuthStarted(boolean authStarted) {
    	getIdentity().setAuthStarted(authStarted);
    }
}
