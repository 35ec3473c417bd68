/*
 * Stand-in for a domain of the Xen host's libvirtd, over a domain of libvirt's test driver (the
 * domains that TestDriverConnectionFactory's connection looks up). Domain-0 is domain 0, where the
 * test driver numbers its running domains from 1. Xen changes the memory, maximum memory and vCPUs
 * of a running and of a shut-off domain; the test driver refuses a running domain's maximum memory,
 * which is kept here (in the connection's map), and a shut-off domain's memory and vCPUs, which are
 * set in its definition. In libvirt's package, where a Domain can be built.
 */
package org.libvirt;

import java.util.Map;

public class TestDriverDomain extends Domain {

    private Map<String, Long> maxMemories;

    /**
     * @param domain the test driver's domain, whose pointer this one takes over (and frees)
     * @param maxMemories the maximum memory set on running domains, by name
     */
    public TestDriverDomain(Domain domain, Map<String, Long> maxMemories) {
        super(domain.getConnect(), domain.VDP);
        domain.VDP = null;
        this.maxMemories = maxMemories;
    }

    @Override
    public int getID() throws LibvirtException {
        return "Domain-0".equals(getName()) ? 0 : super.getID();
    }

    @Override
    public DomainInfo getInfo() throws LibvirtException {
        DomainInfo info = super.getInfo();
        info.maxMem = getMaxMemory();
        return info;
    }

    @Override
    public long getMaxMemory() throws LibvirtException {
        Long maxMemory = maxMemories.get(getName());
        return maxMemory == null ? super.getMaxMemory() : maxMemory;
    }

    @Override
    public void setMaxMemory(long memory) throws LibvirtException {
        if (isActive() == 1) {
            maxMemories.put(getName(), memory);
        } else {
            maxMemories.remove(getName());
            super.setMaxMemory(memory);
        }
    }

    @Override
    public void setMemory(long memory) throws LibvirtException {
        if (isActive() == 1) {
            super.setMemory(memory);
        } else {
            define("<currentMemory[^>]*>\\d+</currentMemory>", "<currentMemory unit='KiB'>" + memory + "</currentMemory>");
        }
    }

    @Override
    public void setVcpus(int nvcpus) throws LibvirtException {
        if (isActive() == 1) {
            super.setVcpus(nvcpus);
        } else {
            define("<vcpu[^>]*>\\d+</vcpu>", "<vcpu>" + nvcpus + "</vcpu>");
        }
    }

    /**
     * Defines this shut-off domain again, with the element of its definition replaced.
     */
    private void define(String element, String replacement) throws LibvirtException {
        getConnect().domainDefineXML(getXMLDesc(0).replaceFirst(element, replacement));
    }
}
