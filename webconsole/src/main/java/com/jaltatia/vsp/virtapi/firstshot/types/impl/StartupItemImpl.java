/*
 * Adapts one item of a startup section binding to the StartupItem interface, reading and writing
 * the item's id, order, start and stop actions and start and stop delays directly on the wrapped
 * item. Order and delays pass through as ints and the actions as strings, with no checks made
 * here.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.StartupItem;

import org.dmtf.schemas.ovf.envelope.x1.StartupSectionType;

/**
 * Implement the startup item.
 */
public class StartupItemImpl implements StartupItem, Binding
{
    private StartupSectionType.Item item;

    /**
     * Wraps the given startup section item.
     * 
     * @param item
     */
    public StartupItemImpl(StartupSectionType.Item item)
    {
        this.item = item;
    }

    @Override
    public String getId()
    {
        return item.getId();
    }

    public int getOrder()
    {
        return item.getOrder();
    }

    @Override
    public void setId(String virtualSystemID)
    {
        // Whatever string is given becomes the item's id unchanged; no check against other items'
        // ids is made, so duplicates are possible.
        item.setId(virtualSystemID);
    }

    @Override
    public void setOrder(int order)
    {
        // Order is stored as given; sorting items by order is not done here.
        item.setOrder(order);
    }

    @Override
    public void setStartAction(String script)
    {
        item.setStartAction(script);
    }

    @Override
    public void setStartDelay(int millisecs)
    {
        item.setStartDelay(millisecs);
    }

    @Override
    public void setStopAction(String script)
    {
        item.setStopAction(script);
    }

    @Override
    public void setStopDelay(int millisecs)
    {
        item.setStopDelay(millisecs);
    }

    @Override
    public Object getUnderlyingJavaBinding()
    {
        return item;
    }

    public String getStartAction()
    {
        return item.getStartAction();
    }
    
    public int getStartDelay()
    {
        return item.getStartDelay();
    }
    
    public String getStopAction()
    {
        return item.getStopAction();
    }

    public int getStopDelay()
    {
        return item.getStopDelay();
    }
}
