package com.jaltatia.vsp.virtapi.firstshot.types;

import com.jaltatia.vsp.virtapi.firstshot.helpertypes.DedicatedNIC;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualCPU;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualMemory;
import com.jaltatia.vsp.virtapi.firstshot.helpertypes.VirtualNIC;
import com.jaltatia.vsp.virtapi.firstshot.section.JaltatiaSection;
import com.jaltatia.vsp.virtapi.firstshot.section.ProductSection;

import java.util.ArrayList;

/**
 * A single virtual machine entry. It adds a settable id, OS type, Jaltatia and product sections, and
 * virtual hardware to Entity.
 */
public interface VirtualSystem extends Entity {
    /**
     * Sets an identifier for the virtual system within this entity.
     * 
     * @param id The string representing the id.
     */
    public void setId(String id);

    /**
     * The identifier of the virtual system within this entity.
     * 
     * @return The identifier.
     */

    @Override
    public String getId();

    /**
     * Set the OSType for the VirtualSystem
     * 
     * @param ostype The OS type of this virtual system. 
     */
    public void setOSType(String ostype);

    /**
     * Set the AvaySection on the given virtual system.
     * 
     * @param avSec The avaysection object on that is added to the virtual system.  
     */
    public void setJaltatiaSection(JaltatiaSection avSec);

    /**
     * get the AvaySection attribute on the given virtual system.
     * 
     */
    public JaltatiaSection getJaltatiaSection();

    /**
     * Add one productsection to the virtualsystem, after the last productsection(if any) ,before the hardwareSection
     * 
     * @param ps, the productSection to be added
     */
    public void addProductSection(ProductSection ps);

    /**
     * Get the product section from the virtual system
     * 
     * @return the product section
     */
    public ProductSection getProductSection();

	/**
	 * Memory and CPU are set, while disks and NICs are added, one per call.
	 */
	public void setVHSMemory(VirtualMemory memory);

	public void addVHSDisk(Disk disk);

    /**
     * Add a new virtualNIC
     * 
     * @param device, the device name, e.g. eth0
     * @param virtualNetworkName, the new virtual network name, e.g. default
     * @param macAdress, the mac address, e.g. 00:50:56:83:00:03 
     * @param ipAddress, the ip address.
     * @param isDeployed, whether the virtual network is deployed
     */

    @Deprecated
    public void addVnic(String device, String virtualNetworkName, String macAdress, String ipAddress, boolean isDeployed);
    public ArrayList<String> getBridgeList();

	public void setVHSVirtualCPU(VirtualCPU cpu);

	public void addVHSDedicatedNIC(DedicatedNIC nic);

	public void addVHSVirtualNIC(VirtualNIC nic);

	/**
	 * Adds a CD-ROM device. It takes no argument, so no media is named through this call.
	 */
	public void addVHSCdrom();


}
