package com.jaltatia.vsp.webconsole.system.macprovider;

/**
 * interface that define how an implementer will lookup the mac
 *  address of a VM.
 * <br><br>
 * Dom0 commmand
 * <pre>  xm network-list DomId</pre>
 *
 */
public interface MACAddressProvider {
	
	/**
	 * Get MAC address given a domain id.
	 * @param  domainId  the domain id that we are concerned with.
	 * @return MAC address of the domain.
	 */
	public String getMACAddress(String domainId);

}
