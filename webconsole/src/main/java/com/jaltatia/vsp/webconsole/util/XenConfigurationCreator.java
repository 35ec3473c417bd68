/*
 * Builds the text of a Xen domain configuration from string values set through its setters.
 * Callers set the fields first, then call create(), which reads each one through its getter and
 * joins them into newline-separated "key = value" lines. The vfb, disk and vif values come from
 * getVfb(), getDisk() and getVif(), which add fixed device and bridge settings around the stored
 * logical volume id and MAC addresses. Only the pci and cpus lines are optional; every other line
 * is always written.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import org.apache.commons.lang.StringUtils;

public class XenConfigurationCreator  {
	private static Logger logger = LoggerHelper.getLogger(XenConfigurationCreator.class);

	private String vaId;
	private String lvId;
	private String UUId;
	private String maxmem;
	private String memory;
	private String bootloader;

	private String vcpus;
	private String cpus;
	
	private String onPoweroff;
	private String onReboot;
	private String onCrash;
	private String macAddress; 
	private String pci;
	private String macAddressForVifNop;
	private String macAddressForBridgeAvPrivate;
	private String spVersion;
			

	public XenConfigurationCreator(String spVersion)
	{
		this.spVersion = spVersion;
	}

	@SuppressWarnings("unchecked")
	public String create() {
		
		logger.info("Creating Xen Configuration");
		
		
		String config = null;
		String pciAttr = "";
		// The pci line is added only when the value is non-null, is not the literal text "null"
		// and is not blank after trimming; for a pci of "  " pciAttr stays empty and no pci line
		// is written.
		if (getPci() != null && (!"null".equals(getPci())) && (!"".equals(getPci().trim()))) {
			pciAttr = "pci = [\""+ getPci() + "\"]" + "\n"; 
		}
		
		String cpusAttr = "";
		// Same three checks as for pci, so a cpus value of "null" leaves out the whole cpus line.
		if ((getCpus() != null) && (!"null".equals(getCpus())) && (!"".equals(getCpus().trim()))) {
			cpusAttr = "cpus = \"" + getCpus() + "\"\n"; 	
		}
		
		
		// Fields never set still print, because concatenating a null String gives "null", e.g.
		// name = "null". Memory, maxmem and vcpus are written unquoted, while name, uuid,
		// bootloader and the on_* actions are quoted.
		config = "name = \"" + getVaId() + "\"" + "\n" 
				+ "uuid = \"" + getUUId() + "\"" + "\n"
				+ "maxmem = "	+ getMaxmem() + "\n" 
				+ "memory = "	+ getMemory() + "\n" 
				+ "vcpus = "	+ getVcpus() + "\n" 
				+ cpusAttr
				+ "bootloader = \"" + getBootloader() + "\"" + "\n"
				+ "on_poweroff = \"" +  getOnPoweroff() + "\"" + "\n"
				+ "on_reboot = \"" +  getOnReboot() + "\"" + "\n"
				+ "on_crash = \"" +  getOnCrash() + "\"" + "\n"
				+ "vfb = " 		+ getVfb() + ""	+ "\n" 
				+ "disk = " + getDisk() + ""	+ "\n"
				+ "vif = " + getVif() + ""	+ "\n"
				+ pciAttr
				+ "\n";				
	
		logger.info("Newly created xen config is:\n[" + config + "]");
		return config;
	}

	@SuppressWarnings("unchecked")
	public String getVif()
	{
		
		String bridge = "avpublic";
		logger.info("Setting bridge to: "+bridge);
		// The first entry always uses the avpublic bridge. Each ternary adds its entry only when
		// that MAC is not blank per StringUtils.isBlank, and the second ternary closes the list in
		// both branches. With only macAddress "m" set the result is [ "mac=m,bridge=avpublic" ].
		return "[ \"mac=" + getMacAddress() + ",bridge=" + bridge + "\""
			+ ( StringUtils.isBlank(getMacAddressForVifNop()) ? "" : 
				", \"script=vif-nop, mac=" + getMacAddressForVifNop() + "\""	)
			+ ( StringUtils.isBlank(getMacAddressForBridgeAvPrivate()) ? " ]" : 
				", \"mac=" + getMacAddressForBridgeAvPrivate() + ",bridge=avprivate\" ]" );		
	}

	@SuppressWarnings("unchecked")
	public String getDisk()
	{
		// The logical volume id becomes xvda; the other three volumes are fixed and always listed.
		return "[ \"phy:/dev/VolGroup00/" + getLvId() + ",xvda,w\", " +
						 "\"phy:/dev/VolGroup00/udomswap,xvdb,w\", " +
						 "\"phy:/dev/VolGroup00/vsp-template,xvdd,w\", " +
						 "\"phy:/dev/VolGroup00/udomdata,xvdg,w\"]";
	}

	@SuppressWarnings("unchecked")
	public String getVfb()
	{

		return "[  ]";
	}

	public String getVaId() {
		return vaId;
	}

	public void setVaId(String vaId) {
		this.vaId = vaId;
	}

	public String getLvId() {
		return lvId;
	}

	public void setLvId(String lvId) {
		this.lvId = lvId;
	}

	public String getUUId() {
		return UUId;
	}

	public void setUUId(String id) {
		UUId = id;
	}

	public String getMaxmem() {
		return maxmem;
	}

	public void setMaxmem(String maxmem) {
		this.maxmem = maxmem;
	}

	public String getMemory() {
		return memory;
	}

	public void setMemory(String memory) {
		this.memory = memory;
	}

	public String getBootloader() {
		return bootloader;
	}

	public void setBootloader(String bootloader) {
		this.bootloader = bootloader;
	}

	public String getVcpus() {
		return vcpus;
	}

	public void setVcpus(String vcpus) {
		this.vcpus = vcpus;
	}

	public String getCpus() {
		return cpus;
	}

	public void setCpus(String cpus) {
		this.cpus = cpus;
	}

	public String getOnPoweroff() {
		return onPoweroff;
	}

	public void setOnPoweroff(String onPoweroff) {
		this.onPoweroff = onPoweroff;
	}

	public String getOnReboot() {
		return onReboot;
	}

	public void setOnReboot(String onReboot) {
		this.onReboot = onReboot;
	}

	public String getOnCrash() {
		return onCrash;
	}

	public void setOnCrash(String onCrash) {
		this.onCrash = onCrash;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getPci() {
		return pci;
	}

	public void setPci(String pci) {
		this.pci = pci;
	}

	public String getMacAddressForVifNop() {
		return macAddressForVifNop;
	}

	public void setMacAddressForVifNop(String macAddressForVifNop) {
		this.macAddressForVifNop = macAddressForVifNop;
	}

	public String getMacAddressForBridgeAvPrivate() {
		return macAddressForBridgeAvPrivate;
	}

	public void setMacAddressForBridgeAvPrivate(String macAddressForBridgeAvPrivate) {
		this.macAddressForBridgeAvPrivate = macAddressForBridgeAvPrivate;
	}

}
