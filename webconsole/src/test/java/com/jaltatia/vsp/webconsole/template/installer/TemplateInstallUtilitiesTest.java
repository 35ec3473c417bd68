/*
 * Checks TemplateInstallUtilities against the sample OVF. setUp swaps out the command executor
 * class, the domain dataset and the installed-template location, and tearDown restores them. Free
 * volume space, memory and /vsp-template space come from the static answers of
 * FakeCommandExecutorImpl, which setFreeResources rewrites. Each test starts with 20 GB of volume
 * space, 8192 MB of memory and 1 GB of image space, enough for either configuration. Validation is
 * then pushed past each limit in turn, across multiple configurations and in upgrades, and the
 * generated Xen config and vif list are matched as text.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.template.ConfigurationBean;
import com.jaltatia.vsp.webconsole.template.HardwareItemBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateParser;
import com.jaltatia.vsp.webconsole.template.VaSetupScript;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorImpl;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.DomainDataset;
import com.jaltatia.vsp.webconsole.virtapi.libvirt.DomainDatasetImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.libvirt.NodeInfo;

/**
 * The template name of a file, the validation of a parsed template against the free resources of
 * the system (4 cores; vgs, xm info and df answered by a fake command executor) and the setup
 * script of a VM. The sample template has one 8 GB disk, a 100 MB image and one VM with 1024 MB
 * of memory in configuration "small" and 4096 MB in "large".
 */
public class TemplateInstallUtilitiesTest {

    private static final long GB = 1024L * 1024 * 1024;

    /** Answers the vgs, xm info and df commands; a null answer fails the command. */
    public static class FakeCommandExecutorImpl extends CommandExecutorImpl {
        /**
         * Static, so every executor created from the class sees the values the test set last;
         * setUp resets them before each test.
         */
        static String vgs;
        static String xmInfo;
        static String df;

        @Override
        protected CommandExecutorOutput doit(String[] cmds, String cmd, String[] envp, String dir, boolean wait) {
            // A command comes either as one string or as an argument array, which is joined with
            // spaces so both forms match the same way.
            String line = (cmd != null) ? cmd : StringUtils.join(cmds, " ");
            // vgs and xm info may appear anywhere in the line, df must open it; any other command,
            // or a field set to null, gives exit value 1, empty output and the error text failed.
            String answer = line.contains("vgs") ? vgs : line.contains("xm info") ? xmInfo : line.startsWith("df") ? df : null;
            CommandExecutorOutput output = new CommandExecutorOutput();
            output.setExitValue(answer == null ? 1 : 0);
            output.setOutput(answer == null ? "" : answer);
            output.setError(answer == null ? "failed" : "");
            return output;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Class<?> commandExecutorImplClass;
    private DomainDataset domainDataset;
    private String installedOvfLocation;
    private String sample;

    @Before
    public void setUp() throws Exception {
        commandExecutorImplClass = CommandExecutor.commandExecutorImplClass;
        // The old class is saved so tearDown can put it back, because the field is static and
        // later tests in the same JVM would otherwise run with this class.
        CommandExecutor.commandExecutorImplClass = FakeCommandExecutorImpl.class;
        domainDataset = DataManager.getInstance().getDomainDataset();
        // Only getNodeInfo is replaced, giving a node of 4 CPUs; the original dataset is kept for
        // tearDown.
        DataManager.getInstance().setDomainDataset(new DomainDatasetImpl() {
            @Override
            public NodeInfo getNodeInfo() {
                NodeInfo nodeInfo = new NodeInfo();
                nodeInfo.cpus = 4;
                return nodeInfo;
            }
        });
        // no template installed
        installedOvfLocation = TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN;
        // The rule deletes this folder after each test, and tearDown restores the old location.
        TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN = folder.getRoot().getPath();
        sample = new File(getClass().getResource("/template/sample.ovf").toURI()).getPath();
        setFreeResources(20 * GB, 8192, GB);
    }

    @After
    public void tearDown() {
        CommandExecutor.commandExecutorImplClass = commandExecutorImplClass;
        DataManager.getInstance().setDomainDataset(domainDataset);
        TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN = installedOvfLocation;
    }

    private static void setFreeResources(long diskBytes, long memoryMb, long imageBytes) {
        // The last vgs field carries the free volume bytes given; xm info reports free memory in
        // MB after its colon.
        FakeCommandExecutorImpl.vgs = "  VolGroup00   1   4   0 wz--n- 107374182400 " + diskBytes;
        FakeCommandExecutorImpl.xmInfo = "total_memory           : 16384\nfree_memory            : " + memoryMb;
        // df reports the available column in 1K blocks, so bytes are divided by 1024: GB gives
        // 1048576 and 50 MB gives 51200.
        FakeCommandExecutorImpl.df = "/dev/xvdd 20642428 1000 " + imageBytes / 1024 + " 1% /vsp-template";
    }

    private TemplateBean parse() throws Exception {
        // Each call parses the file afresh, so bean changes or selections from one check never
        // carry into the next.
        return new TemplateParser().process(sample);
    }

    @Test
    public void testTemplateNameFromFileName() {
        // The path or URL part and the final extension are cut, so the dot in 1.0 stays; a bare
        // name without extension comes back unchanged, while getFileNameFromSource keeps the
        // extension.
        assertEquals("Foo_1.0", TemplateInstallUtilities.getTemplateNameFromTemplateFileName("/cdrom/d/Foo_1.0.ovf"));
        assertEquals("Foo_1.0", TemplateInstallUtilities.getTemplateNameFromTemplateFileName("http://h/x/Foo_1.0.mf"));
        assertEquals("Foo", TemplateInstallUtilities.getTemplateNameFromTemplateFileName("Foo"));
        assertEquals("Foo_1.0.ovf", TemplateInstallUtilities.getFileNameFromSource("http://h/x/Foo_1.0.ovf"));
    }

    @Test
    public void testValidTemplate() throws Exception {
        ArrayList<String> errors = new ArrayList<String>();
        ArrayList<String> warnings = new ArrayList<String>();
        assertTrue(TemplateInstallUtilities.validateParsedTemplate(parse(), errors, warnings));
        assertEquals(0, errors.size());
        assertEquals(0, warnings.size());
    }

    @Test
    public void testInvalidTemplate() throws Exception {
        TemplateBean t = parse();
        HardwareItemBean cpu = t.getVmBeanByName("vm1").getHardwareItemBean(TemplateConfig.HW_VCPU_RESOURCE_TYPE);
        // A vCPU range reaching core 4 on the 4-CPU node is refused; the empty part only checks
        // that exactly one error comes back, not its text.
        cpu.setAddressOnParent("0-4");
        assertInvalid(t, "");
        // Clearing the range lets each resource check below produce its one error alone, as
        // assertInvalid demands exactly one.
        cpu.setAddressOnParent(null);

        // 6 GB of volume space is below the 8 GB disk; 4096 MB of memory is below the 5 GB both
        // configurations' memory items need together; 50 MB under /vsp-template is below the 100
        // MB image.
        setFreeResources(6 * GB, 8192, GB);
        assertInvalid(t, "Insufficient disk space");
        setFreeResources(20 * GB, 4096, GB);
        assertInvalid(t, "Insufficient memory");
        setFreeResources(20 * GB, 8192, 50 * 1024 * 1024);
        assertInvalid(t, "/vsp-template");

        // resources that cannot be read: xm info fails
        setFreeResources(20 * GB, 8192, GB);
        // With xm info failing, free memory cannot be read, and validation reports this as one
        // error instead of passing.
        FakeCommandExecutorImpl.xmInfo = null;
        assertInvalid(t, "");
    }

    private static void assertInvalid(TemplateBean t, String errorPart) {
        ArrayList<String> errors = new ArrayList<String>();
        // The warnings list is discarded; only the single error counts.
        assertFalse(TemplateInstallUtilities.validateParsedTemplate(t, errors, new ArrayList<String>()));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains(errorPart));
    }

    @Test
    public void testPlatformUpgrade() throws Exception {
        // 10 GB free: enough for the 8 GB disk, not for a backup of it too
        setFreeResources(10 * GB, 8192, GB);
        ArrayList<String> warnings = new ArrayList<String>();
        // In an upgrade a missing backup space is a warning, so validation still returns true; the
        // errors list goes unchecked.
        assertTrue(TemplateInstallUtilities.validateParsedTemplate(parse(), new ArrayList<String>(), warnings, true, 0));
        assertEquals(1, warnings.size());

        // 2 GB free memory, 5 GB needed, 4 GB released by the upgrade
        setFreeResources(20 * GB, 2048, GB);
        warnings.clear();
        // 2048 MB free plus 4 GB released, passed in bytes, gives 6144 MB, above the 5120 MB
        // needed, so no warning is left.
        assertTrue(TemplateInstallUtilities.validateParsedTemplate(parse(), new ArrayList<String>(), warnings, true, 4 * GB));
        assertEquals(0, warnings.size());
    }

    @Test
    public void testMultipleConfigurations() throws Exception {
        // both valid: the first is selected
        TemplateBean t = parse();
        assertTrue(TemplateInstallUtilities.validateParsedTemplateWithMultipleConfigurations(t, sample, false, 0));
        // The first configuration that fits is selected even when both fit, and each gets an
        // install-ready copy of the template holding only its own memory item.
        List<ConfigurationBean> configurations = t.getDeploymentOptionSectionBean().getConfigurationBeans();
        assertEquals("large", configurations.get(0).getId());
        assertTrue(configurations.get(0).isSelected());
        assertFalse(configurations.get(1).isSelected());
        assertEquals("4096", memoryOf(configurations.get(0).getInstallReadyTemplateBean()));
        assertEquals("1024", memoryOf(configurations.get(1).getInstallReadyTemplateBean()));

        // 2 GB free memory: too little for "large", enough for "small"
        setFreeResources(20 * GB, 2048, GB);
        t = parse();
        assertTrue(TemplateInstallUtilities.validateParsedTemplateWithMultipleConfigurations(t, sample, false, 0));
        configurations = t.getDeploymentOptionSectionBean().getConfigurationBeans();
        assertFalse(configurations.get(0).isSelected());
        // large needs 4096 MB against 2048 free, so the selection falls to small.
        assertTrue(configurations.get(1).isSelected());

        setFreeResources(20 * GB, 512, GB);
        t = parse();
        // At 512 MB even small's 1024 MB does not fit, so the call returns false and small stays
        // unselected.
        assertFalse(TemplateInstallUtilities.validateParsedTemplateWithMultipleConfigurations(t, sample, false, 0));
        assertFalse(t.getDeploymentOptionSectionBean().getConfigurationBeans().get(1).isSelected());
    }

    /** The memory of the template's one VM, which must have one memory item. */
    private static String memoryOf(TemplateBean t) {
        // Looks the items up by resource type and not by position, so an item left from the other
        // configuration would show as a second entry.
        List<HardwareItemBean> memory = t.getVmBeanByName("vm1").getHardwareItemBeansForResource(
                TemplateConfig.HW_MEMORY_RESOURCE_TYPE);
        assertEquals(1, memory.size());
        return memory.get(0).getVirtQuantity();
    }

    @Test
    public void testCreateConfigFile() throws Exception {
        TemplateBean t = parse();
        // Keeps only the large configuration's hardware, so the config's memory comes out as 4096.
        TemplateInstallUtilities.keepHardwareOfConfiguration(t, "large");
        VMBean vm = t.getVmBeanByName("vm1");
        String script = TemplateInstallUtilities.createConfigFile(vm, t, "dom0.vsp", false, null,
                new HashMap<String, Integer>(), "/etc/xen/");
        // The values are matched with backslash-escaped quotes, the form the config text takes
        // inside the generated script.
        assertTrue(script.contains("memory = \\\"4096\\\""));
        assertTrue(script.contains("vcpus = \\\"2\\\""));
        assertTrue(script.contains("bootloader = \\\"/usr/bin/pygrub\\\""));
        assertTrue(script.contains("phy:/dev/VolGroup00/vmdisk1,xvda,w"));
        // A fresh install gets a MAC beginning 00:CA:FE; the pattern accepts only decimal digits
        // in the last three groups.
        assertTrue(script.matches("(?s).*mac=00:CA:FE:\\d\\d:\\d\\d:\\d\\d,bridge=avpublic.*"));

        // an upgrade keeps the MAC the VM had on the bridge
        UpgradeMacAddressPreserver preserver = new UpgradeMacAddressPreserver();
        // The map is keyed as vm1/avpublic/1, and with upgrade mode true createConfigFile takes
        // this MAC instead of making one.
        preserver.macAddresses.put("vm1/avpublic/1", "00:16:3e:12:34:56");
        script = TemplateInstallUtilities.createConfigFile(vm, t, "dom0.vsp", true, preserver,
                new HashMap<String, Integer>(), "/etc/xen/");
        assertTrue(script.contains("mac=00:16:3e:12:34:56,bridge=avpublic"));
    }

    @Test
    public void testVifOfBridgeNamedLikeAnother() {
        // avpub is the start of avpublic; each bridge keeps its MAC
        VaSetupScript script = new VaSetupScript();
        // avpub is a prefix of avpublic; the expected text shows each vif taking the MAC listed
        // under its exact bridge name, eth0 first.
        Hashtable<String, String> ethIfBridgeMap = new Hashtable<String, String>();
        ethIfBridgeMap.put("eth0", "avpublic");
        ethIfBridgeMap.put("eth1", "avpub");
        Hashtable<String, List<String>> macs = new Hashtable<String, List<String>>();
        macs.put("avpublic", Arrays.asList("00:16:3e:00:00:01"));
        macs.put("avpub", Arrays.asList("00:16:3e:00:00:02"));
        script.setEthIfBridgeMap(ethIfBridgeMap);
        script.setNetworkMacAddresses(macs);
        assertEquals("[\\\"mac=00:16:3e:00:00:01,bridge=avpublic\\\", \\\"mac=00:16:3e:00:00:02,bridge=avpub\\\"]",
                script.getVif());
    }
}
