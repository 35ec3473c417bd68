package com.jaltatia.vsp.virtapi.firstshot;

import java.util.Properties;

/**
 * DefaultVirtapiFactory.getInstance supplies an implementation of this interface.
 */
public interface VirtapiFactory {

    /**
     * @param isCacheUsed
     *          use proper factory if we need use cache for retriever
     * @param properties
     *          - properties required to make connection to target and other actions on target
     * @return
     *          an instance of VirtualSystemInfoRetriever interface in a target system environment
     */
    VirtualSystemInfoRetriever createVirtualSystemInfoRetriever(Properties properties,
                                                                boolean isCacheUsed);

    /**
     * Unlike createVirtualSystemInfoRetriever, this takes no Properties.
     */
    PackageInfoRetriever createPackageInfoRetriever(boolean isCacheUsed);

    VirtualApplicanceController createVirtualApplianceController();
    
    SnapshotImageRetriever createSnapshotImageRetriever();
    
    PluginRetriever createPluginRetriever();
}
