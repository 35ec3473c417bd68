package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.PreviousVersionBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class determines whether or not to allow an upgrade depending on the current running product/version,
 * as compared to the content of the template. 
 */
public class TemplateVersionChecker {

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerHelper.getLogger(TemplateVersionChecker.class);
	
	/**
	 * An enumeration to represent the template validity status.
	 */
	public enum UpgradeStatus {
		Ok,
		FailedNoTemplate, 
		FailedNoProductOrVersion,
		FailedWrongVersion, 
		FailedWrongProduct, 
		FailedWrongProductVersion
	};
	
	/**
	 * Checks to see if an upgrade from the current running version/product is
	 * allowed with the version/product in the template
	 * 
	 * @param installedProd Product currently installed (running)
	 * @param installedVersion version currently installed (running)
	 * @param b Template bean representing the image to upgrade to.
	 * @return Ok if upgrade is allowed, otherwise the status telling why it is not.
	 */
	public UpgradeStatus isUpgradeAllowed(String installedProd, String installedVersion, TemplateBean b) {

		String allowedProd;
		String allowedVersion;

		// If we are given a null template we are prohibited from using it.
		if (b == null) {
			logger.error("No template given");
			return UpgradeStatus.FailedNoTemplate;
		}
		
		// Two modes. With no previous-version list, the upgrade needs the same product and a
		// strictly higher version. With a list, any entry matching the installed product and
		// version is enough.
		if ((b.getJaltatiaSectionBean() == null) || (b.getJaltatiaSectionBean().getPreviousVersionBeans() == null) || (b.getJaltatiaSectionBean().getPreviousVersionBeans().size() == 0)) {

			/*
			 * The template does not specify what versions we can upgrade
			 * from so assume same product and a later version is ok
			 */
			logger.info("Template does not specify which versions we are allowed upgrade from");
			logger.info("So assume any version with same product name and lower version number");
			if ((b.getProductSectionBean() == null) || (b.getProductSectionBean().getProduct() == null) || b.getProductSectionBean().getVersion() == null) {
				logger.error("Could not determine new product name or version");
				return UpgradeStatus.FailedNoProductOrVersion;
			} else if (b.getProductSectionBean().getProduct().equals(installedProd)) {
				logger.info("Product name matches, now check version");
				// installedVersion must be non-null; VersionStringParts calls trim() on it. Equal
				// versions ("7.1" vs "7.1") fail with FailedWrongVersion.
				VersionStringParts currentVersionStringParts = new VersionStringParts(installedVersion);
				VersionStringParts newVersionStringParts = new VersionStringParts(b.getProductSectionBean().getVersion());
				if (newVersionStringParts.compareTo(currentVersionStringParts) > 0) {
					// New version must be greater than current version
					logger.info("Installed version is less than new version, can upgrade");
					return UpgradeStatus.Ok;
				} else {
					// New version must be higher than current version
					logger.warn("Installed version is not less than new version, cannot upgrade");
					return UpgradeStatus.FailedWrongVersion;
				}
			} else {
				logger.warn("Cannot use this template to upgrade, product name does not match");
				return UpgradeStatus.FailedWrongProduct;
			}
		} else {
			/*
			 * List supplied, so we can only do upgrades from specified
			 * versions of the product.
			 */
			List<PreviousVersionBean> prevVersionBeans;
			prevVersionBeans = b.getJaltatiaSectionBean().getPreviousVersionBeans();

			// The first matching entry returns Ok, so entry order never changes the outcome.
			for (PreviousVersionBean pvb : prevVersionBeans) {
				allowedProd = pvb.getProductName();
				allowedVersion = pvb.getProductVersion();
				if (allowedUpgradeFrom(installedProd, installedVersion, allowedProd, allowedVersion)) {
					logger.info("isUpgradeAllowed: Found a match, upgrade is allowed");
					return UpgradeStatus.Ok;
				}
			}
			logger.warn("None of the product/versions in the template match the currently installed template. Upgrade not allowed.");
			return UpgradeStatus.FailedWrongProductVersion;
		}
	}

	/**
	 * Compares the current running version/product against a particular allowed
	 * product/version combination. Determines whether the running
	 * version/product can be upgraded from the particular product/version
	 * 
	 * @param installedProd  Currently running product
	 * @param installedVersion  Currently running version
	 * @param allowedProd  From this product in the template
	 * @param allowedVersion  From this version in the template
	 * @return true if running version/product allowed to upgrade, otherwise
	 *         false.
	 */
	protected boolean allowedUpgradeFrom( 
			String installedProd, String installedVersion, 
			String allowedProd, String allowedVersion ) {
		
		logger.info("allowedUpgradeFrom: " + allowedProd + " " + allowedVersion);
	 
		// A template entry without a product name stands for the installed product, so only the
		// version pattern is checked. installedProd must be non-null for the equals below.
		if (allowedProd==null) allowedProd=installedProd; 
		
		boolean b = installedProd.equals(allowedProd) && versionMatches(
				installedVersion, allowedVersion);
		
		logger.info("returning " + b);
		return b;

	}

	/**
	 * Checks to see is a particular version string matches with a given pattern.
	 * 
	 * @param version The version string to check
	 * @param versionPattern Contains a regular expression pattern
	 * @return true if the version matches the pattern, otherwise false
	 */
	protected boolean versionMatches( String version, String versionPattern ) {
		
		if ( version==null || versionPattern==null ) return false;
		
		// The template's version is a regular expression, compiled on every call; an invalid one
		// throws PatternSyntaxException. matches() needs the whole string: "7\\.0.*" matches
		// "7.0.2", but "7.0" does not.
		Pattern p = Pattern.compile(versionPattern);
		Matcher m = p.matcher(version);
		boolean b = m.matches();
		if (b) logger.info("versionMatches: " + version + " matches " + versionPattern);
		return b;

	}
}
