/*
 * Describes a mountable device: its location, matching lists of mount points, devices and DomU
 * device names, and a release operation.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import java.util.ArrayList;

public interface Mountable {
	
	public String getDevLocation();
	
	public ArrayList<String> getMountPoints();

	public ArrayList<String> getDevices();

	public ArrayList<String> getUDomDevices();
		
	public void release (String devLocation, boolean force) throws RuntimeException;  
}
