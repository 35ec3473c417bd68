/*
 * Holds a domain name and a mount point, set only by the constructor and read through two getters.
 */
package com.jaltatia.vsp.webconsole.statistics;

public class LogicalVolume {
    private String domain;
    private String mountPoint;
    
    public LogicalVolume(String domain, String mountPoint) {
        this.domain = domain;
        this.mountPoint = mountPoint;
    }

    public String getDomain() {
        return domain;
    }

    public String getMountPoint() {
        return mountPoint;
    }
}
