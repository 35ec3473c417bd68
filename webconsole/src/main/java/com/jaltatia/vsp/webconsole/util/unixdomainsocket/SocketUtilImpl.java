/*
 * Exchanges text over a Unix domain socket channel. connect must run first and opens a blocking
 * channel to the given path, then write and read use it, and close releases it.
 */
package com.jaltatia.vsp.webconsole.util.unixdomainsocket;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SocketUtilImpl implements SocketUtil
{
    private SocketChannel socket = null;

    public void connect(String socketFile) throws IOException
    {
        socket = SocketChannel.open(UnixDomainSocketAddress.of(socketFile));
    }

    public String read() throws IOException
    {
        String line = "";
        byte[] b = new byte[128];
        // A single read fills at most 128 bytes. Unfilled bytes stay zero and trim strips them, so
        // any longer reply is left for the next read call.
        socket.read(ByteBuffer.wrap(b));
        line = new String(b);
        return line.trim();
    }

    public void write(String text) throws IOException
    {
        socket.write(ByteBuffer.wrap(text.getBytes()));
    }

    public void close() throws IOException
    {
        if (socket != null)
        {
            socket.close();
        }
    }
}
