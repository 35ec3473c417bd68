/*
 * Drives VirtualApplicanceControllerImpl against a libvirt connection to the test driver's node,
 * then reads each domain back through that same connection to check its state, memory, CPU count
 * and autostart flag. The controller gets null as its second argument throughout. A shared
 * listener writes each lifecycle callback as text into heard, so the order of started and stopped
 * events can be compared as one string at the end. Each test opens its own connection from the
 * node description file.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.vsp.virtapi.firstshot.LifeCycleListener;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory;
import com.jaltatia.vsp.virtapi.firstshot.types.DefaultVirtapiTypesFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtapiTypesFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.libvirt.DomainInfo.DomainState;
import org.libvirt.LibvirtException;

/**
 * The rules of the appliance controller, on a connection of its own to the libvirt test
 * driver's node: what each call does to the domain, and who is told.
 */
public class VirtualApplicanceControllerImplTest {

    /**
     * Events in the order they arrive; JUnit creates a new instance for each test method, so every
     * test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<String>();

    /**
     * Writes each callback as "started <name>" or "stopped <name>", so the whole sequence can be
     * asserted through List.toString.
     */
    private final LifeCycleListener listener = new LifeCycleListener() {
        public void virtualSystemStarted(String systemName) {
            heard.add("started " + systemName);
        }

        public void virtualSystemStopped(String systemName) {
            heard.add("stopped " + systemName);
        }
    };

    /**
     * The libvirtd property names the test driver plus the canonical path of the node file, which
     * is resolved against the working directory, so the tests must run from a directory beside the
     * stubs folder.
     */
    private static LibvirtConnection connect() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("libvirtd", "test://" + new File("../stubs/libvirt/test-node.xml").getCanonicalPath());
        return new LibvirtConnectionImpl(properties);
    }

    /**
     * Memory is added only when memory is non-null and a CPU item only when cpus is non-null, so a
     * test can change one setting and leave the other absent; units are passed on as given.
     */
    private static VirtualSystem system(String name, String memory, String units, String cpus) {
        VirtapiTypesFactory types = DefaultVirtapiTypesFactory.getInstance();
        VirtualSystem vs = types.createVirtualSystem();
        vs.setId(name);
        if (memory != null) {
            VirtualMemory mem = types.createVirtualMemory();
            mem.setSize(memory);
            mem.setUnits(units);
            vs.setVHSMemory(mem);
        }
        if (cpus != null) {
            VirtualCPU cpu = types.createVirtualCPU();
            cpu.setNumCPUs(cpus);
            vs.setVHSVirtualCPU(cpu);
        }
        return vs;
    }

    @Test
    public void stopsStartsAndTellsTheListeners() throws Exception {
        LibvirtConnection connection = connect();
        VirtualApplicanceControllerImpl controller = new VirtualApplicanceControllerImpl(connection, null);
        controller.addLifeCycleListener(listener);

        // Each state change is read back from the node rather than taken from the controller's
        // answer.
        controller.stop("guest1", false);
        assertEquals(DomainState.VIR_DOMAIN_SHUTOFF, connection.domainLookupByName("guest1").getInfo().state);
        controller.start("guest1");
        assertEquals(DomainState.VIR_DOMAIN_RUNNING, connection.domainLookupByName("guest1").getInfo().state);
        controller.stop("guest1", true);
        assertEquals(DomainState.VIR_DOMAIN_SHUTOFF, connection.domainLookupByName("guest1").getInfo().state);

        // a refused or unknown system: an exception, and nobody is told
        for (String name : new String[] { "guest1", "nosuch" }) {
            // guest1 is shut off at this point, so its restart is refused just like the one for an
            // unknown name; either way the controller throws a RuntimeException whose cause is the
            // LibvirtException.
            try {
                controller.restart(name);
                fail("restart of " + name);
            } catch (RuntimeException e) {
                assertTrue(e.getCause() instanceof LibvirtException);
            }
        }
        // After removal, the start still happens but adds no event, which is why heard ends with
        // the third entry.
        controller.removeLifeCycleListener(listener);
        controller.start("guest1");
        assertEquals("[stopped guest1, started guest1, stopped guest1]", heard.toString());

        try {
            // A null listener is refused at once, with its own message, rather than stored.
            controller.addLifeCycleListener(null);
            fail("null listener");
        } catch (IllegalArgumentException e) {
            assertEquals("listener is null", e.getMessage());
        }
    }

    @Test
    public void changesConfigurationAndAutostart() throws Exception {
        LibvirtConnection connection = connect();
        VirtualApplicanceControllerImpl controller = new VirtualApplicanceControllerImpl(connection, null);

        // DomainInfo reports memory in kibibytes: 512 MegaBytes gives 512 × 1024 = 524288, and 1
        // GigaBytes gives 1024 × 1024 = 1048576.
        controller.changeVirtualSystemConfig(system("guest1", "512", "MegaBytes", null));
        assertEquals(524288, connection.domainLookupByName("guest1").getInfo().memory);
        controller.changeVirtualSystemConfig(system("guest1", "1", "GigaBytes", "1"));
        assertEquals(1048576, connection.domainLookupByName("guest1").getInfo().memory);
        // beyond the domain's maximum libvirt refuses; units it does not know are refused here
        try {
            // Memory is null here, so only the CPU count is attempted; the LibvirtException
            // propagates unwrapped, and guest1 keeps its 1 virtual CPU.
            controller.changeVirtualSystemConfig(system("guest1", null, null, "2"));
            fail("2 CPUs on guest1");
        } catch (LibvirtException e) {
            assertEquals(1, connection.domainLookupByName("guest1").getInfo().nrVirtCpu);
        }
        try {
            controller.changeVirtualSystemConfig(system("guest1", "1", "TeraBytes", null));
            fail("TeraBytes");
        } catch (IllegalArgumentException e) {
            assertEquals("memory units not supported: TeraBytes", e.getMessage());
        }

        // Autostart is turned on for every named domain; a null array is refused with its own
        // message rather than failing with a NullPointerException.
        controller.setAutoReboot(new String[] { "guest2", "guest1" });
        assertTrue(connection.domainLookupByName("guest2").getAutostart());
        assertTrue(connection.domainLookupByName("guest1").getAutostart());
        try {
            controller.setAutoReboot(null);
            fail("no names");
        } catch (IllegalArgumentException e) {
            assertEquals("collections is null", e.getMessage());
        }
    }
}
