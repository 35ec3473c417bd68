/*
 * Keeps per-VM-domain version details in a map from domain name to DomainVersionDataBean, plus one
 * product-wide version string. Each per-domain setter ignores a blank domain name, fetches the
 * domain's bean or creates one on first use, updates one field and puts the bean back. Each getter
 * returns null when the name is blank or no bean exists. A domain entry is therefore created by
 * whichever setter runs first for it, and getProductDomainNames scans every stored entry's domain
 * type.
 */
package com.jaltatia.vsp.webconsole.template.plugin.data;

import com.jaltatia.vsp.webconsole.bean.DomainVersionDataBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class VersionPluginDataImpl implements VersionPluginData, Serializable {
	private static final long serialVersionUID = -5551852877558047888L;
	/**
	 * Default used both before any set and whenever setProductVersion gets a blank value, so
	 * getProductVersion never returns null or blank.
	 */
	private String productVersion = "Unknown Version";

	/**
	 * Keys are never null or blank, since every writer checks StringUtils.isNotBlank first; a
	 * value can be null only through setVersionDataBean.
	 */
	private Map<String, DomainVersionDataBean> vmDataMap = null;

	public VersionPluginDataImpl() {
	    vmDataMap = new HashMap<String, DomainVersionDataBean>();
    }

    @Override
	public DomainVersionDataBean getVersionDataBean(String vmDomainName) {
	    // No blank check is needed here: a null or blank name is never a key, so the lookup simply
	    // returns null.
	    return vmDataMap.get(vmDomainName);
    }

	@Override
	public void setVersionDataBean(String vmDomainName, DomainVersionDataBean versionDataBean) {
	    DomainVersionDataBean previousDataBean = null;
        // Replaces the whole bean, dropping fields set earlier through the per-field setters. A
        // null bean is stored as is, after which the getters return null for that domain and the
        // next per-field setter starts a fresh bean.
        if(StringUtils.isNotBlank(vmDomainName)) {
            //update bean information for this domain
            vmDataMap.put(vmDomainName, versionDataBean);
        } 
    }

	@Override
	public String getProductVersion() {
		return productVersion;
	}

	@Override
	public void setProductVersion(String productVersion) {
		this.productVersion = StringUtils.isBlank(productVersion) ? "Unknown Version" : productVersion;
	}

	@Override
	public String getVmVersion(String vmDomainName) {
	    String version = null;
	    DomainVersionDataBean versionDataBean = null;
	    // The assignment inside the condition reuses the lookup result, and the short-circuit
	    // skips the map entirely when the name is blank.
	    if(StringUtils.isNotBlank(vmDomainName) &&
            (versionDataBean = vmDataMap.get(vmDomainName)) != null) {
                version = versionDataBean.getVersion();
        }
        return version;
	}

	@Override
	public void setVmVersion(String vmDomainName, String version) {
	    DomainVersionDataBean versionDataBean = null;
	    if(StringUtils.isNotBlank(vmDomainName)) {
	        // The first setter for a domain creates its bean; later setters update the same
	        // instance, so fields written by other setters are kept.
	        if((versionDataBean = vmDataMap.get(vmDomainName)) == null) {
	            versionDataBean = new DomainVersionDataBean();
	        }
	        // A null or blank version is stored as "Unknown Version"; for example,
	        // setVmVersion("d1", "  ") makes getVmVersion("d1") return that text.
	        versionDataBean.setVersion(StringUtils.isBlank(version) ? "Unknown Version" : version);
	        vmDataMap.put(vmDomainName, versionDataBean);
	    }
    }

	@Override
	public String getVersionFile(String vmDomainName) {
	    String versionFile = null;
        DomainVersionDataBean versionDataBean = null;
	    if(StringUtils.isNotBlank(vmDomainName) &&
            (versionDataBean = vmDataMap.get(vmDomainName)) != null) {
                versionFile = versionDataBean.getVersionFile();
        }
	    return versionFile;
	}

	@Override
	public void setVmVersionFile(String vmDomainName, String versionFile) {
        DomainVersionDataBean versionDataBean = null;
	    if(StringUtils.isNotBlank(vmDomainName)) {
	        if((versionDataBean = vmDataMap.get(vmDomainName)) == null) {
	            versionDataBean = new DomainVersionDataBean();
        	}
            // Unlike the other setters, the file is stored without a blank check, so passing null
            // or blank overwrites an earlier value.
            versionDataBean.setVersionFile(versionFile);
            vmDataMap.put(vmDomainName, versionDataBean);
	    }
    }

	@Override
	public String[] getDetailedVersionExecutable(String vmDomainName) {
	    String[] detailedVersionExecutable = null;
        DomainVersionDataBean versionDataBean = null;
        if(StringUtils.isNotBlank(vmDomainName) &&
            (versionDataBean = vmDataMap.get(vmDomainName)) != null) {
           detailedVersionExecutable = versionDataBean.getDetailedVersionExecutable();
        }
	    return detailedVersionExecutable;
	}

	@Override
	public void setDetailedVersionExecutable(String vmDomainName, String[] detailedVersionExecutable) {
        DomainVersionDataBean versionDataBean = null;
	    // A null array is ignored and any earlier value kept; an empty array is stored.
	    if(StringUtils.isNotBlank(vmDomainName) && detailedVersionExecutable != null) {
            if((versionDataBean = vmDataMap.get(vmDomainName)) == null) {
                versionDataBean = new DomainVersionDataBean();
            }
	        versionDataBean.setDetailedVersionExecutable(detailedVersionExecutable);
            vmDataMap.put(vmDomainName, versionDataBean);
	    }
    }

	@Override
	public String getVersionExecutableDirectory(String vmDomainName) {
	    String execDir = null;
        DomainVersionDataBean versionDataBean = null;
        if(StringUtils.isNotBlank(vmDomainName) &&
           (versionDataBean = vmDataMap.get(vmDomainName)) != null) {
            execDir = versionDataBean.getVersionExecutableDirectory();
        }
	    return execDir;
	}

	@Override
	public void setVersionExecutableDirectory(String vmDomainName, String execDir) {
        DomainVersionDataBean versionDataBean = null;
        // A blank directory is ignored, keeping any earlier one.
        if(StringUtils.isNotBlank(vmDomainName) && StringUtils.isNotBlank(execDir)) {
            if((versionDataBean = vmDataMap.get(vmDomainName)) == null) {
                versionDataBean = new DomainVersionDataBean();
            }
            versionDataBean.setVersionExecutableDirectory(execDir);
            vmDataMap.put(vmDomainName, versionDataBean);
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public VmDomainType getVmDomainType(String vmDomainName) {
	    VmDomainType domainType = null;
        DomainVersionDataBean versionDataBean = null;
        if(StringUtils.isNotBlank(vmDomainName) &&
            (versionDataBean = vmDataMap.get(vmDomainName)) != null) {
                domainType = versionDataBean.getVmDomainType();
        }
        return domainType;
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	public void setVmDomainType(String vmDomainName, VmDomainType vmDomainType) {
        DomainVersionDataBean versionDataBean = null;
	    if(StringUtils.isNotBlank(vmDomainName)) {
	        // A null type is ignored, and returning here also means no bean is created for a
	        // domain that had none.
	        if (vmDomainType == null) {
	            return;
	        }
	        
            // get DomainVersionDataBean and set the VM Domain Type 
       	    if((versionDataBean = vmDataMap.get(vmDomainName)) == null) {
       	        versionDataBean = new DomainVersionDataBean();
       	    }
       	    versionDataBean.setVmDomainType(vmDomainType);
       	    vmDataMap.put(vmDomainName, versionDataBean);
	    }
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	public List<String> getProductDomainNames() {
	    List<String> productDomainNames = new ArrayList<String>();
	    // Order follows the HashMap's key iteration and is unspecified; a domain whose bean is
	    // null or has no type yields null from getVmDomainType and is skipped.
	    Set<String> setOfDomainNames = vmDataMap.keySet();
	    // Iterate domain names
	    for (String domainName : setOfDomainNames) {
	        if (getVmDomainType(domainName) == VmDomainType.ProductDom) {
	            productDomainNames.add(domainName);
	        }
	    }
	    
	    return productDomainNames;
	}
}
