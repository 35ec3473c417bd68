/*
 * Seam component named alarmConfiguration that holds one TemplateConfigurableParametersBean,
 * created with the component so the getter returns an object until a setter replaces it.
 */
package com.jaltatia.vsp.webconsole.bean;

import org.jboss.seam.annotations.Name;

/**
 * Alarm configuration controller
 * 
 */
@Name("alarmConfiguration")
public class AlarmConfigurationBean
{
	private TemplateConfigurableParametersBean templateConfigurableParameters = new TemplateConfigurableParametersBean();

	public TemplateConfigurableParametersBean getTemplateConfigurableParameters()
	{
		return templateConfigurableParameters;
	}

	public void setTemplateConfigurableParameters(
			TemplateConfigurableParametersBean templateConfigurableParameters)
	{
		this.templateConfigurableParameters = templateConfigurableParameters;
	}
}
