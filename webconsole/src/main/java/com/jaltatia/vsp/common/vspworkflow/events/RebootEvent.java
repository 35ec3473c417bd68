package com.jaltatia.vsp.common.vspworkflow.events;

/**
 * Tells the reboot listeners that a domain is about to reboot.
 */
public class RebootEvent {

    public enum RebootType { dom0 };

    private String eventMsg;
    private RebootType eventType;

    public String getEventMsg() {
        return eventMsg;
    }

    public void setEventMsg(String eventMsg) {
        this.eventMsg = eventMsg;
    }

    /**
     * @return the name of the reboot type, or null when none is set
     */
    public String getEventType() {
        return (eventType == null) ? null : eventType.name();
    }

    public void setEventType(RebootType eventType) {
        this.eventType = eventType;
    }
}
