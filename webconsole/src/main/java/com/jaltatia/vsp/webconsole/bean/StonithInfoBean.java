/*
 * Holds the stonith settings for two nodes, preferred and standby, each with an address, user name
 * and key, plus an enabled flag. setFromProperties fills the bean from a properties set and turns
 * it on only when a standby address is present. validate checks the fields only when enabled. It
 * adds an error message for every failed check instead of stopping at the first, and returns
 * whether all passed. toString gives a short text summary of the flag and addresses.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.PropertyHelper;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.util.Properties;

import javax.faces.application.FacesMessage;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.faces.FacesMessages;

/**
 * Class to store the Stonith information, and validating the input.
 */
public class StonithInfoBean {

    // Logger
    private static Logger logger = LoggerHelper.getLogger(StonithInfoBean.class);

    // ========================================
    // Private Members
    // ========================================

    // Stonith enabled or not false = stonith is off, true = stonith is on
    private boolean enabled = false;
    /**
     * Preferred-node fields; validate reports problems with them as the Preferred IPMI address,
     * user name and password.
     */
    private String primaryNodeUsername;
    private String primaryNodeKey;
    private String primaryNodeIPAddress;
    /**
     * Standby-node fields; setFromProperties reads them from the standby keys, and validate
     * reports them as the Standby IPMI values.
     */
    private String remoteNodeUsername;
    private String remoteNodeKey;
    private String remoteNodeIPAddress;


    // ========================================
    // Constructors
    // ========================================

    public StonithInfoBean() {

    }

    /**
     * For each node the parameters run address, user name, key, which differs from the field
     * declaration order, so callers must pass them in this order.
     */
    public StonithInfoBean(boolean enabled, String primaryNodeIPAddress, String primaryNodeUsername, String primaryNodeKey,
            String remoteNodeIPAddress, String remoteNodeUsername, String remoteNodeKey) {
        this.enabled = enabled;
        this.primaryNodeIPAddress = primaryNodeIPAddress;
        this.primaryNodeKey = primaryNodeKey;
        this.primaryNodeUsername = primaryNodeUsername;
        this.remoteNodeIPAddress = remoteNodeIPAddress;
        this.remoteNodeKey = remoteNodeKey;
        this.remoteNodeUsername = remoteNodeUsername;
    }

    // ========================================
    // Getters / Setters
    // ========================================

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the primaryNodeUsername
     */
    public String getPrimaryNodeUsername() {
        return primaryNodeUsername;
    }

    /**
     * @param primaryNodeUsername the primaryNodeUsername to set
     */
    public void setPrimaryNodeUsername(String primaryNodeUsername) {
        this.primaryNodeUsername = primaryNodeUsername;
    }

    /**
     * @return the primaryNodeKey
     */
    public String getPrimaryNodeKey() {
        return primaryNodeKey;
    }

    /**
     * @param primaryNodeKey the primaryNodeKey to set
     */
    public void setPrimaryNodeKey(String primaryNodeKey) {
        this.primaryNodeKey = primaryNodeKey;
    }

    /**
     * @return the primaryNodeIPAddress
     */
    public String getPrimaryNodeIPAddress() {
        return primaryNodeIPAddress;
    }

    /**
     * @param primaryNodeIPAddress the primaryNodeIPAddress to set
     */
    public void setPrimaryNodeIPAddress(String primaryNodeIPAddress) {
        this.primaryNodeIPAddress = primaryNodeIPAddress;
    }

    /**
     * @return the remoteNodeUsername
     */
    public String getRemoteNodeUsername() {
        return remoteNodeUsername;
    }

    /**
     * @param remoteNodeUsername the remoteNodeUsername to set
     */
    public void setRemoteNodeUsername(String remoteNodeUsername) {
        this.remoteNodeUsername = remoteNodeUsername;
    }

    /**
     * @return the remoteNodeKey
     */
    public String getRemoteNodeKey() {
        return remoteNodeKey;
    }

    /**
     * @param remoteNodeKey the remoteNodeKey to set
     */
    public void setRemoteNodeKey(String remoteNodeKey) {
        this.remoteNodeKey = remoteNodeKey;
    }

    /**
     * @return the remoteNodeIPAddress
     */
    public String getRemoteNodeIPAddress() {
        return remoteNodeIPAddress;
    }

    /**
     * @param remoteNodeIPAddress the remoteNodeIPAddress to set
     */
    public void setRemoteNodeIPAddress(String remoteNodeIPAddress) {
        this.remoteNodeIPAddress = remoteNodeIPAddress;
    }


    /**
     * Includes only the enabled flag and, when enabled, the two addresses; user names and keys are
     * left out of the text.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder(256);

        builder.append("\nstonith enabled: ").append(isEnabled());
        if(isEnabled()) {
            builder.append("\nstonith primary node: ").append(getPrimaryNodeIPAddress());
            builder.append("\nstonith remote node: ").append(getRemoteNodeIPAddress());
        }

        return builder.toString();
    }

    // ========================================
    // Business Methods
    // ========================================

    /**
     * Validation will be performed only if stonith is enabled.
     */
    public boolean validate(FacesMessages facesMessages) {

        // Stays true when stonith is off, so a disabled bean always validates and adds no
        // messages.
        boolean isValid = true;        

        // If the stonith is enabled then validate the stonith variables
        if (isEnabled()) {
            // Tracks whether both addresses passed the blank and format checks. The equality test
            // below runs only in that case, which also ensures getPrimaryNodeIPAddress is non-null
            // there.
            boolean ipValid = true;
            // isBlank is checked first, and the || short-circuits, so IpAddressValidator is never
            // called with a null or blank address.
            if (StringUtils.isBlank(getPrimaryNodeIPAddress()) || !IpAddressValidator.validate(getPrimaryNodeIPAddress()) ) {
                // Each failed check queues its own error with a message key and English default
                // text and then continues, so the user sees every problem at once.
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR, facesMessages,
                        "ha_stonith_ipaddress_required",
                        "A valid Preferred IPMI IP Address is required.",
                        null,
                        null);
                isValid = false;   
                ipValid = false;
            }
            if (StringUtils.isBlank(getPrimaryNodeUsername())) {
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR, facesMessages,
                        "ha_stonith_username_required",
                        "The Preferred IPMI User Name is required.",
                        null,
                        null);
                isValid = false;                
            }
            if (StringUtils.isBlank(getPrimaryNodeKey())) {
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR, facesMessages,
                        "ha_stonith_key_required",
                        "The Preferred IPMI Password is required.",
                        null,
                        null);
                isValid = false;                
            }
            // Same blank-then-format check as for the preferred address; a failure here also
            // clears ipValid so the equality test is skipped.
            if (StringUtils.isBlank(getRemoteNodeIPAddress()) || !IpAddressValidator.validate(getRemoteNodeIPAddress())) {
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR, facesMessages,
                        "ha_stonith_remote_ipaddress_required",
                        "A valid Standby IPMI IP Address is required.",
                        null,
                        null);
                isValid = false;
                ipValid = false;
            }
            if (StringUtils.isBlank(getRemoteNodeUsername())) {
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR, facesMessages,
                        "ha_stonith_remote_username_required",
                        "The Standby IPMI User Name is required.",
                        null,
                        null);
                isValid = false;
            }
            if (StringUtils.isBlank(getRemoteNodeKey())) {
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_ERROR, facesMessages,
                        "ha_stonith_remote_key_required",
                        "The Standby IPMI Password is required.",
                        null,
                        null);
                isValid = false;
            }     
            if(ipValid) {
                // If both IPs are the same
                if(getPrimaryNodeIPAddress().equals(getRemoteNodeIPAddress())) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR, facesMessages,
                            "ha_stonith_ip_equals",
                            "The Preferred IPMI IP Address must be different than the Standby IPMI IP Address.",
                            null,
                            null);
                    isValid = false;                
                }
            }
        } 
        
        // False if any check failed; every matching message has already been added to
        // facesMessages.
        return isValid;
    }

    /**
     * The standby address alone decides the enabled state: a blank or missing value turns stonith
     * off and resets all six fields to "". Otherwise, every key is read with "" passed as its
     * default, and each field is overwritten.
     */
    public void setFromProperties(Properties props) {

        logger.finest("setFromProperties() start call");
        
        // If the stonith standby node address is empty the stonith is off.
        if(StringUtils.isBlank(PropertyHelper.getStringProperty(props, "standbyIpaddr", ""))) {
            setEnabled(false);
            setPrimaryNodeIPAddress("");
            setPrimaryNodeKey("");
            setPrimaryNodeUsername("");
            setRemoteNodeIPAddress("");
            setRemoteNodeKey("");
            setRemoteNodeUsername("");
        }
        else {
            setEnabled(true);
            // preferred* keys map to the primary fields and standby* keys map to the remote
            // fields.
            setPrimaryNodeIPAddress(PropertyHelper.getStringProperty(props, "preferredIpaddr", ""));
            setPrimaryNodeKey(PropertyHelper.getStringProperty(props, "preferredKey", ""));
            setPrimaryNodeUsername(PropertyHelper.getStringProperty(props, "preferredUsername", ""));
            setRemoteNodeIPAddress(PropertyHelper.getStringProperty(props, "standbyIpaddr", ""));
            setRemoteNodeKey(PropertyHelper.getStringProperty(props, "standbyKey", ""));
            setRemoteNodeUsername(PropertyHelper.getStringProperty(props, "standbyUsername", ""));
        }
    }

}
