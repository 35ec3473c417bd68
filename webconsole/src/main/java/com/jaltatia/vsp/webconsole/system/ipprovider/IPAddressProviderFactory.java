package com.jaltatia.vsp.webconsole.system.ipprovider;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.system.ServerConfig;

/**
 * <pre>
 * A factory class used to create instances of IPAddressProvider
 * depending on the underlying platform on which the VSP is running. 
 * The client should use this factory to create an instance of 
 * the IPAddressProvider interface.
 * 
 * One of the following two implementation of the IPAddressProvider 
 * is returned - IPAddressProviderLinux, IPAddressProviderTemplate.
 *
 * Default provider returned is IPAddressProviderTemplate.
 *    
 * 
 * </pre>
 *
 */
public class IPAddressProviderFactory {
    
    
    /**
     * This is the default provider class. setProvider replaces it and drops the cached instance.
     */
    private static Class<?> provider = IPAddressProviderTemplate.class;
    
    private static Logger logger = LoggerHelper.getLogger(IPAddressProviderFactory.class);
    //other implementations can be used based on VSP environment or custom requirements
    private static IPAddressProvider instance = null;
    
    /**
     * returns the instance of the IPAddressProvider class if one already exists,
     * or creates a new instance if none exists or if the provider type has 
     * changed. The IPAddressProviderFactory keeps a reference to the newly 
     * created instance.
     * 
     * The method throws RuntimeException if an instance of the given provider
     * class can not be created.
     * 
     * @return the instance of the IPAddressProvider. 
     * @throws RuntimeException if an instance could not be created for any reason.
     */
    public static synchronized IPAddressProvider getIpAddressProviderInstance() {

        try{
            
            if (logger.isFineEnabled()) {
                logger.fine("going to return the instance of: " + provider.getName());
            }

            // Once created, this shared instance is returned until setProvider or
            // initIPAddressProvider clears it.
            if (instance != null) {
                return instance;
            }
            
            logger.info("going to create a new instance of: " + provider.getName());
            // The two known classes are built directly. The Linux provider takes the server URL
            // and the dom0 address from ServerConfig.
            if (provider == IPAddressProviderLinux.class) {
                logger.info("when provider==IPAddressProviderLinux.class");
                  instance = new IPAddressProviderLinux
                                   (AppRuntime.getInstance().getServerConfig().getServerUrl(), ServerConfig.getDom0ip());
            } else if (provider == IPAddressProviderTemplate.class) {
                logger.info("when provider==IPAddressProviderTemplate.class");
                instance =  new IPAddressProviderTemplate();
            } else {
                // Any other class needs an accessible no-arg constructor. A class that does not
                // implement IPAddressProvider fails with ClassCastException, which the catches
                // below do not handle.
                instance = (IPAddressProvider) provider.newInstance();
            }
            return instance;
        } catch (InstantiationException e){
              logger.error(e.getMessage(), e);
              // The failure is rethrown unchecked after logging. instance stays null, so the next
              // call tries again.
              throw new RuntimeException(e); // bad wiring
        } catch (IllegalAccessException e){
              logger.error(e.getMessage(), e);
              throw new RuntimeException(e); // bad wiring
        }
      
     }
    

    /**
     * Same logic and the same cached instance as getIpAddressProviderInstance. Both return one
     * object that serves IPv4 and IPv6 lookups.
     */
    public static synchronized IPAddressProvider getIpv6IpAddressProviderInstance() {

        try{
            
            if (logger.isFineEnabled()) {
                logger.fine("going to return the instance of: " + provider.getName());
            }

            if (instance != null) {
                return instance;
            }
            
            logger.info("going to create a new instance of: " + provider.getName());
            if (provider == IPAddressProviderLinux.class) {
                logger.info("when provider==IPAddressProviderLinux.class");
                  instance = new IPAddressProviderLinux
                                   (AppRuntime.getInstance().getServerConfig().getServerUrl(), ServerConfig.getDom0ip());
            } else if (provider == IPAddressProviderTemplate.class) {
                logger.info("when provider==IPAddressProviderTemplate.class");
                instance =  new IPAddressProviderTemplate();
            } else {
                instance = (IPAddressProvider) provider.newInstance();
            }
            return instance;
        } catch (InstantiationException e){
              logger.error(e.getMessage(), e);
              throw new RuntimeException(e); // bad wiring
        } catch (IllegalAccessException e){
              logger.error(e.getMessage(), e);
              throw new RuntimeException(e); // bad wiring
        }
      
     }
    
    public static Class<?> getProvider() {
        return provider;
    }


    /**
     * A null argument throws NullPointerException at the log call before anything changes.
     * Clearing instance makes the next get call build the new type.
     */
    public static synchronized void setProvider(Class<?> provider) {
        logger.fine("setting IP Provider to: " + provider.getName());
        IPAddressProviderFactory.provider = provider;
        //gotta be reinitialized
        instance = null;
    }
    
    /**
     * initializes the factory instance. sets the instance of the IPAddressProvider
     * to null, such that the a new instance can be created for the instance of the
     * IPAddressProvider.
     * 
     * This method is used in conjunction with the setProvider method to cause the
     * factory to create the instance of the given provider type.
     *
     */
    public static synchronized void initIPAddressProvider(){
        // The provider class is kept. Only the cached object is dropped, so the next call rebuilds
        // the same type.
        instance = null;
    }

    
}
