package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * Interface to represent the AvVirtualDiskDesc element in the AvSections
 *
 */
public interface AvVirtualDiskDesc {  
    /**
     * getter for the PreserveOnUpgrade attribute
     * 
     * @return: boolean, indication for disk being preserved on upgrade
     */
    public boolean getPreserveOnUpgrade();
   
    /**
     * getter for the disk ref attribute
     * 
     * @return String,attribute url for diskid
     */
    public String getDiskId(); 
    
    /**
     * Setter for the PreserveOnUpgrade attribute
     * 
     * @param value:boolean state indicating if the disk is preserved on Upgrade
     */
    public void setPreserveOnUpgrade(boolean value);
    
    /**
     * setter method for the diskid attribute
     * 
     * @param value:String diskid of the disk being preserved during Upgrade
     */
    public void setDiskId(String value);
 
}
