/*
 * Holds one static route (destination address, netmask, gateway, interface, numeric id, domain and
 * IPv6 flag) and renders it for network-scripts route files. getRouteFile picks the file from the
 * interface and the IPv6 flag, and getRouteRecord builds the text for that file. Empty strings
 * mark unset text fields: reset and the no-argument constructor set them, and isDefined and equals
 * test for them.
 */
package com.jaltatia.vsp.webconsole.action.staticroutes;

import com.jaltatia.vsp.webconsole.action.Domain;

public class Route {

    String address;
    String netmask;
    String gateway;
    String iface;
    /**
     * Boxed so reset can clear it to null; it numbers the IPv4 record keys, so id 0 gives
     * ADDRESS0.
     */
    Integer id;
    Domain domain = Domain.DOM0;
    boolean ipv6 = false;

    public Route() {
        reset();
    }

    /**
     * The id stays null, and the domain and IPv6 flag keep their field initialisers (DOM0 and
     * false).
     */
    public Route(String address, String netmask, String gateway, String iface) {
        setAddress(address);
        setNetmask(netmask);
        setGateway(gateway);
        setIface(iface);
    }

    public Route(String address, String netmask, String gateway, String iface, int id, Domain domain) {
        setAddress(address);
        setNetmask(netmask);
        setGateway(gateway);
        setIface(iface);
        setId(id);
        setDomain(domain);
    }

    public Route(String address, String netmask, String gateway, String iface, int id, Domain domain, boolean ipv6) {
        setAddress(address);
        setNetmask(netmask);
        setGateway(gateway);
        setIface(iface);
        setId(id);
        setDomain(domain);
        setIpv6(ipv6);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getIface() {
        return iface;
    }

    public void setIface(String iface) {
        this.iface = iface;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public boolean isIpv6() {
        return ipv6;
    }

    public void setIpv6(boolean ipv6) {
        this.ipv6 = ipv6;
    }

    /**
     * Empty strings, not null, are the unset value that isDefined checks.
     */
    public void reset() {
        setAddress("");
        setNetmask("");
        setGateway("");
        setIface("");
        setId(null);
        setDomain(Domain.DOM0);
        setIpv6(false);
    }

    public String getRouteData() {
        return "(" +
                this.getAddress() + ", " +
                this.getNetmask() + ", " +
                this.getGateway() + ", " +
                this.getIface() + (isIpv6()? ", IPv6" : "") +
                ")";
    }

    public String getRouteRecord() {
        if (!isIpv6()) {
            return "ADDRESS" + this.getId() + "=" + this.getAddress() + "\n" +
              "NETMASK" + this.getId() + "=" + this.getNetmask() + "\n" +
              "GATEWAY" + this.getId() + "=" + this.getGateway() + "\n";
        }

        return this.getAddress() + "/" + this.getNetmask()
                + " via " + this.getGateway()
                + " dev " + this.getIface() + "\n";
    }

    /**
     * Interface eth0 gives route6-eth0 for IPv6 and route-eth0 otherwise.
     */
    public String getRouteFile() {
        if (isIpv6()) {
            return "/etc/sysconfig/network-scripts/route6-" + this.getIface();
        }
        return "/etc/sysconfig/network-scripts/route-" + this.getIface();
    }

    /**
     * Only the four text fields are tested; id, domain and the IPv6 flag do not affect the result.
     */
    public boolean isDefined() {
        return (! "".equals(this.getAddress()) &&
             ! "".equals(this.getNetmask()) &&
             ! "".equals(this.getGateway()) &&
             ! "".equals(this.getIface()));
    }

    /**
     * Takes a Route, so it overloads rather than overrides Object.equals. Two routes where either
     * is undefined never compare equal, even to themselves, and the id is ignored, so routes
     * differing only by id are equal.
     */
    public boolean equals(Route r) {
        boolean equal = false;
        if (this.isDefined() && r.isDefined()) {
            equal =
                (this.getAddress().equals(r.getAddress()) &&
                 this.getNetmask().equals(r.getNetmask()) &&
                 this.getGateway().equals(r.getGateway()) &&
                 this.getIface().equals(r.getIface())&&
                 this.getDomain().equals(r.getDomain())&&
                 this.isIpv6() == r.isIpv6());
        }
        return equal;
    }

    /**
     * Copies every field into a new Route through the setters; the strings and the Domain are
     * shared by reference.
     */
    @Override
    public Route clone() {
        Route cloneRoute = new Route();
        cloneRoute.setAddress(this.getAddress());
        cloneRoute.setNetmask(this.getNetmask());
        cloneRoute.setGateway(this.getGateway());
        cloneRoute.setIface(this.getIface());
        cloneRoute.setId(this.getId());
        cloneRoute.setDomain(this.getDomain());
        cloneRoute.setIpv6(this.isIpv6());
        return cloneRoute;
    }
}
