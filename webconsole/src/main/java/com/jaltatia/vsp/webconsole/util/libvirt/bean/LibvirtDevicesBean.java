package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Device Bean Object
 * 
 */

public class LibvirtDevicesBean {

	private String emulator;

	/**
	 * Both lists start null and are created by the first add of a non-null element. The setters
	 * store the caller's list reference as is.
	 */
	private List<LibvirtDeviceDiskBean> diskBeanList;
	private List<LibvirtDeviceInterfaceBean> interfaceBeanList;
	
	private LibvirtDeviceConsoleBean consoleBean;
	
	public String getEmulator() {
		return emulator;
	}

	public void setEmulator(String emulator) {
		this.emulator = emulator;
	}

	public List<LibvirtDeviceDiskBean> getDiskBeanList() {
		return diskBeanList;
	}

	public void setDiskBeanList(List<LibvirtDeviceDiskBean> diskBeanList) {
		this.diskBeanList = diskBeanList;
	}

	public List<LibvirtDeviceInterfaceBean> getInterfaceBeanList() {
		return interfaceBeanList;
	}

	public void setInterfaceBeanList(
			List<LibvirtDeviceInterfaceBean> interfaceBeanList) {
		this.interfaceBeanList = interfaceBeanList;
	}

	public LibvirtDeviceConsoleBean getConsoleBean() {
		return consoleBean;
	}

	public void setConsoleBean(LibvirtDeviceConsoleBean consoleBean) {
		this.consoleBean = consoleBean;
	}

	/**
	 * Basic method to add LibvirtDeviceDiskBean object to the list
	 * @param db : LibvirtDeviceDiskBean object
	 */
	public void addLibvirtDiskBean(LibvirtDeviceDiskBean db) {
 		// The list is created only for a non-null element; once it exists, a null element is added
 		// as is and later prints as a placeholder.
 		if (db != null && diskBeanList == null) {
			diskBeanList = new ArrayList<LibvirtDeviceDiskBean>();
		}
		if (diskBeanList != null) {
			diskBeanList.add(db);
		}
	}

	/**
	 * Basic method to add LibvirtDeviceInterfaceBean object to the list
	 * @param ib : LibvirtDeviceInterfaceBean object
	 */
	public void addLibvirtInterfaceBean(LibvirtDeviceInterfaceBean ib) {
 		if (ib != null && interfaceBeanList == null) {
			interfaceBeanList = new ArrayList<LibvirtDeviceInterfaceBean>();
		}
		if (interfaceBeanList != null) {
			interfaceBeanList.add(ib);
		}
	}

	/**
	 * Finds and returns first LibvirtDeviceInterfaceBean object
	 * that holds specific source bridge value in a list.
	 * 
	 * @param type : interface type
	 * @param sourceBridge : source bridge value
	 * @return LibvirtDeviceInterfaceBean object : first object matching the source bridge
	 */
	public LibvirtDeviceInterfaceBean getInterfaceBeanContainingSourceBridge(String type, String sourceBridge) {
		LibvirtDeviceInterfaceBean resultInterfaceBean = null;
		
		// A null type or sourceBridge returns null without scanning.
		if (type != null && sourceBridge != null && interfaceBeanList != null) {
			for (LibvirtDeviceInterfaceBean interfaceBean : interfaceBeanList) {
				// The type match is exact and case-sensitive, but the bridge match is a substring
				// test. So "br" matches a bridge named "br0", and the first such interface in list
				// order wins.
				if (type.equals(interfaceBean.getType())) {
					LibvirtInterfaceSourceBean sourceBean = interfaceBean.getSourceBean();
					if (sourceBean != null && StringUtils.isBlank(sourceBean.getBridge()) == false && sourceBean.getBridge().contains(sourceBridge)) {
						resultInterfaceBean = interfaceBean;
						break;
					}
				}
			}
		}
		return resultInterfaceBean;
	}

	/**
	 * Finds and returns first LibvirtDeviceInterfaceBean object
	 * that holds specific script path value in a list.
	 * 
	 * @param type : interface type
	 * @param scriptPath : script path value
	 * @return LibvirtDeviceInterfaceBean object : first object matching the script path
	 */
	public LibvirtDeviceInterfaceBean getInterfaceBeanContainingScriptPath(String type, String scriptPath) {
		LibvirtDeviceInterfaceBean resultInterfaceBean = null;
		
		// A null type or scriptPath returns null without scanning.
		if (type != null && scriptPath != null && interfaceBeanList != null) {
			for (LibvirtDeviceInterfaceBean interfaceBean : interfaceBeanList) {
				if (type.equals(interfaceBean.getType())) {
					LibvirtInterfaceScriptBean scriptBean = interfaceBean.getScriptBean();
					// Substring test: "ifup" matches the path "/etc/ifup-br", and the first
					// interface of the given type whose path contains scriptPath wins.
					if (scriptBean != null && StringUtils.isBlank(scriptBean.getPath()) == false && scriptBean.getPath().contains(scriptPath)) {
						resultInterfaceBean = interfaceBean;
						break;
					}
				}
			}
		}
		return resultInterfaceBean;
	}

	/**
	 * Finds and returns first LibvirtDeviceDiskBean object
	 * that holds specific target dev value in a list.
	 * 
	 * @param targetDev : target dev value
	 * @return LibvirtDeviceDiskBean object : first object matching the target dev
	 */
	public LibvirtDeviceDiskBean getDiskWithTargetDev(String targetDev) {
		LibvirtDeviceDiskBean resultDiskBean = null;

		// A null or blank targetDev returns null without scanning.
		if (StringUtils.isNotBlank(targetDev) && diskBeanList != null) {
			for (LibvirtDeviceDiskBean diskBean : diskBeanList) {
				LibvirtDiskTargetBean targetBean = (diskBean != null ? diskBean.getDiskTargetBean() : null);
				// Unlike the interface lookups, this is an exact, case-sensitive match, so "vda"
				// does not match "vdaa".
				if (targetBean != null && StringUtils.isNotBlank(targetBean.getDev()) && targetBean.getDev().equals(targetDev)) {
					resultDiskBean = diskBean;
					break;
				}
			}
		}
		
		return resultDiskBean;
	}
	
	/**
	 * Prints LibvirtDevices Bean object.
	 */
	@Override
	public String toString() {
		StringBuffer toStrBuf = new StringBuffer("LibvirtDevicesBean: [");
		toStrBuf.append("emulator: [" + (StringUtils.isBlank(emulator) ? "" : emulator) + "]");
		
		// A null list prints one placeholder, while an empty list prints nothing for that list.
		if (diskBeanList != null) {
			for (LibvirtDeviceDiskBean diskBean : diskBeanList) {
				toStrBuf.append(", " + (diskBean != null ? diskBean.toString() : "LibvirtDeviceDiskBean: []"));
			}
		} else {
			toStrBuf.append("LibvirtDeviceDiskBean: []");
		}
		
		if (interfaceBeanList != null) {
			for (LibvirtDeviceInterfaceBean interfaceBean : interfaceBeanList) {
				toStrBuf.append(", " + (interfaceBean != null ? interfaceBean.toString() : "LibvirtDeviceInterfaceBean: []"));
			}
		} else {
			toStrBuf.append("LibvirtDeviceInterfaceBean: []");
		}
		
		toStrBuf.append(", " + (consoleBean != null ? consoleBean.toString() : "LibvirtDeviceConsoleBean: []"));
		toStrBuf.append("]");
		
		return toStrBuf.toString();
	}
}
