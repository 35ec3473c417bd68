/*
 * Stand-in for a domain of the Xen host's libvirtd, over a domain of libvirt's test driver (the
 * domains that TestDriverConnectionFactory's connection looks up). Domain-0 is domain 0, where the
 * test driver numbers its running domains from 1. Xen changes the memory, maximum memory and vCPUs
 * of a running and of a shut-off domain; the test driver refuses a running domain's maximum memory,
 * which is kept here (in the connection's map), and a shut-off domain's memory and vCPUs, which are
 * set in its definition. Xen's credit scheduler answers a weight and a cap, where the test driver's
 * "fair" one has a weight only: they are read from what the virsh stand-in keeps for the domain
 * (xen_virsh in stubs/lib/stand-in.sh). Xen gives a shut-off domain's maximum vCPUs from its
 * definition, where the test driver refuses them. In libvirt's package, where a Domain can be built.
 */
package org.libvirt;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestDriverDomain extends Domain {

    /** the weight and cap ("<weight> <cap>") that virsh schedinfo set, in a file named after the domain */
    private static final File SCHEDINFO = new File("/var/lib/vsp-stubs/schedinfo");

    private static final Pattern VCPU = Pattern.compile("<vcpu[^>]*>(\\d+)</vcpu>");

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
    public int getMaxVcpus() throws LibvirtException {
        if (isActive() == 1) {
            return super.getMaxVcpus();
        }
        Matcher vcpu = VCPU.matcher(getXMLDesc(0));
        vcpu.find();
        return Integer.parseInt(vcpu.group(1));
    }

    @Override
    public String[] getSchedulerType() throws LibvirtException {
        return new String[] { "credit" };
    }

    @Override
    public SchedParameter[] getSchedulerParameters() throws LibvirtException {
        SchedUintParameter weight = new SchedUintParameter();
        SchedUintParameter cap = new SchedUintParameter();
        weight.field = "weight";
        cap.field = "cap";
        try {
            Scanner state = new Scanner(new File(SCHEDINFO, getName()));
            weight.value = state.nextInt();
            cap.value = state.nextInt();
            state.close();
        } catch (FileNotFoundException e) {
            // not set yet: the test driver's weight and no cap, as the virsh stand-in answers
            weight.value = Integer.parseInt(super.getSchedulerParameters()[0].getValueAsString());
        }
        return new SchedParameter[] { weight, cap };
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
