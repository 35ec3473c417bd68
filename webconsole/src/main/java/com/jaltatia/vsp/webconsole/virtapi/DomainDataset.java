/*
 * Defines the operations a domain store offers over libvirt: looking up domains, lifecycle actions
 * such as start, shutdown, reboot and destroy, creating domains, and changing vCPU, memory,
 * scheduler and autostart settings. It also records per-domain transitions, hands out VNC display
 * numbers, and controls cache clearing, cache expiry and libvirt error suppression. It reads node
 * information and handles core dumps. Because it extends EventHandler, an implementation can be
 * registered with EventManager to receive events.
 */
package com.jaltatia.vsp.webconsole.virtapi;

import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.bean.LinkedPluginBean;
import com.jaltatia.vsp.webconsole.system.DomainTransition;
import com.jaltatia.vsp.webconsole.virtapi.event.EventHandler;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;

import org.libvirt.Connect;
import org.libvirt.LibvirtException;
import org.libvirt.NodeInfo;

public interface DomainDataset extends EventHandler, Serializable {

    Map<String, DomainBean> getDomains();

    DomainBean getDomain(String id);

    DomainBean getDomain0();

	/**
	 * Returns dom0
	 * @param suppressLibvirtErrors
	 */
	DomainBean getDomain0(boolean suppressLibvirtErrors);

	/**
	 * Gets the special VSP SDN Controller utility domain
	 */
    DomainBean getUtilityDom();

    /**
     * Unlike the cached-style lookups above, these two take the connection or URI explicitly and
     * pass libvirt failures on to the caller.
     */
    DomainBean getDomain(Connect connect,String name) throws LibvirtException;

    DomainBean getDomain(URI uri, String name) throws LibvirtException;

    void detachDevice(DomainBean domain, String device) throws LibvirtException;

    void attachDevice(DomainBean domain, String device) throws LibvirtException;

    void destroy(DomainBean domain) throws LibvirtException;

    void reboot(DomainBean domain) throws LibvirtException;

    void shutdown(DomainBean domain) throws LibvirtException;

    void start(DomainBean domain) throws LibvirtException;

    long getVersion() throws LibvirtException;

    DomainBean create(String domainName, String uuid, String isDir, String domainTemplate, LinkedPluginBean linkedPlugin) throws LibvirtException;

    DomainBean create(String domainName, String imagePath) throws LibvirtException;

    void updateVcpus(DomainBean domainBean, Integer vcpu) throws LibvirtException;

    void updateMemory(DomainBean domainBean, long memory) throws LibvirtException;

    void updateMaxMemory(DomainBean domainBean, long maxMemory) throws LibvirtException;

    /**
     * This method and updateAutoStart declare plain Exception, so callers must handle any checked
     * exception, not only LibvirtException.
     */
    void updateSchedulerParametersCommand(DomainBean domainBean, Integer weight,
                                          int capacity,
                                          String domainName) throws Exception;

    public void updateAutoStart(DomainBean domainBean, boolean checked,
			String domainName, long memory) throws Exception;

    DomainTransition getTransition(String domainName);

    void putTransition(String domainName, DomainTransition transition);

    void putTransition(String key, int count, DomainTransition.TransitionTo transitionTo);

    void clearCache();

    void resetNextVncDisplay();

    int getNextVncDisplay();

    public void setCacheExpirationInterval(long cacheExpirationInterval);

    public long getCacheExpirationInterval();

    public void suppressLibvirtErrorsForAWhile();

    String getHypervisorType();

    NodeInfo getNodeInfo() throws LibvirtException;

    /**
     * Core dumps can be requested with the bean or with just the domain name; both overloads
     * declare plain Exception.
     */
    void dumpCore(DomainBean domain) throws Exception;

    void dumpCore(String domain) throws Exception;

    boolean isCrashDumpEnabled(String domainName);

    void disableCoredump();

	String getDomainXml(DomainBean domain);
}
