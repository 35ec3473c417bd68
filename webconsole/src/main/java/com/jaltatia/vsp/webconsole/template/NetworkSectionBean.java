/*
 * Wraps a list of networks that callers fill through the getter. Two sections are equal when
 * Comparison.equals finds their lists equal.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The OVF NetworkSection: the networks in template order.
 */
public class NetworkSectionBean implements Serializable {
    private static final long serialVersionUID = 1L;

    List<NetworkBean> networkBeans = new ArrayList<NetworkBean>();

    public NetworkSectionBean() {
    }

    /**
     * Callers add to the returned list.
     */
    public List<NetworkBean> getNetworkBeans() {
        return networkBeans;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof NetworkSectionBean) {
            equal = Comparison.equals(networkBeans, ((NetworkSectionBean) object).networkBeans);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // The hash is the list size. An empty section gives 0 and one with two networks gives 2,
        // so it changes as callers add networks.
        return networkBeans.size();
    }
}
