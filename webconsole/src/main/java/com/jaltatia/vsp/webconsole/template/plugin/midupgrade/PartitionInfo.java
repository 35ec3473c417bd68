/*
 * Holds a partition's name and a type mapped from a text label.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

public class PartitionInfo {
	private String partitionName;
	
	private partitionTypeEnum type;

	public static enum partitionTypeEnum {
		LINUX, EXTENDED, OTHER, LVM
	}
	
	public String getPartitionName() {
		return partitionName;
	}
	public void setPartitionName(String partitionName) {
		this.partitionName = partitionName;
	}
	public void setPartitionType(String string)
	{
		// Defaults to OTHER. Matching ignores case, so "LINUX" gives LINUX and "linux lvm" gives
		// LVM. A null argument throws NullPointerException, and the type stays null until this is
		// first called.
		type = partitionTypeEnum.OTHER;
		if (string.equalsIgnoreCase("linux"))
			type = partitionTypeEnum.LINUX;
		if (string.equalsIgnoreCase("extended"))
			type = partitionTypeEnum.EXTENDED;
		if (string.equalsIgnoreCase("Linux LVM"))
			type = partitionTypeEnum.LVM;
	}
	
	public partitionTypeEnum getPartitionType()
	{
		return type;
	}
	
}
