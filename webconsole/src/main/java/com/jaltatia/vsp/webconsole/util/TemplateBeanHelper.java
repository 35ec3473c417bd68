/*
 * Reads the installed template and derives values from it: the vscId, two vscId-based paths built
 * from VspPatchConsts patterns, and the user-configurable properties offered for editing. Every
 * method that needs the template reaches it through getTemplateBean, directly or via getVscId, so
 * each such call creates a new CurrentlyInstalledTemplateBean. Configurable parameters pass
 * isConfigurable and a caller-supplied PropertyBeanMatcher, then take values from the OVF
 * environment properties under keys built by createKey.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.TemplateConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.VMConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.common.VspPatchConsts;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.EnvironmentPropertyKeys;
import com.jaltatia.vsp.webconsole.template.ProductSectionBean;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateInvalidException;
import com.jaltatia.vsp.webconsole.template.VMBean;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import org.apache.xmlbeans.XmlException;
import org.jdom.JDOMException;

public class TemplateBeanHelper {

	private static Logger logger = LoggerHelper.getLogger(TemplateBeanHelper.class);
	
	
	/**
	 * This method parses clone.xml
	 * If clone.xml absent then it returns null.
	 * Also if it is unable to parse clone.xml then it returns null.
	 * @return
	 */
	public static TemplateBean getTemplateBean()
	{
		// Only these four checked exceptions are caught; each prints its trace and falls through
		// to null, so callers get the same null whether the template is absent or unreadable.
		try {
			CurrentlyInstalledTemplateBean installedTemplate = new CurrentlyInstalledTemplateBean();
			TemplateBean templateBean = installedTemplate.getParsedTemplate();
			if ( templateBean == null ) {
				if (logger.isFineEnabled()) {
					logger.fine("There is no template installed.");
				}
				return null; // there is no clone.xml file
			} else {
				return templateBean;
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlException e) {
			e.printStackTrace();
		} catch (TemplateInvalidException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * It returns ovf-env.properties file in reference
	 *
	 * @return
	 */
	public static String getCDomAggregateEnvFile() {
		String vscID = getVscId();
		if ( vscID != null ){
			// The cast passes the array as the argument list, so vscID fills placeholder {0}; with
			// no vscID the path is null.
			return MessageFormat.format(VspPatchConsts.AGGREGATE_FILE_FORMAT, (Object[]) new String[]{vscID});
		}
		return null;
	}
	
	
	/**
	 * It returns C-Dom patch working directory
	 *
	 * @return
	 */
	public static String getPatchWorkingDirectory() {
		String vscID = getVscId();
		if ( vscID != null ){
			return MessageFormat.format(VspPatchConsts.TEMPLATE_PATCHPLUGIN_WORKING_DIR_FORMAT, (Object[]) new String[]{vscID});
		}
		return null;
	}
	
	
	/**
	 * It returns vscId present in clone.xml file
	 *
	 * @return
	 */
	public static String getVscId() {
		TemplateBean templateBean = getTemplateBean();
		if ( templateBean == null ){
			return null;
		}
		return templateBean.getVscId();
	}

	/**
	 * A later bean with the same key overwrites an earlier one; Properties rejects a null key or
	 * value with a NullPointerException.
	 */
	public static void updatePropertiesFromPropertyBeans(Properties properties, List<PropertyBean> beans)
	{
		for (PropertyBean bean : beans) {
			properties.setProperty(bean.getKey(), bean.getValue());
		}
	}

	/**
	 * Beans are changed in place. A global bean keeps its key and takes the environment value only
	 * if non-blank; a VM bean has its key replaced by the VM-prefixed key and takes any non-null
	 * value, even an empty one. VMs with no matching property are left out.
	 */
	public static TemplateConfigurableParametersBean getTemplateConfigurableParameters(PropertyBeanMatcher isMatch)
	{
		TemplateConfigurableParametersBean output = new TemplateConfigurableParametersBean();
		TemplateBean currentTemplateBean = TemplateBeanHelper.getTemplateBean();

		if (currentTemplateBean == null) {
			logger.info("No template related configurable parameters will be displayed since no template found");
			// Returns an empty bean, without setProperties, when no template could be read.
			return output;
		}

		// May be null; then every bean keeps its template value and null is stored as the output's
		// properties.
		Properties ovfProperties = TemplateBean.getOvfEnvProps();
		for(PropertyBean propertyBean:currentTemplateBean.getProductSectionBean().getPropertyBeans()) {
			if(isConfigurable(propertyBean) && isMatch.isMatch(propertyBean)){
				String key = createKey(currentTemplateBean.getProductSectionBean(), propertyBean);
				String value = null;
				
				if ( ovfProperties != null ){
					value = ovfProperties.getProperty(key);
				}
				if ( value != null && value.trim().length() > 0 ){
					propertyBean.setValue(value);
				}
				output.getGlobalParameters().add(propertyBean);
			}
		}
		
		List <VMBean> vms = currentTemplateBean.getVmBeans();
		for(int i=0;i<vms.size();i++){
			VMBean vmBean = vms.get(i);
			VMConfigurableParametersBean vmPropertyBean = new VMConfigurableParametersBean();
			vmPropertyBean.setVmName(vmBean.getName());
			List <PropertyBean> beanPropertyList = vmBean.getProductSectionBean().getPropertyBeans();
			for(PropertyBean propertyBean:beanPropertyList) {
				if(isConfigurable(propertyBean) && isMatch.isMatch(propertyBean)){
					String key = createKey(vmBean,vmBean.getProductSectionBean(), propertyBean);
					String value = null;
					if ( ovfProperties != null ){
						value = ovfProperties.getProperty(key);
					}
					propertyBean.setKey(key);
					if(value!=null) {
						propertyBean.setValue(value);
					}
					vmPropertyBean.getParameters().add(propertyBean);
				}
			}
			if(vmPropertyBean.getParameters().size()>0){
				output.getVmParameters().add(vmPropertyBean);
			}
		}
		output.setProperties(ovfProperties);
		return output;
	}
	/**
	 * Builds class1, delimiter, key, delimiter, instance, leaving out a blank class1 and an empty
	 * instance: class1 "net", key "ip", no instance gives "net" + KEY_DELIMITER + "ip". Only
	 * class1 is trimmed for the test, so an instance of spaces is still appended.
	 */
	private static String createKey(ProductSectionBean productSectionBean, PropertyBean propertyBean) {
		StringBuffer key = new StringBuffer();
		if(productSectionBean.getClass1() != null && productSectionBean.getClass1().trim().length()>0) {
			key.append(productSectionBean.getClass1()).append(EnvironmentPropertyKeys.KEY_DELIMITER);
		}
		key.append(propertyBean.getKey());
		if(productSectionBean.getInstance() !=null && productSectionBean.getInstance().length()>0) {
			key.append(EnvironmentPropertyKeys.KEY_DELIMITER).append(productSectionBean.getInstance());
		}
		return key.toString();
	}
	
	/**
	 * Puts the VM name and a delimiter in front of the section key.
	 */
	private static String createKey(VMBean vmBean, ProductSectionBean productSectionBean, PropertyBean propertyBean) {
		String key = createKey(productSectionBean, propertyBean);
		return vmBean.name+EnvironmentPropertyKeys.KEY_DELIMITER+key;
	}
	
	public static boolean isConfigurable(PropertyBean propertyBean){
		// Case-sensitive: only the exact string "true" counts, so "TRUE" or null is not
		// configurable.
		return propertyBean.getUserConfigurable() != null && propertyBean.getUserConfigurable().equals("true");
	}

	public interface PropertyBeanMatcher
	{
		boolean isMatch(PropertyBean bean);
	}
}
