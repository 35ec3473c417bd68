package com.jaltatia.vsp.webconsole.system;

import java.util.Date;

/**
 * Lifecycle data of the platform: when Domain-0 was started.
 */
public class Lifecycle {

    private Date startTime;

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
