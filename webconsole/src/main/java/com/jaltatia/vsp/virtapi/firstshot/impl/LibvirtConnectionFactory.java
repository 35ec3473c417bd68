/*
 * Declares one method that supplies a LibvirtConnection to callers.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

public interface LibvirtConnectionFactory {
    
    LibvirtConnection getLibvirtConnection();

}
