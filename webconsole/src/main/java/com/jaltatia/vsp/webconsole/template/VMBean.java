/*
 * Holds one virtual machine's template settings and derives two things from them: a domain XML
 * description and a list of dedicated NIC records. Lookups walk the product section's properties
 * by key and the virtual hardware section's items by resource type, and getXenSpec combines their
 * results with the name, OS description and type into XML. Setting the virtual hardware section
 * rebuilds nicBeans at once from its items of resource type "34", so set the name before that call
 * or the NIC records keep the old name. The disk and file lists start null and are created on the
 * first add.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class VMBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerHelper.getLogger(VMBean.class);
	
	public ProductSectionBean productSectionBean;
	public String operatingSystemId;
	public String operatingSystemDesc;
	public String name;
	/**
	 * Written as the domain's type attribute in getXenSpec, and compared in equals.
	 */
	public String type = "xen";
	
	public List<FileBean> fileBeanList;	
	public List<DiskBean> diskBeanList;
	public VirtualHardwareSectionBean virtualHardwareSectionBean;
	public JaltatiaSectionBean jaltatiaSectionBean;
	
	/**
	 * Only setXenSpec and equals use this field; getXenSpec builds a fresh string and does not
	 * read it.
	 */
	public String xenSpec;
	
	/**
	 * Derived list: loadDedicatedNics replaces it each time the hardware section is set, and a
	 * list given to setNicBeans lasts only until the next such call.
	 */
	List<DedicatedNic> nicBeans = new ArrayList<DedicatedNic>();
	
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }    
    
    /**
     * Returns the first property whose key equals key exactly, or null, and needs a product
     * section to be set. For on_reboot, bootloader and extra (matched ignoring case), a null or
     * whitespace-only value is overwritten in place with the TemplateConfig default. A lookup
     * therefore changes the stored bean, and later reads and equals see the default.
     */
    public PropertyBean getPropertyBean(String key) {
        Iterator<PropertyBean> iter = this.getProductSectionBean().getPropertyBeans().iterator();
        PropertyBean propertyBean = null;
        while (iter.hasNext()) {
        	propertyBean =  iter.next();
        	if (propertyBean.getKey().equals(key)) {
        		if("on_reboot".equalsIgnoreCase(key) && (propertyBean.getValue() == null || "".equalsIgnoreCase(propertyBean.getValue().trim()))) {
        			propertyBean.setValue(TemplateConfig.DEFAULT_VM_ON_REBOOT);
        		}
        		
        		if("bootloader".equalsIgnoreCase(key)  && (propertyBean.getValue() == null || "".equalsIgnoreCase(propertyBean.getValue().trim()))) {
        			propertyBean.setValue(TemplateConfig.DEFAULT_VM_BOOTLOADER);
        		}
        		
        		if("extra".equalsIgnoreCase(key) && (propertyBean.getValue() == null || "".equalsIgnoreCase(propertyBean.getValue().trim()))) {
        			propertyBean.setValue(TemplateConfig.DEFAULT_VM_EXTRA);
        		}
        		
        		return propertyBean;
        	}
        }
        return null;
    }
    
    /**
     * Returns the first item whose resource type matches, or null when no hardware section is set
     * or nothing matches. StringUtils.equals is null-safe, so a null argument matches an item
     * whose type is null.
     */
    public HardwareItemBean getHardwareItemBean(String resourceTypeValue) {
    	if(this.getVirtualHardwareSectionBean() == null) return null;
        Iterator<HardwareItemBean> iter = this.getVirtualHardwareSectionBean().getHardwareItemBeans().iterator();
        HardwareItemBean hardwareItemBean = null;
        while (iter.hasNext()) {
        	hardwareItemBean =  iter.next();
        	if (StringUtils.equals(hardwareItemBean.getResourceType(), resourceTypeValue)) {
        		return hardwareItemBean;
        	}
        }
        return null;
    }
    
    /**
     * Handles only the vNIC resource type; any other type returns null without scanning. Among
     * vNIC items, the first whose connection equals networkConnection ignoring case wins. Unlike
     * getHardwareItemBean, it needs the hardware section to be present.
     */
    public HardwareItemBean getHardwareItemBeanForResource10(String resourceTypeValue, String networkConnection) {
    	if(TemplateConfig.HW_VNIC_RESOURCE_TYPE.equals(resourceTypeValue)) {
	        for(HardwareItemBean hardwareItemBean : this.getVirtualHardwareSectionBean().getHardwareItemBeans()) {
	        	if (StringUtils.equals(hardwareItemBean.getResourceType(), resourceTypeValue) && hardwareItemBean.getConnection().equalsIgnoreCase(networkConnection)) {
	        		return hardwareItemBean;
	        	}
	        }    		
    	}
        return null;
    }
    
    /**
     * Collects every item of the given type, in section order, into a new list. The list is empty
     * rather than null when nothing matches, and the hardware section must be set.
     */
    public List<HardwareItemBean>getHardwareItemBeansForResource(String resourceTypeValue) {
    	List<HardwareItemBean> hibs = new ArrayList<HardwareItemBean>();
        for(HardwareItemBean hardwareItemBean : this.getVirtualHardwareSectionBean().getHardwareItemBeans()) {
        	if (StringUtils.equals(hardwareItemBean.getResourceType(), resourceTypeValue)) {
        		hibs.add(hardwareItemBean);
        	}
        }
        return hibs;
    }    
    
    /**
     * Same filter, fixed to resource type "34", but a missing hardware section gives an empty
     * list. That lets loadDedicatedNics run from the setter even when the section passed in is
     * null.
     */
    public List<HardwareItemBean>getHardwareItemBeansForPciEthernets() {
    	List<HardwareItemBean> hibs = new ArrayList<HardwareItemBean>();
    	VirtualHardwareSectionBean virHwareSectionBean = this.getVirtualHardwareSectionBean();
    	if(virHwareSectionBean != null) {
	        Iterator<HardwareItemBean> iter = this.getVirtualHardwareSectionBean().getHardwareItemBeans().iterator();
	        HardwareItemBean hardwareItemBean = null;
	        while (iter.hasNext()) {
	        	hardwareItemBean =  iter.next();
	        	if ("34".equals(hardwareItemBean.getResourceType())) {
	        		hibs.add(hardwareItemBean);
	        	}
	        }    		
    	}
        
        return hibs;
    }    
    
    /**
     * Prefix for the block devices in the XML: for a VM named web1 the two disks become
     * /dev/mapper/VolGroup01-web1 (xvda) and /dev/mapper/VolGroup01-web1swap (xvdb).
     */
    public static String VOL_GROUP="/dev/mapper/VolGroup01";
    
    public String getXenSpec(){
        String xenSpec =null;
        // Returns null unless the product section, the bootloader and on_reboot properties, and
        // the memory and vCPU items all exist. The property lookups fill in their defaults first,
        // so a blank bootloader or on_reboot still passes this check.
        if(this.getProductSectionBean() != null &&
        		this.getPropertyBean("bootloader") != null && 
        		this.getHardwareItemBean(TemplateConfig.HW_MEMORY_RESOURCE_TYPE) != null &&
        		this.getHardwareItemBean(TemplateConfig.HW_VCPU_RESOURCE_TYPE) != null &&
        		this.getPropertyBean("on_reboot") != null) {
        	
            // Each call builds a new string with a fresh random UUID, so two calls give XML that
            // differs in the uuid element. Power-off and crash actions are fixed to destroy and
            // restart, and memory and vcpu take each item's virtual quantity as it is.
            xenSpec = "<domain type='"+type+"'>" +
                    "<name>"+this.getName()+"</name>" +
                    "<uuid>"+UUID.randomUUID()+"</uuid>" +
                    "<bootloader>"+this.getPropertyBean("bootloader").getValue()+"</bootloader>" +
                    "<os>" +
                        "<type>"+this.getOperatingSystemDesc()+"</type>" +
                     "</os>" +
                    "<memory>"+this.getHardwareItemBean(TemplateConfig.HW_MEMORY_RESOURCE_TYPE).getVirtQuantity()+"</memory>" +
                    "<vcpu>"+this.getHardwareItemBean(TemplateConfig.HW_VCPU_RESOURCE_TYPE).getVirtQuantity()+"</vcpu>" +
                    "<on_poweroff>"+"destroy"+"</on_poweroff>" +
                    "<on_reboot>"+this.getPropertyBean("on_reboot").getValue()+"</on_reboot>" +
                    "<on_crash>"+"restart"+"</on_crash>" + 
                    
                    "<devices>"+
                    	"<disk type='block' device='disk'>"+
							"<driver name='phy'/>"+
							"<source dev='"+VOL_GROUP+"-"+this.getName()+"'/>"+
							"<target dev='xvda'/>"+
						"</disk>" +
						
						"<disk type='block' device='disk'>"+
							"<driver name='phy'/>"+
							"<source dev='"+VOL_GROUP+"-"+this.getName()+"swap'/>"+
							"<target dev='xvdb'/>"+
						"</disk>" +
						
						"<console type='pty'>"+
						"  <target port='0'/>"+
						"</console>"+
					"</devices>" +
					"</domain>";
        }
        return xenSpec;
    }

    public void setXenSpec(String xenSpec) {
        this.xenSpec = xenSpec;
    }

    public List<DiskBean> getDiskBeans() {
        return diskBeanList;
    }

    /**
     * Creates the list on first use, so getDiskBeans returns null, not an empty list, until a disk
     * is added.
     */
    public void addDiskBean(DiskBean diskBean) {
    	if (diskBeanList == null) {
    		diskBeanList = new ArrayList<DiskBean>();
    	}
    	diskBeanList.add(diskBean);
    }
    

    public List<FileBean> getFileBeans() {
        return fileBeanList;
    }

    /**
     * Same lazy creation as addDiskBean: getFileBeans returns null until the first file is added.
     */
    public void addFileBean(FileBean fileBean) {
    	if (fileBeanList == null) {
    		fileBeanList = new ArrayList<FileBean>();
    	}
    	fileBeanList.add(fileBean);        
    }
    
    public String getOperatingSystemDesc() {
        return operatingSystemDesc;
    }

    public void setOperatingSystemDesc(String operatingSystemDesc) {
        this.operatingSystemDesc = operatingSystemDesc;
    }


    public String getOperatingSystemId() {
        return operatingSystemId;
    }

    public void setOperatingSystemId(String operatingSystemId) {
        this.operatingSystemId = operatingSystemId;
    }

    public ProductSectionBean getProductSectionBean() {
		return productSectionBean;
	}

	public void setProductSectionBean(ProductSectionBean productSectionBean) {
		this.productSectionBean = productSectionBean;
	}

	public JaltatiaSectionBean getJaltatiaSectionBean() {
		return jaltatiaSectionBean;
	}

	public void setJaltatiaSectionBean(JaltatiaSectionBean jaltatiaSectionBean) {
		this.jaltatiaSectionBean = jaltatiaSectionBean;
	}
	
    public VirtualHardwareSectionBean getVirtualHardwareSectionBean() {
        return virtualHardwareSectionBean;
    }

    public void setVirtualHardwareSectionBean(VirtualHardwareSectionBean virtualHardwareSectionBean) {
        this.virtualHardwareSectionBean = virtualHardwareSectionBean;
    	// Rebuilding here keeps nicBeans in step with the hardware section, and it overwrites any
    	// list given to setNicBeans.
    	loadDedicatedNics();
    }
    
    /**
     * Maps each type-"34" hardware item to a DedicatedNic carrying this VM's current name and the
     * item's required flag, speed, allocation units, avpropref and avifindex. With no such items,
     * or no section, nicBeans becomes an empty list.
     */
    public void loadDedicatedNics() {
    	List<DedicatedNic> nics = new ArrayList<DedicatedNic>();
    	List<HardwareItemBean> hibs = this.getHardwareItemBeansForPciEthernets();
    	Iterator<HardwareItemBean> iter = hibs.iterator();
    	HardwareItemBean hib = null;
    	DedicatedNic dNic = null;
    	while(iter.hasNext()) {
    		dNic = new DedicatedNic();
    		hib = iter.next();
    		dNic.setVmName(this.getName());
    		dNic.setRequired(hib.isRequired());
    		dNic.setRequiredSpeed(hib.getNicSpeed());
    		dNic.setAllocUnit(hib.getAllocUnits());
    		dNic.setAvpropref(hib.getAvpropref());
    		dNic.setAvifindex(hib.getAvifindex());
    		nics.add(dNic);
    	}
    	nicBeans = nics;
    }

	public List<DedicatedNic> getNicBeans() {
		return nicBeans;
	}

	public void setNicBeans(List<DedicatedNic> nicBeans) {
		this.nicBeans = nicBeans;
	}

	@Override
	public String toString() {
        // Calls getXenSpec, so the printed XML carries a new UUID on every call and is null when
        // the required parts are missing.
        return "(VMBean- Name=" + this.getName() + " -VirtualHardwareSectionBean=" + this.getVirtualHardwareSectionBean() + 
        " -XenSpec="+ this.getXenSpec() + " -FileBean="+ this.getFileBeans() + " -JaltatiaSectionBean="+ this.getJaltatiaSectionBean()+
        " -DiskBean="+ this.getDiskBeans()+
        " )"+"\n";
    }

	@Override
	public boolean equals(Object object) {
		// Compares every field, including the stored xenSpec field rather than the generated XML,
		// and the derived nicBeans. A null or non-VMBean argument gives false.
		boolean equal = false;
		if(object instanceof VMBean) {
			VMBean anotherVm = (VMBean) object;
			if (
					Comparison.equals(this.productSectionBean, anotherVm.productSectionBean) &&
					Comparison.equals(this.operatingSystemId, anotherVm.operatingSystemId) &&
					Comparison.equals(this.operatingSystemDesc, anotherVm.operatingSystemDesc) &&
					Comparison.equals(this.name, anotherVm.name) &&
					Comparison.equals(this.type, anotherVm.type) &&
					Comparison.equals(this.getFileBeans(), anotherVm.getFileBeans()) &&
					Comparison.equals(this.getDiskBeans(), anotherVm.getDiskBeans()) &&
					Comparison.equals(this.virtualHardwareSectionBean, anotherVm.virtualHardwareSectionBean) &&
					Comparison.equals(this.jaltatiaSectionBean, anotherVm.jaltatiaSectionBean) &&
					Comparison.equals(this.xenSpec, anotherVm.xenSpec) &&
					Comparison.equals(this.nicBeans, anotherVm.nicBeans)					
					) {
				equal = true;
			}
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// Only the name, which equals compares with null and "" alike.
		return name == null ? 0 : name.hashCode();
	}

	public DiskBean getDiskBeanById(String id) {
		// A blank id (null, empty or whitespace) is logged as a warning and gives null. Otherwise
		// the method returns the first disk whose id is exactly equal, or null when there are no
		// disks or no match.
		if(StringUtils.isBlank(id)){
			logger.warn("getDiskBeanById()-> id input is blank. id = <" + id +">");
			return null;
		}
		
		if (diskBeanList == null) {
			return null;
		}
		for (DiskBean db : diskBeanList) {			
			if (StringUtils.equals(db.getId(), id)) {
				return db;
			}			
		}
		
		return null;
	}

}
