/*
 * Drives the VM-facing servlets over the mutual-TLS connector, which startConsole starts once for
 * the class. Every request goes through call, which builds a new TLS context from guest1's client
 * key store and the console's trust store. It sends an optional body and returns the status and
 * trimmed reply text as one string. Tests stage state in shared stub files (sensor rows, the
 * front-panel file, an installed template) and restore it in finally blocks. The last test checks
 * that the plain connector refuses these paths and that the TLS connector refuses a client with no
 * certificate.
 */
package com.jaltatia.vsp.webconsole.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.vsp.webconsole.services.stateofhealth.StateOfHealth;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.template.TemplateFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The VMs' calls to the console, made as a VM makes them: over the mutual-TLS
 * connector with guest1's certificate; then the rules and error answers they rest on.
 */
public class SecuredServletsTest {

    /**
     * Sensor file the state-of-health tests write, one row per reading as "name | reading |
     * status".
     */
    private static final String SDR = "/var/lib/vsp-stubs/sdr";

    /**
     * File the console rewrites as key=value lines after each front-panel update. The panel test
     * saves it and restores it.
     */
    private static final String PANEL = "/var/lib/vsp-stubs/front-panel";

    /**
     * Base URL of the mutual-TLS connector, set before any test runs and shared by all of them.
     */
    private static String tlsUrl;

    @BeforeClass
    public static void startConsole() throws Exception {
        tlsUrl = ConsoleServer.startMutualTls();
    }

    /**
     * Both the client store and the trust store are PKCS12 with the same fixed password. The
     * stream is closed even when loading throws.
     */
    private static KeyStore store(String file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, "changeit".toCharArray());
        } finally {
            in.close();
        }
        return store;
    }

    /**
     * Sends the body (GET if null) to the console.
     *
     * @return the status, a blank and the answer's text
     */
    private static String call(String url, boolean withCertificate, String body) throws Exception {
        // A new context is built for each request, so each call can choose whether to present
        // guest1's certificate. The trust managers come from the console's trust store, so the
        // server certificate is accepted.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store("/var/lib/vsp-stubs/tls/guest1.p12"), "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store("/opt/jaltatia/vsp/tomcat/conf/truststore.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers make the client offer no certificate, which is how the no-certificate
        // case is produced.
        context.init(withCertificate ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only HTTPS connections get the socket factory, so a plain http base URL from
        // ConsoleServer.start goes through the same helper unchanged.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        }
        // Enabling output turns the request into a POST. A null body leaves it a GET.
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and up, so those bodies
        // are read from the error stream.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            text.write(b);
        }
        in.close();
        // Only the text is trimmed: a reply "ok\n" gives "200 ok", and an empty body gives "200 ",
        // which the panel tests trim.
        return status + " " + text.toString("UTF-8").trim();
    }

    private static String post(String path, String body) throws Exception {
        return call(tlsUrl + path, true, body);
    }

    /**
     * Child elements go in unescaped, so a test can pass any fragment, or an empty one.
     */
    private static String panelRequest(String vmId, String elements) {
        return "<FrontPanelUpdateRequest xmlns=\"http://www.jaltatia.com/sp/interfaces/frontPanelUpdate\">"
                + "<VMFrontPanelUpdateRequest><VMID>" + vmId + "</VMID>" + elements
                + "</VMFrontPanelUpdateRequest></FrontPanelUpdateRequest>";
    }

    /**
     * (?s) lets .* cross line breaks, so only the text inside EnvironmentalSummary is kept. If
     * that element is absent, the whole answer comes back unchanged.
     */
    private static String summary(String sdr) throws Exception {
        FileUtils.writeStringToFile(new File(SDR), sdr, "UTF-8");
        String answer = call(tlsUrl + "/vm/StateOfHealth", true, null);
        return answer.replaceAll("(?s).*<stat:EnvironmentalSummary>(.*)</stat:EnvironmentalSummary>.*", "$1");
    }

    @Test
    public void heartbeatIsAccepted() throws Exception {
        // A well-formed sanity push for a known VM answers exactly "200 ok".
        assertEquals("200 ok", post("/vm/heartbeat", "<sanity vmid=\"guest1\" next=\"60\" action=\"none\" state=\"running\"/>"));
    }

    @Test
    public void vmUpdateChangesTheTemplateEnvironment() throws Exception {
        // an installed template whose environment knows guest1's address and host name
        byte[] oldIso = TemplateFixture.installSample("templateConfigVersion=1\ntemplateGuests=guest1\n"
                + "guest1.ip=192.0.2.40\nguest1.hostname=guest1\n");
        try {
            // The effect is read from the regenerated environment file: the new address is written
            // and templateConfigVersion goes from 1 to 2.
            assertEquals("200 ok", post("/vm/update", "<update vmid=\"guest1\" property=\"guest1.ip\" value=\"192.0.2.50\"/>"));
            String newEnv = FileUtils.readFileToString(new File("/template-env/ovf-env.txt"), "UTF-8");
            assertTrue(newEnv, newEnv.contains("guest1.ip=192.0.2.50\n"));
            assertTrue(newEnv, newEnv.contains("templateConfigVersion=2\n"));

            // a name without the VM's prefix is found through it
            assertEquals("200 ok", post("/vm/update", "<update vmid=\"guest1\" property=\"hostname\" value=\"web-1\"/>"));
            // what is refused
            assertTrue(post("/vm/update", "<update vmid=\"guest1\" property=\"guest1.ip\" value=\"192.0.2.500\"/>")
                    .contains("Invalid IP address 192.0.2.500 for guest1.ip"));
            assertTrue(post("/vm/update", "<update vmid=\"guest1\" property=\"guest1.hostname\" value=\"-web\"/>")
                    .contains("Invalid hostname -web for guest1.hostname"));
            // A property the template does not define for the VM is refused, even with a plausible
            // value.
            assertTrue(post("/vm/update", "<update vmid=\"guest1\" property=\"guest1.mtu\" value=\"1500\"/>")
                    .contains("Invalid property name guest1.mtu for VM guest1"));
            assertTrue(post("/vm/update", "<update vmid=\"guest1\"/>").contains("No property found in the reqeuest"));
            assertTrue(post("/vm/update", "<update vmid=\"nosuch\" property=\"ip\" value=\"192.0.2.50\"/>")
                    .contains("Invalid vmid nosuch"));
            // Truncated XML reaches the parse-error answer rather than a property check.
            assertTrue(post("/vm/update", "<update").contains("Invalid xml message"));
        } finally {
            // Hands back the bytes installSample returned, even when an assertion fails.
            TemplateFixture.removeSample(oldIso);
        }
    }

    @Test
    public void stateOfHealthIsReported() throws Exception {
        // The cache age limit is changed for this test. Afterwards the sensor file is deleted and
        // one more request is made before the limit is set back to 0.
        StateOfHealth.getInstance().setMaxCacheAge(1);
        try {
            // With no sensor file at all, the summary is Normal.
            new File(SDR).delete();
            String answer = call(tlsUrl + "/vm/StateOfHealth", true, null);
            assertTrue(answer, answer.startsWith("200 <stat:StateOfHealthResponse"));
            assertTrue(answer, answer.contains("<stat:EnvironmentalSummary>Normal</stat:EnvironmentalSummary>"));

            // temperature: degraded from 1 % critical on; fans: grave from 50 %
            assertEquals("Degraded", summary("CPU 1 Temp | 91 degrees C | cr\nCPU 2 Temp | 44 degrees C | ok\n"
                    + "System Temp | 31 degrees C | ok\nFan 1 | 5400 RPM | ok\n"));
            // In the case before, one of three temperature rows is critical, about 33 %, which
            // gives Degraded. Here one of two fans is non-responsive, 50 %, which gives Grave.
            assertEquals("Grave", summary("CPU 1 Temp | 44 degrees C | ok\nFan 1 | 0 RPM | nr\nFan 2 | 5280 RPM | ok\n"));
            // a non-critical reading counts for nothing; rows no rule matches leave nothing to judge
            assertEquals("Normal", summary("Fan 1 | 3000 RPM | nc\nPS 1 Status | 0x01 | ok\n"));
            // A voltage row matches neither rule, so even when marked critical it leaves nothing
            // to judge, giving NotAvailable rather than Normal.
            assertEquals("NotAvailable", summary("Voltage 1 | 1.2 Volts | cr\n"));
        } finally {
            new File(SDR).delete();
            call(tlsUrl + "/vm/StateOfHealth", true, null);
            StateOfHealth.getInstance().setMaxCacheAge(0);
        }
    }

    @Test
    public void frontPanelIsUpdated() throws Exception {
        File panel = new File(PANEL);
        // Null records that no panel file existed, so finally deletes the file instead of
        // restoring it.
        String oldPanel = panel.exists() ? FileUtils.readFileToString(panel, "UTF-8") : null;
        try {
            assertEquals("200", post("/vm/FrontPanelDisplay", panelRequest("guest1", "<Alarms><Major>true</Major>"
                    + "<Minor>false</Minor><Warning>true</Warning></Alarms><HAStatus>active</HAStatus>"
                    + "<AppStatus>normal</AppStatus>")).trim());
            // Booleans are written as on/off and statuses as sent, in a fixed key order.
            assertEquals("major=on\nminor=off\nwarning=on\nha=active\napp=normal\n", FileUtils.readFileToString(panel, "UTF-8"));

            // what a request leaves out keeps the value it had
            assertEquals("200", post("/vm/FrontPanelDisplay", panelRequest("guest1", "<AppStatus>degraded</AppStatus>")).trim());
            assertEquals("major=on\nminor=off\nwarning=on\nha=active\napp=degraded\n", FileUtils.readFileToString(panel, "UTF-8"));

            // one VM's alarm and failed application are not hidden by another VM that reports none
            assertEquals("200", post("/vm/FrontPanelDisplay", panelRequest("guest2", "<Alarms><Major>false</Major>"
                    + "<Minor>false</Minor><Warning>false</Warning></Alarms><AppStatus>normal</AppStatus>")).trim());
            // guest2 reported all clear just before, yet guest1's major alarm and failed
            // application still show.
            assertEquals("200", post("/vm/FrontPanelDisplay", panelRequest("guest1", "<Alarms><Major>true</Major>"
                    + "<Minor>false</Minor><Warning>false</Warning></Alarms><AppStatus>failed</AppStatus>")).trim());
            assertEquals("major=on\nminor=off\nwarning=off\nha=active\napp=failed\n", FileUtils.readFileToString(panel, "UTF-8"));
            // Once guest1 clears too, the panel returns to off and normal. ha stays active because
            // no request since then carried HAStatus.
            assertEquals("200", post("/vm/FrontPanelDisplay", panelRequest("guest1", "<Alarms><Major>false</Major>"
                    + "<Minor>false</Minor><Warning>false</Warning></Alarms><AppStatus>normal</AppStatus>")).trim());
            assertEquals("major=off\nminor=off\nwarning=off\nha=active\napp=normal\n", FileUtils.readFileToString(panel, "UTF-8"));

            // what is refused
            assertTrue(post("/vm/FrontPanelDisplay", "").contains("Empty Request"));
            // Malformed XML answers 400, as does an HAStatus value the servlet does not accept.
            assertTrue(post("/vm/FrontPanelDisplay", "<FrontPanel").startsWith("400 "));
            assertTrue(post("/vm/FrontPanelDisplay", panelRequest("guest1", "<HAStatus>bogus</HAStatus>")).startsWith("400 "));
            assertTrue(post("/vm/FrontPanelDisplay", panelRequest("nosuch", "")).contains("Invalid VMID"));
            // A path under /vm that no endpoint handles answers Unknown Url.
            assertTrue(post("/vm/Panel", "").contains("Unknown Url"));
        } finally {
            if (oldPanel != null) {
                FileUtils.writeStringToFile(panel, oldPanel, "UTF-8");
            } else {
                panel.delete();
            }
        }
    }

    @Test
    public void heartbeatRejectsWhatIsNotASanityPush() throws Exception {
        // The heartbeat refuses an unknown VM, a root element other than sanity, a non-numeric
        // next and truncated XML.
        assertTrue(post("/vm/heartbeat", "<sanity vmid=\"nosuch\" next=\"60\"/>").contains("Invalid vmid"));
        assertTrue(post("/vm/heartbeat", "<update vmid=\"guest1\"/>").contains("Invalid request"));
        assertTrue(post("/vm/heartbeat", "<sanity vmid=\"guest1\" next=\"soon\"/>").startsWith("400 "));
        assertTrue(post("/vm/heartbeat", "<sanity").startsWith("400 "));
    }

    @Test
    public void onlyTheMutualTlsConnectorServes() throws Exception {
        String http = ConsoleServer.start();
        for (String path : new String[] { "/vm/heartbeat", "/vm/update", "/vm/StateOfHealth", "/vm/FrontPanelDisplay" }) {
            // Over the plain connector every VM path answers 401, whatever the body.
            assertTrue(path, call(http + path, false, "<sanity vmid=\"guest1\"/>").startsWith("401 "));
        }
        try {
            // With no client certificate the handshake fails and call throws IOException, so no
            // status is returned.
            call(tlsUrl + "/vm/StateOfHealth", false, null);
            fail("served without a client certificate");
        } catch (IOException e) {
            // the handshake fails
        }
    }
}
