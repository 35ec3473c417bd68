/*
 * Libvirt connection that can belong to a commons-pool pool and tracks whether it is still usable.
 * Every listed query and lookup override delegates to Connect and, on any LibvirtException, clears
 * the health flag before rethrowing. close() hands the connection back to its pool rather than
 * freeing it, while _close() does the real close. The pool's factory reads the flag through
 * isHeathy() to decide whether a returned or borrowed connection is kept or destroyed. One failed
 * call therefore retires the connection the next time it passes through the pool.
 */
package com.jaltatia.vsp.webconsole.virtapi.libvirt;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.libvirt.Connect;
import org.libvirt.ConnectAuth;
import org.libvirt.Domain;
import org.libvirt.LibvirtException;
import org.libvirt.Network;
import org.libvirt.NodeInfo;

public class VspConnect extends Connect {
    /**
     * Owning pool, set by ConnectionFactory after construction; it is null for a connection built
     * directly, which changes how close() and _close() behave.
     */
    private GenericObjectPool pool;
    /**
     * Starts true and is set false by a failed libvirt call or a pooled _close(); nothing in this
     * class sets it back to true.
     */
    boolean heathy = true;

    /**
     * The constructors only pass through to Connect; the pool is attached afterwards with setPool.
     */
    public VspConnect(String uri, boolean readOnly) throws LibvirtException {
        super(uri, readOnly);
    }

    public VspConnect(String uri, ConnectAuth auth, int flags) throws LibvirtException {
        super(uri, auth, flags);
    }

    public VspConnect(String uri) throws LibvirtException {
        super(uri);
    }

    /**
     * Returns this connection to its pool instead of closing it.
     */
    @Override
    public int close() throws LibvirtException {
        // With a pool, the connection goes back through returnObject, where test-on-return
        // validation destroys it if it is unhealthy. Without a pool nothing happens, and 0 is
        // returned either way.
        if (getPool() != null) {
            try {
                getPool().returnObject(this);
            } catch (Exception e) {
                // A failure to return the connection is printed and not rethrown, so the caller
                // still gets 0.
                e.printStackTrace();
            }
        }
        return 0;
    }
    /**
     * Actual underlying close method. This method should not be called directly by any one other than the pool or
     * associated classes.
     * 
     * @throws LibvirtException
     */
    protected void _close() throws LibvirtException {
        // Pooled: the native close runs, then the flag drops to false so validateObject rejects
        // the object if it is offered again. If super.close() throws, the flag is left as is and
        // the error is only printed. Unpooled: super.close() runs and its exception propagates.
        if (getPool() != null) {
            try {
                super.close();
                //mark this connection as unhealthy so the pool will not validate it again
                setHeathy(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            super.close();
    }

    /**
     * Pattern for every override below: the call result is returned untouched, and the flag is
     * cleared before the exception is rethrown, so the caller still sees the original error while
     * the pool learns to discard this connection.
     */
    @Override
    public String getCapabilities() throws LibvirtException {
        try {
            return super.getCapabilities();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public String getHostName() throws LibvirtException {
        try {
            return super.getHostName();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public int getMaxVcpus(String type) throws LibvirtException {
        try {
            return super.getMaxVcpus(type);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public String getType() throws LibvirtException {
        try {
            return super.getType();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public String getURI() throws LibvirtException {
        try {
            return super.getURI();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    /**
     * When finest logging is on, ConnectionFactory.makeObject calls this on each new connection; a
     * failure marks it unhealthy and also propagates out of makeObject.
     */
    @Override
    public long getVersion() throws LibvirtException {
        try {
            return super.getVersion();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public long getLibVirVersion() throws LibvirtException {
        try {
            return super.getLibVirVersion();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public long getHypervisorVersion(String type) throws LibvirtException {
        try {
            return super.getHypervisorVersion(type);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public String[] listDefinedDomains() throws LibvirtException {
        try {
            return super.listDefinedDomains();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public String[] listDefinedNetworks() throws LibvirtException {
        try {
            return super.listDefinedNetworks();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public int[] listDomains() throws LibvirtException {
        try {
            return super.listDomains();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public String[] listNetworks() throws LibvirtException {
        try {
            return super.listNetworks();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public int numOfDefinedDomains() throws LibvirtException {
        try {
            return super.numOfDefinedDomains();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public int numOfDefinedNetworks() throws LibvirtException {
        try {
            return super.numOfDefinedNetworks();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public int numOfDomains() throws LibvirtException {
        try {
            return super.numOfDomains();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public int numOfNetworks() throws LibvirtException {
        try {
            return super.numOfNetworks();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public Network networkLookupByName(String name) throws LibvirtException {
        try {
            return super.networkLookupByName(name);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public Network networkLookupByUUID(int[] UUID) throws LibvirtException {
        try {
            return super.networkLookupByUUID(UUID);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public Network networkLookupByUUIDString(String UUID) throws LibvirtException {
        try {
            return super.networkLookupByUUIDString(UUID);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    /**
     * Create and define calls follow the same rule, so an XML description that libvirt rejects
     * with a LibvirtException marks the connection unhealthy too.
     */
    @Override
    public Network networkCreateXML(String xmlDesc) throws LibvirtException {
        try {
            return super.networkCreateXML(xmlDesc);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public Network networkDefineXML(String xmlDesc) throws LibvirtException {
        try {
            return super.networkDefineXML(xmlDesc);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public Domain domainLookupByID(int id) throws LibvirtException {
        try {
            return super.domainLookupByID(id);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    /**
     * The flag is cleared for any LibvirtException whatever its cause, so an error caused only by
     * the argument also retires the connection.
     */
    @Override
    public Domain domainLookupByName(String name) throws LibvirtException {
        try {
            return super.domainLookupByName(name);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public Domain domainLookupByUUID(int[] UUID) throws LibvirtException {
        try {
            return super.domainLookupByUUID(UUID);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public Domain domainLookupByUUIDString(String UUID) throws LibvirtException {
        try {
            return super.domainLookupByUUIDString(UUID);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public Domain domainCreateLinux(String xmlDesc, int flags) throws LibvirtException {
        try {
            return super.domainCreateLinux(xmlDesc, flags);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public Domain domainDefineXML(String xmlDesc) throws LibvirtException {
        try {
            return super.domainDefineXML(xmlDesc);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    /**
     * Void methods follow the same pattern; the flag is touched only on failure, never on success.
     */
    @Override
    public void restore(String from) throws LibvirtException {
        try {
            super.restore(from);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public NodeInfo nodeInfo() throws LibvirtException {
        try {
            return super.nodeInfo();
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    @Override
    public void setDom0Memory(long memory) throws LibvirtException {
        try {
            super.setDom0Memory(memory);
        } catch (LibvirtException e) {
            setHeathy(false);
            throw e;
        }
    }

    /**
     * Read by ConnectionFactory.validateObject and destroyObject; false means the pool discards
     * the connection instead of reusing it.
     */
    public boolean isHeathy() {
        return heathy;
    }

    /**
     * Public, so other code can also mark a connection unusable; setting it to true would let the
     * pool hand the connection out again.
     */
    public void setHeathy(boolean heathy) {
        this.heathy = heathy;
    }

    /**
     * @return Returns the pool.
     */
    protected GenericObjectPool getPool() {
        return pool;
    }

    /**
     * @param pool
     *            The pool to set.
     */
    protected void setPool(GenericObjectPool pool) {
        // Called by ConnectionFactory.makeObject right after construction; the pool must be set
        // before close() is used, or the connection is never returned.
        this.pool = pool;
    }

}
