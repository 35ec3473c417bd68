// Stand-in for Tomcat's manager application (its text interface, as the console calls it at
// http://localhost:8080/manager/<command>?path=/<app>[&war=file:<war>]): the web applications it
// deploys, starts, stops and undeploys are kept in the file /var/lib/vsp-stubs/tomcat-webapps
// ("<path> <running|stopped> <war>" per line) and recorded in /var/lib/vsp-stubs/calls.log; no
// web application is really deployed. It answers in Tomcat's words ("OK - ..." or "FAIL - ...").
// Served as the context /manager of the console's Jetty (webconsole/src/main/jetty/jetty-manager.xml).
package org.apache.catalina.manager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Deploys, undeploys, starts, stops and lists web applications, in Tomcat's answers.
 */
public class ManagerServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final File STATE = new File("/var/lib/vsp-stubs/tomcat-webapps");
    private static final File CALLS = new File("/var/lib/vsp-stubs/calls.log");

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String command = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        String path = request.getParameter("path");
        String war = request.getParameter("war");
        record(command, path, war);
        // Any Authorization header, whatever its credentials, lets the command through in this
        // stub, unlike Tomcat, whose manager relies on the servlet container to authenticate the
        // user and to check their role before a command runs.
        if (request.getHeader("Authorization") == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Tomcat Manager Application\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        response.setContentType("text/plain");
        response.getWriter().print(answer(command, path, war) + "\n");
    }

    private static synchronized String answer(String command, String path, String war) throws IOException {
        Map<String, String[]> apps = read();
        if (command.equals("list")) {
            StringBuilder list = new StringBuilder("OK - Listed applications for virtual host localhost");
            for (String[] app : apps.values()) {
                // Each line is path:state:sessions:name; the session count is always 0 in this
                // stub, unlike Tomcat, which reports the application's active sessions, and the
                // last field is the path without its leading slash, so "/" gives an empty one.
                list.append('\n').append(app[0]).append(':').append(app[1]).append(":0:").append(app[0].substring(1));
            }
            return list.toString();
        }
        if (path == null || !path.startsWith("/")) {
            return "FAIL - Invalid context path " + path + " was specified";
        }
        String[] app = apps.get(path);
        if (command.equals("deploy")) {
            if (app != null) {
                return "FAIL - Application already exists at path " + path;
            }
            String file = war != null && war.startsWith("file:") ? war.substring(5) : war;
            if (file == null || !new File(file).isFile()) {
                return "FAIL - Invalid application URL [" + war + "] was specified";
            }
            apps.put(path, new String[] { path, "running", file });
            write(apps);
            return "OK - Deployed application at context path " + path;
        }
        if (!command.equals("undeploy") && !command.equals("start") && !command.equals("stop")) {
            return "FAIL - Unknown command /" + command;
        }
        if (app == null) {
            return "FAIL - No context exists for path " + path;
        }
        if (command.equals("undeploy")) {
            apps.remove(path);
            write(apps);
            return "OK - Undeployed application at context path " + path;
        }
        app[1] = command.equals("start") ? "running" : "stopped";
        write(apps);
        return "OK - " + (command.equals("start") ? "Started" : "Stopped") + " application at context path " + path;
    }

    private static Map<String, String[]> read() throws IOException {
        Map<String, String[]> apps = new LinkedHashMap<String, String[]>();
        if (STATE.isFile()) {
            for (String line : Files.readAllLines(STATE.toPath())) {
                String[] app = line.split(" ", 3);
                if (app.length == 3) {
                    apps.put(app[0], app);
                }
            }
        }
        return apps;
    }

    private static void write(Map<String, String[]> apps) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String[] app : apps.values()) {
            lines.add(app[0] + " " + app[1] + " " + app[2]);
        }
        Files.write(STATE.toPath(), lines);
    }

    private static void record(String command, String path, String war) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(CALLS, true));
            out.println("cdom tomcat-manager " + command + " path=" + path + (war == null ? "" : " war=" + war));
            out.close();
        } catch (IOException e) {
            // the record is only a trace
        }
    }
}
