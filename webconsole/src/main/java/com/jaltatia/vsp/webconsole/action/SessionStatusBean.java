/*
 * Tracks whether any user is active: each call to the login-indicator getter stamps a static time
 * shared by all sessions, and isAnybodyLoggedOn checks that stamp is recent. loggingOut is kept
 * per session.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;

/**
 * This bean is used to determine if there are sessions logged in
 */
@Synchronized(timeout = Long.MAX_VALUE)
@Scope(ScopeType.SESSION)
@Name("sessionStatus")
public class SessionStatusBean extends VABaseAction {

	private static final long serialVersionUID = -4277860083216079844L;

	private static Logger logger = LoggerHelper
			.getLogger(SessionStatusBean.class);

	/**
	 * Zero until the first stamp, so isAnybodyLoggedOn starts false.
	 */
	private static long timeFakeMethodCalled = 0;
	private boolean loggingOut = false;

	public boolean isLoggingOut() {
		return loggingOut;
	}

	public void doLoggingOut() {
		loggingOut = true;
	}

	public boolean isFakeMethodToIndicateLoggedIn() {
		// get the time called
		timeFakeMethodCalled = System.currentTimeMillis();
		return true;
	}

	public static boolean isAnybodyLoggedOn() {
		// get the current time
		final long now = System.currentTimeMillis();
		// Example: stamped at 10000 ms, now 100000 gives 90000 < 120000, so true.
		return now - timeFakeMethodCalled < 120000;
	}
}
