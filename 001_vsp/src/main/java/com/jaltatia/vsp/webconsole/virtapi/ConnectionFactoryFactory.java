package com.jaltatia.vsp.webconsole.virtapi;

import com.jaltatia.vsp.webconsole.virtapi.libvirt.DefaultConnectionFactory;

/**
 * Hands out the connection factory the datasets use to reach libvirt.
 */
public class ConnectionFactoryFactory {

    /**
     * @return the default, pooled libvirt connection factory
     */
    public static ConnectionFactory createConnectionFactory() {
        return new DefaultConnectionFactory();
    }
}
