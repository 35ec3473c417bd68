/*
 * Attaches and detaches disk, USB and network-interface devices on a domain identified by name,
 * each call taking a device description and free to throw any Exception on failure.
 */
package com.jaltatia.vsp.webconsole.util.device;

public interface DomainDeviceManager {
	public void attachDiskDevice(String domainName, DiskDeviceData deviceData) throws Exception;
	public void detachDiskDevice(String domainName, DiskDeviceData deviceData) throws Exception;
	
	public void attachUSBDevice(String domainName, USBDeviceData deviceData) throws Exception;
	public void detachUSBDevice(String domainName, USBDeviceData deviceData) throws Exception;
	
	public void attachNetworkInterface(String domainName, NetworkInterfaceData deviceData) throws Exception;
	public void detachNetworkInterface(String domainName, NetworkInterfaceData deviceData) throws Exception;
}
