/*
 * Groups a domain's interfaces under its name, which starts as "" rather than null, and orders
 * views by that name.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean grouping the network interfaces of a domain.
 */
public class DomainView implements Serializable, Comparable {
    private String domainName;
    List<DomainInterface> domainInterfaceList = new ArrayList<DomainInterface>();

    public DomainView() {
        domainName = "";
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public List<DomainInterface> getDomainInterfaceList() {
        return domainInterfaceList;
    }

    public void setDomainInterfaceList(List<DomainInterface> nwinterfaceList) {
        this.domainInterfaceList = nwinterfaceList;
    }

    /**
     * Scans in list order and returns the first interface whose name equals the argument, or null
     * when none matches; every interface in the list needs a non-null name.
     */
    public DomainInterface findDomainInterfaceByNwInterfaceName(String nwinterface) {

        for (DomainInterface s : domainInterfaceList) {
            if (s.getNwinterface().equals(nwinterface)) {
                return s;
            }
        }

        return null;
    }
    /**
     * With the default "", a view with no name sorts before any named one.
     */
    @Override
    public int compareTo(Object o) {
        DomainView that = (DomainView) o;
        return domainName.compareTo(that.domainName);
    }
}
