/*
 * Lets a push-event listener be registered for progress-change notices.
 */
package com.jaltatia.vsp.common.vspworkflow.uifeeders;

import org.ajax4jsf.event.PushEventListener;

public interface AjaxListenerRegistry {
    public void addAjaxListener(PushEventListener ajaxListener);
}
