// Stand-in for Seam 2's Conversation: only the members this project calls, plus the state a
// component container needs to begin conversations and to keep or drop their contexts.
package org.jboss.seam.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The conversation of the current request. A long-running conversation has an id and may hold
 * nested ones; a temporary one (no id) lasts for the request only.
 */
public class Conversation {
    private static final ThreadLocal<Conversation> current = new ThreadLocal<Conversation>();
    private static int lastId = 0;

    /** ids of the current chain, the root first and the current conversation last */
    private LinkedList<String> ids = new LinkedList<String>();
    private List<String> endedIds = new ArrayList<String>();
    private boolean redirectToRoot = false;

    /**
     * @return the conversation of the current thread; a temporary one if none was set
     */
    public static Conversation instance() {
        Conversation conversation = current.get();
        if (conversation == null) {
            conversation = new Conversation();
            current.set(conversation);
        }
        return conversation;
    }

    /**
     * Makes the conversation current for this thread; null ends it.
     */
    public static void setInstance(Conversation conversation) {
        if (conversation == null) {
            current.remove();
        } else {
            current.set(conversation);
        }
    }

    private static synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    /**
     * Resumes the chain of long-running conversations with these ids, the root first.
     */
    public void resume(List<String> chain) {
        ids = new LinkedList<String>(chain);
    }

    /**
     * Begins a long-running conversation unless one is running already.
     */
    public void begin() {
        if (!isLongRunning()) {
            ids.add(nextId());
        }
    }

    /**
     * Begins a long-running conversation nested in the current one.
     */
    public void beginNested() {
        ids.add(nextId());
    }

    /**
     * @return the id of the current conversation, or null if it is temporary
     */
    public String getId() {
        return ids.isEmpty() ? null : ids.getLast();
    }

    /**
     * @return the ids of the current chain, the root first
     */
    public List<String> getIds() {
        return new ArrayList<String>(ids);
    }

    public boolean isLongRunning() {
        return !ids.isEmpty();
    }

    public boolean isNested() {
        return ids.size() > 1;
    }

    /**
     * Switches to the root of the current chain; the nested conversations are left.
     */
    public void root() {
        while (ids.size() > 1) {
            ids.removeLast();
        }
    }

    /**
     * Leaves the current chain, which keeps running, for a temporary conversation.
     */
    public void leave() {
        ids.clear();
    }

    /**
     * Ends the current conversation; its parent, if any, becomes current.
     */
    public void end() {
        if (isLongRunning()) {
            endedIds.add(ids.removeLast());
        }
    }

    /**
     * @return the ids of the conversations ended during this request
     */
    public List<String> getEndedIds() {
        return new ArrayList<String>(endedIds);
    }

    /**
     * Switches to the root conversation and asks for the page to be shown again in it.
     */
    public void redirectToRoot() {
        root();
        redirectToRoot = true;
    }

    public boolean isRedirectToRoot() {
        return redirectToRoot;
    }
}
