/*
 * A serializable record of four strings (page id, location anchor, type and value) with getters,
 * setters and value equality. The four-argument constructor fills the fields through the setters.
 * equals(Object) forwards to a typed overload that compares the fields pairwise with
 * StrUtil.theSame, and hashCode combines the same four fields so that beans equal by that test
 * hash alike.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.util.StrUtil;

import java.io.Serializable;
import java.util.Locale;

public class GUIExtensionBean implements Serializable {
	
    /**
     * A fixed serialVersionUID keeps serialized beans readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 2588415195502156228L;
    public String pageId;
    public String locationAnchor;
    public String type;
    public String value;

    public GUIExtensionBean() {}

    /**
     * The setters only assign, so calling them in a different order from the parameters has no
     * effect.
     */
    public GUIExtensionBean(String pageId, String locationAnchor, String type, String value) {
        setType(type);
        setValue(value);
        setPageId(pageId);
        setLocationAnchor(locationAnchor);
    }

    /**
     * The trailing newline makes a concatenation of several beans print one per line.
     */
    public String toString() {
        return "GUIExtensionBean" 
            +" pageId="+getPageId()
            +" locationAnchor="+getLocationAnchor()
            +" Type=" + getType()
            +" -Value="+getValue()+"\n";
    }

    /**
     * An overload, not an override: it is chosen when the argument's static type is
     * GUIExtensionBean, and it dereferences the argument, so a null reference of that static type
     * throws NullPointerException here, unlike equals(Object). Fields are checked as pageId, type,
     * locationAnchor, value, stopping at the first mismatch.
     */
    public boolean equals(GUIExtensionBean another){
        if (!StrUtil.theSame(getPageId(), another.getPageId())){
            return false;
        }
        if (!StrUtil.theSame(getType(), another.getType())){
            return false;
        }
        if (!StrUtil.theSame(getLocationAnchor(), another.getLocationAnchor())){
            return false;
        }
        if (!StrUtil.theSame(getValue(), another.getValue())){
            return false;
        }

        return true;
    }

    /**
     * @return String
     */
    public String getPageId() {
        return pageId;
    }

    /**
     * @param pageId
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * @return String
     */
    public String getLocationAnchor() {
        return locationAnchor;
    }

    /**
     * @param locationAnchor
     */
    public void setLocationAnchor(String locationAnchor) {
        this.locationAnchor = locationAnchor;
    }

    /**
     * @return String
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return String
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object object) {
        boolean equal = false;
        // A null or foreign argument gives false; a bean is handed to the typed overload.
        if (object instanceof GUIExtensionBean) {
            GUIExtensionBean another = (GUIExtensionBean)object;
            equal = equals(another);
        }
        return equal;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Lower-cased, since StrUtil.theSame ignores case; null and "" both hash 0.
        int hash = 0;
        // Polynomial hash with multiplier 31 over the fields in declaration order, e.g. "a", null,
        // null, null gives 97*31*31*31 = 2889727.
        for (String s : new String[] {getPageId(), getLocationAnchor(), getType(), getValue()}) {
            hash = 31 * hash + (s == null ? 0 : s.toLowerCase(Locale.ENGLISH).hashCode());
        }
        return hash;
    }
}
