package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * Interface from which VirtualSystem and VirtualSystemCollection elements are defined.
 * 
 *
 */
public interface Entity {
    /**
     * Returns an informational message.
     * 
     * @return The info string, may be null.
     */
    public String getInfo();

    /**
     * Set the info string on this entity.
     * 
     * @param info, An informational string, may be null.
     */
    public void setInfo(String info);

    /**
     * The identifier of the virtual system within this entity.
     * 
     * @return The identifier.
     */
    public String getId();
}
