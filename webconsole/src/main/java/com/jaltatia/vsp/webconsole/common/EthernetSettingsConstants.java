package com.jaltatia.vsp.webconsole.common;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

public class EthernetSettingsConstants {

    private static Logger logger = LoggerHelper.getLogger(EthernetSettingsConstants.class);
    /**
     * Constants by the ethtool command
     */
    public static final String ETHTOOL_SUPPORTED_PORTS = "Supported ports";

    public static final String ETHTOOL_SUPPORTED_LINK_MODES = "Supported link modes";

    public static final String ETHTOOL_SUPPORTS_AUTONEGOTIATION = "Supports auto-negotiation";

    public static final String ETHTOOL_SPEED = "Speed";

    public static final String ETHTOOL_DUPLEX = "Duplex";

    public static final String ETHTOOL_PORT = "Port";

    public static final String ETHTOOL_AUTONEGOTIATION = "Auto-negotiation";

    public static final String ETHTOOL_UNKNOWN_SPEED = "Unknown!";

    /**
     * The methods below use the literal "baseT/" rather than this constant, so the two must stay
     * equal.
     */
    public static final String SPEED_MODE_SEPARATOR = "baseT/";
    public static final String ETHTOOL_SEPARATOR = ":";

    public static String ETHTOOL_LABEL_PORT_TP = "Twisted Pair";
    public static String ETHTOOL_CODE_PORT_TP = "TP";
    public static String UNKNOWN_SPEED_MODE = "Unknown";

    // Command to retrieve the list of NIC
    public static final String RETRIEVE_NICS_LIST_CMD =
            "cat /proc/net/dev | grep '^[[:space:]]*eth[[:digit:]]*:' | egrep -v '%s' | " +
                    "awk -F ':' '{print $1}' | sed 's/[[:space:]]*//' | sort";
    /**
     * Same pipeline as above but for "peth" interfaces. Fill %s with an egrep pattern of names to
     * exclude; the output is the sorted names with leading whitespace stripped.
     */
    public static final String RETRIEVE_XEN_NICS_LIST_CMD =
            "cat /proc/net/dev | grep '^[[:space:]]*peth[[:digit:]]*:' | egrep -v '%s' | " +
                    "awk -F ':' '{print $1}' | sed 's/[[:space:]]*//' | sort";


    //==================================================
    // Static methods
    //==================================================

    /**
     * For a given port, retrieve the associated label to display in the GUI
     *
     * @param portCode the port code reported by ethtool
     * @return the label for the port, or the code itself if it has no label
     */
    public static String getPortLabel(String portCode) {
        // portCode must not be null. Only "TP" has a label; any other code is shown as reported.
        if (portCode.equals(ETHTOOL_CODE_PORT_TP)) {
            return ETHTOOL_LABEL_PORT_TP;
        } else {
            return portCode;
        }
    }

    /**
     * For a given speedMode, retrieve the associated label to display in the GUI
     *
     * @param code the speed mode code, e.g. speed + "baseT/" + duplex
     * @return the label, or null if the code cannot be parsed
     */
    public static String getSpeedModeLabel(String code) {
        String speedModeLabel = null;

        if (code != null) {
            // Needs at least one character before "baseT/". "100baseT/Full" gives speed "100" and
            // duplex "Full", while "baseT/Full" and "Unknown" give null.
            if (code.indexOf("baseT/") > 0) {
                String speed = code.substring(0, code.indexOf("baseT/"));
                String duplex = code.substring(code.indexOf("baseT/") + "baseT/".length(), code.length());

                speedModeLabel = MessageDisplayUtil.constructMessageFromResourceBundle("speed_mode_label",
                        speed + " Mb/s " + duplex + " duplex",
                        new Object[]{speed, duplex});
            }
        }

        return speedModeLabel;
    }

    /**
     * Return the speed mode for a given speed and duplex
     *
     * @param speed the speed reported by ethtool
     * @param duplex the duplex mode reported by ethtool
     * @return the speed mode code, or null if it cannot be determined
     */
    public static String getSpeedModeCode(String speed, String duplex) {
        String speedMode = null;
        if (speed != null && duplex != null) {
            // exception case
            if (speed.contains(ETHTOOL_UNKNOWN_SPEED)
                    || duplex.contains(ETHTOOL_UNKNOWN_SPEED)) {
                // This check comes before parsing, so an "Unknown!" speed or duplex yields this
                // code. The code has no "baseT/", so getSpeedModeLabel returns null for it.
                speedMode = UNKNOWN_SPEED_MODE;
            } else {
                if (speed.contains("Mb/s")) {
                    try {
                        // The digits must sit right before "Mb/s". "1000Mb/s" with "Full" gives
                        // "1000baseT/Full"; "1000 Mb/s" fails to parse, and the result stays null.
                        int speedInt = Integer.parseInt(speed.substring(0, speed.indexOf("Mb/s")));
                        speedMode = speedInt + "baseT/" + duplex;
                    } catch (NumberFormatException ne) {
                        logger.error("An error occurred while trying to get the speed from:" + speed);
                    }
                } else {
                    logger.error("Impossible to get the speed mode from the speed " + speed + "and the duplex mode " + duplex);
                }
            }
        }
        return speedMode;
    }
}
