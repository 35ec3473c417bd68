/*
 * Contract for registering RebootListener objects and for clearing all listeners; each call
 * returns a boolean.
 */
package com.jaltatia.vsp.common.vspworkflow.listenerregistry;

import com.jaltatia.vsp.common.vspworkflow.listener.RebootListener;

public interface RebootEventListenerRegistry {

    public boolean addListener(RebootListener listener);

    public boolean clearAllListeners();
}
