package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Disk Driver Bean Object: the name, type and cache attributes of a disk driver element.
 */
public class LibvirtDiskDriverBean {

    private String name;
    private String type;
    private String cache;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    /**
     * Prints Libvirt Disk Driver Bean object; blank values print as empty brackets.
     */
    @Override
    public String toString() {
        StringBuffer toStrBuf = new StringBuffer("LibvirtDiskDriverBean: [");
        toStrBuf.append("name: [" + (StringUtils.isBlank(name) ? "" : name) + "]");
        toStrBuf.append(", type: [" + (StringUtils.isBlank(type) ? "" : type) + "]");
        toStrBuf.append(", cache: [" + (StringUtils.isBlank(cache) ? "" : cache) + "]");
        toStrBuf.append("]");

        return toStrBuf.toString();
    }
}
