package com.jaltatia.vsp.virtapi.firstshot;

/**
 * defines units to be used for Virtual Memory or (LFS)
 */
public class AllocationUnits {
	/**
	 * These are plain strings rather than an enum, so units must be compared with equals and exact
	 * case.
	 */
	public static final String GIGABYTES = "GigaBytes"; 
	public static final String MEGABYTES = "MegaBytes";
	public static final String KILOBYTES = "KiloBytes";

}
