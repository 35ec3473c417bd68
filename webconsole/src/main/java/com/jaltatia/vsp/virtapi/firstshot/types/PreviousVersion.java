package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * PreviousVersion Interface
 * Handle version information from the PreviousVersion element in the Upgrade section
 *
 */
public interface PreviousVersion {

    /**
     * setter method for the productname attribute
     *  
     */
    public void setProductName(String value);
    
    /**
     * setter method for the productversion attribute
     *  
     */
    public void setProductVersion(String value);
    
    /**
     * getter method for the productname attribute
     * @return string, productname attribute
     */
    public String getProductName();

    /**
     * getter method for the productversion attribute
     * @return string, productversion attribute 
     */
    public String getProductVersion();

}
