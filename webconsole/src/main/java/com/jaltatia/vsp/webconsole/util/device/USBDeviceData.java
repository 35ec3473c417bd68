/*
 * Holds no data; the USB methods of DomainDeviceManager take it as their parameter type.
 */
package com.jaltatia.vsp.webconsole.util.device;

public class USBDeviceData {
	
	public USBDeviceData() {
		
	}

}
