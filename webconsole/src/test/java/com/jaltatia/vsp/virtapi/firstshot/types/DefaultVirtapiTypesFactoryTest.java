/*
 * Exercises the OVF factory along two paths: parsing an existing envelope, and building one from
 * parts the factory makes. Each time, the XML from writeOVFXml is written to a temporary file and
 * parsed again to check what survived. Objects taken from a parsed envelope differ in how changes
 * travel back: a disk's setter writes into the document, while product properties come back as
 * copies, so a new one must be added through addProperty. writeOVFXml validates first and throws
 * when the envelope is incomplete. The tests also pin the setters that refuse bad input, and the
 * XmlBeans object behind a VirtualNetwork.
 */
package com.jaltatia.vsp.virtapi.firstshot.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualNIC;
import com.jaltatia.vsp.virtapi.firstshot.section.DiskSection;
import com.jaltatia.vsp.virtapi.firstshot.section.NetworkSection;
import com.jaltatia.vsp.virtapi.firstshot.section.ProductSection;
import com.jaltatia.vsp.virtapi.firstshot.section.Section;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.xmlbeans.XmlObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parse, build and write OVF envelopes through DefaultVirtapiTypesFactory, on the example
 * appliance that ships with the library.
 */
public class DefaultVirtapiTypesFactoryTest {

    /**
     * Resolved against the working directory, like the other relative paths in these tests; the
     * file holds two virtual systems, with web first.
     */
    private static final File DEMO_OVF = new File("../examples/demo-appliance.ovf");

    /**
     * A fresh folder for each test, removed afterwards by the rule, so files written by different
     * tests never clash.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The shared instance from getInstance; every object in these tests comes from its create and
     * parse methods.
     */
    private VirtapiTypesFactory factory = DefaultVirtapiTypesFactory.getInstance();

    @Test
    public void parseReadChangeWriteAndParseAgain() throws Exception {
        Envelope envelope = factory.parseOVF(DEMO_OVF);

        List<VirtualSystem> vms = envelope.getVsColl().getVirtualSystems();
        assertEquals(2, vms.size());
        assertEquals("web", vms.get(0).getId());
        assertEquals(Arrays.asList("avpublic", "avprivate"), vms.get(0).getBridgeList());
        // Indices follow document order: the second disk is dbdisk1, and the second network is
        // avprivate.
        Disk disk = envelope.getDiskSection().getDisks().get(1);
        assertEquals("dbdisk1", disk.getDiskId());
        assertEquals("8", disk.getCapacity());
        assertEquals("avprivate", envelope.getNetworkSection().getVirtualNetworks().get(1).getName());
        // The first property of the first ProductSection found, with its key, default value and
        // avpropref.
        ProductProperty ip = productSection(envelope).getProperties()[0];
        assertEquals("web.ip", ip.getKey());
        assertEquals("192.0.2.10", ip.getDefaultValue());
        assertEquals("web.eth0", ip.getAvpropref());

        // disks write through; properties are copies, so a new one is added
        disk.setCapacity("16");
        // The new property refers to web.eth0 through avpropref, like the parsed one, and after
        // the round trip it is the third property, following the two that were parsed.
        ProductProperty netmask = factory.createProductProperty();
        netmask.setKey("web.netmask");
        netmask.setType("string");
        netmask.setDefaultValue("255.255.255.0");
        netmask.setAvpropref("web.eth0");
        productSection(envelope).addProperty(netmask);
        File written = tmp.newFile("out.ovf");
        // Writing the string as UTF-8 and parsing the file proves the output is readable OVF, not
        // only that it was produced.
        FileUtils.writeStringToFile(written, envelope.writeOVFXml(), "UTF-8");

        Envelope again = factory.parseOVF(written);
        // The capacity changed on the parsed disk object, from 8 to 16, is in the written file
        // without any call to put it back.
        assertEquals("16", again.getDiskSection().getDisks().get(1).getCapacity());
        ProductProperty[] properties = productSection(again).getProperties();
        assertEquals(3, properties.length);
        assertEquals("web.netmask", properties[2].getKey());
        assertEquals("255.255.255.0", properties[2].getDefaultValue());
        assertEquals("web.eth0", properties[2].getAvpropref());
        assertEquals(2, again.getVsColl().getVirtualSystems().size());
    }

    @Test
    public void parsedEnvelopeKeepsItsInfoAndFormat() throws Exception {
        Envelope envelope = factory.parseOVF(DEMO_OVF);
        DiskSection disks = envelope.getDiskSection();
        assertEquals("raw", disks.getDisks().get(0).getFormat());
        assertEquals("Virtual disks of the appliance", disks.getInfo());
        VirtualSystemCollection collection = envelope.getVsColl();
        assertEquals("The appliance", collection.getInfo());
        assertEquals("Web server", collection.getVirtualSystems().get(0).getInfo());
    }

    @Test
    public void renamedProductIsWrittenOnce() throws Exception {
        Envelope envelope = factory.parseOVF(DEMO_OVF);
        // Only the product name changes, on the existing section; the reparsed file gives back the
        // new name.
        productSection(envelope).setProduct("Demo Appliance 2");
        File written = tmp.newFile("renamed.ovf");
        FileUtils.writeStringToFile(written, envelope.writeOVFXml(), "UTF-8");
        assertEquals("Demo Appliance 2", productSection(factory.parseOVF(written)).getProduct());
    }

    @Test
    public void parseRefusesWhatIsNoOvf() throws Exception {
        // One file is well-formed XML but not OVF, and the other does not exist; each must raise
        // an unchecked exception of any type.
        File html = tmp.newFile("page.ovf");
        FileUtils.writeStringToFile(html, "<html><body/></html>", "UTF-8");
        File[] files = { html, new File(tmp.getRoot(), "missing.ovf") };
        for (File file : files) {
            try {
                factory.parseOVF(file);
                fail("parsed " + file);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void builtEnvelopeIsWrittenOnlyWhenValid() throws Exception {
        // The same Disk object goes into the disk section and into the virtual system's hardware,
        // and the NIC's connection names the network defined in the network section.
        Disk disk = factory.createDisk();
        disk.setDiskId("vmdisk1");
        disk.setCapacity("8");
        disk.setCapacityAllocationUnits("GigaBytes");
        DiskSection disks = factory.createDiskSection();
        disks.setDisks(Arrays.asList(disk));
        VirtualNetwork network = factory.createVirtualNetwork();
        network.setName("avpublic");
        NetworkSection networks = factory.createNetworkSection();
        networks.setVirtualNetworks(Arrays.asList(network));

        VirtualSystem vm = factory.createVirtualSystem();
        vm.setId("vm1");
        vm.setOSType("linux");
        VirtualMemory memory = factory.createVirtualMemory();
        memory.setSize("1024");
        vm.setVHSMemory(memory);
        vm.addVHSDisk(disk);
        VirtualNIC nic = factory.createVirtualNIC();
        nic.setConnection("avpublic");
        nic.setIndex("0");
        nic.setNamespace("http://www.jaltatia.com/ovf/envelope/extns");
        vm.addVHSVirtualNIC(nic);

        Envelope envelope = factory.createEnvelope();
        envelope.addSection(disks);
        envelope.addSection(networks);
        // The collection takes the list of systems and an id; no References section has been added
        // yet.
        envelope.setContent(factory.createVirtualSystemCollection(Arrays.asList(vm), "DemoApp"));
        // Validation fails while References is missing, and the message begins with a fixed
        // prefix; after addReferences, the same envelope writes without error.
        try {
            envelope.writeOVFXml();
            fail("an envelope without References was written");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("valid xml cannot be written"));
        }
        envelope.addReferences(factory.createReferences());
        File written = tmp.newFile("built.ovf");
        FileUtils.writeStringToFile(written, envelope.writeOVFXml(), "UTF-8");

        Envelope again = factory.parseOVF(written);
        assertEquals("vmdisk1", again.getDiskSection().getDisks().get(0).getDiskId());
        assertEquals("avpublic", again.getNetworkSection().getVirtualNetworks().get(0).getName());
        VirtualSystem vmAgain = again.getVsColl().getVirtualSystems().get(0);
        assertEquals("vm1", vmAgain.getId());
        // The bridge list of the rebuilt system follows from its NIC's connection, here the single
        // avpublic.
        assertEquals(Arrays.asList("avpublic"), vmAgain.getBridgeList());
    }

    @Test
    public void describedNetworkTakesAnotherAttribute() {
        String ns = "http://xml.jaltatia.com/vsp/schema/2008/08/jaltatia_ovf";
        VirtualNetwork network = factory.createVirtualNetwork();
        network.setName("avpublic");
        network.setDescription("Public network");
        // setOtherAttribute takes the local name, the namespace and the value; the check reads the
        // attribute by qualified name through a cursor on the XmlBeans object that the binding
        // exposes.
        network.setOtherAttribute("networkType", ns, "bridge");
        XmlObject bound = (XmlObject) ((Binding) network).getUnderlyingJavaBinding();
        assertEquals("bridge", bound.newCursor().getAttributeText(new QName(ns, "networkType")));
    }

    @Test
    public void virtualSystemRefusesUnknownOsAndIncompleteHardware() {
        // vm is final so the anonymous Runnables can use it. Each case runs on its own and must
        // throw: an OS type that is refused, and memory, disk and NIC objects fresh from the
        // factory with no fields set.
        final VirtualSystem vm = factory.createVirtualSystem();
        Runnable[] refused = {
            new Runnable() { public void run() { vm.setOSType("beos"); } },
            new Runnable() { public void run() { vm.setVHSMemory(factory.createVirtualMemory()); } },
            new Runnable() { public void run() { vm.addVHSDisk(factory.createDisk()); } },
            new Runnable() { public void run() { vm.addVHSVirtualNIC(factory.createVirtualNIC()); } },
        };
        for (int i = 0; i < refused.length; i++) {
            try {
                refused[i].run();
                fail("call " + i + " was accepted");
            } catch (RuntimeException expected) {
            }
        }
    }

    /**
     * Returns the first ProductSection in section order, or null when the envelope has none;
     * callers use the result directly, so null would surface as a NullPointerException.
     */
    private static ProductSection productSection(Envelope envelope) {
        for (Section section : envelope.getSections()) {
            if (section instanceof ProductSection) {
                return (ProductSection) section;
            }
        }
        return null;
    }
}
