package com.jaltatia.vsp.virtapi.firstshot.types;

import java.util.ArrayList;

/**
 * Upgrade Interface
 * All Information in the Upgrade Section is available through this Interface
 * 
 */
public interface Upgrade {

    /**
     * Helper method to add a new previous version to the list of PreviousVersion elements.
     * 
     * @param productname, the product name for the version
     * @param productversion, the product version string
     */
    public void addNewPreviousVersion(String productname, String productversion);

    /**
     * Set the info attribute of the Upgrade Section(only one)
     * 
     * @param value, the string value to be used to set the info element
     */
    public void setInfo(String value);

    /**
     * get the content of the info attribute of the Upgrade Section
     * 
     * @return String, the text string of the info element
     */
    public String getInfo();

    /**
     * Get the list of PreviousVersion objects from the Upgrade section. Can be empty if no PreviousVersion element exists
     * 
     * @return ArrayList<PreviousVersion>, empty if no PreviousVersion element was present
     */
    public ArrayList<PreviousVersion> getPreviousVersions();

}
