/*
 * Replaces plain beans inside a configuration with UI decorator copies, so the casts in
 * NetworkConfigurationValidator succeed. It must run before validation. Each list conversion
 * builds a new ArrayList in the original order and does not change the list passed in; the parent
 * bean is then pointed at the new list. For a network configuration, dom0, cdom, their NIC lists,
 * the global template parameters and each VM's parameters are all replaced. For an alarm
 * configuration, only the template parameters are.
 */
package com.jaltatia.vsp.webconsole.util.uihelper;

import com.jaltatia.vsp.webconsole.bean.AlarmConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.HostNetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.NICConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.NetworkConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.VMConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.template.PropertyBean;

import java.util.ArrayList;
import java.util.List;

public class UIDecoratorBeanConvertor {

	public static void convert(NetworkConfigurationBean config) {
		config.setDom0(convert(config.getDom0()));
		config.setCdom(convert(config.getCdom()));
		config.getTemplateConfigurableParameters().setGlobalParameters(
				convertPropertyBeanList(config.getTemplateConfigurableParameters().
						getGlobalParameters()));
		
		for (VMConfigurableParametersBean vm : config.getTemplateConfigurableParameters().
																getVmParameters()) {
			vm.setParameters(convertPropertyBeanList(vm.getParameters()));
		}
	}

	/**
	 * The host is wrapped first and then given decorated NIC copies, so NIC validation results
	 * have somewhere to be stored.
	 */
	public static HostNetworkConfigurationBean convert(HostNetworkConfigurationBean host) {
		HostNetworkConfigurationBean newHost = new HostNetworkConfigurationBeanUIDecorator(host);
		newHost.setNICS(convertNICList(host.getNICS()));
		return newHost;
	}
	
	public static void convert(AlarmConfigurationBean config) {
		config.getTemplateConfigurableParameters().setGlobalParameters(
				convertPropertyBeanList(config.getTemplateConfigurableParameters().
						getGlobalParameters()));
		
		for (VMConfigurableParametersBean vm : config.getTemplateConfigurableParameters().
																getVmParameters()) {
			vm.setParameters(convertPropertyBeanList(vm.getParameters()));
		}
	}
	
	/**
	 * A null list fails here, because the loop reads it directly.
	 */
	public static List<NICConfigurationBean> convertNICList(List<NICConfigurationBean> nics) {
		List<NICConfigurationBean> newNICS = new ArrayList<NICConfigurationBean>();
		for (NICConfigurationBean item : nics) {
			newNICS.add(new NICConfigurationBeanUIDecorator(item));
		}
		
		return newNICS;
	}
	
	/**
	 * Each new decorator starts with a null validation result.
	 */
	public static List<PropertyBean> convertPropertyBeanList(List<PropertyBean> beans) {
		List<PropertyBean> newBeans = new ArrayList<PropertyBean>();
		for (PropertyBean bean : beans) {
			newBeans.add(new PropertyBeanUIDecorator(bean));
		}
		return newBeans;
	}

}
