/*
 * A Mountable that takes its device location, type and list handling from GenericMountable, and
 * adds getMountable.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import java.util.List;

public class PartitionMountable extends GenericMountable implements
		Mountable {

	public PartitionMountable(String devLocation, String type) {
		super(devLocation, type);
	}

	public List<Mountable> getMountable() {
		return null;
	}

}
