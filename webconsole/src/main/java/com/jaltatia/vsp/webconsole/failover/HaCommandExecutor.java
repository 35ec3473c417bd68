package com.jaltatia.vsp.webconsole.failover;

import com.jaltatia.vsp.webconsole.bean.StonithInfoBean;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.failover.exception.MissingRemoteCdomException;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl;

import java.util.Properties;

/**
 * HA command executor interface. All implementation will use externally created scripts. 
 *
 */
public interface HaCommandExecutor extends Suppressable {
    /**
     * Constants in an interface are implicitly public, static and final, so every implementation
     * and caller shares this one path. It ends with a slash, so a script file name can be appended
     * directly without adding a separator. Because the interface extends Suppressable, every
     * executor must also support suppressing and re-enabling command execution.
     */
    static final String HA_SCRIPT_PATH = "/opt/jaltatia/ha/scripts/";
    /**
     * Call the actual (script) command, and return its result as Properties object
     * @return
     * @throws ClusteringException
     */
    Properties getStatusAsProperties() throws ClusteringException;

    
	/**
	 * Get Stonith parameters as properties
	 * @return
	 * @throws ClusteringException
	 */
	Properties getStonithParametersAsProperties() throws ClusteringException;
    
	/**
	 * Save Stonith parameters
	 * @param stonithBean
	 * @throws ClusteringException
	 */
	void saveStonithParameters(StonithInfoBean stonithBean) throws ClusteringException;

	
    /**
     * Change drbd synchronization speed to a specified value
     * @param pValue
     * @throws ClusteringException
     */
    void changeSyncSpeed(String pValue) throws ClusteringException;

    
    /**
     * Pause crm synchronization.
     * @throws ClusteringException
     */
    void pauseSync() throws ClusteringException;
    
    /**
     * Resume crm synchronization.
     * @throws ClusteringException
     */
    void resumeSync() throws ClusteringException;
    
    
    /**
     * Create active-standby cluster
     * @param localIp
     * @param localNetmask
     * @param localGateway
     * @param localHostname
     * @param remoteIp
     * @param isStonithOn
     * @param remoteNetmask
     * @param remoteGateway
     * @param remoteHostname
     * @param crossoverIp
     * @param crossoverNetmask
     * @param shadowPassword
     * @throws MissingRemoteCdomException 
     * @throws ClusteringException
     */
    void createCluster(String localIp,
    				String localNetmask,
    				String localGateway,
    				String localHostname,
    				String remoteIp,
    				boolean isStonithOn,
    				String remoteNetmask,
    				String remoteGateway,
    				String remoteHostname,
    				String crossoverIp,
    				String crossoverNetmask,
    				String shadowPassword) throws MissingRemoteCdomException, ClusteringException;
    
    
    /**
     * Remove active-standby cluster
     * @throws ClusteringException
     */
    void removeCluster() throws ClusteringException;
    
    /**
     * Synchronize cluster services
     * @throws ClusteringException
     */
    void synchroniseServices() throws ClusteringException;
    
    
    /**
     * Switch partitioned VM from running on primary to running on secondary
     * @throws ClusteringException
     */
    void switchOver() throws ClusteringException;


    /**
     * Start cluster on local cdom 
     * @throws ClusteringException
     */
    void startCluster() throws ClusteringException;

    
    
    /**
     * Stop cluster on local cdom
     * @throws ClusteringException
     */
    void stopCluster() throws ClusteringException;

    
    /**
     * Is cluster on local cdom running now?
     * @return true if running
     * @throws ClusteringException
     */
    boolean isRunning() throws ClusteringException;
    
    
    /**
     * Is local cdom already configured?
     * @return true if configured
     * @throws ClusteringException
     */
    boolean isConfigured() throws ClusteringException;
    

    /**
     * Remove VMs
     * @param pVm which VMs to remove
     * @throws ClusteringException
     */
    void removeVMs(String pVm) throws ClusteringException;
    
    
    /**
     * Remove template VM disks
     * @throws ClusteringException
     */
    void removeTemplateVMs() throws ClusteringException;
    
    
    /**
     * Rollback template disk changes
     */
    void rollbackTemplateVMs();

    
    /**
     * Refresh cdom report
     * @throws ClusteringException
     */
    void refreshVMs() throws ClusteringException;

    
    /**
     * Upgrade Platform with new CDOM
     * Based on upgrade type ugrade old CDOM or switch to new CDOM
     * @param aType
     * @param aVersion
     * @param aHAPackagePath
     * @throws ClusteringException
     */
    void upgradePlatform(PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType aType, String aVersion, String aHAPackagePath) throws ClusteringException;
    
    /**
     * stop standby cdom
     * @throws ClusteringException
     */
    void stopStandbyCrm() throws ClusteringException;
    
    /**
     * start standby cdom
     * @throws ClusteringException
     */
    void startStandbyCrm() throws ClusteringException;
    
    /**
     * System Reboot
     * @throws ClusteringException
     */
    void rebootHaSystem() throws ClusteringException;
    
    /**
     * System Shutdown
     * @throws ClusteringException
     */
    void shutdownHaSystem() throws ClusteringException;
    
}
