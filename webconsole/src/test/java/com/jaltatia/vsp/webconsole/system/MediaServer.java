package com.jaltatia.vsp.webconsole.system;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A web server on localhost that serves a folder as upgrade or patch media: a folder as an index
 * page of links, a file as its bytes. A file named slow comes a few bytes every 200 ms, as over a
 * bad line, until the server is stopped.
 */
public class MediaServer {

    private HttpServer server;
    private CountDownLatch stopped = new CountDownLatch(1);

    /**
     * Starts serving the folder.
     *
     * @param slow the name of the file that comes slowly, or null
     */
    public MediaServer(final File folder, final String slow) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                byte[] body;
                if (file.isDirectory()) {
                    StringBuilder page = new StringBuilder("<html><body>");
                    for (String name : file.list()) {
                        page.append("<a href=\"").append(name).append("\">").append(name).append("</a><br>");
                    }
                    body = page.append("</body></html>").toString().getBytes("UTF-8");
                } else if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                OutputStream out = exchange.getResponseBody();
                try {
                    if (file.getName().equals(slow)) {
                        exchange.sendResponseHeaders(200, 0);
                        for (int sent = 0; sent < body.length && stopped.getCount() > 0; sent += 4) {
                            out.write(body, sent, Math.min(4, body.length - sent));
                            out.flush();
                            stopped.await(200, TimeUnit.MILLISECONDS);
                        }
                    } else {
                        exchange.sendResponseHeaders(200, body.length);
                        out.write(body);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /**
     * @return the URL of the served folder, ending in /
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        stopped.countDown();
        server.stop(0);
    }
}
