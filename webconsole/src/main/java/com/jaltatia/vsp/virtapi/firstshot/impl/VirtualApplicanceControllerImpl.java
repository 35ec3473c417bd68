package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.virtapi.firstshot.LifeCycleListener;
import com.jaltatia.vsp.virtapi.firstshot.OvfCreatorVersion;
import com.jaltatia.vsp.virtapi.firstshot.PackageInfoRetriever;
import com.jaltatia.vsp.virtapi.firstshot.VirtualApplicanceController;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.DefaultVirtapiTypesFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.Envelope;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;
import com.jaltatia.vsp.virtapi.firstshot.types.impl.VirtualSystemImpl2;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.dmtf.schemas.ovf.envelope.x1.RASDType;
import org.libvirt.Domain;
import org.libvirt.LibvirtException;

/**
 * Controls the virtual systems through the libvirt connection the retrievers use; the listeners
 * hear of every start and stop it makes. A failing libvirt call reaches the caller as a
 * RuntimeException, and no listener is told of it.
 */
public class VirtualApplicanceControllerImpl implements VirtualApplicanceController {

    private static Logger logger = Logger.getLogger(VirtualApplicanceControllerImpl.class);

    private LibvirtConnection connection;

    private PackageInfoRetriever packageInfoRetriever;

    // a listener may add or remove listeners while it is told
    private List<LifeCycleListener> listeners = new CopyOnWriteArrayList<LifeCycleListener>();

    public VirtualApplicanceControllerImpl(LibvirtConnection connection, PackageInfoRetriever packageInfoRetriever) {
        this.connection = connection;
        this.packageInfoRetriever = packageInfoRetriever;
    }

    public void start(String systemName) {
        try {
            connection.domainLookupByName(systemName).create();
        } catch (LibvirtException e) {
            throw new RuntimeException("caught LibvirtException", e);
        }
        logger.info("started " + systemName);
        for (LifeCycleListener listener : listeners) {
            listener.virtualSystemStarted(systemName);
        }
    }

    public void stop(String systemName, boolean forceFull) {
        try {
            Domain domain = connection.domainLookupByName(systemName);
            if (forceFull) {
                domain.destroy();
            } else {
                domain.shutdown();
            }
        } catch (LibvirtException e) {
            throw new RuntimeException("caught LibvirtException", e);
        }
        logger.info((forceFull ? "destroyed " : "shut down ") + systemName);
        for (LifeCycleListener listener : listeners) {
            listener.virtualSystemStopped(systemName);
        }
    }

    /**
     * Reboots the system: the listeners hear it stopped, then started.
     */
    public void restart(String systemName) {
        try {
            connection.domainLookupByName(systemName).reboot(0);
        } catch (LibvirtException e) {
            throw new RuntimeException("caught LibvirtException", e);
        }
        logger.info("rebooted " + systemName);
        for (LifeCycleListener listener : listeners) {
            listener.virtualSystemStopped(systemName);
            listener.virtualSystemStarted(systemName);
        }
    }

    /**
     * Marks the named systems to be started when the host boots, in the given order; systems not
     * named keep their setting.
     */
    public void setAutoReboot(String[] collections) throws Exception {
        if (collections == null) {
            throw new IllegalArgumentException("collections is null");
        }
        for (String name : collections) {
            connection.domainLookupByName(name).setAutostart(true);
            logger.info("autostart set for " + name);
        }
    }

    /**
     * Gives the running system the memory and the number of virtual CPUs of its hardware section
     * (items of resource type 4 and 3); an item left out keeps the system's value.
     */
    public void changeVirtualSystemConfig(VirtualSystem info) throws Exception {
        Domain domain = connection.domainLookupByName(info.getId());
        for (RASDType item : ((VirtualSystemImpl2) info).getVHSItems(VirtualSystemImpl2.RT_MEMORY)) {
            long size = item.getVirtualQuantity().getBigIntegerValue().longValue();
            String units = item.getAllocationUnits() == null ? VirtualSystemImpl2.DEFAULT_MEMORY_ALLOC_UNITS
                    : item.getAllocationUnits().getStringValue();
            domain.setMemory(toKiloBytes(size, units));
            logger.info("memory of " + info.getId() + " set to " + size + " " + units);
        }
        for (RASDType item : ((VirtualSystemImpl2) info).getVHSItems(VirtualSystemImpl2.RT_VIRTUAL_CPUS)) {
            if (item.getVirtualQuantity() != null) {
                domain.setVcpus(item.getVirtualQuantity().getBigIntegerValue().intValue());
                logger.info("virtual CPUs of " + info.getId() + " set to " + item.getVirtualQuantity().getBigIntegerValue());
            }
        }
    }

    /**
     * Writes the package's disks and networks, as the package info retriever reads them from the
     * host, into the package info file of the ovfcreator version
     * (/opt/jaltatia/vsp/ovfcreator/&lt;version&gt;/package-info.ovf): an OVF envelope holding a
     * DiskSection and a NetworkSection.
     */
    public void changePackageInfo() throws Exception {
        Envelope envelope = DefaultVirtapiTypesFactory.getInstance().createEnvelope();
        envelope.addSection(packageInfoRetriever.retrieveDiskSectionInfo());
        envelope.addSection(packageInfoRetriever.retrieveNetworkSectionInfo());
        File file = new File("/opt/jaltatia/vsp/ovfcreator/" + OvfCreatorVersion.version + "/package-info.ovf");
        XmlOptions options = new XmlOptions();
        options.setSavePrettyPrint();
        options.setSaveSyntheticDocumentElement(new QName("http://schemas.dmtf.org/ovf/envelope/1", "Envelope"));
        ((XmlObject) ((Binding) envelope).getUnderlyingJavaBinding()).save(file, options);
        logger.info("package info written to " + file);
    }

    public void addLifeCycleListener(LifeCycleListener listener) throws Exception {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.add(listener);
    }

    public void removeLifeCycleListener(LifeCycleListener listener) throws Exception {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.remove(listener);
    }

    private static long toKiloBytes(long size, String units) {
        if ("KiloBytes".equalsIgnoreCase(units)) {
            return size;
        } else if ("MegaBytes".equalsIgnoreCase(units)) {
            return size * 1024;
        } else if ("GigaBytes".equalsIgnoreCase(units)) {
            return size * 1024 * 1024;
        }
        throw new IllegalArgumentException("memory units not supported: " + units);
    }
}
