/*
 * Stand-in for the pooled connections to the Xen host's libvirtd, where every connection sees the
 * one hypervisor. libvirt's test driver, which plays that host here, gives each connection its own
 * copy of its node file, so a change made through one pooled connection would not be seen through
 * another: every caller gets the one connection of its URL instead, and close() keeps it open. The
 * connection names its hypervisor as the Xen host's does ("Xen"), where the test driver would say "TEST".
 */
package com.jaltatia.vsp.webconsole.virtapi.libvirt;

import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.virtapi.ConnectionFactory;

import java.util.Hashtable;

import org.libvirt.Connect;
import org.libvirt.LibvirtException;

public class TestDriverConnectionFactory implements ConnectionFactory {

    private static Hashtable<String, Connect> connections = new Hashtable<String, Connect>();

    @Override
    public Connect createConnect(String url) throws LibvirtException {
        if ((url == null) || (url.length() == 0)) {
            url = AppRuntime.getInstance().getServerConfig().getServerUrl();
        }
        synchronized (connections) {
            Connect connect = connections.get(url);
            if (connect == null) {
                // not bound to a pool, so its close() leaves it open
                connect = new VspConnect(url) {
                    @Override
                    public String getType() {
                        return "Xen";
                    }
                };
                connections.put(url, connect);
            }
            return connect;
        }
    }

    @Override
    public Connect createConnect() throws LibvirtException {
        return createConnect(AppRuntime.getInstance().getServerConfig().getServerUrl());
    }
}
