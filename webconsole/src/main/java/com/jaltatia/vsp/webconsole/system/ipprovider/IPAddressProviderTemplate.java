/*
 * Answers IP address queries for the VSP platform from several sources and caches the answers per
 * instance. The cdom IPv4 address comes from the first IPv4 address on eth0. The dom0 IPv4 address
 * comes from the /etc/hosts line ending in dom0.vsp. Both IPv6 addresses come through
 * NetworkConfigurationDataRetrieverUtilImpl. Any other domain is looked up in the OVF environment
 * properties under "<domain>.ip" or "<domain>.ipv6". getDomainIPAddress and getDomainIpv6IPAddress
 * pick the source by comparing the name, ignoring case, with AppRuntime's dom0 and domU names. The
 * four cache fields fill lazily, and networkChangeNotify clears them so the next call looks the
 * addresses up again. MAC-based lookups return "" and confirmIPAddress throws.
 */
package com.jaltatia.vsp.webconsole.system.ipprovider;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationDataRetrieverUtilImpl;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <pre>
 * The IPAddressProviderTemplate class provides the APIs to fetch the IP
 * related information in a VSP platform. This is the implementation that
 * is currently used in the VSP for fetching the IP relate information.
 * The following methods are not implemented in this version -
 * 
 * 1. getIPAddress(String)
 * 2. confirmIPAddress(String, String)
 * 
 * </pre>
 *
 */
public class IPAddressProviderTemplate implements IPAddressProvider {
    
    // logger
    private static Logger logger = LoggerHelper.getLogger(IPAddressProviderTemplate.class);
    
    // keys for template values
    private static final String IP   = "ip";
    /**
     * Property key suffix. For a domain "web1", DELIM and these keys give "web1.ip" and
     * "web1.ipv6".
     */
    private static final String IPV6   = "ipv6";
    
    private static final String DELIM = ".";
    
    // dom0IpAddress
    private String dom0IpAddress = null;
    
    // cdomIpAddress
    private String cdomIpAddress = null;
    
    // dom0ipv6
    private String dom0Ipv6IpAddress = null;
    
    // cdomIpv6Address
    private String cdomIpv6IpAddress = null;
    
    /**
     * The dom0 bridge whose IPv6 address getDom0Ipv6IpAddress reports.
     */
    public static final String DEFAULT_BRIDGE = "avpublic";
    public static final String PRIVATE_BRIDGE = "avprivate";
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProvider#confirmIPAddress(java.lang.String, java.lang.String)
     */
    public boolean confirmIPAddress(String ipAddress, String macAddress)
    {
        if (logger.isFinestEnabled()){
            logger.finest("confirmIPAddress()-> the method should not be called");
        }
        // Always throws, whatever the arguments; the log call above only runs at finest level.
        throw new UnsupportedOperationException();
    }
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProvider#getIPAddress(java.lang.String)
     */
    public String getIPAddress(String macAddress) {
        if (logger.isFinestEnabled()){
            logger.finest("confirmIPAddress()-> entered. " +
            		"the method should not be called as it is not implemented." +
            		" return empty string");
        }
        // Returns "" for every MAC address, so callers cannot tell a missing address from an
        // unsupported lookup.
        return "";
    }
    
    public String getIpv6IPAddress(String macAddress) {
        if (logger.isFinestEnabled()){
            logger.finest("confirmIPAddress()-> entered. " +
                    "the method should not be called as it is not implemented." +
                    " return empty string");
        }
        return "";
    }
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProvider#getDomainIPAddress(java.lang.String)
     */
    public String getDomainIPAddress(String domainName)
    {
        String ip = null;
        // domainName must be non-null, since equalsIgnoreCase is called on it. The dom0 name is
        // checked before the domU name, so a name equal to both resolves as dom0.
        if (domainName.equalsIgnoreCase(AppRuntime.getInstance().getDom0Name())) {
            ip = getDom0IpAddress();
        }
        else if (domainName.equalsIgnoreCase(AppRuntime.getInstance().getDomUName())) {
            ip = getCdomIpAddress();
        }
        else {
            // Any name other than the dom0 and domU names falls through to the OVF property
            // lookup.
            ip = getDomUIpAddress(domainName);
         }  
        // log
        if (logger.isFineEnabled()) {
            logger.fine("getDomainIPAddress()-> domainName = " +
            		domainName + ", ip = " + ip);
        }
        return ip;
    }
    
    /*
     * fetches the IP address of the domain specified in the domainName
     * argument.
     */
    private String getDomUIpAddress(String domainName) {
        
        // log
        if (logger.isFineEnabled()) {
            logger.fine("getDomUIpAddress()-> entered. domainName = " +
                        domainName);
        }
        String domainIp = "";
        try {
            // A null property set or a missing key both give "".
            Properties properties = TemplateBean.getOvfEnvProps();
            if (properties != null) {
                domainIp = properties.getProperty(domainName + DELIM + IP, "");
            }
        } 
        catch (Throwable t) {
            // Any Throwable, errors included, is logged and "" is returned.
            logger.error(t);
        }
        return domainIp;         
    }
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProvider#getCdomIpAddress()
     */
    public String getCdomIpAddress()
    {
        // log
        if (logger.isFineEnabled()) {
            logger.fine("getCdomIpAddress()-> entered");
        }
        
        //check if the ip address has already been calculated
        if (cdomIpAddress != null) {
            return cdomIpAddress;
        }
        
        // get interface
        NetworkInterface inf;
        try {       
            // NetworkInterface.getByName returns null when eth0 does not exist. The call on it
            // then throws, the catch below logs it, and the method returns "".
            inf = NetworkInterface.getByName("eth0");
            Enumeration<InetAddress> ipAddresses = inf.getInetAddresses();        
            while (ipAddresses.hasMoreElements()) {
                InetAddress ia = ipAddresses.nextElement();
                if (logger.isFineEnabled()) {
                    logger.fine("getCdomIpAddress()-> host address = " +
                    		ia.getHostAddress());
                }
                // The first IPv4 address in enumeration order wins; IPv6 entries are skipped.
                if (ia instanceof Inet4Address) {
                    // only a found IPv4 address is cached
                    cdomIpAddress = ia.getHostAddress();
                    return cdomIpAddress;
                }            
            }
        
        
        }catch (Exception t){
            logger.error(t);
        }
        
        // "" is returned without caching, so the next call probes eth0 again.
        return "";
    }
    
    /*
     * method to get dom0 ip address using the dom0.vsp as the symbolic name
     * of the dom0 host.
     * 
     * (non-Javadoc)
     * @see com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProvider#getDom0IpAddress()
     */
    public String getDom0IpAddress()
    {
        if (logger.isFinerEnabled()) { 
            logger.finer("getDom0IpAddress()-> entered");
        }
        
        //return this if the dom0 ip value has already been calculated
        if (dom0IpAddress != null) {
            return dom0IpAddress;
        }
        
        String ip = "";
        
        try {
            CommandExecutor executor = new CommandExecutor();
            // grep -i matches, ignoring case, lines that end with dom0.vsp. For a line "<addr>
            // dom0.vsp" the first whitespace-separated token, <addr>, becomes the IP. With several
            // matching lines, only the first token of the trimmed output is used.
            String cmd = "/bin/grep -i dom0.vsp$ /etc/hosts";

            if (logger.isFinerEnabled()) {
                logger.finer("getDom0IpAddress()-> cmd = " + cmd);
            }
            
            logger.info("getDom0IpAddress()-> running exec");
 
            CommandExecutorOutput result = executor.execute(cmd);
          
            String out = result.getOutput();
            String error = result.getError();
            int exitCode = result.getExitValue();
           
            // grep exits with 1 when no line matches. That case, like any non-zero exit, is logged
            // as a warning and leaves ip as "".
            if (exitCode == 0) {
                if (logger.isFinerEnabled()) {
                    logger.finer("getDom0IpAddress()-> exit code = " + exitCode +
                    	    ", output = " + out + ", error = " + error);
                }
                if (out != null) {
                    StringTokenizer tokens = new StringTokenizer(out.trim());
                    if (tokens.hasMoreTokens()) {
                        ip = tokens.nextToken();
                    }
                }
            }
            else {
                logger.warn("getDom0IpAddress()-> cmd = " + cmd + ", exitCode = "
                       + exitCode + ", output = " + out + ", error = " + error);
            }
        }
        catch (Exception t) {
            logger.error(t);
        }       
      
        if (logger.isFinerEnabled()) {
            logger.finer("getDom0IpAddress()-> ip = " + ip);
        }
        // Unlike the cdom lookup, a "" result is cached too, so a failed lookup is not retried
        // until networkChangeNotify clears the cache.
        dom0IpAddress = ip;
        return ip;
               
    }
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProvider#getDomainIpv6IPAddress(java.lang.String)
     */
    public String getDomainIpv6IPAddress(String domainName)
    {
        String ip = null;
        // Same dispatch as getDomainIPAddress, but for IPv6 addresses.
        if (domainName.equalsIgnoreCase(AppRuntime.getInstance().getDom0Name())) {
            ip = getDom0Ipv6IpAddress();
        }
        else if (domainName.equalsIgnoreCase(AppRuntime.getInstance().getDomUName())) {
            ip = getCdomIpv6IpAddress();
        }
        else {
            ip = getDomUIpv6IpAddress(domainName);
         }  
        // log
        if (logger.isFineEnabled()) {
            logger.fine("getDomainIPAddress()-> domainName = " +
                        domainName + ", ip = " + ip);
        }
        return ip;
    }
    
    /*
     * fetches the IPV6 address of the domain specified in the domainName
     * argument.
     */
    private String getDomUIpv6IpAddress(String domainName) {
        
        // log
        if (logger.isFineEnabled()) {
            logger.fine("getDomUIpAddress()-> entered. domainName = " +
                        domainName);
        }
        String domainIp = "";
        try {
            Properties properties = TemplateBean.getOvfEnvProps();
            if (properties != null) {
                // Reads "<domain>.ipv6"; a missing key or null properties give "".
                domainIp = properties.getProperty(domainName + DELIM + IPV6, "");
            }
        } 
        catch (Throwable t) {
            logger.error(t);
        }
        return domainIp;         
    }
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProvider#getCdomIpv6IpAddress()
     */
    public String getCdomIpv6IpAddress()
    {   
        // log
        if (logger.isFinerEnabled()) {
            logger.finer("getCdomIpv6IpAddress()-> entered");
        }
        if(cdomIpv6IpAddress != null) {
            return cdomIpv6IpAddress;
        }
        String ip = "";
        // get interface
        try {       
            // New command executors and a new retriever are built on each uncached call.
            NetworkConfigurationDataRetrieverUtilImpl util = new NetworkConfigurationDataRetrieverUtilImpl(Dom0CommandExecutorFactory.createDom0CommandExecutor(), DomUCommandExecutorFactory.createDomUCommandExecutor());
            
            // Whatever the retriever returns is stored. A null result leaves the cache empty, so
            // the next call retries.
            cdomIpv6IpAddress = util.getIpv6AddrOfIntfOnCdom("eth0");
            
        }catch (RuntimeException re) {
            logger.error(re.getMessage(), re);
            // Returns null on a RuntimeException, unlike the IPv4 methods, which return "".
            // Callers must handle both.
            return null;
        }       
        return cdomIpv6IpAddress;   
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProvider#getDom0Ipv6IpAddress()
     */
    public String getDom0Ipv6IpAddress()
    {
        if (logger.isFinerEnabled()) { 
            logger.finer("getDom0IpAddress()-> entered");
        }
        
        //return this if the dom0 ip value has already been calculated
        if (dom0Ipv6IpAddress != null) {
            return dom0Ipv6IpAddress;
        }
        
        try {
            NetworkConfigurationDataRetrieverUtilImpl util = new NetworkConfigurationDataRetrieverUtilImpl(Dom0CommandExecutorFactory.createDom0CommandExecutor(), DomUCommandExecutorFactory.createDomUCommandExecutor());
            
            // Reads the IPv6 address of the avpublic bridge on dom0. As with the cdom variant, a
            // null result stays uncached.
            dom0Ipv6IpAddress = util.getIpv6AddrOfIntfOnDom0(DEFAULT_BRIDGE);
            
        }catch (RuntimeException re) {
            logger.error(re.getMessage(), re);
            // Failure returns null and leaves the cache unset, so the next call retries.
            return null;
        }
        
        return dom0Ipv6IpAddress;   
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProvider#getDom0SymbolicName()
     */
    public String getDom0SymbolicName()
    {
        // A fixed name, independent of /etc/hosts. It is the same name that getDom0IpAddress greps
        // for.
        return "dom0.vsp";  
    }
    
    /**
     * alters the state of the instance such that the current ip address can be changed. 
     */
    public void networkChangeNotify() {
        // Both the IPv4 and the IPv6 caches are cleared.
        dom0IpAddress = null;
        // After this, each getter's next call queries its source again instead of returning the
        // cached value.
        cdomIpAddress = null;
        dom0Ipv6IpAddress = null;
        cdomIpv6IpAddress = null;
    }
    
}
