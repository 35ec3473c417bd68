package com.jaltatia.vsp.webconsole.system;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A page request without a logged-in user is sent to the VM list (the login); the login
 * pages themselves are not guarded.
 */
public class PmtFilterTest {

    @Test
    public void pageRequestWithoutLoginIsRedirected() throws Exception {
        String baseUrl = ConsoleServer.start();
        ConsoleServer.Client browser = new ConsoleServer.Client(baseUrl);
        browser.post("/sysmaint/vspnetwork.action", "component=vspNetworkAction");
        assertEquals(302, browser.getStatus());
        assertEquals(baseUrl + "/vmmanager/va-list.action", browser.getHeader("Location"));

        browser.post("/vmmanager/va-list.action");
        assertEquals(200, browser.getStatus());
    }
}
