package com.jaltatia.vsp.virtapi.firstshot.types;

/**
 * One item of a StartupSection, tying an id to its start order, start and stop delays, and start
 * and stop actions. Order and delays are ints, so an unset value cannot be reported as null
 * through these getters. The actions are plain strings, so a value outside those listed for
 * StartProfileType is not rejected by the type.
 */
public interface StartupItem {

    /**
     * Means to uniquely refer to this item in the section
     * 
     * @param value
     */
    public void setId(String value);

    /**
     * Means to uniquely refer to this item in the section
     * 
     * @return String the text id
     */
    public String getId();

    /**
     * Sets the starting order for VirtualSystem object
     * 
     * @param: order, an int specifying the starting order.
     */
    public void setOrder(int order);

    /**
     * returns the order value of starting this virtual system.
     * 
     * @return: int, the order value.
     */
    public int getOrder();

    /**
     * Sets the start delay value of this virtual system.
     * 
     * @param value: int, the start delay value of this entity.
     */
    public void setStartDelay(int value);

    /**
     * returns the start delay value of this virtual system.
     * 
     * @return: int, the value of startDelay attribute.
     */
    public int getStartDelay();

    /**
     * setter method for the stopDelay att of this startupitem.
     * 
     * @param value: int, stop delay attribute
     */
    public void setStopDelay(int value);

    /**
     * Getter method for the stopDelay att of this startupitem
     * 
     * @return, int, the value of stopDelay attribute.
     */
    public int getStopDelay();

    /**
     * Method for specifying the startAction on an entity. possible values are enumerated on StartProfileType. powerOn-The entity
     * is powered on as part of power operation. none- No action is taken on the entity.
     * 
     * @param value: String, the startAction value.
     */
    public void setStartAction(String value);

    /**
     * returns the startAction on an entity. possible values are enumerated on StartProfileType. powerOn-The entity is powered on
     * as part of power operation. none- No action is taken on the entity.
     * 
     * @return: String, the value of startAction attribute.
     */
    public String getStartAction();

    /**
     * Method for specifying the stopAction on an entity. possible values are enumerated on StartProfileType. powerOff-The entity is
     * powered off as part of power operation. guestShutdown-The guest operating system of the entity is shut down as part of power
     * operation. guestSuspend-The guest operating system of the entity is suspended as part of power operation. none- No action is
     * taken on the entity.
     * 
     * @param value: String, the stopAction value of the virtual system.
     */
    public void setStopAction(String value);

    /**
     * Method for retrieving the stopAction on an entity. possible values are enumerated on StartProfileType. powerOff-The entity is
     * powered off as part of power operation. guestShutdown-The guest operating system of the entity is shut down as part of power
     * operation. guestSuspend-The guest operating system of the entity is suspended as part of power operation. none- No action is
     * taken on the entity.
     * 
     * @return: String, the stopAction attribute value.
     */
    public String getStopAction();
}
