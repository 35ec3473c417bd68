/*
 * Holds a template's configurable settings as a list of global key/value parameters, a list of
 * per-VM parameter groups and a separate Properties object. The equals method compares the two
 * lists in order and does not look at the Properties.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.template.PropertyBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This bean is going to persist the configurable parameters for a template
 */
public class TemplateConfigurableParametersBean implements Cloneable, Serializable{
	
	private List<PropertyBean> globalParameters;
	private List<VMConfigurableParametersBean> vmParameters;
	private Properties properties;
	
	/**
	 * Starts both lists empty so that equals can call size() on them, while properties stays null
	 * until setProperties is called.
	 */
	public TemplateConfigurableParametersBean(){
		globalParameters = new ArrayList<PropertyBean>();
		vmParameters = new ArrayList<VMConfigurableParametersBean>();
	}
	
	/**
	 * Keeps the given lists as they are passed, through the setters; a null list here makes equals
	 * throw NullPointerException.
	 */
	public TemplateConfigurableParametersBean(List<PropertyBean> globalParameters, List<VMConfigurableParametersBean> vmParameters){
		setGlobalParameters(globalParameters);
		setVmParameters(vmParameters);
	}
	
	public List<PropertyBean> getGlobalParameters() {
		return globalParameters;
	}
	public void setGlobalParameters(List<PropertyBean> globalParameters) {
		this.globalParameters = globalParameters;
	}
	public List<VMConfigurableParametersBean> getVmParameters() {
		return vmParameters;
	}
	public void setVmParameters(List<VMConfigurableParametersBean> vmParameters) {
		this.vmParameters = vmParameters;
	}
	
	/**
	 * Order matters, so lists holding [a, b] and [b, a] are unequal. Global entries are compared
	 * with PropertyBean.equals and VM groups with the typed equals of
	 * VMConfigurableParametersBean. A null argument throws NullPointerException.
	 */
	public boolean equals(TemplateConfigurableParametersBean another){
		if (this.getGlobalParameters().size() != another.getGlobalParameters().size()){
			return false;
		} else {
			for(int i = 0; i < this.getGlobalParameters().size(); i++){
				if (!this.getGlobalParameters().get(i).equals(another.getGlobalParameters().get(i))){
					return false;
				}
			}
		}
		
		if (this.getVmParameters().size() != another.getVmParameters().size()){
			return false;
		} else {
			for(int i = 0; i < this.getVmParameters().size(); i++){
				VMConfigurableParametersBean n1 = this.getVmParameters().get(i);
				VMConfigurableParametersBean n2 = another.getVmParameters().get(i);
				if (!n1.equals(n2)) {
					return false;
				}
			}
		}
		
		return true;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
