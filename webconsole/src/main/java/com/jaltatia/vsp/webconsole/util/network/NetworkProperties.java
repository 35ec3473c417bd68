package com.jaltatia.vsp.webconsole.util.network;

public class NetworkProperties {

	
    public static final String DEFAULT_LOCAL_SERVICE_ADDRESS = "203.0.113.6";
    
    public static final String LOCAL_SERVICE_NETMASK= "255.255.255.252";
    
    
    /**
     * This is the default address masked: 6 AND 252 gives 4 in the last octet.
     */
    public final static String DEFAULT_LOCAL_SERVICE_ROUTE ="203.0.113.4";  
}
