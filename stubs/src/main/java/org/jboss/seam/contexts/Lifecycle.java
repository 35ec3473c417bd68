// Stand-in for Seam 2's Lifecycle: begins and ends the application, session and request contexts
// (the servlet listener and filter call it), creating @Startup components and calling @Destroy.
package org.jboss.seam.contexts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.core.Conversation;

/**
 * Begins and ends the contexts.
 */
public class Lifecycle {

    /**
     * Begins the application context and creates its @Startup components.
     */
    public static void beginApplication() {
        Contexts.setApplicationContext(new Context());
        for (Component component : Component.getStartupComponents(ScopeType.APPLICATION)) {
            component.newInstance();
        }
    }

    public static void endApplication() {
        Context application = Contexts.getApplicationContext();
        if (application != null) {
            Component.destroyContext(application);
        }
        Contexts.setApplicationContext(null);
    }

    /**
     * Begins a session: its context with the @Startup session components. Inside a request it
     * becomes the request's session context.
     *
     * @return the new session context
     */
    public static Context beginSession() {
        Context session = new Context();
        Context previous = Contexts.getSessionContext();
        Contexts.setSessionContext(session);
        try {
            for (Component component : Component.getStartupComponents(ScopeType.SESSION)) {
                component.newInstance();
            }
        } finally {
            if (Contexts.getEventContext() == null) {
                Contexts.setSessionContext(previous);
            }
        }
        return session;
    }

    /**
     * Ends the session: its conversations' and its own components are destroyed.
     */
    public static void endSession(Context session) {
        Context previous = Contexts.getSessionContext();
        Contexts.setSessionContext(session);
        try {
            Map<String, Context> conversations = Contexts.getConversationContexts();
            for (Context conversation : new ArrayList<Context>(conversations.values())) {
                Component.destroyContext(conversation);
            }
            conversations.clear();
            Component.destroyContext(session);
        } finally {
            Contexts.setSessionContext(previous);
        }
    }

    /**
     * Begins a request of the session (null if it has none) with a new event context and a
     * temporary conversation.
     */
    public static void beginRequest(Context session) {
        Contexts.setEventContext(new Context());
        Contexts.setSessionContext(session);
        Contexts.clearTemporaryConversationContext();
        Conversation.setInstance(new Conversation());
    }

    /**
     * Ends the request: the event context, the conversations ended during it and a temporary
     * conversation are destroyed; the long-running ones stay in the session.
     */
    public static void endRequest() {
        try {
            Conversation conversation = Conversation.instance();
            Map<String, Context> conversations = Contexts.getConversationContexts();
            List<Context> ended = new ArrayList<Context>();
            for (String id : conversation.getEndedIds()) {
                Context context = conversations == null ? null : conversations.remove(id);
                Contexts.forgetConversation(id);
                if (context != null) {
                    ended.add(context);
                }
            }
            Context temporary = Contexts.getTemporaryConversationContext();
            if (!ended.contains(temporary) && (conversations == null || !conversations.containsValue(temporary))) {
                ended.add(temporary);
            }
            for (Context context : ended) {
                Component.destroyContext(context);
            }
            if (Contexts.getEventContext() != null) {
                Component.destroyContext(Contexts.getEventContext());
            }
        } finally {
            Contexts.setEventContext(null);
            Contexts.setSessionContext(null);
            Contexts.clearTemporaryConversationContext();
            Conversation.setInstance(null);
        }
    }
}
