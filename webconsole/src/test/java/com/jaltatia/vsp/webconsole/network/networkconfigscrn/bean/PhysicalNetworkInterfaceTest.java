/*
 * Checks PhysicalNetworkInterface as the network screen uses it: ordering by name, equality on
 * settings alone, and the refresh of nics from the Dom0 domain view. Instances are built with the
 * nic helper, which sets a name and an IP and returns the same object, so BondBean instances keep
 * their own setters.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.bean.network.BondBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PhysicalNetworkInterfaceTest {

    /**
     * retrievePhysicalNetworkInterfaces sorts before it drops the entries with no name.
     */
    @Test
    public void sortsByNameWithUnnamedEntries() {
        // A mixed list: a plain nic, a BondBean, one with nothing set, and one with an empty IP.
        List<PhysicalNetworkInterface> nics = new ArrayList<PhysicalNetworkInterface>();
        nics.add(nic(new PhysicalNetworkInterface(), "eth1", "10.0.0.1"));
        nics.add(nic(new BondBean(), "bond0", "10.0.0.2"));
        nics.add(new PhysicalNetworkInterface());
        nics.add(nic(new PhysicalNetworkInterface(), "eth0", ""));
        // The nic with no name set sorts first with name "", and the bond sorts among the others
        // by name alone.
        Collections.sort(nics);
        List<String> names = new ArrayList<String>();
        for (PhysicalNetworkInterface nic : nics) {
            names.add(nic.getName());
        }
        assertEquals(Arrays.asList("", "bond0", "eth0", "eth1"), names);
    }

    /**
     * What the network screen compares to find changes: the settings, not the validity flags the
     * validator sets; null and "" alike. A bond whose IP changed counts as modified.
     */
    @Test
    public void equalityComparesSettingsOnly() {
        PhysicalNetworkInterface edited = nic(new PhysicalNetworkInterface(), "eth0", "10.0.0.1");
        // Only the validity flags and the configurable flag differ from loaded, apart from the
        // gateway and vlans changes below.
        edited.resetAllValidity(false);
        edited.setConfigurable(false);
        PhysicalNetworkInterface loaded = nic(new PhysicalNetworkInterface(), "eth0", "10.0.0.1");
        loaded.setGateway(null);
        // A null gateway and an empty vlans list still count as equal to the defaults of the other
        // nic.
        loaded.setVlans(new ArrayList<String>());
        assertEquals(loaded, edited);
        // The hash codes must agree with equals, or a hash-based lookup would treat equal nics as
        // different.
        assertEquals(loaded.hashCode(), edited.hashCode());
        edited.resetAllValidity(true);
        // resetAllValidity(true) sets the IPv4, IPv6 and netmask validity flags.
        assertTrue(edited.getIpValidity() && edited.getIpv6Validity() && edited.getNetmaskValidity());

        BondBean orig = nic(new BondBean(), "bond0", "10.0.0.2");
        orig.setSlaves(Arrays.asList("eth2", "eth3"));
        BondBean changed = nic(new BondBean(), "bond0", "10.0.0.2");
        changed.setSlaves(Arrays.asList("eth2", "eth3"));
        // List equality uses each element's equals, the way the screen compares its loaded list to
        // the edited one.
        assertEquals(Arrays.asList(orig), Arrays.asList(changed));
        changed.setIp("10.0.0.3");
        // A change of IP alone makes the lists unequal.
        assertFalse(Arrays.asList(orig).equals(Arrays.asList(changed)));
    }

    /**
     * A fresh nic is used by "NA", so taking the Dom0 view's addresses leaves it alone while the
     * nic of a bridge takes the bridge interface's name and addresses.
     */
    @Test
    public void domainViewRefreshSkipsUnusedNic() {
        PhysicalNetworkInterface free = nic(new PhysicalNetworkInterface(), "eth1", "");
        PhysicalNetworkInterface pub = nic(new PhysicalNetworkInterface(), "peth0", "");
        pub.setUsedBy("avpublic");
        NetworkDataBean data = new NetworkDataBean();
        // Both nics are added to the data bean's own list before the Dom0 view is set.
        data.getPhysicalNetworkInterfaces().addAll(Arrays.asList(free, pub));
        DomainInterface avpublic = new DomainInterface();
        avpublic.setBridgeName("avpublic");
        avpublic.setNwinterface("eth0");
        avpublic.setIp("10.0.0.5");
        DomainView dom0 = new DomainView();
        dom0.setDomainInterfaceList(Arrays.asList(avpublic));
        data.setDom0DomainView(dom0);

        assertEquals("eth0", pub.getName());
        assertEquals("10.0.0.5", pub.getIp());
        assertEquals("avpublic", pub.getBridge());
        // free is not used by any bridge, so it keeps its name and its empty IP and bridge.
        assertEquals("eth1", free.getName());
        assertEquals("", free.getIp());
        assertEquals("", free.getBridge());
    }

    /**
     * Generic over the nic type, so a BondBean comes back as a BondBean and setSlaves can still be
     * called on it.
     */
    private static <T extends PhysicalNetworkInterface> T nic(T nic, String name, String ip) {
        nic.setName(name);
        nic.setIp(ip);
        return nic;
    }
}
