/*
 * Creates libvirt connections, either with no arguments or from a given connection string.
 */
package com.jaltatia.vsp.webconsole.virtapi;

import org.libvirt.Connect;
import org.libvirt.LibvirtException;

public interface ConnectionFactory {

    Connect createConnect() throws LibvirtException;

    Connect createConnect (String connStr) throws LibvirtException;

}
