/*
 * Adapts a GUIExtensionType binding to the GUIExtension interface: every getter reads the wrapped
 * binding and every setter writes into it, so the object holds no state of its own beyond that one
 * reference. getUnderlyingJavaBinding hands back the same binding, so other code can place it into
 * a larger document.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.ovf.envelope.extns.GUIExtensionType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.GUIExtension;

public class GUIExtensionImpl implements GUIExtension, Binding
{
    private GUIExtensionType extensionType;

    public GUIExtensionImpl(GUIExtensionType extensionType)
    {
        this.extensionType = extensionType;
    }

    @Override
    public String getLocationAnchor()
    {
        return extensionType.getLocationAnchor();
    }

    @Override
    public String getText()
    {
        // The text is the element's own string value, not an attribute, so setText replaces the
        // element content.
        return extensionType.getStringValue();
    }

    @Override
    public String getType()
    {
        return extensionType.getType();
    }

    @Override
    public void setLocationAnchor(String locationAnchor)
    {
        extensionType.setLocationAnchor(locationAnchor);

    }

    @Override
    public void setText(String text)
    {
        extensionType.setStringValue(text);

    }

    @Override
    public void setType(String type)
    {
        extensionType.setType(type);
    }

    @Override
    public String getPageID()
    {
        return extensionType.getPageId();
    }

    @Override
    public void setPageID(String pageID)
    {
        extensionType.setPageId(pageID);
    }

    @Override
    public Object getUnderlyingJavaBinding()
    {
        return extensionType;
    }

}
