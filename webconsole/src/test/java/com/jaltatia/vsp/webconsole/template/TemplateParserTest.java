/*
 * Parses the sample OVF from the test classpath and checks the beans TemplateParser builds from
 * it: references, disks, deployment configurations and one VM's hardware. Variants are written to
 * a temporary folder. They show that missing description, product and vendor texts still parse,
 * while a disk without its capacity makes process throw an XmlException instead of returning a
 * bean.
 */
package com.jaltatia.vsp.webconsole.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.xmlbeans.XmlException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An OVF read through the XMLBeans types of the project's schemas: a good one gives its beans,
 * one the schema refuses is not parsed.
 */
public class TemplateParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Turns the classpath resource into a file path, so the sample must lie on disk and not inside
     * a jar, whose URI File cannot take.
     */
    private File sample() throws Exception {
        return new File(getClass().getResource("/template/sample.ovf").toURI());
    }

    @Test
    public void testParse() throws Exception {
        TemplateBean t = new TemplateParser().process(sample().getPath());

        // Each check joins several getters into one string, so a failure shows all of the values
        // at once.
        FileBean file = t.getReferencesBean().getFileBeans().get(0);
        assertEquals("vm1-disk1.img.gz 104857600 gzip", file.getHref() + " " + file.getSize() + " " + file.getCompression());
        DiskBean disk = t.getDiskSectionBean().getDiskBeans().get(0);
        assertEquals("vmdisk1 8 byte * 2^30 file1",
                disk.getId() + " " + disk.getCapacity() + " " + disk.getCapacityAllocationUnits() + " " + disk.getFileRef());
        List<ConfigurationBean> configurations = t.getDeploymentOptionSectionBean().getConfigurationBeans();
        assertEquals("large small", configurations.get(0).getId() + " " + configurations.get(1).getId());

        VMBean vm = t.getVmBeanByName("vm1");
        assertEquals(disk, vm.getDiskBeans().get(0));
        List<HardwareItemBean> items = vm.getVirtualHardwareSectionBean().getHardwareItemBeans();
        assertEquals(5, items.size());
        // getHardwareItemBean looks an item up by resource type, here 3 for the processor, while
        // items.get(1) is the memory item, type 4, of configuration small.
        assertEquals("2", vm.getHardwareItemBean("3").getVirtQuantity());
        HardwareItemBean memory = items.get(1);
        assertEquals("4 1024 small MegaBytes",
                memory.getResourceType() + " " + memory.getVirtQuantity() + " " + memory.getConfiguration() + " " + memory.getAllocUnits());
        HardwareItemBean vif = vm.getHardwareItemBean("10");
        assertEquals("vm1.eth0 0", vif.getAvpropref() + " " + vif.getAvifindex());
    }

    @Test
    public void testParseWithoutOptionalTexts() throws Exception {
        // a network without its description, a product section without product and vendor
        File ovf = folder.newFile("plain.ovf");
        // The replacements match only if the sample's text, indentation included, is exactly as
        // written here; the Vendor element goes together with the newline and spaces before
        // Version.
        FileUtils.writeStringToFile(ovf, FileUtils.readFileToString(sample(), "UTF-8")
                .replace("<Description>Public network</Description>", "")
                .replace("<Product>Demo VM</Product>", "").replace("<Vendor>Example Inc.</Vendor>\n        <Version>", "<Version>"), "UTF-8");
        TemplateBean t = new TemplateParser().process(ovf.getPath());
        assertEquals("Demo Appliance", t.getProductSectionBean().getProduct());
        // Only the VM's own product text was removed, so the template's product survives and the
        // VM's getProduct gives null.
        assertEquals(null, t.getVmBeanByName("vm1").getProductSectionBean().getProduct());
    }

    @Test
    public void testRefuseInvalid() throws Exception {
        // a disk without its capacity
        File ovf = folder.newFile("broken.ovf");
        FileUtils.writeStringToFile(ovf, FileUtils.readFileToString(sample(), "UTF-8").replace("ovf:capacity=\"8\"", ""), "UTF-8");
        try {
            new TemplateParser().process(ovf.getPath());
            fail("invalid OVF parsed");
        } catch (XmlException e) {
            // A fail inside the try throws an AssertionError, not an XmlException, so this catch
            // does not swallow it.
            assertEquals("Invalid template.", e.getMessage());
        }
    }
}
