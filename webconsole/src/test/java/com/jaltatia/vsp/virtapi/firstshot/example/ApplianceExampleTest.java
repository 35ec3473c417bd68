/*
 * Runs ApplianceExample through MainRunner once per command, with a libvirt test-driver URI as a
 * system property and the stub script directory passed alongside. The tests check what it prints
 * and what it leaves on disk. The example helper drops log lines, so the assertions see only the
 * program's own output. Later tests cover the side effects of the snapshot, plugin and control
 * commands on the stub volumes, an OVA folder and the package info file. The last test checks the
 * two factories' instance rules and argument checks.
 */
package com.jaltatia.vsp.virtapi.firstshot.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.vsp.virtapi.firstshot.DefaultVirtapiFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.DefaultVirtapiTypesFactory;
import com.jaltatia.vsp.webconsole.system.MainRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The virtapi services, each called as the README runs the example: on the Xen
 * host's stand-ins (stubs/dom0/bin first on PATH) and the libvirt test driver's node.
 */
public class ApplianceExampleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds the java arguments: the libvirtd property first, then the main class, then the
     * command and its arguments, so ("snapshot", "a", "b") becomes five entries.
     */
    private static String example(String... args) throws Exception {
        String[] javaArgs = new String[args.length + 2];
        javaArgs[0] = "-Dlibvirtd=test://" + new File("../stubs/libvirt/test-node.xml").getCanonicalPath();
        javaArgs[1] = ApplianceExample.class.getName();
        System.arraycopy(args, 0, javaArgs, 2, args.length);
        // MainRunner gets the working directory, the stub directory and the argument list, and
        // returns the lines the run printed.
        List<String> lines = MainRunner.run(new File("."), "../stubs/dom0/bin", null, javaArgs);
        // what it printed, without the library's log lines
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // A line starting with four digits, a dash, two digits, a dash, two digits and a space
            // counts as a log line and is dropped.
            if (!line.matches("\\d{4}-\\d\\d-\\d\\d .*")) {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    @Test
    public void listsTheRunningSystems() throws Exception {
        String out = example("systems");
        // Only guest1 is expected with a pinned CPU list; the other lines end right after the
        // weight.
        assertTrue(out, out.contains("guest1: Memory 1048576 KiloBytes; VCPU 1 cap 0 weight 50 pinned 2,3;"));
        assertTrue(out, out.contains("udom: Memory 2097152 KiloBytes; VCPU 2 cap 0 weight 50;"));
        assertTrue(out, out.contains("Domain-0: Memory 1048576 KiloBytes; VCPU 4 cap 0 weight 50;"));
    }

    @Test
    public void buildsTheApplianceOfTheGuests() throws Exception {
        String out = example("collection", "demo");
        assertTrue(out, out.contains("<ns:VirtualSystemCollection ns:id=\"demo\""));
        // guest1 is expected first in the collection, with power-on and power-off as its start and
        // stop actions.
        assertTrue(out, out.contains("<ns:Item ns:id=\"guest1\" ns:order=\"0\" ns:startAction=\"powerOn\" ns:stopAction=\"powerOff\""));
        // Dom0 and the console domain are not part of the appliance
        assertTrue(out, !out.contains("ns:id=\"udom\"") && !out.contains("ns:id=\"Domain-0\""));
    }

    @Test
    public void readsThePackagesDisksAndNetworks() throws Exception {
        String out = example("packageinfo");
        // Disk sizes are printed in bytes, and 1048576 is one mebibyte.
        assertTrue(out, out.contains("disk guest1_root: 1048576 bytes\n"));
        assertTrue(out, out.contains("network avpublic\n"));
        assertTrue(out, out.contains("disk section: 1 disks\nnetwork section: 2 networks\nbridge on Dom0: avpublic\n"));
    }

    @Test
    public void snapshotsADiskIntoAnImage() throws Exception {
        File image = new File(folder.getRoot(), "guest1_root.img.gz");
        String out = example("snapshot", "guest1_root", image.getPath(), "gzip");
        assertTrue(out, out.contains("image " + image + " written (gzip)"));
        // The image is decompressed byte by byte to count its length, which must equal the size of
        // the stub volume it came from.
        GZIPInputStream in = new GZIPInputStream(new FileInputStream(image));
        long size = 0;
        while (in.read() != -1) {
            size++;
        }
        in.close();
        assertEquals(new File("/var/lib/vsp-stubs/lvm/VolGroup00/guest1_root").length(), size);
        // The temporary snapshot volume is gone once the image is written.
        assertTrue(!new File("/var/lib/vsp-stubs/lvm/VolGroup00/guest1_root_snapshot").exists());

        // a volume that is not there: genimg's error is only printed, and no image is made
        out = example("snapshot", "nosuch_root", new File(folder.getRoot(), "nosuch.img.gz").getPath(), "gzip");
        // For a missing volume the check is only that no image file appears, since the error is
        // just printed.
        assertTrue(out, !new File(folder.getRoot(), "nosuch.img.gz").exists());
    }

    @Test
    public void copiesAPluginIntoTheOva() throws Exception {
        File plugin = folder.newFile("postinstall.sh");
        File ova = folder.newFolder("ova");
        String out = example("plugin", plugin.getPath(), ova.getPath());
        assertTrue(out, out.contains("copied postinstall.sh\n"));
        assertTrue(new File(ova, "postinstall.sh").exists());

        // A plugin path with no file behind it prints the failure message and no copied line.
        out = example("plugin", new File(folder.getRoot(), "nosuch.sh").getPath(), ova.getPath());
        assertTrue(out, out.contains("Could not copy plugin to OVA: "));
        assertTrue(out, !out.contains("copied nosuch.sh"));
    }

    @Test
    public void controlsASystem() throws Exception {
        // The control command writes this file, and the finally deletes it even when an assertion
        // fails, so later runs start without it.
        File packageInfo = new File("/opt/jaltatia/vsp/ovfcreator/1.0/package-info.ovf");
        try {
            String out = example("control", "guest2", "768", "2");
            assertTrue(out, out.contains("started guest2\n"));
            // The expected order is resize, stop, start, autostart, stop, and then the package
            // info.
            assertTrue(out, out.contains("changed guest2 to 768 MB, 2 CPUs\nstopped guest2\nstarted guest2\n"
                    + "autostart guest2\nstopped guest2\npackage info written\n"));
            assertTrue(packageInfo.exists());
        } finally {
            packageInfo.delete();
        }
    }

    @Test
    public void factoryRules() throws Exception {
        // DefaultVirtapiFactory makes a new object on each call, while the types factory returns
        // one shared instance.
        assertNotSame(DefaultVirtapiFactory.getInstance(), DefaultVirtapiFactory.getInstance());
        assertSame(DefaultVirtapiTypesFactory.getInstance(), DefaultVirtapiTypesFactory.getInstance());
        try {
            // Asking for a cached retriever throws a RuntimeException with this exact message, for
            // both retriever kinds.
            DefaultVirtapiFactory.getInstance().createVirtualSystemInfoRetriever(new Properties(), true);
            fail("no cache yet");
        } catch (RuntimeException e) {
            assertEquals("cache logic is not implemented yet. Will be available in a future load", e.getMessage());
        }
        try {
            DefaultVirtapiFactory.getInstance().createPackageInfoRetriever(true);
            fail("no cache yet");
        } catch (RuntimeException e) {
            assertEquals("cache logic is not implemented yet. Will be available in a future load", e.getMessage());
        }
        try {
            // Without the cache, null Properties are refused with their own message.
            DefaultVirtapiFactory.getInstance().createVirtualSystemInfoRetriever(null, false);
            fail("no properties");
        } catch (RuntimeException e) {
            assertEquals("Properties is null", e.getMessage());
        }
    }
}
