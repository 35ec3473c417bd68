package com.jaltatia.vsp.webconsole.system;

/**
 * Object represent transition state of a domain, as well as the time that a transition was started.
 */
public class DomainTransition {

    public static enum TransitionTo {
        NOTRANSITION,
        TRANSITION_START,
        TRANSITION_STOP,
        TRANSITION_REBOOT
    }

    /** Set Default transition timeout to be 5 minutes */
    public static long timeoutInMillis = 300000;

    private int domainId;
    private String domainName;
    private TransitionTo transition;
    private long timestamp;

    /**
     * DomainTransition Constructor
     *
     * @param domainId  ID of domain with transition lock applied.
     * @param domainName name of a domain transitioning
     * @param transitionTo {@link DomainTransition.TransitionTo} transition Enumeration value
     */
    public DomainTransition(String domainName, int domainId, TransitionTo transitionTo) {
        // Argument order is name, then id. The timestamp starts at construction and can be reset
        // with setTimestamp.
        this.domainId = domainId;
        this.domainName = domainName;
        this.transition = transitionTo;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Checks to see if transition is expired for {@link DomainTransition}; only stop transitions expire.
     */
    public boolean isTransitionExpired() {
        // Only stop transitions age out. Start and reboot transitions never report expired,
        // whatever their age.
        return transition.equals(TransitionTo.TRANSITION_STOP) && ((System.currentTimeMillis() - timestamp) > DomainTransition.timeoutInMillis);
    }

    public int getDomainId() {
        return domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public TransitionTo getTransition() {
        return transition;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
