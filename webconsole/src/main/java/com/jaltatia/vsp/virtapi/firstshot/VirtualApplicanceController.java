package com.jaltatia.vsp.virtapi.firstshot;

import com.jaltatia.vsp.virtapi.firstshot.types.VirtualSystem;

/**
 * Controller Interface for the VirtualSystem.
 * Controller offers actions to perform on a virtual system such as start,stop,restart
 * and more.
 *
 * Clients interested in life cycle changes should register themselves to this
 * service. The service is responsible for notifying registered clients.
 *
 *
 */
public interface VirtualApplicanceController {

    /**
     * Starts the given VirtualSystemInfo
     *
     * @param systemName
     *                  system name to start
     */
    void start(String systemName);

    /**
     * Stops the given VirtualSystemInfo . Based on the flag diff stop modes is done.
     * true the system is forcefully stopped, false shutdown is initiated.
     *
     * @param systemName
     *                  system name to stop
     * @param forceFull
     *                  true causes the system to be "destroyed" (kill -9 style)
     *                  false performs a stop
     */
    void stop(String systemName, boolean forceFull);

    /**
     * Restarts the given VirtualSystemInfo
     *
     * @param systemName
     *                  system to restart
     */
    void restart(String systemName);

    /**
     * Sets the given list of System Collections to be started automatically
     * at host reboot. Order of names is significant.
     *
     * @param collections
     * @throws IllegalArgumentException
     */
    void setAutoReboot(String[] collections) throws Exception;


    /**
     *
     * @param info - VirtualSystemInfo
     */
    void changeVirtualSystemConfig(VirtualSystem info) throws Exception;

    /**
     * Changes the panel servers configuration file
     */
    void changePackageInfo() throws Exception;

    /**
     * Registers a LifeCycleListener to this vController.
     *
     * @param listener
     * @throws IllegalArgumentException if the listener is null
     */
    void addLifeCycleListener(LifeCycleListener listener) throws Exception;

    /**
     * Unregisters a LifeCycleListener from this vController
     *
     * @param listener  the listener to remove
     * @throws IllegalArgumentException if the listener is null
     */
    void removeLifeCycleListener(LifeCycleListener listener) throws Exception;
}
