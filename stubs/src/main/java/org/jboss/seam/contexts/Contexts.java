// Stand-in for Seam 2's Contexts: getSessionContext() as the code calls it, plus the other contexts
// (application, conversation, event) that the component container fills and looks names up in.
// Lifecycle makes them current for the thread serving a request.
package org.jboss.seam.contexts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.core.Conversation;

/**
 * Access to the contexts of the current thread. The session context holds the contexts of its
 * long-running conversations, by conversation id.
 */
public class Contexts {
    private static final String CONVERSATION_CONTEXTS = "org.jboss.seam.conversationContexts";
    private static final String CONVERSATION_CHAINS = "org.jboss.seam.conversationChains";

    private static Context applicationContext;
    private static final ThreadLocal<Context> sessionContext = new ThreadLocal<Context>();
    private static final ThreadLocal<Context> eventContext = new ThreadLocal<Context>();
    /** the context of the request's temporary conversation; @Begin makes it long-running */
    private static final ThreadLocal<Context> temporaryConversationContext = new ThreadLocal<Context>();

    /**
     * @return the context of the session the current thread serves, or null outside a session
     */
    public static Context getSessionContext() {
        return sessionContext.get();
    }

    /**
     * Makes the context current for this thread; null ends it.
     */
    public static void setSessionContext(Context context) {
        if (context == null) {
            sessionContext.remove();
        } else {
            sessionContext.set(context);
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /**
     * @return the context of the current request, or null outside a request
     */
    public static Context getEventContext() {
        return eventContext.get();
    }

    static void setEventContext(Context context) {
        if (context == null) {
            eventContext.remove();
        } else {
            eventContext.set(context);
        }
    }

    /**
     * @return the context of the current conversation: the long-running one's, else the
     *         temporary one of this thread
     */
    public static Context getConversationContext() {
        String id = Conversation.instance().getId();
        Map<String, Context> contexts = getConversationContexts();
        if (id == null || contexts == null) {
            return getTemporaryConversationContext();
        }
        Context context = contexts.get(id);
        if (context == null) {
            context = new Context();
            contexts.put(id, context);
        }
        return context;
    }

    static Context getTemporaryConversationContext() {
        Context context = temporaryConversationContext.get();
        if (context == null) {
            context = new Context();
            temporaryConversationContext.set(context);
        }
        return context;
    }

    static void clearTemporaryConversationContext() {
        temporaryConversationContext.remove();
    }

    /**
     * @return the context of the scope, or null if that context is not active
     */
    public static Context getContext(ScopeType scope) {
        switch (scope) {
        case EVENT:
            return getEventContext();
        case CONVERSATION:
            return getConversationContext();
        case SESSION:
            return getSessionContext();
        case APPLICATION:
            return getApplicationContext();
        default:
            throw new IllegalArgumentException("No context for scope " + scope);
        }
    }

    /**
     * Looks the name up in the event context, the current conversation and the ones it is nested
     * in, the session and the application, in this order.
     *
     * @return the first value found, or null
     */
    public static Object lookupInStatefulContexts(String name) {
        List<Context> contexts = new ArrayList<Context>();
        contexts.add(getEventContext());
        List<String> ids = Conversation.instance().getIds();
        Map<String, Context> conversations = getConversationContexts();
        if (ids.isEmpty() || conversations == null) {
            contexts.add(getTemporaryConversationContext());
        } else {
            Collections.reverse(ids);
            for (String id : ids) {
                contexts.add(conversations.get(id));
            }
        }
        contexts.add(getSessionContext());
        contexts.add(getApplicationContext());
        for (Context context : contexts) {
            Object value = context == null ? null : context.get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Begins a long-running conversation: a top-level one takes over the temporary conversation's
     * context, a nested one gets a new context.
     */
    public static void beginConversation(boolean nested) {
        Map<String, Context> contexts = getConversationContexts();
        if (contexts == null) {
            throw new IllegalStateException("A long-running conversation needs a session");
        }
        Conversation conversation = Conversation.instance();
        if (nested) {
            conversation.beginNested();
            contexts.put(conversation.getId(), new Context());
        } else {
            conversation.begin();
            contexts.put(conversation.getId(), getTemporaryConversationContext());
        }
        getConversationChains().put(conversation.getId(), conversation.getIds());
    }

    /**
     * Makes the long-running conversation with the id current, with the ones it is nested in. An
     * unknown (ended) id leaves the conversation temporary.
     */
    public static void resumeConversation(String id) {
        List<String> chain = getSessionContext() == null ? null : getConversationChains().get(id);
        if (chain != null) {
            Conversation.instance().resume(chain);
        }
    }

    /**
     * @return the session's conversation contexts by id, or null outside a session
     */
    @SuppressWarnings("unchecked")
    static Map<String, Context> getConversationContexts() {
        Context session = getSessionContext();
        if (session == null) {
            return null;
        }
        synchronized (session) {
            Map<String, Context> contexts = (Map<String, Context>) session.get(CONVERSATION_CONTEXTS);
            if (contexts == null) {
                contexts = Collections.synchronizedMap(new HashMap<String, Context>());
                session.set(CONVERSATION_CONTEXTS, contexts);
            }
            return contexts;
        }
    }

    /**
     * Drops the conversation from the session's chains.
     */
    static void forgetConversation(String id) {
        if (getSessionContext() != null) {
            getConversationChains().remove(id);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> getConversationChains() {
        Context session = getSessionContext();
        synchronized (session) {
            Map<String, List<String>> chains = (Map<String, List<String>>) session.get(CONVERSATION_CHAINS);
            if (chains == null) {
                chains = Collections.synchronizedMap(new HashMap<String, List<String>>());
                session.set(CONVERSATION_CHAINS, chains);
            }
            return chains;
        }
    }
}
