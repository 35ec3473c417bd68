/*
 * Groups the network settings of two hosts, dom0 and cdom, with the template parameters, and every
 * field starts as a fresh empty bean. equals compares dom0, then cdom, then the template
 * parameters through the nested beans' own equals, and stops at the first mismatch.
 */
package com.jaltatia.vsp.webconsole.bean;

import java.io.Serializable;

public class NetworkConfigurationBean implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;
	private HostNetworkConfigurationBean dom0 = new HostNetworkConfigurationBean();
	private HostNetworkConfigurationBean cdom = new HostNetworkConfigurationBean();
	private TemplateConfigurableParametersBean templateConfigurableParameters = new TemplateConfigurableParametersBean();

	public HostNetworkConfigurationBean getDom0() {
		return dom0;
	}

	public void setDom0(HostNetworkConfigurationBean dom0) {
		this.dom0 = dom0;
	}

	public HostNetworkConfigurationBean getCdom() {
		return cdom;
	}

	public void setCdom(HostNetworkConfigurationBean cdom) {
		this.cdom = cdom;
	}

	public TemplateConfigurableParametersBean getTemplateConfigurableParameters() {
		return templateConfigurableParameters;
	}

	public void setTemplateConfigurableParameters(
			TemplateConfigurableParametersBean templateConfigurableParameters) {
		// A null argument is replaced by an empty bean, which keeps the template parameters
		// non-null for equals.
		if (templateConfigurableParameters == null)
			templateConfigurableParameters = new TemplateConfigurableParametersBean();
		this.templateConfigurableParameters = templateConfigurableParameters;
	}

	
	/**
	 * Overloads rather than overrides Object.equals, so it runs only when the argument's static
	 * type is NetworkConfigurationBean; another must be non-null.
	 */
	public boolean equals(NetworkConfigurationBean another) {
		if (!this.dom0.equals(another.dom0)) {
			return false;
		}
		if (!this.cdom.equals(another.cdom)) {
			return false;
		}
		if (!this.getTemplateConfigurableParameters().equals(another.getTemplateConfigurableParameters())) {
			return false;
		}
		return true;
	}

}
