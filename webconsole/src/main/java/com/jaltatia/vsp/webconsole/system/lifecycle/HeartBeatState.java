/*
 * Heartbeat states whose lowercase text, returned by toString, is what sanity plugin output is
 * matched against.
 */
package com.jaltatia.vsp.webconsole.system.lifecycle;

import java.util.EnumSet;

public enum HeartBeatState {
    RUNNING("running"),
    STOPPED("stopped"),
    PARTIAL("partial"),
    STARTING("starting"),
    STOPPING("stopping"),
    ERROR("error"),
    TIMEOUT("timeout"),
    UNKNOWN("unknown");

    private String desc;

    HeartBeatState(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return desc;
    }


    /**
     * Matches str exactly and case-sensitively against each state's text, so null or any unmatched
     * string such as "Running" yields UNKNOWN.
     */
    public static final HeartBeatState getStateByValue(String str) {
        HeartBeatState ret = UNKNOWN;
        EnumSet<HeartBeatState> set = EnumSet.allOf(HeartBeatState.class);
        for (HeartBeatState status : set) {
            if (status.toString().equals(str)) {
                ret = status;
            }
        }
        return ret;
    }
}
