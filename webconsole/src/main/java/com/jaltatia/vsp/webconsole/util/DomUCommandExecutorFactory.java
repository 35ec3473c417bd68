package com.jaltatia.vsp.webconsole.util;

/**
 * Creates DomUCommandExecutor implemetations
 */
public class DomUCommandExecutorFactory {

	public static String mockDomUCommandExecutorClassName = null;

	/**
	 * Returns an object of an implementation of interface
	 * 'DomUCommandExecutor'.
	 * 
	 * @return DomUCommandExecutor
	 */
	public static DomUCommandExecutor createDomUCommandExecutor() {
		if (mockDomUCommandExecutorClassName != null) {
			try {
				return (DomUCommandExecutor) Class.forName(
						mockDomUCommandExecutorClassName).newInstance();
			} catch (Exception e) {
				return null;
			}
		} else {
			return new DomUCommandExecutorImpl();
		}
	}
}
