/*
 * Holds a format string and a list of secret sub-beans. The list starts null and is either created
 * lazily by addSecret or replaced whole by setSecret. toString prints the format followed by each
 * secret in list order.
 */
package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Disk Encryption Bean Object
 * 
 */

public class LibvirtDiskEncryptionBean {

	private String format;
	private List<LibvirtDiskEncryptionSecretBean> secretBeanList;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public List<LibvirtDiskEncryptionSecretBean> getSecretBeanList() {
		return secretBeanList;
	}

	public void setSecret(List<LibvirtDiskEncryptionSecretBean> secretBeanList) {
		this.secretBeanList = secretBeanList;
	}
	
	/**
	 * The list is created only for a non-null argument, so adding null to a bean without a list
	 * leaves the list null. Once the list exists, null is appended like any other element, and
	 * toString prints it as the secret placeholder.
	 */
	public void addSecret(LibvirtDiskEncryptionSecretBean secretBean) {
		if(secretBean != null && secretBeanList == null)
			secretBeanList = new ArrayList<LibvirtDiskEncryptionSecretBean>();
		
		if (secretBeanList != null)
			secretBeanList.add(secretBean);
	}


	/**
	 * Prints Libvirt Disk Encryption Bean object.
	 */
	@Override
	public String toString() {
		StringBuffer toStrBuf = new StringBuffer("LibvirtDiskEncryptionBean: [");
		
		toStrBuf.append("format: [" + (StringUtils.isBlank(format) ? "" : format) + "]");

		if (secretBeanList != null) {
			for (LibvirtDiskEncryptionSecretBean secretBean : secretBeanList) {
				toStrBuf.append(", " + (secretBean != null ? secretBean.toString() : "LibvirtDiskEncryptionSecretBean: []"));
			}
		} else {
			toStrBuf.append("LibvirtDiskEncryptionSecretBean: []");
		}
		
		toStrBuf.append("]");
				
		return toStrBuf.toString();
	}
}
