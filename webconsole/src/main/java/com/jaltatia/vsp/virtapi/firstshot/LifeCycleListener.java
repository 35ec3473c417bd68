package com.jaltatia.vsp.virtapi.firstshot;

/**
 * Interface to be implemented by the clients of the Virtual API if they
 * want to get notifications on VirtualApi operations. Receiving
 * these notifications allows Virtual API clients to refresh their
 * local repositories so that no 'out of sync' conditions happen.
 *
 * VirtualSystem Life Cycle Listener.
 * Clients wishing to know about the life cycle of a virtual system (target)
 * should implement this interface. It gets notified every time the vController
 * performs an action.
 *
 */
public interface LifeCycleListener {

    /**
     * Called whenever a virtual system is started
     *
     * @param systemName
     *                  name of VirtualSystemInfo
     */
    void virtualSystemStarted(String systemName);

    /**
     * Called whenever a virtual system is stopped
     *
     * @param systemName
     *                  name of VirtualSystemInfo stopped
     */
    void virtualSystemStopped(String systemName);
}
