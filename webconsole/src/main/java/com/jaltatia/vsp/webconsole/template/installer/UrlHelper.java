/*
 * Interface for setting a URL, either from a string or from a URL object, and opening a connection
 * to it, either directly or through a given proxy.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

public interface UrlHelper {

	public void setURL(String url)
			throws MalformedURLException;
	public void setURL(URL url);
	public URLConnection openConnection() throws IOException;
	public URLConnection openConnection(Proxy proxy) throws IOException;
}
