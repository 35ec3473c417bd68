// Stand-in for Seam 2's FacesMessages: only the members this project calls, plus
// getCurrentMessages() for the page that reports them.
package org.jboss.seam.faces;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;

/**
 * Collects the messages an action leaves for the page that shows its outcome.
 */
public class FacesMessages implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<FacesMessage> messages = new ArrayList<FacesMessage>();

    /**
     * Adds a message.
     */
    public synchronized void add(FacesMessage message) {
        messages.add(message);
    }

    /**
     * Drops every message collected so far.
     */
    public synchronized void clear() {
        messages.clear();
    }

    /**
     * @return a copy of the messages collected so far, in the order they were added
     */
    public synchronized List<FacesMessage> getCurrentMessages() {
        return new ArrayList<FacesMessage>(messages);
    }
}
