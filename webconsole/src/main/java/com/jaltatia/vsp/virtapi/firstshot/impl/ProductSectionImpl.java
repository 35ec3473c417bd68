/*
 * Wraps an OVF ProductSectionType bean and exposes its product, vendor, version, info and
 * properties. The constructor ensures the Info element holds non-empty text. getProperties builds
 * new ProductProperty objects through DefaultVirtapiTypesFactory and copies each bean property
 * into them, so they are snapshots, not views. addProperty goes the other way, appending a new
 * bean property and copying the fields in. The avpropref reference travels both ways as an
 * attribute in a Jaltatia extension namespace.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.section.ProductSection;
import com.jaltatia.vsp.virtapi.firstshot.types.DefaultVirtapiTypesFactory;
import com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty;

import java.util.Map;

import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.dmtf.schemas.ovf.envelope.x1.MsgType;
import org.dmtf.schemas.ovf.envelope.x1.ProductSectionType;
import org.dmtf.schemas.ovf.envelope.x1.PropertyConfigurationValueType;

public class ProductSectionImpl implements ProductSection, Binding {

    private ProductSectionType productSectionType;

    public ProductSectionImpl(ProductSectionType productSectionType) {
        this.productSectionType = productSectionType;
        
        // Info counts as missing when the element is absent or its text is null or empty; any of
        // these gets the default "Product Information Section", while non-empty text is kept.
        if (productSectionType.getInfo() == null || ( productSectionType.getInfo().getStringValue() == null || productSectionType.getInfo().getStringValue().length() == 0)) {
	        MsgType msgType = MsgType.Factory.newInstance();
	        msgType.setStringValue("Product Information Section");
        	this.productSectionType.setInfo(msgType);
        }
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.section.ProductSection#getProduct()
     */
    public String getProduct() {
    	String result = null;
    	// Null when the section has no product element.
    	MsgType msgType = productSectionType.getProduct();
    	if (msgType != null) {
    		result = msgType.getStringValue();
    	}
    	return result;
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.section.ProductSection#setProduct(java.lang.String)
     */
    public void setProduct(String product) {
    	// Reusing the existing element keeps one product element however many times this is
    	// called; the vendor setter does the same.
    	MsgType msgType = productSectionType.getProduct() != null ? productSectionType.getProduct() : productSectionType.addNewProduct();
    	msgType.setStringValue(product);
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.section.ProductSection#getVendor()
     */
    public String getVendor() {
    	String result = null;
    	MsgType msgType = productSectionType.getVendor();
    	if (msgType != null) {
    		result = msgType.getStringValue();
    	}
    	return result;
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.section.ProductSection#setVendor(java.lang.String)
     */
    public void setVendor(String vendor) {
    	MsgType msgType = productSectionType.getVendor() != null ? productSectionType.getVendor() : productSectionType.addNewVendor();
    	msgType.setStringValue(vendor);
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.section.ProductSection#getVersion()
     */
    public String getVersion() {
        // Version is a plain string field on the bean, with no nested element to create.
        return productSectionType.getVersion();
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.section.ProductSection#setVersion(java.lang.String)
     */
    public void setVersion(String version) {
        productSectionType.setVersion(version);
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.section.ProductSection#getProperties()
     */
    public ProductProperty[] getProperties() {
        ProductProperty[] prodProps = null;
        ProductSectionType.Property[] properties = productSectionType.getPropertyArray();
        if (properties != null) {
            int plen = properties.length;
            // The array's runtime type is ProductPropertyImpl[], so storing a factory result of
            // any other ProductProperty class would throw ArrayStoreException.
            prodProps = new ProductPropertyImpl[plen];
            for(int i = 0; i < plen; i++) {
                prodProps[i] = DefaultVirtapiTypesFactory.getInstance().createProductProperty();
                
                
                XmlObject ref = null;
                // add the avpropref
                if (( ref = properties[i].selectAttribute("http://www.jaltatia.com/ovf/envelope/extns", "avpropref")) != null) {
                    prodProps[i].setAvpropref(((SimpleValue) ref).getStringValue());
                }
                
                // add the key
                prodProps[i].setKey(properties[i].getKey());
                
                // add the default value
                prodProps[i].setDefaultValue(properties[i].getDefValue());
                
                // add the type
                prodProps[i].setType(properties[i].getType());
                
                // add qualifiers
                prodProps[i].setQualifiers(properties[i].getQualifiers());
                
                // add description value
                if (properties[i].getDescription() != null) {
                	// Description, value and the user-configurable flag are copied only when
                	// present or true, so the new property's setters are not called for missing
                	// data.
                	prodProps[i].setDescription(properties[i].getDescription().getStringValue());
                }
                // add value
                if (properties[i].getValue() != null) {
                	prodProps[i].setValue(properties[i].getValue().getValue());
                }
                // add user configurable
                if (properties[i].getUserConfigurable()) {
                	prodProps[i].setUserConfigurable();
                }
            }
        }
        // A section with no properties yields an empty result array.
        return prodProps;
    }

    
    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.section.ProductSection#addProperty(com.jaltatia.vsp.virtapi.firstshot.types.ProductProperty)
     */
    public void addProperty(ProductProperty property) {
        ProductSectionType.Property prop = productSectionType.addNewProperty();
        
        // add the avpropref
        if ((property.getAvpropref() != null) && !property.getAvpropref().isEmpty()) {
            // The cursor places the attribute on the new property element and is disposed right
            // after to release it.
            XmlCursor cursor = prop.newCursor();
            cursor.toEndToken();
            cursor.toLastAttribute();
            cursor.insertAttributeWithValue("avpropref", "http://www.jaltatia.com/ovf/envelope/extns", property.getAvpropref());
            cursor.dispose();
        }
        
        // add the key
        prop.setKey(property.getKey());
        
        // add the default value
        prop.setDefValue(property.getDefaultValue());
        
        // add the type
        prop.setType(property.getType());
        
        // add qualifiers
        prop.setQualifiers(property.getQualifiers());
        
        // add user configurable
        prop.setUserConfigurable(property.isUserConfigurable());
        
        // add value
        PropertyConfigurationValueType val = PropertyConfigurationValueType.Factory.newInstance();
        // Unlike description, a value element is always added, even when the property's value is
        // null.
        val.setValue(property.getValue());
        prop.setValue(val);
        
        // add description value
        if (property.getDescription() != null) {
        	MsgType msgType = prop.addNewDescription();
        	msgType.setStringValue(property.getDescription());
        }
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.section.ProductSection#isRequired()
     */
    public boolean isRequired() {
        // Always false; the section is reported as optional.
        return false;
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.section.ProductSection#getInfo()
     */
    public String getInfo() {
    	// The constructor ensures an Info element exists, and setInfo replaces it rather than
    	// removing it.
    	return productSectionType.getInfo().getStringValue();
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.section.ProductSection#getOtherAttributes()
     */
    public Map<String, String> getOtherAttributes() {
    	// Returns null, not an empty map, so callers must check before use.
    	return null;
    }

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.virtapi.firstshot.binding.Binding#getUnderlyingJavaBinding()
     */
    @Override
    public Object getUnderlyingJavaBinding() {
        // Returns the live bean, so edits through this object show in it directly.
        return productSectionType;
    }

	/**
	 * Replaces Info with the given text as is; unlike the constructor, an empty string is not
	 * replaced by the default.
	 */
	public void setInfo(String info) {
        MsgType msgType = MsgType.Factory.newInstance();
        msgType.setStringValue(info);
		productSectionType.setInfo(msgType);
	}
}
