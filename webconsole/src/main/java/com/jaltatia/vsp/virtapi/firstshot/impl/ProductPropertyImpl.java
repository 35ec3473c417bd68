/*
 * Adapts an OVF ProductSection Property XML bean to the ProductProperty interface. It reads and
 * writes the key, type, qualifiers, default value, value, description and user-configurable flag
 * directly on the wrapped bean, so changes show in any document that holds it. Value and
 * description are nested XML elements: setters build a new element each time and getters return
 * null when it is absent. The avpropref reference is held only in a Java field; ProductSectionImpl
 * copies it to and from an XML attribute when properties are added or read.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty;

import org.dmtf.schemas.ovf.envelope.x1.MsgType;
import org.dmtf.schemas.ovf.envelope.x1.ProductSectionType;
import org.dmtf.schemas.ovf.envelope.x1.PropertyConfigurationValueType;

public class ProductPropertyImpl implements ProductProperty, Binding {

    /**
     * The wrapped bean; every accessor except the avpropref pair goes straight to it.
     */
    ProductSectionType.Property property;

    public ProductPropertyImpl(ProductSectionType.Property property) {
        this.property = property;
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#getKey()
     */
    @Override
    public String getKey() {
        return this.property.getKey();
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#setKey(java.lang.String)
     */
    @Override
    public void setKey(String pkey) {
        this.property.setKey(pkey);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#getValue()
     */
    @Override
    public String getValue() {
    	// Null when the bean has no value element, instead of failing on the nested lookup.
    	String resultValue = null;
    	if (property.getValue() != null) {
    		resultValue = property.getValue().getValue();
    	}
    	
        return resultValue;
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#setValue(java.lang.String)
     */
    @Override
    public void setValue(String pvalue) {
        // A fresh value element replaces any earlier one on each call.
        PropertyConfigurationValueType pcvt = PropertyConfigurationValueType.Factory.newInstance();
        pcvt.setValue(pvalue);
        this.property.setValue(pcvt);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#isUserConfigurable()
     */
    @Override
    public boolean isUserConfigurable() {
        return this.property.getUserConfigurable();
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#setUserConfigurable()
     */
    @Override
    public void setUserConfigurable() {
        // Sets the flag to true only; this class offers no way to clear it.
        this.property.setUserConfigurable(true);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#getType()
     */
    @Override
    public String getType() {
        return this.property.getType();
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#setType(java.lang.String)
     */
    @Override
    public void setType(String ptype) {
        this.property.setType(ptype);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#getQualifiers()
     */
    @Override
    public String getQualifiers() {
        return this.property.getQualifiers();
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#setQualifiers(java.lang.String)
     */
    @Override
    public void setQualifiers(String pqualifiers) {
        this.property.setQualifiers(pqualifiers);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#getDefaultValue()
     */
    @Override
    public String getDefaultValue() {
        // The default is kept in the bean's defValue field.
        return this.property.getDefValue();
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#setDefaultValue(java.lang.String)
     */
    @Override
    public void setDefaultValue(String pdefault) {
        this.property.setDefValue(pdefault);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#getDescription()
     */
    @Override
    public String getDescription() {
    	String resultValue = null;
    	if (property.getDescription() != null) {
    		resultValue = property.getDescription().getStringValue();
    	}
    	
        return resultValue;
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty#setDescription(java.lang.String)
     */
    @Override
    public void setDescription(String pdescription) {
        // Description is written as a new MsgType replacing any earlier one; getDescription reads
        // its string value back.
        MsgType msgType = MsgType.Factory.newInstance();
        msgType.setStringValue(pdescription);
    	this.property.setDescription(msgType);
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.binding.Binding#getUnderlyingJavaBinding()
     */
    @Override
    public Object getUnderlyingJavaBinding() {
        // Returns the wrapped bean itself, so edits through it and through this object affect the
        // same data.
        return property;
    }
    
    
    @Override
    public void setAvpropref(String ref) {
        this.avpropref = ref;
    }
    /**
     * Not part of the bean; stays null unless set, and ProductSectionImpl.addProperty skips null
     * or empty values when writing the attribute.
     */
    private String avpropref = null;
    
    @Override
    public String getAvpropref() {
        return this.avpropref;
    }
}
