/*
 * Carries the settings of one domain from the libvirt retrieval code to its callers: identity,
 * memory limit and units, CPU limits and settings, and device limits. Each has a plain getter and
 * setter. Numeric limits are primitives that default to 0 when never set, while the vCPU settings
 * and text fields are strings that stay null.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

public class DomainBean
{
    private int id;
    /**
     * A memory figure with no fixed unit; memoryAllocUnits says which unit it is in, so the two
     * should be set together.
     */
    private long maxMemory;
    private String memoryAllocUnits;
    private int maxVcpus;
    private String name;
    private String osType;
    private String uuidString;
    private int maxHDDSize;
    private int maxNICs;
    private int maxOpticalDrives;
    /**
     * These four CPU values are held as text, not numbers. Their accessor names mix a lower-case
     * and an upper-case V, for example getvCPUWeight beside getVCPUCap, so callers must use each
     * name exactly as spelled.
     */
    private String vCPUAffinity;
    private String vCPUWeight;
    private String vCPUCap;
    private String vCPUNum; 
    

    public String getvCPUNum() {
        return vCPUNum;
    }

    public void setvCPUNum(String vCPUNum) {
        this.vCPUNum = vCPUNum;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public int getMaxVcpus() {
        return maxVcpus;
    }

    public String getName() {
        return name;
    }

    public void setMaxMemory(long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public void setMaxVcpus(int maxVcpus) {
        this.maxVcpus = maxVcpus;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMaxHDDSize(int maxHDDSize) {
        this.maxHDDSize = maxHDDSize;
    }

    public int getMaxHDDSize() {
        return maxHDDSize;
    }

    public void setMaxNICs(int maxNICs) {
        this.maxNICs = maxNICs;
    }

    public int getMaxNICs() {
        return maxNICs;
    }

    public void setMaxOpticalDrives(int maxOpticalDrives) {
        this.maxOpticalDrives = maxOpticalDrives;
    }

    public int getMaxOpticalDrives() {
        return maxOpticalDrives;
    }

    public String getMemoryAllocUnits() {
        return memoryAllocUnits;
    }

    public void setMemoryAllocUnits(String memoryAllocUnits) {
        this.memoryAllocUnits = memoryAllocUnits;
    }

    public String getVCPUAffinity() {
        return vCPUAffinity;
    }

    public void setVCPUAffinity(String affinity) {
        vCPUAffinity = affinity;
    }

    public String getvCPUWeight() {
        return vCPUWeight;
    }

    public void setvCPUWeight(String vCPUWeight) {
        this.vCPUWeight = vCPUWeight;
    }

    public String getVCPUCap() {
        return vCPUCap;
    }

    public void setVCPUCap(String vCPUCap) {
        this.vCPUCap = vCPUCap;
    }

}
