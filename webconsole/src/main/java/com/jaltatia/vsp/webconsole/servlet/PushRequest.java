package com.jaltatia.vsp.webconsole.servlet;

/**
 * A heartbeat push received from a guest domain: the sanity element's vmid, next (seconds until
 * the next push is due, -1 to stop monitoring), action and state attributes.
 */
public class PushRequest {
    public String vmid;
    public int    next;
    public String action;
    public String state;

    public String getVmid() {
        return vmid;
    }

    public void setVmid(String vmid) {
        this.vmid = vmid;
    }

    public void setNext(int next) {
        this.next = next;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("vmid = " + vmid);
        buf.append(", next = " + next);
        buf.append(", action = " + action);
        buf.append(", state = " + state);

        return buf.toString();
    }
}
