/*
 * Builds a snapshot of one libvirt domain for the web console and answers state questions about
 * it. The constructor copies fields from the live Domain, reads the real Domain-0 memory into a
 * static field shared by every instance, and checks any start, stop or reboot transition recorded
 * under the domain's name in the DataManager domain dataset, clearing that record once it has
 * finished. After that it parses the VNC port out of the domain XML the dataset supplies. The
 * libvirt fields are fixed at construction. The transition, heartbeat and IP address queries go to
 * their shared services on every call, so their answers can change after the bean is built.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.network.VifBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.system.DomainTransition;
import com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProvider;
import com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProviderFactory;
import com.jaltatia.vsp.webconsole.system.lifecycle.HeartBeatState;
import com.jaltatia.vsp.webconsole.system.lifecycle.VALifeCycleManager;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.jboss.seam.annotations.Name;
import org.libvirt.Domain;
import org.libvirt.DomainInfo;
import org.libvirt.LibvirtException;
import org.libvirt.SchedParameter;
import org.libvirt.VcpuInfo;

/**
 * Bean class to hold Global Domain information
 */
@Entity
@Name("domain")
public class DomainBean implements Serializable{

    /**
     * The marker searched for in the domain XML; the port digits start right after it and end at
     * the next single quote.
     */
    private static final String GRAPHICS_TYPE_VNC_PORT = "graphics type='vnc' port='";

    private static final long serialVersionUID = 1L;
    
    private static Logger logger = LoggerHelper.getLogger(DomainBean.class);

    /**
     * JPA primary key assigned by the persistence provider; it is separate from ID, which holds
     * the libvirt domain ID.
     */
    @Id
    @GeneratedValue
    private long Id;

    private boolean autoStart;

    /**
     * libvirt domain ID copied from Domain.getID(); isDom0 treats 0 as Domain-0, and the reboot
     * check compares it with the ID saved in the transition record.
     */
    private int ID;

    private long maxMemory;

    private int maxVcpus;

    private String name;

    private String OSType; // null if unknown on non-running domains
    private SchedParameterBean[] schedulerParameters; // null if unknown on non-running domains

    private String[] schedulerType; // null if unknown on non-running domains

    private int[] UUID; // null if unknown on non-running domains

    private String UUIDString;

    private int[] vcpusCpuMaps; // cpu map addresses

    private VcpuInfo[] vcpusInfo; // null if unknown on non-running domains

    private DomainInfoBean info;

    /**
     * Filled from the domain dataset in the constructor; while it is null, vncPort stays 0.
     */
    private String XMLDesc = null;

    /**
     * Stays 0 when the XML has no VNC graphics marker, when parsing fails, or when the parsed port
     * is negative.
     */
    private int vncPort = 0;

    private String displayName;

    private String macAddress;

    private String ipAddress;

    private String ipv6ipAddress;

    private boolean ipv6Enabled = false;

    private LinkedPluginBean linkedPlugin;

    private DomainVersionDataBean versionData;
    
    private boolean expired = false;
    
    private List<VifBean> vifBeans;
    
    public boolean isIpv6Enabled() {
		return ipv6Enabled;
	}

	/**
	 * Takes no argument and sets the flag from IpAddressValidator. The constructor calls it before
	 * setCdomOrDomain0Ipv6, which reads the flag.
	 */
	public void setIpv6Enabled() {
		IpAddressValidator ipav = new IpAddressValidator();
		
		if (ipav.isIPv6Enabled()) {
			ipv6Enabled = true;
		} else {
			ipv6Enabled = false;
		}
	}

	private boolean cdomOrDomain0Ipv6 = false;

    
    
	public boolean isCdomOrDomain0Ipv6() {
		return cdomOrDomain0Ipv6;
	}

	/**
	 * Tests the display name, so a domain named "udom" counts as "cdom". If the display name
	 * contains neither marker, the flag keeps its earlier value, which is false on a new bean.
	 * Example: name "udom" with IPv6 on gives display "cdom" and sets the flag to true.
	 */
	public void setCdomOrDomain0Ipv6() {
		String display = getDisplayName();
		if (display == null) return; 
		if (display.contains("cdom") || display.contains("Domain-0")) {
        	if (ipv6Enabled){
        		cdomOrDomain0Ipv6 = true;
    		} else {
    			cdomOrDomain0Ipv6 = false;
    		}
		}
		
	}

	public boolean isExpired() {
        // Logs at info level on every read, including the bean's toString.
        logger.info("Retrieving EXPIRED from: " + this + ": " + expired);
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    // used to store network stats
    private long rxBytes = -1;

    /**
     * -1 means not set; no code in this class assigns rxBytes or txBytes.
     */
    private long txBytes = -1;
    
    // -1 indicates value not set yet
    private static long domain0RealMaxMem = -1;

    /**
     * Leaves every field at its default; domain stays null until setDomain is called.
     */
    public DomainBean() {
        // bean has nothing
    }

    // transient, so not serialized
    transient Domain domain;

    /**
     * setInfo must run before the transition block, because isRunningState and isStoppedState read
     * getInfo(). setName must run before setCdomOrDomain0Ipv6, which builds the display name from
     * the name.
     */
    public DomainBean(Domain domain, String macAddress, LinkedPluginBean lPlugin) throws LibvirtException {
        DomainTransition currentTransitionTarget = null;
        
        if(domain0RealMaxMem==-1) {
        	getDomain0RealMaxMem();
        }
        
        this.domain = domain;

        // Used only to decide below whether autostart can be read.
        long version = domain.getConnect().getVersion();

        // OS type, scheduler fields and UUID are read only in these states. In every other state
        // they are cleared to null.
        switch (domain.getInfo().state) {
            case VIR_DOMAIN_RUNNING:
            case VIR_DOMAIN_BLOCKED:
            case VIR_DOMAIN_PAUSED:
            case VIR_DOMAIN_NOSTATE: // minimize risk of issues in case of libvirt bug
            	setOSType( domain.getOSType());
            	setSchedulerParameters(convertScheduleParameters(domain.getSchedulerParameters()));
            	setSchedulerType(domain.getSchedulerType());
            	setUUID(domain.getUUID());
            	setUUIDString(domain.getUUIDString());
                break;
            // For shut-off, crashed or other states, the five fields are cleared to null rather
            // than left with earlier values.
            default:
            	setOSType( null);
            	setSchedulerParameters(null);
            	setSchedulerType(null);
            	setUUID( null);
            	setUUIDString(null);
        }
        setMacAddress(macAddress);
        setIpAddress(ipAddress);
        setIpv6IpAddress("ipv6ipAddress");
        setIpv6Enabled();
        setLinkedPlugin(lPlugin);
        // Below this connection version autoStart stays false.
        if (version >= 4000000) {
        	setAutoStart( domain.getAutostart());
        }
        setID(domain.getID());
        // default to invalid ram until specifically set
        long realMaxMem = -1L;
        // Only a domain named exactly "Domain-0" gets the configured real maximum memory; every
        // other domain passes -1.
        if ("Domain-0".equals(domain.getName())) {
            realMaxMem = domain0RealMaxMem;
        }
        // Calls getInfo() again, so the state stored here may differ from the one the switch above
        // saw.
        setInfo( new DomainInfoBean(domain.getInfo(), realMaxMem));
        setMaxMemory(domain.getMaxMemory());

        if (!domain.getConnect().getURI().startsWith("test://")) {
        	setMaxVcpus( domain.getMaxVcpus()); // not supported in test://
        }
        setName( domain.getName());
        // needs the name to work out the display name
        setCdomOrDomain0Ipv6();

        // Locks the transition object stored for this name, then reads it again inside the lock,
        // so the check and any replacement happen under that lock.
        synchronized (DataManager.getInstance().getDomainDataset().getTransition(domain.getName())) {
        	currentTransitionTarget = DataManager.getInstance().getDomainDataset().getTransition(domain.getName());

        	boolean transitionComplete = false;
        	// START completes once the state counts as running. STOP completes when the state is
        	// shut off or the record has expired, and expiry also marks this bean expired. REBOOT
        	// completes only when the domain is running under a new ID: recorded ID 5 and now
        	// running as 7 completes, still 5 does not. NOTRANSITION does nothing.
        	switch (currentTransitionTarget.getTransition()) {
        	case TRANSITION_START:
        		// a transition has been recorded, make sure it succeeds
        		transitionComplete = isRunningState();
        		break;
        	case TRANSITION_STOP:
        		// a transition has been recorded, make sure it succeeds
        		transitionComplete = isStoppedState() || currentTransitionTarget.isTransitionExpired();
        		if(currentTransitionTarget.isTransitionExpired()){
        			logger.info("SETTING EXPIRED TO TRUE FOR: " + this);
        			setExpired(true);
        		}
        		break;
        	case TRANSITION_REBOOT:
        		// a transition has been recorded, make sure it succeeds
        		if (isRunningState() && currentTransitionTarget.getDomainId() != domain.getID()) {
        			transitionComplete = true;
        		}
        		break;
        		// default to not transitioning
        	}
        	// Replaces the record with a NOTRANSITION entry carrying the current ID, so the
        	// isDomain* queries stop reporting a transition.
        	if (transitionComplete) {
        		currentTransitionTarget = new DomainTransition(domain.getName(), domain.getID(), DomainTransition.TransitionTo.NOTRANSITION);
        		DataManager.getInstance().getDomainDataset().putTransition(domain.getName(), currentTransitionTarget);
        		if (logger.isFineEnabled()) {
        			logger.fine("Setting transition target for ["
        					+ domain.getName() + "] -" + domain.hashCode()
        					+ " to " + currentTransitionTarget.getTransition());
        		}
        	}
        }
        setXMLDesc( DataManager.getInstance().getDomainDataset().getDomainXml(this));
        // Parse XMLDesc to get VNCPort. e.g. <graphics type='vnc' port='5900' ... 
        try {
	        if(XMLDesc != null) {
	        	// Example: for "<graphics type='vnc' port='5901' ...", idx moves to the 5 and end
	        	// to the quote after the 1, giving 5901. A missing closing quote makes end -1, so
	        	// substring throws; non-digit text makes parseInt throw. Both are caught below,
	        	// leaving vncPort at 0.
	        	int idx = XMLDesc.indexOf(GRAPHICS_TYPE_VNC_PORT);
		        if(idx >= 0) {
		        	idx += GRAPHICS_TYPE_VNC_PORT.length();
		        	int end = XMLDesc.indexOf('\'', idx);
	        		vncPort = Integer.parseInt(XMLDesc.substring(idx, end));
		        	if(vncPort < 0) vncPort = 0;
		        }
	        } 
        } catch(Exception e) {
        	logger.error("Could not parse vnc port from XML description for domain : " + domain.getName() + " XMLDesc: " + XMLDesc, e);
        }
        
        if (domain.getID() != -1) {
        		String vifName = "vif" + domain.getID() + ".0";
        }
        
    }

    public boolean getAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        ID = id;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public int getMaxVcpus() {
        return maxVcpus;
    }

    public void setMaxVcpus(int maxVcpus) {
        this.maxVcpus = maxVcpus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOSType() {
        return OSType;
    }

    public void setOSType(String type) {
        OSType = type;
    }

    public SchedParameterBean[] getSchedulerParameters() {
        return schedulerParameters;
    }

    public void setSchedulerParameters(SchedParameterBean[] schedulerParameters) {
        this.schedulerParameters = schedulerParameters;
    }

    /**
     * Returns null for a null or empty array, never an empty array. Otherwise it wraps each
     * parameter in the same order.
     */
    private SchedParameterBean[] convertScheduleParameters(SchedParameter[] schedulerParameters) {
        if (schedulerParameters == null || schedulerParameters.length == 0) return null;

        SchedParameterBean[] newWRappers = new SchedParameterBean[schedulerParameters.length];

        for (int i = 0; i < schedulerParameters.length; i++) {
            newWRappers[i] = new SchedParameterBean(schedulerParameters[i]);
        }

        return newWRappers;
    }

    public String[] getSchedulerType() {
        return schedulerType;
    }

    public void setSchedulerType(String[] schedulerType) {
        this.schedulerType = schedulerType;
    }

    public int[] getUUID() {
        return UUID;
    }

    public void setUUID(int[] uuid) {
        UUID = uuid;
    }

    public String getUUIDString() {
        return UUIDString;
    }

    public void setUUIDString(String string) {
        UUIDString = string;
    }

    public int[] getVcpusCpuMaps() {
        return vcpusCpuMaps;
    }

    public void setVcpusCpuMaps(int[] vcpusCpuMaps) {
        this.vcpusCpuMaps = vcpusCpuMaps;
    }

    public VcpuInfo[] getVcpusInfo() {
        return vcpusInfo;
    }

    public void setVcpusInfo(VcpuInfo[] vcpusInfo) {
        this.vcpusInfo = vcpusInfo;
    }

    public DomainInfoBean getInfo() {
        return info;
    }

    public void setInfo(DomainInfoBean info) {
        this.info = info;
    }

    public String getXMLDesc() {
        return XMLDesc;
    }

    public void setXMLDesc(String desc) {
        XMLDesc = desc;
    }

    /**
     * @return Returns the domain.
     */
    public Domain getDomain() {
        // Logs at info level on every call. The domain is null after the no-arg constructor or
        // after deserialization.
        if (domain == null)
        {
            logger.info("domain is null, watch it!");
        }
        else
        {
            logger.info("domain instance is: " + domain);
        }

        return domain;
    }

    /**
     * @param domain The domain to set.
     */
    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    /**
     * Reads the stored snapshot state; a null info returns false. SHUTDOWN counts as running, so a
     * START transition is treated as done while the domain is still shutting down.
     */
    public boolean isRunningState() {
        if(getInfo() != null) {
        	switch (getInfo().getState()) { 
        		case VIR_DOMAIN_RUNNING:
        		case VIR_DOMAIN_BLOCKED:
        		case VIR_DOMAIN_PAUSED:
        		case VIR_DOMAIN_NOSTATE:
        		case VIR_DOMAIN_SHUTDOWN:	/* treat shutdown state as running, although it is
						 * really a transitional state
						 */
        			return true;
        		default:
        	}
        }
        return false;
    }
    
    /**
     * Only SHUTOFF counts as stopped; CRASHED is reported separately by isCrashedState.
     */
    public boolean isStoppedState() {
        if(getInfo() != null) {
        	if (getInfo().getState() == DomainInfo.DomainState.VIR_DOMAIN_SHUTOFF) {
        			return true;
        	}
        }
        return false;
    }

    public boolean isCrashedState() {
        if(getInfo() != null) {
        	if (getInfo().getState() == DomainInfo.DomainState.VIR_DOMAIN_CRASHED){
        			return true;
        	}
        }
        return false;
    }
    
    /**
     * True only when the snapshot state counts as running and the dataset currently holds no
     * transition for this name. The transition is read live, while the state is the snapshot taken
     * at construction.
     */
    public boolean isDomainRunning() {
    if (logger.isFineEnabled()) {
        logger.fine("Transition: " + name + ": " + 
                DataManager.getInstance().getDomainDataset().getTransition(name).getTransition());
        logger.fine("State: " + getInfo().getState());
    }

        if (isRunningState() && DataManager.getInstance().getDomainDataset().getTransition(name).getTransition() == DomainTransition.TransitionTo.NOTRANSITION ) {
            return true;
        }
        return false;
    }
    
    public boolean isDomainStopped() {
        if (isStoppedState() && DataManager.getInstance().getDomainDataset().getTransition(name).getTransition() == DomainTransition.TransitionTo.NOTRANSITION ) {
            return true;
        }
        return false;
    }
    
    /**
     * Each of these transition queries looks up the dataset again by name, so it shows changes
     * made after this bean was built.
     */
    public boolean isDomainInTransition() {
        return (DataManager.getInstance().getDomainDataset().getTransition(name).getTransition() != DomainTransition.TransitionTo.NOTRANSITION) ? true : false;
    }
    
    public boolean isDomainStarting() {
        return (DataManager.getInstance().getDomainDataset().getTransition(name).getTransition() == DomainTransition.TransitionTo.TRANSITION_START) ? true : false;
    }
    
    public boolean isDomainStopping() {
    	return (DataManager.getInstance().getDomainDataset().getTransition(name).getTransition() == DomainTransition.TransitionTo.TRANSITION_STOP) ? true : false;
    }
    
    public boolean isDomainRebooting() {
        return (DataManager.getInstance().getDomainDataset().getTransition(name).getTransition() == DomainTransition.TransitionTo.TRANSITION_REBOOT) ? true : false;
    }
    
    public String getMacAddress() {
    	return macAddress;
    }
    
    public void setMacAddress(String macAddress) {
    	this.macAddress = macAddress;
    }

    /**
     * Ignores the ipAddress field and asks the provider for this domain's name on every call. Any
     * Throwable is logged and null is returned.
     */
    public String getIpAddress() {
    	IPAddressProvider ipAddressProvider = IPAddressProviderFactory.getIpAddressProviderInstance();
        String ip = null;
        try {
        	ip =  ipAddressProvider.getDomainIPAddress(this.name);
        } catch(Throwable t) {
        	logger.error(t);
        } 
        return ip;
    }
    
    /**
     * Works like getIpAddress but uses the IPv6 provider instance, and also ignores the stored
     * field.
     */
    public String getIpv6IpAddress() {
    	IPAddressProvider ipAddressProvider = IPAddressProviderFactory.getIpv6IpAddressProviderInstance();
        String ip = null;
        try {
        	ip =  ipAddressProvider.getDomainIpv6IPAddress(this.name);
        } catch(Throwable t) {
        	logger.error(t);
        } 
        return ip;
    }
    
    public void setIpAddress(String ipAddress) {
    	this.ipAddress = ipAddress;
    }
    
    public void setIpv6IpAddress(String ipv6ipAddress) {
    	this.ipv6ipAddress = ipv6ipAddress;
    }

    /**
     * Heartbeat state is looked up by name on every call. Each isApp* check below compares it with
     * one enum value, and isAppNotAvailable is true when the manager returns null.
     */
    public HeartBeatState getHeartBeatState() {
    	return VALifeCycleManager.getInstance().getHeartBeatState(this.name);
    }
    
    public boolean isAppRunning() {
    	return(getHeartBeatState() == HeartBeatState.RUNNING);
    }
    
    public boolean isAppStopped() {
    	return(getHeartBeatState() == HeartBeatState.STOPPED);
    }

    public boolean isAppPartial() {
    	return(getHeartBeatState() == HeartBeatState.PARTIAL);
    }

    public boolean isAppStarting() {
    	return(getHeartBeatState() == HeartBeatState.STARTING);
    }

    public boolean isAppStopping() {
    	return(getHeartBeatState() == HeartBeatState.STOPPING);
    }

    public boolean isAppError() {
    	return(getHeartBeatState() == HeartBeatState.ERROR);
    }
    
    public boolean isAppTimeout() {
    	return(getHeartBeatState() == HeartBeatState.TIMEOUT);
    }
    
    public boolean isAppUnknown() {
    	return(getHeartBeatState() == HeartBeatState.UNKNOWN);
    }
    
    public boolean isAppNotAvailable() {
    	return (getHeartBeatState() == null);
    }
    
    /**
     * Based only on ID 0, unlike the memory lookup, which matches the name "Domain-0".
     */
    public boolean isDom0() {
		return getID() == 0;
    }
    
    // true if this domain is the configured utility domain
    public boolean isUtilityDom() {
    	// compareTo returning 0 makes this an exact, case-sensitive match of the name against the
    	// configured name.
    	return (getName().compareTo(AppRuntime.getInstance().getServerConfig().getDomUName()) == 0);
    }

	public LinkedPluginBean getLinkedPlugin() {
		return linkedPlugin;
	}

	public void setLinkedPlugin(LinkedPluginBean linkedPlugin) {
		this.linkedPlugin = linkedPlugin;
	}

	public DomainVersionDataBean getVersionData() {
		return versionData;
	}

	public void setVersionData(DomainVersionDataBean versionData) {
		this.versionData = versionData;
	}
	
	/**
	 * "udom" always shows as "cdom" even when displayName is set. Otherwise an unset displayName
	 * falls back to the libvirt name.
	 */
	public String getDisplayName() {
		if ("udom".equals(name))
			return "cdom";
		else
			return displayName == null ? name : displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

    /**
     * Returns nothing; it assigns the shared static field from TemplateConfig and logs the value.
     */
    private void getDomain0RealMaxMem(){
    	domain0RealMaxMem = TemplateConfig.getDomain0RealMaxMem();
    	logger.info("getDomain0RealMaxMem: got " + domain0RealMaxMem);
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    /**
     * Set by the constructor's XML parse or by setVncPort; 0 when no port was found.
     */
    public int getVncPort() {
		return vncPort;
	}

	public void setVncPort(int port) {
		this.vncPort = port;
	}

	public List<VifBean> getVifBeans() {
		return vifBeans;
	}

	public void setVifBeans(List<VifBean> vifBeans) {
		this.vifBeans = vifBeans;
	}
    
}
