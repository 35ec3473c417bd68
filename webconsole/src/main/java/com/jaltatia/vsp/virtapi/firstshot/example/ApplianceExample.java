/*
 * Dispatches on the first argument to one command; every command gets its services from the
 * singleton virtapi factory, builds any input objects from the singleton types factory, and prints
 * what comes back. Later arguments are read by position, so a command given fewer than its usage
 * lists ends in an ArrayIndexOutOfBoundsException, and an unknown first argument does nothing.
 */
package com.jaltatia.vsp.virtapi.firstshot.example;

import com.jaltatia.vsp.virtapi.firstshot.DefaultVirtapiFactory;
import com.jaltatia.vsp.virtapi.firstshot.LifeCycleListener;
import com.jaltatia.vsp.virtapi.firstshot.OvfCreatorVersion;
import com.jaltatia.vsp.virtapi.firstshot.PackageInfoRetriever;
import com.jaltatia.vsp.virtapi.firstshot.VirtapiFactory;
import com.jaltatia.vsp.virtapi.firstshot.VirtualApplicanceController;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory;
import com.jaltatia.vsp.virtapi.firstshot.types.DefaultVirtapiTypesFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.Disk;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtapiTypesFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualNetwork;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;

import org.dmtf.schemas.ovf.envelope.x1.RASDType;
import org.dmtf.schemas.ovf.envelope.x1.SectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualHardwareSectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualSystemType;

/**
 * A short caller of the virtapi services, run on the Xen host (the library runs xm, xenpm and the
 * ovfcreator helpers there): lists the running virtual systems, builds the appliance collection
 * of them, reads the package's disks and networks, snapshots a disk into an image, copies a
 * plug-in into an OVA folder, and controls a virtual system. The libvirt URL is the system
 * property libvirtd (default xen:///).
 *
 * Usage: ApplianceExample systems | collection name | packageinfo | snapshot diskId image compression
 *        | plugin file ovaFolder | control system memoryMB cpus
 */
public class ApplianceExample {

    public static void main(String[] args) throws Exception {
        // With no arguments the usage is printed and the run ends with status 1 before any factory
        // is fetched or anything runs on the host.
        if (args.length == 0) {
            System.out.println("usage: ApplianceExample systems | collection name | packageinfo"
                    + " | snapshot diskId image compression | plugin file ovaFolder | control system memoryMB cpus");
            System.exit(1);
        }
        // ovfcreator sets its version: the helpers are found under its folder
        OvfCreatorVersion.version = "1.0";
        // Both factories are fetched once, after the version is set, and shared by every branch
        // below.
        VirtapiFactory factory = DefaultVirtapiFactory.getInstance();
        VirtapiTypesFactory types = DefaultVirtapiTypesFactory.getInstance();

        if (args[0].equals("systems")) {
            // The system properties are handed over whole, which is how the libvirtd property
            // reaches the retriever.
            for (VirtualSystem vs : factory.createVirtualSystemInfoRetriever(System.getProperties(), false)
                    .retrieveVirtualSystemInfo()) {
                printSystem(vs);
            }
        } else if (args[0].equals("collection")) {
            factory.createVirtualSystemInfoRetriever(System.getProperties(), false)
                    .retrieveVirtualSystemCollection(args[1]).toXml();
        } else if (args[0].equals("packageinfo")) {
            PackageInfoRetriever retriever = factory.createPackageInfoRetriever(false);
            for (Disk disk : retriever.retrieveDiskInfo()) {
                System.out.println("disk " + disk.getDiskId() + ": " + disk.getCapacity() + " bytes");
            }
            for (VirtualNetwork network : retriever.retrieveNetworkInfo()) {
                System.out.println("network " + network.getName());
            }
            // These counts come from the disk and network sections as a whole, beside the per-item
            // lists printed above.
            System.out.println("disk section: " + retriever.retrieveDiskSectionInfo().getDisks().size() + " disks");
            System.out.println("network section: " + retriever.retrieveNetworkSectionInfo().getVirtualNetworks().size()
                    + " networks");
            // the bridges Dom0's brtest.sh lists
            for (VirtualNetwork network : ((DefaultVirtapiTypesFactory) types).createNetworkSectionfromDom0()
                    .getVirtualNetworks()) {
                System.out.println("bridge on Dom0: " + network.getName());
            }
        } else if (args[0].equals("snapshot")) {
            // Only the id is set on the disk handed to the snapshot; args[2] and args[3] are
            // passed on as given, as the image and the compression.
            Disk disk = types.createDisk();
            disk.setDiskId(args[1]);
            factory.createSnapshotImageRetriever().getSnapshotImage(disk, args[2], args[3]);
        } else if (args[0].equals("plugin")) {
            // Prints whatever copyPluginToOVA returns for the file args[1] and the OVA folder
            // args[2].
            System.out.println("copied " + factory.createPluginRetriever().copyPluginToOVA(args[1], args[2]));
        } else if (args[0].equals("control")) {
            String name = args[1];
            VirtualApplicanceController controller = factory.createVirtualApplianceController();
            // The listener is added before start, so it is in place for every later call on this
            // controller.
            controller.addLifeCycleListener(new LifeCycleListener() {
                public void virtualSystemStarted(String systemName) {
                    System.out.println("started " + systemName);
                }

                public void virtualSystemStopped(String systemName) {
                    System.out.println("stopped " + systemName);
                }
            });
            controller.start(name);
            // The new configuration is a fresh system identified only by its name and carrying
            // only memory and CPUs; "control vm1 1024 2" sets 1024 MegaBytes and 2 CPUs, both
            // passed as unchecked strings.
            VirtualSystem vs = types.createVirtualSystem();
            vs.setId(name);
            VirtualMemory memory = types.createVirtualMemory();
            memory.setSize(args[2]);
            memory.setUnits("MegaBytes");
            vs.setVHSMemory(memory);
            VirtualCPU cpu = types.createVirtualCPU();
            cpu.setNumCPUs(args[3]);
            vs.setVHSVirtualCPU(cpu);
            controller.changeVirtualSystemConfig(vs);
            System.out.println("changed " + name + " to " + args[2] + " MB, " + args[3] + " CPUs");
            // The steps run in a fixed order on the system named args[1]: start, change the
            // configuration, restart, set autoreboot, stop, then write the package info.
            controller.restart(name);
            controller.setAutoReboot(new String[] { name });
            System.out.println("autostart " + name);
            controller.stop(name, true);
            controller.changePackageInfo();
            System.out.println("package info written");
        }
    }

    // the system's virtual hardware, read through its OVF binding: memory and CPU items
    private static void printSystem(VirtualSystem vs) {
        StringBuilder line = new StringBuilder(vs.getId() + ":");
        // The system is cast to Binding to reach its OVF VirtualSystemType; only virtual hardware
        // sections add to the line, and a system without one prints just its id and colon.
        for (SectionType section : ((VirtualSystemType) ((Binding) vs).getUnderlyingJavaBinding()).getSectionArray()) {
            if (section instanceof VirtualHardwareSectionType) {
                for (RASDType item : ((VirtualHardwareSectionType) section).getItemArray()) {
                    // Each item adds its element name and virtual quantity, then allocation units,
                    // " cap " with the limit, " weight " and " pinned " with the address on
                    // parent, each only when present; an item named X with quantity 2 and limit 50
                    // adds " X 2 cap 50;".
                    line.append(" ").append(item.getElementName().getStringValue()).append(" ")
                            .append(item.getVirtualQuantity().getStringValue());
                    if (item.getAllocationUnits() != null) {
                        line.append(" ").append(item.getAllocationUnits().getStringValue());
                    }
                    if (item.getLimit() != null) {
                        line.append(" cap ").append(item.getLimit().getStringValue());
                    }
                    if (item.getWeight() != null) {
                        line.append(" weight ").append(item.getWeight().getStringValue());
                    }
                    if (item.getAddressOnParent() != null) {
                        line.append(" pinned ").append(item.getAddressOnParent().getStringValue());
                    }
                    line.append(";");
                }
            }
        }
        // One line per system, holding all its items in section order.
        System.out.println(line);
    }
}
