package com.jaltatia.vsp.security.tracking;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.security.identity.PamIdentity;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a LoginRecord per user name in memory, for as long as the console runs.
 */
public class LoginTracker {

    private static Logger logger = LoggerHelper.getLogger(LoginTracker.class);

    private static LoginTracker instance = new LoginTracker();

    private Map<String, LoginRecord> records = new HashMap<String, LoginRecord>();

    public static LoginTracker getInstance() {
        return instance;
    }

    /**
     * Records a login attempt of the identity's user; a null outcome is a failed login.
     *
     * @return a copy of the user's record: after a successful login, as it stood before it (the
     *         previous login and the failures since, to show the user); after a failed one, as
     *         it stands now
     */
    public synchronized LoginRecord update(String outcome, PamIdentity identity) {
        String userName = identity.getUsername();
        LoginRecord record = records.get(userName);
        if (record == null) {
            record = new LoginRecord();
            record.setUserName(userName);
            records.put(userName, record);
        }
        LoginRecord result;
        if (outcome != null) {
            result = copy(record);
            record.setLastSuccessfulLogin(new Date());
            record.setFailedLoginsSinceSuccess(0);
        } else {
            record.setLastFailedLogin(new Date());
            record.setFailedLoginsSinceSuccess(record.getFailedLoginsSinceSuccess() + 1);
            result = copy(record);
        }
        logger.info("login of " + userName + (outcome != null ? " succeeded" : " failed") + ", "
                + record.getFailedLoginsSinceSuccess() + " failed logins since the last success");
        return result;
    }

    private LoginRecord copy(LoginRecord record) {
        LoginRecord copy = new LoginRecord();
        copy.setUserName(record.getUserName());
        copy.setLastSuccessfulLogin(record.getLastSuccessfulLogin());
        copy.setLastFailedLogin(record.getLastFailedLogin());
        copy.setFailedLoginsSinceSuccess(record.getFailedLoginsSinceSuccess());
        return copy;
    }
}
