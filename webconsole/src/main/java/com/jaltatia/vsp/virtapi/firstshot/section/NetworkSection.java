package com.jaltatia.vsp.virtapi.firstshot.section;

import com.jaltatia.vsp.virtapi.firstshot.types.VirtualNetwork;

import java.util.List;

/**
 * Networks are exchanged only as a whole list, with no way to add or remove a single network.
 */
public interface NetworkSection extends Section {

	/**
	 * List of VirtualNetwork objects to be included in the OVF Section
	 * @return list containing VirtualNetwork objects
	 */
	public List<VirtualNetwork> getVirtualNetworks();

	/**
	 * The list of VirtualNetwork objects to be included in the OVF Section
	 */
	public void setVirtualNetworks(List<VirtualNetwork> virtualNetworks);

	
}
