/*
 * Carries the bridge, bond and VLAN lists of one network setup as a serializable value. Each list
 * may be null, and each setter stores the given list itself, so later changes made by the caller
 * show through. equals and hashCode treat two instances as equal when all three lists are equal
 * element by element in the same order, or are both null.
 */
package com.jaltatia.vsp.webconsole.bean.network;

import java.io.Serializable;
import java.util.List;

/**
 * This class encapsulates the bridge, bond and VLAN information of the network.
 */
public class SPNetworkDataBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BridgeBean> bridgeBeans;

    private List<BondBean> bondBeans;

    private List<VLanBean> vlanBeans;

    public SPNetworkDataBean() {
    }

    public List<BridgeBean> getBridgeBeans() {
        return bridgeBeans;
    }

    public void setBridgeBeans(List<BridgeBean> bridgeBeans) {
        this.bridgeBeans = bridgeBeans;
    }

    public List<BondBean> getBondBeans() {
        return bondBeans;
    }

    public void setBondBeans(List<BondBean> bondBeans) {
        this.bondBeans = bondBeans;
    }

    public List<VLanBean> getVlanBeans() {
        return vlanBeans;
    }

    public void setVlanBeans(List<VLanBean> vlanBeans) {
        this.vlanBeans = vlanBeans;
    }

    /**
     * Folds bonds, bridges and VLANs in that order, with a null list counting as 0. These are the
     * same three lists equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bondBeans == null) ? 0 : bondBeans.hashCode());
        result = prime * result + ((bridgeBeans == null) ? 0 : bridgeBeans.hashCode());
        result = prime * result + ((vlanBeans == null) ? 0 : vlanBeans.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SPNetworkDataBean other = (SPNetworkDataBean) obj;
        // List.equals compares size and then each pair in order, so the same beans in a different
        // order are not equal.
        if (bondBeans == null) {
            if (other.bondBeans != null) {
                return false;
            }
        } else if (!bondBeans.equals(other.bondBeans)) {
            return false;
        }
        if (bridgeBeans == null) {
            if (other.bridgeBeans != null) {
                return false;
            }
        } else if (!bridgeBeans.equals(other.bridgeBeans)) {
            return false;
        }
        if (vlanBeans == null) {
            if (other.vlanBeans != null) {
                return false;
            }
        } else if (!vlanBeans.equals(other.vlanBeans)) {
            return false;
        }
        return true;
    }
}
