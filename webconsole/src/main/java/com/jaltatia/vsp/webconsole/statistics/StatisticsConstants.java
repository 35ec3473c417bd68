/*
 * Holds the string constants of the statistics code: metric keys, display labels, unit names and
 * alarm threshold names. Each *_LABEL field is filled once, while the class initializes, by asking
 * ResourceBundleHelper for a resource key in the JVM default locale, so a later change of default
 * locale does not change any label. The threshold names are the values that
 * SuppressedAlarmCheckerImpl maps alarm codes to. The class holds nothing but these static fields.
 */
package com.jaltatia.vsp.webconsole.statistics;

import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;

/**
 * 
 * This class stores static string constants
 * used for performance collection.
 *
 */
public class StatisticsConstants {

	/**
	 * These plain literals are compile-time constants, so classes that use them get the value
	 * copied in when they are compiled; the *_LABEL fields are not constants of that kind and are
	 * read from this class at run time.
	 */
	public static final String UDOM = "udom";
	public static final String DOMAIN_0 = "Domain-0";
	public static final String CDOM = "cdom";
	
	/**
	 * Volume group name, plus the keys for its size and free space, each of which has its own
	 * label.
	 */
	public static final String VOL_GROUP_0 = "VolGroup00";
	public static final String VOL_GROUP_0_SIZE = "VolGroup00Size";
	/**
	 * Looked up through the helper's singleton while this class initializes; an exception here
	 * makes initialization fail, and every later read of a field in this class that is not inlined
	 * then fails too.
	 */
	public static final String VOL_GROUP_0_SIZE_LABEL = ResourceBundleHelper
			.getInstance().getResourceValue("stats_volgroup00_size_label", "VolGroup00 Size", java.util.Locale.getDefault());
	
	public static final String VOL_GROUP_0_FREE = "VolGroup00Free";
	public static final String VOL_GROUP_0_FREE_LABEL = ResourceBundleHelper
            .getInstance().getResourceValue("stats_volgroup00_free_label", "VolGroup00 Free", java.util.Locale.getDefault());

	/**
	 * Heap and permgen keys; the Spirit agent block below carries the same figures under
	 * spirit-prefixed keys.
	 */
	public static final String USED_MEM_BYTES          = "usedMemBytes";
	public static final String USED_MEM_BYTES_LABEL = ResourceBundleHelper
			.getInstance().getResourceValue("stats_used_mem_bytes_label", "Used Heap", java.util.Locale.getDefault());

	public static final String AVAIL_MEM_BYTES         = "availMemBytes";
	public static final String AVAILABLE_MEM_BYTES_LABEL = ResourceBundleHelper
			.getInstance().getResourceValue("stats_available_mem_bytes_label", "Available Heap", java.util.Locale.getDefault());

    public static final String PERM_GEN_USED_BYTES = "permGenUsedBytes";
    public static final String PERM_GEN_USED_BYTES_LABEL =
    		ResourceBundleHelper.getInstance().getResourceValue("stats_perm_gen_used_bytes_label", "Used Permgen", java.util.Locale.getDefault());
    public static final String PERM_GEN_AVAIL_BYTES = "permGenAvailBytes";
    public static final String PERM_GEN_AVAIL_BYTES_LABEL =
            ResourceBundleHelper.getInstance().getResourceValue("stats_perm_gen_avail_bytes_label", "Available Permgen", java.util.Locale.getDefault());
    
    //Spirit agent JVM metrics
    public static final String  SPIRIT_USED_MEM_BYTES     = "spiritUsedMemBytes";
    /**
     * Uses the same resource keys and default texts as the heap and permgen labels above, so both
     * sets show identical text and only the metric keys such as spiritUsedMemBytes tell them
     * apart.
     */
    public static final String  SPIRIT_USED_MEM_BYTES_LABEL = ResourceBundleHelper
            .getInstance().getResourceValue("stats_used_mem_bytes_label", "Used Heap", java.util.Locale.getDefault());

    public static final String  SPIRIT_AVAIL_MEM_BYTES       = "spiritAvailMemBytes";
    public static final String  SPIRIT_AVAILABLE_MEM_BYTES_LABEL = ResourceBundleHelper
            .getInstance().getResourceValue("stats_available_mem_bytes_label", "Available Heap", java.util.Locale.getDefault());

    public static final String  SPIRIT_PERM_GEN_USED_BYTES     = "spiritPermGenUsed";
    public static final String  SPIRIT_PERM_GEN_USED_BYTES_LABEL =
            ResourceBundleHelper.getInstance().getResourceValue("stats_perm_gen_used_bytes_label", "Used Permgen", java.util.Locale.getDefault());

    public static final String  SPIRIT_PERM_GEN_AVAIL_BYTES       = "spiritPermGenAvail";
    public static final String  SPIRIT_PERM_GEN_AVAIL_BYTES_LABEL =
            ResourceBundleHelper.getInstance().getResourceValue("stats_perm_gen_avail_bytes_label", "Available Permgen", java.util.Locale.getDefault());
    
	/**
	 * File descriptor and virtual memory keys have no label field here, unlike most of the metric
	 * keys in this class.
	 */
	public static final String FILE_DESCRIPTORS        = "fileDescriptors";
	public static final String VIRTUAL_MEMORY        = "virtualMemory";


	public static final String PERCENT_CPU      = "percentCpu";
	public static final String PERCENT_CPU_LABEL = ResourceBundleHelper
			.getInstance().getResourceValue("stats_percent_cpu_label", "CPU", java.util.Locale.getDefault());

	public static final String MEM_COMMITTED_AS = "memCommittedAs";
	public static final String MEM_COMMITTED_AS_LABEL = ResourceBundleHelper
			.getInstance().getResourceValue("stats_mem_committed_as_label", "MEM_COMMITTED_AS", java.util.Locale.getDefault());

	public static final String MEM_SLAB         = "memSlab";
	public static final String MEM_SLAB_LABEL = ResourceBundleHelper
			.getInstance().getResourceValue("stats_mem_slab_label", "MEM_SLAB_AS", java.util.Locale.getDefault());

	public static final String NET_TX           = "netTxBytesPerSec";
	public static final String NET_TX_LABEL = ResourceBundleHelper
			.getInstance().getResourceValue("stats_net_tx_label", "Network Transmission", java.util.Locale.getDefault());

	public static final String NET_RX           = "netRxBytesPerSec";
	public static final String NET_RX_LABEL = ResourceBundleHelper
			.getInstance().getResourceValue("stats_net_rx_label", "Network Received", java.util.Locale.getDefault());

	/**
	 * The device name also starts the block counter keys, but sdaBlksRead and sdaBlksWrtn are
	 * written out in full rather than built from it.
	 */
	public static final String SDA_DEVICE_NAME = "sda";
	public static final String SDA_BLKS_READ = "sdaBlksRead";
	public static final String SDA_BLKS_READ_LABEL = ResourceBundleHelper
			.getInstance().getResourceValue("stats_sda_blks_read_label", "sda Blocks Read", java.util.Locale.getDefault());
	public static final String SDA_BLKS_WRITTEN = "sdaBlksWrtn";
	public static final String SDA_BLKS_WRITTEN_LABEL = ResourceBundleHelper
			.getInstance().getResourceValue("stats_sda_blks_written_label", "sda Blocks Written", java.util.Locale.getDefault());

	// storage utilization
    public static final String LV_ROOT = "dfRoot";
	/**
	 * Every logical volume usage key starts with df, like dfRoot above.
	 */
	public static final String LV_TEMPLATE_ENV = "dfTemplateEnv";
	public static final String LV_TEMPFS = "dfTempFs";
	public static final String LV_VSPTEMPLATE = "dfVspTemplate";
	public static final String LV_VSPDATA = "dfVspData";
	
	public static final String LOAD_AVERAGE = "loadAverage";
	public static final String LOAD_AVERAGE_LABEL = ResourceBundleHelper
			.getInstance().getResourceValue("stats_load_average_label", "Load Average", java.util.Locale.getDefault());

	// the units of measure
	public static final String UNIT_BYTES              = "Bytes";
	public static final String UNIT_NONE               = "";
	public static final String UNIT_PERCENT            = "Percent";
	public static final String UNIT_BYTES_PER_SECOND   = "Bytes/Second";
	public static final String UNIT_BLOCKS_PER_SECOND      = "Blocks/Second";
	public static final String UNIT_MBYTES_PER_SECOND     = "MBytes/Second";
	public static final String UNIT_GBYTES = "GBytes";
	public static final String UNIT_MBYTES = "MBytes";
	public static final String UNIT_KBLOCKS_PER_SECOND = "KBlocks/Second";
	public static final String UNIT_FILES = "Files";
    
    /**
     * Name of the thresholds for alarm raising or resource metrics.
     */
    public static final String AlARM_T_CPU = "alarmTCpu";
    /**
     * No alarm code maps to this name in SuppressedAlarmCheckerImpl; its high-memory alarms map to
     * the committed-AS names at the end of this class instead.
     */
    public static final String AlARM_T_MEM = "alarmTMem";
    public static final String AlARM_T_NET_TX = "alarmTNetTx";
    public static final String AlARM_T_NET_RX = "alarmTNetRx";
    public static final String AlARM_T_LOAD_AVG = "alarmTLoadAvg";
    public static final String AlARM_T_DISK_LV = "alarmTDiskLv";
    public static final String AlARM_T_DISK_VG = "alarmTDiskVg";
    public static final String AlARM_T_DISK_READ = "alarmTDiskRead";
    public static final String AlARM_T_DISK_WRTN = "alarmTDiskWrtn";

    /**
     * Of these four, heap, permgen and open files have alarm codes mapped to them in
     * SuppressedAlarmCheckerImpl; the virtual memory name is not in that map.
     */
    public static final String AlARM_T_WEBCONSOLE_HEAP = "alarmTWebconsoleHeap";
    public static final String AlARM_T_WEBCONSOLE_PERMGEN = "alarmTWebconsolePergen";
    public static final String AlARM_T_WEBCONSOLE_OPEN_FILES="alarmTWebconsoleOpenFiles";
    public static final String AlARM_T_WEBCONSOLE_VIRTUAL_MEMORY="alarmTWebconsoleVirtualMemory";

    /**
     * The Spirit agent heap and permgen thresholds are reached through their own alarm codes,
     * separate from the web console ones.
     */
    public static final String AlARM_T_SPIRIT_AGENT_HEAP = "alarmTSpiritAgentHeap";
    public static final String AlARM_T_SPIRIT_AGENT_PERMGEN = "alarmTSpiritAgentPermgen";
    /**
     * A_HIGH_MEMORY_DOM0 maps to this name, while A_HIGH_MEMORY_CDOM maps to the UDOM name on the
     * next line.
     */
    public static final String ALARM_T_DOM0_COMMITTED_AS = "alarmTDom0CommittedAS";
    public static final String ALARM_T_UDOM_COMMITTED_AS = "alarmTUDomCommittedAS";
}
