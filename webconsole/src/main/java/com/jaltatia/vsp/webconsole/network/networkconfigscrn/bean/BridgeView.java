package com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a group of DomainInterfaces items that are under a particular bridge.
 */
public class BridgeView implements Serializable, Comparable<BridgeView> {

    /**
     * Defaults to empty rather than null so compareTo works on a fresh instance.
     */
    String bridgeName = ""; // bridge name
    List<DomainInterface> domainInterfacesList = new ArrayList<DomainInterface>();

    /**
     * Returns the bridge name
     */
    public String getBridgeName() {
        return this.bridgeName;
    }

    /**
     * Sets the bridgeName to the specified value
     */
    public void setBridgeName(String bridgeName) {
        this.bridgeName = bridgeName;
    }

    /**
     * Returns the domainInterfacesList
     */
    public List<DomainInterface> getDomainInterfacesList() {
        // Returns the stored list itself, so changes made by callers alter this view.
        return this.domainInterfacesList;
    }

    /**
     * Sets the domainInterfacesList to the specified value.
     */
    public void setDomainInterfacesList(List<DomainInterface> nicsList) {
        this.domainInterfacesList = nicsList;
    }

    /** 
     * Orders bridges by their name.
     **/    
    @Override
    public int compareTo(BridgeView o) {
        // If a null bridgeName is stored through the setter, this throws NullPointerException.
        return this.bridgeName.compareTo(o.bridgeName);
    }   
}
