package com.jaltatia.vsp.webconsole.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * A static resource is answered with headers that let the browser cache it for a day.
 */
public class CacheFilterTest {

    @Test
    public void staticResourceGetsLongCacheHeaders() throws Exception {
        ConsoleServer.Client browser = new ConsoleServer.Client(ConsoleServer.start());
        browser.get("/cached.css");
        assertEquals(200, browser.getStatus());
        assertEquals("max-age=10000000000", browser.getHeader("Cache-Control"));
        long expires = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z").parse(browser.getHeader("Expires")).getTime();
        assertTrue(browser.getHeader("Expires"), expires > System.currentTimeMillis() + 23 * 3600 * 1000L);
    }
}
