package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.DiskBean;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.template.ProductSectionBean;
import com.jaltatia.vsp.webconsole.template.ReferencesBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers that read values out of a parsed OVF template (TemplateBean) for one VM, one file
 * reference or one disk.
 */
public class TemplateParserUtils {

	private static Logger logger = LoggerHelper.getLogger(TemplateParserUtils.class);

    /**
     * This method gets the file names specified in the parsed OVF file by
     * traversing through the list of FileBean(s) for the VMBean corresponding
     * to the specified virtualSystemDomainId.
     * 
     * @param parsedTemplate A Parsed OVF file represented by the TemplateBean
     *                [NOT NULL]
     * @param virtualSystemDomainId The id of the VMBean for which the image file 
     *                names need to be gathered [NOT NULL]
     * @return Array containing the names of the image files
     */
    public static String[] getImageFileNames(TemplateBean parsedTemplate, String virtualSystemDomainId) {
    	
    	logger.info("virtualSystemDomainId is " + virtualSystemDomainId);
    	
		return getHrefOrImageFileName(parsedTemplate, virtualSystemDomainId, false);
    }

    /**
     * Sums getCapacityMb() over every disk of the VM; a VM with no disks gives 0. Any exception
     * from a disk bean is rethrown unchecked, with the original kept as the cause.
     */
    public static long getVMsDiskCapacity(VMBean vmBean) {
        int capacity = 0;
        for (DiskBean diskBean : vmBean.getDiskBeans()) {
            try {
              capacity += diskBean.getCapacityMb();
            }
            catch (Exception e){
              throw new RuntimeException("exception while fetching capacity from disk bean. This should be a bug. If it's not a bug we'll need to handle it.", e);
            }
        }
        return capacity;
    }
    
    
    /**
     * This method gets the href values or image file names specified in the parsed OVF file 
     * by traversing through the list of FileBean(s) for the VMBean corresponding to the 
     * specified virtualSystemDomainId.
     * 
     * @param parsedTemplate A Parsed OVF file represented by the TemplateBean
     *                [NOT NULL]
     * @param virtualSystemDomainId The id of the VMBean for which the href attribute 
     *                or image file name needs to be gathered [NOT NULL]
     * @param getHref Flag to indicate whether we want to get the href values or image file 
     *                names
     * @return Array containing the href values or names of the image files
     */
    public static String[] getHrefOrImageFileName(TemplateBean parsedTemplate, String virtualSystemDomainId, boolean getHref) {
    	if (logger.isInfoEnabled()) {
    		logger.info("getImageFileName for virtualSystemDomainId: " + virtualSystemDomainId);
    	}
		
    	// parsedTemplate must be non-null here; unlike the other lookups in this class, there is
    	// no null guard.
    	List<VMBean> vmBeans = parsedTemplate.getVmBeans();
    	List<String> hrefList = new ArrayList<String>();
    	if (!vmBeans.isEmpty()) {
    		logger.info("vmBeans is not empty");
    		for (VMBean vmBean : vmBeans) {
    			// virtualSystemDomainId must be non-null because equals is called on it. Every
    			// VMBean with this name contributes, so duplicate names add the files of each.
    			if (virtualSystemDomainId.equals(vmBean.getName())) {

                    logger.info("vmBean name is " + vmBean.getName());
                    
    				List<FileBean> fileBeans = vmBean.getFileBeans();
    				String href, resultStr = null;
    				for (FileBean fb : fileBeans) {
    					
	    				href = fb.getHref();
	    				logger.info(href);
	    				// With getHref the href is added as is. Otherwise only the text after the
	    				// last '/' is kept: "images/disk1.vmdk" gives "disk1.vmdk", and
	    				// "disk1.vmdk" (lastIndexOf is -1, so substring(0)) gives the whole
	    				// string. "dir/" gives "" and is skipped.
	    				if (getHref) {
	    					resultStr = href;
	    				} else if (href != null) {
	    					resultStr = href.substring(href.lastIndexOf("/") + 1);
	    					if(StringUtils.isBlank(resultStr)) {
	    						continue;
	    					}
                        } else {
                        	continue;
                        }
                        
                        hrefList.add(resultStr);
    				}
    			}
    		}
    	}
    	
    	// Entries follow VM order, then file order. No matching VM gives an empty array, never
    	// null.
    	return hrefList.toArray(new String[hrefList.size()]);
    }

    /**
     * The parsed OVF file contains a list of VMBean(s). These VMBean(s) 
     * correspond to the various virtual systems represented in the OVF file. 
     * 
     * @param parsedTemplate A Parsed OVF file represented by the TemplateBean
     * @return Map containing the list of virtual systems which are present in the 
     * 				OVF file represented by the parsedTemplate
     */
    public static Map<String, VMBean> getVirtualSystems(TemplateBean parsedTemplate) {
    	
    	// A null template or one with no VMs gives an empty map. VMs with blank names are left
    	// out. For duplicate names, the later VMBean replaces the earlier one.
    	Map<String, VMBean> virtualSystems = new HashMap<String, VMBean>();
    	    	
    	if (parsedTemplate != null) {
        	List<VMBean> vmBeans = parsedTemplate.getVmBeans();
        	String vmName;
        	if (!vmBeans.isEmpty()) {
        		for (VMBean vmBean : vmBeans) {
        			vmName = vmBean.getName();
        			if (StringUtils.isNotBlank(vmName)) {
        				virtualSystems.put(vmName, vmBean);        				
        			}
        		}
    		}
    	}
    	
    	return virtualSystems;
    }

    /**
     * This method retrieves the href attribute or image file name for the 
     * file Bean corresponding to the fileBeanId parameter in the References 
     * section of the OVF file represented by the parsedTemplate.
     * 
     * If the filebean for the specified id cannot be found, an empty String 
     * is returned as a way of letting the caller know that the ovf does not include
     * an image file. 
     * 
     * @param parsedTemplate A Parsed OVF file represented by the TemplateBean
     * @param fileBeanId An XML reference to the unique identifier for 
     *                an image file.
     * @param getHref Flag to indicate whether we want to get the href values or image file 
     *                names
     * @return Returns the href attribute value or the actual image file name corresponding to the fileBeanId
     */
    public static String getHrefOrImageFileNameFromReferences(TemplateBean parsedTemplate, String fileBeanId, boolean getHref) {

    	// "" is the not-found value returned to callers, so a null template or blank id returns it
    	// rather than null.
    	String resultStr = "";
    	
    	if (parsedTemplate != null && !StringUtils.isBlank(fileBeanId)) {
    		ReferencesBean refBean = parsedTemplate.getReferencesBean();
    		List<FileBean> fileBeans = refBean.getFileBeans();
    		
    		String href;
    		for (FileBean fb : fileBeans) {
    			// Only beans whose id equals fileBeanId are considered. In href mode the first
    			// match ends the search, even when its href is null.
    			if (!fileBeanId.equals(fb.getId())) {
    				continue;
    			}
    			
    			href = fb.getHref();
                logger.info("href for fileBean with id[" + fb.getId() + "] = [" + href + "]");
                
                if (getHref) {
                	resultStr = href;
                	break;
                } else {
    				// In file-name mode, a null href or a name that ends up blank ("dir/") lets a
    				// later bean with the same id supply the name.
    				if (href == null) {
    					continue;
                    }

    				resultStr = href.substring(href.lastIndexOf("/") + 1);
    				if (StringUtils.isNotBlank(resultStr)) {
    				  break;
    				}
    			}
    		}

    		// isBlank also covers a null href returned in href mode, so that case is logged as not
    		// found too.
    		if (StringUtils.isBlank(resultStr)){
    		    logger.info("getHrefOrImageFileNameFromReferences: Could not find a fileBean with id: " + 
                    fileBeanId + " " + "in the References section of the ovf");
    		}
    	}
    	
    	return resultStr;
    }

    /**
     * This method retrieves the size value for the file Bean corresponding
     * to the fileBeanId parameter in the References section of the OVF file 
     * represented by the parsedTemplate.
     * 
     * If the filebean for the specified id cannot be found, an empty String 
     * is returned as a way of letting the caller know that the ovf does not include
     * an image file or size information about an image file . 
     * 
     * @param parsedTemplate A Parsed OVF file represented by the TemplateBean
     * @param fileBeanId An XML reference to the unique identifier for 
     *                an image file.
     * @return Returns the size of corresponding to the fileBeanId, if found.
     */
    public static String getImageFileSizeFromReferences(TemplateBean parsedTemplate, String fileBeanId) {

    	String resultStr = "";
    	
    	if (parsedTemplate != null && !StringUtils.isBlank(fileBeanId)) {
    		ReferencesBean refBean = parsedTemplate.getReferencesBean();
    		List<FileBean> fileBeans = refBean.getFileBeans();
    		
    		String size;
    		// The loop does not stop at a match. With duplicate ids the last matching bean's size
    		// is returned, null included.
    		for (FileBean fb : fileBeans) {
    			if (!fileBeanId.equals(fb.getId())) {
    				continue;
    			}
    			
    			size = fb.getSize();
                logger.info("size for fileBean with id[" + fb.getId() + "] = [" + size + "]");
                resultStr = size;
    		}

    		if (StringUtils.isBlank(resultStr)){
    			logger.info("getImageFileSizeFromReferences: Could not find image file size for fileBean with id: " + 
                    fileBeanId + " " + "in the References section of the ovf");
    		}
    	}
    	
    	return resultStr;
    }

    /**
     * This method retrieves the version number from the ovf template for the specified VM.
     * 
     * @param parsedTemplate A Parsed OVF file represented by the TemplateBean
     *                
     * @param vmName VM name
     * @return Returns the version number for the specified VM, if found.
     */
    public static String getVmVersion(TemplateBean parsedTemplate, String vmName) {

    	String version = null;
		// Returns null if the name is blank, no VM has that name, or the VM has no product
		// section. Because the lookup goes through getVirtualSystems, duplicate names resolve to
		// the last VM.
		Map<String, VMBean> virtualSystems = getVirtualSystems(parsedTemplate);
		VMBean vm = null;
		ProductSectionBean productSection = null;
		
		if (!StringUtils.isBlank(vmName) && (vm = virtualSystems.get(vmName)) != null && (productSection = vm.getProductSectionBean()) != null){
			version = productSection.getVersion();
		}
		
		return version;
	}
    
	/**
	 * This method determines if a disk is marked for preserve on upgrade in the new template
	 * and exists in the old template.
	 * @param diskId Unique ID of the disk
	 * @param oldTemplateBean Template for the old image
	 * @param newTemplateBean Template for the new image
	 * @return Returns true if we should preserve this disk on upgrade.
	 */
	public static boolean isDiskPreserved(String diskId, TemplateBean oldTemplateBean, TemplateBean newTemplateBean) {
		
		// If we aren't given an id, some templates are null, or they contain
		// null disk sections, return false. We can't tell if we should preserve
		// without all the relevant information.
		if (diskId == null || oldTemplateBean == null || oldTemplateBean.getDiskSectionBean() == null
			|| newTemplateBean == null || newTemplateBean.getDiskSectionBean() == null) {
			return false;
		}
		
		// The old template only needs to contain the disk id. Only the new template's
		// preserve-on-upgrade flag decides.
		DiskBean oldDiskBean = oldTemplateBean.getDiskSectionBean().getDiskBeanById(diskId);
		DiskBean newDiskBean = newTemplateBean.getDiskSectionBean().getDiskBeanById(diskId);
		
		// If we can't find the disks in both sets of images or it is not marked
		// to be preserved in the new template return false.
		if (oldDiskBean == null || newDiskBean == null || !(newDiskBean.getPreserveOnUpgrade())) {
			return false;
		}
		
		// This must be a marked disk that was present in the old template so
		// we should preserve it.
		return true;
	}
}
