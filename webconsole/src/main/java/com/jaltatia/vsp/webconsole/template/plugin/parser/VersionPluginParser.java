/*
 * Builds a PluginDataContainer holding one VersionPluginData, which records each domain's type and
 * version details under its domain name. Dom0 and Udom entries come from AppRuntime first. Each VM
 * in the template is then recorded as a ProductDom with its product version. A codehook of type
 * version on a VM adds a command that runs its script through sudo runuser as the VSP_VM_USER
 * user. The container is returned even when templateBean is null, and then it carries only the
 * Dom0 and Udom data.
 */
package com.jaltatia.vsp.webconsole.template.plugin.parser;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.JaltatiaSectionBean;
import com.jaltatia.vsp.webconsole.template.CodeHookBean;
import com.jaltatia.vsp.webconsole.template.ProductSectionBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateInvalidException;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.template.plugin.VspPluginFactory;
import com.jaltatia.vsp.webconsole.template.plugin.data.PluginDataContainer;
import com.jaltatia.vsp.webconsole.template.plugin.data.VersionPluginData;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class VersionPluginParser extends BasePluginParser {
	/**
	 * Static, so one logger is shared by every instance of this parser.
	 */
	private static Logger logger = LoggerHelper.getLogger(VersionPluginParser.class);

	public VersionPluginParser() {
		super();
	}

	/**
	 * Never returns null. The container and its VersionPluginData are made before the template is
	 * checked, so a null template still yields the Dom0 and Udom entries.
	 */
	public PluginDataContainer parse(TemplateBean templateBean) throws TemplateInvalidException {
		if (logger.isFineEnabled()) {
			logger.fine("Entering VersionPluginParser.parse");
		}

		PluginDataContainer pluginDataContainer =
				VspPluginFactory.getFactory().createPluginDataContainer();

		VersionPluginData versionData = VspPluginFactory.getFactory().createVersionPluginData();
		/*
		 * Add Information about Dom0 and Udom to the plugin data container.
		 */
		setVersionInformationForDomain0AndUdom(versionData);
		String domainName;
		String pathToPluginScript;

		if (templateBean != null) {

			/*
			 * We don't handle the case of the global JaltatiaSectionBean in
			 * ovfTemplateBean
			 */
			/*
			 * Global JaltatiaSectionBean has everything that is in the VM
			 * JaltatiaSectionBean. So we will just process VM JaltatiaSectionBean
			 * 
			 * If a plugin is specified in the global JaltatiaSectionBean then it is
			 * taken to apply to every VM ovf template of this VSC.
			 */

			ProductSectionBean overallProduct = templateBean.getProductSectionBean();
			// The template-wide product version is stored once, while per-VM versions are stored
			// below under each VM's name.
			versionData.setProductVersion(overallProduct.getVersion());

			List<VMBean> listOfVMtemplateBean = templateBean.getVmBeans();
			VMBean[] vmBeanArray = listOfVMtemplateBean.toArray(new VMBean[] {});
			for (VMBean vmBean : vmBeanArray) {

				domainName = vmBean.getName();

				ProductSectionBean productSectionBean = vmBean.getProductSectionBean();
				String vmProductVersion = productSectionBean.getVersion();
				// Version and ProductDom type are set before any JaltatiaSection check, so every
				// VM gets these entries even when it has no version codehook.
				versionData.setVmVersion(domainName, vmProductVersion);
				versionData.setVmDomainType(domainName, VersionPluginData.VmDomainType.ProductDom);

				JaltatiaSectionBean jaltatiaSectionBean = vmBean.getJaltatiaSectionBean();

				/*
				 * Case where a VM has no JaltatiaSection: We don't know the plugin
				 * type ?
				 */
				if (jaltatiaSectionBean == null) continue;

				List<CodeHookBean> listofCodeHookBean = jaltatiaSectionBean.getCodeHookBeans();
				if (listofCodeHookBean == null || listofCodeHookBean.size() == 0)
					continue;
				for (CodeHookBean codeHookBean : listofCodeHookBean) {
					// Case-insensitive match against the version plugin type; codehooks of any
					// other type in the section are ignored.
					if (codeHookBean.getPluginType().equalsIgnoreCase(PluginConstants.pluginType.version.toString())) {
						String pluginScriptName = codeHookBean.getName();
						// Passing the VM name makes the script location specific to this VM within
						// the VSC.
						pathToPluginScript = TemplateBean.getPluginDestination(
								TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN,
								templateBean.getVscId(), domainName,
								codeHookBean.getPluginType());
						String props = TemplateBean.getAggregatePropertiesFile(templateBean.getVscId());
						// Example: a parameter string "-q" gives options " -q -e <props>", and a
						// null or empty one gives just " -e <props>". Here <props> is the VSC's
						// aggregate properties file.
						String options = null;
						if (codeHookBean.getParameterString() != null
								&& !"".equals(codeHookBean.getParameterString())) {
							options = " " + codeHookBean.getParameterString() + " -e "
									+ props;
						} else {
							options = " -e " + props;
						}
						// With no runtime properties or a blank VSP_VM_USER, this codehook gets no
						// executable and the loop moves on to the next codehook. The VM keeps the
						// version and type set above.
						String user = null;
						Properties runtimeProps = AppRuntime.getInstance().getVspProperties();
						if (runtimeProps != null) user = runtimeProps.getProperty("VSP_VM_USER");
						if (StringUtils.isBlank(user)) {
							logger.info("VersionPluginParser.parse: VSP_VM_USER is not defined, no detailed version executable set for ["
									+ domainName + "]");
							continue;
						}
						String script = pathToPluginScript
								+ File.separator
								+ pluginScriptName + options;
						// runuser -c takes the whole script string, options included, as one shell
						// command. -G adds the vsplog supplementary group, and the user comes
						// last.
						String[] command = {"sudo", "runuser", "-c", script,
								"-G", "vsplog", user};
						versionData.setDetailedVersionExecutable(domainName, command);
						versionData.setVersionExecutableDirectory(domainName, pathToPluginScript);
						logger.info("VersionPluginParser.parse: Detailed version executable for [" + domainName + "] is: ["
								+ versionData.getDetailedVersionExecutable(domainName) + "]");
					}
				}
			}
		} else {
			logger.info("VersionPluginParser.parse: templateBean is null or empty");
		}
		pluginDataContainer.setVersionPluginData(versionData);
		return pluginDataContainer;
	}

	/**
	 * Adds Dom0 and Udom entries keyed by the names AppRuntime reports. A null or blank name
	 * leaves that domain out of versionData.
	 */
	private void setVersionInformationForDomain0AndUdom(VersionPluginData versionData) {
		if (logger.isFineEnabled()) {
			logger.fine("Entering VersionPluginParser.setVersionInformationForDomain0AndUdom");
		}

		DataManager.getInstance().getDomainDataset();

		String dom0Name = null;
		String udomName = null;
		if (StringUtils.isNotBlank(dom0Name = AppRuntime.getInstance().getDom0Name())) {
			versionData.setVmDomainType(dom0Name, VersionPluginData.VmDomainType.DOM0);
			versionData.setVmVersionFile(dom0Name, "/opt/jaltatia/vsp/version/vsp.version");
			// Dom0 is queried through ssh as root on host dom0.vsp, whereas Udom runs the same
			// swversion binary locally.
			String[] dom0cmd = {"/usr/bin/ssh", "root@dom0.vsp",
					"/opt/jaltatia/vsp/bin/swversion"};
			versionData.setDetailedVersionExecutable(dom0Name, dom0cmd);
		}
		if (StringUtils.isNotBlank(udomName = AppRuntime.getInstance().getDomUName())) {
			versionData.setVmDomainType(udomName, VersionPluginData.VmDomainType.UDOM);
			versionData.setVmVersionFile(udomName, "/opt/jaltatia/vsp/version/vsp.version");
			String[] udomcmd = {"/opt/jaltatia/vsp/bin/swversion"};
			versionData.setDetailedVersionExecutable(udomName, udomcmd);
		}

		// Logged unconditionally, so when a name was null or blank these lines look up versionData
		// with that name.
		logger.info("Version Information for Dom0 and Udom\n\n");
		logger.info("Dom0.versionFile: [" + versionData.getVersionFile(dom0Name) + "]");
		logger.info("Dom0.detailedVersionExecutable : [" + versionData.getDetailedVersionExecutable(dom0Name) + "]");
		logger.info("Udom.versionFile: [" + versionData.getVersionFile(udomName) + "]");
		logger.info("Udom.detailedVersionExecutable : [" + versionData.getDetailedVersionExecutable(udomName) + "]");
	}
}
