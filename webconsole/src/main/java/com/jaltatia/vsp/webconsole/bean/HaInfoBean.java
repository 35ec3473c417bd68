package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.action.UserOperations;
import com.jaltatia.vsp.webconsole.bean.HaDrbdInfoBean.DrbdStatusEnum;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessagesUtil;
import com.jaltatia.vsp.webconsole.util.PropertyHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.faces.model.SelectItem;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.annotations.Name;

/**
 * This class holds information about the HA cluster state
 */
@Name("haInfo")
public class HaInfoBean implements Serializable, MessageConstants {
    /** Default for sync rate */
    public static final int DEFAULT_SYNC_RATE = 30;

    /** Default text for DRBD state */
    private static final String STR_NOT_SYNCING = "Not syncing";

    // global status values as reported in the "globalStatus" property

    /** The cluster is not initialized. */
    public static final String STATUS_NOT_INITIALIZED = "NOT_INITIALIZED";

    /** The cluster is initialized. */
    public static final String STATUS_INITIALIZED = "INITIALIZED";

    /** The cluster is configured. */
    public static final String STATUS_CONFIGURED = "CONFIGURED";

    /** The cluster is started. */
    public static final String STATUS_STARTED = "STARTED";

    /**
     * Keep this value fixed so that serialized instances written before a change can still be read
     * back.
     */
    private static final long serialVersionUID = 2524105236638994035L;

    private static final Logger logger = LoggerHelper.getLogger(HaInfoBean.class);

    /** Separator used for list output */
    private static final String STATUS_MSG_SEPARATOR = ", ";

    /**
     * Filled by setDefaultUserNames with one item per advanced admin user, using the uid as both
     * value and label.
     */
    public List<SelectItem> advAdminUsersList;

    /**
     * Ordered from least to most set up. setStatusFlags maps each constant to the STATUS_ string
     * of the same name. isClusterCreated treats CONFIGURED and STARTED as created, and only
     * STARTED counts as running.
     */
    public enum FailoverStatusEnum {
        /** Status unknown or not initialized. */
        NOT_INITIALIZED,
        /** The cluster is initialized. */
        INITIALIZED,
        /** The cluster was configured but not started. */
        CONFIGURED,
        /** The cluster was configured and started. */
        STARTED
    }

    private FailoverStatusEnum status;
    private boolean localCrmRunning;
    private boolean remoteCrmRunning;
    private boolean remotePublicLinkUp;
    private boolean remoteCrossLinkUp;
    private String globalStatus;
    private String activeNode;
    private String preferredNode;
    private String networkInterface;
    private String crossoverInterface;
    private String localNodeName;
    private String localFullName;
    private String localNetworkAddress;
    private String localCrossoverAddress;
    private String remoteNodeName;
    private String remoteFullName;
    private String remoteNetworkAddress;
    private String remoteCrossoverAddress;
    /**
     * Left null by both constructors. It is set only by setDrbdStatus, which setFromProperties
     * calls.
     */
    private DrbdStatusEnum drbdStatus;
    private List<HaDrbdInfoBean> drbdStatusBeans;
    /**
     * The three anyDevice flags are written only through their setters at the end of
     * setDrbdStatus, and only while the cluster is running. When it is not running they keep
     * whatever values they had before.
     */
    private boolean anyDeviceSyncing = false;
    private boolean anyDevicePaused = false;
    private boolean anyDeviceDisconnected = false;
    private String localCdomIpAddress;
    /**
     * The initial value is DEFAULT_SYNC_RATE. It is only a starting value, and setDefaultSpeed
     * replaces it.
     */
    private Integer defaultSpeed = new Integer(DEFAULT_SYNC_RATE);
    private List<SelectItem> activeNetworkInterfaces;
    private List<SelectItem> publicNetworkInterfaces;
    private String remoteCdomIpAddress;
    private String remoteNodeCdomPassword;
    private String selectedUserName;
    private List<SelectItem> adminUserNames;
    private boolean haNicAvailable = false;
    private boolean stonithEnabled = false;

    /** Default constructor */
    public HaInfoBean() {
    }

    /**
     * Constructor initializing members
     */
    public HaInfoBean(
            FailoverStatusEnum status,
            String activeNode,
            String preferredNode,
            String networkInterface,
            String crossoverInterface,
            String localNodeName,
            String localFullName,
            String localNetworkAddress,
            String localCrossoverAddress,
            String remoteNodeName,
            String remoteFullName,
            String remoteNetworkAddress,
            String remoteCrossoverAddress,
            List<HaDrbdInfoBean> drbdStatusBeans,
            boolean anyDeviceSyncing,
            List<SelectItem> activeNetworkInterfaces,
            List<SelectItem> publicNetworkInterfaces,
            String udomIpAddress,
            boolean stonithEnabled) {

        // Only the fields passed in are set. globalStatus, drbdStatus, the CRM and link flags and
        // the paused and disconnected flags keep their defaults, and haNicAvailable stays false
        // even when active interfaces are given. udomIpAddress is stored as the local Cdom
        // address.
        this.status = status;
        this.activeNode = activeNode;
        this.preferredNode = preferredNode;
        this.networkInterface = networkInterface;
        this.crossoverInterface = crossoverInterface;
        this.localNodeName = localNodeName;
        this.localFullName = localFullName;
        this.localNetworkAddress = localNetworkAddress;
        this.localCrossoverAddress = localCrossoverAddress;
        this.remoteNodeName = remoteNodeName;
        this.remoteFullName = remoteFullName;
        this.remoteNetworkAddress = remoteNetworkAddress;
        this.remoteCrossoverAddress = remoteCrossoverAddress;
        this.drbdStatusBeans = drbdStatusBeans;
        this.anyDeviceSyncing = anyDeviceSyncing;
        this.activeNetworkInterfaces = activeNetworkInterfaces;
        this.publicNetworkInterfaces = publicNetworkInterfaces;
        this.localCdomIpAddress = udomIpAddress;
        this.stonithEnabled = stonithEnabled;
    }

    /**
     * Loads HaInfoBean with provided input from java properties
     * @param props java properties object
     */
    public void setFromProperties(Properties props) {
        // The order of the steps matters. setStatusFlags runs first because setDrbdStatus relies
        // on isRunning(). The active interface list is stored before setSelectedNetInterfaces,
        // which reads that field. The DRBD beans are stored before setDrbdStatus walks them.
        // Missing string properties become "", except drbdStatus.
        logger.finest("setFromProperties() start call");

        setStatusFlags(props);

        setActiveNode(PropertyHelper.getStringProperty(props, "activeNode", ""));
        setPreferredNode(PropertyHelper.getStringProperty(props, "preferredNode", ""));
        setLocalNodeName(PropertyHelper.getStringProperty(props, "localNodeName", ""));
        setLocalFullName(PropertyHelper.getStringProperty(props, "localFullName", ""));
        setLocalNetworkAddress(PropertyHelper.getStringProperty(props, "localNetworkAddress", ""));
        setLocalCrossoverAddress(PropertyHelper.getStringProperty(props, "localCrossoverAddress", ""));
        setRemoteNodeName(PropertyHelper.getStringProperty(props, "remoteNodeName", ""));
        setRemoteFullName(PropertyHelper.getStringProperty(props, "remoteFullName", ""));
        setRemoteNetworkAddress(PropertyHelper.getStringProperty(props, "remoteNetworkAddress", ""));
        setRemoteCrossoverAddress(PropertyHelper.getStringProperty(props, "remoteCrossoverAddress", ""));
        setLocalCdomIpAddress(PropertyHelper.getStringProperty(props, "udomIpAddress", ""));

        String networkInterface = PropertyHelper.getStringProperty(props, "networkInterface", "");
        setNetworkInterface(networkInterface);

        String selectedIface = PropertyHelper.getStringProperty(props, "crossoverInterface", "");
        setCrossoverInterface(selectedIface);

        // This list always holds exactly one item, the configured public interface. It has that
        // one item even when the property is missing and the item is "".
        List<SelectItem> publicInterfaces = new ArrayList<SelectItem>();
        publicInterfaces.add(new SelectItem(networkInterface, networkInterface));
        setPublicNetworkInterfaces(publicInterfaces);

        List<SelectItem> activeInterfaces = new ArrayList<SelectItem>();
        String activeNetworkIfcsString = PropertyHelper.getStringProperty(props, "activeNetworkIfcs", "");
        // A missing or empty property leaves the list empty, so haNicAvailable ends up false.
        // Entries are used exactly as split. "eth0,eth1" gives two items, "eth0, eth1" keeps the
        // leading space in " eth1", and "eth0,,eth1" gives an empty middle item.
        if (!StringUtils.isEmpty(activeNetworkIfcsString)) {
            String[] nicsArray = activeNetworkIfcsString.split(",");
            for (String nic : nicsArray) {
                activeInterfaces.add(new SelectItem(nic, nic));
            }
        }
        setActiveNetworkInterfaces(activeInterfaces);
        setSelectedNetInterfaces(props);

        setStonithEnabled((PropertyHelper.getBoolProperty(props, "stonithEnabled")));

        // An absent property defaults to the "not syncing" text, so an absent status and an
        // explicit one (compared ignoring case) both take the first branch with no device beans.
        String strDrbdStatus = PropertyHelper.getStringProperty(props, "drbdStatus", STR_NOT_SYNCING);

        List<HaDrbdInfoBean> statusBeans;
        if (STR_NOT_SYNCING.equalsIgnoreCase(strDrbdStatus)) {
            // drbd is not in use
            drbdStatus = DrbdStatusEnum.NOT_USED;
            statusBeans = new ArrayList<HaDrbdInfoBean>();
        } else {
            statusBeans = HaDrbdInfoBean.parseString(strDrbdStatus);
        }

        setDrbdStatusBeans(statusBeans);
        setDrbdStatus();
        // This runs on every load and calls UserOperations.loadAdvAdminUsers.
        setDefaultUserNames();

        logger.finest("setFromProperties() end call");
    }

    /**
     * Sets status, localCrmRunning, remoteCrmRunning, remotePublicLinkUp, remoteCrossLinkUp flags from properties
     * @param props
     */
    private void setStatusFlags(Properties props) {
     // Check the global status
        String haStatus = PropertyHelper.getStringProperty(props, "globalStatus", "");
        // The raw string is kept as received. The enum below is derived from it by exact,
        // case-sensitive matching. An empty or unrecognized value, for example "started", gives
        // NOT_INITIALIZED.
        setGlobalStatus(haStatus);
        if (haStatus.length() > 0) {

            if (STATUS_STARTED.equals(haStatus)) {
                setStatus(FailoverStatusEnum.STARTED);
            }
            else if (STATUS_CONFIGURED.equals(haStatus)) {
                setStatus(FailoverStatusEnum.CONFIGURED);
            }
            else if (STATUS_INITIALIZED.equals(haStatus)) {
                setStatus(FailoverStatusEnum.INITIALIZED);
            }
            else {
                setStatus(FailoverStatusEnum.NOT_INITIALIZED);
            }
        }
        else {
            setStatus(FailoverStatusEnum.NOT_INITIALIZED);
        }

        setLocalCrmRunning(PropertyHelper.getBoolProperty(props, "localCrmRunning"));
        setRemoteCrmRunning(PropertyHelper.getBoolProperty(props, "remoteCrmRunning"));
        setRemotePublicLinkUp(PropertyHelper.getBoolProperty(props, "remotePubLink"));
        setRemoteCrossLinkUp(PropertyHelper.getBoolProperty(props, "remoteXoverLink"));
    }
    
    /**
     * Sets whether any active network NIC is available
     * @param props
     */
    private void setSelectedNetInterfaces(Properties props) {
        // The props argument is not read. Availability depends only on the activeNetworkInterfaces
        // field, so that field must already be set.
        if (null != activeNetworkInterfaces && !activeNetworkInterfaces.isEmpty()) {
            setHaNicAvailable(true);
        } else {
            setHaNicAvailable(false);
        }
    }
    /**
     * Method to set default usernames list
     */
    private void setDefaultUserNames() {
        // The admin user name list is always reset to an empty list here. Only the advanced admin
        // list is filled.
        List<SelectItem> adminUserNames = new ArrayList();
        setAdminUserNames(adminUserNames);

        UserOperations userOp = new UserOperations();
        List<UserDisplay> advAdminUsers = userOp.loadAdvAdminUsers();

        advAdminUsersList = new ArrayList<SelectItem>();
        for (int i = 0; i < advAdminUsers.size(); i++) {
            advAdminUsersList.add(new SelectItem(advAdminUsers.get(i).getUid(), advAdminUsers.get(i).getUid()));
        }
        setAdvAdminUsersList(advAdminUsersList);
    }

    /**
     * Returns list of advanced admin users
     * @return
     */
    public List<SelectItem> getAdvAdminUsersList() {
        return advAdminUsersList;
    }

    /**
     * Sets list of advanced admin users
     * @param advAdminUsersList
     * @return
     */
    public List<SelectItem> setAdvAdminUsersList(List<SelectItem> advAdminUsersList) {
        // Returns the same list it was given.
        this.advAdminUsersList = advAdminUsersList;
        return advAdminUsersList;
    }

    /**
     * Checks if the NIC exists
     * @param netIface
     * @return
     */
    public boolean nicExistsAndIsVaialable(String netIface) {
        // This is an exact, case-sensitive match on each item's value. A null list or a null
        // argument gives false, because equals(null) is false.
        if (null != activeNetworkInterfaces) {
            for (SelectItem activeIf: activeNetworkInterfaces) {
                if (activeIf.getValue().equals(netIface)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Format HA state for output
     * @return formatted String
     */
    public String getStatus() {
        String message = "";

        // When running, "Running" needs both DRBD CONNECTED and the remote CRM up. If the remote
        // CRM is down, standalone is reported whatever the DRBD state is. Any other case uses the
        // DRBD text from getDrbdStatus.
        if (isRunning()) {
            if (DrbdStatusEnum.CONNECTED.equals(drbdStatus) && isRemoteCrmRunning()) {
                message = MessagesUtil.getMessage("ha_status_running", "Running");
            } else if (!isRemoteCrmRunning()) {
                // remote crm is not running, report standalone mode directly
                message = MessagesUtil.getMessage("ha_drbd_status_standalone", "Standalone mode");
            } else {
                message = getDrbdStatus();
            }
        }
        else if (isClusterCreated()) {
            // Node roles are matched against "local" and "remote", ignoring case.
            if (isLocalNode(preferredNode)) {
                message = MessagesUtil.getMessage("ha_status_on_preferred", "(Preferred node)");
            } else if (isRemoteNode(preferredNode)) {
                message = MessagesUtil.getMessage("ha_status_on_standby", "(Standby node)");
            } else {
                //we should not get here. this case is added for completeness
                message = MessagesUtil.getMessage("ha_status_on_unknown", "(Unknown node)");
            }
            // For example, a stopped cluster on the preferred node reads "(Preferred node),
            // Configured, Stopped".
            message += STATUS_MSG_SEPARATOR + MessagesUtil.getMessage("ha_status_configured", "Configured");
            message += STATUS_MSG_SEPARATOR + MessagesUtil.getMessage("ha_status_stopped", "Stopped");
        } else {
            message = MessagesUtil.getMessage("ha_status_not_configured", "Not configured");
        }

        return message;

    }

    /**
     * Sets drbd status for all cluster devices
     */
    private void setDrbdStatus() {
        // Local variables shadow the fields so that the scan starts from false each time. Only the
        // final values are stored.
        if (isRunning()) {
            this.drbdStatus = DrbdStatusEnum.CONNECTED;
            boolean anyDeviceSyncing = false;
            boolean anyDevicePaused = false;
            boolean anyDeviceDisconnected = false;

            // The beans are scanned in list order, and only the first match in each category sets
            // its flag. A later paused device overwrites a SYNCING result with PAUSED, but
            // anyDeviceSyncing stays true. The first STANDALONE or WAITING_FOR_CONN device ends
            // the scan, so devices after it are not examined. For example, [syncing, paused] gives
            // PAUSED with both flags true, while [standalone, syncing] gives STANDALONE with only
            // the disconnected flag set.
            for(HaDrbdInfoBean drbdBean: drbdStatusBeans) {
                if(!anyDeviceSyncing && drbdBean.isSyncing()) {
                    anyDeviceSyncing = true;
                    this.drbdStatus = DrbdStatusEnum.SYNCING;
                } else if(!anyDevicePaused && DrbdStatusEnum.PAUSED.equals(drbdBean.getDrbdStatus())) {
                    anyDevicePaused = true;
                    this.drbdStatus = DrbdStatusEnum.PAUSED;
                } else if (!anyDeviceDisconnected && DrbdStatusEnum.STANDALONE.equals(drbdBean.getDrbdStatus())) {
                    anyDeviceDisconnected = true;
                    this.drbdStatus = DrbdStatusEnum.STANDALONE;
                    break;
                } else if (!anyDeviceDisconnected && DrbdStatusEnum.WAITING_FOR_CONN.equals(drbdBean.getDrbdStatus())) {
                  anyDeviceDisconnected = true;
                  this.drbdStatus = DrbdStatusEnum.WAITING_FOR_CONN;
                  break;
              }
            }
            setAnyDeviceSyncing(anyDeviceSyncing);
            setAnyDevicePaused(anyDevicePaused);
            setAnyDeviceDisconnected(anyDeviceDisconnected);
        } else {
            // When not running, only the enum is reset and the device flags are left untouched.
            this.drbdStatus = DrbdStatusEnum.NOT_USED;
        }
    }

    /**
     * Returns cluster status for all devices 
     * @return
     */
    public String getDrbdStatus() {
        String message = "";
        // NOT_USED is checked first so that device flags left over from an earlier load cannot
        // affect the text. After that the precedence is disconnected, then syncing, then paused.
        // The [syncing, paused] case therefore reads "Connected and syncing" even though the enum
        // is PAUSED.
        if (this.drbdStatus == DrbdStatusEnum.NOT_USED) {
            message = MessagesUtil.getMessage("ha_drbd_status_not_used", "Not used");
        } else if (isAnyDeviceDisconnected()) {
            // A disconnected device maps to exactly one of these two texts, because setDrbdStatus
            // sets the flag together with STANDALONE or WAITING_FOR_CONN.
            if (this.drbdStatus == DrbdStatusEnum.WAITING_FOR_CONN) {
                message = MessagesUtil.getMessage("ha_drbd_status_wait_fc", "Waiting for connection");
            } else {
                message = MessagesUtil.getMessage("ha_drbd_status_standalone", "Standalone mode");
            }
        } else if (isAnyDeviceSyncing()) {
            message = MessagesUtil.getMessage("ha_drbd_status_syncing", "Connected and syncing");
        } else if (isAnyDevicePaused()) {
            message = MessagesUtil.getMessage("ha_drbd_status_pausedsyn", "Paused sync");
        } else if (isClusterCreated()) {
            if (this.drbdStatus == DrbdStatusEnum.STANDALONE) {
                message = MessagesUtil.getMessage("ha_drbd_status_standalone", "Standalone mode");
            } else {
                message = MessagesUtil.getMessage("ha_drbd_status_connected", "Connected");
            }
        } else {
            // Reached when the cluster is neither configured nor started and no device flag is
            // set.
            message = MessagesUtil.getMessage("ha_drbd_status_standalone", "Standalone mode");
        }
        return message;
    }

    public void setStatus(FailoverStatusEnum status) {
        this.status = status;
    }

    public Integer getDefaultSpeed() {
        return defaultSpeed;
    }

    public void setDefaultSpeed(Integer defaultSpeed) {
        this.defaultSpeed = defaultSpeed;
    }

    /**
     * Is HA cluster is in STARTED or CONFIGURED state ?
     * @return
     */
    public boolean isClusterCreated() {
        return (FailoverStatusEnum.CONFIGURED.equals(status) || FailoverStatusEnum.STARTED.equals(status));
    }

    /**
     * Is HA cluster is in STARTED state ?
     * @return
     */
    public boolean isRunning() {
        return (FailoverStatusEnum.STARTED.equals(status));
    }

    /**
     * Is HA cluster is not in STARTED state ?
     * @return
     */
    public boolean isNotRunning() {
        // This is the plain negation of isRunning(), so every state other than STARTED counts,
        // including NOT_INITIALIZED.
        return (!isRunning() ? true : false);
    }

    /**
     * Returns HA global status
     * @return
     */
    public String getGlobalStatus() {
        return globalStatus;
    }

    /**
     * Sets HA global status
     * @param globalStatus
     */
    public void setGlobalStatus(String globalStatus) {
        this.globalStatus = globalStatus;
    }

    /**
     * Returns preferred node of HA cluster 
     * @return
     */
    public String getPreferredNode() {
        return preferredNode;
    }

    /**
     * Sets preferred system node for HA cluster
     * @param preferredNode
     */
    public void setPreferredNode(String preferredNode) {
        this.preferredNode = preferredNode;
    }

    /**
     * Returns current network interface of HA cluster 
     * @return
     */
    public String getNetworkInterface() {
        return networkInterface;
    }

    /**
     * Sets current network interface for HA cluster
     * @param networkInterface
     */
    public void setNetworkInterface(String networkInterface) {
        this.networkInterface = networkInterface;
    }

    /**
     * Returns cross over network interface of HA cluster
     * @return
     */
    public String getCrossoverInterface() {
        return crossoverInterface;
    }

    /**
     * Sets current cross over network interface for HA cluster
     * @param crossoverInterface
     */
    public void setCrossoverInterface(String crossoverInterface) {
        this.crossoverInterface = crossoverInterface;
    }

    /**
     * Returns HA cluster local node name
     * @return
     */
    public String getLocalNodeName() {
        return localNodeName;
    }

    /**
     * Sets HA cluster local node name
     * @param localNodeName
     */
    public void setLocalNodeName(String localNodeName) {
        this.localNodeName = localNodeName;
    }

    /**
     * Returns HA cluster full name of local node
     * @return
     */
    public String getLocalFullName() {
        return localFullName;
    }

    /**
     * Sets HA cluster full name of local node
     * @param localFullName
     */
    public void setLocalFullName(String localFullName) {
        this.localFullName = localFullName;
    }

    /**
     * Returns HA cluster local network address
     * @return
     */
    public String getLocalNetworkAddress() {
        return localNetworkAddress;
    }

    /**
     * Sets HA cluster local network address
     * @param localNetworkAddress
     */
    public void setLocalNetworkAddress(String localNetworkAddress) {
        this.localNetworkAddress = localNetworkAddress;
    }

    /**
     * Returns HA cluster local cross over address
     * @return
     */
    public String getLocalCrossoverAddress() {
        return localCrossoverAddress;
    }

    /**
     * Sets HA cluster local cross over address
     * @param localCrossoverAddress
     */
    public void setLocalCrossoverAddress(String localCrossoverAddress) {
        this.localCrossoverAddress = localCrossoverAddress;
    }

    /**
     * Returns remote HA system node name
     * @return
     */
    public String getRemoteNodeName() {
        return remoteNodeName;
    }

    /**
     * Sets remote HA system node name
     * @param remoteNodeName
     */
    public void setRemoteNodeName(String remoteNodeName) {
        this.remoteNodeName = remoteNodeName;
    }

    /**
     * Returns full remote HA system node name
     * @return
     */
    public String getRemoteFullName() {
        return remoteFullName;
    }

    /**
     * Sets full remote HA system node name
     * @param remoteFullName
     */
    public void setRemoteFullName(String remoteFullName) {
        this.remoteFullName = remoteFullName;
    }

    /**
     * Returns remote HA system network address
     * @return
     */
    public String getRemoteNetworkAddress() {
        return remoteNetworkAddress;
    }

    /**
     * Sets remote HA system network address
     * @param remoteNetworkAddress
     */
    public void setRemoteNetworkAddress(String remoteNetworkAddress) {
        this.remoteNetworkAddress = remoteNetworkAddress;
    }

    /**
     * Returns remote HA system cross over address
     * @return
     */
    public String getRemoteCrossoverAddress() {
        return remoteCrossoverAddress;
    }

    /**
     * sets remote HA system cross over address
     * @param remoteCrossoverAddress
     */
    public void setRemoteCrossoverAddress(String remoteCrossoverAddress) {
        this.remoteCrossoverAddress = remoteCrossoverAddress;
    }

    /**
     * Returns HA system current active node
     * @return
     */
    public String getActiveNode() {
        return activeNode;
    }

    /**
     * sets HA system current active node 
     * @param activeNode
     */
    public void setActiveNode(String activeNode) {
        this.activeNode = activeNode;
    }

    /**
     * Returns drbd statuses for all HA devices 
     * @return
     */
    public List<HaDrbdInfoBean> getDrbdStatusBeans() {
        return drbdStatusBeans;
    }

    /**
     * Sets HA cluster drbd statuses for all devices on this node
     * @param drbdStatusBeans
     */
    public void setDrbdStatusBeans(List<HaDrbdInfoBean> drbdStatusBeans) {
        this.drbdStatusBeans = drbdStatusBeans;
    }

    /**
     * Returns local UDOM Ip address   
     * @return
     */
    public String getLocalCdomIpAddress() {
        return localCdomIpAddress;
    }

    /**
     * Sets local UDOM Ip address
     * @param localCdomIpAddress
     */
    public void setLocalCdomIpAddress(String localCdomIpAddress) {
        this.localCdomIpAddress = localCdomIpAddress;
    }

    /**
     * Returns list of available/active network interfaces
     * @return
     */
    public List<SelectItem> getActiveNetworkInterfaces() {
        return activeNetworkInterfaces;
    }

    /**
     * Sets list of available/active network interfaces
     * @param activeNetworkInterfaces
     */
    public void setActiveNetworkInterfaces(List<SelectItem> activeNetworkInterfaces) {
        this.activeNetworkInterfaces = activeNetworkInterfaces;
    }

    /**
     * Returns list of public network interfaces
     * @return
     */
    public List<SelectItem> getPublicNetworkInterfaces() {
        return publicNetworkInterfaces;
    }

    /**
     * Sets list of public network interfaces
     * @param publicNetworkInterfaces
     */
    public void setPublicNetworkInterfaces(List<SelectItem> publicNetworkInterfaces) {
        this.publicNetworkInterfaces = publicNetworkInterfaces;
    }

    /**
     * Provides current HA active node name
     * @return
     */
    public String getActiveNodeName() {

        // Returns "" when activeNode is neither "local" nor "remote", ignoring case, including
        // when it is null.
        if (isLocalNode(this.activeNode)) {
            return localFullName;
        }
        else if (isRemoteNode(this.activeNode)) {
            return remoteFullName;
        }
        return "";
    }

    /**
     * Provides current HA preferred node name
     * @return
     */
    public String getPreferredNodeName() {

        // Same rule as getActiveNodeName, applied to preferredNode.
        if (isLocalNode(this.preferredNode)) {
            return localFullName;
        }
        else if (isRemoteNode(this.preferredNode)) {
            return remoteFullName;
        }
        return "";
    }

    /**
     * Returns true if any device is syncing otherwise returns false
     * @return
     */
    public boolean isAnyDeviceSyncing() {
        return anyDeviceSyncing;
    }

    /**
     * Sets true if any device is syncing otherwise sets false
     * @param anyDeviceSyncing
     */
    public void setAnyDeviceSyncing(boolean anyDeviceSyncing) {
        this.anyDeviceSyncing = anyDeviceSyncing;
    }

    /**
     * Returns true if any device is paused otherwise returns false
     * @return
     */
    public boolean isAnyDevicePaused() {
        return anyDevicePaused;
    }

    /**
     * Sets true if any device is paused otherwise sets false
     * @param anyDevicePaused
     */
    public void setAnyDevicePaused(boolean anyDevicePaused) {
        this.anyDevicePaused = anyDevicePaused;
    }

    /**
     * Determines if remove cluster operation is allowed
     * @return
     */
    public boolean isRemoveClusterAllowed() {
        // Removing, configuring Stonith and starting all share this rule: the cluster must be
        // configured and must not be started.
        if (isClusterCreated() && isNotRunning()) {
            return true;
        }

        return false;
    }

    /**
     * Determines if configure Stonith operation is allowed
     * @return
     */
    public boolean isConfigureStonithAllowed() {

        if (isClusterCreated() && isNotRunning()) {
            return true;
        }

        return false;
    }

    /**
     * Determines if start cluster operation is allowed
     * @return
     */
    public boolean isStartClusterAllowed() {

        if (isClusterCreated() && isNotRunning()) {
            return true;
        }

        return false;
    }

    /**
     * Determines if stop cluster operation is allowed
     * @return
     */
    public boolean isStopClusterAllowed(){

        // The cluster must be started, and the two remote link flags must agree. Public up with
        // crossover down, or the reverse, blocks stopping, and so blocks every check built on this
        // one.
        if (isClusterCreated() && isRunning() && bothLinksUpOrDown()) {
            return true;
        }

        return false;
    }

    /**
     * Determines if switch over operation is allowed
     * @return
     */
    public boolean isSwitchoverAllowed() {

        // Switchover adds stricter conditions on top of the stop rule. The remote CRM must be
        // running, no device may be syncing, paused or disconnected, and both remote links must be
        // up, not merely agree.
        if (isStopClusterAllowed()) {
            return remoteCrmRunning
                    && !anyDeviceSyncing
                    && !anyDevicePaused
                    && !anyDeviceDisconnected
                    && remotePublicLinkUp
                    && remoteCrossLinkUp;
        }

        return false;
    }

    /**
     * Determines if stop CRM operation is allowed
     * @return
     */
    public boolean isStopCRMAllowed() {

        // With the stop rule met, stop CRM and start CRM are exclusive, and exactly one of them is
        // allowed depending on remoteCrmRunning.
        if (isStopClusterAllowed()) {
            return remoteCrmRunning;
        }

        return false;
    }

    /**
     * Determines if start CRM operation is allowed
     * @return
     */
    public boolean isStartCRMAllowed() {

        if (isStopClusterAllowed()) {
            return !remoteCrmRunning;
        }

        return false;
    }

    /**
     * Has HA NIC is available/configured
     * @return
     */
    public boolean isHaNicAvailable() {
        return haNicAvailable;
    }

    /**
     * Sets is HA NIC is available/configured
     * @param haNicAvailable
     */
    public void setHaNicAvailable(boolean haNicAvailable) {
        this.haNicAvailable = haNicAvailable;
    }

    /**
     * Returns UDOM Ip Address of remote HA node 
     * @return
     */
    public String getRemoteCdomIpAddress() {
        return remoteCdomIpAddress;
    }

    /**
     * Sets UDOM Ip Address of remote HA node
     * @param remoteCdomIpAddress
     */
    public void setRemoteCdomIpAddress(String remoteCdomIpAddress) {
        this.remoteCdomIpAddress = remoteCdomIpAddress;
    }

    /**
     * Returns remote HA node UDOM user password
     * @return
     */
    public String getRemoteNodeCdomPassword() {
        return remoteNodeCdomPassword;
    }

    /**
     * Sets remote HA node UDOM user password
     * @param remoteNodeCdomPassword
     */
    public void setRemoteNodeCdomPassword(String remoteNodeCdomPassword) {
        this.remoteNodeCdomPassword = remoteNodeCdomPassword;
    }

    /**
     * Returns selected user name
     * @return
     */
    public String getSelectedUserName() {
        return selectedUserName;
    }

    /**
     * Sets selected user name
     * @param selectedUserName
     */
    public void setSelectedUserName(String selectedUserName) {
        this.selectedUserName = selectedUserName;
    }

    /**
     * Returns list of admin user names
     * @return
     */
    public List<SelectItem> getAdminUserNames() {
        return adminUserNames;
    }

    /**
     * Sets list of admin user names
     * @param adminUserNames
     */
    public void setAdminUserNames(List<SelectItem> adminUserNames) {
        this.adminUserNames = adminUserNames;
    }

    /**
     * Returns if local CRM is running 
     * @return
     */
    public boolean isLocalCrmRunning() {
        return localCrmRunning;
    }

    /**
     * Sets if local CRM is running
     * @param localCrmRunning
     */
    public void setLocalCrmRunning(boolean localCrmRunning) {
        this.localCrmRunning = localCrmRunning;
    }

    /**
     * Returns if remote CRM is running 
     * @return
     */
    public boolean isRemoteCrmRunning() {
        return remoteCrmRunning;
    }

    /**
     * Sets if remote CRM is running
     * @param remoteCrmRunning
     */
    public void setRemoteCrmRunning(boolean remoteCrmRunning) {
        this.remoteCrmRunning = remoteCrmRunning;
    }

    /**
     * Returns if remote public link is up or down
     * @return
     */
    public boolean isRemotePublicLinkUp() {
        return remotePublicLinkUp;
    }

    /**
     * Sets if remote public link is up or down
     * @param remotePublicLinkUp
     */
    public void setRemotePublicLinkUp(boolean remotePublicLinkUp) {
        this.remotePublicLinkUp = remotePublicLinkUp;
    }

    /**
     * Returns if remote cross over link is up or down
     * @return
     */
    public boolean isRemoteCrossLinkUp() {
        return remoteCrossLinkUp;
    }

    /**
     * Sets if remote cross over link is up or down
     * @param remoteCrossLinkUp
     */
    public void setRemoteCrossLinkUp(boolean remoteCrossLinkUp) {
        this.remoteCrossLinkUp = remoteCrossLinkUp;
    }

    /**
     * Set together with a STANDALONE or WAITING_FOR_CONN result. It blocks switchover and takes
     * precedence in getDrbdStatus.
     */
    public boolean isAnyDeviceDisconnected() {
        return anyDeviceDisconnected;
    }

    public void setAnyDeviceDisconnected(boolean anyDeviceDisconnected) {
        this.anyDeviceDisconnected = anyDeviceDisconnected;
    }

    /**
     * Returns if Stonith is enabled.
     * @return
     */
    public boolean isStonithEnabled() {
        return stonithEnabled;
    }

    /**
     * Sets if Stonith is enabled.
     * @param stonithEnabled
     */
    public void setStonithEnabled(boolean stonithEnabled) {
        this.stonithEnabled = stonithEnabled;
    }

    /**
     * Determines if this is the local node
     * @param curNode
     * @return
     */
    private boolean isLocalNode(String curNode) {
        // equalsIgnoreCase returns false for null, so a missing node value counts as neither local
        // nor remote.
        if ("local".equalsIgnoreCase(curNode)) {
            return true;
        }

        return false;
    }

    /**
     * Determines if this is the remote node
     * @param curNode
     * @return
     */
    private boolean isRemoteNode(String curNode) {
        if ("remote".equalsIgnoreCase(curNode)) {
            return true;
        }

        return false;
    }

    /**
     * Determines if both links up/down
     * @return
     */
    private boolean bothLinksUpOrDown() {
        //if both remote public link and remote crossover link are either true or false they are both up or both down
        //therefore we return true if the negation of their XOR is true
        return !(isRemotePublicLinkUp() ^ isRemoteCrossLinkUp());
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The remote password, the selected user, the admin name lists and the paused and
        // disconnected flags are not included in this output.
        StringBuilder builder = new StringBuilder(256);

        builder.append("\nstatus: ").append(status)
                .append("\nglobalStatus: ").append(globalStatus)
                .append("\nactiveNode: ").append(activeNode)
                .append("\npreferredNode: ").append(preferredNode)
                .append("\nnetworkInterface: ").append(networkInterface)
                .append("\ncrossoverInterface: ").append(crossoverInterface)
                .append("\nlocalNodeName: ").append(localNodeName)
                .append("\nlocalFullName: ").append(localFullName)
                .append("\nlocalNetworkAddress: ").append(localNetworkAddress)
                .append("\nlocalCrossoverAddress: ").append(localCrossoverAddress)
                .append("\nremoteNodeName: ").append(remoteNodeName)
                .append("\nremoteFullName: ").append(remoteFullName)
                .append("\nremoteNetworkAddress: ").append(remoteNetworkAddress)
                .append("\nremoteCrossoverAddress: ").append(remoteCrossoverAddress)
                .append("\ndrbdStatusBeans: ").append(drbdStatusBeans)
                .append("\nanyDeviceSyncing: ").append(anyDeviceSyncing)
                .append("\nlocalCdomIpAddress: ").append(localCdomIpAddress)
                .append("\nstonithEnabled: ").append(stonithEnabled)
                .append("\nactiveNetworkInterfaces: ").append(activeNetworkInterfaces)
                .append("\npublicNetworkInterfaces: ").append(publicNetworkInterfaces);

        return builder.toString();
    }
}
