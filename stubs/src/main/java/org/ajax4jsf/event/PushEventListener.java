// Stand-in for ajax4jsf's PushEventListener: only onEvent(EventObject).
package org.ajax4jsf.event;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Told when the server has news to push to a page.
 */
public interface PushEventListener extends EventListener {

    void onEvent(EventObject event);
}
