package com.jaltatia.vsp.webconsole.util.unixdomainsocket;

import java.io.IOException;

/**
 * Definition of socket utilities.
 */
public interface SocketUtil
{
    /**
     * Reads the response from the domain socket.
     *
     * @return response string
     * @throws IOException if io error occurs
     */
    String read() throws IOException;

    /**
     * Writes the command to the domain socket.
     *
     * @param text the text to write to socket
     * @throws IOException if errors occurs
     */
    void write(String text) throws IOException;

    /**
     * Close the domain socket.
     *
     * @throws IOException if error occurs
     */
    void close() throws IOException;

    /**
     * Connects to the domain socket with given socket fileName
     *
     * @param socketFile the domain socket file name
     * @throws IOException if error occurs
     */
    void connect(String socketFile) throws IOException;
}
