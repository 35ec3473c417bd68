/*
 * Acts as both a listener and a registry for external input events. notify logs the event data and
 * forwards the event to each listener added through addListener, using its own MyMulticaster.
 * clearAllListeners leaves the registered listeners in place and always returns false.
 */
package com.jaltatia.vsp.common.vspworkflow;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.events.ExternalInputEvent;
import com.jaltatia.vsp.common.vspworkflow.listener.ExternalEventListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.ExternalEventListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.impl.MyMulticaster;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

public class ExternalEventRouter implements ExternalEventListener, ExternalEventListenerRegistry {
    private Logger logger = LoggerHelper.getLogger(ExternalEventRouter.class);
    private MyMulticaster multicaster = new MyMulticaster();

    @Override
    public void notify(ExternalInputEvent externalInputEvent) {
        logger.info("ExternalEventRouter notified of external event with data ["+ externalInputEvent.getData() + "].  Forwarding the event to redistered listeners.");
        // Each router has its own multicaster, so only listeners added to this instance receive
        // the event.
        multicaster.fireExternalEvent(externalInputEvent);

    }

    @Override
    public boolean addListener(ExternalEventListener listener) {
        return multicaster.addListener(listener);
    }

    @Override
    public boolean clearAllListeners() {
        return false;
    }

}
