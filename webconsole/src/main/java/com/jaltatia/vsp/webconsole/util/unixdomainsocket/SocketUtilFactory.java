/*
 * Creates SocketUtil instances by reflection from a class held in one static field. The field
 * defaults to SocketUtilImpl and is shared by every caller in the JVM. setProvider swaps that
 * class, so later getSocketUtil calls build the new type, while instances already handed out keep
 * theirs.
 */
package com.jaltatia.vsp.webconsole.util.unixdomainsocket;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

public class SocketUtilFactory {
    private static Class<?> provider = SocketUtilImpl.class;
    private static Logger logger = LoggerHelper.getLogger( SocketUtilFactory.class); // logging utility

    public static String DEFAULT_SERVICE_NAME = "passwd";

    public static SocketUtil getSocketUtil() {
        try {
            // Needs an accessible no-argument constructor. A provider class that does not
            // implement SocketUtil is accepted by setProvider but fails here with a
            // ClassCastException.
            return (SocketUtil) provider.newInstance();
        } catch (InstantiationException e) {
             logger.error(e.getMessage(),e);
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
             logger.error(e.getMessage(),e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the provider class
     *
     * @return provider
     */
    public static Class<?> getProvider() {
        logger.fine("getProvider - provider is: [" + provider.getName() + "]");
        return provider;
    }

    /**
     * Sets the provider class used to create socket utilities
     *
     * @param provider the implementation class
     */
    public static void setProvider(Class<?> provider) {
        logger.info("setting Pam provider to: [" + provider.getName() + "]");
        SocketUtilFactory.provider = provider;
    }
}
