package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Console Target Bean Object: the port attribute of a console target element.
 */
public class LibvirtConsoleTargetBean {

    private String port;

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Prints Libvirt Console Target Bean object; blank values print as empty brackets.
     */
    @Override
    public String toString() {
        StringBuffer toStrBuf = new StringBuffer("LibvirtConsoleTargetBean: [");
        toStrBuf.append("port: [" + (StringUtils.isBlank(port) ? "" : port) + "]");
        toStrBuf.append("]");

        return toStrBuf.toString();
    }
}
