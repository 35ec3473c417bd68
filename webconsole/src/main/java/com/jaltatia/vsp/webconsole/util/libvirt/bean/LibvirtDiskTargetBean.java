package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Disk Target Bean Object: the dev and bus attributes of a disk target element.
 */
public class LibvirtDiskTargetBean {

    private String dev;
    private String bus;

    public String getDev() {
        return dev;
    }

    public void setDev(String dev) {
        this.dev = dev;
    }

    public void setBus(String bus) {
        this.bus = bus;
    }

    /**
     * Prints Libvirt Disk Target Bean object; blank values print as empty brackets.
     */
    @Override
    public String toString() {
        StringBuffer toStrBuf = new StringBuffer("LibvirtDiskTargetBean: [");
        toStrBuf.append("dev: [" + (StringUtils.isBlank(dev) ? "" : dev) + "]");
        toStrBuf.append(", bus: [" + (StringUtils.isBlank(bus) ? "" : bus) + "]");
        toStrBuf.append("]");

        return toStrBuf.toString();
    }
}
