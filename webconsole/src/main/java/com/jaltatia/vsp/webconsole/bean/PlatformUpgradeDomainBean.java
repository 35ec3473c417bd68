/*
 * Holds the descriptive fields of one platform upgrade domain and builds a localized one-line
 * label from its type and name. getTypeAndName localizes each of the two values on its own, then
 * places both into the platform_upgrade_detail_domainnametype message.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

public class PlatformUpgradeDomainBean {
	private String domainInfoType;
	private String domainName;
	private String productId;
	private String productVendor;
	private String productVersion;

	/** The type of domain to display e.g. currently installed, or newly selected */
	public enum DomainType {
		/** Currently installed domain */
		Current, 
		/** Newly selected domain */
		New
	}

	public String getDomainInfoType() {
		return domainInfoType;
	}
	public void setDomainInfoType(String domainInfoType) {
		this.domainInfoType = domainInfoType;
	}
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public String getProductVendor() {
		return productVendor;
	}
	public void setProductVendor(String productVendor) {
		this.productVendor = productVendor;
	}
	public String getProductVersion() {
		return productVersion;
	}
	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}
	
	/** Get a suitably formatted string containing the type and name of the domain */
	public String getTypeAndName () {
		// Neither the type lookup nor the name lookup fills placeholders, so one empty argument
		// array serves both.
		Object[] msgArguments = {};
		// Each raw value is passed as both the resource key and the default text, the same shape
		// the final call uses with "{0} {1}".
		String domainTypeLocalized = MessageDisplayUtil.constructMessageFromResourceBundle(getDomainInfoType(), getDomainInfoType(), msgArguments);
		String domainNameLocalized = MessageDisplayUtil.constructMessageFromResourceBundle(getDomainName(), getDomainName(), msgArguments);
		// Index 0 holds the type and index 1 the name, so the default pattern "{0} {1}" puts the
		// type first and the name after one space.
		Object [] msgArgs = {domainTypeLocalized, domainNameLocalized};
		return MessageDisplayUtil.constructMessageFromResourceBundle(
				"platform_upgrade_detail_domainnametype", "{0} {1}", msgArgs);
	}
}
