/*
 * Checked exception for network operations, offering the four standard Exception constructors,
 * each passing its message and cause straight to Exception.
 */
package com.jaltatia.vsp.webconsole.util.network;

public class NetworkException extends Exception{
    private static final long serialVersionUID = -8519214709935387585L;

    public NetworkException() {
        super();
    }
    
    public NetworkException(String message) {
        super(message);
    }
 
    public NetworkException(Throwable exc) {
        super(exc);
    }
    
    public NetworkException(String msg, Throwable exc) {
        super(msg, exc);
    }
    
}
