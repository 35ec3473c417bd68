/*
 * Hands out pooled libvirt connections, keeping one ConnectionPool per server URL in a static
 * table shared by all instances. createConnect(String) resolves a null or empty URL to the
 * configured server URL. On first use of a URL it builds a pool of fixed size 10, then borrows a
 * connection from that pool. Callers get a VspConnect whose close() returns it to the pool.
 */
package com.jaltatia.vsp.webconsole.virtapi.libvirt;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import org.libvirt.Connect;
import org.libvirt.LibvirtException;

/**
 * The default factory class of creating connection.
 * 
 * @see com.jaltatia.vsp.webconsole.virtapi.ConnectionFactory
 */
public class DefaultConnectionFactory implements com.jaltatia.vsp.webconsole.virtapi.ConnectionFactory {
    private static Logger logger = LoggerHelper.getLogger(DefaultConnectionFactory.class);
    /**
     * Keyed by the resolved URL, so an empty argument and the configured server URL share one
     * pool.
     */
    private static Hashtable<String, ConnectionPool> connections = new Hashtable<String, ConnectionPool>();

    @Override
    public synchronized Connect createConnect(String url) throws LibvirtException {
        if((url == null) || (url.length() == 0))
            url = AppRuntime.getInstance().getServerConfig().getServerUrl();

        ConnectionPool connectionPool = connections.get(url);
        if (connectionPool == null) {
            if (logger.isFinestEnabled()) {
                logger.finest("Enter createConnect(String): " + url);
            }

            try {
                // Min idle, max idle and max active are all 10, and the pool blocks when
                // exhausted, so an eleventh concurrent borrow waits until one is returned.
                connectionPool = new ConnectionPool(url, 10, 10, 10);
                connections.put(url, connectionPool);
            } finally {
                if (logger.isFinestEnabled()) {
                    logger.finest("leave createConnect(String): " + url);
                }
            }
        }

        try {
            return (Connect) connectionPool.borrowObject();
        } catch (Exception e) {
            logger.error("---- pool ----: DefaultConnectionFactory createConnect - Exception log " + e.getMessage(), e); 

            // Libvirt errors pass through unchanged, while a NoSuchElementException from a borrow
            // timeout and a NullPointerException are wrapped in RuntimeException.
            if (e instanceof LibvirtException) {
                throw (LibvirtException) e;
            } else if(e instanceof NullPointerException) {
                throw new RuntimeException(e);
            } else if(e instanceof NoSuchElementException) {
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    @Override
    public Connect createConnect() throws LibvirtException {
        if (logger.isFinestEnabled()) {
            logger.finest("enter & leave createConnect()");
        }

        return createConnect(AppRuntime.getInstance().getServerConfig().getServerUrl());
    }
}
