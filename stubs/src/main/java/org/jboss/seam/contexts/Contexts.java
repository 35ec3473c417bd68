// Stand-in for Seam 2's Contexts: only getSessionContext(), plus the setter that makes a session's
// context current for the thread serving its request.
package org.jboss.seam.contexts;

/**
 * Access to the contexts of the current thread.
 */
public class Contexts {
    private static final ThreadLocal<Context> sessionContext = new ThreadLocal<Context>();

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
}
