package com.jaltatia.vsp.webconsole.util.unixdomainsocket;

import com.google.code.juds.UnixDomainSocketClient;

import java.io.IOException;

public class SocketUtilImpl implements SocketUtil
{
    private UnixDomainSocketClient socket = null;

    public void connect(String socketFile) throws IOException
    {
        socket = new UnixDomainSocketClient(socketFile, 1);
    }

    public String read() throws IOException
    {
        String line = "";
        byte[] b = new byte[128];
        // A single read of at most 128 bytes, so a longer response is cut short. The unfilled zero
        // bytes are removed by trim.
        socket.getInputStream().read(b);
        line = new String(b);
        return line.trim();
    }

    public void write(String text) throws IOException
    {
        socket.getOutputStream().write(text.getBytes());
    }

    public void close()
    {
        // Calling close before connect does nothing.
        if (socket != null)
        {
            socket.close();
        }
    }
}
