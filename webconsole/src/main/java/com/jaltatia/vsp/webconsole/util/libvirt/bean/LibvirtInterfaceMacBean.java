package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Interface Mac Bean Object: the address attribute of an interface mac element.
 */
public class LibvirtInterfaceMacBean {

    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Prints Libvirt Interface Mac Bean object; blank values print as empty brackets.
     */
    @Override
    public String toString() {
        StringBuffer toStrBuf = new StringBuffer("LibvirtInterfaceMacBean: [");
        toStrBuf.append("address: [" + (StringUtils.isBlank(address) ? "" : address) + "]");
        toStrBuf.append("]");

        return toStrBuf.toString();
    }
}
