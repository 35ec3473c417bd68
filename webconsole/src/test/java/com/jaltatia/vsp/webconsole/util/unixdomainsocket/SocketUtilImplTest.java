/*
 * Opens a Unix-domain server channel in a temporary folder, connects SocketUtilImpl to it, and
 * checks one message in each direction.
 */
package com.jaltatia.vsp.webconsole.util.unixdomainsocket;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocketUtilImplTest {

    /**
     * The rule makes a fresh folder before each test and removes it afterwards, taking the socket
     * file with it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsMessageAndWritesReplyOverUnixSocket() throws Exception {
        String path = new File(tmp.getRoot(), "s.sock").getPath();
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        SocketUtil client = new SocketUtilImpl();
        client.connect(path);
        // accept can follow connect on the same thread because the client's connection is already
        // waiting in the server's backlog.
        SocketChannel peer = server.accept();
        try {
            peer.write(ByteBuffer.wrap("Password: \n".getBytes()));
            // The trailing space and newline the peer sent are not part of the string that read
            // returns.
            assertEquals("Password:", client.read());

            client.write("secret\n");
            ByteBuffer reply = ByteBuffer.allocate(64);
            peer.read(reply);
            // A single read is expected to collect the whole reply, and position marks how many
            // bytes arrived.
            assertEquals("secret\n", new String(reply.array(), 0, reply.position()));
        } finally {
            client.close();
            peer.close();
            server.close();
        }
    }
}
