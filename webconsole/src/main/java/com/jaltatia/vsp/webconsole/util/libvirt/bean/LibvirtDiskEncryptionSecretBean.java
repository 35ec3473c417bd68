package com.jaltatia.vsp.webconsole.util.libvirt.bean;

import org.apache.commons.lang.StringUtils;

/**
 * Libvirt Disk Encryption Secret Bean Object: the type and uuid attributes of a secret element.
 */
public class LibvirtDiskEncryptionSecretBean {

    private String type;
    private String uuid;

    public void setType(String type) {
        this.type = type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Prints Libvirt Disk Encryption Secret Bean object; blank values print as empty brackets.
     */
    @Override
    public String toString() {
        StringBuffer toStrBuf = new StringBuffer("LibvirtDiskEncryptionSecretBean: [");
        toStrBuf.append("type: [" + (StringUtils.isBlank(type) ? "" : type) + "]");
        toStrBuf.append(", uuid: [" + (StringUtils.isBlank(uuid) ? "" : uuid) + "]");
        toStrBuf.append("]");

        return toStrBuf.toString();
    }
}
