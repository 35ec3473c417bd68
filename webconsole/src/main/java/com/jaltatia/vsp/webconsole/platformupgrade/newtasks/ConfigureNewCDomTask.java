package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.TemplateParserUtils;
import com.jaltatia.vsp.webconsole.util.XenConfigurationCreator;
import com.jaltatia.vsp.webconsole.util.libvirt.LibvirtDomainXmlDescriptorFactory;
import com.jaltatia.vsp.webconsole.util.libvirt.LibvirtDomainXmlDescriptorFactoryImpl;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDeviceDiskBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDeviceInterfaceBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDevicesBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDiskSourceBean;
import com.jaltatia.vsp.webconsole.util.libvirt.bean.LibvirtDomainBean;
import com.jaltatia.vsp.webconsole.util.libvirt.parser.LibvirtDomainXmlDescriptorParser;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom.JDOMException;
import org.libvirt.LibvirtException;
import org.xml.sax.SAXException;

/**
 * Builds a Xen configuration for the new console domain from the current console domain's libvirt description and the
 * platform upgrade template, writes it to a file, copies it to dom0 and then runs the swapXenConfigurationForCdom task.
 */
public class ConfigureNewCDomTask implements Callable<Boolean> {

	private static final String INTERFACE_TYPE_BRIDGE = "bridge";
	private static final String SCRIPT_PATH_VIFNOP = "vif-nop";
	private static final String INTERFACE_TYPE_ETHERNET = "ethernet";
	private static final String DISK_SOURCE_DEV_XVDA = "xvda";
	private static final String BOOTLOADER = "bootloader";
	private static final String ON_REBOOT = "on_reboot";
	private static final String ON_POWEROFF = "on_poweroff";
	private static final String ON_CRASH = "on_crash";

	private Logger logger = LoggerHelper.getLogger(ConfigureNewCDomTask.class);
	private Dom0CommandExecutor dom0CommandExecutor;
	private TemplateBean parsedDescriptor = null;
	private String cdomName;
	private String xenconfigFile;
	private boolean isOldDom0;
	private Callable<Object> swapXenConfigurationForCdom;
	private boolean isNeedToInstallSvcsVM;

	public ConfigureNewCDomTask(Dom0CommandExecutor dom0CommandExecutor, TemplateBean parsedDescriptor, Callable<Object> swapXenConfigurationForCdom, boolean isOldDom0, String cdomName,
			String outputXenConfigFilenameWithFullPath, boolean isNeedToInstallSvcsVM) {
		this.dom0CommandExecutor = dom0CommandExecutor;
		this.parsedDescriptor = parsedDescriptor;
		this.cdomName = cdomName;
		this.xenconfigFile = outputXenConfigFilenameWithFullPath;
		this.swapXenConfigurationForCdom = swapXenConfigurationForCdom;
		this.isOldDom0 = isOldDom0;
		this.isNeedToInstallSvcsVM = isNeedToInstallSvcsVM;
	}

	@Override
	public Boolean call() throws TaskException, LibvirtException, Exception {

		logger.info("ConfigureNewCDomTask.call");

		// Create the xen config
		String xml = createXenConfig();

		// write the xen config to the file
		writeXenConfigFile(xml, xenconfigFile);

		// copy the xen config to correct location on dom0 (current or new) depending on old
		copyXenConfigToDom0(isOldDom0);

		// execute the swapXenConfigurationForCdomTask
		swapXenConfigurationForCdom.call();

		return Boolean.TRUE;

	}

	/**
	 * Create a Xen configuration based on the console domain content in the template, using the uuid, mac addresses and
	 * logical volume of the current cdom
	 * 
	 * @throws TaskException
	 *             if an error occurs
	 * @throws LibvirtException
	 */
	private String createXenConfig() throws LibvirtException, TaskException {
		logger.info("Creating New Xen Configuration");

		// get the version of the new CDom (using the parsedDescriptorBean)
		String spVersion = TemplateParserUtils.getVmVersion(parsedDescriptor, cdomName);
		logger.info("From parsed ovf descriptor spVersion for " + cdomName + " is: [" + spVersion + "]");

		XenConfigurationCreator creator = new XenConfigurationCreator(spVersion);

		/*
		 * Obtain the uuid, mac address of interfaces, and logical volume of current console domain's disk from the xml description of the current console domain's libvirt domain so they can be used for the new xen
		 * configuration for the new console domain
		 */
		DomainBean cdomDomain = getDomain(cdomName);
		if (cdomDomain != null) {
			String xmlDesc = cdomDomain.getXMLDesc();
			if (StringUtils.isBlank(xmlDesc)) {
				String msg = "Error: Unable to retrieve domain data for cdom";
				logger.error(msg);
				throw new TaskException(msg);
			}

			logger.info("Domain " + cdomName + "'s  xml description: [" + xmlDesc + "]");

			LibvirtDomainBean libvirtDomainBean = getLibvirtDomainBean(xmlDesc);

			logger.info("\nParsed LibvirtDomainBean.toString():\n-----------------------------------\n[" + libvirtDomainBean.toString() + "]");

			String uuid = libvirtDomainBean.getUuid();
			logger.info("uuid = [" + uuid + "]");

			// Set the macAddress variable to the mac address of the avpublic interface
			String macAddrForAvPublic = getMacAddress("avpublic", libvirtDomainBean);
			logger.info("macAddrForAvPublic = [" + macAddrForAvPublic + "]");

			// Set the macAddressForVifNop variable to the mac address of the vif-nop interface
			String macAddrForVifNop = getMacAddress("vif-nop", libvirtDomainBean);
			logger.info("macAddrForVifNop = [" + macAddrForVifNop + "]");

			// Set the macAddressForAvPrivate variable to the mac address of the avprivate interface
			String macAddrForAvPrivate = getMacAddress("avprivate", libvirtDomainBean);
			logger.info("macAddrForAvPrivate = [" + macAddrForAvPrivate + "]");

			// initialize the lvId with the lv id of the original cdom's logical volume
			String originalCdomLV = getOriginalCdomLV(libvirtDomainBean, DISK_SOURCE_DEV_XVDA);

			// initialize the lvId with a new lvId derived from the original cdom's logical volume
			String newCdomLV = getNewCdomLV(originalCdomLV);
			logger.info("originalCdomLV = [" + originalCdomLV + "], newCdomLV = [" + newCdomLV + "]");

			// Get the new cdom information from the platform upgrade template
			Map<String, VMBean> listOfVms = TemplateParserUtils.getVirtualSystems(parsedDescriptor);
			VMBean cdomVM = listOfVms.get(cdomName);
			if (cdomVM == null) {
				String msg = "Unable to obtain console domain's information from platform upgrade template";
				logger.error(msg);
				throw new TaskException(msg);
			}

			/*
			 * Obtain bootloader, on_reboot, on_poweroff, on_crash values from platform upgrade template and, except for bootloader, in case not specified there, use the current cdom values. If still not specified use the
			 * default value in TemplateConfig.
			 */
			String bootloader = getBootLoader(cdomVM);
			logger.info("bootloader = [" + bootloader + "]");

			String onReboot = getOnReboot(cdomVM, libvirtDomainBean);
			logger.info("onReboot = [" + onReboot + "]");

			String onPowerOff = getOnPowerOff(cdomVM, libvirtDomainBean);
			logger.info("onPowerOff = [" + onPowerOff + "]");

			String onCrash = getOnCrash(cdomVM, libvirtDomainBean);
			logger.info("onCrash = [" + onCrash + "]");

			/*
			 * Obtain vcpus, memory from platform upgrade template and in case not specified there, use the current cdom values.
			 */
			String vCpus = getVcpus(cdomVM, libvirtDomainBean);
			logger.info("vCpus = [" + vCpus + "]");

			String cpus = getCpus(cdomVM, libvirtDomainBean);
			logger.info("cpus = [" + cpus + "]");

			String memory = null;
			if (isNeedToInstallSvcsVM) {
				memory = PlatformUpgradeConstants.CDOM_MEMORY_SIZE_WHEN_SERVICES_VM_IS_ON;
			} else {
				memory = getMemory(cdomVM, libvirtDomainBean);
			}
			logger.info("memory = [" + memory + "]");

			String maxMemory = null;
			if (isNeedToInstallSvcsVM) {
				maxMemory = PlatformUpgradeConstants.CDOM_MAX_MEMORY_SIZE_WHEN_SERVICES_VM_IS_ON;
			} else {
				maxMemory = getMaxMemory(cdomVM, libvirtDomainBean);
			}
			logger.info("maxMemory = [" + maxMemory + "]");

			creator.setVaId(cdomName);
			creator.setUUId(uuid);
			creator.setMaxmem(maxMemory);
			creator.setMemory(memory);
			creator.setVcpus(vCpus);
			creator.setCpus(cpus);
			creator.setBootloader(bootloader);
			// on_poweroff is always "destroy"
			creator.setOnPoweroff("destroy");
			creator.setOnReboot(onReboot);
			// on_crash is always "restart"
			creator.setOnCrash("restart");
			creator.setLvId(newCdomLV);
			creator.setMacAddress(macAddrForAvPublic);
			creator.setMacAddressForVifNop(macAddrForVifNop);
			creator.setMacAddressForBridgeAvPrivate(macAddrForAvPrivate);

			return creator.create();

		} else { // cdomDomain is null
			String msg = "Unable to obtain console domain's information from libvirt";
			logger.error(msg);
			throw new TaskException(msg);
		}
	}

	private LibvirtDomainBean getLibvirtDomainBean(String xmlDesc) throws TaskException {
		LibvirtDomainBean libvirtDomain = null;
		LibvirtDomainXmlDescriptorFactory factory = new LibvirtDomainXmlDescriptorFactoryImpl();
		try {
			// Sometimes the xmlDesc is missing its declaration so this needs to be added before passing it off to the parser
			final String xmlDeclarationBeginning = "<?xml version=";
			final String xmlDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
			if (!xmlDesc.contains(xmlDeclarationBeginning)) {
				xmlDesc = xmlDeclaration + xmlDesc;
			}

			LibvirtDomainXmlDescriptorParser parser = factory.createLibvirtDomainXmlDescriptorParser(xmlDesc);
			libvirtDomain = parser.parse();
		} catch (ParserConfigurationException pce) {
			logger.error(pce.getStackTrace());
			String msg = "Error parsing domain data" + pce.toString();
			logger.error(msg + ". " + pce.getMessage());
			throw new TaskException(pce.getMessage());
		} catch (SAXException se) {
			logger.error(se.getStackTrace());
			String msg = "Error parsing domain data" + se.toString();
			logger.error(msg + ". " + se.getMessage());
			throw new TaskException(se.getMessage());
		} catch (IOException ioe) {
			logger.error(ioe.getStackTrace());
			String msg = "Error parsing domain data" + ioe.toString();
			logger.error(msg + ". " + ioe.getMessage());
			throw new TaskException(ioe.getMessage());
		} catch (JDOMException jdome) {
			logger.error(jdome.getStackTrace());
			String msg = "Error parsing domain data" + jdome.toString();
			logger.error(msg + ". " + jdome.getMessage());
			throw new TaskException(jdome.getMessage());
		}
		return libvirtDomain;
	}

	/*
	 * Find the interface of this libvirt domain for the given interface type (avpublic bridge, vif-nop script or avprivate bridge) and return its mac address.
	 */
	private String getMacAddress(String interfaceType, LibvirtDomainBean libvirtDomainBean) throws TaskException {
		LibvirtDeviceInterfaceBean interfaceBean = null;
		String macAddr = null;

		if ("avpublic".equals(interfaceType)) {
			interfaceBean = libvirtDomainBean.getDevicesBean().getInterfaceBeanContainingSourceBridge(INTERFACE_TYPE_BRIDGE, "avpublic");
			macAddr = interfaceBean != null ? interfaceBean.getMacBean().getAddress() : null;
			if (StringUtils.isBlank(macAddr)) {
				String msg = "Unable to obtain MAC address for bridge: " + interfaceType;
				logger.error(msg);
				throw new TaskException(msg);
			}
		} else if ("vif-nop".equals(interfaceType)) {
			interfaceBean = libvirtDomainBean.getDevicesBean().getInterfaceBeanContainingScriptPath(INTERFACE_TYPE_ETHERNET, SCRIPT_PATH_VIFNOP);
			macAddr = interfaceBean != null ? interfaceBean.getMacBean().getAddress() : null;
			if (StringUtils.isBlank(macAddr)) {
				String msg = "Unable to obtain MAC address for vif-nop: " + SCRIPT_PATH_VIFNOP;
				logger.error(msg);
				throw new TaskException(msg);
			}
		} else if ("avprivate".equals(interfaceType)) {
			interfaceBean = libvirtDomainBean.getDevicesBean().getInterfaceBeanContainingSourceBridge(INTERFACE_TYPE_BRIDGE, "avprivate");
			macAddr = interfaceBean != null ? interfaceBean.getMacBean().getAddress() : null;
			if (StringUtils.isBlank(macAddr)) {
				String msg = "Unable to obtain MAC address for bridge: avprivate";
				logger.error(msg);
				throw new TaskException(msg);
			}

		}

		return macAddr;
	}

	private String getOriginalCdomLV(LibvirtDomainBean domainBean, String targetDev) {
		LibvirtDevicesBean devicesBean = domainBean.getDevicesBean();
		LibvirtDeviceDiskBean diskBean = null;
		String originalCdomLV = null;
		if (devicesBean != null && (diskBean = devicesBean.getDiskWithTargetDev(targetDev)) != null) {
			LibvirtDiskSourceBean sourceBean = diskBean.getDiskSourceBean();
			if (sourceBean != null) {
				String sourceDev = sourceBean.getDev();
				originalCdomLV = sourceDev.substring(sourceDev.lastIndexOf("/") + 1, sourceDev.length());
			}
		}
		return originalCdomLV;
	}

	private String getNewCdomLV(String originalCdomLV) {
		String newCdomLV = PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_TWO;
		if (originalCdomLV.equals(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_TWO)) {
			newCdomLV = PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_ONE;
		}
		return newCdomLV;
	}

	private String getBootLoader(VMBean cdomVM) {
		String bootloader = TemplateConfig.DEFAULT_VM_BOOTLOADER;
		if (cdomVM.getPropertyBean(BOOTLOADER) != null && StringUtils.isNotBlank(cdomVM.getPropertyBean(BOOTLOADER).getValue())) {
			bootloader = cdomVM.getPropertyBean(BOOTLOADER).getValue();
		}
		return bootloader;
	}

	private String getOnReboot(VMBean cdomVM, LibvirtDomainBean libvirtDomainBean) {
		String onReboot = TemplateConfig.DEFAULT_VM_ON_REBOOT;
		if (cdomVM.getPropertyBean(ON_REBOOT) != null && StringUtils.isNotBlank(cdomVM.getPropertyBean(ON_REBOOT).getValue())) {
			onReboot = cdomVM.getPropertyBean(ON_REBOOT).getValue();
		} else if (StringUtils.isNotBlank(libvirtDomainBean.getOnReboot())) {
			onReboot = libvirtDomainBean.getOnReboot();
		}

		return onReboot;
	}

	private String getOnPowerOff(VMBean cdomVM, LibvirtDomainBean libvirtDomainBean) {
		String onPowerOff = TemplateConfig.DEFAULT_VM_ON_POWEROFF;
		if (cdomVM.getPropertyBean(ON_POWEROFF) != null && StringUtils.isNotBlank(cdomVM.getPropertyBean(ON_POWEROFF).getValue())) {
			onPowerOff = cdomVM.getPropertyBean(ON_POWEROFF).getValue();
		} else if (StringUtils.isNotBlank(libvirtDomainBean.getOnPowerOff())) {
			onPowerOff = libvirtDomainBean.getOnPowerOff();
		}

		return onPowerOff;
	}

	private String getOnCrash(VMBean cdomVM, LibvirtDomainBean libvirtDomainBean) {
		String onCrash = TemplateConfig.DEFAULT_VM_ON_CRASH;
		if (cdomVM.getPropertyBean(ON_CRASH) != null && StringUtils.isNotBlank(cdomVM.getPropertyBean(ON_CRASH).getValue())) {
			onCrash = cdomVM.getPropertyBean(ON_CRASH).getValue();
		} else if (StringUtils.isNotBlank(libvirtDomainBean.getOnCrash())) {
			onCrash = libvirtDomainBean.getOnCrash();
		}

		return onCrash;
	}

	private String getVcpus(VMBean cdomVM, LibvirtDomainBean libvirtDomainBean) {
		String vCpus;
		vCpus = "1";
		vCpus = cdomVM.getHardwareItemBean(TemplateConfig.HW_VCPU_RESOURCE_TYPE).getVirtQuantity();
		logger.info("vCpus from platform upgrade template for Cdom = " + vCpus);
		if (vCpus == null || "".equals(vCpus.trim())) {
			if (libvirtDomainBean.getVcpuBean() != null) {
				vCpus = libvirtDomainBean.getVcpuBean().getVcpu();
			}
		}

		return vCpus;
	}

	private String getCpus(VMBean cdomVM, LibvirtDomainBean libvirtDomainBean) {
		String cpus;
		cpus = "1";
		if (libvirtDomainBean.getVcpuBean() != null) {
			cpus = libvirtDomainBean.getVcpuBean().getCpuSet();
		}
		return cpus;
	}

	private String getMemory(VMBean cdomVM, LibvirtDomainBean libvirtDomainBean) {
		String memory = "";
		memory = cdomVM.getHardwareItemBean(TemplateConfig.HW_MEMORY_RESOURCE_TYPE).getVirtQuantity();
		logger.info("memory from platform upgrade template for Cdom = " + memory);
		if (memory == null || "".equals(memory.trim())) {
			// libvirt gives the current cdom's memory in KiB, the Xen configuration takes MB
			memory = String.valueOf(Long.parseLong(libvirtDomainBean.getCurrentMemory()) / 1024);
		}

		return memory;
	}

	private String getMaxMemory(VMBean cdomVM, LibvirtDomainBean libvirtDomainBean) {
		String maxMemory = "";
		maxMemory = cdomVM.getHardwareItemBean(TemplateConfig.HW_MEMORY_RESOURCE_TYPE).getVirtQuantity();
		logger.info("maxMemory from platform upgrade template for Cdom = " + maxMemory);
		if (maxMemory == null || "".equals(maxMemory.trim())) {
			// libvirt gives the current cdom's maximum memory in KiB, the Xen configuration takes MB
			maxMemory = String.valueOf(Long.parseLong(libvirtDomainBean.getMemory()) / 1024);
		}
		return maxMemory;
	}

	private void writeXenConfigFile(String xenConfig, String filenameWithFullPath) throws TaskException {
		if (xenConfig == null) {
			String msg = "The xen configuration for new cdom is empty";
			logger.error(msg);
			throw new TaskException(msg);
		}

		try {
			FileUtils.writeStringToFile(new File(filenameWithFullPath), xenConfig);
		} catch (IOException e) {
			logger.error(e.getStackTrace());
			String msg = "Unable to read data from Xen configuration file: [" + xenconfigFile + "]";
			logger.error(msg + ". " + e.getMessage());
			throw new TaskException(e.getMessage());
		}

	}

	private void copyXenConfigToDom0(boolean isOldDom0) throws TaskException {
		String dom0UpgradeDir = "";
		String whichDom0 = "current dom0";
		if (!isOldDom0) {
			dom0UpgradeDir = PlatformUpgradeConstants.DOM0_UPGRADE_DIR;
			whichDom0 = "new dom0";
		}

		CommandExecutorOutput output = dom0CommandExecutor.runScpToDom0(xenconfigFile, dom0UpgradeDir + PlatformUpgradeConstants.VSP_COM_XEN_CONFIG_BACKUP_DIR + cdomName);
		if (output.getExitValue() == 0) {
			logger.info("Successfully copied " + xenconfigFile + " in cdom to " + dom0UpgradeDir + PlatformUpgradeConstants.VSP_COM_XEN_CONFIG_BACKUP_DIR + cdomName + " in " + whichDom0);
		} else {
			String msg = "Error copying " + xenconfigFile + " in cdom to " + dom0UpgradeDir + PlatformUpgradeConstants.VSP_COM_XEN_CONFIG_BACKUP_DIR + cdomName + " in " + whichDom0;
			logger.error(msg);
			logger.error("output: " + output.getOutput());
			logger.error("error: " + output.getError());
			throw new TaskException(msg);
		}
	}

	protected DomainBean getDomain(String domainName) throws LibvirtException {
		return DataManager.getInstance().getDomainDataset().getDomain(domainName);
	}
}
