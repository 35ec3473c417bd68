package com.jaltatia.vsp.webconsole.virtapi;

import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.system.ServerConfig;
import com.jaltatia.vsp.webconsole.virtapi.libvirt.DefaultConnectionFactory;
import com.jaltatia.vsp.webconsole.virtapi.libvirt.TestDriverConnectionFactory;

/**
 * Hands out the connection factory the datasets use to reach libvirt.
 */
public class ConnectionFactoryFactory {

    /**
     * @return the default, pooled libvirt connection factory; for libvirt's test driver (a test:
     *         URL), whose connections each hold their own state, the one that shares a connection
     */
    public static ConnectionFactory createConnectionFactory() {
        ServerConfig serverConfig = AppRuntime.getInstance().getServerConfig();
        if (serverConfig != null && String.valueOf(serverConfig.getServerUrl()).startsWith("test:")) {
            return new TestDriverConnectionFactory();
        }
        return new DefaultConnectionFactory();
    }
}
