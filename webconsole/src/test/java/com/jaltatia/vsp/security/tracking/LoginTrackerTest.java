/*
 * LoginTracker.update keeps one record for the identity's user. A null outcome counts a failure
 * and stamps the failure time. A loggedIn outcome returns the record as it stood before that
 * success, then resets the count and stamps the success time.
 */
package com.jaltatia.vsp.security.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jaltatia.vsp.security.identity.PamIdentity;

import org.junit.Test;

public class LoginTrackerTest {

    @Test
    public void failuresCountUntilSuccessWhichReturnsTheRecordBeforeIt() {
        LoginTracker tracker = new LoginTracker();
        PamIdentity identity = new PamIdentity();
        identity.setUsername("admin");

        assertEquals(1, tracker.update(null, identity).getFailedLoginsSinceSuccess());
        LoginRecord failed = tracker.update(null, identity);
        assertEquals(2, failed.getFailedLoginsSinceSuccess());
        assertNotNull(failed.getLastFailedLogin());

        // The record returned still shows 2 failures and no success, because it is the state
        // before this login.
        LoginRecord before = tracker.update("loggedIn", identity);
        assertEquals(2, before.getFailedLoginsSinceSuccess());
        assertNull(before.getLastSuccessfulLogin());

        // A second success shows what the first one stored.
        LoginRecord after = tracker.update("loggedIn", identity);
        assertEquals(0, after.getFailedLoginsSinceSuccess());
        assertNotNull(after.getLastSuccessfulLogin());
    }
}
