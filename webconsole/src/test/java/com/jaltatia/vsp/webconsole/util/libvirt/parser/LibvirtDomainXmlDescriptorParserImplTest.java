/*
 * Feeds libvirt domain XML to the parser made by LibvirtDomainXmlDescriptorFactoryImpl and checks
 * the bean tree that parse returns. It covers the domain's scalar fields and its vcpu, OS,
 * lifecycle and clock settings, then the disk, interface and console lookups on the devices bean.
 * One test reads a full domain from a resource file. The other parses a small inline domain to
 * show that the lookups return null when nothing matches.
 */
package com.jaltatia.vsp.webconsole.util.libvirt.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.util.libvirt.LibvirtDomainXmlDescriptorFactoryImpl;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDeviceDiskBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDeviceInterfaceBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDevicesBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDomainBean;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Reads a console domain's libvirt description the way the platform upgrade does to build the new
 * console domain's Xen configuration.
 */
public class LibvirtDomainXmlDescriptorParserImplTest {

    @Test
    public void readsXenDomainAndFindsItsDevices() throws Exception {
        // The relative resource name resolves against this class's package, so xen-domain.xml has
        // to sit beside the class in the test resources.
        String xml = IOUtils.toString(getClass().getResourceAsStream("xen-domain.xml"), "UTF-8");
        // ConfigureNewCDomTask prepends the declaration when virsh leaves it out
        LibvirtDomainBean domain = new LibvirtDomainXmlDescriptorFactoryImpl()
                .createLibvirtDomainXmlDescriptorParser("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).parse();

        assertEquals("udom", domain.getName());
        assertEquals("4dea22b3-1d52-d8f3-2516-782e98ab3fa0", domain.getUuid());
        // Memory values come back as the text written in the XML, not as numbers.
        assertEquals("2097152", domain.getMemory());
        assertEquals("1048576", domain.getCurrentMemory());
        assertEquals("2", domain.getVcpuBean().getVcpu());
        assertEquals("1-3", domain.getVcpuBean().getCpuSet());
        assertEquals("/usr/bin/pygrub", domain.getBootloader());
        assertEquals("linux", domain.getOsBean().getType());
        assertEquals("hd", domain.getOsBean().getBootDev());
        assertEquals("destroy", domain.getOnPowerOff());
        assertEquals("restart", domain.getOnReboot());
        // The clock is checked only through its toString text.
        assertTrue(domain.getClockBean().toString().contains("offset: [utc]"));

        // the disk lookup matches the target dev exactly
        LibvirtDevicesBean devices = domain.getDevicesBean();
        LibvirtDeviceDiskBean root = devices.getDiskWithTargetDev("xvda");
        assertEquals("block", root.getType());
        assertEquals("/dev/VolGroup00/cdomlv1", root.getDiskSourceBean().getDev());
        // The test expects no shareable bean on the root disk but one on the data disk.
        assertNull(root.getDiskShareableBean());
        LibvirtDeviceDiskBean data = devices.getDiskWithTargetDev("xvdb");
        assertEquals("file", data.getType());
        assertEquals("/vspdata/images/data.img", data.getDiskSourceBean().getFile());
        assertNotNull(data.getDiskShareableBean());
        // The driver's unset cache attribute shows up as empty brackets in toString.
        assertTrue(data.toString().contains("LibvirtDiskDriverBean: [name: [tap], type: [aio], cache: []]"));
        assertTrue(data.toString().contains("LibvirtDiskTargetBean: [dev: [xvdb], bus: [xen]]"));
        // A prefix of both disk targets matches neither of them.
        assertNull(devices.getDiskWithTargetDev("xvd"));

        // the interface lookups need the type and take the first bridge or script path holding the text
        assertEquals("00:16:3e:1a:2b:01",
                devices.getInterfaceBeanContainingSourceBridge("bridge", "avpublic").getMacBean().getAddress());
        assertEquals("00:16:3e:1a:2b:02",
                devices.getInterfaceBeanContainingScriptPath("ethernet", "vif-nop").getMacBean().getAddress());
        // The script fragment that found the ethernet interface finds nothing when the requested
        // type is bridge.
        assertNull(devices.getInterfaceBeanContainingScriptPath("bridge", "vif-nop"));
        LibvirtDeviceInterfaceBean avprivate = devices.getInterfaceBeanContainingSourceBridge("bridge", "avprivate");
        assertEquals("00:16:3e:1a:2b:03", avprivate.getMacBean().getAddress());
        // The interface's toString lists the script, target and model beans in that order.
        assertTrue(avprivate.toString().contains("LibvirtInterfaceScriptBean: [path: [/etc/xen/scripts/vif-bridge]]"
                + ", LibvirtInterfaceTargetBean: [dev: [vif1.2]], LibvirtInterfaceModelBean: [type: [netfront]]"));

        assertEquals("pty", devices.getConsoleBean().getTypeAttr());
        assertEquals("/dev/pts/2", devices.getConsoleBean().getTtyAttr());
        // The console's toString ends with its target port followed by its source path.
        assertTrue(devices.getConsoleBean().toString().endsWith(
                "LibvirtConsoleTargetBean: [port: [0]], LibvirtConsoleSourceBean: [path: [/dev/pts/2]]]"));
    }

    @Test
    public void findsNoDeviceInADomainWithoutDisksOrInterfaces() throws Exception {
        // No declaration is prepended to this XML, and its devices hold only a console.
        LibvirtDevicesBean devices = new LibvirtDomainXmlDescriptorFactoryImpl().createLibvirtDomainXmlDescriptorParser(
                "<domain type='xen'><name>udom</name><devices><console type='pty'/></devices></domain>").parse()
                .getDevicesBean();

        // With no disk or interface elements, each lookup returns null instead of throwing.
        assertNull(devices.getDiskWithTargetDev("xvda"));
        assertNull(devices.getInterfaceBeanContainingSourceBridge("bridge", "avprivate"));
        assertNull(devices.getInterfaceBeanContainingScriptPath("ethernet", "vif-nop"));
    }
}
