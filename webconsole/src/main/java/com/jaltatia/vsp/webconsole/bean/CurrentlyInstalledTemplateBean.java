/*
 * Finds the installed template file, parses it into a TemplateBean, adds CPU pinning and values
 * from the OVF environment properties, and caches the result in static fields shared by every
 * instance. getName and getParsedTemplate lock the class object and rescan the install directory
 * to judge staleness by file name and modification time. clearParsedTemplateData forgets the
 * cached name and time so that the next read reparses. Callers receive a deep copy, so editing it
 * leaves the cache untouched.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateInvalidException;
import com.jaltatia.vsp.webconsole.template.TemplateParser;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.CpuPinningUtil;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.xmlbeans.XmlException;
import org.jdom.JDOMException;

public class CurrentlyInstalledTemplateBean {

	private static Logger logger = LoggerHelper
			.getLogger(CurrentlyInstalledTemplateBean.class);
	/**
	 * name and parsedTemplate are the cached results; fullTemplateFilename and
	 * templateFileLastModified are the keys used to judge them stale, and every successful
	 * directory scan rewrites those keys.
	 */
	private static String name = null;

	private static TemplateBean parsedTemplate = null;

	private static String fullTemplateFilename = null;
	
	/**
	 * Zero together with a null filename means nothing is cached, which makes templateFileChanged
	 * report a change.
	 */
	private static long templateFileLastModified = 0;

	public CurrentlyInstalledTemplateBean() {
		super();
	}

	public String getName() throws JDOMException, IOException, XmlException,
			TemplateInvalidException {
		// Reloads only when a change is detected, whereas getParsedTemplate also reloads when
		// nothing has been parsed yet.
		synchronized (getClass()) {
			if (templateFileChanged()) {
				updateNameAndTemplateBean();
			}
			return name;
		}
	}
	
	public TemplateBean getParsedTemplate() throws JDOMException, IOException, XmlException,
			TemplateInvalidException 
	{
		return getParsedTemplate(false);
	}
	
	/* 
	 * get a deep copy of parsedTemplate or null if no template is installed
	 */
	public TemplateBean getParsedTemplate(boolean forceLoadTemplateFile) throws JDOMException, IOException, XmlException,
			TemplateInvalidException 
	{
		logger.fine("getParsedTemplate: step0: waiting for synchronized access to instance");
		synchronized(getClass()) {
			logger.fine("getParsedTemplate: step1 - forceLoadTemplateFile = " + forceLoadTemplateFile);
			if (forceLoadTemplateFile || parsedTemplate == null || templateFileChanged()) {
				logger.fine("getParsedTemplate: step2");
				updateNameAndTemplateBean();
				logger.fine("getParsedTemplate: step3");
			}
			if (parsedTemplate != null) {
				logger.fine("getParsedTemplate: step4");
				return parsedTemplate.deepCopy();
			}
			logger.fine("getParsedTemplate: step5");
			return null;
		}
	}
	
	
	
	public void clearParsedTemplateData() {
		synchronized(getClass()) {
			logger.info("clearParsedTemplateData called");
			// Only the staleness keys are reset; name and parsedTemplate stay, but the next read
			// sees a null filename and reparses.
			fullTemplateFilename = null;
			templateFileLastModified = 0;
		}
		DataManager.getInstance().getDomainDataset().clearCache();
	}
	
	private boolean templateFileChanged() {
		if (fullTemplateFilename != null) {
			String cachedTemplateFilename = fullTemplateFilename;
			long cachedLastModified = templateFileLastModified;
			// This rescans the directory. When a template is found, it also overwrites
			// fullTemplateFilename and templateFileLastModified, so the cached values are kept first.
			String currentTemplateFilename = getFullOvfFilename();
			// When no template is found now, the rescan yields the location followed by "/" alone,
			// which differs from any cached name, so a removed template counts as a change.
			if (!cachedTemplateFilename.equals(currentTemplateFilename)) {
				logger.info("templateFileChanged: oldName=" + cachedTemplateFilename + " newName=" + currentTemplateFilename + ". returning true");
				return true;
			}
			
			// Returns false only when the name is unchanged, the file still exists and its
			// modification time matches.
			File templateFile = new File(cachedTemplateFilename);
			if (templateFile.exists()) {
				if (cachedLastModified == templateFile.lastModified()) {
					return false;
				}
				else {
					logger.info("OVF lastModifiedFile doesn't match cache, reload");
				}
			}
		}
		logger.info("template file changed");
		return true;
	}
	
	private void updateNameAndTemplateBean() throws JDOMException,
			IOException, XmlException, TemplateInvalidException {
		// Each of these steps rescans the directory. If parsing throws, name has already been
		// updated while parsedTemplate keeps its previous value.
		name = getCurrentTemplateFileName();
		parsedTemplate = parseCurrentTemplateBean();
	}

	public String getCurrentTemplateFileName() {

		// Returns the first entry, in listFiles order, whose extension is .xml or TEMPLATE_EXT; ""
		// means the location is not a directory or holds no such file.
		File dir = new File(TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN + "/");
		if (dir.isDirectory()) {
			File[] fileArr = dir.listFiles();
			for (int i = 0; i < fileArr.length; i++) {
				String extension = "";
				try {
					// For a name with no dot, lastIndexOf gives -1 and substring throws, so the
					// extension stays empty and the file is skipped; "a.b.xml" yields ".xml".
					extension = fileArr[i].getName().substring(
							fileArr[i].getName().lastIndexOf("."));
				} catch (Exception e) {
					// no extension
				}
				if (extension.compareTo(".xml") == 0
						|| extension.compareTo(TemplateConfig.TEMPLATE_EXT) == 0) {
					
					fullTemplateFilename = TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN + "/" + fileArr[i].getName();
					templateFileLastModified = (new File(fullTemplateFilename)).lastModified();

					return fileArr[i].getName();
				}
			}
		}
		
		return "";
	}

	public String getFullOvfFilename() {
		return (TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN + "/" + getCurrentTemplateFileName());	
	}

	private TemplateBean parseCurrentTemplateBean() throws JDOMException,
			IOException, XmlException, TemplateInvalidException {

		TemplateParser app = new TemplateParser();
		TemplateBean templ = null;
		String currentTemplateFileName = getCurrentTemplateFileName();
		logger.fine("currentTemplateFileName = "
				+ currentTemplateFileName);
		if (currentTemplateFileName.length() > 0) {
			templ = app.process(TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN
					+ "/" + currentTemplateFileName);
		}else{
			File templateFile = new File(TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN + "/");
			if(templateFile.isFile()){ // the location itself may be the template file
				templ = app.process(TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN);
			}
		}
		
		// Applied to every parsed template, including one read directly from the location; a null
		// template passes through untouched.
		parseTemplateConfFromEnvFile(templ);
		return templ;
	}
	
	private void parseTemplateConfFromEnvFile(TemplateBean templ){
		if ( templ != null){
			/* Set Cpu Pinning on the template VMs */
			CpuPinningUtil cpuPinningUtil = new CpuPinningUtil();
			templ = cpuPinningUtil.setCpuPinningOnTemplateVms(templ);
			
			// Properties.getProperty returns null for an absent key, so every listed property
			// without an environment entry is set to null.
			Properties props = TemplateBean.getOvfEnvProps();
			if (props != null) {
				if (templ.getProductSectionBean() != null) {
					List<PropertyBean> templateProperties = templ
							.getProductSectionBean().getPropertyBeans();
					for (PropertyBean property : templateProperties) {
						String key = property.getKey();
						String value = props.getProperty(key);
						property.setValue(value);
					}
				}

				for (VMBean vm : templ.getVmBeans()) {
					if (vm.getProductSectionBean() != null) {
						List<PropertyBean> vmProperties = vm
								.getProductSectionBean().getPropertyBeans();
						for (PropertyBean property : vmProperties) {
							String key = property.getKey();
							// VM-level keys are prefixed with the VM name and the separator.
							String value = props
									.getProperty(vm.getName()
											+ TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR
											+ key);
							property.setValue(value);
						}
					}
					if(vm.getNicBeans() != null){
						for (DedicatedNic dedicatedNic : vm.getNicBeans()) {
							String vifIndex = dedicatedNic.getAvifindex();
							// For vif index 1, the PCI id comes from vmName + separator +
							// DEDICATED_NIC_ID + "1"; the location and label use the same pattern.
							String nicPciId = props.getProperty(vm.getName()+TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR+
									        TemplateConfig.DEDICATED_NIC_ID +vifIndex);
							String nicLocation = props.getProperty(vm.getName()+TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR+
							                    TemplateConfig.DEDICATED_NIC_DEFAULT_LOCATION+vifIndex);
							String nicPhysicalInterface = props.getProperty(vm.getName()+TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR+
							   		            TemplateConfig.DEDICATED_NIC_LABEL+vifIndex);
							dedicatedNic.setPciId(nicPciId);
							dedicatedNic.setNicDefaultLocation(nicLocation);
							dedicatedNic.setPhysicalInterface(nicPhysicalInterface);
							
							String avpropref = dedicatedNic.getAvpropref();
							if (avpropref != null){
								List<PropertyBean> propertyBeans = templ.getPropertyBeans(avpropref);
								// These referenced properties are looked up by their own key
								// without a VM prefix and routed by key suffix to ip, netmask or
								// gateway; other suffixes are ignored, and a later match
								// overwrites an earlier one.
								for (PropertyBean propertyBean : propertyBeans) {
									String key = propertyBean.getKey();
									String value = props.getProperty(key);
									if (key.endsWith(TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR+"ip")){
										dedicatedNic.setIpaddress(value);
									}else if(key.endsWith(TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR+"netmask")){
										dedicatedNic.setNetmask(value);
									}else if(key.endsWith(TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR+"gateway")){
										dedicatedNic.setGateway(value);
									}
								}
							}
						}
					}
				}
			}
		}
		
	}
	public static boolean isTemplateInstalled() {
		// Reports installed only when the environment properties exist and hold at least one
		// entry; the template directory is not checked.
		Properties props = TemplateBean.getOvfEnvProps();
		if (props != null && props.size() > 0) {
			return true;
		}

		return false;
	}
}
