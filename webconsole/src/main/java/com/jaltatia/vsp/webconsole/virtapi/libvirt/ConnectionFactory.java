/*
 * Commons-pool factory that creates, validates and destroys VspConnect instances for one server
 * URL. The pool calls makeObject when it needs a new connection, and each new connection is handed
 * the owning pool so its close() returns it there. validateObject reports the connection's health
 * flag, which ConnectionPool checks on borrow and on return. destroyObject performs the real
 * native close.
 */
package com.jaltatia.vsp.webconsole.virtapi.libvirt;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.libvirt.LibvirtException;

public class ConnectionFactory extends BasePoolableObjectFactory {
    private static Logger logger = LoggerHelper.getLogger(ConnectionFactory.class);
    private String url;
    private GenericObjectPool pool;

    public ConnectionFactory(String url, GenericObjectPool pool) {
        this.url = url;
        this.pool = pool;
    }

    @Override
    public Object makeObject() throws LibvirtException {
        if (logger.isFinestEnabled()) {
            logger.finest("Enter makeObject(): " + url);
        }

        // A null or empty URL is replaced by the configured server URL and stored in the field, so
        // later calls reuse it.
        if ((url == null) || (url.length() == 0))
            this.url = AppRuntime.getInstance().getServerConfig().getServerUrl();

        try {
            VspConnect connect = new VspConnect(url);
            if (logger.isFinestEnabled()) {
                logger.finest("The server: " + this.url + " 's version is: " + connect.getVersion());
            }
            // Without this pool reference, VspConnect.close() would do nothing instead of
            // returning the connection to the pool.
            connect.setPool(pool);
            return connect;
        } catch (LibvirtException e) {
            throw e;
        } finally {
            if (logger.isFinestEnabled()) {
                logger.finest("leave makeObject(): " + url);
            }
        }
    }

    @Override
    public void activateObject(Object obj) throws LibvirtException {
    }

    @Override
    public boolean validateObject(Object obj) {
        VspConnect connect = (VspConnect) obj;
        return connect.isHeathy();
    }

    @Override
    public void passivateObject(Object obj) throws Exception {
        return;
    }

    @Override
    public void destroyObject(Object obj) throws LibvirtException {
        VspConnect connect = (VspConnect) obj;
        // Only a connection still marked healthy is closed, and a failure during that close is
        // swallowed.
        if (connect != null && connect.isHeathy()) {
            try {
                connect._close();
            } catch (LibvirtException e) {
            }
        }
    }

}
