/*
 * Lists the media types the console supports, each carrying a readable label that toString returns
 * instead of the constant name.
 */
package com.jaltatia.vsp.common;

public enum VspSupportedMediaTypes {
		
		http("HTTP"),
		vspserver("SP Server"),
		cddvd("CD/DVD"),
		usb("USB Disk"),
		localfilesystem("Local File System"),
		poetic("Poetic");

	private String displayName;
	private String value;
	
	private VspSupportedMediaTypes(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Returns the label, so UI text shows for example "USB Disk" rather than "usb".
	 */
	@Override
	public String toString() {
		return displayName;
	}

}
