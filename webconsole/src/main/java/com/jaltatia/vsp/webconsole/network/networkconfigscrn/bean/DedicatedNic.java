/*
 * Describes one physical NIC as it is handed to a VM: which VM, which interface index inside it,
 * whether it is required, its speed and allocation unit, and the physical interface, PCI id and
 * default location inherited from NicBean. Equality compares all of these values together. Two
 * comparators order lists: one for display, by VM name and then by interface name, and one for
 * processing that puts required NICs ahead of optional ones before falling back to the display
 * order.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean;

import com.jaltatia.vsp.webconsole.template.NicBean;
import com.jaltatia.vsp.webconsole.template.installer.Comparison;
import com.jaltatia.vsp.webconsole.util.MessagesUtil;

import java.io.Serializable;
import java.util.Comparator;

/**
 * DedicatedNic holds the properties of a NIC dedicated to a VM, such as the name of the VM that is
 * assigned to the NIC and the interface index within that VM.
 */

public class DedicatedNic extends NicBean implements Serializable {

    private static final long serialVersionUID = 1L;

    String vmName = "";// Holds the VMName assigned to the particular NIC

    boolean required;
    
    /**
     * Speed number shown in both speed messages; it defaults to 0 and no constructor sets it.
     */
    int requiredSpeed;   
    String allocUnit; 
    
    boolean configurable; 
    
    private String avpropref;
    private String avifindex;

    public DedicatedNic() {
    }

    /**
     * Sets the VM, index and required flag directly and the three NIC values through NicBean
     * setters; requiredSpeed, allocUnit, configurable and avpropref keep their defaults (0, null,
     * false, null).
     */
    public DedicatedNic(String vmName, String avifindex, boolean required, String physicalInterface, String pciId, String defaultLocation) {
        this.vmName = vmName;
        this.avifindex = avifindex;
        this.required = required;
        this.setPhysicalInterface(physicalInterface);
        this.setPciId(pciId);
        this.setNicDefaultLocation(defaultLocation);
    }

    /**
     * Built by concatenation, so it never returns null: an index of "1" gives "eth1", and a null
     * index gives "ethnull".
     */
    public String getVmNetworkInterface() {
        return "eth" + avifindex;
    }

    
    /**
     * To determine whether the Nic is configurable or not.
     */
    public boolean isConfigurable() {
        return configurable;
    }

    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
    
    public int getRequiredSpeed() { 
        return this.requiredSpeed; 
    } 

    /**
     * Passes the speed both inside the literal text and as the only message argument; a speed of
     * 100 gives "100 MegaBits (required)" as that literal.
     */
    public String getRequiredSpeedMsg(){
        String requiredSpeedStr = Integer.toString(this.requiredSpeed);
        return MessagesUtil.getMessage("head_network_dnic_required_speed", requiredSpeedStr + " MegaBits (required)", new String[] {requiredSpeedStr});
    }
    
    /**
     * Same as the required message but with its own key and "(optional)" in the literal text.
     */
    public String getOptionalSpeedMsg(){
        String requiredSpeedStr = Integer.toString(this.requiredSpeed);
        return MessagesUtil.getMessage("head_network_dnic_optional_speed", requiredSpeedStr + " MegaBits (optional)", new String[] {requiredSpeedStr});
    }

    public void setRequiredSpeed(int requiredSpeed) { 
        this.requiredSpeed = requiredSpeed; 
    } 

    public String getAllocUnit() { 
        return this.allocUnit; 
    } 

    public void setAllocUnit(String allocUnit) { 
        this.allocUnit = allocUnit; 
    } 

    /**
     * Returns the Name of the VM
     */
    public String getVmName() {
        return this.vmName;
    }

    /**
     * Sets the vmName to the specified value*
     */
    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    /**
     * @return the avpropref
     */
    public String getAvpropref() {
        return avpropref;
    }

    /**
     * @param avpropref the avpropref to set
     */
    public void setAvpropref(String avpropref) {
        this.avpropref = avpropref;
    }

    /**
     * @return the avifindex
     */
    public String getAvifindex() {
        return avifindex;
    }

    /**
     * @param avifindex the avifindex to set
     */
    public void setAvifindex(String avifindex) {
        this.avifindex = avifindex;
    }
    
    /**
     * True only when the inherited physical interface is non-null and non-empty; a NIC built with
     * "" as its interface counts as unassigned.
     */
    public boolean isAssigned() {
        String physicalInterface = this.getPhysicalInterface();
        return physicalInterface != null && physicalInterface.length() > 0;
    }
    

    /**
     * Compares ten values, three of them read through NicBean getters, with the primitives boxed
     * so every pair goes through Comparison.equals; a null argument gives false.
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object != null) {
            DedicatedNic anotherNic = (DedicatedNic)object;
            if ( Comparison.equals(this.getPhysicalInterface(), anotherNic.getPhysicalInterface()) &&  
                 Comparison.equals(this.getNicDefaultLocation(), anotherNic.getNicDefaultLocation()) &&
                 Comparison.equals(this.getPciId(), anotherNic.getPciId()) &&
                 Comparison.equals(this.vmName, anotherNic.vmName) && 
                 Comparison.equals(Boolean.valueOf(this.required), Boolean.valueOf(anotherNic.required)) && 
                 Comparison.equals(Integer.valueOf(this.requiredSpeed), Integer.valueOf(anotherNic.requiredSpeed)) && 
                 Comparison.equals(this.allocUnit, anotherNic.allocUnit) && 
                 Comparison.equals(Boolean.valueOf(this.configurable), Boolean.valueOf(anotherNic.configurable)) && 
                 Comparison.equals(this.avpropref, anotherNic.avpropref) &&
                 Comparison.equals(this.avifindex, anotherNic.avifindex )){
                         equal = true;
            }
        }
        return equal;
    }

    /**
     * Each call returns a new comparator; neither comparator holds state.
     */
    public static Comparator<DedicatedNic> getSortComparatorForUI() {
        return new DedicatedNicComparatorForUI();
    }

    public static Comparator<DedicatedNic> getSortComparatorForProcessing() {
        return new DedicatedNicComparatorForProcess();
    }

    private static class DedicatedNicComparatorForUI implements Comparator<DedicatedNic> {
        @Override
        public int compare(DedicatedNic o1, DedicatedNic o2) {

            // If either NIC lacks a VM name or an interface name, the pair compares as 0.
            if ((o1.getVmName() == null || o1.getVmNetworkInterface() == null) || 
                    (o2.getVmName() == null || o2.getVmNetworkInterface() == null)) {
                return 0;
            }

            // Names compare as strings, so within one VM "eth10" sorts before "eth2".
            if (!o1.getVmName().equals(o2.getVmName())) {
                // sort by the name of VM
                return o1.getVmName().compareTo(o2.getVmName());
            } else {
                // in the same VM, sort by the name of NIC
                return o1.getVmNetworkInterface().compareTo(o2.getVmNetworkInterface());
            }
        }
    }

    private static class DedicatedNicComparatorForProcess implements Comparator<DedicatedNic> {
        @Override
        public int compare(DedicatedNic o1, DedicatedNic o2) {
            // Required NICs come first regardless of VM name: a required NIC of VM "b" sorts
            // before an optional one of VM "a".
            if (o1.isRequired() && !o2.isRequired()) {
                return -1;
            }

            if (!o1.isRequired() && o2.isRequired()) {
                return 1;
            }

            // Only pairs with the same required flag reach the display order.
            return new DedicatedNicComparatorForUI().compare(o1, o2);
        }
    }

}
