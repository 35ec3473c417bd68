/*
 * Builds the Virtual API service objects for the web console: the system info retriever, package
 * info retriever, appliance controller, snapshot retriever and plugin retriever. Each create
 * method builds a new object graph on every call, and nothing is cached or shared between calls.
 * The system info retriever chains a libvirt connection into a helper and then into a data
 * retriever, and pairs that with a raw-data translator. Each command-based retriever gets its own
 * new CommandExecutor.
 */
package com.jaltatia.vsp.virtapi.firstshot;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.virtapi.firstshot.impl.DataRetriever;
import com.jaltatia.vsp.virtapi.firstshot.impl.DataRetrieverImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.LibvirtConnectionImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.LibvirtHelper;
import com.jaltatia.vsp.virtapi.firstshot.impl.LibvirtHelperImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.PackageInfoRetrieverImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.PluginRetrieverImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.SnapshotImageRetrieverImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.VirtualApplicanceControllerImpl;
import com.jaltatia.vsp.virtapi.firstshot.impl.VirtualSystemInfoRetrieverImpl;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.virtapi.firstshot.impl.translators.RawDataToVirtApiTranslator;
import com.jaltatia.vsp.virtapi.firstshot.impl.translators.RawDataToVirtApiTranslatorImpl;

import java.util.Properties;

public class DefaultVirtapiFactory implements VirtapiFactory {

    private static Logger logger = Logger.getLogger(DefaultVirtapiFactory.class);

    public VirtualSystemInfoRetriever createVirtualSystemInfoRetriever(final Properties properties,
            final boolean cache) {
        // Both the connection and the data retriever receive this Properties object, so a null is
        // rejected before either is built.
        if (properties == null) {
            throw new RuntimeException("Properties is null");
        }

        // A cached retriever is never returned: passing true always throws, and only false reaches
        // the construction below.
        if (cache) {

            throw new RuntimeException("cache logic is not implemented yet. Will be available in a future load");
        }

        // The build order matters: connection, then helper, then data retriever, since each wraps
        // the one before it, and the same properties go to both ends.
        LibvirtHelper libvirtHelper = new LibvirtHelperImpl(new LibvirtConnectionImpl(properties));
        DataRetriever dataRetriever = new DataRetrieverImpl(properties, libvirtHelper);
        RawDataToVirtApiTranslator translator = new RawDataToVirtApiTranslatorImpl();

        return new VirtualSystemInfoRetrieverImpl(dataRetriever, translator);

    }

    public PackageInfoRetriever createPackageInfoRetriever(final boolean cache) {
        // This is the same rule as for the system info retriever: true always fails.
        if (cache) {            
            throw new RuntimeException("cache logic is not implemented yet. Will be available in a future load");
        }

        return new PackageInfoRetrieverImpl(new CommandExecutor());
    }

    /**
     * The controller's libvirt connection takes the libvirtd URL from the system properties, as
     * this method gets no Properties (default xen:///, the local Xen host).
     */
    public VirtualApplicanceController createVirtualApplianceController() {
        // The controller gets its own connection and its own package info retriever, separate from
        // any made by createPackageInfoRetriever.
        return new VirtualApplicanceControllerImpl(new LibvirtConnectionImpl(System.getProperties()),
                new PackageInfoRetrieverImpl(new CommandExecutor()));
    }

    
    public SnapshotImageRetriever createSnapshotImageRetriever(){
    	return new SnapshotImageRetrieverImpl(new CommandExecutor());
    }
    
    public PluginRetriever createPluginRetriever(){
    	return new PluginRetrieverImpl(new CommandExecutor());
    }

    /**
     * @return VirtapiFactory instance
     */
    public static VirtapiFactory getInstance() {
        // Each call returns a new factory, not a shared singleton.
        return new DefaultVirtapiFactory();
    }
}
