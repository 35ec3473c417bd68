/*
 * Holds a push sanity definition as public fields. PushTimerTask reads domainName, frequency,
 * startDelay, faultCount and faultAction from it, and toString prints all eight fields.
 */
package com.jaltatia.vsp.webconsole.system.lifecycle;

public class SanityPushDef {
    public String domainName;
    public String type;
    public int    startDelay;
    public int    frequency;
    public int    recoveryCount;
    public String recoveryAction;
    /**
     * In PushTimerTask, a value of 0 or less disables fault actions.
     */
    public int    faultCount;
    public String faultAction;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("domainName = " + domainName);
        buf.append(", type = " + type);
        buf.append(", startDelay = " + startDelay);
        buf.append(", frequency = " + frequency);
        buf.append(", recoveryCount = " + recoveryCount);
        buf.append(", recoveryAction = " + recoveryAction);
        buf.append(", faultCount = " + faultCount);
        buf.append(", faultAction = " + faultAction);

        return buf.toString();
    }
}
