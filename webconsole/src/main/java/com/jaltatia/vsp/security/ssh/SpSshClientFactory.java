/*
 * Abstracts the creation of open SSH connections and of the SshManager that works over one.
 */
package com.jaltatia.vsp.security.ssh;

import ch.ethz.ssh2.Connection;

import java.io.IOException;

/**
 * SSH Factory Definition
 */
public interface SpSshClientFactory {

    public Connection createSshConnection(String host) throws IOException;

    public SshManager createSshManager(Connection conn);

}
