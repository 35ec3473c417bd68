/*
 * Extends the host network configuration bean with four string slots holding validation results
 * for the host name, the search list and the primary and secondary DNS values. The no-argument
 * constructor leaves all four null. The copying constructor also transfers eight configuration
 * properties from an existing bean through its getters and the inherited setters, so the copy can
 * carry validation results alongside the original values.
 */
package com.jaltatia.vsp.webconsole.util.uihelper;

import com.jaltatia.vsp.webconsole.bean.HostNetworkConfigurationBean;

/**
 * 
 * Description: Bean class decorator that adds validation results for the host name,
 * search list and DNS information.
 * 
 */
public class HostNetworkConfigurationBeanUIDecorator extends HostNetworkConfigurationBean
{

    /**
     * serialVersionUID - long
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Validation result text for the host name; null, as both constructors leave it, means no
     * result has been set. The three fields below follow the same convention.
     */
    private String hostNameValidationResult;
    
    private String searchListValidationResult;
    
    private String primaryDNSValidationResult;
    
    private String secondaryDNSValidationResult;
    
    /**
     * Explicitly nulls the four result fields, the same values Java gives such fields by default.
     */
    public HostNetworkConfigurationBeanUIDecorator ()
    {
        setHostNameValidationResult (null);
        
        setSearchListValidationResult (null);
        
        setPrimaryDNSValidationResult (null);
        
        setSecondaryDNSValidationResult (null);
    }

    public HostNetworkConfigurationBeanUIDecorator (HostNetworkConfigurationBean host)
    {
        // Runs the no-argument constructor first, so the result fields start null before the
        // configuration values are copied.
        this ();
        
        // host must not be null, since this first getter call would throw NullPointerException;
        // the copied properties are the gateway, domain, host name, key, NICS, both DNS entries
        // and the search list.
        setDefaultGateway(host.getDefaultGateway());
        setDomain(host.getDomain());
        setHostName(host.getHostName());
        setKey(host.getKey());
        setNICS(host.getNICS());
        setPrimaryDNS(host.getPrimaryDNS());
        setSecondaryDNS(host.getSecondaryDNS());
        setSearchList(host.getSearchList());
    }

    public String getHostNameValidationResult()
    {
        return hostNameValidationResult;
    }

    public void setHostNameValidationResult(String hostNameValidationResult)
    {
        this.hostNameValidationResult = hostNameValidationResult;
    }

    public String getSearchListValidationResult()
    {
        return searchListValidationResult;
    }

    public void setSearchListValidationResult(String searchListValidationResult)
    {
        this.searchListValidationResult = searchListValidationResult;
    }

    public String getPrimaryDNSValidationResult()
    {
        return primaryDNSValidationResult;
    }

    public void setPrimaryDNSValidationResult(String primaryDNSValidationResult)
    {
        this.primaryDNSValidationResult = primaryDNSValidationResult;
    }

    public String getSecondaryDNSValidationResult()
    {
        return secondaryDNSValidationResult;
    }

    public void setSecondaryDNSValidationResult(String secondaryDNSValidationResult)
    {
        this.secondaryDNSValidationResult = secondaryDNSValidationResult;
    }

    /**
     * 
     * Description: Method to get the Serialization id
     * 
     * @return long
     */
    public static long getSerialVersionUID()
    {
        // Exposes the private serialization constant, 1L, through a static method.
        return serialVersionUID;
    }    
    
}
