package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;

import org.libvirt.DomainInfo;

/**
 * A bean data object that represents domain information & status
 */
public class DomainInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Memory values from the domain are in kilobytes, so GB is 1048576 KB and MB is 1024 KB.
     */
    private static final int GB = 1024 * 1024; //in Kbytes = 1G
    private static final int MB = 1024;  //in Kbytes = 1 M
    /**
     * 4096 * 1048576 - 1 = 4294967295 KB; because the test is >=, this value itself already shows
     * as "0".
     */
    private static final long GB4096 = 4096L * GB - 1; //max to show number 4096G

    Logger logger = LoggerHelper.getLogger(DomainInfoBean.class);

    private DomainInfo.DomainState state;
    private long maxMem;
    private long cpuTime;
    private long memory;
    private int nrVirtCpu;

    private String stateString;
    private String displayMemory;
    private String displayMaxMemory;
    private String displayCpuTime;

    /**
     * constructor
     * @param domainInfo
     * @param realMaxMem real max memory size, used instead of domainInfo.maxMem when greater than 0
     */
    public DomainInfoBean(DomainInfo domainInfo, long realMaxMem) {

        // stateString is worked out from state only here, so a later setState call does not change
        // it.
        setState(domainInfo.state);
        setStateString(convertState(getState()));
        setMaxMem(domainInfo.maxMem);
        setCpuTime(domainInfo.cpuTime);
        setMemory(domainInfo.memory);
        setNrVirtCpu(domainInfo.nrVirtCpu);
        // Zero or a negative realMaxMem keeps domainInfo.maxMem; the one-argument constructor
        // passes 0 for that reason.
        if(realMaxMem > 0) {
            setMaxMem(realMaxMem);
        }
    }

    /**
     * constructor
     * @param domainInfo
     */
    public DomainInfoBean(DomainInfo domainInfo) {
        this(domainInfo, 0);
    }

    /**
     * get State
     * @return state
     */
    public DomainInfo.DomainState getState() {
        return state;
    }
    /**
     * set State
     * @param state
     */
    public void setState(DomainInfo.DomainState state) {
        this.state = state;
    }
    /**
     * get MaxMem
     * @return max memory
     */
    public long getMaxMem() {
        return maxMem;
    }
    /**
     * set MaxMem
     * @param maxMem
     */
    public void setMaxMem(long maxMem) {
        this.maxMem = maxMem;
    }
    /**
     * get Max Memory to display
     * It converts the maxMem to GB/MB/KB according to the amount of memory
     * @return a string that combine memory size with its unit
     */
    public String getDisplayMaxMemory() {
        // The bounds are strict, so exactly 1048576 KB shows as "1024.0 MB" and exactly 1024 KB
        // shows as "1024.0 KB".
        if(maxMem > GB){
            // if max memory < 4T, display its memory size in GB
            // if max memory >= 4T, display 0
            if(maxMem >= GB4096){
                displayMaxMemory = "0";
            }
            else{
                // The division is done in double, then rounded half-up to one decimal, e.g.
                // 1600000 KB / 1048576 = 1.5259 gives "1.5 GB".
                BigDecimal bd = new BigDecimal((double) maxMem / GB);
                BigDecimal bd2 = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
                displayMaxMemory = bd2 + " GB";
            }
        }
        else if(maxMem > MB){
            BigDecimal bd = new BigDecimal((double) maxMem / MB);
            BigDecimal bd2 = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            displayMaxMemory = bd2 + " MB";
        }
        else{
            // Zero and negative values also land here, e.g. 0 gives "0.0 KB".
            BigDecimal bd = new BigDecimal((double) maxMem);
            BigDecimal bd2 = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            displayMaxMemory = bd2 + " KB";
        }

        return displayMaxMemory;
    }

    /**
     * get cpuTime
     * @return cpuTime
     */
    public long getCpuTime() {
        return cpuTime;
    }
    /**
     * set cpuTime
     * @param cpuTime
     */
    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    /**
     * get Cpu Time in user's locale
     * @param locale
     * @return a string which indicates the VM run times in day,hour,minute,second according to the cpu time
     */
    public String getDisplayCpuTime(Locale locale) {

        String maxUnit = "";
        //Because cpuTime derived from domainInfo's is in nanosecond
        //so it need to change to millisecond
        long miliseconds = cpuTime / 1000000L; //ns to ms
        int seconds = (int) (miliseconds / 1000L % 60);
        int minutes = (int) (miliseconds / (60 * 1000L) % 60);
        int hours = (int) (miliseconds / (60 * 60 * 1000L) % 24);
        int days = (int) (miliseconds / (24 * 60 * 60 * 1000L));

        // Each later test overwrites maxUnit, so the largest nonzero unit wins. A time under one
        // second still uses the seconds pattern, e.g. "0s".
        if (seconds >= 0) {
            maxUnit = "second";
        }
        if (minutes > 0) {
            maxUnit = "minute";
        }
        if (hours > 0) {
            maxUnit = "hour";
        }
        if (days > 0) {
            maxUnit = "day";
        }

        if(logger.isFineEnabled()) {
            logger.fine("days=" + days + "hours=" + hours + "min=" + minutes
                    + "second=" + seconds);
        }
        StringBuffer buffer = new StringBuffer();

        // The placeholder indexes in the resource patterns depend on this order: {0} seconds, {1}
        // minutes, {2} hours, {3} days.
        String[] parameters = {seconds + "", minutes + "", hours + "", days + ""};
        if (maxUnit.equals("day")) {
            // The day pattern is looked up under its own resource key with an inline default
            // pattern, then filled with parameters.
            displayCpuTime = ResourceBundleHelper.getInstance().getResourceValue("cpu_time_day", "{3}d {2}h {1}m {0}s", locale);
            displayCpuTime = ResourceBundleHelper.getInstance().formatMessage(displayCpuTime, parameters, locale);
        }
        if (maxUnit.equals("hour")) {
            displayCpuTime = ResourceBundleHelper.getInstance().getResourceValue("cpu_time_hour", "{2}h {1}m {0}s", locale);
            displayCpuTime = ResourceBundleHelper.getInstance().formatMessage(displayCpuTime, parameters, locale);
        }
        if (maxUnit.equals("minute")) {
            displayCpuTime = ResourceBundleHelper.getInstance().getResourceValue("cpu_time_minute", "{1}m {0}s", locale);
            displayCpuTime = ResourceBundleHelper.getInstance().formatMessage(displayCpuTime, parameters, locale);
        }
        if (maxUnit.equals("second")) {
            displayCpuTime = ResourceBundleHelper.getInstance().getResourceValue("cpu_time_second", "{0}s", locale);
            displayCpuTime = ResourceBundleHelper.getInstance().formatMessage(displayCpuTime, parameters, locale);
        }
        if(logger.isFineEnabled()) {
            logger.fine(displayCpuTime);
        }
        return displayCpuTime;
    }

    /**
     * get memory
     * @return memory
     */
    public long getMemory() {
        return memory;
    }
    /**
     * set memory
     * @param memory
     */
    public void setMemory(long memory) {
        this.memory = memory;
    }

    /**
     * get Memory to display
     * It converts the memory field to GB/MB/KB according to the amount of memory
     * @return a string that combine memory size with its unit
     */
    public String getDisplayMemory() {
        // Unlike getDisplayMaxMemory, there is no 4096 GB cap here, so large values always show in
        // GB.
        if(memory > GB){
            BigDecimal bd = new BigDecimal((double) memory / GB);
            BigDecimal bd2 = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            displayMemory = bd2 + " GB";
        }
        else if(memory > MB){
            BigDecimal bd = new BigDecimal((double) memory / MB);
            BigDecimal bd2 = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            displayMemory = bd2 + " MB";
        }
        else{
            BigDecimal bd = new BigDecimal((double) memory);
            BigDecimal bd2 = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            displayMemory = bd2 + " KB";
        }

        return displayMemory;
    }

    /**
     * get virt Cpu number
     * @return virt Cpu number
     */
    public int getNrVirtCpu() {
        return nrVirtCpu;
    }
    /**
     * set virt Cpu number
     * @param nrVirtCpu
     */
    public void setNrVirtCpu(int nrVirtCpu) {
        this.nrVirtCpu = nrVirtCpu;
    }

    /**
     * get state String
     * @return state string
     */
    public String getStateString() {
        return stateString;
    }
    /**
     * set state String
     * @param stateString
     */
    public void setStateString(String stateString) {
        this.stateString = stateString;
    }

    /**
     * convert state to string
     * @param state
     * @return string of domain state;
     * if parameter is null, return null;
     * if does not match any state, return null
     */
    public String convertState(DomainInfo.DomainState state){
        //@Todo internationalization

        if(state == null){
            return null;
        }

        // Returned strings are fixed English words. Any state not listed gives null, so
        // stateString can be null.
        switch(state){
        case VIR_DOMAIN_BLOCKED:
            return "blocked";
        case VIR_DOMAIN_CRASHED:
            return "crashed";
        case VIR_DOMAIN_NOSTATE:
            return "no state";
        case VIR_DOMAIN_PAUSED:
            return "paused";
        case VIR_DOMAIN_RUNNING:
            return "running";
        case VIR_DOMAIN_SHUTDOWN:
            return "shutdown";
        case VIR_DOMAIN_SHUTOFF:
            return "shutoff";
        default:
            return null;
        }
    }
}
