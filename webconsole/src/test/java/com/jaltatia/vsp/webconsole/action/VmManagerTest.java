/*
 * Drives the VM manager's list, detail, About and configure pages through a logged-in
 * ConsoleServer.Client by posting component, action and arg requests, then reads named expressions
 * back with value. Most tests read the list through the list helper, which loads the first four
 * rows and maps each VM name to one property of its row. The vm helper turns a name into the row
 * expression that a list button passes. Calls that reach the hosts are checked by taking a
 * StandInCalls mark before acting and then searching the calls recorded since that mark. Tests
 * that change a VM, guest1's scheduler file or the HA command executor put them back in finally
 * blocks, so later tests start from the same node.
 */
package com.jaltatia.vsp.webconsole.action;

import static com.jaltatia.vsp.webconsole.system.ConsoleServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.system.DomainTransition;
import com.jaltatia.vsp.webconsole.system.StandInCalls;
import com.jaltatia.vsp.webconsole.virtapi.ConnectionFactoryFactory;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.DomainDataset;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.libvirt.Connect;
import org.libvirt.LibvirtException;

/**
 * The VM manager's pages as a logged-in administrator's browser uses them, against
 * libvirt's test driver (stubs/libvirt/test-node.xml: Domain-0, udom and guest1 running, guest2
 * shut off) and the Dom0 stand-ins. A test that changes a VM puts it back.
 */
public class VmManagerTest {

    private static final String LIST_PAGE = "/vmmanager/va-list.action";
    private static final String DETAIL_PAGE = "/vmmanager/va-detail.action";
    private static final String CONFIGURE_PAGE = "/vmmanager/va-configure.action";
    /**
     * State names as the list reports info.state; guest2 is the one VM that starts shut off.
     */
    private static final String RUNNING = "VIR_DOMAIN_RUNNING";
    private static final String SHUTOFF = "VIR_DOMAIN_SHUTOFF";
    /** guest1's credit-scheduler weight and cap as the Xen host's virsh keeps them */
    private static final File SCHEDINFO = new File("/var/lib/vsp-stubs/schedinfo/guest1");

    /**
     * Replaced by a new login before each test, so no request depends on a session that an earlier
     * test left behind.
     */
    private ConsoleServer.Client browser;

    @Before
    public void logIn() throws Exception {
        browser = ConsoleServer.login();
    }

    @Test
    public void listShowsEachVmWithItsState() throws Exception {
        // Each call of list loads the page afresh. Passing the whole map as the message shows
        // every row if Domain-0's state is wrong or missing.
        Map<String, String> states = list("info.state");
        assertEquals(states.toString(), RUNNING, states.get("Domain-0"));
        assertEquals(RUNNING, states.get("udom"));
        assertEquals(RUNNING, states.get("guest1"));
        assertEquals(SHUTOFF, states.get("guest2"));
        // An inactive libvirt domain has no ID, so the shut-off guest2 shows -1.
        assertEquals("-1", list("ID").get("guest2"));
        // udom is listed under the display name cdom; the map is keyed by its libvirt name.
        assertEquals("cdom", list("displayName").get("udom"));
        // no template, so no VM reports an application heartbeat
        assertEquals("true", list("appNotAvailable").get("guest1"));
    }

    @Test
    public void aboutPageShowsTheDetailedVersionsOfDom0AndTheConsoleDomain() throws Exception {
        // The mark is taken before the post, so only the calls this page makes are searched below.
        long mark = StandInCalls.mark();
        // One post runs getAboutPageInfo and reads four expressions of the same listAction back.
        List<String> answer = browser.post("/vmmanager/about.action", "component=listAction",
            "action=getAboutPageInfo", "get=listAction.aboutPage.dom0DetailedVersion,"
                + "listAction.aboutPage.domUDetailedVersion,listAction.aboutPage.productInfo.version,listAction.domainName");
        assertTrue(answer.toString(), answer.contains("outcome: success"));
        String dom0 = value(answer, "listAction.aboutPage.dom0DetailedVersion");
        assertTrue(dom0, dom0.contains("Domain-0 software versions") && dom0.contains("VSP platform: 1.0.0.0.0"));
        assertTrue(answer.toString(), value(answer, "listAction.aboutPage.domUDetailedVersion").contains("cdom software versions"));
        assertTrue(answer.toString(), value(answer, "listAction.aboutPage.productInfo.version").startsWith("1.0.0.0.0"));
        // The Dom0 versions come from a dom0 swversion call to the host.
        assertTrue(StandInCalls.since(mark).contains("dom0 swversion "));
        // the About page leaves the version view alone; one VM's detailed version fills it
        assertEquals("null", value(answer, "listAction.domainName"));
        // getDetailedVersion takes the VM's plain name as its argument and fills domainName,
        // domainDisplayName and detailedVersion together.
        answer = browser.post(LIST_PAGE, "component=listAction", "action=getDetailedVersion", "arg=udom",
            "get=listAction.domainName,listAction.domainDisplayName,listAction.detailedVersion");
        assertEquals("udom", value(answer, "listAction.domainName"));
        assertEquals("cdom", value(answer, "listAction.domainDisplayName"));
        assertTrue(answer.toString(), value(answer, "listAction.detailedVersion").contains("cdom software versions"));
        // getVersion returns the version as the action's outcome rather than through a property.
        answer = browser.post(LIST_PAGE, "component=listAction", "action=getVersion", "arg=udom");
        assertTrue(answer.toString(), value(answer, "outcome").startsWith("1.0.0.0.0"));
    }

    @Test
    public void domain0PageFromTheMenuShowsTheShutdownAndRestartHeaders() throws Exception {
        // retrieveDomain0 answers with the detail view itself and sets the headers for the page's
        // shutdown-and-restart use.
        List<String> answer = browser.post(DETAIL_PAGE, "component=detailAction", "action=retrieveDomain0",
            "get=detailAction.domain.name,detailAction.pageHeader,detailAction.pageSubHeader");
        assertTrue(answer.toString(), answer.contains("outcome: /vmmanager/va-detail.xhtml"));
        assertEquals("Domain-0", value(answer, "detailAction.domain.name"));
        assertEquals("Shutdown and restart", value(answer, "detailAction.pageHeader"));
        assertEquals("Shut down or restart the server", value(answer, "detailAction.pageSubHeader"));
        // a refresh in the same conversation shows the VM's own headers
        answer = browser.post(DETAIL_PAGE, "cid=" + value(answer, "cid"), "component=detailAction", "action=refresh",
            "get=detailAction.pageHeader");
        assertEquals("Virtual machine Domain-0", value(answer, "detailAction.pageHeader"));
    }

    @Test
    public void vmPageShowsTheVmOrSendsBackToTheList() throws Exception {
        // retrieveByName takes a plain name, unlike the lifecycle actions, which take a row
        // expression.
        List<String> answer = browser.post(DETAIL_PAGE, "component=detailAction", "action=retrieveByName", "arg=guest1",
            "get=detailAction.domain.info.state,detailAction.pageHeader,detailAction.pageSubHeader");
        assertEquals(RUNNING, value(answer, "detailAction.domain.info.state"));
        assertEquals("Virtual machine guest1", value(answer, "detailAction.pageHeader"));
        assertEquals("Details and actions of guest1", value(answer, "detailAction.pageSubHeader"));
        // An unknown name sends the browser back to the list page instead of raising an error.
        answer = browser.post(DETAIL_PAGE, "component=detailAction", "action=retrieveByName", "arg=nosuchvm");
        assertTrue(answer.toString(), answer.contains("outcome: /vmmanager/va-list.action"));
    }

    /** Stop and start */
    @Test
    public void stopAndStartChangeTheStateTheListShows() throws Exception {
        // The mark is taken before the stop, so the xm start that the later start issues is found.
        long mark = StandInCalls.mark();
        // vm reloads the list to find guest1's row index, so the expression follows the list's
        // current order.
        browser.post(LIST_PAGE, "component=lifecycleAction", "action=stop", "arg=" + vm("guest1"));
        assertEquals(SHUTOFF, list("info.state").get("guest1"));
        browser.post(LIST_PAGE, "component=lifecycleAction", "action=start", "arg=" + vm("guest1"));
        assertEquals(RUNNING, list("info.state").get("guest1"));
        // Once start has returned, the row shows no transition pending.
        assertEquals("false", list("domainInTransition").get("guest1"));
        // xend manages none of the test driver's guests: its xm start fails, then libvirt starts it
        assertTrue(StandInCalls.since(mark).contains("dom0 xm start guest1"));
    }

    /** Reboot */
    @Test
    public void rebootShowsTheVmRebooting() throws Exception {
        // The finally block clears the pending reboot even when an assertion fails.
        try {
            List<String> answer = browser.post(LIST_PAGE, "component=lifecycleAction", "action=reboot",
                "arg=" + vm("guest1"));
            // A guest reboot answers 2, here and for the stopped guest2 below; the Domain-0 row
            // answers 0.
            assertTrue(answer.toString(), answer.contains("outcome: 2"));
            // The rebooting flag can show up only after the action returns, so the list is polled
            // every 200 ms for up to 8 seconds. The assertion after the loop then fails with the
            // flag's last value if it never appeared.
            long end = System.currentTimeMillis() + 8000;
            while (!"true".equals(list("domainRebooting").get("guest1")) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals("true", list("domainRebooting").get("guest1"));
            // The test driver keeps the VM running while the reboot is pending.
            assertEquals(RUNNING, list("info.state").get("guest1"));
        } finally {
            // the test driver reboots a VM under its old ID, which Xen never does: the reboot would
            // stay pending until the page's watchdog destroys and starts the VM
            DataManager.getInstance().getDomainDataset().putTransition("guest1", -1,
                DomainTransition.TransitionTo.NOTRANSITION);
        }
    }

    /**
     * Calling the dataset directly, without the page, lets the LibvirtException reach the test;
     * the test passes only if that exception is thrown.
     */
    @Test(expected = LibvirtException.class)
    public void startThatLibvirtRefusesReachesTheCaller() throws Exception {
        DomainDataset dataset = DataManager.getInstance().getDomainDataset();
        // guest1 runs already: xm start fails, and so does libvirt's create
        dataset.start(dataset.getDomain("guest1"));
    }

    @Test
    public void startOfARunningVmAndStopOrRebootOfAStoppedVmDoNothing() throws Exception {
        // All three requests are no-op cases: none of them changes a state or leaves a transition
        // set.
        long mark = StandInCalls.mark();
        browser.post(LIST_PAGE, "component=lifecycleAction", "action=start", "arg=" + vm("guest1"));
        browser.post(LIST_PAGE, "component=lifecycleAction", "action=stop", "arg=" + vm("guest2"));
        List<String> answer = browser.post(LIST_PAGE, "component=lifecycleAction", "action=reboot", "arg=" + vm("guest2"));
        assertTrue(answer.toString(), answer.contains("outcome: 2"));
        Map<String, String> states = list("info.state");
        assertEquals(RUNNING, states.get("guest1"));
        assertEquals(SHUTOFF, states.get("guest2"));
        Map<String, String> transitions = list("domainInTransition");
        assertEquals("false", transitions.get("guest1"));
        assertEquals("false", transitions.get("guest2"));
        // The absence of xm start shows that starting the running guest1 never reached the host.
        assertFalse(StandInCalls.since(mark).contains("dom0 xm start guest1"));
    }

    /** Shut down the server */
    @Test
    public void shutdownOfTheServerReachesDom0sShutdown() throws Exception {
        long mark = StandInCalls.mark();
        try {
            // The shutdown request has to reuse this conversation's cid, because its arg
            // #{detailAction.domain} resolves the Domain-0 that the conversation holds.
            List<String> answer = browser.post(DETAIL_PAGE, "component=detailAction", "action=retrieveDomain0");
            answer = browser.post(DETAIL_PAGE, "cid=" + value(answer, "cid"), "component=lifecycleAction",
                "action=shutdownServer", "arg=#{detailAction.domain}");
            assertTrue(answer.toString(), answer.contains("outcome: shutdownServerOk"));
            // The shutdown call can land after the answer, so await waits up to 5 seconds for it.
            assertTrue(StandInCalls.await(mark, "dom0 shutdown -h now", 5000));
        } finally {
            // Re-enables the HA command executor for later tests, whether or not the shutdown went
            // through.
            HaCommandExecutorFactory.getCommandExecutor().reenableExecution();
        }
    }

    /** Reboot Dom0 */
    @Test
    public void rebootOfTheDomain0RowGoesToDom0() throws Exception {
        // Checks that the row being rebooted is the one flagged as Dom0.
        assertEquals("true", list("dom0").get("Domain-0"));
        long mark = StandInCalls.mark();
        try {
            List<String> answer = browser.post(LIST_PAGE, "component=lifecycleAction", "action=reboot",
                "arg=" + vm("Domain-0"));
            // Outcome 0 for Dom0, where a guest reboot answers 2.
            assertTrue(answer.toString(), answer.contains("outcome: 0"));
            assertTrue(StandInCalls.await(mark, "dom0 reboot ", 8000));
        } finally {
            HaCommandExecutorFactory.getCommandExecutor().reenableExecution();
        }
    }

    @Test
    public void configureSetsTheResourcesOfARunningAndOfAStoppedVm() throws Exception {
        // Null when the file is absent; restore turns null back into a deletion.
        String schedinfo = SCHEDINFO.exists() ? FileUtils.readFileToString(SCHEDINFO, "UTF-8") : null;
        // A direct libvirt connection keeps guest2's full definition, so the finally block can
        // redefine it exactly as it was.
        Connect connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
        String guest2 = connect.domainLookupByName("guest2").getXMLDesc(0);
        try {
            // The running guest1 gets memory 786432, max memory 1572864, one vCPU, weight 512 and
            // cap 10.
            List<String> answer = configure("guest1", "786432", "1572864", "1", "512", "10");
            assertEquals(answer.toString(), "true", value(answer, "configureActionBean.statusOk"));
            // For a running VM, weight and cap go to the host, whose file then holds "512 10".
            assertEquals("512 10", FileUtils.readFileToString(SCHEDINFO, "UTF-8").trim());
            // Loads the configure page again, so the values are read back from the VM rather than
            // from the apply's answer.
            answer = browser.post(CONFIGURE_PAGE, "component=configureActionBean", "action=configure", "arg=" + vm("guest1"),
                "get=configureActionBean.memory,configureActionBean.maxMemory,configureActionBean.nrVcpus,"
                    + "configureActionBean.schedulerCreditWeight,configureActionBean.schedulerCreditCap,"
                    + "configureActionBean.maxVcpusValue");
            assertEquals("786432", value(answer, "configureActionBean.memory"));
            assertEquals("1572864", value(answer, "configureActionBean.maxMemory"));
            assertEquals("1", value(answer, "configureActionBean.nrVcpus"));
            // the running VM's weight and cap as the Xen host keeps them, and its own maximum vCPUs
            assertEquals("512", value(answer, "configureActionBean.schedulerCreditWeight"));
            assertEquals("10", value(answer, "configureActionBean.schedulerCreditCap"));
            assertEquals("1", value(answer, "configureActionBean.maxVcpusValue"));

            // The stopped guest2 gets two vCPUs and cap 0.
            answer = configure("guest2", "393216", "786432", "2", "512", "0");
            assertEquals(answer.toString(), "true", value(answer, "configureActionBean.statusOk"));
            answer = browser.post(CONFIGURE_PAGE, "component=configureActionBean", "action=configure", "arg=" + vm("guest2"),
                "get=configureActionBean.memory,configureActionBean.maxMemory,configureActionBean.nrVcpus,"
                    + "configureActionBean.maxVcpusValue");
            assertEquals("393216", value(answer, "configureActionBean.memory"));
            assertEquals("786432", value(answer, "configureActionBean.maxMemory"));
            assertEquals("2", value(answer, "configureActionBean.nrVcpus"));
            // A stopped VM has no maximum of its own, so maxVcpusValue shows the default bound of
            // 32.
            assertEquals("32", value(answer, "configureActionBean.maxVcpusValue"));
            // Configuring a stopped VM does not start it.
            assertEquals(SHUTOFF, list("info.state").get("guest2"));
        } finally {
            // Puts guest1 back to the memory the list checks below. The file written by this apply
            // is then replaced by restore.
            configure("guest1", "1048576", "1048576", "1", "256", "0");
            restore(schedinfo);
            // Redefines guest2 from the saved XML, which undoes its memory and vCPU changes.
            connect.domainDefineXML(guest2);
            // read again by the dataset, whose cache the configure page's changes clear
            DataManager.getInstance().getDomainDataset().getDomain0(false);
        }
        // Checked after the finally block, so these assertions prove the restore rather than the
        // configure.
        assertEquals("1048576", list("info.memory").get("guest1"));
        assertEquals("524288", list("info.memory").get("guest2"));
    }

    @Test
    public void configureFieldsRefuseAnEmptyMemoryAndNoVcpus() throws Exception {
        // guest2's page is loaded first, so the validators check against that VM's bounds of 1 to
        // 32 vCPUs.
        browser.post(CONFIGURE_PAGE, "component=configureActionBean", "action=configure", "arg=" + vm("guest2"));
        // With no action, only the validators run: an empty memory and zero vCPUs each produce
        // their own error message.
        List<String> answer = browser.post(CONFIGURE_PAGE, "component=configureActionBean", "validate.validateMemory=",
            "validate.validateNrVcpus=0");
        assertTrue(answer.toString(), answer.contains("message: ERROR A valid memory Size has to be specified, minimum value is 1."));
        assertTrue(answer.toString(),
            answer.contains("message: ERROR Invalid number of virtual CPUs specified.  Value needs to be between 1 and 32"));
    }

    @Test
    public void stoppedVmGetsTheDefaultCpuBoundAndNoSchedulerValues() throws Exception {
        List<String> answer = browser.post(CONFIGURE_PAGE, "component=configureActionBean", "action=configure",
            "arg=" + vm("guest2"), "get=configureActionBean.maxVcpusValue,configureActionBean.domainInRunningBlockedPausedOrNoState,"
                + "configureActionBean.memory,configureActionBean.maxMemory");
        assertEquals("32", value(answer, "configureActionBean.maxVcpusValue"));
        // False for the shut-off guest2.
        assertEquals("false", value(answer, "configureActionBean.domainInRunningBlockedPausedOrNoState"));
        // guest2's memory as the test driver defines it, the same 524288 that the configure test
        // restores.
        assertEquals("524288", value(answer, "configureActionBean.memory"));
        assertEquals("1048576", value(answer, "configureActionBean.maxMemory"));
    }

    @Test
    public void schedulerCapIsSentOnlyWhenNotNegative() throws Exception {
        // Kept in case the scheduler calls below change guest1's file.
        String schedinfo = SCHEDINFO.exists() ? FileUtils.readFileToString(SCHEDINFO, "UTF-8") : null;
        DomainDataset dataset = DataManager.getInstance().getDomainDataset();
        String url = AppRuntime.getInstance().getServerConfig().getServerUrl();
        long mark = StandInCalls.mark();
        try {
            // A cap of -1 must leave --cap out, while 0 is still sent: only a negative cap means
            // none.
            dataset.updateSchedulerParametersCommand(dataset.getDomain("guest1"), 256, -1, url);
            dataset.updateSchedulerParametersCommand(dataset.getDomain("guest1"), 256, 0, url);
        } finally {
            restore(schedinfo);
        }
        List<String> calls = StandInCalls.since(mark);
        // Each call is matched as an exact command string, so the first match proves that --cap
        // was omitted.
        assertTrue(calls.toString(), calls.contains("cdom virsh -c " + url + " schedinfo guest1 --weight 256"));
        assertTrue(calls.toString(), calls.contains("cdom virsh -c " + url + " schedinfo guest1 --weight 256 --cap 0"));
    }

    @Test
    public void autostartOnNamesTheDomainRightAfterTheCommand() throws Exception {
        DomainDataset dataset = DataManager.getInstance().getDomainDataset();
        String url = AppRuntime.getInstance().getServerConfig().getServerUrl();
        long mark = StandInCalls.mark();
        // the Xen host's libvirtd reports Xen's version, which runs virsh autostart from 4.0 on
        dataset.updateAutoStart(dataset.getDomain("guest2"), true, url, 4000000L);
        List<String> calls = StandInCalls.since(mark);
        // The exact-string match fails if anything stands between autostart and the domain name.
        assertTrue(calls.toString(), calls.contains("cdom virsh -c " + url + " autostart guest2"));
    }

    @Test
    public void webLmLinkPointsAtTheConsolesHost() throws Exception {
        List<String> answer = browser.post(LIST_PAGE, "component=webLMAction", "action=getWebLMAddress");
        // The address uses the console's host, which is localhost for the test server.
        assertTrue(answer.toString(), answer.contains("outcome: https://localhost:52233/WebLM"));
    }

    /**
     * Puts back guest1's credit-scheduler values as the virsh stand-in kept them (null: none).
     */
    private static void restore(String schedinfo) throws IOException {
        // Null means the file did not exist before, so it is deleted rather than left with the
        // test's values.
        if (schedinfo == null) {
            SCHEDINFO.delete();
        } else {
            FileUtils.writeStringToFile(SCHEDINFO, schedinfo, "UTF-8");
        }
    }

    /**
     * Loads the VM's configure page, then applies the values to it.
     *
     * @return the answer of the apply
     */
    private List<String> configure(String vm, String memory, String maxMemory, String vcpus, String weight, String cap)
        throws IOException {
        // The first post loads the VM into the bean; the second sets its fields and applies them
        // in the same session.
        browser.post(CONFIGURE_PAGE, "component=configureActionBean", "action=configure", "arg=" + vm(vm));
        // The set.* values are applied before action=configure in this one request, and statusOk
        // and errorMessage are read from that apply.
        return browser.post(CONFIGURE_PAGE, "component=configureActionBean", "set.memory=" + memory,
            "set.maxMemory=" + maxMemory, "set.nrVcpus=" + vcpus, "set.schedulerCreditWeight=" + weight,
            "set.schedulerCreditCap=" + cap, "action=configure", "get=configureActionBean.statusOk,configureActionBean.errorMessage");
    }

    /**
     * Loads the list page.
     *
     * @return each VM's name and the given property of its row, in the list's order
     */
    private Map<String, String> list(String property) throws IOException {
        // Builds a single get list for rows 0 to 3, for example
        // get=domains[0].name,domains[0].info.state,domains[1].name,…
        StringBuilder get = new StringBuilder("get=");
        // Four rows, matching the four VMs of the test node; any later row is not read.
        for (int i = 0; i < 4; i++) {
            get.append(i == 0 ? "" : ",").append("domains[" + i + "].name,domains[" + i + "]." + property);
        }
        List<String> answer = browser.post(LIST_PAGE, "component=listAction", "action=load", get.toString());
        // LinkedHashMap keeps the list's order, which vm relies on to turn a name back into its
        // index.
        Map<String, String> rows = new LinkedHashMap<String, String>();
        for (int i = 0; i < 4; i++) {
            // Keyed by name, so if two rows shared a name, only the later row's value would be
            // kept.
            rows.put(value(answer, "domains[" + i + "].name"), value(answer, "domains[" + i + "]." + property));
        }
        return rows;
    }

    /**
     * @return the page expression of the VM's row in the list, as a button of that row passes it
     */
    private String vm(String name) throws IOException {
        // If guest1 is the row at index 2, this gives #{listAction.domains[2]}; a name that is not
        // listed gives index -1.
        return "#{listAction.domains[" + new ArrayList<String>(list("name").keySet()).indexOf(name) + "]}";
    }
}
