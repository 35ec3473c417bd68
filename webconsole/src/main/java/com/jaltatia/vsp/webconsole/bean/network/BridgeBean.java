/*
 * Holds one bridge's addresses and its interface as plain values, and turns them into readable
 * text: the instance toString renders one bridge on a line, and the static toString joins several,
 * one bridge per line.
 */
package com.jaltatia.vsp.webconsole.bean.network;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable holder for one bridge's network settings and the interface it sits on. Fields are
 * public and are also reachable through getters and setters.
 */
public class BridgeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
    public InterfaceBean inf;
    public String ip;
    public String netmask;
    public String gateway;
    public String ipv6;
    public String ipv6Gateway;
    /**
     * "yes" or "no": whether IPv6 is brought up on the bridge.
     */
    public String ipv6Init;
    /**
     * A new bean counts as configurable until setConfigurable(false) is called.
     */
    public boolean configurable = true;
    /**
     * Stays null until setVifBeans is called; nothing in this class fills it.
     */
    public List<VifBean> vifBeans;

    public BridgeBean() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public InterfaceBean getInf() {
        return inf;
    }

    public void setInf(InterfaceBean inf) {
        this.inf = inf;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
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

    public String getIpv6() {
        return ipv6;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setIpv6Gateway(String ipv6Gateway) {
        this.ipv6Gateway = ipv6Gateway;
    }

    public String getIpv6Init() {
        return ipv6Init;
    }

    public void setIpv6Init(String ipv6Init) {
        this.ipv6Init = ipv6Init;
    }

    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    public void setVifBeans(List<VifBean> vifBeans) {
        this.vifBeans = vifBeans;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; the vif beans and the configurable flag are left out.
        StringBuffer sb = new StringBuffer();
        sb.append("name = ").append(name);
        // Only the interface's name is printed, and null stands in when no interface is set, so a
        // missing inf does not throw here.
        sb.append(", inf = ").append(inf == null ? null : inf.interfaceName);
        sb.append(", ip = ").append(ip);
        sb.append(", netmask = ").append(netmask);
        sb.append(", gateway = ").append(gateway);
        sb.append(", ipv6 = ").append(ipv6);
        sb.append(", ipv6Gateway = ").append(ipv6Gateway);
        sb.append(", ipv6Init = ").append(ipv6Init);
        return sb.toString();
    }

    /**
     * Each bean is followed by a newline, so two bridges give two lines each ending in a newline;
     * an empty list gives an empty string, and a null list throws NullPointerException in the
     * loop.
     */
    public static String toString(List<BridgeBean> beans) {
        final StringBuffer sb = new StringBuffer();
        for (BridgeBean bean : beans) {
            sb.append(bean).append("\n");
        }

        return sb.toString();
    }
}
