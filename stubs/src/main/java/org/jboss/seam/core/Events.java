// Stand-in for Seam 2's Events: only raising an event by name (Identity raises
// "org.jboss.seam.security.loginSuccessful"). The component container installs an instance that
// delivers events to the @Observer methods; until then no one observes.
package org.jboss.seam.core;

/**
 * Raises events to their observers.
 */
public class Events {
    private static Events instance = new Events();

    public static Events instance() {
        return instance;
    }

    public static void setInstance(Events events) {
        instance = events;
    }

    /**
     * Raises the event; this one has no observers.
     */
    public void raiseEvent(String type, Object... parameters) {
    }
}
