package com.jaltatia.vsp.security.tracking;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's logins as the console saw them: the last successful and the last failed login, and the
 * failed logins since the last successful one.
 */
public class LoginRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    private Date lastSuccessfulLogin;
    private Date lastFailedLogin;
    private int failedLoginsSinceSuccess;

    public LoginRecord() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getLastSuccessfulLogin() {
        return lastSuccessfulLogin;
    }

    public void setLastSuccessfulLogin(Date lastSuccessfulLogin) {
        this.lastSuccessfulLogin = lastSuccessfulLogin;
    }

    public Date getLastFailedLogin() {
        return lastFailedLogin;
    }

    public void setLastFailedLogin(Date lastFailedLogin) {
        this.lastFailedLogin = lastFailedLogin;
    }

    public int getFailedLoginsSinceSuccess() {
        return failedLoginsSinceSuccess;
    }

    public void setFailedLoginsSinceSuccess(int failedLoginsSinceSuccess) {
        this.failedLoginsSinceSuccess = failedLoginsSinceSuccess;
    }
}
