/*
 * Talks HTTP(S) for the download agent contract. Every request goes through open(), which applies
 * the proxy, the timeouts, Basic authorization and, for HTTPS with credentials, the trust
 * settings. checkStatus() then turns a 4xx or 5xx answer into a URLException. Listing reads a
 * directory's index page and recurses into links that end in a slash, while downloading streams
 * the body into save() of the parent class. The connection of a running download is kept in a
 * field so cancel() on another thread can close it.
 */
package com.jaltatia.common.download.agent;

import com.jaltatia.common.download.DownloadedFile;
import com.jaltatia.common.download.agent.exception.DownloadException;
import com.jaltatia.common.download.agent.exception.URLException;
import com.jaltatia.common.download.downloadable.Downloadable;
import com.jaltatia.common.download.downloadable.DownloadableDirectory;
import com.jaltatia.common.download.downloadable.DownloadableFile;
import com.jaltatia.common.httputils.HttpCredentials;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Lists and fetches files from an HTTP(S) server, through the proxy and with the credentials set.
 * A directory is listed from the index page the server returns for it: every link to a file or
 * directory inside it counts.
 */
public class HTTPDownloadAgent extends AbstractDownloadAgent {

    private static Logger logger = LoggerHelper.getLogger(HTTPDownloadAgent.class);

    /**
     * The connect timeout bounds setting up the connection. The read timeout bounds each single
     * wait for data, not the whole download, so a long but steady transfer still completes.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * The target of a link, up to any query or fragment.
     */
    private static final Pattern HREF = Pattern.compile("href\\s*=\\s*[\"']([^\"'?#]+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * The connection of the running request, so cancel() can close it.
     */
    private volatile HttpURLConnection connection = null;

    /**
     * Listing starts at depth 0, and list() adds one per level so the recursion stops at
     * MAX_DEPTH.
     */
    public List<Downloadable> getFileList(DownloadableDirectory directory) throws URLException {
        return list(directory, 0);
    }

    /**
     * Turns each link below the directory into an entry: a link with no slash after the base
     * becomes a file, and one whose only slash is its last character becomes a subdirectory that
     * is listed in turn. Relative links resolve inside the directory only when the base path ends
     * with a slash.
     */
    private List<Downloadable> list(DownloadableDirectory directory, int depth) throws URLException {
        String base = directory.getBasePath();
        String page;
        HttpURLConnection conn = open(base, "GET");
        try {
            checkStatus(conn, base);
            // The whole page is read into memory as UTF-8 before any link is examined, and the
            // finally block closes the connection whether or not the read worked.
            page = IOUtils.toString(conn.getInputStream(), "UTF-8");
        } catch (IOException e) {
            throw new URLException("Could not read " + base + ": " + e, e);
        } finally {
            conn.disconnect();
        }

        List<Downloadable> result = new ArrayList<Downloadable>();
        // Holds the resolved URLs, so a target linked twice on the page is added once.
        Set<String> seen = new HashSet<String>();
        Matcher matcher = HREF.matcher(page);
        while (matcher.find()) {
            String child;
            try {
                child = new URL(new URL(base), matcher.group(1).trim()).toString();
            } catch (MalformedURLException e) {
                continue;
            }
            // Only links below this directory count, so sorting links and the parent are skipped.
            if (!child.startsWith(base) || child.length() == base.length() || !seen.add(child)) {
                continue;
            }
            // The part after the base decides the kind. a.iso is a file and iso/ is a directory,
            // while iso/a.iso, a link two levels down, matches neither branch and is skipped.
            String name = child.substring(base.length());
            int slash = name.indexOf("/");
            if (slash == -1) {
                // addFile can answer null, and such a file is left out of the result.
                DownloadableFile file = directory.addFile(name, null);
                if (file != null) {
                    result.add(file);
                }
            } else if (slash == name.length() - 1 && depth < MAX_DEPTH) {
                // A subdirectory link met at depth MAX_DEPTH or deeper is skipped entirely, not
                // added empty.
                DownloadableDirectory subdirectory = directory.addDirectory(name);
                try {
                    // The returned list is not needed here: list() fills the subdirectory through
                    // its own addFile and addDirectory calls.
                    list(subdirectory, depth + 1);
                } catch (URLException e) {
                    // An unreadable subdirectory stays empty; the rest of the listing goes on.
                    logger.warn(e.getMessage());
                }
                result.add(subdirectory);
            }
        }
        logger.info("listed " + base + ": " + result.size() + " entries");
        return result;
    }

    public DownloadedFile downloadFile(DownloadableFile file, String destDir) throws DownloadException {
        String location = file.getLocation();
        HttpURLConnection conn = open(location, "GET");
        // Published before the status check, so a cancel during a slow response can close it. It
        // is cleared in the finally block so a later cancel leaves a finished request alone.
        connection = conn;
        try {
            checkStatus(conn, location);
            InputStream in;
            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                throw new URLException("Could not read " + location + ": " + e, e);
            }
            // getContentLengthLong() is -1 when the server sends no length, and save() then
            // reports no progress until the final 100.
            return save(in, conn.getContentLengthLong(), file, destDir);
        } finally {
            conn.disconnect();
            connection = null;
        }
    }

    /**
     * A HEAD request, so no body is transferred. Whatever code the server answers, 5xx included,
     * is returned as it is.
     */
    public int doesFileExist(DownloadableFile file) throws DownloadException {
        HttpURLConnection conn = open(file.getLocation(), "HEAD");
        try {
            return conn.getResponseCode();
        } catch (IOException e) {
            throw new URLException("Could not reach " + file.getLocation() + ": " + e, e);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Also closes the running request, so a download waiting for data stops at once.
     */
    @Override
    public void cancel() {
        // The flag is set before the connection is closed. The blocked read in save() then fails,
        // and save() sees the flag and reports a cancelled download, deleting the partial file,
        // rather than a read failure.
        super.cancel();
        // Read once into a local, since downloadFile() may set the field to null at any moment.
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Builds and configures the connection without sending anything; the request goes out at the
     * first getResponseCode() or getInputStream().
     */
    private HttpURLConnection open(String location, String method) throws URLException {
        try {
            URL url = new URL(location);
            Proxy proxy = Proxy.NO_PROXY;
            // A proxy is used only with a non-empty host and a port above 0; setProxy() stores a
            // null port as 0.
            if (proxyHost != null && proxyHost.length() > 0 && proxyPort > 0) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            }
            URLConnection urlConnection = url.openConnection(proxy);
            // Locations such as file: or ftp: open other connection types and are refused here.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new URLException("Not an HTTP location: " + location);
            }
            HttpURLConnection conn = (HttpURLConnection) urlConnection;
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            if (credentials != null) {
                // Basic authorization is sent only with a non-empty user. A null password counts
                // as empty, so user a with no password sends the Base64 of a:, which is YTo=.
                if (credentials.getUser() != null && credentials.getUser().length() > 0) {
                    String userAndPassword = credentials.getUser() + ":"
                            + (credentials.getPassword() == null ? "" : credentials.getPassword());
                    conn.setRequestProperty("Authorization",
                            "Basic " + Base64.encodeBase64String(userAndPassword.getBytes("UTF-8")));
                }
                // Trust settings are applied only when credentials are set; without them an HTTPS
                // request keeps the JVM's default checks.
                if (conn instanceof HttpsURLConnection) {
                    setTrust((HttpsURLConnection) conn);
                }
            }
            return conn;
        } catch (MalformedURLException e) {
            throw new URLException("Invalid URL " + location + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new URLException("Could not open " + location + ": " + e, e);
        }
    }

    private void checkStatus(HttpURLConnection conn, String location) throws URLException {
        try {
            // getResponseCode() sends the request if it has not gone out yet, and any code below
            // 400 passes.
            if (conn.getResponseCode() >= 400) {
                throw new URLException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage()
                        + " for " + location);
            }
        } catch (IOException e) {
            throw new URLException("Could not reach " + location + ": " + e, e);
        }
    }

    /**
     * ALLTRUSTING accepts any certificate and host name; TRUSTSTORE checks the certificate
     * against the trust store file, when one is named.
     */
    private void setTrust(HttpsURLConnection conn) throws IOException {
        // With neither trust type, or with TRUSTSTORE but no file name, the method returns before
        // touching the connection, which keeps its default socket factory.
        HttpCredentials.TrustType trustType = credentials.getTrustType();
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            if (trustType == HttpCredentials.TrustType.ALLTRUSTING) {
                TrustManager allTrusting = new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                context.init(null, new TrustManager[] { allTrusting }, null);
                conn.setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } else if (trustType == HttpCredentials.TrustType.TRUSTSTORE
                    && credentials.getTrustStoreFilename() != null) {
                // The store is read in the JVM's default key store format, and the stream is
                // closed even when loading fails.
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                String password = credentials.getTrustStorePassword();
                InputStream in = new FileInputStream(credentials.getTrustStoreFilename());
                try {
                    trustStore.load(in, password == null ? null : password.toCharArray());
                } finally {
                    in.close();
                }
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(trustStore);
                context.init(null, factory.getTrustManagers(), null);
            } else {
                return;
            }
            // Reached only through the two branches that initialised the context.
            conn.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Wrapped as an IOException so open() reports it as a URLException saying the location
            // could not be opened.
            throw new IOException("SSL setup failed: " + e.getMessage(), e);
        }
    }
}
