/*
 * Declares what a EULA license page needs: checking acceptance, recording acceptance or rejection,
 * and reading or setting the license text.
 */
package com.jaltatia.vsp.security.license;

import com.jaltatia.vsp.webconsole.action.EulaLicenseNotAcceptedException;

public interface LicensePageManager {

	public abstract boolean checkPlatformLicenseExist()
			throws EulaLicenseNotAcceptedException;

	public abstract boolean platformLicenseExist();

	public abstract void licenseAccepted();

	public abstract void licenseRejected();

	public abstract String getLicenseText();

	public abstract void setLicenseText(String licenseText);

}
