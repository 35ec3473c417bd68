/*
 * Before each test the ASG user list gains an entry for craft with the test key, and afterwards
 * the list's original text is written back. startAuthentication posts a user name and returns the
 * challenge the page gives back. response turns that challenge into the answer that is then posted
 * as the password. Users not in the list get no challenge. Once the list file is gone, a login
 * does not start, even for a local user.
 */
package com.jaltatia.vsp.security.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ASG login (start and challenge response) through the login page: the user craft is listed
 * in /etc/asg/passwd.conf with a key, login_proxy (stubs/bin) serves the session's socket in
 * /tmp/asg and accepts the first 8 hex digits of the HMAC-SHA1 of the challenge under that key.
 */
public class LinuxPamLoginProxyImplTest {

    private static final String LOGIN_PAGE = "/vmmanager/login.action";
    private static final File ASG_USERS = new File("/etc/asg/passwd.conf");
    /**
     * The same value is written into the user list and used as the MAC key in response, so the two
     * always agree.
     */
    private static final String KEY = "4a5b6c7d8e9f";

    /**
     * Holds the list's text from before the test; writing it back also recreates the file after
     * the test that deletes it.
     */
    private String asgUsers;

    @Before
    public void listAsgUser() throws Exception {
        asgUsers = FileUtils.readFileToString(ASG_USERS);
        // Appends an entry of the form name:key and a line break; the existing text is expected to
        // end with a line break so that the entry starts its own line.
        FileUtils.writeStringToFile(ASG_USERS, asgUsers + "craft:" + KEY + "\n");
    }

    @After
    public void restoreAsgUsers() throws Exception {
        FileUtils.writeStringToFile(ASG_USERS, asgUsers);
    }

    @Test
    public void startAuthenticationChallengesAsgUsersOnly() throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        String challenge = startAuthentication(browser, "craft");
        // The challenge is exactly eight decimal digits.
        assertTrue(challenge, challenge.matches("[0-9]{8}"));
        List<String> answer = browser.post(LOGIN_PAGE, "component=identity", "get=identity.challengeAuth,identity.productId");
        // challengeAuth true marks a session that will take a challenge response instead of a
        // password.
        assertTrue(answer.toString(), answer.contains("identity.challengeAuth: true"));
        assertTrue(answer.toString(), answer.contains("identity.productId: 1000000000"));

        browser = new ConsoleServer.Client(ConsoleServer.start());
        // A user who is not in the list gets no challenge: the property comes back as the text
        // null.
        assertEquals("null", startAuthentication(browser, "vspadmin"));
        answer = browser.post(LOGIN_PAGE, "component=identity", "get=identity.challengeAuth");
        assertTrue(answer.toString(), answer.contains("identity.challengeAuth: false"));
    }

    @Test
    public void asgUserLogsInWithTheResponseToTheChallenge() throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        String challenge = startAuthentication(browser, "craft");
        // The computed response goes in the password field of the same login action a password
        // user posts.
        List<String> answer = browser.post(LOGIN_PAGE, "component=identity", "set.password=" + response(challenge),
            "action=login", "get=identity.username");
        assertTrue(answer.toString(), answer.contains("outcome: loggedIn"));
        assertTrue(answer.toString(), answer.contains("identity.username: craft"));
        answer = browser.post(LOGIN_PAGE, "component=identity", "action=hasRole", "arg=advancedadministrator");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
    }

    @Test
    public void wrongResponseOrUnreadableAsgUsersRefuseTheLogin() throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        String challenge = startAuthentication(browser, "craft");
        // This picks a wrong answer that cannot equal the right one: 00000000, or 11111111 when
        // 00000000 happens to be the right response.
        String wrong = response(challenge).equals("00000000") ? "11111111" : "00000000";
        List<String> answer = browser.post(LOGIN_PAGE, "component=identity", "set.password=" + wrong, "action=login",
            "get=identity.loggedIn");
        assertTrue(answer.toString(), answer.contains("outcome: null"));
        assertTrue(answer.toString(), answer.contains("identity.loggedIn: false"));

        // without the list nobody can tell an ASG user: the login does not start
        ASG_USERS.delete();
        // A fresh client after the list is deleted shows that a local user with a correct password
        // is also left logged out.
        browser = new ConsoleServer.Client(ConsoleServer.start());
        startAuthentication(browser, "vspadmin");
        answer = browser.post(LOGIN_PAGE, "component=identity", "set.password=VspAdmin123", "action=login",
            "get=identity.loggedIn");
        assertTrue(answer.toString(), answer.contains("identity.loggedIn: false"));
    }

    /**
     * @return the challenge the login page shows after the user name
     */
    private static String startAuthentication(ConsoleServer.Client browser, String user) throws Exception {
        List<String> answer = browser.post(LOGIN_PAGE, "component=identity", "set.userNameEntered=" + user,
            "action=startAuthentication", "get=identity.challenge");
        // The requested property is read from the next-to-last answer line, for example
        // 'identity.challenge: 12345678'.
        String challenge = answer.get(answer.size() - 2);
        // Keeps the text after the first ': ', so the example gives 12345678, and a user with no
        // challenge gives null.
        return challenge.substring(challenge.indexOf(": ") + 2);
    }

    private static String response(String challenge) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key bytes are the UTF-8 characters of the key string, not a hex decoding of it.
        mac.init(new SecretKeySpec(KEY.getBytes("UTF-8"), "HmacSHA1"));
        // SHA-1 gives a 20-byte MAC, which encodeHex turns into 40 lowercase hex characters;
        // substring(0, 8) keeps the first 8, that is, the first 4 bytes.
        return new String(Hex.encodeHex(mac.doFinal(challenge.getBytes("UTF-8")))).substring(0, 8);
    }
}
