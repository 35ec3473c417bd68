package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Interface Script Bean Object: the path attribute of an interface script element.
 */
public class LibvirtInterfaceScriptBean {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Prints Libvirt Interface Script Bean object; blank values print as empty brackets.
     */
    @Override
    public String toString() {
        StringBuffer toStrBuf = new StringBuffer("LibvirtInterfaceScriptBean: [");
        toStrBuf.append("path: [" + (StringUtils.isBlank(path) ? "" : path) + "]");
        toStrBuf.append("]");

        return toStrBuf.toString();
    }
}
