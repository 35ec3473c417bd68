/*
 * Checks the libvirt state of every domain that the lifecycle manager reports as having no sanity
 * plugin defined, and feeds that state into the manager's per-domain failure counters. A crashed
 * domain raises its counter, any other state resets it, and the manager is then asked to act on
 * that domain with a count of 0.
 */
package com.jaltatia.vsp.webconsole.system.lifecycle;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.List;
import java.util.TimerTask;

import org.libvirt.DomainInfo;

public class DomainStateTimerTask extends TimerTask {
    private static Logger logger = LoggerHelper.getLogger(DomainStateTimerTask.class);

    @Override
    public void run() {
        // The whole pass is wrapped so that no Throwable escapes run(); one escaping a TimerTask
        // would end the java.util.Timer thread that drives it.
        try {
            List<DomainBean> domainBeans = VALifeCycleManager.getInstance()
                .getDomainsWithNoSanityDefined();
            updateFailureCounter(domainBeans);
        } catch (Throwable t) {
            logger.warn("run()-> caught exception", t);
        }
    }

    private void updateFailureCounter(List<DomainBean> domainBeans) {
        VALifeCycleManager manager = VALifeCycleManager.getInstance();

        for (DomainBean bean : domainBeans) {
           String domainName = bean.getName();
           DomainInfo.DomainState domainState  = bean.getInfo().getState();

           logger.fine("updateFailureCounter()-> domain = " + domainName +
                ", state = " + domainState);

           if (domainState == DomainInfo.DomainState.VIR_DOMAIN_CRASHED) {
                manager.increaseDomainStateFailure(domainName);
           } else {
                manager.resetDomainStateFailure(domainName);
           }

           manager.takeLifeCycleAction(domainName, 0);
        }
    }
}
