package com.jaltatia.vsp.webconsole.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.installer.DedicatedNicTask;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The dedicated NICs of a VM on Dom0 (its stand-ins under /var/lib/vsp-stubs/dom0), as the install
 * (DedicatedNicTask) gives them to pciback and the template delete gives them back: the sysfs writes,
 * the same lines in /etc/rc.local for the next boot and the hide list of /etc/modprobe.conf.
 */
public class DedicatedNicUtilitiesTest {

    private static final File DOM0 = new File("/var/lib/vsp-stubs/dom0");
    private final Map<File, String> before = new HashMap<File, String>();

    @Before
    public void keepDom0Files() throws IOException {
        for (File file : FileUtils.listFiles(new File(DOM0, "sys/bus/pci"), null, true)) {
            before.put(file, FileUtils.readFileToString(file, "UTF-8"));
        }
        for (String file : new String[] { "etc/rc.local", "etc/modprobe.conf" }) {
            before.put(new File(DOM0, file), read(file));
        }
    }

    @After
    public void restoreDom0Files() throws IOException {
        for (Map.Entry<File, String> file : before.entrySet()) {
            FileUtils.writeStringToFile(file.getKey(), file.getValue(), "UTF-8");
        }
    }

    @Test
    public void theInstallHidesTheNicsFromDom0AndTheDeleteGivesThemBack() throws Exception {
        VMBean vm = new VMBean();
        vm.setName("demoweb");
        // Two NICs carry a PCI slot and driver. The third has no interface name, slot or driver,
        // and nothing of it is expected in any file.
        vm.setNicBeans(Arrays.asList(new DedicatedNic("demoweb", "2", true, "eth2", "0000:05:00.0", "e1000e"),
            new DedicatedNic("demoweb", "3", false, "eth3", "0000:06:00.0", "e1000e"),
            new DedicatedNic("demoweb", "4", false, "", null, null)));
        assertTrue(new DedicatedNicTask(vm).call());
        String rcLocal = read("etc/rc.local");
        // pciback is loaded once in rc.local for both NICs, while each slot gets its own SLOT=
        // line.
        assertEquals(rcLocal, 1, StringUtils.countMatches(rcLocal, "modprobe pciback\n"));
        assertTrue(rcLocal, rcLocal.contains("\nSLOT=0000:05:00.0\n") && rcLocal.contains("\nSLOT=0000:06:00.0\n"));
        // The hide list is appended to the original modprobe.conf and names the slots in NIC
        // order.
        assertEquals(before.get(new File(DOM0, "etc/modprobe.conf")) + "options pciback hide=(0000:05:00.0)(0000:06:00.0)\n",
            read("etc/modprobe.conf"));
        // The bind file holds the last slot written, 0000:06:00.0.
        assertEquals("0000:06:00.0", read("sys/bus/pci/drivers/pciback/bind"));

        TemplateBean template = new TemplateBean();
        template.getVmBeans().add(vm);
        // Removal takes the template holding the VM. It must restore rc.local and modprobe.conf
        // exactly and bind the slot to e1000e again.
        assertTrue(DedicatedNicUtilities.removeTemplateDedicatedNICs(template));
        assertEquals(before.get(new File(DOM0, "etc/rc.local")), read("etc/rc.local"));
        assertEquals(before.get(new File(DOM0, "etc/modprobe.conf")), read("etc/modprobe.conf"));
        assertEquals("0000:06:00.0", read("sys/bus/pci/drivers/e1000e/bind"));
    }

    private static String read(String file) throws IOException {
        return FileUtils.readFileToString(new File(DOM0, file), "UTF-8");
    }
}
