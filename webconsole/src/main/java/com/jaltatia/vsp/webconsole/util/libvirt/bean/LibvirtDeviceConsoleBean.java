/*
 * Holds a console device's two string attributes and its optional target and source sub-beans, all
 * set and read through plain accessors. toString renders the whole tree as bracketed text and
 * calls each present sub-bean's own toString.
 */
package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Console Bean Object
 * 
 */

	public class LibvirtDeviceConsoleBean {
	
		private String typeAttr;
		private String ttyAttr;
	
		private LibvirtConsoleTargetBean targetBean;
		private LibvirtConsoleSourceBean sourceBean;
	
		public String getTypeAttr() {
			return typeAttr;
		}
	
		public void setTypeAttr(String typeAttr) {
			this.typeAttr = typeAttr;
		}
	
		public String getTtyAttr() {
			return ttyAttr;
		}
	
		public void setTtyAttr(String ttyAttr) {
			this.ttyAttr = ttyAttr;
		}
	
		public LibvirtConsoleTargetBean getTargetBean() {
			return targetBean;
		}
	
		public void setTargetBean(LibvirtConsoleTargetBean targetBean) {
			this.targetBean = targetBean;
		}
	
		public LibvirtConsoleSourceBean getSourceBean() {
			return sourceBean;
		}
	
		public void setSourceBean(LibvirtConsoleSourceBean sourceBean) {
			this.sourceBean = sourceBean;
		}


		/**
		 * Prints Libvirt DeviceConsole Bean object.
		 */
		@Override
		public String toString() {
			// Blank attributes print as empty brackets, and absent sub-beans print as a fixed
			// empty placeholder, so null fields at this level never appear as the text null. For
			// example, a ttyAttr of "  " prints as ttyAttr: [].
			StringBuffer toStrBuf = new StringBuffer("LibvirtDeviceConsoleBean: [");
			toStrBuf.append("typeAttr: [" + (StringUtils.isBlank(typeAttr) ? "" : typeAttr) + "]");
			toStrBuf.append("ttyAttr: [" + (StringUtils.isBlank(ttyAttr) ? "" : ttyAttr) + "]");
			toStrBuf.append(", " + (targetBean != null ? targetBean.toString() : "LibvirtConsoleTargetBean: []"));
			toStrBuf.append(", " + (sourceBean != null ? sourceBean.toString() : "LibvirtConsoleSourceBean: []"));
			toStrBuf.append("]");
					
			return toStrBuf.toString();
		}
}
