/*
 * A Section carrying a disk list, which setDisks replaces as a whole.
 */
package com.jaltatia.vsp.virtapi.firstshot.section;

import com.jaltatia.vsp.virtapi.firstshot.types.Disk;

import java.util.List;

public interface DiskSection extends Section {

	public List<Disk> getDisks();

	public void setDisks(List<Disk> disks);

	
}
