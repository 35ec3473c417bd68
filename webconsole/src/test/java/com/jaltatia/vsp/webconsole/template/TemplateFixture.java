package com.jaltatia.vsp.webconsole.template;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;

import com.jaltatia.vsp.webconsole.util.TemplateEnvInteractorFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The template the install tests use (src/test/resources/template/demo-suite: two VMs, a manifest,
 * disk images, a post-install and a pre-install plug-in), served from a folder by a web server on
 * localhost whose folders answer with a page of links, as a web server's index does; and the
 * clean-up that takes an install's traces off this machine.
 */
public class TemplateFixture {

    public static final File TEMPLATE = new File("src/test/resources/template/demo-suite");
    public static final String VSC_ID = "DemoSuite";
    /** the files an install of the template leaves, on the console domain and on Dom0 (its stand-ins) */
    private static final String[] TRACES = { "/vspdata/template/demo-suite.ovf", "/vspdata/template/DemoSuite",
        "/vspdata/template/workflow.ser", "/vspdata/template/lastWorkflow.ser", "/vsp-template/demo-suite",
        "/tmp/vsp/plugins/DemoSuite", "/tmp/vspcp", "/opt/jaltatia/vsp/template/TemplateInstall.lck",
        "/opt/jaltatia/vsp/template/backupDuringUpgrade", "/template-env/ovf-env.txt",
        "/var/lib/vsp-stubs/env-attached", "/var/lib/vsp-stubs/env-attached.files",
        "/var/lib/vsp-stubs/dom0/template-env/tmpl-env.iso" };
    private static final String[] VMS = { "demoweb", "demodb" };
    /** the sample template installSample installs, and the ISO of its environment on Dom0 */
    private static final File SAMPLE = new File("/vspdata/template/MMT-sample.ovf");
    private static final File SAMPLE_ISO = new File("/var/lib/vsp-stubs/dom0/template-env/tmpl-env.iso");

    private static File served;
    private static String url;

    /**
     * @return the URL of a folder holding demo-suite/ (a copy the tests may add variants beside)
     */
    public static synchronized String serve() throws IOException {
        if (url == null) {
            served = Files.createTempDirectory("templates").toFile();
            FileUtils.copyDirectory(TEMPLATE, new File(served, "demo-suite"));
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    File file = new File(served, exchange.getRequestURI().getPath());
                    int status = 200;
                    byte[] body;
                    if (file.isDirectory()) {
                        StringBuilder page = new StringBuilder("<html><body>\n");
                        for (File child : file.listFiles()) {
                            String name = child.getName() + (child.isDirectory() ? "/" : "");
                            page.append("<a href=\"").append(name).append("\">").append(name).append("</a>\n");
                        }
                        body = page.append("</body></html>\n").toString().getBytes("UTF-8");
                    } else if (file.isFile()) {
                        body = FileUtils.readFileToByteArray(file);
                    } else {
                        status = 404;
                        body = "Not Found\n".getBytes("UTF-8");
                    }
                    boolean head = "HEAD".equals(exchange.getRequestMethod());
                    exchange.sendResponseHeaders(status, head ? -1 : body.length);
                    OutputStream out = exchange.getResponseBody();
                    if (!head) {
                        out.write(body);
                    }
                    out.close();
                }
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return url;
    }

    /**
     * @return the folder the web server serves
     */
    public static File servedFolder() throws IOException {
        serve();
        return served;
    }

    /**
     * Takes what an install, upgrade or download of the template leaves off this machine: its files
     * on the console domain and the VMs, volumes, bridge and environment ISOs on Dom0.
     */
    public static void removeInstallTraces() throws IOException {
        for (String trace : TRACES) {
            FileUtils.deleteQuietly(new File(trace));
        }
        File stubs = new File("/var/lib/vsp-stubs");
        for (String vm : VMS) {
            for (String file : new String[] { "dom0/etc/xen/" + vm, "dom0/etc/xen/auto/" + vm,
                "dom0/etc/xen/" + vm + "_vsp_cfg_bak", "dom0/template-env/" + vm, "dom0/template-env/" + vm + ".iso",
                "env-guests/" + vm }) {
                FileUtils.deleteQuietly(new File(stubs, file));
            }
        }
        for (String lv : new String[] { "demoweb_root", "demodb_root", "demodb_data" }) {
            FileUtils.deleteQuietly(new File(stubs, "lvm/VolGroup00/" + lv));
            FileUtils.deleteQuietly(new File(stubs, "lvm/VolGroup00/" + lv + "_backup"));
        }
        FileUtils.deleteQuietly(new File(stubs, "dom0/etc/sysconfig/network-scripts/ifcfg-demonet"));
        removeLines(new File(stubs, "dom0/etc/sysconfig/network-scripts/ifcfg-eth1"), "BRIDGE=demonet");
        removeLines(new File(stubs, "xm-managed"), VMS);
        removeLines(new File(stubs, "tomcat-webapps"), "/preweb running " + "/vsp-template/demo-suite/preweb.war");
    }

    /**
     * Makes the sample template (src/test/resources/template/mains/MMT-sample.ovf) the installed one,
     * its environment holding these lines.
     *
     * @return the environment ISO that was there, to be put back by removeSample, or null
     */
    public static byte[] installSample(String environment) throws Exception {
        byte[] oldIso = SAMPLE_ISO.exists() ? Files.readAllBytes(SAMPLE_ISO.toPath()) : null;
        FileUtils.copyFile(new File("src/test/resources/template/mains/MMT-sample.ovf"), SAMPLE);
        File env = new File(Files.createTempDirectory("env").toFile(), "ovf-env.txt");
        FileUtils.writeStringToFile(env, environment, "UTF-8");
        TemplateEnvInteractorFactory.createTemplateEnvInteractor().storeTemplateEnv(env);
        FileUtils.deleteQuietly(env.getParentFile());
        TemplateBean.reloadOvfEnvProps();
        return oldIso;
    }

    /**
     * Takes the sample template off again and puts back the environment ISO that installSample found.
     */
    public static void removeSample(byte[] oldIso) throws Exception {
        SAMPLE.delete();
        FileUtils.deleteQuietly(new File("/vspdata/template/MMT"));
        if (oldIso != null) {
            Files.write(SAMPLE_ISO.toPath(), oldIso);
        } else {
            SAMPLE_ISO.delete();
            new File("/template-env/ovf-env.txt").delete();
            FileUtils.deleteQuietly(new File(SAMPLE_ISO.getParentFile(), "guest1"));
        }
        TemplateBean.reloadOvfEnvProps();
    }

    private static void removeLines(File file, String... lines) throws IOException {
        if (file.isFile()) {
            List<String> kept = FileUtils.readLines(file, "UTF-8");
            if (kept.removeAll(java.util.Arrays.asList(lines))) {
                FileUtils.writeLines(file, "UTF-8", kept);
            }
        }
    }
}
