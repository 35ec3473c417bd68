/*
 * Parses the text of a DRBD status command into one bean per device and holds that device's fields
 * for display on an HA page. parseString splits the input into records on "||" and each record
 * into columns on "|". It reads the columns in a fixed order: "index:name", connection state,
 * role, data status, protocol, and then either a sync group that begins "synced:" or a mount point
 * and FS type. The connection state string is reduced to a DrbdStatusEnum by
 * setDrbdStatusFromString, which both the parser and the full constructor call, and isConnected
 * reads that enum. Fields absent from a record keep their defaults: "" or "-", devIndex -1 and
 * NOT_USED.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.annotations.Name;

/**
 * Class for DRBD info displaing on HA page
 */
@Name("haDrbdInfo")
public class HaDrbdInfoBean implements Serializable {

    /*
     * String for DRBD status
     */
    private static final String STATUS_CONNECTED       = "Connected";
    private static final String STATUS_SYNC_SOURCE     = "SyncSource";
    private static final String STATUS_SYNC_TARGET     = "SyncTarget";
    /**
     * Maps to WAITING_FOR_CONN. The state names from Disconnecting through WFReportParams below
     * are not matched by setDrbdStatusFromString, so they end up as STANDALONE.
     */
    private static final String STATUS_WAITING_FC      = "WFConnection";
    private static final String STATUS_STDALONE        = "StandAlone";
    private static final String STATUS_PAUSED_S        = "PausedSyncS";
    private static final String STATUS_PAUSED_T        = "PausedSyncT";
    private static final String STATUS_VERIFY_S        = "VerifyS";
    private static final String STATUS_VERIFY_T        = "VerifyT";
    private static final String STATUS_STARTING_SYNC_S = "StartingSyncS";
    private static final String STATUS_STARTING_SYNC_T = "StartingSyncT";
    private static final String STATUS_WFBITMAP_S      = "WFBitMapS";
    private static final String STATUS_WFBITMAP_T      = "WFBitMapT";
    private static final String STATUS_WFSYNC_UUID     = "WFSyncUUID";
    private static final String STATUS_DISCONNECTING   = "Disconnecting";
    private static final String STATUS_UNCONNECTED     = "Unconnected";
    private static final String STATUS_TIMEOUT         = "Timeout";
    private static final String STATUS_BROKEN_PIPE     = "BrokenPipe";
    private static final String STATUS_NET_FAILURE     = "NetworkFailure";
    private static final String STATUS_PROT_ERROR      = "ProtocolError";
    private static final String STATUS_TEAR_DOWN       = "TearDown";
    private static final String STATUS_WFREPORT_PARAMS = "WFReportParams";


    /**
     * DRBD status
     */
    public enum DrbdStatusEnum {
        /**
         * Kept by beans that never had a state column mapped, for example empty records or a
         * record rejected by the ':' check in parseString.
         */
        NOT_USED,           // drbd status wasn't used yet
        CONNECTED,          // connected, all ok
        WAITING_FOR_CONN,   // waiting for other drbd node to become available
        STANDALONE,         // stand alone
        /**
         * Set only for SyncSource and SyncTarget, and then isConnected is false.
         */
        SYNCING,            // syncing data
        PAUSED,             // paused sync
    }

    private static final long serialVersionUID = 3884563004612695783L;

    private static final Logger logger = LoggerHelper.getLogger(HaDrbdInfoBean.class);


    /**
     * indicates if DRBD is on or off
     */
    private boolean drbdOn = false;

    /**
     * Drbd status
     */
    private DrbdStatusEnum drbdStatus = DrbdStatusEnum.NOT_USED;

    /**
     * device index
     */
    private int devIndex = -1;

    /**
     * device name
     */
    private String devName = "";

    /**
     * state
     */
    private String connStatus = "";

    /**
     * role
     */
    private String devRole = "";

    /**
     * data status
     */
    private String dataStatus = "";

    /**
     * protocol
     */
    private String protocol = "";

    /**
     * mount point
     */
    private String mountPoint = "-";

    /**
     * mount's FS type
     */
    private String mountFsType = "-";

    /**
     * indicates if DRBD is in sync process
     */
    private boolean syncing = false;

    /**
     * sync amount
     */
    private String syncAmount = "";

    /**
     * sync percentage
     */
    private String syncPerc = "";

    /**
     * sync speed
     */
    private String syncSpeed = "-";

    /**
     * sync estimated finish time
     */
    private String syncEstTime = "-";


    /**
     * Default constructor
     */
    public HaDrbdInfoBean() {
    }

    /**
     * Constructor
     */
    public HaDrbdInfoBean(boolean drbdOn, int devIndex, String devName, String connStatus, String devRole,
                          String dataStatus, String protocol, boolean syncing, String syncAmount, String syncPerc,
                          String syncSpeed, String syncEstTime) {
        // The status enum is derived from connStatus with the same mapping the parser uses, so
        // both ways of building a bean agree. A null connStatus matches nothing and yields
        // STANDALONE.
        this.drbdOn = drbdOn;
        this.devIndex = devIndex;
        this.devName = devName;
        this.connStatus = connStatus;
        setDrbdStatusFromString(connStatus);
        this.devRole = devRole;
        this.dataStatus = dataStatus;
        this.protocol = protocol;
        this.syncing = syncing;
        this.syncAmount = syncAmount;
        this.syncPerc = syncPerc;
        this.syncSpeed = syncSpeed;
        this.syncEstTime = syncEstTime;
    }

    /**
     * Method to extract DRBD info from the strings, returned by command drbd status.
     *
     * @param   strValues string data
     * @return  list of beans with info
     */
    public static List<HaDrbdInfoBean> parseString(String strValues) {
        logger.finest("parseString() start call");

        List<HaDrbdInfoBean> beanList = new ArrayList<HaDrbdInfoBean>();
        String[] linesArray, columnsArray;
        String line;
        String[] resArray;
        int lineIndex = 0, colIndex = 0;
        HaDrbdInfoBean item = null;

        // Null or empty input logs at info level and returns an empty list.
        if (!StringUtils.isEmpty(strValues)) {
            // The split argument is a regex, so the pipes are escaped. Trailing empty records are
            // dropped by split, while inner ones stay, for example "a||||b" gives ["a", "", "b"].
            linesArray = strValues.split("\\|\\|");

            while (linesArray.length > lineIndex) {
                // The bean is added before its line is checked, so an empty record or a rejected
                // record still adds a bean with drbdOn false.
                item = new HaDrbdInfoBean();
                beanList.add(item);
                colIndex = 0;
                line = linesArray[lineIndex++];
                if (!StringUtils.isEmpty(line)) {
                    // A single "|" separates the columns inside one record.
                    columnsArray = line.split("\\|");

                    // a line without ':' is not device info, e.g. an error string
                    if (-1 == columnsArray[colIndex].indexOf(':')) {
                        // Ends the whole loop, not just this record. An error text as the first
                        // record therefore yields a list of one bean whose isDrbdOff is true.
                        break;
                    }

                    item.setDrbdOn(true);

                    if (!StringUtils.isEmpty(columnsArray[colIndex])) {
                        // For example "0:r0" gives devIndex 0 and devName "r0". If the text before
                        // the ':' is not an integer, parseInt throws NumberFormatException out of
                        // parseString.
                        resArray = getColonedValues(columnsArray[colIndex]);
                        item.setDevIndex(Integer.parseInt(resArray[0]));
                        item.setDevName(resArray[1]);
                        colIndex++;
                    }

                    if (columnsArray.length > colIndex) {
                        // The raw state text is kept for display, and the next call maps it to the
                        // coarse enum.
                        item.setConnStatus(columnsArray[colIndex]);
                        item.setDrbdStatusFromString(columnsArray[colIndex]);
                        colIndex++;
                    }

                    if (columnsArray.length > colIndex) {
                        item.setDevRole(columnsArray[colIndex++]);
                    }

                    if (columnsArray.length > colIndex) {
                        item.setDataStatus(columnsArray[colIndex++]);
                    }

                    if (columnsArray.length > colIndex) {
                        item.setProtocol(columnsArray[colIndex++]);
                    }

                    // The sixth column picks the layout. A "synced:" prefix starts up to six sync
                    // and mount columns; otherwise this column is the mount point.
                    if (columnsArray.length > colIndex) {
                        if (columnsArray[colIndex].startsWith("synced:")) {
                            item.setSyncing(true);
                            resArray = getColonedValues(columnsArray[colIndex++]);
                            // Keeps everything after the first ':', so "synced:45.2" gives
                            // syncPerc "45.2". The prefix check guarantees that index 1 exists.
                            item.setSyncPerc(resArray[1]);

                            if (columnsArray.length > colIndex) {
                                item.setSyncAmount(columnsArray[colIndex++]);
                            }

                            if (columnsArray.length > colIndex) {
                                // This column and the speed column must contain a ':'. A column
                                // without one gives a one-element array, and reading index 1
                                // throws ArrayIndexOutOfBoundsException.
                                resArray = getColonedValues(columnsArray[colIndex++]);
                                item.setSyncEstTime(resArray[1]);
                            }

                            if (columnsArray.length > colIndex) {
                                resArray = getColonedValues(columnsArray[colIndex++]);
                                item.setSyncSpeed(resArray[1]);
                            }

                            if (columnsArray.length > colIndex) {
                                // Mount point and FS type follow the sync columns only if the
                                // record has them; otherwise they stay "-".
                                item.setMountPoint(columnsArray[colIndex++]);
                            }

                            if (columnsArray.length > colIndex) {
                                item.setMountFsType(columnsArray[colIndex++]);
                            }
                        } else {
                            // No sync group, so syncing stays false and the sync fields keep their
                            // defaults.
                            item.setMountPoint(columnsArray[colIndex++]);

                            if (columnsArray.length > colIndex) {
                                item.setMountFsType(columnsArray[colIndex++]);
                            }
                        }
                    }
                } else {
                    // An empty record still leaves its default bean in the list and the loop goes
                    // on to the next record.
                    logger.info("Empty line received");
                }
            }
        } else {
            logger.info("Empty string received");
        }

        logger.finest("parseString() end call");

        // Beans are in the same order as the input records.
        return beanList;
    }

    /**
     * Splits string in two strings at ":"
     *
     * @param    strValues input string
     *
     * @return   pair of strings
     */
    private static String[] getColonedValues(String strValues) {
        // Limit 2 splits only at the first colon: "a:b:c" gives ["a", "b:c"], and a string without
        // a colon gives one element.
        return strValues.split(":", 2);
    }

    /**
     * Sets the DRBD status from the connection state string
     *
     * @param   drbdStatus string status, got from drbd
     */
    private void setDrbdStatusFromString(String drbdStatus) {

        // Matching ignores case, and a null argument matches no branch.
        if (STATUS_CONNECTED.equalsIgnoreCase(drbdStatus)) {
            setDrbdStatus(DrbdStatusEnum.CONNECTED);
        } else if (STATUS_SYNC_SOURCE.equalsIgnoreCase(drbdStatus)
                || STATUS_SYNC_TARGET.equalsIgnoreCase(drbdStatus)) {
            setDrbdStatus(DrbdStatusEnum.SYNCING);
        } else if (STATUS_STDALONE.equalsIgnoreCase(drbdStatus)) {
            setDrbdStatus(DrbdStatusEnum.STANDALONE);
        } else if (STATUS_WAITING_FC.equalsIgnoreCase(drbdStatus)) {
            setDrbdStatus(DrbdStatusEnum.WAITING_FOR_CONN);
        } else if (STATUS_PAUSED_S.equalsIgnoreCase(drbdStatus)
                || STATUS_PAUSED_T.equalsIgnoreCase(drbdStatus)) {
            setDrbdStatus(DrbdStatusEnum.PAUSED);
        } else if (STATUS_VERIFY_S.equalsIgnoreCase(drbdStatus)
                || STATUS_VERIFY_T.equalsIgnoreCase(drbdStatus)
                || STATUS_STARTING_SYNC_S.equalsIgnoreCase(drbdStatus)
                || STATUS_STARTING_SYNC_T.equalsIgnoreCase(drbdStatus)
                || STATUS_WFBITMAP_S.equalsIgnoreCase(drbdStatus)
                || STATUS_WFBITMAP_T.equalsIgnoreCase(drbdStatus)
                || STATUS_WFSYNC_UUID.equalsIgnoreCase(drbdStatus)) {
            // Verify, starting-sync, bitmap-exchange and sync-UUID states count as CONNECTED, so
            // isConnected is true for them.
            setDrbdStatus(DrbdStatusEnum.CONNECTED);
        } else {
            // Every other string, including Timeout, NetworkFailure, empty and null, counts as
            // STANDALONE.
            setDrbdStatus(DrbdStatusEnum.STANDALONE);
        }
    }

    public boolean isDrbdOn() {
        return drbdOn;
    }

    public boolean isDrbdOff() {
        return !drbdOn;
    }

    public void setDrbdOn(boolean drbdOn) {
        this.drbdOn = drbdOn;
    }

    /**
     * True only for CONNECTED; SYNCING, PAUSED and NOT_USED all give false.
     */
    public boolean isConnected() {
        return drbdStatus == DrbdStatusEnum.CONNECTED;
    }

    public int getDevIndex() {
        return devIndex;
    }

    public void setDevIndex(int devIndex) {
        this.devIndex = devIndex;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getConnStatus() {
        return connStatus;
    }

    public void setConnStatus(String connStatus) {
        this.connStatus = connStatus;
    }

    public String getDevRole() {
        return devRole;
    }

    public void setDevRole(String devRole) {
        this.devRole = devRole;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public String getSyncAmount() {
        return syncAmount;
    }

    public void setSyncAmount(String syncAmount) {
        this.syncAmount = syncAmount;
    }

    public String getSyncPerc() {
        return syncPerc;
    }

    public void setSyncPerc(String syncPerc) {
        this.syncPerc = syncPerc;
    }

    public String getSyncSpeed() {
        return syncSpeed;
    }

    public void setSyncSpeed(String syncSpeed) {
        this.syncSpeed = syncSpeed;
    }

    public String getSyncEstTime() {
        return syncEstTime;
    }

    public void setSyncEstTime(String syncEstTime) {
        this.syncEstTime = syncEstTime;
    }

    public DrbdStatusEnum getDrbdStatus() {
        return drbdStatus;
    }

    public void setDrbdStatus(DrbdStatusEnum drbdStatus) {
        this.drbdStatus = drbdStatus;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public String getMountFsType() {
        return mountFsType;
    }

    public void setMountFsType(String mountFsType) {
        this.mountFsType = mountFsType;
    }


    /**
     * Returns info from this bean as string
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(256);

        // drbdOn and drbdStatus are left out of this text.
        builder.append("\ndevIndex: ").append(devIndex)
               .append("\ndevName: ").append(devName)
               .append("\nconnStatus: ").append(connStatus)
               .append("\ndevRole: ").append(devRole)
               .append("\ndataStatus: ").append(dataStatus)
               .append("\nprotocol: ").append(protocol)
               .append("\nmount: ").append(mountPoint)
               .append("\nFS type: ").append(mountFsType)
               .append("\nsyncing: ").append(syncing)
               .append("\nsyncAmpunt: ").append(syncAmount)
               .append("\nsyncPerc: ").append(syncPerc)
               .append("\nsyncSpeed: ").append(syncSpeed)
               .append("\nsyncEstTime: ").append(syncEstTime);

        return builder.toString();
    }
}
