/*
 * Drives the failover status page through one logged-in client per test and checks both its
 * answers and the status and IPMI files the HA commands keep. Most tests first write a cluster
 * state file with cluster(), then post an action and read the page back through page(). page()
 * expires the console's cached HA status first, so the new file is what gets read. keep() and
 * restore() move both files aside before each test and afterwards put them back, or delete them if
 * there were none. state() reads either file as properties so the tests can check single keys.
 */
package com.jaltatia.vsp.webconsole.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.ConsoleServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * High availability through the failover pages, with the vspha and nohup_commands.sh
 * stand-ins, which keep the cluster's state in /var/lib/vsp-stubs/ha; each test sets the state it
 * starts from and puts the one it found back.
 */
public class HaActionTest {

    private static final String PAGE = "/sysmaint/failover/status.action";
    private static final File STATUS = new File("/var/lib/vsp-stubs/ha/status");
    private static final File IPMI = new File("/var/lib/vsp-stubs/ha/ipmi");
    /**
     * Two DRBD resources separated by ||, each with |-separated fields. The second one, index 1,
     * carries mount point /vspdata, which the status test reads back from drbdStatusBeans[1].
     */
    private static final String DRBD = "0:udom|Connected|Primary/Secondary|UpToDate/UpToDate|C|-|-"
        + "||1:udomdata|Connected|Primary/Secondary|UpToDate/UpToDate|C|/vspdata|ext3";

    private File savedStatus;
    private File savedIpmi;
    /**
     * One client per test, logged in by setUp, so all posts of a test share its session.
     */
    private ConsoleServer.Client browser;

    @Before
    public void keepTheState() throws Exception {
        // The directory must exist before keep() and cluster() touch the files in it.
        STATUS.getParentFile().mkdirs();
        savedStatus = keep(STATUS);
        savedIpmi = keep(IPMI);
        browser = ConsoleServer.login();
        // Expiring the cache and loading the page makes the console start each test from the state
        // files as kept, not from a status cached by an earlier test.
        browser.post(PAGE, "component=haAction", "action=expireHaCache");
        browser.post(PAGE, "component=haAction", "action=load");
    }

    @After
    public void restore() throws Exception {
        restore(savedStatus, STATUS);
        restore(savedIpmi, IPMI);
    }

    @Test
    public void statusShowsWhetherTheClusterIsConfiguredAndRunning() throws Exception {
        // With the status file gone the cluster counts as not configured; the cache is expired so
        // the load reads that.
        STATUS.delete();
        browser.post(PAGE, "component=haAction", "action=expireHaCache");
        List<String> answer = browser.post(PAGE, "component=haAction", "action=load",
            "get=haAction.configured,haAction.haInfo.status");
        assertTrue(answer.toString(), answer.contains("outcome: /sysmaint/failover/status.action"));
        assertTrue(answer.toString(), answer.contains("haAction.configured: false"));
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.status: Not configured"));

        cluster("STARTED");
        answer = page("haAction.running", "haAction.haInfo.status", "haAction.switchoverAllowed",
            "haAction.haInfo.drbdStatusBeans[1].mountPoint");
        assertTrue(answer.toString(), answer.contains("haAction.running: true"));
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.status: Running"));
        assertTrue(answer.toString(), answer.contains("haAction.switchoverAllowed: true"));
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.drbdStatusBeans[1].mountPoint: /vspdata"));

        // the standby's crossover link is down: no switchover
        cluster("STARTED", "remoteXoverLink=false");
        // The extra remoteXoverLink=false comes after the default true in the file, and the
        // assertions expect the later line to win: switchover and HA shutdown are then both
        // refused.
        answer = page("haAction.switchoverAllowed", "haAction.haSystemShutdownable");
        assertTrue(answer.toString(), answer.contains("haAction.switchoverAllowed: false"));
        assertTrue(answer.toString(), answer.contains("haAction.haSystemShutdownable: false"));
    }

    @Test
    public void clusterIsCreatedWithTheStandbysConsoleDomain() throws Exception {
        STATUS.delete();
        // page() with no values only expires the cache and refreshes, so the console sees the
        // deleted status file before the create page is opened.
        page();
        List<String> answer = browser.post(PAGE, "component=haAction", "action=loadCreateClusterPage",
            "get=haAction.haInfo.crossoverInterface");
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.crossoverInterface: eth2"));
        // The remote IP equals the local cdom IP and the password is empty, so one post gets both
        // errors.
        answer = create("127.0.0.1", "");
        assertTrue(answer.toString(), answer.contains("message: ERROR You must provide a remote cdom IP address "
            + "different than the local cdom IP address."));
        assertTrue(answer.toString(), answer.contains("message: ERROR Remote node cdom password cannot be empty."));
        // A password the standby does not accept fails at the remote login and must leave no
        // status file behind.
        answer = create("127.0.0.2", "wrong");
        assertTrue(answer.toString(), answer.contains("message: ERROR Failover could not be configured because remote "
            + "cdom (IP address: 127.0.0.2) is not accessible. Please ensure that there is running cdom on remote "
            + "node. If you previously removed the failover configuration, you have to reinstall remote node to set "
            + "up failover again. Detailed error message: Remote cdom 127.0.0.2 is not accessible as user vspadmin."));
        assertFalse(STATUS.exists());

        // With the accepted password the cluster is created: the status file becomes CONFIGURED
        // with the standby's address, and no .passwords file is left in the HA scripts folder.
        answer = create("127.0.0.2", "VspAdmin123");
        assertTrue(answer.toString(), answer.contains("message: INFO Cluster created for domain IP: 127.0.0.2"));
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertEquals("CONFIGURED", state(STATUS).getProperty("globalStatus"));
        assertEquals("127.0.0.2", state(STATUS).getProperty("remoteNetworkAddress"));
        assertFalse(new File("/opt/jaltatia/ha/scripts/.passwords").exists());
    }

    @Test
    public void clusterIsRemovedOnlyWhenStopped() throws Exception {
        cluster("STARTED");
        // While the cluster runs, removal is refused; only the CONFIGURED state below lets it
        // through.
        List<String> answer = browser.post(PAGE, "component=haAction", "action=removeCluster");
        assertTrue(answer.toString(), answer.contains("message: ERROR Failover configuration could not be removed. "
            + "Message: Failover is running, stop it first."));
        cluster("CONFIGURED");
        answer = browser.post(PAGE, "component=haAction", "action=loadRemoveClusterPage");
        assertTrue(answer.toString(), answer.contains("outcome: /sysmaint/failover/remove-cluster.xhtml"));
        answer = browser.post(PAGE, "component=haAction", "action=removeCluster", "get=haAction.haInfo.status");
        assertTrue(answer.toString(), answer.contains("message: INFO Cluster removed."));
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.status: Not configured"));
    }

    @Test
    public void failoverStartsSwitchesOverAndStops() throws Exception {
        // A down crossover link on the standby stops the start before anything runs.
        cluster("CONFIGURED", "remoteXoverLink=false");
        List<String> answer = browser.post(PAGE, "component=haAction", "action=startCluster");
        assertTrue(answer.toString(), answer.contains("message: ERROR Failover could not be started because crossover "
            + "connection of cluster nodes cannot be established. Please check the cable connection and crossover "
            + "interface configuration. Detailed error message: The crossover link to the standby node is down."));

        cluster("CONFIGURED");
        answer = browser.post(PAGE, "component=haAction", "action=startCluster");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertTrue(page("haAction.running").contains("haAction.running: true"));
        // The switchover is seen in the state file: activeNode changes from local to remote.
        answer = browser.post(PAGE, "component=haAction", "action=switchOver");
        assertTrue(answer.toString(), answer.contains("outcome: true"));
        assertEquals("remote", state(STATUS).getProperty("activeNode"));
        // The stop answer still reports the action in progress, while the refreshed status right
        // after already shows the cluster stopped on the preferred node.
        answer = browser.post(PAGE, "component=haAction", "action=stopCluster", "get=haAction.haActionInProgress");
        assertTrue(answer.toString(), answer.contains("haAction.haActionInProgress: true"));
        answer = page("haAction.haInfo.status");
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.status: (Preferred node), Configured, Stopped"));
    }

    @Test
    public void drbdSynchronisationIsControlledWhileRunning() throws Exception {
        cluster("CONFIGURED");
        // Sync commands need a running cluster, so CONFIGURED is refused.
        List<String> answer = browser.post(PAGE, "component=haAction", "action=pauseSync");
        assertTrue(answer.toString(), answer.contains("message: ERROR Pause Sync. Failed. Message: Failover is not running"));

        cluster("STARTED");
        // The speed from the form is written to the status file as syncRate.
        answer = browser.post(PAGE, "component=haAction", "set.haInfo.defaultSpeed=50", "action=changeSyncSpeed");
        assertTrue(answer.toString(), answer.contains("message: INFO Change Sync. Speed Successful"));
        assertEquals("50", state(STATUS).getProperty("syncRate"));
        answer = browser.post(PAGE, "component=haAction", "action=pauseSync", "get=haAction.haInfo.status");
        assertTrue(answer.toString(), answer.contains("message: INFO Pause Sync. Successful"));
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.status: Paused sync"));
        answer = browser.post(PAGE, "component=haAction", "action=resumeSync", "get=haAction.haInfo.status");
        assertTrue(answer.toString(), answer.contains("message: INFO Resume Sync. Successful"));
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.status: Running"));
    }

    @Test
    public void standbyCrmStopsAndStarts() throws Exception {
        cluster("STARTED");
        // Stopping the standby's CRM shows as Standalone mode, and starting it again shows as
        // Running.
        List<String> answer = browser.post(PAGE, "component=haAction", "action=stopStandbyCRM",
            "get=haAction.haInfo.status");
        assertTrue(answer.toString(), answer.contains("message: INFO Standby CRM stopped."));
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.status: Standalone mode"));
        answer = browser.post(PAGE, "component=haAction", "action=startStandbyCRM", "get=haAction.haInfo.status");
        assertTrue(answer.toString(), answer.contains("message: INFO Standby CRM started."));
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.status: Running"));
    }

    @Test
    public void pairIsRebootedAndShutDownOnlyWhenConfigured() throws Exception {
        STATUS.delete();
        // With no status file, reboot of the pair is refused.
        List<String> answer = browser.post(PAGE, "component=haAction", "action=rebootHaSystem");
        assertTrue(answer.toString(), answer.contains("message: ERROR Reboot of the HA system Failed. Message: "
            + "SP HA Failover is not configured, cannot reboot the HA system"));

        cluster("CONFIGURED");
        File calls = new File("/var/lib/vsp-stubs/calls.log");
        // The log's length before the posts is noted so that only the text written after it is
        // searched for the two shutdown commands.
        long before = calls.length();
        assertTrue(browser.post(PAGE, "component=haAction", "action=rebootHaSystem").contains("outcome: true"));
        assertTrue(browser.post(PAGE, "component=haAction", "action=shutdownHaSystem").contains("outcome: true"));
        String log = new String(Files.readAllBytes(calls.toPath()));
        // Math.min keeps the offset inside the text if the log is now shorter than the noted
        // length.
        log = log.substring((int) Math.min(before, log.length()));
        assertTrue(log, log.contains("dom0 shutdown -r now"));
        assertTrue(log, log.contains("dom0 shutdown -h now"));
    }

    @Test
    public void stonithIsWrittenAndDeleted() throws Exception {
        cluster("CONFIGURED");
        List<String> answer = browser.post(PAGE, "component=haAction", "set.stonithInfo.enabled=true",
            "set.stonithInfo.primaryNodeIPAddress=300.1.1.1", "action=saveStonith");
        assertTrue(answer.toString(), answer.contains("message: ERROR A valid Preferred IPMI IP Address is required."));
        assertTrue(answer.toString(), answer.contains("message: ERROR The Preferred IPMI User Name is required."));

        // configureStonith opens the STONITH form page.
        assertTrue(browser.post(PAGE, "component=haAction", "action=configureStonith").contains(
            "outcome: /sysmaint/failover/configure-stonith.action"));
        answer = browser.post(PAGE, "component=haAction", "set.stonithInfo.enabled=true",
            "set.stonithInfo.primaryNodeIPAddress=127.0.0.3", "set.stonithInfo.primaryNodeUsername=ipmi",
            "set.stonithInfo.primaryNodeKey=IpmiKey1", "set.stonithInfo.remoteNodeIPAddress=127.0.0.4",
            "set.stonithInfo.remoteNodeUsername=ipmi", "set.stonithInfo.remoteNodeKey=IpmiKey2", "action=saveStonith",
            "get=haAction.haInfo.stonithEnabled");
        assertTrue(answer.toString(), answer.contains("message: INFO The Remote Reboot Configuration has been saved successfully."));
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.stonithEnabled: true"));
        // In the IPMI file the remote node's address is stored as standbyIpaddr and the primary
        // node's key as preferredKey.
        assertEquals("127.0.0.4", state(IPMI).getProperty("standbyIpaddr"));
        assertEquals("IpmiKey1", state(IPMI).getProperty("preferredKey"));

        // Saving with enabled=false turns STONITH off in the status and deletes the IPMI file.
        answer = browser.post(PAGE, "component=haAction", "set.stonithInfo.enabled=false", "action=saveStonith",
            "get=haAction.haInfo.stonithEnabled");
        assertTrue(answer.toString(), answer.contains("haAction.haInfo.stonithEnabled: false"));
        assertFalse(IPMI.exists());
    }

    @Test
    public void stonithPageShowsTheSavedSettings() throws Exception {
        cluster("CONFIGURED");
        browser.post(PAGE, "component=haAction", "action=configureStonith");
        browser.post(PAGE, "component=haAction", "set.stonithInfo.enabled=true",
            "set.stonithInfo.primaryNodeIPAddress=127.0.0.3", "set.stonithInfo.primaryNodeUsername=ipmi1",
            "set.stonithInfo.primaryNodeKey=IpmiKey1", "set.stonithInfo.remoteNodeIPAddress=127.0.0.4",
            "set.stonithInfo.remoteNodeUsername=ipmi2", "set.stonithInfo.remoteNodeKey=IpmiKey2", "action=saveStonith");
        // the status page blanks the form; opening the STONITH page reads the saved settings back
        String[] form = { "component=haAction", "action=configureStonith", "get=haAction.stonithInfo.enabled,"
            + "haAction.stonithInfo.primaryNodeIPAddress,haAction.stonithInfo.primaryNodeUsername,"
            + "haAction.stonithInfo.remoteNodeIPAddress,haAction.stonithInfo.remoteNodeUsername" };
        browser.post(PAGE, "component=haAction", "action=load");
        // The same form array is posted twice, once after saving the settings and once after
        // switching them off.
        List<String> answer = browser.post(PAGE, form);
        assertTrue(answer.toString(), answer.contains("haAction.stonithInfo.enabled: true"));
        assertTrue(answer.toString(), answer.contains("haAction.stonithInfo.primaryNodeIPAddress: 127.0.0.3"));
        assertTrue(answer.toString(), answer.contains("haAction.stonithInfo.primaryNodeUsername: ipmi1"));
        assertTrue(answer.toString(), answer.contains("haAction.stonithInfo.remoteNodeIPAddress: 127.0.0.4"));
        assertTrue(answer.toString(), answer.contains("haAction.stonithInfo.remoteNodeUsername: ipmi2"));

        browser.post(PAGE, "component=haAction", "set.stonithInfo.enabled=false", "action=saveStonith");
        browser.post(PAGE, "component=haAction", "action=load");
        // After STONITH is switched off, the page shows it disabled and no longer shows the remote
        // IPMI address.
        answer = browser.post(PAGE, form);
        assertTrue(answer.toString(), answer.contains("haAction.stonithInfo.enabled: false"));
        assertFalse(answer.toString(), answer.contains("haAction.stonithInfo.remoteNodeIPAddress: 127.0.0.4"));
    }

    /**
     * Posts the create form with the fixed user vspadmin, network interface eth0 and crossover
     * interface eth2; only the remote address and password vary.
     */
    private List<String> create(String remote, String password) throws Exception {
        return browser.post(PAGE, "component=haAction", "set.haInfo.remoteCdomIpAddress=" + remote,
            "set.haInfo.selectedUserName=vspadmin", "set.haInfo.remoteNodeCdomPassword=" + password,
            "set.haInfo.networkInterface=eth0", "set.haInfo.crossoverInterface=eth2", "action=createCluster");
    }

    /** The status page after the cached status has expired (refresh reads it again), with the values asked for. */
    private List<String> page(String... gets) throws Exception {
        // The get list is comma-separated and starts with haAction.refresh; for gets a and b it
        // reads haAction.refresh,a,b.
        StringBuilder get = new StringBuilder("haAction.refresh");
        for (String g : gets) {
            get.append(',').append(g);
        }
        return browser.post(PAGE, "component=haAction", "action=expireHaCache", "get=" + get);
    }

    /** Writes the state of a cluster of this node and 127.0.0.2 (as vspha createcluster does), then the extras. */
    private static void cluster(String globalStatus, String... extras) throws Exception {
        // STARTED marks both CRMs as running and gives DRBD the two connected resources. Any other
        // status leaves both CRMs stopped and DRBD not syncing.
        boolean started = "STARTED".equals(globalStatus);
        StringBuilder text = new StringBuilder("globalStatus=" + globalStatus + "\nactiveNode=local\npreferredNode=local\n"
            + "localNodeName=dom0\nlocalFullName=dom0.vsp\nlocalNetworkAddress=127.0.0.1\nremoteNodeName=dom0-standby\n"
            + "remoteNetworkAddress=127.0.0.2\nudomIpAddress=127.0.0.1\nnetworkInterface=eth0\ncrossoverInterface=eth2\n"
            + "activeNetworkIfcs=eth0,eth1,eth2\nstonithEnabled=false\nremotePubLink=true\nremoteXoverLink=true\n"
            + "localCrmRunning=" + started + "\nremoteCrmRunning=" + started + "\ndrbdStatus=" + (started ? DRBD : "Not syncing")
            + "\n");
        // Extras go after the defaults, one per line, so a key given here appears twice in the
        // file with the extra's value last.
        for (String extra : extras) {
            text.append(extra).append('\n');
        }
        // Files.write creates the file or replaces its whole content, so no earlier state is
        // carried over.
        Files.write(STATUS.toPath(), text.toString().getBytes());
    }

    private static Properties state(File file) throws Exception {
        // Reads the file as java.util.Properties. A missing file makes FileInputStream throw, so
        // the callers check for absence with File.exists instead.
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        properties.load(in);
        in.close();
        return properties;
    }

    private static File keep(File file) throws Exception {
        // The copy sits next to the file with the suffix .kept. An old copy is deleted first, so
        // if the file is absent now, restore() deletes it rather than bringing back a stale copy.
        File copy = new File(file.getPath() + ".kept");
        copy.delete();
        if (file.exists()) {
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return copy;
    }

    private static void restore(File copy, File file) throws Exception {
        // A copy means the file existed before the test, and it is moved back over whatever the
        // test wrote. No copy means it did not exist, so the test's file is deleted.
        if (copy.exists()) {
            Files.move(copy.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            file.delete();
        }
    }
}
