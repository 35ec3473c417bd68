package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.vsp.webconsole.virtapi.DataManager;

/**
 * Factory class to get a NetworkUtilities, like 
 *    XenNetworkUtilities, based on what type of hypervisor
 * we are on.
 */
public class NetworkUtilitiesFactory
{
	/**
	 * When set, getDefaultNetworkUtilities returns this instance without looking up the hypervisor
	 * type. While it is null, every call builds a new instance.
	 */
	public static NetworkUtilities networkUtilities = null;
	
	/**
	 * Factory method for constructing hypervisor specific NetworkUtilities 
	 * @param hypervisorType The hypervisor type.
	 * @return NetworkUtilities The network utilities for the hypervisor specfied.
	 *                          null to indicate unrecognized hypervisor_type. 
	 */
	public static NetworkUtilities getNetworkUtilities(String hypervisorType) {
		if (hypervisorType == null) {
			return null;
		}
		else if (hypervisorType.equalsIgnoreCase("xen")) {
			return new XenNetworkUtilities();
		}
		else {
			return null;
		}
	}
	
    /**
     * Factory method for constructing default NetworkUtilities 
     * @return NetworkUtilities The preset network utilities, or the ones for the current hypervisor.
     *                          null to indicate unrecognized hypervisor_type. 
     */
    public static NetworkUtilities getDefaultNetworkUtilities() {
        if (networkUtilities != null) {
            return networkUtilities;
        }
        else {
            return getNetworkUtilities(getHypervisorType());
        }
    }

	private static String getHypervisorType() {
		return DataManager.getInstance().getDomainDataset().getHypervisorType();
	}
	
}
