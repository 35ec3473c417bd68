/*
 * Holds no data; the network-interface methods of DomainDeviceManager take it as their parameter
 * type.
 */
package com.jaltatia.vsp.webconsole.util.device;

public class NetworkInterfaceData {
	
	public NetworkInterfaceData() {
		
	}
}
