package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Interface Target Bean Object: the dev attribute of an interface target element.
 */
public class LibvirtInterfaceTargetBean {

    private String dev;

    public void setDev(String dev) {
        this.dev = dev;
    }

    /**
     * Prints Libvirt Interface Target Bean object; blank values print as empty brackets.
     */
    @Override
    public String toString() {
        StringBuffer toStrBuf = new StringBuffer("LibvirtInterfaceTargetBean: [");
        toStrBuf.append("dev: [" + (StringUtils.isBlank(dev) ? "" : dev) + "]");
        toStrBuf.append("]");

        return toStrBuf.toString();
    }
}
