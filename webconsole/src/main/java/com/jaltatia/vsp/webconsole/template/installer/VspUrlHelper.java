/*
 * Keeps one java.net.URL and opens connections to it, either directly or through a given proxy.
 * setURL must be called first, because opening a connection while url is still null throws
 * NullPointerException.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * UrlHelper over java.net.URL.
 */
public class VspUrlHelper implements UrlHelper, Serializable {
    private static final long serialVersionUID = 1L;

    private URL url;

    public VspUrlHelper() {
    }

    @Override
    public void setURL(String url) throws MalformedURLException {
        // If the text is not a valid URL, the constructor throws MalformedURLException before the
        // assignment, so the previous url is kept.
        this.url = new URL(url);
    }

    @Override
    public void setURL(URL url) {
        this.url = url;
    }

    @Override
    public URLConnection openConnection() throws IOException {
        return url.openConnection();
    }

    @Override
    public URLConnection openConnection(Proxy proxy) throws IOException {
        return url.openConnection(proxy);
    }
}
