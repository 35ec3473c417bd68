package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * This Disk class represents the Disk Section of an OVF. 
 *
 */
public interface Disk {
    /**
     * A unique identifier for the disk element.
     * 
     * @return id of the disk element.
     */
    public String getDiskId();
    
    /**
     * Set a unique identifier for the disk element.
     * Value must not be null.
     * 
     * @param diskId, may not be null.
     */
    public void setDiskId(String diskId);

    /**
     * A reference to the section element, which this disk section belongs to.
     * 
     * @return an id of a File element in Reference section for a disk section.
     */
    public String getFileRef();
    
    /**
     * Set a reference to the file element, which this disk section belongs to.
     * Use relative path.
     * Value must not be null.
     * 
     * @param fileRef, may not be null.
     */
    public void setFileRef(String fileRef);
    
    /**
     * The capacity is the maximum amount of data the disk can store - also called provisioned capacity.
     * 
     * @return capacity of the disk, by default in units of bytes.
     */
    public String getCapacity();

    /**
     * Set the capacity is the maximum amount of data the disk can store - also called provisioned capacity.
     * 
     * @param capacity, the maximum amount of data the disk can store, by default in units of bytes.
     */
    public void setCapacity(String capacity);


    /**
     * This attribute specifies the units of allocation used. For example, "byte * 2^20" = megabytes.
     * 
     * @return the current value of attribute. Default is byte.
     */
    public String getCapacityAllocationUnits();

    /**
     * Set the units of allocation. For example, "byte * 2^20" = megabytes.(2^20 = 1048576)
     * 
     * @param capacityAllocationUnits, the units of allocation.
     */
    public void setCapacityAllocationUnits(String capacityAllocationUnits);

    
    /**
     * Get the format for this disk section, specifies the format of the virtual disk.
     * 
     * @return the current value of the attribute. 
     */
    public String getFormat();

    /**
     * Set the disk format for this disk section, specifies the format of the virtual disk.
     * 
     * @param format, specifies the format of the virtual disk.
     */
    public void setFormat(String format);

    /**
     * Gets the populated size for this disk section.
     * Represents the size of the virtual disk required for deployment. 
     * Drives with compressed content need to populate this attribute.
     * 
     * @return the populatedSize, Long value.
     */
    public Long getPopulatedSize();

    /**
     * When the disk section is defining a delta disk, specifies which disk that delta disk needs to build on.
     * 
     * @return the current parent reference for disk.
     */
    public String getParentRef();

    /**
     * Writes Disk values in to Xml representation
     * 
     * @return String xml representation of disk elements.
     */
    public String writeXmlRepresentation();
}
