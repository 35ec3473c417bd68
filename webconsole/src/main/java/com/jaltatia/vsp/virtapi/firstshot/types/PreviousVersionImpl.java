/*
 * Wraps a PreviousVersionType behind the PreviousVersion interface. Setters write straight
 * through, getters turn a missing value into an empty string, and getUnderlyingJavaBinding returns
 * the wrapped object itself.
 */
package com.jaltatia.vsp.virtapi.firstshot.types;

import com.jaltatia.ovf.envelope.extns.PreviousVersionType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;

public class PreviousVersionImpl implements PreviousVersion, Binding {

    private PreviousVersionType previousVersionType;

    public PreviousVersionImpl(PreviousVersionType previousVersionType) {
        this.previousVersionType = previousVersionType;
    }

    /**
     * A null name reads back as "", so this getter never returns null; getProductVersion does the
     * same.
     */
    public String getProductName() {
        if (previousVersionType.getProductName()!=null)
            return previousVersionType.getProductName();
        else return "";
    }

    public String getProductVersion() { 
        if (previousVersionType.getProductVersion()!=null)
            return previousVersionType.getProductVersion();
        else return "";
    }

    public void setProductName(String value)  {
        previousVersionType.setProductName(value);
    }

    public void setProductVersion(String value)  {
        previousVersionType.setProductVersion(value);
    }

    public Object getUnderlyingJavaBinding() {
        return previousVersionType;
    }
}
