/*
 * Checks how the login banner reader turns an issue file into a header and display lines, both
 * through the login page and directly. The page test derives what it expects from the machine's
 * /etc/issue at run time, so it holds for whatever banner is installed. The direct test points the
 * reader at a temporary file by swapping a static path and restores that path in a finally block,
 * so later tests still read the real file.
 */
package com.jaltatia.vsp.webconsole.action.security.loginBanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/**
 * The login banner: the first line of /etc/issue is its header, the rest its text. The login
 * page shows this machine's own /etc/issue, which the tests only read; the rules of the split are
 * tried on a file of their own, named through LoginBannerConstants.
 */
public class LoginBannerReaderImplTest {

    @Test
    public void loginPageShowsTheBannerOfEtcIssue() throws Exception {
        String issue = FileUtils.readFileToString(new File("/etc/issue"));
        // The header is the text before the first newline, and the banner text is everything from
        // that newline on, including the newline itself.
        int firstNewLine = issue.indexOf('\n');
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        List<String> answer = browser.post("/vmmanager/login.action", "component=loginBanner",
            "get=loginBanner.loginBannerConfigured,loginBanner.bannerHeaderText,loginBanner.bannerText");
        assertTrue(answer.toString(), answer.contains("loginBanner.loginBannerConfigured: true"));
        assertTrue(answer.toString(), answer.contains("loginBanner.bannerHeaderText: " + issue.substring(0, firstNewLine)));
        // The answer shows newlines inside a value as the two characters backslash and n, so the
        // expected text is escaped the same way.
        assertTrue(answer.toString(), answer.contains("loginBanner.bannerText: "
            + issue.substring(firstNewLine).replace("\n", "\\n")));
    }

    @Test
    public void bannerIsSplitIntoHeaderAndLinesWithLongWordsBroken() throws Exception {
        File banner = File.createTempFile("issue", ".txt");
        String path = LoginBannerConstants.CDOM_LOGIN_BANNER_FILE;
        // The reader takes its path from this mutable static, so the path is swapped here and
        // restored in the finally block.
        LoginBannerConstants.CDOM_LOGIN_BANNER_FILE = banner.getPath();
        try {
            String x80 = StringUtils.repeat("x", 80);
            // One word of 170 characters (80 + 80 + 10) after "first line" is split into pieces of
            // 80, 80 and 10.
            FileUtils.writeStringToFile(banner, "Authorized use only\nfirst line\n" + x80 + x80 + "xxxxxxxxxx");
            LoginBannerReader reader = new LoginBannerReaderImpl();
            assertEquals("Authorized use only", reader.getBannerHeaderText());
            // With both flags true, every line, including each piece of the broken word, is
            // preceded by a "<br/>" entry.
            assertEquals(Arrays.asList("<br/>", "first line", "<br/>", x80, "<br/>", x80, "<br/>", "xxxxxxxxxx"),
                reader.getBannerTextLines(true, true));

            banner.delete();
            // A fresh reader is made after the delete; with no file it reports no banner, an empty
            // header and no lines.
            reader = new LoginBannerReaderImpl();
            assertFalse(reader.isLoginBannerConfigured());
            assertEquals("", reader.getBannerHeaderText());
            assertTrue(reader.getBannerTextLines(true, true).isEmpty());
        } finally {
            LoginBannerConstants.CDOM_LOGIN_BANNER_FILE = path;
            banner.delete();
        }
    }
}
