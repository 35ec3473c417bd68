package com.jaltatia.vsp.webconsole.template.plugin.data;

import com.jaltatia.vsp.webconsole.bean.DomainVersionDataBean;

import java.util.List;

public interface VersionPluginData {

	public static enum VmDomainType {
		/**
		 * Means VM Domain is Dom0. 
		 */
		DOM0,
		
		UDOM,
		
		/**
		 * Means VM Domain is product Domain.
		 */
		ProductDom
	}
	
	/**
	 * Per-domain values are keyed by VM domain name; the getters return null for a blank name or a
	 * domain that has no data.
	 */
	public DomainVersionDataBean getVersionDataBean(String vmDomainName);
	public void setVersionDataBean(String vmDomainName, DomainVersionDataBean versionDataBean);
    
    /**
     * The product version is not per domain.
     */
    public String getProductVersion();
    public void setProductVersion(String productVersion);

    public String getVmVersion(String vmDomainName);
    public void setVmVersion(String vmDomainName, String vmversion);

    public String getVersionFile(String vmDomainName);
    public void setVmVersionFile(String vmDomainName, String versionFile);
    
    public String[] getDetailedVersionExecutable(String vmDomainName);
    public void setDetailedVersionExecutable(String vmDomainName, String[] detailedVersionExecutable);

    public String getVersionExecutableDirectory(String vmDomainName);
    public void setVersionExecutableDirectory(String vmDomainName, String execDir);

    /**
     * Return the type of the VM domain, could be ProductDom (product domains),
     * DOM0 or UDOM. 
     * @return the type of the VM domain, or null if unknown
     */
    public VmDomainType getVmDomainType(String vmDomainName);
    
    /**
     * Set the type of the VM domain, could be ProductDom (product domains),
     * DOM0 or UDOM.
     * @param vmType the type of the VM domain
     */
    public void setVmDomainType(String vmDomainName, VmDomainType vmType);
    
    /**
     * Return the list of the product domains.
     * @return List of product domains
     */
    public List<String> getProductDomainNames();
}
