package com.jaltatia.vsp.webconsole.system.eventhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.system.ConsoleServer;
import com.jaltatia.vsp.webconsole.system.ServerConfig;
import com.jaltatia.vsp.webconsole.system.StandInCalls;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.DomainDataset;
import com.jaltatia.vsp.webconsole.virtapi.event.LibvirtExceptionEvent;

import org.junit.Test;
import org.libvirt.Connect;
import org.libvirt.LibvirtException;

/**
 * The self-healing of the libvirt connection: a libvirt error restarts libvirtd on Dom0
 * (the service stand-in), at most once per window until libvirt answers again.
 */
public class DefaultLibvirtExceptionHandlerTest {

    private static final String NO_NODE = "test:///var/lib/vsp-stubs/no-such-node.xml";

    @Test
    public void libvirtThatCannotBeReachedIsRestartedOnDom0() throws Exception {
        ConsoleServer.start();
        ServerConfig config = AppRuntime.getInstance().getServerConfig();
        String url = config.getServerUrl();
        DomainDataset dataset = DataManager.getInstance().getDomainDataset();
        dataset.clearCache();
        dataset.getDomains();
        long mark = StandInCalls.mark();
        config.setServerUrl(NO_NODE);
        try {
            dataset.clearCache();
            assertTrue(dataset.getDomains().isEmpty());
        } finally {
            config.setServerUrl(url);
            dataset.clearCache();
        }
        assertTrue(StandInCalls.await(mark, "dom0 service libvirtd restart", 5000));
        assertNotNull(dataset.getDomain("guest1"));
    }

    @Test
    public void restartsWaitForTheWindowUnlessLibvirtAnsweredMeanwhile() throws Exception {
        LibvirtException error = null;
        try {
            new Connect(NO_NODE);
        } catch (LibvirtException e) {
            error = e;
        }
        DefaultLibvirtExceptionHandler handler = new DefaultLibvirtExceptionHandler();
        handler.processEvent(new LibvirtExceptionEvent(error), null);
        long restarted = finished(handler);
        assertTrue(restarted > 0);
        handler.processEvent(new LibvirtExceptionEvent(error), null);
        assertFalse(handler.isRunning());
        assertEquals(restarted, handler.getLastRestartedTime());
        // libvirt answered: the next error restarts at once
        handler.processEvent(new LibvirtExceptionEvent(null), null);
        handler.processEvent(new LibvirtExceptionEvent(error), null);
        assertTrue(finished(handler) > restarted);
    }

    /**
     * @return the time the handler's restart ended
     */
    private static long finished(DefaultLibvirtExceptionHandler handler) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (handler.isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(handler.isRunning());
        return handler.getLastRestartedTime();
    }
}
