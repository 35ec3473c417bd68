/*
 * Looks up the volume named by TestData through MountableFactory, prints its device location and
 * each mount point with its device, and returns that volume from call().
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.vsp.common.workflow.TaskException;

import java.util.Iterator;
import java.util.concurrent.Callable;

public class TestMount implements Callable<Mountable> {
	
	@Override
	public Mountable call() throws TaskException {
		String LVMToMount = TestData.gettVolToMount();
		System.out.println("LVM to be mounted is: " + LVMToMount);
		Mountable volume = (GenericMountable) MountableFactory.getVolume(LVMToMount, true);
		System.out.println("devloc= " + volume.getDevLocation());
		Iterator<String> iterMP = volume.getMountPoints().iterator();
		Iterator<String> iterDev = volume.getDevices().iterator();
		// Mount points and devices are paired by position, and only the mount-point iterator
		// decides when the loop ends.
		while(iterMP.hasNext())
		{
			System.out.println("mountpoint= " + iterMP.next());
			System.out.println("device=" + iterDev.next());
		}
		
		return volume;	
	}
}
