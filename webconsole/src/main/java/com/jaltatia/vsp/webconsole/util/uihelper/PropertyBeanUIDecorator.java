/*
 * A PropertyBean subclass that copies a bean's description, key, qualifier, type,
 * user-configurable flag and value, and adds a validation-result message. validatePropertyBean
 * sets that message to a localized error or to null.
 */
package com.jaltatia.vsp.webconsole.util.uihelper;

import com.jaltatia.vsp.webconsole.template.PropertyBean;

public class PropertyBeanUIDecorator extends PropertyBean {
    private static final long serialVersionUID = 1L;

	/**
	 * Null means the last check passed or none has run yet.
	 */
	private String validationResult = null;

	public PropertyBeanUIDecorator() {
		super();
		
		setValidationResult(null);
	}
	
	public PropertyBeanUIDecorator(PropertyBean propertyBean) {
		this();
		
		setDescription(propertyBean.getDescription());
		setKey(propertyBean.getKey());
		setQualifier(propertyBean.getQualifier());
		setType(propertyBean.getType());
		setUserConfigurable(propertyBean.getUserConfigurable());
		setValue(propertyBean.getValue());
		
		setValidationResult(null);
	}
	
	public String getValidationResult() {
		return validationResult;
	}

	public void setValidationResult(String validationResult) {
		this.validationResult = validationResult;
	}
}
