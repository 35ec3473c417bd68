/*
 * Stand-in for the pooled connections to the Xen host's libvirtd, where every connection sees the
 * one hypervisor. libvirt's test driver, which plays that host here, gives each connection its own
 * copy of its node file, so a change made through one pooled connection would not be seen through
 * another: every caller gets the one connection of its URL instead, and close() keeps it open. The
 * connection names its hypervisor and its URI as the Xen host's does ("Xen", "xen:///"), where the
 * test driver would say "TEST" and its test:// URL, and its domains answer as Xen's
 * (org.libvirt.TestDriverDomain): Domain-0 is domain 0 in the IDs it lists, looks up and reports,
 * where the test driver numbers it 1.
 */
package com.jaltatia.vsp.webconsole.virtapi.libvirt;

import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.virtapi.ConnectionFactory;

import java.util.Hashtable;

import org.libvirt.Connect;
import org.libvirt.Domain;
import org.libvirt.LibvirtException;
import org.libvirt.TestDriverDomain;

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
                    // the maximum memory set on running domains, which the test driver refuses
                    private Hashtable<String, Long> maxMemories = new Hashtable<String, Long>();

                    @Override
                    public String getType() {
                        return "Xen";
                    }

                    @Override
                    public String getURI() {
                        return "xen:///";
                    }

                    @Override
                    public int[] listDomains() throws LibvirtException {
                        int[] ids = super.listDomains();
                        int dom0 = super.domainLookupByName("Domain-0").getID();
                        for (int i = 0; i < ids.length; i++) {
                            if (ids[i] == dom0) {
                                ids[i] = 0;
                            }
                        }
                        return ids;
                    }

                    @Override
                    public Domain domainLookupByID(int id) throws LibvirtException {
                        return new TestDriverDomain(id == 0 ? super.domainLookupByName("Domain-0") : super.domainLookupByID(id),
                            maxMemories);
                    }

                    @Override
                    public Domain domainLookupByName(String name) throws LibvirtException {
                        return new TestDriverDomain(super.domainLookupByName(name), maxMemories);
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
