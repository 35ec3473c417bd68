/*
 * Implements the SSH factory with the ch.ethz.ssh2 library: connections are opened at once, and
 * each manager wraps a connection the caller passes in.
 */
package com.jaltatia.vsp.security.ssh;

import ch.ethz.ssh2.Connection;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.IOException;

/**
 * SSH Factory Implementation
 */
public class SpSshClientFactoryImpl implements SpSshClientFactory {

    private static final Logger logger = LoggerHelper.getLogger(SpSshClientFactoryImpl.class);


    public Connection createSshConnection(String host) throws IOException {

        Connection conn = new Connection(host);
        // Performs the network handshake before returning, so callers receive a connected but not
        // yet authenticated Connection; a failure comes out as IOException.
        conn.connect();
        return conn;

    }

    public SshManager createSshManager(Connection conn) {
        return new SshManagerImpl(conn);
    }
}
