package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Interface Model Bean Object: the type attribute of an interface model element.
 */
public class LibvirtInterfaceModelBean {

    private String type;

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Prints Libvirt Interface Model Bean object; blank values print as empty brackets.
     */
    @Override
    public String toString() {
        StringBuffer toStrBuf = new StringBuffer("LibvirtInterfaceModelBean: [");
        toStrBuf.append("type: [" + (StringUtils.isBlank(type) ? "" : type) + "]");
        toStrBuf.append("]");

        return toStrBuf.toString();
    }
}
