// Stand-in for Seam 2's Identity: only the members this project calls (and those a login page
// sets). login() authenticates through JAAS with the configuration named by jaasConfigName, read
// from the JAAS login configuration file jaasConfigResource on the class path if that is set.
package org.jboss.seam.security;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.security.Principal;
import java.security.URIParameter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.core.Events;

/**
 * The user of a session: credentials, roles and the login state.
 */
public class Identity implements Serializable {
    private static final long serialVersionUID = 1L;

    /** the component name the session holds the identity by */
    public static final String COMPONENT_NAME = "org.jboss.seam.security.identity";
    public static final String EVENT_LOGIN_SUCCESSFUL = "org.jboss.seam.security.loginSuccessful";
    /** set in the session context by logout(): SeamFilter ends the HTTP session at the end of the request */
    public static final String SESSION_INVALID = "org.jboss.seam.sessionInvalid";

    /** the identity logging in on this thread, for login modules running outside a session */
    private static final ThreadLocal<Identity> loggingIn = new ThreadLocal<Identity>();

    private String username;
    private String password;
    private String jaasConfigName = "default";
    private String jaasConfigResource;
    private Set<String> roles = new HashSet<String>();
    private Principal principal;
    private Subject subject;
    private boolean loggedIn = false;

    /**
     * @return the identity of the current session (or the one logging in on this thread), or null
     */
    public static Identity instance() {
        Identity identity = null;
        Context session = Contexts.getSessionContext();
        if (session != null) {
            identity = (Identity) session.get(COMPONENT_NAME);
        }
        if (identity == null) {
            identity = loggingIn.get();
        }
        return identity;
    }

    /**
     * Authenticates username and password through the JAAS configuration jaasConfigName. On
     * success the user is logged in and the event loginSuccessful is raised.
     *
     * @return "loggedIn", or null if the login failed (the reason is added as an error message)
     */
    public String login() {
        try {
            authenticate();
            return "loggedIn";
        } catch (LoginException e) {
            FacesContext context = FacesContext.getCurrentInstance();
            if (context != null) {
                String msg = e.getMessage() != null ? e.getMessage() : "Login failed";
                context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, null));
            }
            return null;
        }
    }

    private void authenticate() throws LoginException {
        Subject newSubject = new Subject();
        loggingIn.set(this);
        try {
            if (jaasConfigResource == null) {
                new LoginContext(jaasConfigName, newSubject, new CredentialsHandler()).login();
            } else {
                new LoginContext(jaasConfigName, newSubject, new CredentialsHandler(), getJaasConfiguration()).login();
            }
        } finally {
            loggingIn.remove();
        }
        subject = newSubject;
        Iterator<Principal> it = subject.getPrincipals().iterator();
        principal = it.hasNext() ? it.next() : new UserPrincipal(username);
        loggedIn = true;
        Events.instance().raiseEvent(EVENT_LOGIN_SUCCESSFUL);
    }

    /**
     * @return the JAAS login configuration read from the file jaasConfigResource on the class path
     */
    private Configuration getJaasConfiguration() throws LoginException {
        URL url = Thread.currentThread().getContextClassLoader().getResource(jaasConfigResource);
        if (url == null) {
            throw new LoginException("JAAS configuration file " + jaasConfigResource + " not found");
        }
        try {
            return Configuration.getInstance("JavaLoginConfig", new URIParameter(url.toURI()));
        } catch (Exception e) {
            LoginException le = new LoginException("Could not read the JAAS configuration file " + url + ": " + e);
            le.initCause(e);
            throw le;
        }
    }

    /**
     * Logs the user out: drops the principal and the roles, and ends the session at the end of
     * the request, as Seam does.
     */
    public void logout() {
        loggedIn = false;
        principal = null;
        subject = null;
        roles.clear();
        Context session = Contexts.getSessionContext();
        if (session != null) {
            session.set(SESSION_INVALID, Boolean.TRUE);
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public void addRole(String role) {
        roles.add(role);
    }

    public boolean hasRole(String role) {
        return roles.contains(role);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getJaasConfigName() {
        return jaasConfigName;
    }

    public void setJaasConfigName(String jaasConfigName) {
        this.jaasConfigName = jaasConfigName;
    }

    public String getJaasConfigResource() {
        return jaasConfigResource;
    }

    public void setJaasConfigResource(String jaasConfigResource) {
        this.jaasConfigResource = jaasConfigResource;
    }

    /**
     * Answers the login modules' name and password callbacks with the identity's credentials.
     */
    private class CredentialsHandler implements CallbackHandler {
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(username);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }
    }

    /**
     * The principal of a user whose login modules added none.
     */
    private static class UserPrincipal implements Principal, Serializable {
        private static final long serialVersionUID = 1L;
        private String name;

        UserPrincipal(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return name;
        }
    }
}
