/*
 * Holds one parameter's settings as strings for a JSF page: key, type, qualifier, value,
 * user-configurable flag, description and avpropref. Setting the qualifier also rebuilds valueMap
 * through QualifierParser, which receives this bean, and the page reads that list as select items.
 * isReadOnly, isMandatory and equals are derived from the stored strings.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.util.StrUtil;
import com.jaltatia.vsp.webconsole.util.ovf.QualifierParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

public class PropertyBean extends UserConfigurableObject implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String key;
	
	// type of the parameter
	public String type;
	
	// qualifier that indicates if value is mandatory or not
	public String qualifier;
	
	// value of the parameter
	public String value;
	
	// if this binding is user configurable or not
	public String userConfigurable;
	
	// description given for this parameter.
	public String description;
	
	/**
	 * Not set by the full constructor and not printed by toString, but it is compared in equals.
	 */
	public String avpropref;
		
	// possible set of values
	public List <String> valueMap;
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;	
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
		QualifierParser parser = new QualifierParser();
		// valueMap is replaced on every qualifier change, so anything assigned to the public field
		// directly is lost at the next setQualifier call.
		valueMap = parser.getValueMap(this);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserConfigurable() {
		return userConfigurable;
	}

	public void setUserConfigurable(String userConfigurable) {
		this.userConfigurable = userConfigurable;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAvpropref() {
		return avpropref;
	}

	public void setAvpropref(String avpropref) {
		this.avpropref = avpropref;
	}

	public List<String> getValueMap() {
		return valueMap;
	}

	/**
	 * Builds a new list on each call, using the same string as label, value and description. A
	 * null valueMap gives an empty list rather than null.
	 */
	public List<SelectItem> getValueMapList() {
		ArrayList<SelectItem> response = new ArrayList<SelectItem>();
		if (valueMap != null) {
			for (String val : valueMap) {
				SelectItem item = new SelectItem();
				item.setDescription(val);
				item.setDisabled(false);
				item.setLabel(val);
				item.setValue(val);
				response.add(item);
			}
		}
		return response;
	}
	
	public boolean isValueMap() {
		boolean response = false;
		// Both a null list and an empty list count as having no value map.
		if (valueMap != null && valueMap.size() > 0) {
			response = true;
		}
		return response;
	}
	
	/*
	 * For UI purposes only mark the field as read only
	 */
	public boolean isReadOnly() {
		// Read-only when the flag is null or "false" in any letter case. Any other string, such as
		// "yes" or "", leaves the field editable.
		if ((getUserConfigurable() == null) || ("false".equalsIgnoreCase(getUserConfigurable()))) {		
			return true;		
		} else { 
		    return false;			
		}
	}
	
	/**
	 *  Explicit no-arg constructor.
	 */
	public PropertyBean () {
	}
	/**
	 *  Full constructor
	 */
	public PropertyBean (String key, String type, String qualifier,
			String value, String userConfigurable, String description
		) {

		// Key and type are set before setQualifier, so the parser already sees them on this bean.
		// Value, flag and description are still unset when it runs.
		setKey(key); 
		
		setType(type); 

		setQualifier(qualifier);
		
		setValue(value);
		
		setUserConfigurable(userConfigurable);
		
		setDescription(description); 

	}
	
	public boolean isMandatory() {
		// A new parser is created on each call and given this bean, so the result follows the
		// current field values.
		QualifierParser parser = new QualifierParser();

		return parser.isMandatory(this);
	}

	public String toString() {
		return "PropertyBean Key=" + getKey() + " Qualifier=" + getQualifier() + " Type=" + getType() + " -UserConfigurable" + getUserConfigurable() +
		" -Value=" + getValue() + " -Description=" + getDescription() + "\n"; 
	}
	
	/**
	 * Compares seven fields, including avpropref, through StrUtil.theSame and stops at the first
	 * mismatch. another must not be null because its getters are called directly.
	 */
	public boolean equals(PropertyBean another) {
		
		if (!StrUtil.theSame (getKey(), another.getKey())) {
			return false;
		}
		if (!StrUtil.theSame (getType(), another.getType())) {
			return false;
		}
		if (!StrUtil.theSame (getQualifier(), another.getQualifier())) {
			return false;
		}
		if (!StrUtil.theSame (getValue(), another.getValue())) {
			return false;
		}
		if (!StrUtil.theSame (getUserConfigurable(), another.getUserConfigurable())) {
			return false;
		}
		if (!StrUtil.theSame (getDescription(), another.getDescription())) {
			return false;
		}
		if (!StrUtil.theSame (getAvpropref(), another.getAvpropref())) {
			return false;
		}
		
		return true;

	}
	
	public boolean equals (Object object) {
		boolean equal = false;
		
		// A null argument fails instanceof, so it yields false.
		if (object instanceof PropertyBean) {
			PropertyBean another = (PropertyBean)object; 
			// The static type of another is PropertyBean, so this call selects the typed overload
			// instead of recursing into this method.
			equal = this.equals (another);
		}
		
		return equal;
		
	}
	
}
