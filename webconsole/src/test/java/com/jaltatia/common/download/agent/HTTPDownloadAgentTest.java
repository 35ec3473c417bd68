/*
 * Each test runs against a local HTTP server that serves fixed index pages and a random binary
 * image from the pages map built in startServer, and stopServer shuts it down after every test.
 * The server answers 401 to any request without the exact Authorization header, 404 to unknown
 * paths and 200 otherwise, and it sends no body for HEAD or error replies. The tests drive
 * HTTPDownloadAgent through listing with a name filter, downloading with progress and checksum,
 * existence checks, cancelling, and failing connections, all using the base URL of the server's
 * /repo/ folder.
 */
package com.jaltatia.common.download.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.common.download.DownloadProgressObserver;
import com.jaltatia.common.download.DownloadedFile;
import com.jaltatia.common.download.agent.exception.OtherDownloadAgentException;
import com.jaltatia.common.download.agent.exception.URLException;
import com.jaltatia.common.download.downloadable.Downloadable;
import com.jaltatia.common.download.downloadable.DownloadableDirectory;
import com.jaltatia.common.download.downloadable.DownloadableFile;
import com.jaltatia.common.httputils.HttpCredentials;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HTTP agent against a small server on localhost that serves index pages like a web server's
 * and asks for Basic auth.
 */
public class HTTPDownloadAgentTest {

    /**
     * The handler compares the header to this string exactly, so any other credentials, or none,
     * get 401.
     */
    private static final String AUTH = "Basic dXNlcjpzZWNyZXQ="; // user:secret

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private byte[] image = new byte[100000];

    @Before
    public void startServer() throws IOException {
        // The fixed seed gives the same 100000 bytes on every run, and the checksum test hashes
        // this same array, so its expected value follows the data.
        new Random(1).nextBytes(image);
        final Map<String, byte[]> pages = new HashMap<String, byte[]>();
        // The sort link "?C=N;O=D" and the "../" parent link mimic a server's index; the listing
        // test expects neither in the result, and b.txt is dropped by the *.ovf filter.
        pages.put("/repo/", index("?C=N;O=D", "../", "a.ovf", "b.txt", "sub/", "empty/"));
        // This page points to its parent by the absolute "/repo/" rather than "../", and the test
        // still expects sub to have no subfolders.
        pages.put("/repo/sub/", index("/repo/", "c.ovf", "d.txt"));
        // Only a parent link, so the agent should produce a directory with no files and no
        // subfolders.
        pages.put("/repo/empty/", index("../"));
        pages.put("/repo/a.ovf", image);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = pages.get(exchange.getRequestURI().getPath());
                int status = body == null ? 404 : 200;
                // The auth check comes after the lookup, so an unauthenticated request for a
                // missing path gets 401, not 404.
                if (!AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                }
                if (status != 200 || "HEAD".equals(exchange.getRequestMethod())) {
                    // A length of -1 tells HttpExchange that no body follows, which is how
                    // doesFileExist sees 200 or 404 from the status alone.
                    exchange.sendResponseHeaders(status, -1);
                } else {
                    exchange.sendResponseHeaders(status, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/repo/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static byte[] index(String... links) {
        StringBuffer page = new StringBuffer("<html><body><h1>Index</h1>\n");
        for (String link : links) {
            // Each link appears both as the href and as the anchor text.
            page.append("<a href=\"" + link + "\">" + link + "</a><br>\n");
        }
        return page.append("</body></html>").toString().getBytes();
    }

    private HTTPDownloadAgent agent() {
        HTTPDownloadAgent agent = new HTTPDownloadAgent();
        agent.setCredentials(new HttpCredentials("user", "secret"));
        return agent;
    }

    @Test
    public void listsFilteredFilesAndSubfoldersButNotTheParent() throws Exception {
        DownloadableDirectory directory = new DownloadableDirectory(base);
        // The filter limits files only: subfolders are still listed, as the two directories
        // asserted below show.
        directory.setFilterFileName("*.ovf");

        List<Downloadable> list = agent().getFileList(directory);

        // Three entries are a.ovf, sub/ and empty/; get(0) being a.ovf shows that files come
        // before subfolders.
        assertEquals(3, list.size());
        assertEquals(base + "a.ovf", ((DownloadableFile) list.get(0)).getLocation());
        assertEquals(1, directory.getFiles().size());
        assertEquals(2, directory.getDirectories().size());
        DownloadableDirectory sub = directory.getDirectories().get(0);
        assertEquals(base + "sub/", sub.getBasePath());
        assertEquals(1, sub.getFiles().size());
        assertEquals(base + "sub/c.ovf", sub.getFiles().get(0).getLocation());
        assertTrue(sub.getDirectories().isEmpty());
        DownloadableDirectory empty = directory.getDirectories().get(1);
        assertEquals(base + "empty/", empty.getBasePath());
        assertTrue(empty.getFiles().isEmpty() && empty.getDirectories().isEmpty());
    }

    @Test
    public void downloadWritesFileWithProgressAndChecksum() throws Exception {
        DownloadableFile file = new DownloadableFile(base + "a.ovf");
        file.setDigestAlgorithm("SHA-1");
        final List<Integer> progress = new ArrayList<Integer>();
        HTTPDownloadAgent agent = agent();
        agent.setProgressObserver(new DownloadProgressObserver() {
            public void updatePercentComplete(int percent) {
                progress.add(percent);
            }
        });
        // dest is not created here; the assertions show the agent writes the file inside it as
        // dest/a.ovf.
        File dest = new File(tmp.getRoot(), "dest");

        DownloadedFile downloaded = agent.downloadFile(file, dest.getPath());

        File written = new File(dest, "a.ovf");
        assertEquals(written.getPath(), downloaded.getFullFileName());
        assertArrayEquals(image, FileUtils.readFileToByteArray(written));
        assertEquals(image.length, downloaded.getFileSize());
        assertEquals(DigestUtils.sha1Hex(image), downloaded.getChecksum());
        // More than one update, strictly rising, ending at exactly 100.
        assertTrue(progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i - 1) < progress.get(i));
        }
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void missingFileIsReportedAndNotWritten() throws Exception {
        HTTPDownloadAgent agent = agent();
        DownloadableFile missing = new DownloadableFile(base + "none.ovf");
        // doesFileExist returns the HTTP status code of the reply.
        assertEquals(200, agent.doesFileExist(new DownloadableFile(base + "a.ovf")));
        assertEquals(404, agent.doesFileExist(missing));
        try {
            agent.downloadFile(missing, tmp.getRoot().getPath());
            fail("a missing file was downloaded");
        } catch (URLException expected) {
        }
        // A failed download must leave no partial file behind.
        assertFalse(new File(tmp.getRoot(), "none.ovf").exists());
    }

    @Test
    public void cancelFromProgressLeavesNoFile() throws Exception {
        final HTTPDownloadAgent agent = agent();
        agent.setProgressObserver(new DownloadProgressObserver() {
            public void updatePercentComplete(int percent) {
                // Cancelling on the first progress callback stops the transfer part way; the test
                // expects OtherDownloadAgentException and no file left.
                agent.cancel();
            }
        });
        try {
            agent.downloadFile(new DownloadableFile(base + "a.ovf"), tmp.getRoot().getPath());
            fail("a cancelled download completed");
        } catch (OtherDownloadAgentException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "a.ovf").exists());
    }

    @Test
    public void refusedOrUnauthorizedListingRaisesURLException() throws Exception {
        try {
            // No credentials means the server answers 401, which the agent must report as
            // URLException.
            new HTTPDownloadAgent().getFileList(new DownloadableDirectory(base));
            fail("listed without credentials");
        } catch (URLException expected) {
        }
        // Binding port 0 and closing the socket yields a port where nothing listens, so the
        // refused connection must also raise URLException.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        try {
            agent().getFileList(new DownloadableDirectory("http://127.0.0.1:" + port + "/repo/"));
            fail("listed from a closed port");
        } catch (URLException expected) {
        }
    }
}
