/*
 * Returns a new EULA license page manager on each call.
 */
package com.jaltatia.vsp.security.license;

public class LicenseManagerFactory {
	public static LicensePageManager createEulaLicensePageManager() {
		return new EulaLicensePageManagerImpl();
	}
}
