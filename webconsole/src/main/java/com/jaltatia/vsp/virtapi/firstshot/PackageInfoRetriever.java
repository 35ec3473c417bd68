package com.jaltatia.vsp.virtapi.firstshot;

import com.jaltatia.vsp.virtapi.firstshot.section.DiskSection;
import com.jaltatia.vsp.virtapi.firstshot.section.NetworkSection;
import com.jaltatia.vsp.virtapi.firstshot.types.Disk;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualNetwork;
import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;

import java.util.List;

/**
 * This interface is used to read all information about the OVF package that the target system is running with. 
 * 
 *
 */

public interface PackageInfoRetriever {

	/**
	 * Retrieves lists of disks in the ovf package.
	 *
	 * @return all the disks the package consists of
	 */
	List<Disk> retrieveDiskInfo();
	
	/**
	 * Retrieves lists of disks in the ovf package for a given VirtualSystem.
	 *
     * @param virtualSystem
     *                       VirtualSystem object
	 * @return a list of disks for a given VirtualSystem
	 */
	List<Disk> retrieveDiskInfoForVirtualSystem(VirtualSystem virtualSystem);
    
    
    /**
     * Retrieves lists of Networks in the ovf package.
     *
     * @return all networks the package consists of
     */
    List<VirtualNetwork> retrieveNetworkInfo();    
    
    /**
     * Retrieves DiskSection in the ovf package.
     *
     * @return the disk section
     */
    DiskSection retrieveDiskSectionInfo();
    
    /**
     * Retrieves NetworkSection in the ovf package.
     *
     * @return the network section
     */
    NetworkSection retrieveNetworkSectionInfo();    
}
