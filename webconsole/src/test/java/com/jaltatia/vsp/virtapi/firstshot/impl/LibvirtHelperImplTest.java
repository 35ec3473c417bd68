package com.jaltatia.vsp.virtapi.firstshot.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jaltatia.vsp.virtapi.firstshot.impl.tempcopyfromwebconsole.CommandExecutionException;

import org.junit.Test;

/**
 * The rules the listing of the running systems rests on: which CPU pinnings a guest may
 * have, and that xm output it cannot read stops the listing.
 */
public class LibvirtHelperImplTest {

    private static String affinity(String affinity, int cpus) throws InvalidPinningExeception {
        DomainBean domain = new DomainBean();
        domain.setName("guest1");
        domain.setVCPUAffinity(affinity);
        new LibvirtHelperImpl(null).processAffinity(domain, cpus);
        return domain.getVCPUAffinity();
    }

    @Test
    public void guestsKeepOffTheLowerHalfOfTheCpus() throws Exception {
        assertEquals("2-3", affinity("2-3", 4));
        // the whole lower half pinned: the guest gets the upper CPUs it did not pin, as exclusions
        assertEquals("^2,^3", affinity("0-1", 4));
        for (String pinning : new String[] { "1", "0-3", "1,3" }) {
            try {
                affinity(pinning, 4);
                fail(pinning + " accepted");
            } catch (InvalidPinningExeception e) {
                assertEquals("VM guest1 explicitly pinned a CPU in the lower half: " + pinning, e.getMessage());
            }
        }
    }

    @Test
    public void unreadableXmOutputStopsTheListing() throws Exception {
        LibvirtHelperImpl helper = new LibvirtHelperImpl(null) {
            protected String[] getWeightCapCommand(String name) {
                return new String[] { "/bin/sh", "-c", "echo 'Error: unknown domain'" };
            }
        };
        DomainBean domain = new DomainBean();
        domain.setName("guest1");
        try {
            helper.retrieveCapWeight(domain);
            fail("no header");
        } catch (CommandExecutionException e) {
            assertEquals("Could not retrieve Cap and Weight information for guest1", e.getMessage());
        }
    }
}
