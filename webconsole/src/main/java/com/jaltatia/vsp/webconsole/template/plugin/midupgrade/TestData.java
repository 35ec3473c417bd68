/*
 * Holds fixed strings laid out like lvscan and fdisk -l output, returned through static getters.
 * It also has two methods that print an lvchange or kpartx command line and report success without
 * running it.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

public class TestData {
	/**
	 * The same path that gettVolToMount returns.
	 */
	public static final String LVMToMount = "/dev/VolumeGroup00/lv_mss";
	private final static String initialScan =
"\n" +
		"ACTIVE            '/dev/VolGroup00/lv_tmpl_env' [512.00 MB] inherit\n" + 
		"ACTIVE            '/dev/VolGroup00/dom0swap' [512.00 MB] inherit\n" + 
		"ACTIVE            '/dev/VolGroup00/udom' [10.00 GB] inherit\n" + 
		"ACTIVE            '/dev/VolGroup00/udomdata' [20.00 GB] inherit\n" + 
		"ACTIVE            '/dev/VolGroup00/udomswap' [1.00 GB] inherit\n" + 
		"ACTIVE            '/dev/VolGroup00/vsp-template' [20.00 GB] inherit\n" + 
		"ACTIVE            '/dev/VolGroup00/lv_mss' [80.00 GB] inherit\n";
	
	/**
	 * Each line is one quoted path. The leading "\n" means a split on newlines yields an empty
	 * first element before the seven paths.
	 */
	private final static String initialScan_formatted =
"\n" +
	"'/dev/VolGroup00/lv_tmpl_env'\n" + 
	"'/dev/VolGroup00/dom0swap'\n" + 
	"'/dev/VolGroup00/udom'\n" + 
	"'/dev/VolGroup00/udomdata'\n" + 
	"'/dev/VolGroup00/udomswap'\n" + 
	"'/dev/VolGroup00/vsp-template'\n" + 
	"'/dev/VolGroup00/lv_mss'\n";
	
	/**
	 * Prints the command text and always returns true; nothing is executed.
	 */
	public static boolean lvchange (String volume)
	{
		System.out.println("lvchange -a y"+volume);
		return true;
	}
	
	/**
	 * Prints the kpartx command text and always returns true; nothing is executed.
	 */
	public static boolean kpartxa (String volume)
	{
		System.out.println("kpartx -a"+volume);
		return true;
	}
	
	private final static String lvscanall = "\n" +
	"inactive          '/dev/VolGroupVSPSmall/root' [4.12 GB] inherit\n" + 
	"inactive          '/dev/VolGroupVSPSmall/backup' [4.91 GB] inherit\n" + 
	"inactive          '/dev/VolGroupVSPSmall/database' [4.12 GB] inherit\n" + 
	"inactive          '/dev/VolGroupVSPSmall/media1' [55.69 GB] inherit\n" + 
	"inactive          '/dev/VolGroupVSPSmall/software' [1.00 GB] inherit\n" + 
	"inactive          '/dev/VolGroupVSPSmall/var' [3.91 GB] inherit\n" + 
	"inactive          '/dev/VolGroupVSPSmall/swap' [2.03 GB] inherit\n" + 
	"ACTIVE            '/dev/VolGroup00/lv_tmpl_env' [512.00 MB] inherit\n" + 
	"ACTIVE            '/dev/VolGroup00/dom0swap' [512.00 MB] inherit\n" + 
	"ACTIVE            '/dev/VolGroup00/udom' [10.00 GB] inherit\n" + 
	"ACTIVE            '/dev/VolGroup00/udomdata' [20.00 GB] inherit\n" + 
	"ACTIVE            '/dev/VolGroup00/udomswap' [1.00 GB] inherit\n" + 
	"ACTIVE            '/dev/VolGroup00/vsp-template' [20.00 GB] inherit\n" + 
	"ACTIVE            '/dev/VolGroup00/lv_mss' [80.00 GB] inherit\n";
	
	/**
	 * Only the seven inactive volumes of lvscanall, unquoted and one per line, again after a
	 * leading empty line.
	 */
	private final static String lvscanInactive_formatted = //for lvscan inactive
	"\n" +
	"/dev/VolGroupVSPSmall/root\n" + 
	"/dev/VolGroupVSPSmall/backup\n" + 
	"/dev/VolGroupVSPSmall/database\n" + 
	"/dev/VolGroupVSPSmall/media1\n" + 
	"/dev/VolGroupVSPSmall/software\n" + 
	"/dev/VolGroupVSPSmall/var\n" + 
	"/dev/VolGroupVSPSmall/swap\n";
	
	/**
	 * Returns the full scan, with inactive and ACTIVE lines together.
	 */
	public static String lvscanall ()
	{
		return lvscanall;
	}
	
	public static String lvscaninactive ()
	{
		return lvscanInactive_formatted;
	}


	
	/**
	 * Returns the quoted, formatted list, not the raw initialScan text.
	 */
	public static String lvscan () { return initialScan_formatted; }

	private final static String fdiskList = "\n" +
	"Disk /dev/VolGroup00/lv_mss: 85.8 GB, 85899345920 bytes\n" + 
	"255 heads, 63 sectors/track, 10443 cylinders\n" + 
	"Units = cylinders of 16065 * 512 = 8225280 bytes\n" + 
	"Device Boot      Start         End      Blocks   Id  System\n" + 
	"/dev/VolGroup00/lv_mss1   *           1          13      104391   83  Linux\n" + 
	"/dev/VolGroup00/lv_mss2              14       10198    81811012+  8e  Linux LVM\n";
	
	/**
	 * A single row: the device path followed by the rest of its fdisk columns, ending in the
	 * "Linux LVM" label.
	 */
	private final static String fdiskList_formatted = "/dev/VolGroup00/lv_mss2 " +
	"             14       10198    81811012+  8e  Linux LVM\n";


	
	

	/**
	 * Returns that same row whatever volume is passed.
	 */
	public static String fdiskList (String volume)
	{
		return fdiskList_formatted;
	}

	public static String gettVolToMount ()
	{
		return "/dev/VolumeGroup00/lv_mss";
	}
}
