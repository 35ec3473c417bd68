package com.jaltatia.vsp.webconsole.virtapi.libvirt;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.virtapi.EventManager;
import com.jaltatia.vsp.webconsole.virtapi.event.AfterDom0IPChangeEvent;
import com.jaltatia.vsp.webconsole.virtapi.event.BeforeDom0IPChangeEvent;
import com.jaltatia.vsp.webconsole.virtapi.event.Event;
import com.jaltatia.vsp.webconsole.virtapi.event.EventHandler;

import java.util.NoSuchElementException;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * This class is the pool of libvirt connections. The implementation is extended for the pre-defined GenericObjectPool
 * from commons-pool.jar
 * 
 */
public class ConnectionPool extends GenericObjectPool implements EventHandler {
    private static Logger logger = LoggerHelper.getLogger(ConnectionPool.class);

    // consts for connection borrow wait.
    private final long MAX_WAIT_FOR_BORROW_OBJECT = 1000 * 60 * 20;

    /**
     * The limit is 20 minutes (1000 * 60 * 20 = 1,200,000 ms) for borrowed connections to come
     * back before an IP change. Polling every 3 seconds gives at most 400 checks.
     */
    private final long MAX_WAIT_FOR_RETURN_ALL_OBJECTS = 1000 * 60 * 20;
    private final long WAIT_IN_RETURN_ALL_OBJECTS = 1000 * 3;

    /**
     * This flag is static, so an IP change handled by any ConnectionPool closes borrowing for
     * every instance.
     */
    private static boolean canBorrowObject = true;

    /**
     * The basic constructor of the min idle size, max idle size and max active size.
     * 
     * @param url
     *            the url of the server to connect to.
     * @param minIdle
     *            the minimum number of idle objects.
     * @param maxIdle
     *            the maximum number of idle objects.
     * @param maxActive
     *            the maximum number of active objects.
     */
    public ConnectionPool(String url, int minIdle, int maxIdle, int maxActive) {
        // The pool registers for both events so it can drain and clear before the IP change and
        // reopen after it.
        super();
        //subscribe the ip change 
        EventManager.getInstance().register(BeforeDom0IPChangeEvent.class, this, null);
        EventManager.getInstance().register(AfterDom0IPChangeEvent.class, this, null);

        // setting the pool size at the beginning.
        this.setMaxActive(maxActive);
        this.setMaxIdle(maxIdle);
        this.setMinIdle(minIdle);
        this.setMaxActive(maxActive);

        // setting the connection recycle.
        this.setTestOnBorrow(true);
        // Together with test on borrow, every return runs validateObject, so unhealthy connections
        // are dropped and never go back to the idle set.
        this.setTestOnReturn(true);
        this.setTestWhileIdle(false);
        // When maxActive connections are out, borrowObject blocks until one is returned instead of
        // failing at once.
        this.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);

        // The factory receives this pool so every connection it makes returns here when closed.
        this.setFactory(new ConnectionFactory(url, this));
    }

    @Override
    public void processEvent(Event event, Object userData) {
        // Before the change, new borrows stop, borrowed connections get up to 20 minutes to come
        // back, and then idle connections to the old address are cleared.
        if (event instanceof BeforeDom0IPChangeEvent){
            long maxWaitTime = 0;
            
            //to make sure no code can borrow object from pool
            synchronized (this) {
                canBorrowObject = false;
                this.notifyAll();//let those threads waiting borrowObject call out exception
                maxWaitTime = MAX_WAIT_FOR_RETURN_ALL_OBJECTS;
            }
            
            // An interrupted sleep is ignored and does not count against the remaining wait.
            while (this.getNumActive() > 0 && maxWaitTime > 0) { //there is some active connection objects
                try {
                    Thread.sleep(WAIT_IN_RETURN_ALL_OBJECTS);
                    maxWaitTime = maxWaitTime - WAIT_IN_RETURN_ALL_OBJECTS;
                } catch (Exception e) {
                }
            }
            
            // Throwing here leaves canBorrowObject false, so borrowing stays closed until an
            // AfterDom0IPChangeEvent arrives.
            if (maxWaitTime <= 0) {
                //some active objects are not returned
                throw new RuntimeException("Cannot start clear connection pool operation, there some active connections. Number of active connections are: " + this.getNumActive());
            } else {
                //to call the clear method to remove all idle objects in pool
                this.clear();
            }            
        } else if (event instanceof AfterDom0IPChangeEvent){
            //allow borrow
            synchronized (this){
                // Wakes threads waiting in borrowObject so they recheck the flag and borrow.
                canBorrowObject = true;
                this.notifyAll();
            }
        }
    }

    /**
     * Synchronized so it waits on the same monitor that processEvent notifies. While borrowing is
     * closed, it waits at most 20 minutes in total and then throws NoSuchElementException.
     * Interrupts are swallowed and the wait resumes with the time left.
     */
    @Override
    public synchronized Object borrowObject() throws Exception {
        long starttime = System.currentTimeMillis();
        //wait until canBorrowObject = true, otherwise the ConnectionPool is closed temporarily for modify dom0 ip.
        while (!canBorrowObject) {
            try {
                long elapsed = System.currentTimeMillis() - starttime;
                long waitTime = MAX_WAIT_FOR_BORROW_OBJECT - elapsed;
                if (waitTime > 0)
                    this.wait(waitTime);
            } catch (InterruptedException e) {
            }
            // Elapsed time is measured from entry, so wakeups that find the pool still closed do
            // not restart the 20-minute limit.
            if (System.currentTimeMillis() - starttime >= MAX_WAIT_FOR_BORROW_OBJECT) {
                throw new NoSuchElementException(
                        "Timeout waiting for pool to be open during netowrk configuration dom0/cdom changes");
            }
        }
        return super.borrowObject();
    }
}
