package com.jaltatia.vsp.virtapi.firstshot.types;

import com.jaltatia.vsp.virtapi.firstshot.section.ProductSection;
import com.jaltatia.vsp.virtapi.firstshot.section.Section;
import com.jaltatia.vsp.virtapi.firstshot.section.StartupSection;

import java.util.List;

/**
 * An entity grouping several VirtualSystems, with its own startup and product sections.
 * addStartupSection merges into the last existing startup section instead of adding another one.
 * toXml returns nothing; it rebuilds the collection's own XML form from its values.
 */
public interface VirtualSystemCollection extends Entity {

    /**
     * Returns the VirtualSystem belonging to this entity.
     * 
     * @return the List of VirtualSystem objects
     */
    public List<VirtualSystem> getVirtualSystems();

    /**
     * Sets the VirtualSystem elements belonging to this entity.
     * 
     * @param vslist, the VirtualSystem object list.
     */
    public void setVirtualSystems(List<VirtualSystem> vslist);

    /**
     * Add a given section to the virtualsystem, if there are some startupsection inside already, 
     * this method will just add the section to the last startupsection.
     *  
     * @param value, the Startupsection to be added.
     * 
     */
    public void addStartupSection(StartupSection value);

    /**
     * Add one productsection to the virtualsystem, after the last productsection(if any) ,before the hardwareSection
     * 
     * @param value, the productSection to be added
     */
    public void addProductSection(ProductSection value);

    /**
     * Get the product section from the virtual system
     * 
     * @return the product section
     */
    public ProductSection getProductSection();

    /**
     * Get the sections of the virtual system collection
     * 
     * @return the sections
     */
    public Section[] getSectionArray();

    /**
     * Dump the contents of the VSC to an xml object based on its own collection of values.
     * 
     */
    public void toXml();
}
