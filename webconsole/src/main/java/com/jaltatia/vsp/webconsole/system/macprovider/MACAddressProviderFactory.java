package com.jaltatia.vsp.webconsole.system.macprovider;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;

/**
 * determines the method of looking up the MAC address of a Domain VM.
 * Its default provide is
 * {@link com.jaltatia.vsp.webconsole.system.macprovider.MACAddressProviderLinux MACAddressProviderLinux}
 *
 *
 */
public class MACAddressProviderFactory {

    /**
     * Defaults to the Linux provider. A class given to setProvider must implement
     * MACAddressProvider and have an accessible no-arg constructor, or
     * getMACAddressProviderInstance fails.
     */
    static Class<?> provider  = MACAddressProviderLinux.class;

    private static Logger logger = LoggerHelper.getLogger(MACAddressProviderFactory.class);
    /**
     * Method to get the appropriate  method to get the MAC address of a VM
     * @return an instance of {@link com.jaltatia.vsp.webconsole.system.macprovider.MACAddressProvider}
     */
    public static MACAddressProvider getMACAddressProviderInstance() {
      MACAddressProvider instance = null;
      try{
          // The Linux provider has only a URL constructor, so it is built directly with the server
          // URL rather than by reflection.
          if(MACAddressProviderLinux.class == provider) {
              instance = new MACAddressProviderLinux(AppRuntime.getInstance().getServerConfig().getServerUrl());

          } else {
              instance = (MACAddressProvider)provider.newInstance();
          }
      }catch(InstantiationException e){
          // Reflection failures are logged and rethrown unchecked, so callers never receive null
          // from this path.
          logger.error(e.getMessage(), e);
          throw new RuntimeException(e);
      }catch(IllegalAccessException e){
          logger.error(e.getMessage(), e);
          throw new RuntimeException(e);
      }

      return instance;
    }

    public static Class<?> getProvider() {
        return provider;
    }

    public static void setProvider(Class<?>  provider) {
        MACAddressProviderFactory.provider = provider;
    }
}
