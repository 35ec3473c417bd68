/*
 * Checks that the status poller's request marks the console as in use. First it moves the recorded
 * poll time past the two-minute window through reflection and asserts that nobody counts as logged
 * on. Then it posts the poller form through a logged-in client and expects both the answer and the
 * static check to turn true.
 */
package com.jaltatia.vsp.webconsole.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

/**
 * The session-activity marker: the pages' poller marks the console as in use for two
 * minutes, which keeps the quiet-time restarts away.
 */
public class SessionStatusBeanTest {

    private static final String LOGIN_PAGE = "/vmmanager/login.action";

    @Test
    public void pollerMarksTheConsoleInUseForTwoMinutes() throws Exception {
        Field lastPoll = SessionStatusBean.class.getDeclaredField("timeFakeMethodCalled");
        lastPoll.setAccessible(true);
        // The field is static, so null is the receiver. Setting it 120001 ms back, one millisecond
        // beyond two minutes, makes isAnybodyLoggedOn start false whatever earlier posts recorded.
        lastPoll.setLong(null, System.currentTimeMillis() - 120001);
        assertFalse(SessionStatusBean.isAnybodyLoggedOn());

        ConsoleServer.Client browser = ConsoleServer.login();
        // The get parameter makes the console evaluate the bean's getter. The assertions below
        // expect this post alone to refresh the recorded time.
        List<String> answer = browser.post("/sysmaint/vspstatistics.action", "userLoggedInPollerForm=userLoggedInPollerForm",
            "component=sessionStatus", "get=sessionStatus.fakeMethodToIndicateLoggedIn");
        assertTrue(answer.toString(), answer.contains("sessionStatus.fakeMethodToIndicateLoggedIn: true"));
        assertTrue(SessionStatusBean.isAnybodyLoggedOn());
    }
}
