package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Console Source Bean Object: the path attribute of a console source element.
 */
public class LibvirtConsoleSourceBean {

    private String path;

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Prints Libvirt Console Source Bean object; blank values print as empty brackets.
     */
    @Override
    public String toString() {
        StringBuffer toStrBuf = new StringBuffer("LibvirtConsoleSourceBean: [");
        toStrBuf.append("path: [" + (StringUtils.isBlank(path) ? "" : path) + "]");
        toStrBuf.append("]");

        return toStrBuf.toString();
    }
}
