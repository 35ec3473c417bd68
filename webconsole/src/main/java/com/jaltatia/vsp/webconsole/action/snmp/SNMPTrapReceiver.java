/*
 * Holds one SNMP trap receiver's settings: destination address, port, community, device and
 * notification kind, protocol version, authentication and privacy choices with their pass phrases,
 * and a v3 flag. Each choice is a nested enum, and each enum-typed field has a typed setter plus a
 * string overload that matches the exact constant name. The no-argument constructor and reset fill
 * in defaults, while the three-argument constructor sets only address, port and community. getData
 * renders a short summary of the main fields.
 */
package com.jaltatia.vsp.webconsole.action.snmp;

import java.io.Serializable;

/**
 * Class represents an SNMP Trap Receiver to administer.  A Vector of this
 * contains all of the SNMP Trap Receiver servers that will get sent SNMP Traps
 * from this server (vspWeb).
 * 
 */
public class SNMPTrapReceiver implements Serializable
{
    private String  address;
    private Integer port;
    private String  community;
    private DeviceType deviceType;
    private NotifyType notifyType;
    private ProtocolVersion protocolVersion;
    private AuthenticationProtocol authenticationProtocol;
    private String  authenticationPassPhrase;
    private PrivacyProtocol privacyProtocol;
    private String  privacyPassPhrase;
    /**
     * Becomes true only through setV3Receiver; reset and both protocol-version setters force it
     * back to false.
     */
    private boolean v3Receiver;

    /**
     * Each enum's toString is its constant name, which the string setters match exactly and
     * case-sensitively.
     */
    public enum DeviceType
    {
        INADS
    }

    public enum NotifyType
    {
        TRAP
    }

    public enum AuthenticationProtocol
    {
        NONE, MD5, SHA
    }

    public enum ProtocolVersion
    {
        V2c
    }

    public enum PrivacyProtocol
    {
        NoPrivacy, DES, AES128, AES192, AES256
    }

    /**
     * Starts from the defaults in reset rather than from nulls.
     */
    public SNMPTrapReceiver()
    {
        reset();
    }

    /**
     * Sets only these three fields, so the enum fields stay null and v3Receiver stays false until
     * set; a null port throws NullPointerException when it is unboxed.
     */
    public SNMPTrapReceiver(String address, Integer port, String community)
    {
        this.address = address;
        this.port = new Integer(port.intValue());
        this.community = community;
    }

    /**
     * @return the address
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * @param address the address to set
     */
    public void setAddress(String address)
    {
        this.address = address;
    }

    /**
     * @return the community
     */
    public String getCommunity()
    {
        return community;
    }

    /**
     * @param community the community to set
     */
    public void setCommunity(String community)
    {
        this.community = community;
    }

    /**
     * @return the port
     */
    public Integer getPort()
    {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(Integer port)
    {
        this.port = port;
    }

    /**
     * @param port the port to set
     */
    public boolean setPort(String port)
    {
        // Returns false and leaves port unchanged when the text is not a decimal int, including
        // null; for example, "162" sets 162 and "16x" fails. Any int value parses, so "70000" or
        // "-1" are accepted.
        boolean set = false;
        try
        {
            Integer intPort = new Integer(port);
            this.port = intPort;
            set = true;
        }
        catch (NumberFormatException e)
        {
            // failed.
        }
        return set;
    }

    public boolean isV3Receiver()
    {
        return v3Receiver;
    }

    public void setV3Receiver(boolean v3Receiver)
    {
        this.v3Receiver = v3Receiver;
    }

    /**
     * @return the deviceType
     */
    public DeviceType getDeviceType()
    {
        return deviceType;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public void setDeviceType(DeviceType deviceType)
    {
        this.deviceType = deviceType;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public boolean setDeviceType(String deviceType)
    {
        // Case-sensitive match against each constant name: "INADS" sets INADS and returns true,
        // while "inads" returns false with the field unchanged; a null argument throws
        // NullPointerException because equals is called on it.
        boolean set = false;
        for (DeviceType type : DeviceType.values())
        {
            if (deviceType.equals(type.toString()))
            {
                setDeviceType(type);
                set = true;
                break;
            }
        }
        return set;
    }

    /**
     * @return the notifyType
     */
    public NotifyType getNotifyType()
    {
        return notifyType;
    }

    /**
     * @param notifyType the notifyType to set
     */
    public void setNotifyType(NotifyType notifyType)
    {
        this.notifyType = notifyType;
    }

    /**
     * @param notifyType the notifyType to set
     */
    public boolean setNotifyType(String notifyType)
    {
        // Uses the same exact-name match as the device type overload, so only "TRAP" succeeds and
        // null throws NullPointerException.
        boolean set = false;
        for (NotifyType type : NotifyType.values())
        {
            if (notifyType.equals(type.toString()))
            {
                setNotifyType(type);
                set = true;
                break;
            }
        }
        return set;
    }

    /**
     * @return the protocolVersion
     */
    public ProtocolVersion getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * @param protocolVersion the protocolVersion to set
     */
    public void setProtocolVersion(ProtocolVersion protocolVersion)
    {
        this.protocolVersion = protocolVersion;
        // Any explicit protocol version turns off the v3 flag, so setting a version after
        // setV3Receiver(true) clears it.
        setV3Receiver(false);
    }

    /**
     * @param protocolVersion the protocolVersion to set
     */
    public boolean setProtocolVersion(String protocolVersion)
    {
        boolean set = false;
        for (ProtocolVersion version : ProtocolVersion.values())
        {
            // Compares from the enum side, so a null argument just returns false; only "V2c"
            // matches.
            if (version.toString().equals(protocolVersion))
            {
                setProtocolVersion(version);
                setV3Receiver(false);
                set = true;
                break;
            }
        }
        return set;
    }

    public PrivacyProtocol getPrivacyProtocol()
    {
        return privacyProtocol;
    }

    public void setPrivacyProtocol(PrivacyProtocol privacyProtocol)
    {
        this.privacyProtocol = privacyProtocol;
    }

    /**
     * Returns nothing, unlike the device, notify and version overloads: an unmatched name such as
     * "aes128" keeps the current value silently, and null throws NullPointerException.
     */
    public void setPrivacyProtocol(String protocolVersion)
    {
        for (PrivacyProtocol protocol : PrivacyProtocol.values())
        {
            if (protocolVersion.equals(protocol.toString()))
            {
                setPrivacyProtocol(protocol);
                break;
            }
        }
    }

    public AuthenticationProtocol getAuthenticationProtocol()
    {
        return authenticationProtocol;
    }

    public void setAuthenticationProtocol(AuthenticationProtocol authenticationProtocol)
    {
        this.authenticationProtocol = authenticationProtocol;
    }

    /**
     * Calls equals on the constant, so null or an unmatched name leaves the value unchanged
     * without any signal; "MD5" or "SHA" match.
     */
    public void setAuthenticationProtocol(String authenticationVersion)
    {
        for (AuthenticationProtocol protocol : AuthenticationProtocol.values())
        {
            if (protocol.toString().equals(authenticationVersion))
            {
                setAuthenticationProtocol(protocol);
                break;
            }
        }
    }

    public String getAuthenticationPassPhrase()
    {
        return authenticationPassPhrase;
    }

    public void setAuthenticationPassPhrase(String authenticationPassPhrase)
    {
        this.authenticationPassPhrase = authenticationPassPhrase;
    }

    public String getPrivacyPassPhrase()
    {
        return privacyPassPhrase;
    }

    public void setPrivacyPassPhrase(String privacyPassPhrase)
    {
        this.privacyPassPhrase = privacyPassPhrase;
    }

    public void reset()
    {
        this.address = "";
        // 162 is the standard SNMP trap port, autoboxed to Integer.
        this.port = 162;
        this.community = "public";
        this.deviceType = DeviceType.INADS;
        this.notifyType = NotifyType.TRAP;
        this.protocolVersion = ProtocolVersion.V2c;
        this.authenticationProtocol = AuthenticationProtocol.NONE;
        this.authenticationPassPhrase = "";
        this.privacyProtocol = PrivacyProtocol.NoPrivacy;
        this.privacyPassPhrase = "";
        this.v3Receiver = false;
        
    }

    /**
     * Returns, for example, "(, 162, INADS, TRAP, V2c)" after reset, leaving out the community and
     * pass phrases. deviceType, notifyType and protocolVersion must be non-null or toString
     * throws, which reset ensures.
     */
    public String getData()
    {
        return "(" + this.address + ", " + this.port + ", " + this.deviceType.toString() + ", " + this.notifyType.toString() + ", "
                + this.protocolVersion.toString() + ")";
    }
}
