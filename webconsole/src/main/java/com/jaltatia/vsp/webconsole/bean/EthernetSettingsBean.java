package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.EthernetSettingsConstants;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.faces.model.SelectItem;

/**
 * Holds the link settings of one Ethernet interface, loaded from ethtool-style properties, and
 * builds the matching ethtool options.
 */
public class EthernetSettingsBean {
    private static Logger logger = LoggerHelper.getLogger(EthernetSettingsBean.class);
    private String interfaceName;
    /**
     * getEthtoolOptions returns this value unchanged whenever auto-negotiation is enabled.
     */
    public static String DEFAULT_AUTONEGOTIATION_OPTION= "autoneg on";
    private List<SelectItem> supportedSpeedModes = new ArrayList<SelectItem>();
    private String speedMode;
    private boolean autoNegotiationSupported;
    private boolean autoNegotiationEnabled;
    private List<SelectItem> supportedPorts = new ArrayList<SelectItem> ();
    private String port;
    private boolean hasChanged = false; 

    public EthernetSettingsBean(){
        //nothing to do
    }

    /**
     * A constructor that already sets the fields
     * @param interfaceName
     * @param speedModes
     * @param speedMode
     * @param autoNegotiationSupported
     * @param autoNegotiationEnabled
     * @param supportedPorts
     * @param port
     */
    public EthernetSettingsBean(String interfaceName, List<SelectItem> speedModes,
                                        String speedMode, boolean autoNegotiationSupported,
                                        boolean autoNegotiationEnabled, List<SelectItem> supportedPorts,
                                        String port){
        // The lists passed in are stored by reference and replace the empty default lists.
        this();
        this.interfaceName = interfaceName;
        this.supportedSpeedModes = speedModes;
        this.speedMode = speedMode;
        this.autoNegotiationSupported = autoNegotiationSupported;
        this.autoNegotiationEnabled = autoNegotiationEnabled;
        this.supportedPorts = supportedPorts;
        this.port = port;
    }
    /**
     * @return the interfaceName
     */
    public String getInterfaceName() {
        return this.interfaceName;
    }
    /**
     * @param interfaceName The interfaceName to set to.
     */
    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }
    /**
     * @return the speedModes
     */
    public List<SelectItem> getSupportedSpeedModes() {
        return this.supportedSpeedModes;
    }
    /**
     * @param speedModes The speedModes to set to.
     */
    public void setSupportedSpeedModes(List<SelectItem> speedModes) {
        this.supportedSpeedModes = speedModes;
    }
    /**
     * @return the speedMode
     */
    public String getSpeedMode() {
        return this.speedMode;
    }
    /**
     * @param speedMode The speedMode to set to.
     */
    public void setSpeedMode(String speedMode) {
        this.speedMode = speedMode;
    }
    /**
     * @return the autoNegotiationSupported
     */
    public boolean isAutoNegotiationSupported() {
        return this.autoNegotiationSupported;
    }
    /**
     * @param autoNegotiationSupported The autoNegotiationSupported to set to.
     */
    public void setAutoNegotiationSupported(boolean autoNegotiationSupported) {
        this.autoNegotiationSupported = autoNegotiationSupported;
    }
    /**
     * @return the autoNegotiationEnabled
     */
    public boolean isAutoNegotiationEnabled() {
        return this.autoNegotiationEnabled;
    }
    /**
     * @param autoNegotiationEnabled The autoNegotiationEnabled to set to.
     */
    public void setAutoNegotiationEnabled(boolean autoNegotiationEnabled) {
        this.autoNegotiationEnabled = autoNegotiationEnabled;
    }
    /**
     * @return the supportedPorts
     */
    public List<SelectItem> getSupportedPorts() {
        return this.supportedPorts;
    }
    /**
     * @param supportedPorts The supportedPorts to set to.
     */
    public void setSupportedPorts(List<SelectItem> supportedPorts) {
        this.supportedPorts = supportedPorts;
    }
    /**
     * @return the port
     */
    public String getPort() {
        return this.port;
    }
    /**
     * @param port The port to set to.
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * This method returns the speed to which the settings are pointing to.
     * It gets the speed from the speedMode property.
     * @return the speed or 0 if it is not set or it is not possible
     */
    public int getSpeed() {
        int speed = 0;
        // speedMode has the form "<speed>baseT/<duplex>", e.g. "100baseT/Half" gives speed 100.
        // The > 0 test needs at least one character before "baseT/". A prefix that is not a number
        // is logged and gives 0.
        if (this.speedMode != null && this.speedMode.indexOf("baseT/") > 0) {
            String speedStr = this.speedMode.substring(0, this.speedMode.indexOf("baseT/"));
            try {
                speed = Integer.parseInt(speedStr);
            } catch (NumberFormatException ne) {
                logger.error("An error occurred while trying to get the speed for the ethernet link mode:" + this.speedMode);
            }
        }
        return speed;
    }

    /**
     * This method returns the duplex to which the settings are pointing to.
     * It gets the duplex from the speedMode property.
     * @return the duplex or null if the duplex is not set or it is not possible
     */
    public String getDuplex() {
        String duplex = null;
        if (this.speedMode != null && this.speedMode.indexOf("baseT/") > 0) {
            // The duplex is everything after the first "baseT/"; it is an empty string when
            // speedMode ends there.
            duplex = this.speedMode.substring(this.speedMode.indexOf("baseT/") + "baseT/".length(), this.speedMode.length());
        }
        return duplex;
    }

    /**
     * @return the hasChanged
     */
    public boolean getHasChanged() {
        return this.hasChanged;
    }

    /**
     * @param hasChanged The hasChanged to set to.
     */
    public void setHasChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;        
    }


    /**
     * toString() method
     */
    @Override
    public String toString() {
        return "Ethernet Interface: " + getInterfaceName() + "\n"
                    + " autonegociation enabled: " + isAutoNegotiationEnabled() + "\n"
                    + " port: " + getPort() + "\n"
                    + " speed: " + getSpeedMode() + "\n"
                    + " hasChanged: " + getHasChanged();
    }

    /**
     * This method sets fields from properties
     * @param props
     */
    public void loadFromProperties(Properties props){
        // "Supported ports", "Supports auto-negotiation" and "Auto-negotiation" must be present,
        // or a NullPointerException follows. The ports value must hold "[" before "]", e.g. "[ TP
        // MII ]", or the substring call throws.
        String supportedPortsProp = props.getProperty("Supported ports");
        List<SelectItem> supportedPorts = new ArrayList<SelectItem>();
        String portsList = supportedPortsProp.substring(supportedPortsProp.indexOf("[")+1, supportedPortsProp.indexOf("]")).trim();
        // Splitting on single spaces means empty brackets give one empty-string port, and double
        // spaces give empty entries.
        String[] portsArray = portsList.split(" ");
        for (int i=0; i<portsArray.length;i++){
            supportedPorts.add(new SelectItem(portsArray[i],EthernetSettingsConstants.getPortLabel(portsArray[i])));
        }
        this.supportedPorts = supportedPorts;

        String supportAutonegotiationProp = props.getProperty("Supports auto-negotiation");
        // Only the exact, case-sensitive "Yes" counts as supported; in the same way, only "on"
        // counts as enabled below.
        if (supportAutonegotiationProp.equals("Yes")){
            this.autoNegotiationSupported = true;
        }else{
            this.autoNegotiationSupported = false;
        }
        String autonegotiationEnabled = props.getProperty("Auto-negotiation");
        if (autonegotiationEnabled.equals("on")){
            this.autoNegotiationEnabled = true;
        }else{
            this.autoNegotiationEnabled = false;
        }
        // "Port" holds a display label, so it is matched against the labels to find the port
        // value. With no match, port keeps its old value; with several matches, the last one wins.
        String portLabel = props.getProperty("Port");
        if (portLabel!=null){
            for (SelectItem item: this.supportedPorts){
                if (item.getLabel().equals(portLabel)){
                    this.port = (String)item.getValue();
                }
            }
        }

        String speed = props.getProperty("Speed");
        String duplex = props.getProperty("Duplex");
        // The speed and duplex properties map to one speed mode code, which may be
        // UNKNOWN_SPEED_MODE.
        this.speedMode = EthernetSettingsConstants.getSpeedModeCode(speed,duplex);

        this.supportedSpeedModes = new ArrayList<SelectItem>();
        // The unknown mode is listed first so that the current selection is still among the
        // choices.
        if (this.speedMode != null && this.speedMode.equals(EthernetSettingsConstants.UNKNOWN_SPEED_MODE)){
            this.supportedSpeedModes.add(new SelectItem(EthernetSettingsConstants.UNKNOWN_SPEED_MODE,MessageDisplayUtil.constructMessageFromResourceBundle("ethernet_unknown_speed", "Unknown", new Object[0])));
        }
        String supportedModes = props.getProperty("Supported link modes");
        if (supportedModes != null){
            // Link modes are space separated, e.g. "10baseT/Half 10baseT/Full".
            String[] modes = supportedModes.split(" ");
            for (int i=0; i<modes.length;i++){
                this.supportedSpeedModes.add(new SelectItem(modes[i],EthernetSettingsConstants.getSpeedModeLabel(modes[i])));
            }
        }
    }

    /**
     * This method creates the options for the ethtool command
     * - if autonegociation enabled, it just returns the default option
     * - if not, it returns the combination of autoneg off speed <speed> duplex <duplex> port <port>
     */
    public String getEthtoolOptions(){
        String ethtoolOptions = null;
        // With auto-negotiation on, speed, duplex and port are ignored.
        if (isAutoNegotiationEnabled()){
            ethtoolOptions = EthernetSettingsBean.DEFAULT_AUTONEGOTIATION_OPTION; 
        }else{
            // Returns null when duplex, port or speed cannot be worked out, so callers must handle
            // a null result.
            if (this.getDuplex() == null || this.getPort() == null || this.getSpeed() == 0){
                logger.error("The settings are not valid:" + this.toString());
                return null;
            }
            // Example: speedMode "100baseT/Full" with port "TP" gives "autoneg off speed 100
            // duplex full port tp".
            ethtoolOptions = "autoneg off" + " speed " + this.getSpeed() + " duplex " + this.getDuplex().toLowerCase() + " port " + this.getPort().toLowerCase();
        }
        return ethtoolOptions;
    }

    /**
     * This method returns true if autonegociation needs to be enabled, false otherwise
     * autonegociation needs to be enabled for any speed of 1000Mb/s or more
     * @return
     */
    public boolean isAutoNegoRequired(){
        // An unparsable speed mode gives speed 0, so this returns false for it.
        if (this.getSpeed() >= 1000){
            return true;
        }
        return false;
    }
}
