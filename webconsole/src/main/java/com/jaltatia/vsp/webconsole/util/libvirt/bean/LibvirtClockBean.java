package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Clock Bean Object: the offset attribute of the clock element.
 */
public class LibvirtClockBean {

    private String offset;

    public void setOffset(String offset) {
        this.offset = offset;
    }

    /**
     * Prints Libvirt Clock Bean object; blank values print as empty brackets.
     */
    @Override
    public String toString() {
        StringBuffer toStrBuf = new StringBuffer("LibvirtClockBean: [");
        toStrBuf.append("offset: [" + (StringUtils.isBlank(offset) ? "" : offset) + "]");
        toStrBuf.append("]");

        return toStrBuf.toString();
    }
}
