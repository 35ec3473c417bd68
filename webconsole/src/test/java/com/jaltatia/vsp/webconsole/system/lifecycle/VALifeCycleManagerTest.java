package com.jaltatia.vsp.webconsole.system.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.servlet.PushRequest;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.system.StandInCalls;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The lifecycle monitor of the running console: the sanity checks of a template's guest
 * (test resources template/sanity: guest1 of the test driver's node) and the fault actions the
 * template asks for, which reach Dom0's cdump-manager and virsh through the stand-ins.
 */
public class VALifeCycleManagerTest {

    /** where the installed template SanityCheck keeps guest1's pull plug-in */
    private static final File PLUGIN_DIR = new File("/vspdata/template/SanityCheck/systems/guest1/plugins/pull");

    private VALifeCycleManager manager;
    /** the console's virsh call, up to the command */
    private String virsh;

    @Before
    public void startConsole() throws Exception {
        ConsoleServer.start();
        manager = VALifeCycleManager.getInstance();
        virsh = "cdom virsh -c " + AppRuntime.getInstance().getServerConfig().getServerUrl() + " ";
    }

    @After
    public void forgetTheTemplate() throws Exception {
        // reads the installed template again (none): the test's checks end
        manager.restart();
        FileUtils.deleteDirectory(PLUGIN_DIR.getParentFile().getParentFile().getParentFile().getParentFile());
    }

    @Test
    public void failingSanityScriptGetsTheDefaultReboot() throws Exception {
        plugin("exit 1");
        long mark = StandInCalls.mark();
        manager.readSanityPluginFromInstalledTemplate(template("guest1-pull.ovf"));
        assertTrue(StandInCalls.await(mark, "dom0 cdump-manager dumpcore guest1", 10000));
        assertTrue(StandInCalls.await(mark, virsh + "reboot guest1", 5000));
    }

    @Test
    public void failingSanityScriptGetsTheShutdownThePluginAsks() throws Exception {
        plugin("exit 1");
        File ovf = File.createTempFile("guest1-pull", ".ovf");
        try {
            FileUtils.writeStringToFile(ovf, FileUtils.readFileToString(new File(template("guest1-pull.ovf")), "UTF-8")
                    .replace("faultCount=\"2\"", "faultCount=\"2\" faultAction=\"shutdown\""), "UTF-8");
            long mark = StandInCalls.mark();
            manager.readSanityPluginFromInstalledTemplate(ovf.getAbsolutePath());
            assertTrue(StandInCalls.await(mark, virsh + "shutdown guest1", 10000));
            assertTrue(StandInCalls.since(mark).contains("dom0 cdump-manager dumpcore guest1"));
        } finally {
            ovf.delete();
        }
    }

    @Test
    public void crashedDomainWithNoSanityCheckGetsTheReboot() throws Exception {
        // guest2, not guest1: with no heartbeat count to reset, the domain stays marked as dumped,
        // which would keep the pull cases on guest1 from their coredump
        long mark = StandInCalls.mark();
        // as the domain state task does on four crashed polls in a row
        for (int poll = 0; poll < 4; poll++) {
            manager.increaseDomainStateFailure("guest2");
        }
        manager.takeLifeCycleAction("guest2", 0);
        assertTrue(StandInCalls.since(mark).contains(virsh + "reboot guest2"));
    }

    @Test
    public void healthySanityScriptShowsTheApplicationRunning() throws Exception {
        plugin("echo '<sanity state=\"running\"/>'");
        long mark = StandInCalls.mark();
        manager.readSanityPluginFromInstalledTemplate(template("guest1-pull.ovf"));
        // the script runs every second after a second's delay
        for (int wait = 0; wait < 100 && manager.getHeartBeatState("guest1") != HeartBeatState.RUNNING; wait++) {
            Thread.sleep(100);
        }
        assertEquals(HeartBeatState.RUNNING, manager.getHeartBeatState("guest1"));
        assertFalse(manager.isUnderFaultCondition("guest1"));
        assertFalse(StandInCalls.since(mark).contains("dom0 cdump-manager dumpcore guest1"));
    }

    @Test
    public void heartbeatThatStopsGetsTheShutdownTheTemplateAsks() throws Exception {
        long mark = StandInCalls.mark();
        manager.readSanityPluginFromInstalledTemplate(template("guest1-push.ovf"));
        PushRequest heartbeat = new PushRequest();
        heartbeat.setVmid("guest1");
        heartbeat.setState("running");
        heartbeat.setNext(1);
        manager.onReceivePushRequest(heartbeat);
        assertEquals(HeartBeatState.RUNNING, manager.getHeartBeatState("guest1"));
        // no heartbeat follows
        assertTrue(StandInCalls.await(mark, virsh + "shutdown guest1", 10000));
        assertTrue(StandInCalls.since(mark).contains("dom0 cdump-manager dumpcore guest1"));
        assertEquals(HeartBeatState.TIMEOUT, manager.getHeartBeatState("guest1"));
        // the task removes itself just after the shutdown call
        for (int wait = 0; wait < 50 && manager.getPushTimerTask("guest1") != null; wait++) {
            Thread.sleep(100);
        }
        assertNull(manager.getPushTimerTask("guest1"));
    }

    @Test
    public void pushCheckWithARecoveryActionButNoCountIsScheduled() throws Exception {
        // the recovery count is left to the default
        File ovf = File.createTempFile("guest1-push", ".ovf");
        try {
            FileUtils.writeStringToFile(ovf, FileUtils.readFileToString(new File(template("guest1-push.ovf")), "UTF-8")
                    .replace("faultAction=\"shutdown\"", "faultAction=\"shutdown\" recoveryAction=\"reboot\""), "UTF-8");
            manager.readSanityPluginFromInstalledTemplate(ovf.getAbsolutePath());
            assertNotNull(manager.getPushTimerTask("guest1"));
        } finally {
            ovf.delete();
        }
    }

    @Test
    public void sanityAnswerIsTheStateOfItsSanityElement() {
        PullTimerTask task = new PullTimerTask("guest1", new String[] {"true"}, "/", 1, 1);
        assertEquals("error", task.processXml("<sanity state=\"error\"/>"));
        assertNull(task.processXml("<health state=\"running\"/>"));
        assertNull(task.processXml("running"));
    }

    private static void plugin(String body) throws Exception {
        File script = new File(PLUGIN_DIR, "check.sh");
        FileUtils.writeStringToFile(script, "#!/bin/sh\n" + body + "\n", "UTF-8");
        script.setExecutable(true, false);
    }

    private static String template(String name) {
        return new File("src/test/resources/template/sanity/" + name).getAbsolutePath();
    }
}
