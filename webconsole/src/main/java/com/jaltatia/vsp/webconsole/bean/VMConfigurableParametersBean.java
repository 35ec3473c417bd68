/*
 * Groups the parameters that belong to one VM under that VM's name. Two groups are compared by
 * name and by each parameter's key and value, in list order.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.util.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VMConfigurableParametersBean implements Cloneable, Serializable{
	private static final long serialVersionUID = 1L;
	private String vmName;
	private List<PropertyBean> parameters;
	
	public VMConfigurableParametersBean(){
		// Starts with an empty list so equals can take its size, while vmName stays null.
		parameters = new ArrayList<PropertyBean>();
	}
	
	public VMConfigurableParametersBean(String vmName, List<PropertyBean> parameters){
		setVmName(vmName);
		setParameters(parameters);
	}
	
	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	public List<PropertyBean> getParameters() {
		return parameters;
	}
	public void setParameters(List<PropertyBean> parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Only getKey and getValue of each pair are compared, through StrUtil.theSame, and pairs are
	 * matched by position, so the same pairs in a different order are unequal.
	 */
	public boolean equals(VMConfigurableParametersBean another){
		if (!StrUtil.theSame(this.getVmName(), another.getVmName())){
			return false;
		}
		if (this.getParameters().size() != another.getParameters().size()){
			return false;
		} else {
			for (int i = 0; i < this.getParameters().size(); i++){
				PropertyBean p1 = this.getParameters().get(i);
				PropertyBean p2 = another.getParameters().get(i);
				if (!StrUtil.theSame(p1.getKey(), p2.getKey()) || !StrUtil.theSame(p1.getValue(), p2.getValue())){
					return false;
				}
			}
		}
		return true;
	}
}
