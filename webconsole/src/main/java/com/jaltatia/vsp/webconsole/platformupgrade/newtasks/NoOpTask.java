/*
 * Placeholder workflow step; call() does nothing and returns Boolean.TRUE.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import java.util.concurrent.Callable;

public class NoOpTask implements Callable {

	@Override
	public Object call() throws Exception {
		// Nothing to do
		return Boolean.TRUE;
	}

}
