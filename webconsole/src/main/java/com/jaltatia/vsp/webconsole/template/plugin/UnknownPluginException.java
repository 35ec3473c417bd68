package com.jaltatia.vsp.webconsole.template.plugin;

/**
 * UnknownPluginException
 * 
 * Exception indicating a plugin was not found, or there was type
 * not handled by the VspPluginFactory.
 * 
 */
public class UnknownPluginException extends Exception{

    /**
     * Construct a base object. 
    */
    public UnknownPluginException() {
    }
    
    /**
     * @param message the reason for the failure
    */
    public UnknownPluginException(String message) {
        // VspPluginFactory throws this with a message naming the unmatched style or type.
        super(message);
    }
    
    /**
     * @param message the reason for the failure
     * @param cause the root cause of the failure
    */
    public UnknownPluginException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * @param cause the root cause of the failure
     */
    public UnknownPluginException(Throwable cause) {
        super(cause);
    }

}
