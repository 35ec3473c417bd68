/*
 * Describes one disk device for a domain and renders it as a libvirt-style disk XML element. The
 * constructor sets all five values; getDiskXMLDescription checks them, logs and returns null when
 * a required one is missing, and otherwise builds the element with every text value escaped for a
 * single-quoted attribute.
 */
package com.jaltatia.vsp.webconsole.util.device;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

public class DiskDeviceData {
	private static Logger logger = LoggerHelper.getLogger(DiskDeviceData.class);
	
	public enum DiskType {file, block};
	public enum DeviceType {floppy, disk, cdrom};
	
	/**
	 * Package-private with no accessors, so only code in this package can change them after
	 * construction.
	 */
	DiskType diskType;
	DeviceType deviceType;
	
	private String sourceDev;
	private String targetDev;
	private String driverName;
	
	public DiskDeviceData(DiskType diskType, DeviceType deviceType, String sourceDev, String targetDev,
			String driverName) {
		super();
		this.diskType = diskType;
		this.deviceType = deviceType;
		this.sourceDev = sourceDev;
		this.targetDev = targetDev;
		this.driverName = driverName;
	}
	
	public String getDiskXMLDescription() {
		String xml = null;
		
		// The three strings are blank-checked in this order, and the first blank one decides the
		// logged message.
		if ((sourceDev == null) || (sourceDev.trim().equals(""))) {
			logger.info("Source device cannot be empty.");
			return null;
		}
		
		if ((targetDev == null) || (targetDev.trim().equals(""))) {
			logger.info("Target device cannot be empty");
			return null;
		}
		
		if ((driverName == null) || (driverName.trim().equals(""))) {
			logger.info("Device driver name cannot be empty.");
			return null;
		}
		
		if (diskType == null) {
			logger.info("Disk type cannot be empty");
			return null;
		}
		
		// Writing the default back into the field means later calls also render device='disk'.
		if (deviceType == null) {
			deviceType = DeviceType.disk;
		}
		
		// Block disks put the source in a dev attribute, file disks in a file attribute; data0 in
		// main yields <disk type='block' device='disk'><driver name='phy'/><source
		// dev='/dev/VolGroup00/new_udom'/><target dev='xvdf'/></disk>.
		if (diskType == DiskType.block) {
			xml = "<disk type='block' " + "device='" + deviceType.toString() + "'>" 
					+ "<driver name='" + escapeXml(driverName) + "'/>" 
			        + "<source dev='" + escapeXml(sourceDev) + "'/>"
			        + "<target dev='" + escapeXml(targetDev) + "'/>" + 
					"</disk>";
		} else if (diskType == DiskType.file) {
			xml = "<disk type='file' " + "device='" + deviceType.toString() + "'>" 
					+ "<driver name='" + escapeXml(driverName) + "'/>" 
			        + "<source file='" + escapeXml(sourceDev) + "'/>"
			        + "<target dev='" + escapeXml(targetDev) + "'/>" + 
					"</disk>";
		}
		logger.info("Device Xml description: "+xml);
		return xml;
	}

	// escapes characters that would break out of a quoted XML attribute value
	private static String escapeXml(String value) {
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped a second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	public String getSourceDev() {
		return sourceDev;
	}

	public void setSourceDev(String sourceDev) {
		this.sourceDev = sourceDev;
	}

	public String getTargetDev() {
		return targetDev;
	}

	public void setTargetDev(String targetDev) {
		this.targetDev = targetDev;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	
	public static void main(String[] args) {
		DiskDeviceData data0 = new DiskDeviceData(DiskType.block, DeviceType.disk, 
				"/dev/VolGroup00/new_udom", "xvdf", "phy");
		logger.info(data0.getDiskXMLDescription());
		
		DiskDeviceData data1 = new DiskDeviceData(DiskType.file, DeviceType.disk, 
				"/dev/VolGroup00/new_udom", "xvdf", "phy");
		logger.info(data1.getDiskXMLDescription());
	}	
}
