package com.jaltatia.vsp.webconsole.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.VerifyAvailableDiskspaceTask;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateParser;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CpuPinningUtil;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * The developer mains, each run as the README runs it, and the rules they show.
 */
public class DeveloperMainsTest {

    private static String run(File dir, String until, String mainClass) throws Exception {
        List<String> lines = MainRunner.run(dir, null, until, mainClass);
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(line).append('\n');
        }
        return out.toString();
    }

    @Test
    public void appRuntimeBootsOutsideTheContainer() throws Exception {
        // its VM monitoring keeps the JVM running: stopped once it logged its message
        String out = run(new File("."), "test message", "com.jaltatia.vsp.webconsole.system.AppRuntime");
        assertTrue(out, out.contains("domain0 URL: test:///var/lib/vsp-stubs/repo/stubs/libvirt/test-node.xml#://root@dom0.vsp"));
        assertTrue(out, out.contains("[VALifeCycleManager] start()-> entered"));
        assertTrue(out, out.contains("[AppRuntime] test message"));
    }

    @Test
    public void templateParserParsesTheSamples() throws Exception {
        String out = run(new File("."), null, "com.jaltatia.vsp.webconsole.template.TemplateParser");
        assertTrue(out, out.contains("_process() finished. ovfFileName = /tmp/sample-with-propref-aviindex-2nw.ovf"));
        assertTrue(out, out.contains("_process() finished. ovfFileName = /testing/VSP/MMT-sample.ovf"));
        assertFalse(out, out.contains("Exception"));
    }

    @Test
    public void cpuPinningUtilPinsTheTemplateOfItsFolder() throws Exception {
        // c:/tmp/MBT.ovf is a path relative to the working folder
        String out = run(new File("src/test/resources"), null, "com.jaltatia.vsp.webconsole.util.CpuPinningUtil");
        assertTrue(out, out.contains("media CpuPinning=2-3\n"));
        assertTrue(out, out.contains("billing CpuPinning=0-3,^2\n"));
        assertTrue(out, out.contains("reports CpuPinning=3\n"));
        // valid for all three: the core past the host's last goes to the last
        assertTrue(out, out.contains("CoreNumber valid-0"));
        assertFalse(out, out.contains("CoreNumber valid-2"));
    }

    @Test
    public void jaltatiaSectionBeanPrintsAnEmptySection() throws Exception {
        String out = run(new File("."), null, "com.jaltatia.vsp.webconsole.template.JaltatiaSectionBean");
        assertTrue(out, out.contains("StrJaltatiaSectionBean-\nPromptForEpw: null\nWebHookBeans:\nCodeHookBeans:\n"));
    }

    @Test
    public void diskDeviceDataPrintsBlockAndFileDisks() throws Exception {
        String out = run(new File("."), null, "com.jaltatia.vsp.webconsole.util.device.DiskDeviceData");
        assertTrue(out, out.contains("<disk type='block' device='disk'><driver name='phy'/><source dev='/dev/VolGroup00/new_udom'/><target dev='xvdf'/></disk>"));
        assertTrue(out, out.contains("<disk type='file' device='disk'><driver name='phy'/><source file='/dev/VolGroup00/new_udom'/><target dev='xvdf'/></disk>"));
    }

    @Test
    public void verifyAvailableDiskspaceTaskFindsSpaceInRoot() throws Exception {
        String out = run(new File("."), null, "com.jaltatia.vsp.webconsole.platformupgrade.newtasks.VerifyAvailableDiskspaceTask");
        assertTrue(out, out.contains("Disk space we expect to have (in bytes) = [0]"));
        assertTrue(out, out.contains("Enough disk space is available to download the Upgrade Bundle."));
    }

    @Test
    public void pinningRulesAndTooLittleSpace() throws Exception {
        CpuPinningUtil util = new CpuPinningUtil();
        TemplateBean template = new TemplateParser().process(new File("src/test/resources/c:/tmp/MBT.ovf").getAbsolutePath());
        util.setCpuPinningOnTemplateVms(template);
        // the template's cores go to the upper half of the host's 4, in order
        assertEquals("2-3", template.getVmBeans().get(0).getHardwareItemBean(CpuPinningUtil.CPU_RESOURCE_TYPE).getAddressOnParent());
        assertEquals(CpuPinningUtil.NO_CORES_AVAILABLE_FOR_PINNING, util.isCPUCoreNumberValid(1, "0"));
        assertEquals(CpuPinningUtil.INVALID_CORE_NUMBER_SPECIFIED, util.isCPUCoreNumberValid(4, "0-4"));
        assertEquals(CpuPinningUtil.PINNING_OK, util.isCPUCoreNumberValid(" "));
        assertTrue(CpuPinningUtil.checkStringHasNegationTermsOnly("^1,^2"));
        assertFalse(CpuPinningUtil.checkStringHasNegationTermsOnly("0-3,^2"));

        try {
            new VerifyAvailableDiskspaceTask(new CommandExecutor(), VerifyAvailableDiskspaceTask.SystemType.Cdom, "/root/",
                    Long.MAX_VALUE).call();
            fail("more space expected than there is");
        } catch (TaskException e) {
            assertEquals("Do not have the enough disk space available to download Upgrade Bundle.", e.getMessage());
        }
    }
}
