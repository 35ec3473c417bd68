/*
 * Pairs an event code with its parameters and renders them as one line for the logger; the
 * parameter array is fixed at construction.
 */
package com.jaltatia.common.logging.helper;

/**
 * An alarm or event message: its code and the parameters that go with it.
 */
public class EventMsg {
    private EventCode eventCode;
    private Object[] params;

    public EventMsg(EventCode eventCode) {
        this(eventCode, new Object[0]);
    }

    public EventMsg(EventCode eventCode, String param) {
        this(eventCode, new Object[] { param });
    }

    public EventMsg(EventCode eventCode, Object... params) {
        this.eventCode = eventCode;
        // A null array becomes empty, so getParameterMsg returns an empty text instead of failing.
        this.params = params == null ? new Object[0] : params;
    }

    public EventCode getEventCode() {
        return eventCode;
    }

    /**
     * @return the parameters, comma separated
     */
    public String getParameterMsg() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Null parameters print as "null"; parameters "disk1" and 3 give "disk1, 3".
            sb.append(params[i]);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return eventCode + " " + getParameterMsg();
    }
}
