package com.jaltatia.vsp.virtapi.firstshot.section;

import com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty;

public interface ProductSection extends Section {

	/**
	 * Each section type defines its own default info text, and JaltatiaSection has a separate one.
	 */
	public final static String DEFAULT_INFO = "Product Information Section";

	/**
	 * This method returns the product information (name and/or last modified timestamp)
	 * @return product information
	 */
	public String getProduct();

	/**
	 * This method sets the product information (name and/or last modified timestamp)
	 * @param product product information
	 */
	public void setProduct(String product);

	/**
	 * This method returns the vendor information (name of the organization responsibe 
	 * for the system information contained in the OVA)
	 * @return vendor information
	 */
	public String getVendor();

	/**
	 * This method sets the vendor information (name of the organization responsibe 
	 * for the system information contained in the OVA)
	 * @param vendor
	 */
	public void setVendor(String vendor);

	/**
	 * Returns version information of the system
	 * @return version information of the system
	 */
	public String getVersion();

	/**
	 * Sets version information of the system
	 * @param version version information of the system
	 */
	public void setVersion(String version);

	/**
	 * Properties are read back as an array, and addProperty is the only way this interface changes
	 * them.
	 */
	public ProductProperty[] getProperties();
	public void addProperty(ProductProperty property);
	
}
