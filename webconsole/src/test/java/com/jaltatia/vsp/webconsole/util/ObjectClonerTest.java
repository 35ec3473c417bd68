/*
 * Builds a NetworkDataBean holding a gateway setting, a physical interface, a bond, a bridge, a
 * dedicated NIC and a dom0 domain interface, then deep-copies it with ObjectCloner. It then
 * changes the original beans and checks that the copy still shows the earlier values.
 */
package com.jaltatia.vsp.webconsole.util;

import static org.junit.Assert.assertEquals;

import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.GeneralNetworkSetting;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;

import java.util.Arrays;

import org.junit.Test;

public class ObjectClonerTest {

    /**
     * TemplateInstallAction keeps a deep copy of the network data as the state to compare the
     * user's edits with: every bean in it must copy, and an edit must not reach the copy.
     */
    @Test
    public void networkDataSnapshotIsIndependent() {
        NetworkDataBean data = new NetworkDataBean();
        GeneralNetworkSetting gns = new GeneralNetworkSetting();
        gns.setDefaultGateway("10.0.0.254");
        data.setGeneralNetworkSettings(gns);
        PhysicalNetworkInterface eth0 = new PhysicalNetworkInterface();
        eth0.setName("eth0");
        eth0.setVlans(Arrays.asList("100"));
        data.getAllPhysicalNetworkInterfaces().add(eth0);
        // The same eth0 object goes into both interface lists, so the tree being copied shares one
        // reference in two places.
        data.getPhysicalNetworkInterfaces().add(eth0);
        BondBean bond = new BondBean();
        bond.setName("bond0");
        bond.setIp("10.0.0.2");
        bond.setSlaves(Arrays.asList("eth2", "eth3"));
        data.getBonds().add(bond);
        VirtualBridge bridge = new VirtualBridge();
        bridge.setName("avpublic");
        data.getVirtualBridges().add(bridge);
        data.getDedicatedNics().add(new DedicatedNic());
        DomainInterface avpublic = new DomainInterface();
        avpublic.setBridgeName("avpublic");
        data.getDom0DomainView().setDomainInterfaceList(Arrays.asList(avpublic));

        NetworkDataBean old = ObjectCloner.deepCopy(data);
        // assertEquals compares the lists element by element using equals. Together with the later
        // check that the copy keeps the old IP, this can only pass if BondBean equality compares
        // contents rather than identity.
        assertEquals(data.getBonds(), old.getBonds());

        // The three edits happen only after the copy is taken. The bridge had no IP when it was
        // copied, so its copy must not pick up the one set here.
        bond.setIp("10.0.0.3");
        bridge.setIp("10.0.0.4");
        gns.setDefaultGateway("10.0.0.1");
        assertEquals("10.0.0.2", old.getBonds().get(0).getIp());
        assertEquals("", old.getVirtualBridges().get(0).getIp());
        assertEquals("10.0.0.254", old.getGeneralNetworkSettings().getDefaultGateway());
        // Checks that the domain interface set through the dom0 view survives the copy.
        assertEquals("avpublic", old.getDom0DomainView().getDomainInterfaceList().get(0).getBridgeName());
    }
}
