/*
 * Declares paired getters and setters for four string values: location anchor, page ID, type and
 * text.
 */
package com.jaltatia.vsp.virtapi.firstshot.types;

public interface GUIExtension {
    public String getLocationAnchor();
    public String getPageID();
    public String getType();
    public String getText();

    public void setPageID(String value);
    public void setText(String value);
    public void setType(String value);
    public void setLocationAnchor(String value);
}
