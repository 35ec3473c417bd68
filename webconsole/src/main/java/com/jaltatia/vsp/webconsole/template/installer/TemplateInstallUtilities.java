package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.DownloadedPluginBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.platformupgrade.newtasks.TemplatePluginsUtil;
import com.jaltatia.vsp.webconsole.template.BootloaderBean;
import com.jaltatia.vsp.webconsole.template.ConfigurationBean;
import com.jaltatia.vsp.webconsole.template.DiskBean;
import com.jaltatia.vsp.webconsole.template.HardwareItemBean;
import com.jaltatia.vsp.webconsole.template.JaltatiaSectionBean;
import com.jaltatia.vsp.webconsole.template.NetworkBean;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.ResourceChecker;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateParser;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.VaSetupScript;
import com.jaltatia.vsp.webconsole.template.VifAttribs;
import com.jaltatia.vsp.webconsole.template.VirtualHardwareSectionBean;
import com.jaltatia.vsp.webconsole.util.CpuPinningUtil;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities.VspTemplateResourceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static helpers of the template install: names taken from template files, the validation of a
 * parsed template against this system, the plugin handling and the setup script of each VM.
 */
public class TemplateInstallUtilities {

    private static Logger logger = LoggerHelper.getLogger(TemplateInstallUtilities.class);

    /** The volume on the console VM that holds downloaded templates and images. */
    private static final String IMAGE_VOLUME = TemplateConfig.VSP_SERVER_REPOSITORY_LOCN;

    /**
     * The last part of a path or URL, e.g. "http://host/dir/Foo_1.0.ovf" gives "Foo_1.0.ovf".
     */
    public static String getFileNameFromSource(String source) {
        return source.substring(source.lastIndexOf("/") + 1);
    }

    /**
     * The template name of a descriptor or manifest file: the file name without its directory and
     * without ".ovf" or ".mf", e.g. "/cdrom/Foo_1.0.ovf" gives "Foo_1.0".
     */
    public static String getTemplateNameFromTemplateFileName(String templateFileName) {
        String fileName = getFileNameFromSource(templateFileName);
        if (fileName.endsWith(TemplateConfig.MANIFEST_EXT)) {
            return fileName.substring(0, fileName.length() - TemplateConfig.MANIFEST_EXT.length());
        }
        return TemplateConfig.getTemplateNameFromOvfFile(fileName);
    }

    /**
     * Validates a parsed template for a template install, see
     * {@link #validateParsedTemplate(TemplateBean, ArrayList, ArrayList, boolean, long)}.
     */
    public static boolean validateParsedTemplate(TemplateBean templateBean, ArrayList<String> errorMessages,
            ArrayList<String> warningMessages) {
        return validateParsedTemplate(templateBean, errorMessages, warningMessages, false, 0);
    }

    /**
     * Checks that this system can take the parsed template: the CPU pinning of each VM names
     * existing cores, and disk, memory and image space suffice (ResourceChecker; the VMs of the
     * installed template and memoryReleasedInBytes count as released memory). On a platform
     * upgrade a warning is added when the disks could not be backed up for a future upgrade.
     * 
     * @return true when no error was found; the errors and warnings are added as messages
     */
    public static boolean validateParsedTemplate(TemplateBean templateBean, ArrayList<String> errorMessages,
            ArrayList<String> warningMessages, boolean isPlatformUpgrade, long memoryReleasedInBytes) {
        List<String> warningKeys = new ArrayList<String>();
        boolean valid = validate(templateBean, errorMessages, warningKeys, isPlatformUpgrade, memoryReleasedInBytes);
        if (warningKeys.contains(MessageConstants.TEMPLATE_FUTURE_UPGRADE_WARNING)) {
            warningMessages.add(MessageDisplayUtil.constructMessageFromResourceBundle(
                    MessageConstants.TEMPLATE_FUTURE_UPGRADE_WARNING,
                    "There is not enough disk space to keep a backup of the disks for a future upgrade."));
        }
        return valid;
    }

    /**
     * Validates each configuration of the template's DeploymentOptionSection: the descriptor is
     * parsed again and keeps only the hardware of that configuration, which becomes the
     * configuration's install-ready template. The first valid configuration is selected.
     * 
     * @return true when at least one configuration is valid
     */
    public static boolean validateParsedTemplateWithMultipleConfigurations(TemplateBean templateBean,
            String descriptorFileName, boolean isPlatformUpgrade, long memoryReleasedInBytes) {
        boolean validConfigurationFound = false;
        for (ConfigurationBean configuration : templateBean.getDeploymentOptionSectionBean().getConfigurationBeans()) {
            List<String> errorMessages = new ArrayList<String>();
            List<String> warningKeys = new ArrayList<String>();
            TemplateBean installReadyTemplate = null;
            try {
                installReadyTemplate = new TemplateParser().process(descriptorFileName);
                keepHardwareOfConfiguration(installReadyTemplate, configuration.getId());
            } catch (Exception e) {
                logger.error("Could not prepare configuration " + configuration.getId() + " of " + descriptorFileName, e);
            }
            boolean valid = installReadyTemplate != null
                    && validate(installReadyTemplate, errorMessages, warningKeys, isPlatformUpgrade, memoryReleasedInBytes);
            for (String message : errorMessages) {
                logger.info("Configuration " + configuration.getId() + ": " + message);
            }
            configuration.setInstallReadyTemplateBean(installReadyTemplate);
            configuration.setVerificationWarnings(StringUtils.join(warningKeys, " "));
            configuration.setSelected(valid && !validConfigurationFound);
            if (valid) {
                validConfigurationFound = true;
            }
        }
        return validConfigurationFound;
    }

    private static boolean validate(TemplateBean templateBean, List<String> errorMessages, List<String> warningKeys,
            boolean isPlatformUpgrade, long memoryReleasedInBytes) {
        checkCpuPinning(templateBean, CpuPinningUtil.getNumberOfCpuCores(), errorMessages);
        if (!errorMessages.isEmpty()) {
            return false;
        }

        long freeDiskSpace;
        long freeMemory;
        long freeImageSpace;
        try {
            freeDiskSpace = VspSystemUtilities.getFreeDiskSpace();
            freeMemory = VspSystemUtilities.getFreeMemorySpace();
            freeImageSpace = VspSystemUtilities.getImageDiskSpace(IMAGE_VOLUME);
        } catch (Exception e) {
            logger.error("Could not read the free resources of the system", e);
            errorMessages.add(MessageDisplayUtil.constructMessageFromResourceBundle(MessageConstants.TEMPLATE_RESOURCE_ERROR,
                    "Could not read the free resources of the system: {0}", new Object[] {e.getMessage()}));
            return false;
        }

        try {
            new ResourceChecker(templateBean, getInstalledTemplate()).checkVAResources(freeDiskSpace, freeMemory,
                    IMAGE_VOLUME, freeImageSpace, memoryReleasedInBytes);
        } catch (VspTemplateResourceException e) {
            errorMessages.add(MessageDisplayUtil.constructMessageFromResourceBundle(
                    MessageConstants.TEMPLATE_INSUFFICIENT_RESOURCES,
                    "The system does not have the resources the template needs: {0}", new Object[] {e.getMessage()}));
            return false;
        }

        if (isPlatformUpgrade && freeDiskSpace < getDiskSpaceWithBackups(templateBean)) {
            warningKeys.add(MessageConstants.TEMPLATE_FUTURE_UPGRADE_WARNING);
        }
        return true;
    }

    /**
     * Adds an error for each VM whose CPU pinning (AddressOnParent of its CPU item) names a core
     * the system does not have, or that pins on a single-core system.
     */
    static void checkCpuPinning(TemplateBean templateBean, int cpuCores, List<String> errorMessages) {
        CpuPinningUtil cpuPinningUtil = new CpuPinningUtil();
        for (VMBean vm : templateBean.getVmBeans()) {
            HardwareItemBean cpu = vm.getHardwareItemBean(TemplateConfig.HW_VCPU_RESOURCE_TYPE);
            if (cpu == null || StringUtils.isBlank(cpu.getAddressOnParent())) {
                continue;
            }
            int result = cpuPinningUtil.isCPUCoreNumberValid(cpuCores, cpu.getAddressOnParent());
            if (result == CpuPinningUtil.NO_CORES_AVAILABLE_FOR_PINNING) {
                errorMessages.add(MessageDisplayUtil.constructMessageFromResourceBundle(
                        MessageConstants.NO_CORES_AVAILABLE_FOR_PINNING,
                        "{0}: CPU cores cannot be pinned, the system has only one CPU core.",
                        new Object[] {vm.getName()}));
            } else if (result != CpuPinningUtil.PINNING_OK) {
                errorMessages.add(MessageDisplayUtil.constructMessageFromResourceBundle(
                        MessageConstants.INVALID_PINNING_SYNTAX,
                        "{0}: the CPU pinning {1} names a core beyond the {2} cores of the system.",
                        new Object[] {vm.getName(), cpu.getAddressOnParent(), String.valueOf(cpuCores)}));
            }
        }
    }

    /**
     * The bytes of all disks plus a backup volume of the same size for each disk with an image,
     * as a platform upgrade reserves them; 0 when a capacity cannot be read.
     */
    private static long getDiskSpaceWithBackups(TemplateBean templateBean) {
        long bytes = 0;
        try {
            for (DiskBean diskBean : templateBean.getDiskSectionBean().getDiskBeans()) {
                bytes += diskBean.capacity();
                if (StringUtils.isNotBlank(diskBean.getFileRef())) {
                    bytes += diskBean.capacity();
                }
            }
        } catch (Exception e) {
            logger.error("Could not add up the disk capacities", e);
            return 0;
        }
        return bytes;
    }

    /**
     * The installed template, or null when none is installed or it cannot be read.
     */
    private static TemplateBean getInstalledTemplate() {
        try {
            return new CurrentlyInstalledTemplateBean().getParsedTemplate();
        } catch (Exception e) {
            logger.error("Could not read the installed template", e);
            return null;
        }
    }

    /**
     * Drops from every VM the hardware items that belong to other configurations. An item without
     * a configuration attribute belongs to all; otherwise the attribute lists configuration ids,
     * separated by spaces or commas.
     */
    static void keepHardwareOfConfiguration(TemplateBean templateBean, String configurationId) {
        for (VMBean vm : templateBean.getVmBeans()) {
            VirtualHardwareSectionBean hardware = vm.getVirtualHardwareSectionBean();
            if (hardware == null) {
                continue;
            }
            List<HardwareItemBean> items = new ArrayList<HardwareItemBean>();
            for (HardwareItemBean item : hardware.getHardwareItemBeans()) {
                if (StringUtils.isBlank(item.getConfiguration())
                        || Arrays.asList(item.getConfiguration().trim().split("[,\\s]+")).contains(configurationId)) {
                    items.add(item);
                }
            }
            hardware.setHardwareItemBeans(items);
            vm.loadDedicatedNics();
        }
    }

    /**
     * Copies the ASG auth file and its DTD into a plugin directory.
     */
    public static void copyAsgFilesToPluginDir(String toDir) {
        new PluginHelper().copyAsgFilesToPluginDir(toDir);
    }

    /**
     * Puts a downloaded plugin of a VM where it is installed from.
     * 
     * @return true, since a plugin was found
     */
    public static boolean processDownloadedPlugins(String downloadedFile, boolean pluginFound, String vmName,
            DownloadedPluginBean pb, TemplateBean parsedTemplate) throws Exception {
        return new TemplatePluginsUtil().handleDownloadedPlugins(downloadedFile, pluginFound, vmName, pb, parsedTemplate);
    }

    /**
     * Moves the downloaded plugins of the template into pluginsDestDir.
     */
    public static void installDownloadedPlugins(TemplateBean templateBean, String pluginsDestDir) throws Exception {
        new TemplatePluginsUtil().installDownloadedPlugins(templateBean, pluginsDestDir);
    }

    /**
     * Builds the shell script that writes the Xen config of the VM into targetDir and registers
     * the domain (VaSetupScript). Memory, CPUs, disks and vifs come from the VM's hardware, the
     * boot and power settings from its properties and Jaltatia section. On an upgrade each vif
     * keeps the MAC address its VM had on the same bridge.
     * 
     * @param numVifsVmHasOnBridge
     *            the vifs of this VM counted so far per bridge, for the MAC lookup
     * @return the script
     * @throws TaskException
     *             when the VM has no valid memory
     */
    public static String createConfigFile(VMBean v, TemplateBean t, String dom0IpAddress, boolean isUpgrade,
            UpgradeMacAddressPreserver upgradeMacAddressPreserver, Map<String, Integer> numVifsVmHasOnBridge,
            String targetDir) throws TaskException {
        logger.info("createConfigFile: " + v.getName());
        VaSetupScript script = new VaSetupScript();
        script.setVaId(v.getName());
        script.setUUId(UUID.randomUUID().toString());
        script.setIpaddressDom0(dom0IpAddress);

        HardwareItemBean memory = v.getHardwareItemBean(TemplateConfig.HW_MEMORY_RESOURCE_TYPE);
        if (memory == null) {
            throw new TaskException("No memory defined for " + v.getName());
        }
        try {
            String memoryMb = Long.toString(memory.getVirtQuantityMb());
            script.setMemory(memoryMb);
            script.setMaxmem(memoryMb);
        } catch (Exception e) {
            throw new TaskException("Invalid memory for " + v.getName() + ": " + e.getMessage());
        }

        String vcpus = "1";
        HardwareItemBean cpu = v.getHardwareItemBean(TemplateConfig.HW_VCPU_RESOURCE_TYPE);
        if (cpu != null) {
            if (StringUtils.isNotBlank(cpu.getVirtQuantity())) {
                vcpus = cpu.getVirtQuantity().trim();
                // 0 asks for one virtual CPU per core of the system
                if ("0".equals(vcpus)) {
                    vcpus = String.valueOf(CpuPinningUtil.getNumberOfCpuCores());
                }
            }
            script.setCpus(getPinnedCpus(v, t, cpu));
            script.setLimit(cpu.getLimit());
            script.setWeight(cpu.getWeight());
        }
        script.setVcpus(vcpus);

        script.setBootloader(getVmProperty(v, TemplateConfig.OVF_VM_BOOTLOADER, TemplateConfig.DEFAULT_VM_BOOTLOADER));
        BootloaderBean bootloaderBean = getBootloaderBean(v, t);
        if (bootloaderBean != null) {
            script.setKernel(bootloaderBean.getKernel());
            script.setExtra(bootloaderBean.getExtra());
        }
        script.setOnPoweroff(getVmProperty(v, "on_poweroff", TemplateConfig.DEFAULT_VM_ON_POWEROFF));
        script.setOnReboot(getVmProperty(v, "on_reboot", TemplateConfig.DEFAULT_VM_ON_REBOOT));
        script.setOnCrash(getVmProperty(v, "on_crash", TemplateConfig.DEFAULT_VM_ON_CRASH));
        String vmType = getVmProperty(v, TemplateConfig.OVF_VM_TYPE, null);
        if (vmType != null) {
            script.setVmType(vmType);
        }
        script.setLocaltime(getVmProperty(v, TemplateConfig.OVF_LOCALTIME, TemplateConfig.OVF_LOCALTIME_DEFAULT));
        try {
            script.setNic(Integer.parseInt(getVmProperty(v, TemplateConfig.OVF_VM_NUMBER_NICS, "1").trim()));
        } catch (NumberFormatException e) {
            logger.warn("Ignoring the invalid number of nics of " + v.getName());
        }
        if (v.getJaltatiaSectionBean() != null && !v.getJaltatiaSectionBean().getConsoleBeans().isEmpty()) {
            script.setConsoleType(v.getJaltatiaSectionBean().getConsoleBeans().get(0).getType());
        }

        // the logical volumes, in the order of the VM's disks
        script.addLvId(null);
        if (v.getDiskBeans() != null) {
            for (DiskBean diskBean : v.getDiskBeans()) {
                script.addLvId(diskBean.getId());
            }
        }

        List<NetworkBean> networks = new ArrayList<NetworkBean>();
        if (t.getNetworkSectionBean() != null) {
            networks = t.getNetworkSectionBean().getNetworkBeans();
        }
        Hashtable<String, List<String>> networkMacAddresses = new Hashtable<String, List<String>>();
        Hashtable<String, String> ethIfBridgeMap = new Hashtable<String, String>();
        List<VifAttribs> vifAttribs = new ArrayList<VifAttribs>();
        associateConnectionAndVirtualNics(v, t, networks, networkMacAddresses, ethIfBridgeMap, vifAttribs, isUpgrade,
                upgradeMacAddressPreserver, numVifsVmHasOnBridge);
        script.setNetworkMacAddresses(networkMacAddresses);
        script.setEthIfBridgeMap(ethIfBridgeMap);
        script.setVifAttribs(vifAttribs);
        script.setPci(generatePciId(v));

        return script.generateSetupScript(targetDir);
    }

    /**
     * Writes the setup script of a VM to scriptFilename, from where it is copied to Dom0 and run.
     * 
     * @return scriptFilename
     */
    public static String copyScriptToDom0(String vmName, String script, String scriptFilename) throws TaskException {
        logger.info("Writing the setup script of " + vmName + " to " + scriptFilename);
        try {
            File scriptFile = new File(scriptFilename);
            FileUtils.writeStringToFile(scriptFile, script);
            scriptFile.setExecutable(true);
        } catch (IOException e) {
            logger.error("Could not write " + scriptFilename, e);
            throw new TaskException("Could not write the setup script of " + vmName + ": " + e.getMessage());
        }
        return scriptFilename;
    }

    /**
     * The value of a VM property, or defaultValue when the VM has no such property or it is blank.
     */
    private static String getVmProperty(VMBean v, String key, String defaultValue) {
        if (v.getProductSectionBean() != null) {
            PropertyBean propertyBean = v.getPropertyBean(key);
            if (propertyBean != null && StringUtils.isNotBlank(propertyBean.getValue())) {
                return propertyBean.getValue();
            }
        }
        return defaultValue;
    }

    /**
     * The AvBootloader of the VM's Jaltatia section, else the template's, else null.
     */
    private static BootloaderBean getBootloaderBean(VMBean v, TemplateBean t) {
        JaltatiaSectionBean vmSection = v.getJaltatiaSectionBean();
        if (vmSection != null && vmSection.getBootloaderBean() != null) {
            return vmSection.getBootloaderBean();
        }
        return (t.getJaltatiaSectionBean() != null) ? t.getJaltatiaSectionBean().getBootloaderBean() : null;
    }

    /**
     * The CPU pinning of the VM with the template's cores mapped onto the system's cores
     * (CpuPinningUtil), worked out on a copy so the template keeps its own numbers.
     */
    private static String getPinnedCpus(VMBean v, TemplateBean t, HardwareItemBean cpu) {
        if (StringUtils.isBlank(cpu.getAddressOnParent())) {
            return null;
        }
        TemplateBean copy = t.deepCopy();
        if (copy != null) {
            VMBean vmCopy = new CpuPinningUtil().setCpuPinningOnTemplateVms(copy).getVmBeanByName(v.getName());
            if (vmCopy != null && vmCopy.getHardwareItemBean(TemplateConfig.HW_VCPU_RESOURCE_TYPE) != null) {
                return vmCopy.getHardwareItemBean(TemplateConfig.HW_VCPU_RESOURCE_TYPE).getAddressOnParent();
            }
        }
        return cpu.getAddressOnParent();
    }

    /**
     * Comma separated, quoted PCI ids of the dedicated NICs assigned to the VM.
     */
    private static String generatePciId(VMBean v) {
        String pciId = "";
        for (DedicatedNic nic : v.getNicBeans()) {
            if (nic.isAssigned()) {
                if (pciId.length() > 0) {
                    pciId += ",";
                }
                pciId += "\"" + nic.getPciId().trim() + "\"";
            }
        }
        return pciId;
    }

    /**
     * Maps the VM's ethernet items (resource type 10) to their bridges and gives each a MAC
     * address: on an upgrade the one the VM had, else a new 00:CA:FE:xx:xx:xx. A vif on a "dummy"
     * bridge only keeps a MAC given in the template. The vif attributes are added to vifAttribs
     * (one per vif) and to the template's list (one per IP key).
     */
    private static void associateConnectionAndVirtualNics(VMBean v, TemplateBean t, List<NetworkBean> networks,
            Hashtable<String, List<String>> networkMacAddresses, Hashtable<String, String> ethIfBridgeMap,
            List<VifAttribs> vifAttribs, boolean isUpgrade, UpgradeMacAddressPreserver upgradeMacAddressPreserver,
            Map<String, Integer> numVifsVmHasOnBridge) {
        Set<String> networkNames = new HashSet<String>();
        for (NetworkBean network : networks) {
            networkNames.add(network.getName());
        }
        Random generator = new Random();

        if (v.getVirtualHardwareSectionBean() == null) {
            return;
        }
        for (HardwareItemBean hib : v.getVirtualHardwareSectionBean().getHardwareItemBeans()) {
            if (!TemplateConfig.HW_VNIC_RESOURCE_TYPE.equals(hib.getResourceType())) {
                continue;
            }
            String bridge = hib.getConnection();
            String ethIf = hib.getAddressOnParent();
            if (ethIf != null) {
                ethIfBridgeMap.put(ethIf, bridge);
            }
            List<String> macList = networkMacAddresses.get(bridge);
            if (macList == null) {
                macList = new ArrayList<String>();
                networkMacAddresses.put(bridge, macList);
            }

            if (TemplateConfig.DUMMY_INTERFACE.equalsIgnoreCase(bridge)) {
                if (StringUtils.isNotBlank(hib.getMacAddr())) {
                    macList.add(hib.getMacAddr());
                }
            } else if (!networkNames.contains(bridge)) {
                logger.error("processing vifs of " + v.getName() + ", Connection " + bridge + " not found in NetworkSection");
            } else {
                String mac = null;
                if (isUpgrade && upgradeMacAddressPreserver != null) {
                    int count = numVifsVmHasOnBridge.containsKey(bridge) ? numVifsVmHasOnBridge.get(bridge) : 0;
                    count++;
                    numVifsVmHasOnBridge.put(bridge, count);
                    mac = upgradeMacAddressPreserver.lookupOldMacAddress(v.getName(), bridge, count);
                }
                if (mac == null) {
                    mac = "00:CA:FE:" + generator.nextInt(10) + generator.nextInt(10) + ":" + generator.nextInt(10)
                            + generator.nextInt(10) + ":" + generator.nextInt(10) + generator.nextInt(10);
                } else {
                    logger.info("Using original MAC address: " + mac);
                }
                macList.add(mac);

                List<String> vifIps = t.getVifIpKeyForPropRef(hib.getAvpropref());
                if (vifIps.isEmpty()) {
                    VifAttribs vifAttrib = new VifAttribs(v.getName(), bridge, "", hib.getAvpropref(), hib.getAvifindex(),
                            mac, hib.getTxqueuelen());
                    vifAttribs.add(vifAttrib);
                    t.getVifAttribs().add(vifAttrib);
                } else {
                    // one IP key (e.g. IPv4 or IPv6) may take several entries: only the first goes to vifAttribs
                    boolean first = true;
                    for (String ipKey : vifIps) {
                        VifAttribs vifAttrib = new VifAttribs(v.getName(), bridge, ipKey, hib.getAvpropref(),
                                hib.getAvifindex(), mac, hib.getTxqueuelen());
                        if (first) {
                            vifAttribs.add(vifAttrib);
                            first = false;
                        }
                        t.getVifAttribs().add(vifAttrib);
                    }
                }
            }
        }
    }
}
