/*
 * Reads an OVF envelope file with XMLBeans into a tree of bean objects, then checks that the tree
 * is consistent. process calls _process, which validates the XML against the schema. _process then
 * copies the References list, the envelope-level sections and the virtual system collection into a
 * new TemplateBean kept in the templateBean field. process then runs the cross-reference, plugin,
 * allocation-unit, uniqueness and CPU cap and weight checks in a fixed order, and the first
 * failing check throws. The id lookup helpers read the templateBean field, so they give answers
 * only after _process has run on this instance.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ovf.envelope.extns.AvBootType;
import com.jaltatia.ovf.envelope.extns.AvVirtualDiskDescType;
import com.jaltatia.ovf.envelope.extns.JaltatiaSectionType;
import com.jaltatia.ovf.envelope.extns.CodeHookType;
import com.jaltatia.ovf.envelope.extns.ConsoleType;
import com.jaltatia.ovf.envelope.extns.GUIExtensionType;
import com.jaltatia.ovf.envelope.extns.PreviousVersionType;
import com.jaltatia.ovf.envelope.extns.SanityHookType;
import com.jaltatia.ovf.envelope.extns.UpgradeType;
import com.jaltatia.ovf.envelope.extns.WebHookType;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.util.CpuPinningUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dmtf.schemas.ovf.envelope.x1.DeploymentOptionSectionType;
import org.dmtf.schemas.ovf.envelope.x1.DiskSectionType;
import org.dmtf.schemas.ovf.envelope.x1.EntityType;
import org.dmtf.schemas.ovf.envelope.x1.EnvelopeDocument;
import org.dmtf.schemas.ovf.envelope.x1.EnvelopeType;
import org.dmtf.schemas.ovf.envelope.x1.FileType;
import org.dmtf.schemas.ovf.envelope.x1.NetworkSectionType;
import org.dmtf.schemas.ovf.envelope.x1.OperatingSystemSectionType;
import org.dmtf.schemas.ovf.envelope.x1.ProductSectionType;
import org.dmtf.schemas.ovf.envelope.x1.RASDType;
import org.dmtf.schemas.ovf.envelope.x1.ReferencesType;
import org.dmtf.schemas.ovf.envelope.x1.SectionType;
import org.dmtf.schemas.ovf.envelope.x1.StartupSectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualDiskDescType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualHardwareSectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualSystemCollectionType;
import org.dmtf.schemas.ovf.envelope.x1.VirtualSystemType;
import org.dmtf.schemas.wbem.wscim.x1.common.CimString;
import org.jdom.JDOMException;

/**
 * Holds the template from its latest parse, and each parse replaces it. Calls that share one
 * instance therefore see whichever template was parsed last.
 */
public class TemplateParser {

    static Logger logger = LoggerHelper.getLogger(TemplateParser.class);

    /**
     * Replaced with an empty TemplateBean at the start of every _process call and filled as the
     * parse goes on. getFileBeanFromId and getDiskBeanFromId read from it, so they must not be
     * called before a parse has set it.
     */
    TemplateBean templateBean;

    /**
     * Scans the given list in order and returns the first bean whose key equals key, ignoring
     * case, or null when none matches. Beans with a null key are skipped. key itself must be
     * non-null because it is the receiver of equalsIgnoreCase. This method does not touch
     * templateBean.
     */
    public PropertyBean getPropertyBean(String key, List<PropertyBean> propertyBeans) {
        for (PropertyBean propertyBean : propertyBeans) {
            if (propertyBean.getKey() != null && key.equalsIgnoreCase(propertyBean.getKey())) {
                return propertyBean;
            }
        }
        return null;

    }

    /**
     * Scans the References file list of the last parsed template and returns the first entry whose
     * id matches value, ignoring case, or null. value must be non-null, and a References bean must
     * have been set by a parse.
     */
    public FileBean getFileBeanFromId(String value) {
        for (FileBean fileBean : templateBean.getReferencesBean().getFileBeans()) {
            if (fileBean.getId() != null && value.equalsIgnoreCase(fileBean.getId())) {
                return fileBean;
            }
        }
        return null;
    }

    /**
     * Accepts either a bare disk id or a path-style reference. Anything after the last "/" is also
     * tried, so "ovf:/disk/vmdisk1" matches a disk with id "vmdisk1" as well as one with the full
     * string as its id. The match ignores case and returns the first hit or null. value must be
     * non-null for the comparison, and the parsed template must have a disk section.
     */
    public DiskBean getDiskBeanFromId(String value) {
        String strippedValue = value;
        if (value != null && value.lastIndexOf("/") != -1) {
            strippedValue = value.substring(value.lastIndexOf("/") + 1);
        }
        for (DiskBean diskBean : templateBean.getDiskSectionBean().getDiskBeans()) {
            if (diskBean.getId() != null
                    && (value.equalsIgnoreCase(diskBean.getId()) || strippedValue.equalsIgnoreCase(diskBean.getId()))) {
                return diskBean;
            }
        }
        return null;
    }

    /**
     * Parses the template, sets the template bean so that the above getters can be used to retrieve various
     * components of the ovf, and runs the consistency checks on it.
     * 
     * @param ovfFileName
     * @throws org.jdom.JDOMException
     * @throws org.apache.xmlbeans.XmlException
     * @throws TemplateInvalidException
     * @throws java.io.IOException
     */
    public TemplateBean process(String ovfFileName) throws JDOMException, XmlException, TemplateInvalidException,
            IOException {
        // Builds the tree with schema validation turned on, and only then runs the checks, because
        // each check compares sections against one another. checkReferences also writes
        // preserveOnUpgrade flags into the disk section beans through checkDiskReference. The
        // returned tree is therefore complete only after the checks pass.
        logger.info("parsing " + ovfFileName);
        TemplateBean b = _process(ovfFileName, true);
        // Any exception from these checks ends processing at once, and the remaining checks are
        // skipped. checkReferences, checkPlugins and checkForCpuPropsLimitAndWeight throw
        // XmlException, while checkUnits and checkPropertiesAreUnique throw
        // TemplateInvalidException.
        checkReferences(b);
        checkPlugins(b);
        checkUnits(b);
        checkPropertiesAreUnique(b);
        checkForCpuPropsLimitAndWeight(b);
        return b;

    }

    // check capacityAllocationUnits and AllocationUnits
    // this should make sure that the strings are one of the standard
    // or that they have the form "... * base^exponent"
    private void checkUnits(TemplateBean b) throws TemplateInvalidException {
        // A template without a disk section passes this half. The VM loop below has no such guard,
        // so every VM must carry a virtual hardware section by the time this runs.
        if (b.diskSectionBean != null) {
            for (DiskBean db : b.diskSectionBean.diskBeans) {
                if (!validByteUnit(db.getCapacityAllocationUnits())) {
                    throw new TemplateInvalidException("Invalid capacityAllocationUnits: "
                            + db.getCapacityAllocationUnits());
                }
            }
        }

        for (VMBean vm : b.getVmBeans()) {
            for (HardwareItemBean hib : vm.getVirtualHardwareSectionBean().getHardwareItemBeans()) {
                // Only memory items have their allocation units checked. Units on other resource
                // types are not examined.
                if (TemplateConfig.HW_MEMORY_RESOURCE_TYPE.equals(hib.getResourceType())) {
                    if (!validByteUnit(hib.getAllocUnits())) {
                        throw new TemplateInvalidException("Invalid AllocationUnits: " + hib.getAllocUnits());
                    }
                }
            }
        }
    }

    /**
     * Returns true for a missing or empty unit, which counts as "not given". It also returns true
     * for one of the four named units in any letter case, and for a string whose "base^exponent"
     * part parses as numbers. Any exception raised while parsing that part gives false.
     */
    private boolean validByteUnit(String s) {

        if (s == null || s.length() == 0) {
            return true;
        }

        String validUnits[] = {"gigabytes", "megabytes", "kilobytes", "bytes"};

        for (String vu : validUnits) {
            if (vu.equalsIgnoreCase(s)) {
                return true;
            }
        }

        try { // look for a "base^exponent" string
            // The text after the first "*" is taken, or the whole string when there is no "*",
            // because indexOf returns -1 and +1 makes 0. The text before the "*" is not examined.
            String str = s.substring(s.indexOf("*") + 1).trim();

            // A missing "^" makes indexOf return -1, and substring(0, -1) throws, which yields
            // false. For example, "byte * 2^20" gives bef "2" and after "20", both parse, and the
            // unit is accepted. "byte * 2^x" fails in Double.valueOf and is rejected.
            String bef = str.substring(0, str.indexOf("^"));
            String after = str.substring(str.indexOf("^") + 1);

            double b = Double.valueOf(bef);
            double af = Double.valueOf(after);

            int a = (int) Math.pow(b, af);

            Long.parseLong(String.valueOf(a));
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Only keys ending in ".ip" must be unique. They share one set across the envelope-level
     * product section and every VM's product section. A key such as "mgmt.ip" therefore clashes
     * even when it is declared in two different VMs. The set compares case-sensitively, unlike
     * getPropertyBean.
     */
    private void checkPropertiesAreUnique(TemplateBean b) throws TemplateInvalidException {
        Set<String> ovfPropKeys = new HashSet<>();

        if (b.getProductSectionBean() != null) {
            for (PropertyBean pb : b.getProductSectionBean().getPropertyBeans()) {

                if (pb.getKey().endsWith(".ip")) {
                    if (!ovfPropKeys.add(pb.getKey())) {
                        throw new TemplateInvalidException("Duplicate Property " + pb.getKey() + " found in template");
                    }
                }
            }
        }
        // VMs without a product section add nothing to the set. Their keys cannot clash with
        // anything.
        if (b.getVmBeans() != null) {
            for (VMBean vm : b.getVmBeans()) {
                if (vm.getProductSectionBean() != null) {
                    for (PropertyBean pb : vm.getProductSectionBean().getPropertyBeans()) {

                        if (pb.getKey().endsWith(".ip")) {
                            if (!ovfPropKeys.add(pb.getKey())) {
                                throw new TemplateInvalidException("Duplicate Property " + pb.getKey()
                                        + " found in template");
                            }
                        }
                    }
                }
            }
        }

        // Runs only after every ".ip" key has passed, so a template with both kinds of duplicate
        // reports the property first.
        checkNetworkPropertiesAreUnique(b);
    }

    /**
     * check whether the network(bridges) in ovf file is unique
     * 
     * @param b
     * @throws TemplateInvalidException
     */
    private void checkNetworkPropertiesAreUnique(TemplateBean b) throws TemplateInvalidException {
        // Compares every pair of network names after trimming, case-sensitively, and throws on the
        // first pair that matches. Names were already rewritten when the section was parsed, so
        // networks named "xenbr0" and "avpublic" both arrive here as "avpublic" and are reported
        // as duplicates. Networks with a null name are skipped.
        logger.info("The start of checkNetworkPropertiesAreUnique()");
        if (b.getNetworkSectionBean() != null) {

            List<NetworkBean> networks = b.getNetworkSectionBean().getNetworkBeans();
            if (networks != null) {
                for (int i = 0; i < networks.size(); i++) {
                    String name1 = networks.get(i).getName();
                    if (name1 != null) {
                        for (int j = i + 1; j < networks.size(); j++) {
                            String name2 = networks.get(j).getName();
                            if (name2 != null && name1.trim().equals(name2.trim())) {
                                String errorMsg = "Duplicate network resource (bridge) '" + name1
                                        + "' found in template";
                                logger.error(errorMsg);
                                throw new TemplateInvalidException(errorMsg);
                            }
                        }
                    }
                }
            }
        }
        logger.info("The end of checkNetworkPropertiesAreUnique()");
    }

    /**
     * Checks that every reference in the tree points at something that exists. File ids from
     * References back the fileRefs of disks and hooks, and disk ids back the HostResource of VM
     * disk items. The ids match exactly and case-sensitively, unlike the case-insensitive lookup
     * helpers. The method ends by checking network connections and merging the extension-section
     * disk flags.
     */
    private void checkReferences(TemplateBean b) throws XmlException {
        Set<String> fileIds = new HashSet<>();

        if (b.getReferencesBean() != null && b.getReferencesBean().getFileBeans() != null) {
            for (FileBean fb : b.getReferencesBean().getFileBeans()) {
                fileIds.add(fb.getId());
            }
        }

        if (b.getDiskSectionBean() != null && b.getDiskSectionBean().getDiskBeans() != null) {
            for (DiskBean db : b.getDiskSectionBean().getDiskBeans()) {
                // A disk without a fileRef passes. Only a fileRef that names no file in References
                // is rejected.
                if (db.getFileRef() != null && !fileIds.contains(db.getFileRef())) {
                    String errorMsg = "Disk refers to non-existent fileRef " + db.getFileRef();
                    logger.error(errorMsg);
                    throw new XmlException(errorMsg);
                }
            }
        }

        if (b.getJaltatiaSectionBean() != null && b.getJaltatiaSectionBean().getWebHookBeans() != null) {
            for (WebHookBean whb : b.getJaltatiaSectionBean().getWebHookBeans()) {
                if (whb.getFileRef() != null && !fileIds.contains(whb.getFileRef())) {
                    String errorMsg = "WebHook refers to non-existent fileRef " + whb.getFileRef();
                    logger.error(errorMsg);
                    throw new XmlException(errorMsg);
                }
            }
        }

        // Code hooks get two tests. The first rejects a fileRef that names a missing file and lets
        // a null fileRef through. The second then rejects that null, so every code hook must name
        // an existing file, while web and sanity hooks may leave fileRef out.
        if (b.getJaltatiaSectionBean() != null && b.getJaltatiaSectionBean().getCodeHookBeans() != null) {
            for (CodeHookBean chb : b.getJaltatiaSectionBean().getCodeHookBeans()) {
                if (chb.getFileRef() != null && !fileIds.contains(chb.getFileRef())) {
                    String errorMsg = "CodeHook refers to non-existent fileRef " + chb.getFileRef();
                    logger.error(errorMsg);
                    throw new XmlException(errorMsg);
                }

                if (chb.getFileRef() == null) {
                    String errorMsg = "fileRef is not defined in not defined in the codeHook for " + chb.getName();
                    logger.error(errorMsg);
                    throw new XmlException(errorMsg);
                }

            }
        }

        if (b.getJaltatiaSectionBean() != null && b.getJaltatiaSectionBean().getSanityHookBeans() != null) {
            for (SanityHookBean shb : b.getJaltatiaSectionBean().getSanityHookBeans()) {
                if (shb.getFileRef() != null && !fileIds.contains(shb.getFileRef())) {
                    String errorMsg = "SanityHook refers to non-existent fileRef " + shb.getFileRef();
                    logger.error(errorMsg);
                    throw new XmlException(errorMsg);
                }
            }
        }

        // Disk ids come from the disk section as parsed. HostResource values on hardware items
        // were cut to their last path segment during parsing, so "ovf:/disk/vmdisk1" in an item is
        // compared here as "vmdisk1".
        Set<String> diskIds = new HashSet<>();

        if (b.getDiskSectionBean() != null && b.getDiskSectionBean().getDiskBeans() != null) {
            for (DiskBean db : b.getDiskSectionBean().getDiskBeans()) {
                diskIds.add(db.getId());
            }
        }

        // VMs whose hardware section or item list is absent skip the disk test, but their sanity
        // hooks are still checked below.
        for (VMBean vm : b.getVmBeans()) {
            if (vm.getVirtualHardwareSectionBean() != null
                    && vm.getVirtualHardwareSectionBean().getHardwareItemBeans() != null) {
                for (HardwareItemBean hib : vm.getVirtualHardwareSectionBean().getHardwareItemBeans()) {
                    // Only disk items are checked. Their HostResource must be one of the disk ids
                    // collected above, or the template is rejected.
                    if (TemplateConfig.HW_DISK_RESOURCE_TYPE.equals(hib.getResourceType())) {
                        String diskId = hib.getHostResource();
                        if (!diskIds.contains(diskId)) {
                            String errorMsg = "VirtualHardwareSection " + diskId
                                    + " doesn't refer to an existent disk";
                            logger.error(errorMsg);
                            throw new XmlException(errorMsg);
                        }
                    }
                }
            }

            // check sanityHooks in VMBean
            if (vm.getJaltatiaSectionBean() != null && vm.getJaltatiaSectionBean().getSanityHookBeans() != null) {
                for (SanityHookBean shb : vm.getJaltatiaSectionBean().getSanityHookBeans()) {
                    if (shb.getFileRef() != null && !fileIds.contains(shb.getFileRef())) {
                        logger.error("SanityHook refers to non-existent fileRef " + shb.getFileRef());
                        throw new XmlException("Error: SanityHook refers to non-existent fileRef " + shb.getFileRef()
                                + ".");
                    }
                }
            }
        }

        // Connections are checked before the disk merge, so a template with a bad connection never
        // gets its preserveOnUpgrade flags copied.
        checkNetworkSectionReference(b);
        checkDiskReference(b);
    }

    /**
     * check the limit and weight values defined in OVF for cpu
     * 
     * @param template
     * @throws org.apache.xmlbeans.XmlException
     */
    public void checkForCpuPropsLimitAndWeight(TemplateBean template) throws XmlException {
        // check for limit and weight values specified in OVF
        int limit = 0;
        // Checks the vCPU item of each VM. A Limit (CPU cap), when given, must be at least 0, and
        // Limit/100 must not exceed the VM's CPU count. A Weight, when given, must lie in
        // 1..65535. An empty or missing value is not checked. limit and weight are reused from one
        // VM to the next.
        int weight = 0;
        HardwareItemBean hib = null;
        for (VMBean v : template.getVmBeans()) {
            // Looks up the VM's vCPU item by resource type. A VM without one skips both checks.
            hib = v.getHardwareItemBean(TemplateConfig.HW_VCPU_RESOURCE_TYPE);
            if (hib != null) {
                if (hib.getLimit() != null && !"".equals(hib.getLimit())) {
                    try {
                        limit = Integer.parseInt(hib.getLimit().trim());
                        // The CPU count comes from VirtualQuantity, and defaults to 1 when that is
                        // absent or blank. A quantity of 0 is replaced by the host's core count
                        // from CpuPinningUtil.
                        int vcpus = 1;
                        if (hib.getVirtQuantity() != null && !"".equals(hib.getVirtQuantity().trim())) {
                            vcpus = Integer.parseInt(hib.getVirtQuantity());
                            if (vcpus == 0) {
                                vcpus = CpuPinningUtil.getNumberOfCpuCores();
                            }
                        } else {
                            vcpus = 1;
                        }
                        // The limit is in percent of one CPU. With VirtualQuantity 2, a limit of
                        // 200 gives 2.0 and passes, while 250 gives 2.5 and is rejected. With no
                        // quantity the count is 1, so the cap can be at most 100. The double
                        // division keeps 150/100 at 1.5 rather than truncating it to 1.
                        if (limit < 0 || (double) limit / 100 > vcpus) {
                            throw new XmlException("Invalid value (" + hib.getLimit()
                                    + ") for CPU Cap. Valid value should be >=0 and (limit/100) "
                                    + "should be <= VirtualQuantity.");
                        }
                    } catch (Exception e) {
                        // Both a non-numeric value and the range exception thrown just above land
                        // here and are rethrown with the same message. The caller cannot tell a
                        // bad number from an out-of-range one.
                        throw new XmlException("Invalid value (" + hib.getLimit()
                                + ") for CPU Cap. Valid value should be >=0 and (limit/100) "
                                + "should be <= VirtualQuantity.");
                    }
                }
                if (hib.getWeight() != null && !"".equals(hib.getWeight())) {
                    try {
                        weight = Integer.parseInt(hib.getWeight().trim());
                        // Both bounds are inclusive. For example, 1 and 65535 pass, while 0 and
                        // 65536 are rejected.
                        if (weight < 1 || weight > 65535) {
                            throw new XmlException("Invalid value (" + hib.getWeight()
                                    + ") for CPU Weight. Valid value is within range from 1 to 65535.");
                        }
                    } catch (Exception e) {
                        throw new XmlException("Invalid value (" + hib.getWeight()
                                + ") for CPU Weight. Valid value is within range from 1 to 65535.");
                    }
                }
            }
        }

    }

    /**
     * check the plugins in OVF, currently only support one plugin that is postinstall
     * 
     * @param template
     * @throws org.apache.xmlbeans.XmlException
     */
    private void checkPlugins(TemplateBean template) throws XmlException {
        // A null template, or one without an extension section, passes. Among the extension
        // section's code hooks, plugin types are compared to the postinstall name ignoring case.
        // The second postinstall hook throws, and hooks of any other type may appear any number of
        // times.
        if (template != null && template.getJaltatiaSectionBean() != null) {
            boolean hasPlugin = false;

            List<CodeHookBean> listofCodeHookBean = template.getJaltatiaSectionBean().getCodeHookBeans();

            for (CodeHookBean codeHookBean : listofCodeHookBean) {
                // check whether it is a postinstall plugin
                if (codeHookBean.getPluginType().equalsIgnoreCase(PluginConstants.pluginType.postinstall.toString())) {
                    if (hasPlugin) {
                        String errorMsg = "There is more than one postinstall plugin in the template.";
                        logger.error(errorMsg);
                        throw new XmlException(errorMsg);
                    } else {
                        hasPlugin = true;
                    }
                }
            }
        }
    }

    /**
     * Every hardware item with a Connection must name a network from the network section, compared
     * after trimming on both sides. When there is no network section the name list stays empty, so
     * any connection fails. Both the connection "xenbr0" and the network "xenbr0" were turned into
     * "avpublic" during parsing, so that pair still matches.
     */
    private void checkNetworkSectionReference(TemplateBean b) throws XmlException {
        logger.info("The start of checkNetworkSectionReference()");

        List<String> networkPropertiesNames = new ArrayList<>();

        if (b.getNetworkSectionBean() != null) {
            List<NetworkBean> networks = b.getNetworkSectionBean().getNetworkBeans();
            if (networks != null) {
                for (NetworkBean network : networks) {
                    String name = network.getName();
                    if (name != null) {
                        logger.info("Add " + name + " into the network name list.");
                        networkPropertiesNames.add(name);
                    }
                }
            }
        }

        // Items without a Connection, such as disks or memory, are not checked.
        if (b.getVmBeans() != null) {
            for (VMBean vm : b.getVmBeans()) {

                if (vm.getVirtualHardwareSectionBean() != null
                        && vm.getVirtualHardwareSectionBean().getHardwareItemBeans() != null) {

                    for (HardwareItemBean hib : vm.getVirtualHardwareSectionBean().getHardwareItemBeans()) {
                        if (hib.getConnection() != null) {
                            boolean nonexistent = true;
                            for (String networkPropertieName : networkPropertiesNames) {
                                if (networkPropertieName.trim().equals(hib.getConnection().trim())) {
                                    nonexistent = false;
                                }
                            }
                            if (nonexistent) {
                                String errorMsg = "Template Error: The VirtualHardwareSection refers to a non-existent "
                                        + "network resource (bridge) '" + hib.getConnection() + "'";
                                logger.error(errorMsg);
                                throw new XmlException(errorMsg);
                            }
                        }
                    }
                }
            }
        }

        logger.info("The end of checkNetworkSectionReference()");
    }

    /**
     * Each disk listed in the envelope-level extension section must also exist in the disk
     * section. When it does, its preserveOnUpgrade flag is copied onto the disk-section bean,
     * which is where the rest of the tree looks. A missing disk section therefore rejects any
     * listed disk. Extension sections inside VMs are not consulted.
     */
    private void checkDiskReference(TemplateBean t) throws XmlException {

        DiskSectionBean diskSectionBean = t.getDiskSectionBean();
        JaltatiaSectionBean jaltatiaSectionBean = t.getJaltatiaSectionBean();
        if (jaltatiaSectionBean != null && jaltatiaSectionBean.getDiskBeans() != null) {
            for (DiskBean diskBean : t.getJaltatiaSectionBean().getDiskBeans()) {
                if (diskSectionBean != null && diskSectionBean.getDiskBeanById(diskBean.getId()) != null) {
                    // then we need to update the diskBean with preserveOnUpgrade information
                    boolean preserveOnUpgrade = diskBean.getPreserveOnUpgrade();
                    diskSectionBean.getDiskBeanById(diskBean.getId()).setPreserveOnUpgrade(preserveOnUpgrade);
                } else {
                    // return invalid template error
                    String errorMsg = "Disk bean with id " + diskBean.getId()
                            + "in JaltatiaSection is not defined in DiskSection";
                    logger.error(errorMsg);
                    throw new XmlException(errorMsg);
                }
            }
        }
    }

    /**
     * performs the template parsing work
     * 
     * @param ovfFileName
     * @param validate
     * @throws org.apache.xmlbeans.XmlException
     * @throws TemplateInvalidException
     * @throws java.io.IOException
     */
    public TemplateBean _process(String ovfFileName, boolean validate) throws XmlException, TemplateInvalidException,
            IOException {
        // Parses ovfFileName and rebuilds templateBean, without running the consistency checks
        // that process adds. With validate set to false, schema errors are still collected but do
        // not stop the parse. Every failure inside the try, including TemplateInvalidException
        // from the duplicate-section and compression rules, leaves as an XmlException that carries
        // only the original message.
        logger.info("_process() entered. ovfFileName = " + ovfFileName + " - validate = " + validate);

        templateBean = new TemplateBean();
        List<XmlError> xmlErrors = new ArrayList<>();
        // The error listener gathers each schema violation into xmlErrors while validate() runs,
        // so the full list is available for logging afterwards.
        XmlOptions validationOptions = new XmlOptions();
        validationOptions.setErrorListener(xmlErrors);
        File ovfFile = new File(ovfFileName);

        try {
            // Loading with line-number tracking lets each XmlError report where in the file it was
            // found.
            EnvelopeDocument envDoc = EnvelopeDocument.Factory.parse(ovfFile, new XmlOptions().setLoadLineNumbers());
            boolean isValid = envDoc.validate(validationOptions);
            if (validate && !isValid) {
                logger.error("following is the list of validation errors:");
                for (XmlError xmlError : xmlErrors) {
                    logger.error(xmlError.getMessage());
                }
                // This exception is caught by the handler below and replaced by one that holds
                // only the text "Invalid template.". The per-error detail survives only in the log
                // lines written just above.
                throw new XmlException("Invalid template.",
                        new Exception("first error: "
                                + (xmlErrors.isEmpty() ? "" : xmlErrors.get(0).getMessage())), xmlErrors);
            } else {
                EnvelopeType type = envDoc.getEnvelope();

                // References Section
                ReferencesBean referencesBean = new ReferencesBean();

                ReferencesType referencesType = type.getReferences();

                // Every File entry becomes a FileBean in document order. Size is kept as a string,
                // and the Reference list is set on the template before the sections that refer to
                // it are read.
                FileType[] fileArray = referencesType.getFileArray();
                for (FileType file : fileArray) {
                    FileBean fileBean = new FileBean();

                    fileBean.setId(file.getId());
                    fileBean.setHref(file.getHref());

                    if (file.getSize() != null) {
                        fileBean.setSize(file.getSize().toString());
                    }
                    // An empty compression attribute counts as none. Otherwise only "gzip",
                    // "bzip2" and "tgz" are accepted, compared case-sensitively, and any other
                    // value rejects the whole template.
                    if (file.getCompression() != null && file.getCompression().length() > 0) {
                        if ("gzip".equals(file.getCompression()) || "bzip2".equals(file.getCompression())
                                || "tgz".equals(file.getCompression())) {
                            fileBean.setCompression(file.getCompression());
                        } else {
                            throw new TemplateInvalidException("Unsupported file compression: " + file.getCompression());
                        }

                    }
                    referencesBean.getFileBeans().add(fileBean);
                }

                templateBean.setReferencesBean(referencesBean);

                // Sections
                SectionType[] sections = type.getSectionArray();

                // Each envelope-level section type may appear at most once, and a second one is
                // detected by the bean already being set. These sections are parsed before the
                // virtual system collection, so VM disk items can find their disk beans in the
                // disk section.
                for (SectionType section : sections) {
                    if (section instanceof DeploymentOptionSectionType) {
                        if (templateBean.getDeploymentOptionSectionBean() != null) {
                            throw new TemplateInvalidException(
                                    "There are 2 Deployment Option Sections in the ovf file.");
                        }
                        DeploymentOptionSectionBean deploymentOptionSectionBean = _parseDeploymentOptionsSectionType(
                                (DeploymentOptionSectionType) section);
                        templateBean.setDeploymentOptionSectionBean(deploymentOptionSectionBean);

                    }

                    if (section instanceof DiskSectionType) {
                        if (templateBean.getDiskSectionBean() != null) {
                            throw new TemplateInvalidException("There are 2 Disk Sections in the ovf file.");
                        }

                        DiskSectionBean diskSectionBean = _parseDiskSectionType((DiskSectionType) section);

                        templateBean.setDiskSectionBean(diskSectionBean);
                    }

                    if (section instanceof NetworkSectionType) {
                        if (templateBean.getNetworkSectionBean() != null) {
                            throw new TemplateInvalidException("There are 2 Network Sections in the ovf file.");
                        }
                        NetworkSectionBean networkSectionBean = _parseNetworkSectionType((NetworkSectionType) section);

                        templateBean.setNetworkSectionBean(networkSectionBean);
                    }

                    if (section instanceof JaltatiaSectionType) {

                        if (templateBean.getJaltatiaSectionBean() != null) {
                            throw new TemplateInvalidException("There are 2 Jaltatia Sections in the ovf file.");
                        }

                        JaltatiaSectionBean jaltatiaSectionBean = _parseJaltatiaSectionType((JaltatiaSectionType) section);
                        templateBean.setJaltatiaSectionBean(jaltatiaSectionBean);
                    }

                    // This guard covers only envelope-level product sections. A product section
                    // inside the virtual system collection later replaces this one without any
                    // duplicate check.
                    if (section instanceof ProductSectionType) {
                        if (templateBean.getProductSectionBean() != null) {
                            throw new TemplateInvalidException("There are 2 Products Sections in the ovf file.");
                        }
                        ProductSectionBean productSectionBean = _parseProductSectionType((ProductSectionType) section);
                        templateBean.setProductSectionBean(productSectionBean);
                    }
                }

                // VirtualSystemCollection

                EntityType entityType = type.getContent();

                // A collection content is parsed into VM beans. Each VirtualSystem child becomes
                // one VMBean, and the collection's own sections fill the startup and product data.
                if (entityType instanceof VirtualSystemCollectionType) {
                    VirtualSystemCollectionType virtualSystemCollectionType = (VirtualSystemCollectionType) entityType;
                    _parseVirtualSystemCollectionType(virtualSystemCollectionType, templateBean);
                }

                if (entityType instanceof VirtualSystemType) {
                    VirtualSystemType virtualSystemType = (VirtualSystemType) entityType;
                    _parseVirtualSystemType(virtualSystemType, templateBean);
                }
            }
        } catch (Exception e) {
            // Wrapping with only the message drops the original cause and its stack, which is why
            // callers of process see XmlException for parse-time TemplateInvalidException as well.
            throw new XmlException(e.getMessage());
        } finally {
            // Logs the end of the parse whether it succeeded or failed.
            logger.info("_process() finished. ovfFileName = " + ovfFileName + " - validate = " + validate);
        }
        return templateBean;

    }

    private void _parseVirtualSystemType(VirtualSystemType virtualSystemType, TemplateBean templateBean) {
        throw new RuntimeException("not implemented");
        // TODO: Implement this.
    }

    /**
     * Records the collection id, then reads the collection's own sections, and then reads each
     * VirtualSystem child into a VMBean. The envelope-level disk section and References must
     * already be set, because disk items and file links are resolved against them while each VM is
     * built.
     */
    protected void _parseVirtualSystemCollectionType(VirtualSystemCollectionType virtualSystemCollectionType,
            TemplateBean templateBean) throws TemplateInvalidException {

        templateBean.setVscId(virtualSystemCollectionType.getId());

        SectionType[] anySectionTypes = virtualSystemCollectionType.getSectionArray();

        for (SectionType anySection : anySectionTypes) {
            if (anySection instanceof StartupSectionType) {
                StartupSectionBean startupSectionBean = new StartupSectionBean();

                // The integer attributes order, startDelay and stopDelay are stored as decimal
                // strings. A second startup section would replace the first, because the bean is
                // set again.
                StartupSectionType.Item[] items = ((StartupSectionType) anySection).getItemArray();

                for (StartupSectionType.Item item : items) {
                    ItemBean itemBean = new ItemBean();
                    itemBean.setId(item.getId());
                    itemBean.setOrder(Integer.toString(item.getOrder()));
                    itemBean.setStartDelay(Integer.toString(item.getStartDelay()));
                    itemBean.setStartAction(item.getStartAction());
                    itemBean.setStopDelay(Integer.toString(item.getStopDelay()));
                    itemBean.setStopAction(item.getStopAction());

                    startupSectionBean.getItemBeans().add(itemBean);
                }

                templateBean.setStartupSectionBean(startupSectionBean);
            }

            // Parse productSection here
            if (anySection instanceof ProductSectionType) {
                ProductSectionBean productSectionBean = _parseProductSectionType((ProductSectionType) anySection);
                // Replaces any product section set at envelope level in _process.
                templateBean.setProductSectionBean(productSectionBean);
            }
        }

        EntityType[] entityTypes = virtualSystemCollectionType.getContentArray();

        // Only VirtualSystem children become VMs. Any other content type found in the collection
        // is passed over.
        for (EntityType entity : entityTypes) {
            if (entity instanceof VirtualSystemType) {
                VMBean vmBean = new VMBean();

                // The VM name is the VirtualSystem's id attribute.
                vmBean.setName(((VirtualSystemType) entity).getId());
                logger.info("TemplateParser.process()-> vmBean.getName() = " + vmBean.getName());
                SectionType[] sectionTypes = ((VirtualSystemType) entity).getSectionArray();

                for (SectionType sectionType : sectionTypes) {
                    if (sectionType instanceof VirtualHardwareSectionType) {
                        VirtualHardwareSectionBean virtualHardwareSectionBean = new VirtualHardwareSectionBean();
                        VirtualHardwareSectionType hardwareSection = (VirtualHardwareSectionType) sectionType;

                        logger.info("transport: " + hardwareSection.getTransport());
                        virtualHardwareSectionBean.setTransport(hardwareSection.getTransport());

                        RASDType[] items = hardwareSection.getItemArray();
                        for (RASDType item : items) {
                            HardwareItemBean hardwareItemBean = new HardwareItemBean();

                            if (item.getConfiguration() != null) {
                                logger.info("Setting Configuration: " + item.getConfiguration());
                                hardwareItemBean.setConfiguration(item.getConfiguration().trim());
                            }

                            // Attributes outside the OVF schema are read by qualified name in the
                            // extension namespace through an XmlCursor, which returns null when
                            // the attribute is absent.
                            String avpropref = item.newCursor().getAttributeText(
                                    new QName("http://www.jaltatia.com/ovf/envelope/extns", "avpropref"));
                            if (avpropref != null) {
                                logger.info("Setting Avpropref: " + avpropref);
                                hardwareItemBean.setAvpropref(avpropref);
                            }

                            String avifindex = item.newCursor().getAttributeText(
                                    new QName("http://www.jaltatia.com/ovf/envelope/extns", "avifindex"));

                            // When avifindex is given, it also becomes AddressOnParent and
                            // VirtualQuantity. For example, avifindex "1" sets all three to "1".
                            // The item's own AddressOnParent element is then ignored.
                            if (avifindex != null) {
                                logger.info("Setting Avifindex: " + avifindex);
                                hardwareItemBean.setAvifindex(avifindex);
                                // AddressOnParent -> virtQuantity
                                hardwareItemBean.setAddressOnParent(hardwareItemBean.getAvifindex());
                                hardwareItemBean.setVirtQuantity(hardwareItemBean.getAddressOnParent());
                            } else {
                                // Without avifindex, AddressOnParent becomes VirtualQuantity, and
                                // an "eth" prefix is dropped to form avifindex. For example,
                                // "eth2" gives avifindex "2", while "3" stays "3".
                                if (item.getAddressOnParent() != null) {
                                    logger.info("Setting AddressOnParent: " + item.getAddressOnParent().getStringValue());
                                    hardwareItemBean.setAddressOnParent(item.getAddressOnParent().getStringValue());

                                    // AddressOnParent -> virtQuantity
                                    hardwareItemBean.setVirtQuantity(hardwareItemBean.getAddressOnParent());

                                    // the number part of an addressOnParent like eth0 goes into
                                    // hardwareItemBean.avifindex

                                    String trimAvifindex = hardwareItemBean.getAddressOnParent().trim();
                                    if (trimAvifindex.startsWith("eth")) {
                                        // An eth address like eth2, make 2 out of it
                                        trimAvifindex = trimAvifindex.substring(3);
                                    }
                                    logger.info("Setting Avifindex: " + trimAvifindex);
                                    hardwareItemBean.setAvifindex(trimAvifindex);
                                }
                            }

                            String txqlen = item.newCursor().getAttributeText(
                                    new QName("http://www.jaltatia.com/ovf/envelope/extns", "txqueuelen"));
                            if (txqlen != null) {
                                logger.info("found vif attribute txqueuelen = " + txqlen);
                                hardwareItemBean.setTxqueuelen(txqlen);
                            }

                            if (item.getAllocationUnits() != null) {
                                logger.info("item AllocationUnits: " + item.getAllocationUnits().getStringValue());
                                hardwareItemBean.setAllocUnits(item.getAllocationUnits().getStringValue());
                            }
                            if (item.getAutomaticAllocation() != null) {
                                logger.info("AutomaticAllocation: " + item.getAutomaticAllocation().getStringValue());
                                hardwareItemBean.setAutomaticAllocation(item.getAutomaticAllocation().getStringValue());
                            }
                            if (item.getDescription() != null) {
                                logger.info("Description: " + item.getDescription().getStringValue());
                                hardwareItemBean.setDesc(item.getDescription().getStringValue());
                            }
                            if (item.getResourceType() != null) {
                                logger.info("ResourceType: " + item.getResourceType().getStringValue());
                                hardwareItemBean.setResourceType(item.getResourceType().getStringValue());
                            }
                            // An explicit VirtualQuantity overrides the value copied from
                            // AddressOnParent or avifindex above. It is overridden in turn by the
                            // resource type "34" branch and by a matched disk's capacity below.
                            if (item.getVirtualQuantity() != null) {
                                logger.info("VirtualQuantity: " + item.getVirtualQuantity().getStringValue());
                                hardwareItemBean.setVirtQuantity(item.getVirtualQuantity().getStringValue());
                            }
                            if (item.getWeight() != null) {
                                logger.info("Weight: " + item.getWeight().getStringValue());
                                // Weight and Limit are stored trimmed. The CPU check trims them
                                // again before parsing.
                                hardwareItemBean.setWeight(item.getWeight().getStringValue().trim());
                            }
                            if (item.getLimit() != null) {
                                logger.info("Limit: " + item.getLimit().getStringValue());
                                hardwareItemBean.setLimit(item.getLimit().getStringValue().trim());
                            }
                            if (item.getAddress() != null) {
                                logger.info("Address: " + item.getAddress().getStringValue());
                                hardwareItemBean.setMacAddr(item.getAddress().getStringValue());
                            }

                            // Only the first Connection is kept, because the loop breaks after one
                            // pass. "xenbr0", in any case, becomes "avpublic", which matches the
                            // renaming of network names so that checkNetworkSectionReference still
                            // finds the network.
                            if (item.getConnectionArray() != null) {
                                // only the first connection is used
                                for (CimString cim : item.getConnectionArray()) {
                                    logger.info("Connection: " + cim.getStringValue());

                                    // a connection to xenbr0 is mapped to avpublic
                                    if ("xenbr0".equalsIgnoreCase(cim.getStringValue())) {
                                        hardwareItemBean.setConnection("avpublic");
                                    } else {
                                        hardwareItemBean.setConnection(cim.getStringValue());
                                    }
                                    break;
                                }
                            }

                            // For resource type "34", MappingBehavior and Reservation are read
                            // directly, so both must be present on such items. A MappingBehavior
                            // of 0 gives required true, and any other value gives false.
                            // VirtualQuantity is reset to AddressOnParent, discarding a
                            // VirtualQuantity read above.
                            if (item.getResourceType() != null && item.getResourceType().getStringValue().equals("34")) {
                                logger.info("PCI Passthrough found: " + item.getMappingBehavior().getIntValue());

                                // Set the required field depending on mappingBehaviour
                                // A value of 0 in mappingbehaviour means required is true
                                if (item.getMappingBehavior().getIntValue() == 0) {
                                    hardwareItemBean.setRequired(true);
                                } else {
                                    hardwareItemBean.setRequired(false);
                                }

                                hardwareItemBean.setReservation(item.getReservation().getStringValue());

                                // Set the neededPciPassthroughResources value
                                // The value of neededPciPassthroughResource is the addressOnParent of item, fixed number
                                hardwareItemBean.setVirtQuantity(hardwareItemBean.getAddressOnParent());
                            }

                            // The bean is added to the section before the disk handling below.
                            // Later changes to it still show in the list, because the list holds
                            // the same object.
                            virtualHardwareSectionBean.getHardwareItemBeans().add(hardwareItemBean);

                            // Only the first HostResource of a disk item is used, and a disk item
                            // without one rejects the template. The id is cut to its last path
                            // segment. For example, "ovf:/disk/vmdisk1" becomes "vmdisk1", while
                            // "ovf:/disk/" is kept whole because its last "/" is the final
                            // character. A matching disk is added to the VM, and its capacity
                            // becomes the item's VirtualQuantity. An unmatched id is not rejected
                            // here; checkReferences rejects it later.
                            if (item.getResourceType() != null && item.getResourceType().getStringValue().equals(TemplateConfig.HW_DISK_RESOURCE_TYPE)) {
                                // for a disk item, set the hostResource - can be only 1 hostResource

                                CimString[] cimStringArray = item.getHostResourceArray();
                                if (cimStringArray == null || cimStringArray.length == 0) {
                                    throw new TemplateInvalidException("Disk item in VirtualHardwareSection has no HostResource");
                                }
                                String itemDiskId = cimStringArray[0].getStringValue();

                                if (itemDiskId.lastIndexOf("/") >= 0 && itemDiskId.lastIndexOf("/") < itemDiskId.length() - 1) {
                                    itemDiskId = itemDiskId.substring(itemDiskId.lastIndexOf("/") + 1);
                                }
                                hardwareItemBean.setHostResource(itemDiskId);
                                // With no disk section, an empty list means no disk is attached.
                                // The HostResource is still recorded so that checkReferences can
                                // reject it.
                                List<DiskBean> diskBeanList = templateBean.getDiskSectionBean() != null
                                        ? templateBean.getDiskSectionBean().getDiskBeans() : new ArrayList<DiskBean>();
                                for (DiskBean diskBean : diskBeanList) {
                                    if (itemDiskId.equals(diskBean.getId())) {
                                        vmBean.addDiskBean(diskBean);
                                        // add capacity
                                        hardwareItemBean.setVirtQuantity(diskBean.getCapacity());
                                        break;
                                    }
                                }
                            }

                        } // end of for loop
                        vmBean.setVirtualHardwareSectionBean(virtualHardwareSectionBean);
                    }

                    if (sectionType instanceof OperatingSystemSectionType) {
                        OperatingSystemSectionType osType = (OperatingSystemSectionType) sectionType;
                        logger.info("osId = " + osType.getId());
                        // The OS section's numeric id is stored as a string.
                        vmBean.setOperatingSystemId(osType.getId().toString());
                    }

                    // JaltatiaSection
                    if (sectionType instanceof JaltatiaSectionType) {
                        JaltatiaSectionBean jaltatiaSectionBean = _parseJaltatiaSectionType((JaltatiaSectionType) sectionType);
                        // VM-level extension and product sections are stored on the VMBean and do
                        // not replace the envelope-level ones. checkReferences later checks only
                        // the sanity hooks from a VM-level extension section.
                        vmBean.setJaltatiaSectionBean(jaltatiaSectionBean);
                    }

                    // Parse productSection here
                    if (sectionType instanceof ProductSectionType) {
                        ProductSectionBean productSectionBean = _parseProductSectionType((ProductSectionType) sectionType);
                        vmBean.setProductSectionBean(productSectionBean);
                    }
                }

                // set the file beans that are associated with this vm
                // let's iterate over the templateBean.ReferencesBean and the current vmbean's DiskBeans
                // and find all matches and put them in FileBeans.

                ReferencesBean rb = templateBean.getReferencesBean();
                // Links files to this VM. For each file in References, the first of this VM's
                // disks whose fileRef equals the file id gets that file, and the file is added to
                // the VM. If two disks of one VM name the same file, only the first is linked,
                // because of the break.
                List<FileBean> fileBeansList = rb.getFileBeans();

                List<DiskBean> diskBeanList = vmBean.getDiskBeans();

                if (diskBeanList == null) {
                    logger.info("diskBeanList is null");
                } else {
                    // get each of the fileBean
                    for (FileBean fileBean : fileBeansList) {
                        logger.info("fileBean.getId is " + fileBean.getId());

                        // and loop through each of the diskBean
                        for (DiskBean diskBean : diskBeanList) {
                            logger.info("diskBean.getId() is " + diskBean.getId());
                            if (fileBean.getId().equals(diskBean.getFileRef())) {
                                // we have a match
                                logger.info("found a match for file bean id " + fileBean.getId());
                                vmBean.addFileBean(fileBean);
                                diskBean.setFileBean(fileBean);
                                break;
                            }
                        }

                    }
                }

                // VMs are added in document order, after all of their sections have been read.
                templateBean.getVmBeans().add(vmBean);
            }
        }
    }

    /**
     * Copies id, capacity, capacityAllocationUnits and fileRef for each disk without checking
     * them. The units are checked by checkUnits and the fileRef by checkReferences once the whole
     * tree exists.
     */
    private DiskSectionBean _parseDiskSectionType(DiskSectionType diskSectionType) {
        DiskSectionBean diskSectionBean = new DiskSectionBean();
        VirtualDiskDescType[] diskTypes = diskSectionType.getDiskArray();
        for (VirtualDiskDescType diskType : diskTypes) {
            logger.info("diskId: " + diskType.getDiskId() + ", disk capacity: " + diskType.getCapacity());
            DiskBean diskBean = new DiskBean();
            diskBean.setId(diskType.getDiskId());
            diskBean.setCapacity(diskType.getCapacity());
            diskBean.setCapacityAllocationUnits(diskType.getCapacityAllocationUnits());
            diskBean.setFileRef(diskType.getFileRef());
            diskSectionBean.getDiskBeans().add(diskBean);
        }
        return diskSectionBean;
    }

    private DeploymentOptionSectionBean _parseDeploymentOptionsSectionType(
            DeploymentOptionSectionType deploymentOptionSectionType) {

        DeploymentOptionSectionBean deploymentOptionSectionBean = new DeploymentOptionSectionBean();

        DeploymentOptionSectionType.Configuration[] configurations = deploymentOptionSectionType.getConfigurationArray();

        // Label and Description are read without a null guard, so every Configuration must carry
        // both.
        for (DeploymentOptionSectionType.Configuration conf : configurations) {
            logger.info("ConfigurationId: " + conf.getId());

            ConfigurationBean configurationBean = new ConfigurationBean();
            configurationBean.setId(conf.getId());
            configurationBean.setLabel(conf.getLabel().getStringValue());
            configurationBean.setDescription(conf.getDescription().getStringValue());

            deploymentOptionSectionBean.getConfigurationBeans().add(configurationBean);
        }
        return deploymentOptionSectionBean;
    }

    /**
     * parse OVF file network section
     * 
     * @param networkSectionType
     * @return
     */
    private NetworkSectionBean _parseNetworkSectionType(NetworkSectionType networkSectionType) {
        // Builds one NetworkBean per Network in document order. A name "xenbr0", in any case, is
        // stored as "avpublic". The networkType attribute is read from its own namespace, which
        // differs from the one used for item and property attributes. It is skipped for a network
        // named "dummy", in any case.
        NetworkSectionBean networkSectionBean = new NetworkSectionBean();
        NetworkSectionType.Network[] networks = networkSectionType.getNetworkArray();
        for (NetworkSectionType.Network network : networks) {
            logger.info("network: " + network.getName());

            NetworkBean networkBean = new NetworkBean();
            // a network named xenbr0 is mapped to avpublic
            if ("xenbr0".equalsIgnoreCase(network.getName())) {
                networkBean.setName("avpublic");
            } else {
                networkBean.setName(network.getName());
            }

            if (network.getDescription() != null) {
                networkBean.setDesc(network.getDescription().getStringValue());
            }

            // The original name is used here, not the renamed one, and it must be non-null.
            if (!network.getName().equalsIgnoreCase("dummy")) {
                String networkType = network.newCursor().getAttributeText(
                        new QName("http://xml.jaltatia.com/vsp/schema/2008/08/jaltatia_ovf", "networkType"));
                logger.info("networkType = " + networkType);
                if (networkType != null) {
                    networkBean.setNetworkType(networkType);
                }
            }

            networkSectionBean.getNetworkBeans().add(networkBean);
        }

        return networkSectionBean;
    }

    /**
     * parse OVF file productSection
     * 
     * @param section
     * @return
     */
    private ProductSectionBean _parseProductSectionType(ProductSectionType section) {
        // Product and Vendor are optional and copied only when present. Version, class and
        // instance are copied as given. Each Property becomes a PropertyBean in document order,
        // and the list built here replaces whatever list the new bean started with.
        ProductSectionBean productSectionBean = new ProductSectionBean();
        if (section.getProduct() != null) {
            productSectionBean.setProduct(section.getProduct().getStringValue());
            logger.info("section.getProduct.getStringValue is " + section.getProduct().getStringValue());
        }
        if (section.getVendor() != null) {
            productSectionBean.setVendor(section.getVendor().getStringValue());
            logger.info("section.getVendor().getStringValue() is " + section.getVendor().getStringValue());
        }
        productSectionBean.setVersion(section.getVersion());
        logger.info("section.getVersion() is " + section.getVersion());
        List<PropertyBean> propertyList = new ArrayList<>();
        productSectionBean.setClass1(section.getClass1());
        productSectionBean.setInstance(section.getInstance());

        ProductSectionType.Property[] properties = section.getPropertyArray();

        for (ProductSectionType.Property property : properties) {
            PropertyBean propertyBean = new PropertyBean();
            propertyBean.setKey(property.getKey());

            if (property.getDefValue() != null) {
                propertyBean.setValue(property.getDefValue());
            }

            String qualifiers = property.getQualifiers();
            if (qualifiers != null) {
                // the first xenbr0 in the qualifiers is mapped to avpublic
                qualifiers = qualifiers.replaceFirst("xenbr0", "avpublic");
                propertyBean.setQualifier(qualifiers);
            }

            // The boolean is stored as the string "true" or "false".
            propertyBean.setUserConfigurable(String.valueOf(property.getUserConfigurable()));

            if (property.getDescription() != null) {
                propertyBean.setDescription(property.getDescription().getStringValue());
            }

            propertyBean.setType(property.getType());

            // property attributes outside the standard namespace are read through a cursor
            String avpropref = property.newCursor().getAttributeText(
                    new QName("http://www.jaltatia.com/ovf/envelope/extns", "avpropref"));
            if (avpropref != null) {
                propertyBean.setAvpropref(avpropref);
            }

            propertyList.add(propertyBean);

        }

        productSectionBean.setPropertyBeans(propertyList);

        return productSectionBean;
    }

    /**
     * Copies each part of the extension section into a new bean. The parts are the PromptForEpw
     * value, code, web and sanity hooks, previous versions, GUI extensions, console type, disk
     * flags and bootloader. Optional single parts are set only when present, and repeating parts
     * keep document order. Nothing is cross-checked here; checkReferences, checkPlugins and
     * checkDiskReference do that after the whole tree is built.
     */
    private JaltatiaSectionBean _parseJaltatiaSectionType(JaltatiaSectionType jaltatiaSectionType) {
        JaltatiaSectionBean jaltatiaSectionBean = new JaltatiaSectionBean();

        // Parse PromptForEpw
        if (jaltatiaSectionType.getPromptForEpw() != null) {
            PromptForEpwBean promptForEpwBean = new PromptForEpwBean();

            promptForEpwBean.setType(jaltatiaSectionType.getPromptForEpw().getStringValue());
            promptForEpwBean.setPromptForEpwOnUpgrade(jaltatiaSectionType.getPromptForEpw().getPromptForEpwOnUpgrade());

            jaltatiaSectionBean.setPromptForEpw(promptForEpwBean);
        }

        // codeHook
        CodeHookType[] codeHookTypes = jaltatiaSectionType.getCodeHookArray();
        for (CodeHookType codeHookType : codeHookTypes) {
            CodeHookBean codeHookBean = new CodeHookBean();

            codeHookBean.setFileRef(codeHookType.getFileRef());
            codeHookBean.setName(codeHookType.getName());
            codeHookBean.setParameterString(codeHookType.getParameterString());
            codeHookBean.setPluginType(codeHookType.getPluginType());
            codeHookBean.setReturnType(codeHookType.getReturnType());
            codeHookBean.setRunOnUpgrade(codeHookType.getRunOnUpgrade());

            jaltatiaSectionBean.getCodeHookBeans().add(codeHookBean);
        }

        // webHook
        WebHookType[] webHookTypes = jaltatiaSectionType.getWebHookArray();
        for (WebHookType webHookType : webHookTypes) {
            WebHookBean webHookBean = new WebHookBean();

            webHookBean.setPluginType(webHookType.getPluginType());
            webHookBean.setUrl(webHookType.getUrl());
            webHookBean.setFileRef(webHookType.getFileRef());

            webHookBean.setParameterString(webHookType.getParameterString());
            webHookBean.setRunOnUpgrade(webHookType.getRunOnUpgrade());

            jaltatiaSectionBean.getWebHookBeans().add(webHookBean);
        }

        // sanityHooks
        SanityHookType[] sanityHookTypes = jaltatiaSectionType.getSanityHookArray();
        for (SanityHookType sanityHookType : sanityHookTypes) {
            SanityHookBean sanityHookBean = new SanityHookBean();

            // The sanity hook's type attribute is stored as its plugin type.
            sanityHookBean.setPluginType(sanityHookType.getType());
            sanityHookBean.setName(sanityHookType.getName());
            sanityHookBean.setFileRef(sanityHookType.getFileRef());

            sanityHookBean.setParameterString(sanityHookType.getParameterString());
            sanityHookBean.setReturnType(sanityHookType.getReturnType());

            sanityHookBean.setStartDelay(sanityHookType.getStartDelay());
            sanityHookBean.setResponseDelay(sanityHookType.getResponseDelay());

            sanityHookBean.setFrequency(sanityHookType.getFrequency());
            sanityHookBean.setRecoveryCount(sanityHookType.getRecoveryCount());
            sanityHookBean.setRecoveryAction(sanityHookType.getRecoveryAction());

            sanityHookBean.setFaultCount(sanityHookType.getFaultCount());
            sanityHookBean.setFaultAction(sanityHookType.getFaultAction());

            jaltatiaSectionBean.getSanityHookBeans().add(sanityHookBean);

        }

        // Upgrade -
        UpgradeType upgradeType = jaltatiaSectionType.getUpgrade();
        if (upgradeType != null) {
            PreviousVersionType[] previousVersionTypes = upgradeType.getPreviousVersionArray();
            for (PreviousVersionType previousVersionType : previousVersionTypes) {
                PreviousVersionBean previousVersionBean = new PreviousVersionBean();

                previousVersionBean.setProductName(previousVersionType.getProductName());
                previousVersionBean.setProductVersion(previousVersionType.getProductVersion());

                jaltatiaSectionBean.getPreviousVersionBeans().add(previousVersionBean);
            }
        }

        // GUIExtensions
        GUIExtensionType[] guiExtensionTypes = jaltatiaSectionType.getGUIExtensionArray();
        for (GUIExtensionType guiExtensionType : guiExtensionTypes) {
            GUIExtensionBean guiExtensionBean = new GUIExtensionBean();

            guiExtensionBean.setPageId(guiExtensionType.getPageId());
            guiExtensionBean.setLocationAnchor(guiExtensionType.getLocationAnchor());
            guiExtensionBean.setType(guiExtensionType.getType());
            guiExtensionBean.setValue(guiExtensionType.getStringValue());

            jaltatiaSectionBean.getGuiExtensionBeans().add(guiExtensionBean);
        }

        // ConsoleType
        ConsoleType consoleType = jaltatiaSectionType.getConsole();
        // A Console element yields a list with exactly one ConsoleBean. "graphical" and "text", in
        // any case, are kept as given, and any other value becomes "text" with an error logged. A
        // console without a type leaves the bean's type unset.
        if (consoleType != null) {
            List<ConsoleBean> consoleBeans = new ArrayList<>();
            consoleBeans.add(new ConsoleBean());
            String temp = consoleType.getType();
            if (temp != null) {
                if (temp.equalsIgnoreCase("graphical") | temp.equalsIgnoreCase("text")) {
                    consoleBeans.get(0).setType(temp);
                } else {
                    consoleBeans.get(0).setType("text");
                    logger.error("consoleType was an invalid entry. Defaulted to 'text'");
                }
            }
            jaltatiaSectionBean.setConsoleBeans(consoleBeans);
        }

        // avDiskId
        AvVirtualDiskDescType[] avDiskTypes = jaltatiaSectionType.getAvDiskArray();
        // These disk beans carry only an id and preserveOnUpgrade. checkDiskReference later
        // requires each id to exist in the disk section and copies the flag onto that disk.
        for (AvVirtualDiskDescType avDiskType : avDiskTypes) {
            DiskBean diskBean = new DiskBean();

            diskBean.setId(avDiskType.getDiskId());
            diskBean.setPreserveOnUpgrade(avDiskType.getPreserveOnUpgrade());

            jaltatiaSectionBean.getDiskBeans().add(diskBean);
        }

        // AvBootloader
        AvBootType avBootType = jaltatiaSectionType.getAvBootloader();
        if (avBootType != null) { // make sure the template-provided kernel path
            // starts with the location where we expect the bootloader names
            // to be found.
            BootloaderBean bootloaderBean = new BootloaderBean();

            // kernel
            if (avBootType.getKernel() != null && avBootType.getKernel().trim().length() > 0) {
                if (!avBootType.getKernel().startsWith(TemplateConfig.XEN_KERNEL_BOOT_LOCN)) {
                    bootloaderBean.setKernel(TemplateConfig.XEN_KERNEL_BOOT_LOCN + avBootType.getKernel());
                } else {
                    bootloaderBean.setKernel(avBootType.getKernel());
                }
                if (!bootloaderBean.getKernel().endsWith(".gz")) {
                    // let's tag on the .gz if necessary
                    bootloaderBean.setKernel(bootloaderBean.getKernel() + ".gz");
                }
            } else {
                bootloaderBean.setKernel(TemplateConfig.DEFAULT_XEN_PVGRUB_KERNEL);
            }

            // extra falls back to the default when not given
            if (avBootType.getExtra() != null && avBootType.getExtra().trim().length() > 0) {
                bootloaderBean.setExtra(avBootType.getExtra());
            } else {
                bootloaderBean.setExtra(TemplateConfig.DEFAULT_XEN_EXTRA);
            }

            jaltatiaSectionBean.setBootloaderBean(bootloaderBean);
        }

        return jaltatiaSectionBean;
    }

    /**
     * main for testing TODO: move this to junit test.
     */
    public static void main(String[] args) throws Exception {
        // Runs the full process on two fixed files in turn. The first failure is logged and skips
        // the second file.
        TemplateParser app = new TemplateParser();
        try {
            app.process("/tmp/sample-with-propref-aviindex-2nw.ovf");
            app.process("/testing/VSP/MMT-sample.ovf");
        } catch (Exception e) {
            logger.error("Exception", e);
        }

    }

}
