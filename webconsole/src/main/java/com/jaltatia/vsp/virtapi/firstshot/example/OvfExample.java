/*
 * Reads an OVF envelope from the first argument and prints its virtual systems, disks, networks
 * and first product section. It then adds one product property to that section and writes the
 * envelope as UTF-8 XML to the second argument. The Envelope returned by the factory is the single
 * shared object: its sections are read in place, and the property must be added before writeOVFXml
 * is called for it to appear in the output. A wrong argument count or a missing product section
 * ends the process with status 1 before any output file is opened.
 */
package com.jaltatia.vsp.virtapi.firstshot.example;

import com.jaltatia.vsp.virtapi.firstshot.section.DiskSection;
import com.jaltatia.vsp.virtapi.firstshot.section.NetworkSection;
import com.jaltatia.vsp.virtapi.firstshot.section.ProductSection;
import com.jaltatia.vsp.virtapi.firstshot.section.Section;
import com.jaltatia.vsp.virtapi.firstshot.types.DefaultVirtapiTypesFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.Disk;
import com.jaltatia.vsp.virtapi.firstshot.types.Entity;
import com.jaltatia.vsp.virtapi.firstshot.types.Envelope;
import com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtapiTypesFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualNetwork;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystemCollection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A short caller of the virtapi types: parses an OVF file, prints its virtual systems, disks,
 * networks and product properties, adds one product property and writes the envelope to a new
 * file.
 * 
 * Usage: OvfExample input.ovf output.ovf
 */
public class OvfExample {

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are needed; any other count prints the usage and exits with status
        // 1 before the factory is touched.
        if (args.length != 2) {
            System.out.println("usage: OvfExample input.ovf output.ovf");
            System.exit(1);
        }
        VirtapiTypesFactory factory = DefaultVirtapiTypesFactory.getInstance();
        Envelope envelope = factory.parseOVF(new File(args[0]));
        System.out.println("read " + args[0]);

        // The content is one virtual system or a collection of them.
        List<VirtualSystem> virtualSystems = new ArrayList<VirtualSystem>();
        Entity content = envelope.getContent();
        // A null content fails this instanceof and then throws NullPointerException in the else
        // branch; any other entity type throws ClassCastException there.
        if (content instanceof VirtualSystem) {
            virtualSystems.add((VirtualSystem) content);
        } else {
            virtualSystems.addAll(((VirtualSystemCollection) content).getVirtualSystems());
        }
        System.out.println("virtual systems: " + virtualSystems.size());
        for (VirtualSystem vs : virtualSystems) {
            System.out.println("  " + vs.getId() + " on networks " + vs.getBridgeList());
        }

        DiskSection diskSection = envelope.getDiskSection();
        // The disk and network sections are optional; a null section is skipped without printing a
        // heading.
        if (diskSection != null) {
            List<Disk> disks = diskSection.getDisks();
            System.out.println("disks: " + disks.size());
            for (Disk disk : disks) {
                System.out.println("  " + disk.getDiskId() + ": " + disk.getCapacity() + " "
                        + disk.getCapacityAllocationUnits() + ", file " + disk.getFileRef());
            }
        }

        NetworkSection networkSection = envelope.getNetworkSection();
        if (networkSection != null) {
            List<VirtualNetwork> networks = networkSection.getVirtualNetworks();
            System.out.println("networks: " + networks.size());
            for (VirtualNetwork network : networks) {
                System.out.println("  " + network.getName());
            }
        }

        ProductSection productSection = null;
        // Only the first ProductSection is used; any later ones are neither printed nor changed.
        for (Section section : envelope.getSections()) {
            if (section instanceof ProductSection) {
                productSection = (ProductSection) section;
                break;
            }
        }
        // Exiting here leaves no output file, because the writer is only opened after this check.
        if (productSection == null) {
            System.out.println("no product section");
            System.exit(1);
        }
        System.out.println("product: " + productSection.getProduct() + " " + productSection.getVersion()
                + " by " + productSection.getVendor());
        for (ProductProperty property : productSection.getProperties()) {
            System.out.println("  " + property.getKey() + " = " + property.getDefaultValue());
        }

        // Properties read from a section are copies: a change is stored by adding a property.
        ProductProperty property = factory.createProductProperty();
        property.setKey("web.netmask");
        property.setType("string");
        property.setDefaultValue("255.255.255.0");
        property.setDescription("Netmask of the web server");
        property.setAvpropref("web.eth0");
        property.setUserConfigurable();
        // Every field is set before the property is added; the line printed next reads the key and
        // default back from this same object, not from the section.
        productSection.addProperty(property);
        System.out.println("added " + property.getKey() + " = " + property.getDefaultValue());

        // writeOVFXml refuses an envelope that does not validate against the OVF schema.
        Writer writer = new OutputStreamWriter(new FileOutputStream(args[1]), "UTF-8");
        // The FileOutputStream has already created or truncated the output file, so if writeOVFXml
        // throws, the finally block still closes the writer and an empty file is left behind.
        try {
            // The whole document is built as one string before any of it is written.
            writer.write(envelope.writeOVFXml());
        } finally {
            writer.close();
        }
        System.out.println("wrote " + args[1]);
    }
}
