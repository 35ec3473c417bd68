package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.HaInfoBean;
import com.jaltatia.vsp.webconsole.bean.StonithInfoBean;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.failover.HaDataProvider;
import com.jaltatia.vsp.webconsole.failover.HaDataProviderFactory;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.failover.exception.CrossoverConnectionFailureException;
import com.jaltatia.vsp.webconsole.failover.exception.DifferentNetworkSettingsException;
import com.jaltatia.vsp.webconsole.failover.exception.DifferentPlatformVersionsException;
import com.jaltatia.vsp.webconsole.failover.exception.MissingRemoteCdomException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.workflow.PlatformUpgradeWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflowLocator;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.faces.application.FacesMessage;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.faces.FacesMessages;

/**
 * HaAction is the interface between the web console front end and the
 * failover (clustering) system.
 */
@Synchronized(timeout = Long.MAX_VALUE)
@Scope(ScopeType.SESSION)
@Name("haAction")
public class HaAction extends VABaseAction implements MessageConstants {

    private static final long serialVersionUID = 5200797288692778425L;

    /**
     * Logger
     * */
    private static Logger logger = LoggerHelper.getLogger(HaAction.class);

    /** data provider reference **/
    private HaDataProvider dataProvider = null;

    /** haInfo bean object **/
    @In(required = false)
    @Out(required = false, scope = ScopeType.SESSION)
    private HaInfoBean haInfo;

    /** stonithInfo bean object **/
    @In(required = false)
    @Out(required = false, scope = ScopeType.SESSION)
    private StonithInfoBean stonithInfo;

    /** facesMessages object manages error messaging **/
    @In FacesMessages facesMessages;

    /**
     * Crossover interface preselected on the create-cluster page when the host has it and it is
     * available.
     */
    private static String DEFAULT_HA_NIC = "eth2";

    /**
     * Shared by all sessions and instances. Only a successful stopCluster sets it to true, and
     * only HaActionTimeoutTask resets it, 20 minutes later. A second stop within that window
     * schedules another reset, and the earlier task still clears the flag first.
     */
    private static boolean haActionInProgress = false;
    /*
     * Platform upgrade workflow, used to block HA actions while an upgrade is
     * in progress
     */
    @In(required = false, create = true, value = "puWorkflow")
    public PlatformUpgradeWorkflow puWorkflow;

    public HaAction() {
        // Set the page as NOT loaded.
        setPageLoaded(false);
    }

    /**
     * load() is meant to prepare the action for use page.
     * 
     * @return The outcome string which navigates the action to next destination
     */
    public String load() {
        if (logger.isFineEnabled()) {
            logger.fine("enter: load");
        }

        // Run HAStatus command
        reload();

        // A fresh StonithInfoBean discards any remote reboot values entered earlier in this
        // session.
        this.stonithInfo = new StonithInfoBean();

        if (logger.isFineEnabled()) {
            logger.fine("leave: load");
        }

        // Need to set page to loaded so that we know to validate subsequent
        // action posts
        setPageLoaded(true);

        // Navigation happens only after status is loaded and the page is marked loaded.
        return "/sysmaint/failover/status.action";
    }

    /**
     * Changes the synchronization speed of the HA system
     */
    public void changeSyncSpeed() {
        logger.info("Change Sync. Speed Started  . . .");
        // actionStatus starts false, so the page reads failure unless the command completes.
        // Status is reloaded afterwards in both outcomes.
        this.actionStatus = false;

        // Execute operation to change sync. speed
        try {
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
            // The selected speed is passed in its string form. A null speed fails here and is
            // reported like any other command error.
            executor.changeSyncSpeed(this.haInfo.getDefaultSpeed().toString());
            // The success text has no placeholders, so the argument list is empty.
            String arg[] = {};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_INFO, facesMessages,
                    "ha_changeSyncSpeed_success", "Change Sync. Speed Successful", arg, null);

            addAuditLog("Change Sync Speed Successful .");
            this.actionStatus = true;

        } catch (Exception e) {
            String arg[] = {e
                    .getLocalizedMessage() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "ha_changeSyncSpeed_failed", "Change Sync. Speed Failed. Message: {0}", arg, e);
        }

        // Clean the HA cache data and run status command to refresh the HA
        // web page
        reloadDiscardCache();

        logger.info("Change Sync. Speed Finish  . . .");
    }

    /**
     * Pauses the synchronization of the HA system
     */
    public void pauseSync() {
        logger.info("Pause Sync Started  . . .");
        this.actionStatus = false;

        // Execute operation to pause the sync. operation
        try {
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
            executor.pauseSync();
            String arg[] = {};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_INFO, facesMessages,
                    "ha_pauseSync_success", "Pause Sync. Successful", arg, null);

            addAuditLog("Pause Sync Successful .");
            this.actionStatus = true;

        } catch (Exception e) {
            String arg[] = {e
                    .getLocalizedMessage() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "ha_pauseSync_failed", "Pause Sync. Failed. Message: {0}", arg, e);
        }

        // Clean the HA cache data and run status command to refresh the HA
        // web page
        reloadDiscardCache();

        logger.info("Pause Sync Finish  . . .");
    }

    /**
     * Resumes the synchronization of the HA system
     */
    public void resumeSync() {
        logger.info("Resume Sync Started  . . .");
        this.actionStatus = false;

        // Execute operation to resume the sync. operation
        try {
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
            executor.resumeSync();
            String arg[] = {};

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_INFO, facesMessages,
                    "ha_resumeSync_success", "Resume Sync. Successful", arg, null);

            addAuditLog("Resume Sync Successful .");
            this.actionStatus = true;

        } catch (Exception e) {
            String arg[] = {e
                    .getLocalizedMessage() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "ha_resumeSync_failed", "Resume Sync. Failed. Message: {0}", arg, e);
        }

        // Clean the HA cache data and run status command to refresh the HA
        // web page
        reloadDiscardCache();

        logger.info("Resume Sync Finish  . . .");
    }

    /**
     * loadCreateClusterPage() is meant to prepare the action to show hadn
     * create cluster page.
     * 
     * @return The outcome string which navigates the action to hadn create
     *         cluster page
     */
    public String loadCreateClusterPage() {
        // Every visit to the create page starts with blank STONITH settings.
        this.stonithInfo = new StonithInfoBean();

        logger.info("Checking if crossover NIC " + DEFAULT_HA_NIC + " is available");

        // haInfo is used as left by the last reload; this method does not fetch status. The
        // default crossover NIC is preselected only when present and available. Otherwise the
        // crossover interface keeps whatever haInfo already holds.
        if (haInfo.nicExistsAndIsVaialable(DEFAULT_HA_NIC)) {
            logger.info("Setting crossover NIC: " + DEFAULT_HA_NIC);
            this.haInfo.setCrossoverInterface(DEFAULT_HA_NIC);
        }

        return "/sysmaint/failover/create-cluster.xhtml";
    }

    /**
     * loadRemoveClusterPage() is meant to prepare the action to show HA remove
     * cluster page.
     * 
     * @return The outcome string which navigates the action to HA remove
     *         cluster page
     */
    public String loadRemoveClusterPage() {
        return "/sysmaint/failover/remove-cluster.xhtml";
    }

    /**
     * createCluster() is meant to create a failover system.
     * 
     * @return true if the cluster was created
     */
    public boolean createCluster() {
        this.actionStatus = false;

        // No command is sent unless every form check passed. The checks queue their own error
        // messages.
        if (validateCreateClusterForm()) {
            try {
                HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
                executor.createCluster(haInfo.getRemoteCdomIpAddress(),
                        haInfo.getSelectedUserName(), haInfo.getRemoteNodeCdomPassword(),
                        haInfo.getNetworkInterface(), haInfo.getCrossoverInterface(),
                        stonithInfo.isEnabled(), stonithInfo.getPrimaryNodeIPAddress(),
                        stonithInfo.getPrimaryNodeUsername(), stonithInfo.getPrimaryNodeKey(),
                        stonithInfo.getRemoteNodeIPAddress(), stonithInfo.getRemoteNodeUsername(),
                        stonithInfo.getRemoteNodeKey());

                String arg[] = {haInfo.getRemoteCdomIpAddress() };
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        javax.faces.application.FacesMessage.SEVERITY_INFO, facesMessages,
                        "ha_clusterCreation_success", "Cluster created for domain IP: {0}", arg,
                        null);

                addAuditLog("Cluster created for IP: " + haInfo.getRemoteCdomIpAddress() + ".");
                this.actionStatus = true;

                // Success reassigns haInfo from the data provider, replacing the values typed into
                // the form with the loaded status.
                reloadDiscardCache();
            } catch (MissingRemoteCdomException cdomExcep) {
                String reason = cdomExcep.getLocalizedMessage().trim();

                logger.warn("Got MissingRemoteCdomException: \"" + reason + "\"");

                String remoteNetworkAddress = "";
                if (haInfo != null) {
                    remoteNetworkAddress = haInfo.getRemoteCdomIpAddress();
                }

                // {0} is the entered remote address and {1} the trimmed exception text. The
                // address stays empty when haInfo is null.
                String arg[] = {remoteNetworkAddress, reason };

                MessageDisplayUtil
                        .displayMessageRichFacesSummary(
                                javax.faces.application.FacesMessage.SEVERITY_ERROR,
                                facesMessages,
                                "ha_clusterCreation_noCdom",
                                "Failover could not be configured because remote cdom (IP address: {0}) is not accessible. "
                                        + "Please ensure that there is running cdom on remote node. If you previously "
                                        + "removed the failover configuration, you have to reinstall remote node to set "
                                        + "up failover again. Detailed error message: {1}.", arg, cdomExcep);
            } catch (Exception e) {
                String reason = e.getLocalizedMessage().trim();

                String remoteNetworkAddress = "";
                if (haInfo != null) {
                    remoteNetworkAddress = haInfo.getRemoteCdomIpAddress();
                }

                String arg[] = {remoteNetworkAddress, reason };
                MessageDisplayUtil
                        .displayMessageRichFacesSummary(
                                javax.faces.application.FacesMessage.SEVERITY_ERROR,
                                facesMessages,
                                "ha_clusterCreation_failed",
                                "Failover configuration failed for IP: {0}. Message: {1}.", arg, e);
            }
        }

        // Any failure, including a form that did not validate, only expires the cache without
        // reloading. haInfo is not reassigned, so the form keeps the values the user typed.
        if (!this.actionStatus) {
            expireHaCache();

        }

        return this.actionStatus;
    }

    /**
     * Validates the HA Create Cluster form
     * 
     * @return A boolean indicator showing whether the form is a valid form
     */
    private boolean validateCreateClusterForm() {
        // Every check runs even after one fails, so the user sees all errors at once.
        boolean isValid = true;

        // Validate that the remote domain ip address is valid
        if (StringUtils.isBlank(haInfo.getRemoteCdomIpAddress())
                || (!IpAddressValidator.validate(haInfo.getRemoteCdomIpAddress()) && !IpAddressValidator
                        .validateIPV6(haInfo.getRemoteCdomIpAddress()))) {
            // Blank input fails before the format checks run. An address is accepted if it passes
            // either the IPv4 or the IPv6 validator.
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "action.ha.remote_cdom_address.valid", "A valid Remote cdom IP address is required.",
                    null, null);
            isValid = false;
        }
        // ip address must be different than the local ip address
        else if (haInfo.getRemoteCdomIpAddress().equals(haInfo.getLocalCdomIpAddress())) {
            MessageDisplayUtil
                    .displayMessageRichFacesSummary(
                            javax.faces.application.FacesMessage.SEVERITY_ERROR,
                            facesMessages,
                            "action.ha.remote_cdom_address.equals",
                            "You must provide a remote cdom IP address different than the local cdom IP address.",
                            null, null);
            isValid = false;
        }

        // Remote cdom password must be specified
        if (StringUtils.isBlank(haInfo.getRemoteNodeCdomPassword())) {
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "action.ha.remote_node_cdom_password.required", "Remote node cdom password cannot be empty.", null,
                    null);
            isValid = false;
        }

        // If Stonith Info is enabled, then validate it
        if (stonithInfo.isEnabled() && !stonithInfo.validate(facesMessages)) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * removeCluster() is meant to delete the HA system.
     */
    public void removeCluster() {
        this.actionStatus = false;

        try {
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
            executor.removeCluster();
            String arg[] = {};
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_INFO, facesMessages,
                    "ha_clusterRemoval_success", "Cluster removed.", arg, null);

            addAuditLog("Cluster removed.");
            this.actionStatus = true;
        } catch (Exception e) {
            String arg[] = {e
                    .getLocalizedMessage() };
            MessageDisplayUtil
                    .displayMessageRichFacesSummary(javax.faces.application.FacesMessage.SEVERITY_ERROR,
                            facesMessages, "ha_clusterRemoval_failed",
                            "Failover configuration could not be removed. Message: {0}.", arg, e);
        }

        // Unlike start, stop and switchover, status is reloaded only after a successful removal. A
        // failure leaves the cache as it was.
        if (this.actionStatus) {
            reloadDiscardCache();
        }
    }

    /**
     * Method to do switchover
     * 
     * @return true if the switchover succeeded
     */
    public boolean switchOver() {

        logger.info("Switch over Started  . . .");
        // Execute the operation to switch over
        this.actionStatus = false;
        try {
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
            executor.switchOver();
            // A successful switchover queues no success message; only the audit log records it.
            addAuditLog("Switch Over Successful .");
            this.actionStatus = true;

        } catch (Exception e) {
            String arg[] = {e
                    .getLocalizedMessage() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "ha_clusterSwitchOver_failed", "Switch Over Failed. Message: {0}", arg, e);
        }

        // Only a failed switchover reloads status. On success the cached HA info is left
        // untouched.
        if (!this.actionStatus) {
            reloadDiscardCache();
        }

        logger.info("Switch over Finish  . . .");
        return this.actionStatus;
    }

    /**
     * Starts the HA system
     */
    public boolean startCluster() {
        this.actionStatus = false;

        try {
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
            executor.startCluster();

            addAuditLog("Failover started.");
            this.actionStatus = true;
        } catch (DifferentPlatformVersionsException versionsExcep) {
            String reason = versionsExcep.getLocalizedMessage().trim();

            // Each start failure is logged at error level with the exception class and reason, in
            // addition to the message shown to the user.
            logger.error("Got " + versionsExcep.getClass() + ": \"" + reason + "\"");

            String arg[] = {reason };
            MessageDisplayUtil
                    .displayMessageRichFacesSummary(
                            javax.faces.application.FacesMessage.SEVERITY_ERROR,
                            facesMessages,
                            "ha_clusterStart_err_platform_versions",
                            "Failover could not be started because platform versions of cluster nodes are not equal. "
                                    + "If you previously executed platform upgrade, please ensure that you installed "
                                    + "the same version on both cluster nodes. Detailed error message: {0}.", arg,
                            versionsExcep);
        } catch (CrossoverConnectionFailureException xoverExcep) {
            String reason = xoverExcep.getLocalizedMessage().trim();

            logger.error("Got " + xoverExcep.getClass() + ": \"" + reason + "\"");

            String arg[] = {reason };
            MessageDisplayUtil
                    .displayMessageRichFacesSummary(
                            javax.faces.application.FacesMessage.SEVERITY_ERROR,
                            facesMessages,
                            "ha_clusterStart_err_xover_conn",
                            "Failover could not be started because crossover connection of cluster nodes cannot be established. "
                                    + "Please check the cable connection and crossover interface configuration. Detailed error "
                                    + "message: {0}.", arg, xoverExcep);
        } catch (DifferentNetworkSettingsException xoverExcep) {
            String reason = xoverExcep.getLocalizedMessage().trim();

            logger.error("Got " + xoverExcep.getClass() + ": \"" + reason + "\"");

            String arg[] = {reason };
            MessageDisplayUtil
                    .displayMessageRichFacesSummary(
                            javax.faces.application.FacesMessage.SEVERITY_ERROR,
                            facesMessages,
                            "ha_clusterStart_err_net_settings",
                            "Failover could not be started because network settings of cluster nodes are different. "
                                    + "Please ensure that you reconfigured the network settings properly on both machines. "
                                    + "Detailed error message: {0}.", arg, xoverExcep);
        } catch (Exception e) {
            String reason = e.getLocalizedMessage().trim();

            logger.error("Got " + e.getClass() + ": \"" + reason + "\"");

            String arg[] = {reason };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "ha_clusterStart_failed", "Failover could not be started. Message: {0}", arg, e);
        }

        // As with switchover, status is reloaded only when starting failed.
        if (!this.actionStatus) {
            reloadDiscardCache();
        }

        return this.actionStatus;
    }

    /**
     * Stops the HA configured system
     */
    public boolean stopCluster() {
        this.actionStatus = false;

        try {
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
            executor.stopCluster();

            final Timer timer = new Timer(true);
            Date date = new Date();
            long now = date.getTime();
            // The deadline is now plus 20 × 60 × 1000 = 1,200,000 ms. The task fires once at that
            // moment, and it is the only code that clears haActionInProgress.
            date.setTime(now + 20 * 60 * 1000); // 20 mins * 60 secs * 1000 milliseconds
            timer.schedule(new HaActionTimeoutTask() {
                @Override
                public void run() {
                    super.run();
                    timer.cancel();
                }
            }, date);
            // The flag is raised only after the stop command returned without throwing. Because it
            // is static, every session sees an HA action in progress, not just this one.
            haActionInProgress = true;

            addAuditLog("Failover stopped.");
            this.actionStatus = true;

        } catch (Exception e) {
            String arg[] = {e
                    .getLocalizedMessage() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "ha_clusterStop_failed", "Failover could not be stopped. Message: {0}", arg, e);
        }

        // Reload only on failure; after a successful stop the cached status stays as it was.
        if (!this.actionStatus) {
            reloadDiscardCache();
        }

        return this.actionStatus;
    }

    /**
     * Stops the HA standby CRM System
     */
    public void stopStandbyCRM() {
        this.actionStatus = false;

        try {
            // Execute command to stop standby CRM
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
            executor.stopStandbyCrm();

            String arg[] = {};

            MessageDisplayUtil
                    .displayMessageRichFacesSummary(javax.faces.application.FacesMessage.SEVERITY_INFO,
                            facesMessages, "ha_crmStop_success",
                            "Standby CRM stopped.", arg, null);

            // Disable the Standby CRM since it's no longer running
            haInfo.setRemoteCrmRunning(false);

            addAuditLog("Standby CRM stopped.");
            this.actionStatus = true;
        } catch (Exception e) {
            String arg[] = {e.getLocalizedMessage() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "ha_crmStop_failed", "Standby CRM could not be stopped. Message: {0}", arg, e);
        }

        // Clean the HA cache data and run status command to refresh the HA
        // web page
        reloadDiscardCache();
    }

    /**
     * Starts the HA standby CRM System
     */
    public void startStandbyCRM() {
        this.actionStatus = false;

        try {
            // Execute command to start standby CRM
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
            executor.startStandbyCrm();

            String arg[] = {};

            MessageDisplayUtil
                    .displayMessageRichFacesSummary(javax.faces.application.FacesMessage.SEVERITY_INFO,
                            facesMessages, "ha_crmStart_success",
                            "Standby CRM started.", arg, null);
            
            // Set the remote CRM as running since it was just started
            haInfo.setRemoteCrmRunning(true);

            addAuditLog("Standby CRM started.");
            this.actionStatus = true;
        } catch (Exception e) {
            String arg[] = {e.getLocalizedMessage() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "ha_crmStart_failed", "Standby CRM could not be started. Message: {0}", arg, e);
        }

        // Clean the HA cache data and run status command to refresh the HA
        // web page
        reloadDiscardCache();
    }

    /**
     * isRunning() Check whether the HA system is running or not.
     * 
     * @return a boolean, true if the HA system is currently running.
     */
    public boolean isRunning() {
        if (logger.isFineEnabled()) {
            logger.fine("enter: isRunning");
        }

        // Every call goes through the data provider, so each evaluation of this property from a
        // page triggers a status query.
        this.reload();

        if (logger.isFineEnabled()) {
            logger.fine("leave: isRunning");
        }
        return haInfo.isRunning();
    }

    /**
     * isConfigured() Check whether the HA system is configured or not.
     * 
     * @return a boolean, true if the HA system is configured.
     */
    public boolean isConfigured() {
        if (logger.isFineEnabled()) {
            logger.fine("enter: isConfigured");
        }

        this.reload();

        if (logger.isFineEnabled()) {
            logger.fine("leave: isConfigured");
        }

        return haInfo.isClusterCreated();
    }

    /**
     * Method to reboot HA system
     * 
     * @return true if the reboot was started successfully
     */
    public boolean rebootHaSystem() {
        logger.info("Reboot of HA system Started  . . .");
        this.actionStatus = false;

        // Execute reboot operation
        try {
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();
            executor.rebootHaSystem();
            // Success here only means the reboot command returned. Status is reloaded only on
            // failure.
            addAuditLog("Reboot of HA system Successful .");
            this.actionStatus = true;

        } catch (Exception e) {
            String arg[] = {e
                    .getLocalizedMessage() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "ha_clusterReboot_failed", "Reboot of the HA system Failed. Message: {0}", arg, e);
        }

        if (!this.actionStatus) {
            reloadDiscardCache();
        }

        logger.info("Reboot of HA system Finish  . . .");
        return this.actionStatus;
    }

    /**
     * Method to shutdown HA system
     * 
     * @return true if the shutdown was started successfully
     */
    public boolean shutdownHaSystem() {
        logger.info("Shutdown of HA system Started  . . .");
        this.actionStatus = false;

        // Execute shutdown operation
        try {
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();

            executor.shutdownHaSystem();
            addAuditLog("Shutdown of HA system Successful .");
            this.actionStatus = true;

        } catch (Exception e) {
            String arg[] = {e
                    .getLocalizedMessage() };
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    javax.faces.application.FacesMessage.SEVERITY_ERROR, facesMessages,
                    "ha_clusterShutdown_failed", "Shutdown of the HA system Failed. Message: {0}", arg, e);
        }

        // Only a failed shutdown refreshes status.
        if (!this.actionStatus) {
            reloadDiscardCache();
        }

        logger.info("Shutdown of HA system Finish  . . .");
        return this.actionStatus;
    }

    /**
     * isHaSystemShutdownable() is called to determine whether 1) HA is
     * configured and, if running, switchover is allowed and 2) no workflow is
     * in progress. Then the HA system is shutdownable.
     * 
     * @return a boolean, true if above condition matches
     */
    public boolean isHaSystemShutdownable() {
        // Checking if HA itself is in a state to be stopped or
        // rebooted/shutdown.
        this.reload();

        // A cluster that does not exist can never be shut down from here.
        if (!haInfo.isClusterCreated()) {
            logger.fine("isHaSystemShutdownable() - HA is not configured, returning FALSE");
            return false;
        }

        // A configured but stopped cluster counts as ready without the switchover check; that
        // check applies only while HA runs.
        if (!haInfo.isRunning()) {
            logger.fine("isHaSystemShutdownable() - HA configured but is not running");
        } else {
            // If HA running - check switchover allowed only in this case
            if (!haInfo.isSwitchoverAllowed()) {
                logger.fine("isHaSystemShutdownable() - HA switchover is not allowed now, returning FALSE");
                return false;
            }
        }
        logger.fine("isHaSystemShutdownable() - HA is ready");

        // Checking if any workflow is in progress.
        if (isAnyWorkflowInProgress()) {
            logger.fine("isHaSystemShutdownable() - Some workflow is in progress, returning FALSE");
            return false;
        }

        logger.fine("isHaSystemShutdownable() - no workflow is in progress, returning TRUE");
        return true;
    }

    /**
     * To be used from JSF pages
     * 
     * @return true or false
     */
    public boolean isSwitchoverAllowed() {
        this.reload();
        return haInfo.isSwitchoverAllowed();
    }

    /**
     * isAnyWorkflowInProgress() is called to determine some workflow is in
     * progress or not. Then, the HA system is shutdownable or not.
     * 
     * @return a boolean, true if above condition matches
     */
    private boolean isAnyWorkflowInProgress() {
        // A missing template workflow counts as not in progress.
        TemplateInstallWorkflow tw = new TemplateInstallWorkflowLocator().getWorkflow();
        if (tw != null && tw.isWorkflowInProgress()) {
            logger.fine("isHaSystemShutdownable() - Template workflow is in progress, returning FALSE");
            return true;
        }
        /*
         * If platform upgrade workflow is in progress, return true.
         */
        PlatformUpgradeWorkflow puw = PlatformUpgradeWorkflow.platformUpgradeWorkflow;
        // This reads the static PlatformUpgradeWorkflow.platformUpgradeWorkflow, not the injected
        // puWorkflow. It checks only isWorkflowInProgress, not the condition or rollback states
        // that isPlatformUpgradeInProgress also counts.
        if (puw != null
                && (puw.isWorkflowInProgress())) {
            logger.fine("isHaSystemShutdownable() - Platform Upgrade workflow is in progress, returning FALSE");
            return true;
        }
        return false;
    }

    /**
     * Reloads the HA info from the data provider
     */
    private void reload() {
        try {
            // On failure haInfo keeps whatever it held before, so the page can show older status
            // next to the error message.
            this.haInfo = getDataProvider().getHaInfoBean();
        } catch (Exception e) {
            String arg[] = {e
                    .getLocalizedMessage() };
            MessageDisplayUtil
                    .displayMessageRichFacesSummary(javax.faces.application.FacesMessage.SEVERITY_ERROR,
                            facesMessages, "ha_status_retrieve_failed",
                            "An error occured while trying to retrieve the failover status. Message: {0}", arg, e);
        }

        // After reload haInfo is never null. An empty HaInfoBean is used when the provider
        // returned null or failed before anything was loaded.
        if (null == haInfo) {
            this.haInfo = new HaInfoBean();
        }
    }

    public String refresh;

    public String getRefresh() {
        // Reading this property is what refreshes haInfo. The returned text is always "done", and
        // the refresh field plays no part.
        this.reload();
        return "done";
    }

    public void setRefresh(String refresh) {
        this.refresh = refresh;
    }

    // ===== getters and setters ==========

    public HaInfoBean getHaInfo() {
        return this.haInfo;
    }

    public void setHaInfo(HaInfoBean haInfo) {
        this.haInfo = haInfo;
    }

    /**
     * Stonith Info Bean
     */
    public StonithInfoBean getStonithInfo() {
        return stonithInfo;
    }

    public void setStonithInfo(StonithInfoBean stonithInfo) {
        this.stonithInfo = stonithInfo;
    }

    /**
     * getDataProvider method instantiates a HaDataProvider
     * 
     * @return HaDataProvider
     */
    private HaDataProvider getDataProvider() {
        // Lazy instantiation
        if (null == dataProvider) {
            // Created on first use and kept for the life of this session's instance.
            dataProvider = HaDataProviderFactory.getDataProvider();
        }

        return dataProvider;
    }

    public void expireHaCache() {
        // Drops the provider's cached status without reloading. haInfo keeps its current content
        // until reload runs.
        getDataProvider().expireHaCache();
    }

    /**
     * Cleans the HA cache DAO and reloads the HA info to get updated
     * status display
     */
    private void reloadDiscardCache() {
        // Clean the HA cache data and reload to refresh the HA
        // status web page
        expireHaCache();
        // Order matters: expiring after the reload would leave haInfo built from the copy that was
        // about to be discarded.
        reload();
    }

    /**
     * Saves the remote reboot (STONITH) parameters to the clustering system
     */
    public void saveStonith() {
        // Assume failed status
        this.actionStatus = false;

        // Invalid parameters send nothing to the clustering system. actionStatus stays false, so
        // the cache is expired below.
        if (stonithInfo.validate(facesMessages)) {
            HaCommandExecutor executor = HaCommandExecutorFactory.getCommandExecutor();

            try {
                // Save the parameters to STONITH system
                executor.saveStonithParameters(this.stonithInfo);

                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
                        "ha_stonith_save_success", "The Remote Reboot Configuration has been saved successfully.",
                        null, null);

                // Success reloads status here. Only ClusteringException is caught; any other
                // exception leaves this method without the cache being expired.
                this.actionStatus = true;
                reloadDiscardCache();
            } catch (ClusteringException ce) {
                logger.error("An error occurred while trying to save the stonith parameters:" + ce.getMessage());
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "ha_stonith_save_failed", "An error occured while trying to save the Remote Reboot configuration.",
                        null, ce);

                // The error has already been reported, so the exception is
                // not rethrown.

                this.actionStatus = false;
            }
        }

        // Covers both a form that failed validation and a ClusteringException.
        if (!this.actionStatus) {
            expireHaCache();
        }
    }

    /**
     * Configures the STONITH for the clustering system
     * 
     * @return STONITH configuration page
     */
    public String configureStonith() {
        try {
            this.stonithInfo.setFromProperties(HaCommandExecutorFactory.getCommandExecutor().getStonithParametersAsProperties());
        } catch (ClusteringException ce) {
            String arg[] = {ce.getLocalizedMessage() };
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "ha_status_retrieve_failed",
                    "An error occured while trying to retrieve the failover status. Message: {0}", arg, ce);
        }
        return "/sysmaint/failover/configure-stonith.action";
    }

    /**
     * Tells if a ha action is in progress.
     * 
     * @return true while the timeout after stopping the cluster has not elapsed
     */
    public boolean isHaActionInProgress() {
        // The value is shared across sessions; see haActionInProgress.
        return haActionInProgress;
    }

    /**
     * Method to expose create cluster flag to page
     * 
     * @return boolean
     */
    public boolean isCreateClusterAllowed() {
        // Uses haInfo as last loaded and does not reload. Creation needs both no existing cluster
        // and no upgrade in any of the states isPlatformUpgradeInProgress checks.
        if (!haInfo.isClusterCreated())
        {
            if (!isPlatformUpgradeInProgress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method to expose start cluster flag to page
     * 
     * @return boolean
     */
    public boolean isStartClusterAllowed() {
        // The cluster's own permission comes from haInfo as last loaded, and an upgrade in
        // progress vetoes it.
        if (haInfo.isStartClusterAllowed()) {
            if (!isPlatformUpgradeInProgress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method to expose remove cluster flag to page
     * 
     * @return boolean
     */
    public boolean isRemoveClusterAllowed() {
        // Same rule as start: haInfo must permit it and no platform upgrade may be in progress.
        if (haInfo.isRemoveClusterAllowed()) {
            if (!isPlatformUpgradeInProgress()) {
                return true;
            }
        }
        return false;
    }

    /*
     * Method to expose is platform upgrade in progress to page
     */
    public boolean isPlatformUpgradeInProgress() {
        // Without an injected workflow no upgrade is assumed, so the create, start and remove
        // actions stay allowed.
        if (null == puWorkflow) {
            logger.warn("isPlatformUpgradeInProgress(): puWorkflow object is null");
            return false;
        }
        if (puWorkflow.isWorkflowInProgress()) {
            if (logger.isFineEnabled()) {
                logger.fine("puWorkflow isWorkflowInProgress(): " + puWorkflow.isWorkflowInProgress());
            }
            return true;
        }
        try {
            if (logger.isFineEnabled()) {
                logger.fine("isPlatformUpgradeInProgress(): puWorkflow.isCondition(): "
                        + puWorkflow.isCondition() + ", puWorkflow.isRollback(): "
                        + puWorkflow.isRollback());
            }
            // A pending upgrade condition or rollback blocks actions just as a running workflow
            // does.
            if (puWorkflow.isCondition() || puWorkflow.isRollback()) {
                return true;
            }
        } catch (Exception e) {
            // If these checks throw, the error is only logged and false is returned, so actions
            // are not blocked.
            logger.error("An error occurred while testing platform upgrade condition: "
                    + e.getClass() + ": " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Clears the HA action in progress flag once the timeout has elapsed
     */
    class HaActionTimeoutTask extends TimerTask {
        @Override
        public void run() {
            logger.info("The HA Action has been timed-out. HA actions are now allowed.");
            // Runs on the Timer's own thread, not a request thread, and clears the flag for all
            // sessions at once.
            haActionInProgress = false;
        }
    }
}
