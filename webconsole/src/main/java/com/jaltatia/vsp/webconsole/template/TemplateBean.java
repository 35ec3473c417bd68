/*
 * Holds a parsed template, meaning its product, disk, network, startup and reference sections, its
 * VM beans and its VIF attributes. It combines these with host and platform settings into one flat
 * Properties environment, writes that to a staging file, copies the file into the template's
 * directory and hands it to a TemplateEnvInteractor. The written environment is cached in static
 * fields that every instance shares, and it is reread only after OVF_ENV_PROPS_MODIFIED is set.
 * Updates clone the cache, change keys and save through updateProperties, which checks and
 * increments the templateConfigVersion counter as an optimistic lock. The methods that build or
 * save the environment lock on the runtime class object, so those paths run one at a time across
 * instances.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.staticroutes.RouteSetter;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.EnterpriseLDAPConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.VspConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.network.BridgeBean;
import com.jaltatia.vsp.webconsole.bean.network.SPNetworkDataBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.system.ServerConfig;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.EnterpriseLdapUtil;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.PLDSGroupIdFileUtil;
import com.jaltatia.vsp.webconsole.util.PropertyHelper;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.util.StrUtil;
import com.jaltatia.vsp.webconsole.util.TemplateBeanHelper;
import com.jaltatia.vsp.webconsole.util.TemplateEnvInteractorFactory;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.faces.context.FacesContext;

import org.apache.commons.lang.StringUtils;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;

/**
 * Registered as the Seam component named template. Being Serializable is what deepCopy relies on,
 * so every non-static, non-transient field must be serializable as well.
 */
@Name("template")
public class TemplateBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Key of the comma-separated list of VM names, in VM order, that _createOvfEnvFile writes and
     * getTemplateInfo splits apart again.
     */
    private static final String TEMPLATE_GUEST_LIST = "templateGuests";

    private static Logger logger = LoggerHelper.getLogger(TemplateBean.class);

    /**
     * Names the template's directory under the data repository. _createOvfEnvFile(Properties)
     * looks it up again from the installed template when it is null, the text null, or blank.
     */
    private String vscId = null;

    /**
     * These section fields are public and also have getters and setters. The build and validation
     * code reads them through the getters and expects the product section to be non-null.
     */
    public DeploymentOptionSectionBean deploymentOptionSectionBean;
    public ProductSectionBean productSectionBean;
    public ReferencesBean referencesBean;
    public DiskSectionBean diskSectionBean;
    public NetworkSectionBean networkSectionBean;
    public JaltatiaSectionBean jaltatiaSectionBean;
    /**
     * May be null; getVmBeans replaces null with an empty list on first access, so read it through
     * the getter.
     */
    public List<VMBean> vmBeans;

    public StartupSectionBean startupSectionBean;

    public String locationURL; // When the template is being downloaded
    private String locationFile; // Used for OVA template

    /**
     * Dirty flag for the static cache below. It starts true so the first getOvfEnvProps call reads
     * the file, and each save sets it again so the next read picks up the new content.
     */
    public static boolean OVF_ENV_PROPS_MODIFIED = true;

    /**
     * Environment cache shared by all instances. Code that changes it must clone it first, as
     * applyProperties and _updateVmProperties do.
     */
    private static Properties ovfEnvProps = null;

    /**
     * Written by both setIsLocalTemplate and setLocalTemplate.
     */
    private boolean isLocalTemplate = false;

    private Properties epwProps = null;

    /**
     * Key of the optimistic-lock counter. A fresh build writes 0, and each successful
     * updateProperties writes the previous value plus one.
     */
    private static String TEMPLATE_CONFIG_VERSION = "templateConfigVersion";

    // Network settings used for the per-bridge properties.
    private SPNetworkDataBean networkDataBean;

    // The PLDS group id specified for this template
    private String pldsGroupId;

    /**
     * Defaults to true and takes no part in equals or hashCode.
     */
    private boolean enabled = true;

    /**
     * Returns the PAGEID parameter of the current JSF request, or null when the parameter is
     * absent. Outside a request FacesContext.getCurrentInstance() returns null, so this must run
     * during one.
     */
    public String getBeforeContentText() {
        FacesContext fc = FacesContext.getCurrentInstance();
        return fc.getExternalContext().getRequestParameterMap()
                .get("PAGEID");
    }

    /**
     * Creates the list on first call so callers can iterate or add without a null check. The
     * caller gets the live field, not a copy.
     */
    public List<VMBean> getVmBeans() {
        if (vmBeans == null) {
            vmBeans = new ArrayList<VMBean>();
        }

        return vmBeans;
    }

    /**
     * Accepts null; the next getVmBeans call then creates a fresh empty list.
     */
    public void setVmBeans(List<VMBean> vmBeans) {
        this.vmBeans = vmBeans;
    }

    public JaltatiaSectionBean getJaltatiaSectionBean() {
        return jaltatiaSectionBean;
    }

    public void setJaltatiaSectionBean(JaltatiaSectionBean jaltatiaSectionBean) {
        this.jaltatiaSectionBean = jaltatiaSectionBean;
    }

    public DiskSectionBean getDiskSectionBean() {
        return diskSectionBean;
    }

    public void setDiskSectionBean(DiskSectionBean diskSectionBean) {
        this.diskSectionBean = diskSectionBean;
    }

    public NetworkSectionBean getNetworkSectionBean() {
        return networkSectionBean;
    }

    public void setNetworkSectionBean(NetworkSectionBean networkSectionBean) {
        this.networkSectionBean = networkSectionBean;
    }

    public ProductSectionBean getProductSectionBean() {
        return productSectionBean;
    }

    public void setProductSectionBean(ProductSectionBean productSectionBean) {
        this.productSectionBean = productSectionBean;
    }

    public ReferencesBean getReferencesBean() {
        return referencesBean;
    }

    public void setReferencesBean(ReferencesBean referencesBean) {
        this.referencesBean = referencesBean;
    }

    public StartupSectionBean getStartupSectionBean() {
        return startupSectionBean;
    }

    public void setStartupSectionBean(StartupSectionBean startupSectionBean) {
        this.startupSectionBean = startupSectionBean;
    }

    /**
     * Linear search of the template-level product section only, not of the VMs. Returns the first
     * bean whose key equals the given key, or null if there is none.
     */
    public PropertyBean getPropertyBean(String key) {
        Iterator<PropertyBean> iter =
            getProductSectionBean().getPropertyBeans().iterator();

        PropertyBean propertyBean = null;
        while (iter.hasNext()) {
            propertyBean = iter.next();
            if (propertyBean.getKey().equals(key)) {
                return propertyBean;
            }
        }

        return null;
    }

    public String getVscId() {
        return vscId;
    }

    public void setVscId(String id) {
        vscId = id;
    }

    /**
     * Builds the repository path with a forward slash and a trailing slash, unlike
     * getAggregatePropertiesFileDir, which uses File.separator and no trailing separator. A null
     * vscId puts the text null into the path.
     */
    public String getTemplateDirectory() {
        return TemplateConfig.DATA_REPOSITORY + "/" + vscId + "/";
    }

    public void setLocationURL(String locationURL) {
        this.locationURL = locationURL;
    }

    public String getLocationURL() {
        return locationURL;
    }

    public void setLocationFile(String locationFile) {
        this.locationFile = locationFile;
    }

    public String getLocationFile() {
        return locationFile;
    }

    public void setIsLocalTemplate(boolean isLocalTemplate) {
        this.isLocalTemplate = isLocalTemplate;
    }

    public boolean getIsLocalTemplate() {
        return isLocalTemplate;
    }

    /**
     * Rebuilds the whole environment: IpAddressValidator decides whether IPv6 keys are added. The
     * lock is the runtime class object, shared by every instance of that class, and the nested
     * createOvfEnvFile(Properties) takes the same monitor again, which Java allows.
     */
    public Properties createOvfEnvFile() {
        logger.info("createOvfEnvFile()-> entered");
        synchronized (this.getClass()) {
            IpAddressValidator ipav = new IpAddressValidator();
            return _createOvfEnvFile(ipav.isIPv6Enabled());
        }
    }

    /**
     * Builds the template environment properties from the template and the
     * platform settings and writes them out.
     */
    protected Properties _createOvfEnvFile(boolean isIPV6Enabled) {
        // Properties is a Hashtable and throws NullPointerException on a null key or value, so
        // every value put below must be non-null unless it is guarded, as the product, bridge and
        // VM values are.
        logger.info("_createOvfEnvFile()-> entered");
        Dom0CommandExecutor dom0CommandExecutor =
            Dom0CommandExecutorFactory.createDom0CommandExecutor();

        Properties props = new Properties();

        props.put("Platform"
            + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "Product",
            getProductSectionBean().getProduct());
        props.put("Platform"
            + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "Vendor",
            getProductSectionBean().getVendor());
        props.put("Platform"
            + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "Version",
            getProductSectionBean().getVersion());

        props.put("DefaultDNS", getProductSectionBean().getDns());
        props.put("DefaultGateway", getProductSectionBean().getGateway());
        props.put("DefaultNetmask", getProductSectionBean().getNetmask());
        // Takes the JVM default time zone id, not a value from the template.
        props.put("DefaultTimezone", TimeZone.getDefault().getID());
        props.put("DefaultSearchList", getDefaultSearchList());

        // The proxy key is written only when a proxy address is configured; an empty address
        // leaves httpsproxy absent rather than blank.
        if (TemplateConfig.getProxyLongAddress().length() > 0) {
            String proxy = TemplateConfig.getProxyLongAddress();
            props.put("httpsproxy", proxy);
            logger.info("Proxy value is:" + proxy);
        }
        if (isIPV6Enabled) {
            props.put("ipv6Active", "true");
        } else {
            props.put("ipv6Active", "false");
        }

        // base1_ip and dom0.vsp both come from getDom0ip, and cdom.vsp and the URLs come from
        // getDomUAddress, so by default each host's address and name keys read the same source.
        props.put("base1_ip", this.getDom0ip());

        props.put("base2_ip",
            VspSystemUtilities.getEth1Ip(dom0CommandExecutor));

        props.put("cdom_ip", TemplateConfig.getDomUAddress());

        props.put("HWADDR",
            VspSystemUtilities.getHwaddr(dom0CommandExecutor, "eth0"));

        // The private addresses are optional, and their keys are left out when unset. The private
        // netmask key is always written, defaulting to 255.255.255.0.
        String domPrivateAddress = TemplateConfig.getDom0PrivateAddress();
        if (domPrivateAddress != null) {
            props.put("private_dom0_ip", domPrivateAddress);
        }

        String cdomPrivateAddress = TemplateConfig.getCDomPrivateAddress();
        if (cdomPrivateAddress != null) {
            props.put("private_cdom_ip", cdomPrivateAddress);
        }

        String privateNetmask = TemplateConfig.getPrivateNetmask();
        if (privateNetmask == null) {
            privateNetmask = "255.255.255.0";
        }
        props.put("private_netmask", privateNetmask);

        // ldapUri takes the dom0 address straight from ServerConfig, while ldapsUri uses the host
        // name dom0.vsp.
        props.put("ldapUri", "ldap://" + ServerConfig.getDom0ip() + ":389/");
        props.put("ldapsUri", "ldaps://dom0.vsp:636/");
        props.put("ldapBaseDn", "dc=vsp");
        // Adds the ent_ldap_ keys only when enterprise LDAP is enabled.
        setEnterpriseLdapProperties(props);

        props.put("dom0.vsp", this.getDom0ip());
        props.put("cdom.vsp", this.getDomUAddress());

        // Each service URL is written twice: a plain one on the DomU address and a secure one on
        // the host name cdom.vsp. addIPV6Props adds the matching _ipv6 keys.
        props.setProperty("weblmAddr", this.getWebLMAddress());
        props.setProperty("VSP_SANITY_URL",
            TemplateConfig.createIpv4SanityURL(this.getDomUAddress()));
        props.setProperty("VSP_SANITY_URL_S",
            TemplateConfig.createSecureSanityURL("cdom.vsp"));
        props.setProperty("VSP_UPDATE_URL",
            TemplateConfig.createIpv4UpdateURL(this.getDomUAddress()));
        props.setProperty("VSP_UPDATE_URL_S",
            TemplateConfig.createSecureUpdateURL("cdom.vsp"));
        props.setProperty("SOH_URL",
            TemplateConfig.createIpv4SOHURL(this.getDomUAddress()));
        props.setProperty("SOH_URL_S",
            TemplateConfig.createSecureSOHURL("cdom.vsp"));
        props.setProperty(
            "FRONT_PANEL_DISPLAY_URL",
            TemplateConfig
                .createIpv4FrontPanelDisplayURL(this.getDomUAddress()));
        props.setProperty("FRONT_PANEL_DISPLAY_URL_S",
            TemplateConfig.createSecureFrontPanelDisplayURL("cdom.vsp"));
        // readVspPublicKey already wraps the key in double quotes.
        props.setProperty("vspPublicKey", readVspPublicKey());

        // RouteSetter adds its entries to this same object before the product properties go in, so
        // a product key with the same name replaces a route entry.
        RouteSetter.getInstance().setProperties(props);
        // Rebuilding resets the counter to 0. A caller still holding an earlier copy with a higher
        // version then gets OptimisticLockException from _updateProperties.
        props.put(TEMPLATE_CONFIG_VERSION, "0");

        props.put("SnmpAddr", TemplateConfig.createSnmpURL(this.getDomUAddress()));

        props.put("sysLogAddr", this.getSysLogIPAddress());

        // Put all properties of the product section, except dns, gateway
        // and netmask which are already set as defaults above.
        for (PropertyBean propBean : getProductSectionBean().getPropertyBeans()) {

            // dns, gateway and netmask are skipped because they already went in as DefaultDNS,
            // DefaultGateway and DefaultNetmask. Any other key that matches one set above, such as
            // base1_ip, overwrites that value.
            if (propBean.getKey().equals("dns")
                || propBean.getKey().equals("gateway")
                || propBean.getKey().equals("netmask")) {
                continue;
            }
            // A null or whitespace-only value becomes an empty string on the bean itself, so
            // anyone holding the bean sees the change, and the put below never receives null.
            if (propBean.getValue() == null
                || "".equals(propBean.getValue().trim())) {
                propBean.setValue("");
            }
            props.put(propBean.getKey(), propBean.getValue());
        }

        // IPv6 keys go in after the product properties, so they replace product keys of the same
        // name.
        if (isIPV6Enabled) {
            addIPV6Props(props);
        }

        logger.info("_createOvfEnvFile()-> networkDataBean = "
            + networkDataBean);
        // Bridge keys are written only when network data was supplied through setNetworkDataBean.
        if ((networkDataBean != null)
            && (networkDataBean.getBridgeBeans() != null)) {
            // Use integer to insert into property bean name.
            logger.info("_createOvfEnvFile()-> networkDataBean.getBridgeBeans() = "
                + networkDataBean.getBridgeBeans());
            List<BridgeBean> bridgeBeans = networkDataBean.getBridgeBeans();
            // The counter advances only for bridges that are kept, so the numbering has no gaps.
            // Bridges avpublic, br1, avprivate, br2 give network.bridge.1.name=br1 and
            // network.bridge.2.name=br2.
            int i = 1;
            for (BridgeBean bridgeBean : bridgeBeans) {
                String bridgeName = bridgeBean.getName();
                logger.info("_createOvfEnvFile()-> bridgeName = " + bridgeName);
                // avpublic and avprivate get neither a numbered name key nor per-bridge keys.
                if (bridgeName.equals("avpublic")
                    || bridgeName.equals("avprivate")) {
                    continue;
                }
                // Extract ip values and check for null.
                String bridgeIp =
                    (bridgeBean.getIp() == null ? "" : bridgeBean.getIp());
                // Missing values become empty strings, so each kept bridge gets its full key set,
                // named after the bridge rather than its number: name.ip, name.netmask and
                // name.gateway, plus name.ipv6 when IPv6 is on.
                String bridgePrefix =
                    (bridgeBean.getNetmask() == null ? "" : bridgeBean
                        .getNetmask());
                String bridgeGateway =
                    (bridgeBean.getGateway() == null ? "" : bridgeBean
                        .getGateway());
                String bridgeIPv6 =
                    (bridgeBean.getIpv6() == null ? "" : bridgeBean.getIpv6());

                // New bridge.
                // Set the generic bridge config flag.
                props.put("network.bridge." + i + ".name", bridgeName);

                // Per bridge info
                props.put(bridgeName + ".ip", bridgeIp);
                props.put(bridgeName + ".netmask", bridgePrefix);
                props.put(bridgeName + ".gateway", bridgeGateway);
                if (isIPV6Enabled) {
                    props.put(bridgeName + ".ipv6", bridgeIPv6);
                }

                i++;
            }
        }

        // Add the virtual machines.
        List<String> allVmNames = new ArrayList<String>();
        // addVmProp prefixes each VM's keys with the VM name and the key separator, so a second VM
        // with the same name overwrites the first one's keys.
        for (VMBean vmBean : getVmBeans()) {
            // Collects, in order, each property name actually written for this VM, for the
            // vmPropNames entry at the end.
            List<String> vmPropNames = new ArrayList<String>();
            addVmProp(props, vmBean, "VmName", vmBean.getName(), vmPropNames);

            // Add the product properties (product, vendor, version)
            addVmProp(props, vmBean, "product", vmBean.getProductSectionBean()
                .getProduct(), vmPropNames);
            addVmProp(props, vmBean, "vendor", vmBean.getProductSectionBean()
                .getVendor(), vmPropNames);
            addVmProp(props, vmBean, "version", vmBean.getProductSectionBean()
                .getVersion(), vmPropNames);

            // Check whether all VIFs support the VIF format in the OVF
            // (the result is not used further).
            boolean vifFormatInOvfSupported = false;

            for (VifAttribs vif : vifAttribs) {
                if (!vif.isVifFormatSupportedInOvf()) {
                    vifFormatInOvfSupported = false;
                    break;
                }
                vifFormatInOvfSupported = true;
            }

            // Now add the NIC beans information to the VIFs.
            String ipPrefix = "";
            // Highest avifindex among this VM's NICs. setVifAttributes adds it to each VIF index
            // so the VIF indices come after the NIC indices.
            int nicMaxAvifIndex = 0;
            // ipPrefix is declared once per VM, so a NIC whose matching beans contain no .ip key
            // reuses the prefix left by an earlier NIC, or the empty string.
            for (DedicatedNic nicBean : vmBean.getNicBeans()) {
                // Only a NIC with a non-empty avpropref that matches at least one property bean,
                // at template or VM level, gets its address keys copied.
                if (nicBean.getAvpropref() != null
                    && !"".equals(nicBean.getAvpropref())
                    && (getPropertyBeans(nicBean.getAvpropref()).size() > 0)) {

                    boolean foundGateway = false;
                    boolean foundNetmask = false;
                    List<PropertyBean> propertyBeans =
                        getPropertyBeans(nicBean.getAvpropref());
                    for (PropertyBean pb : propertyBeans) {

                        // Matching beans go in under their own keys, without the VM prefix. The
                        // last .ip key seen sets the prefix for the derived keys: key eth.ip gives
                        // prefix eth, so the keys below become eth.gateway, eth.netmask and
                        // eth.avifindex.
                        if (pb.getKey().endsWith(".ip")) {
                            ipPrefix = pb.getKey();
                            props.put(pb.getKey(), pb.getValue());
                        }
                        if (pb.getKey().endsWith(".gateway")) {
                            foundGateway = true;
                            props.put(pb.getKey(), pb.getValue());
                        }
                        if (pb.getKey().endsWith(".netmask")) {
                            foundNetmask = true;
                            props.put(pb.getKey(), pb.getValue());
                        }
                    }
                    // If the key alrady has .ip in it strip it right here
                    if (ipPrefix.endsWith(".ip")) {
                        ipPrefix = ipPrefix.substring(0, ipPrefix.indexOf(".ip"));
                    }

                    // When no matching bean supplied a gateway or a netmask, an empty key is
                    // created, so both keys exist for each prefix.
                    if (!foundGateway) {
                        props.put(ipPrefix + ".gateway", "");
                    }

                    if (!foundNetmask) {
                        props.put(ipPrefix + ".netmask", "");
                    }
                    props.put(ipPrefix + ".avifindex",
                        nicBean.getAvifindex());
                    // The hardware address key is written only for an assigned NIC.
                    if (nicBean.isAssigned()) {
                        props.put(
                            ipPrefix + ".hwaddr",
                            nicBean.getHwaddr());
                    }

                }
                // avifindex must be a decimal integer here, because a non-numeric value throws
                // NumberFormatException out of the whole build. setVifAttributes instead falls
                // back to 0. Example: NIC indices 1, 3 and 2 leave nicMaxAvifIndex at 3.
                int nicIndex = Integer.parseInt(nicBean.getAvifindex());
                if (nicMaxAvifIndex < nicIndex) {
                    nicMaxAvifIndex = nicIndex;
                }
                // The three dedicated NIC names end in the avifindex, so NIC index 2 gives the
                // constant followed by 2. An unassigned NIC still gets all three keys with empty
                // values, while a null getter value from an assigned NIC makes addVmProp skip that
                // key.
                String pciId = "";
                String defaultLocation = "";
                String physicalInterface = "";
                if (nicBean.isAssigned()) {
                    pciId = nicBean.getPciId();
                    defaultLocation = nicBean.getNicDefaultLocation();
                    physicalInterface = nicBean.getPhysicalInterface();
                }

                // Dedicated NIC values stay blank when the NIC is not assigned.
                addVmProp(props, vmBean, TemplateConfig.DEDICATED_NIC_ID +
                    nicBean.getAvifindex(), pciId, vmPropNames);

                addVmProp(props, vmBean, TemplateConfig.DEDICATED_NIC_DEFAULT_LOCATION +
                    nicBean.getAvifindex(),
                    defaultLocation, vmPropNames);
                addVmProp(props, vmBean, TemplateConfig.DEDICATED_NIC_LABEL +
                    nicBean.getAvifindex(),
                    physicalInterface, vmPropNames);
            }
            // The count comes from the VM's PCI ethernet hardware items, not from the NIC beans
            // above, and is written only when there is at least one.
            List<HardwareItemBean> hibs =
                vmBean.getHardwareItemBeansForPciEthernets();
            int nicCount = hibs.size();
            if (nicCount > 0) {
                addVmProp(props, vmBean, TemplateConfig.DEDICATED_NIC_COUNT,
                    nicCount + "", vmPropNames);
                // reset the nicCount to 0 once the count has been added
                nicCount = 0;
            }

            // Now add all the property beans.
            for (PropertyBean propertyBean : vmBean.getProductSectionBean()
                .getPropertyBeans()) {
                // VM product properties get the VM name prefix. A null value is dropped by
                // addVmProp and so is also left out of vmPropNames.
                addVmProp(props, vmBean, propertyBean.getKey(),
                    propertyBean.getValue(), vmPropNames);
            }

            // Has to run after the NIC loop because it needs nicMaxAvifIndex. It walks the
            // template-wide VIF list, so each VM pass writes the same unprefixed VIF keys, and the
            // last VM's values remain.
            setVifAttributes(props, vmBean, nicMaxAvifIndex);

            // add the prop name list
            addVmProp(props, vmBean, "vmPropNames",
                PropertyHelper.listToCommaSeparatedString(vmPropNames), null);

            // The guest list keeps VM order and keeps duplicate names.
            allVmNames.add(vmBean.getName());
        }

        // Example: VMs a and b give templateGuests=a,b. The delimiter key records the separator
        // used in every VM-prefixed key.
        props.put(TEMPLATE_GUEST_LIST,
            PropertyHelper.listToCommaSeparatedString(allVmNames));
        props.put("delimiter", TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR);

        // Writes and publishes the finished set, and returns this same object.
        return createOvfEnvFile(props);
    }

    /*
     * Adds the ipv6 properties
     */
    public void addIPV6Props(Properties props) {

        // An IPv6 value may carry a prefix length after a slash: split on the slash, element 0 is
        // the address and element 1 the length, so fd00::1/64 gives fd00::1 and 64. A value
        // without a slash comes back whole as element 0. The dom0 and DomU IPv6 addresses, the
        // IPv6 gateway and the IPv6 syslog address are split directly, so each must be non-null.
        props.put("base1_ipv6", getDom0Ipv6ip().split("/")[0]);

        props.put("DefaultGateway_ipv6",
            getProductSectionBean().getIpv6Gateway().split("/")[0]);
        // The prefix length comes from dom0's address first, then from DomU's. If neither has one,
        // the key is written empty and an error is logged.
        if (getDom0Ipv6ip() != null
            && getDom0Ipv6ip().split("/").length > 1) {
            props.put("DefaultNetmask_ipv6",
                getDom0Ipv6ip().split("/")[1]);
        } else if (getIpv6DomUAddress() != null
            && getIpv6DomUAddress().split("/").length > 1) {
            props.put("DefaultNetmask_ipv6",
                getIpv6DomUAddress().split("/")[1]);
        } else {
            props.put("DefaultNetmask_ipv6", "");
            logger.error("No IPv6 prefix found for cdom and dom0 ipv6 - DefaultNetmask_ipv6 was assigned with empty value.");
        }
        // These keys mirror the IPv4 host and URL keys from _createOvfEnvFile. The secure URLs use
        // the host name cdom.vsp_ipv6 instead of an address.
        props.put("dom0.vsp_ipv6", getDom0Ipv6ip().split("/")[0]);
        props.put("cdom.vsp_ipv6", getIpv6DomUAddress().split("/")[0]);
        props.put("cdom_ip_ipv6", getIpv6DomUAddress().split("/")[0]);
        props.put("ldapUri_ipv6",
            "ldap://[" + getDom0Ipv6ip().split("/")[0] + "]:389/");

        props.setProperty(
            "VSP_SANITY_URL_ipv6",
            TemplateConfig.createIpv6SanityURL(getIpv6DomUAddress().split(
                "/")[0]));
        props.setProperty("VSP_SANITY_URL_S_ipv6",
            TemplateConfig.createSecureSanityURL("cdom.vsp_ipv6"));
        props.setProperty(
            "VSP_UPDATE_URL_ipv6",
            TemplateConfig.createIpv6UpdateURL(getIpv6DomUAddress().split(
                "/")[0]));
        props.setProperty("VSP_UPDATE_URL_S_ipv6",
            TemplateConfig.createSecureUpdateURL("cdom.vsp_ipv6"));
        props.setProperty(
            "SOH_URL_ipv6",
            TemplateConfig.createIpv6SOHURL(getIpv6DomUAddress().split("/")[0]));
        props.setProperty("SOH_URL_S_ipv6",
            TemplateConfig.createSecureSOHURL("cdom.vsp_ipv6"));
        props.setProperty(
            "FRONT_PANEL_DISPLAY_URL_ipv6",
            TemplateConfig
                .createIpv6FrontPanelDisplayURL(getIpv6DomUAddress().split(
                    "/")[0]));
        props.setProperty("FRONT_PANEL_DISPLAY_URL_S_ipv6",
            TemplateConfig.createSecureFrontPanelDisplayURL("cdom.vsp_ipv6"));
        props.put(
            "SnmpAddr_ipv6",
            TemplateConfig.createIpv6SnmpURL(getIpv6DomUAddress().split("/")[0]));
        props.put("sysLogAddr_ipv6",
            getIpv6SysLogIPAddress().split("/")[0]);

        // Like its IPv4 counterpart, the ldaps key uses a host name, dom0.vsp_ipv6, not an
        // address.
        props.put("ldapsUri_ipv6", "ldaps://dom0.vsp_ipv6:636/");

    }

    /*
     * set the vif attributes based on product section properties and interfaces' vifindex
     */
    private void setVifAttributes(Properties props, VMBean vmBean,
        int nicMaxAvifIndex) {
        // Only VIFs with a non-blank avpropref are handled. The key prefix comes from the VIF ip
        // key: eth.ip gives eth, the bare key ip gives ip, and any other key skips the VIF.
        for (VifAttribs vif : getVifAttribs()) {
            if (vif.avpropref == null || "".equals(vif.getAvpropref().trim())) {
                continue;
            }
            String ipPrefix = null;
            String avifIndexKey = null;
            String hwAddrKey = null;
            if (vif.getVifIpKey().endsWith(".ip")) {
                ipPrefix = vif.getVifIpKey().substring(0,
                    vif.getVifIpKey().indexOf(".ip"));
                if (vif.getVmName().equals(ipPrefix)) {
                    hwAddrKey = ipPrefix + ".hwaddr";
                    avifIndexKey = ipPrefix + ".avifindex";
                } else {
                    hwAddrKey = ipPrefix + ".hwaddr";
                    avifIndexKey = ipPrefix + ".avifindex";
                }

            } else if (vif.getVifIpKey().equals("ip")) {
                ipPrefix = vif.getVifIpKey();
                hwAddrKey = ipPrefix + ".hwaddr";
                avifIndexKey = ipPrefix + ".avifindex";
            } else {
                continue;
            }
            // The MAC address is put without a check, so getMacAddr must be non-null, because
            // Properties rejects null values.
            props.put(hwAddrKey, vif.getMacAddr());
            // with in interface's vifindexes offset them with in the product
            // interfaces' max so there is no overlap
            try {
                // An unparseable index is replaced with 0 on the shared VIF object itself, so
                // later VM passes and later builds see 0 too.
                Integer.parseInt(vif.getAvifindex());
            } catch (Exception e) {
                logger.error("Error parsing AvifIndex -Not specified properly setting to 0 -");
                vif.setAvifindex("0");
            }
            // The stored index is offset by the VM's highest NIC index: VIF index 1 with a NIC
            // maximum of 3 is written as 4.
            props.put(avifIndexKey, String.valueOf(Integer.parseInt(vif
                .getAvifindex()) + nicMaxAvifIndex));

            boolean vifIpKeyfound = false;
            // Among beans sharing the VIF's avpropref, a bean keyed with the VM name, the
            // separator and the VIF ip key is written under that key minus the VM name and one
            // character. Example: VM sm and ip key eth.ip give eth.ip. The plus one drops exactly
            // one character, matching a one-character separator.
            for (PropertyBean pb : getPropertyBeans(vif.getAvpropref())) {
                if (pb.getKey().equals(
                    vmBean.getName()
                        + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + vif.getVifIpKey())) {
                    props.put(
                        pb.getKey().substring(vmBean.getName().length() + 1),
                        pb.getValue());
                    vifIpKeyfound = true;
                }

            }
            // Otherwise the VM's own product section is searched for the bare VIF ip key, and each
            // exact match is copied.
            if (!vifIpKeyfound) {
                for (PropertyBean pb : vmBean.getProductSectionBean()
                    .getPropertyBeans()) {
                    if (pb.getKey().equals(vif.getVifIpKey())) {
                        props.put(pb.getKey(), pb.getValue());
                    }
                }
            }
            boolean foundGateway = false;
            boolean foundNetmask = false;
            // search in property beans under global for the gateway and netmask of the interface being looked at
            // first checks in the global product section and then in the vm's product section for gateway and ip
            for (PropertyBean pb : getProductSectionBean().getPropertyBeans()) {
                // A match in the global section only sets the flag. The global loop in
                // _createOvfEnvFile already put that value into props, so nothing is written here.
                // The match ignores case.
                if (pb.getKey().equalsIgnoreCase(ipPrefix + ".gateway")) {
                    foundGateway = true;
                }
                if (pb.getKey().equalsIgnoreCase(ipPrefix + ".netmask")) {
                    foundNetmask = true;
                }
            }
            // if the gateway is not in the global product section then look for it in the vm's product section
            if (!foundGateway) {
                for (PropertyBean vmpb : vmBean.getProductSectionBean()
                    .getPropertyBeans()) {
                    // In the VM section the key may be prefix.gateway, or plain gateway when the
                    // prefix equals the VM name. The last match wins, and a null value becomes
                    // empty.
                    if ((vmpb.getKey().equalsIgnoreCase(ipPrefix + ".gateway"))
                        || (ipPrefix.equals(vmBean.getName()) && vmpb
                            .getKey().equalsIgnoreCase("gateway"))) {
                        foundGateway = true;
                        props.put(ipPrefix + ".gateway",
                            vmpb.getValue() != null ? vmpb.getValue()
                                : "");
                    }
                }
            }
            // An empty gateway is written when no section had one, so each handled VIF ends up
            // with the key.
            if (!foundGateway) {
                props.put(ipPrefix + ".gateway", "");
            }

            if (!foundNetmask) {
                // if the netmask is not in the global product section then look for it in the vm's product
                // section
                for (PropertyBean vmpb : vmBean.getProductSectionBean()
                    .getPropertyBeans()) {
                    // The same two-form search as for the gateway, applied to the netmask.
                    if ((vmpb.getKey().equalsIgnoreCase(ipPrefix + ".netmask"))
                        || (ipPrefix.equals(vmBean.getName()) && vmpb
                            .getKey().equalsIgnoreCase("netmask"))) {
                        foundNetmask = true;
                        props.put(ipPrefix + ".netmask",
                            vmpb.getValue() != null ? vmpb.getValue()
                                : "");
                    }
                }
            }
            // As with the gateway, an empty netmask key is written when neither section had one.
            if (!foundNetmask) {
                props.put(ipPrefix + ".netmask", "");
            }
        }
    }

    /*
     * Set the enterprise ldap properties
     */
    protected void setEnterpriseLdapProperties(Properties props) {
        // Loads the enterprise LDAP configuration fresh on each call. When LDAP is enabled, the
        // getters used below must return non-null values, since Properties rejects null.
        EnterpriseLDAPConfigurationBean ldapConfiguration =
            EnterpriseLdapUtil.loadLDAPConfiguration();
        if (logger.isFineEnabled()) {
            logger.fine("ldapConfiguration.toString: "
                + ldapConfiguration.toString());
        }

        // Nothing is added when enterprise LDAP is disabled, so the ent_ldap_ keys are absent
        // rather than empty.
        if (ldapConfiguration.isEnterpriseLDAPEnabled()) {
            // If the Low Level Transport Security was enabled then "ldaps://"
            // else "ldap://".
            if (ldapConfiguration.isTlsEnabled()) {
                props.put("ent_ldap_providerURL",
                    "ldaps://" + ldapConfiguration.getProviderURL() + ":"
                        + ldapConfiguration.getPort());
            } else {
                props.put("ent_ldap_providerURL",
                    "ldap://" + ldapConfiguration.getProviderURL() + ":"
                        + ldapConfiguration.getPort());
            }
            // The remaining LDAP settings are copied unchanged under fixed ent_ldap_ keys.
            props.put("ent_ldap_baseDN", ldapConfiguration.getBaseDN());
            props.put("ent_ldap_userName", ldapConfiguration.getUserName());
            props.put("ent_ldap_userPassword",
                ldapConfiguration.getUserPassword());
            props.put("ent_ldap_userAttribute",
                ldapConfiguration.getUserAttribute());
            props.put("ent_ldap_adminAttrs", ldapConfiguration.getAdminAttrs());
            props.put("ent_ldap_advancedAdminAttrs",
                ldapConfiguration.getAdAdminAttrs());
        }
    }

    /**
     * Writes the VM name, the separator and the name as the key, and records the name in nameList
     * when a list is given. Example: VM sm, name version, value 2 adds version to the list. A null
     * value is logged and skipped, so it reaches neither Properties, which rejects null, nor the
     * name list.
     */
    private void addVmProp(Properties props, VMBean vmBean, String name,
        String value, List<String> nameList) {
        // The key is the vm name, the key separator and the property name
        if (value == null) {
            logger.warn("Ignore null property " + name + " for "
                + vmBean.getName());
            return;
        }

        props.put(
            vmBean.getName() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR
                + name, value);

        if (nameList != null) {
            nameList.add(name);
        }
    }

    /**
     * Maps null to the empty string and returns any other string unchanged.
     */
    private String blankIfNull(String s) {
        if (s == null) {
            return "";
        }

        return s;
    }

    /**
     * Same as createOvfEnvFile(Properties); the boolean is ignored.
     */
    public Properties createOvfEnvFile(Properties props, boolean setEnvVars) {
        // Takes no lock itself; the lock is taken in the method it delegates to.
        logger.info("createOvfEnvFile(Properties, boolean)-> entered");
        return createOvfEnvFile(props);
    }

    /**
     * Holds the class-wide lock that the build and update methods also take, so a save does not
     * interleave with them.
     */
    public Properties createOvfEnvFile(Properties props) {
        logger.info("createOvfEnvFile(Properties)-> entered");
        synchronized (this.getClass()) {
            return _createOvfEnvFile(props);
        }
    }

    /**
     * The order matters: the staging file is written first, then copied into the template's
     * directory, then handed to the TemplateEnvInteractor, and only after that is the cache marked
     * stale.
     */
    private Properties _createOvfEnvFile(Properties props) {
        logger.info("_createOvfEnvFile(Properties)-> entered");
        try {
            // write the properties to the 'staging' area
            writeProperties(TemplateConfig.TEMPLATE_ENV_FILE, props);

            // A missing vscId, including the literal text null, is taken from the currently
            // installed template so the copy lands in a real directory. If no template is parsed,
            // the resulting exception falls to the generic catch below and the copy is skipped.
            if (getVscId() == null || "null".equalsIgnoreCase(getVscId())
                || "".equals(getVscId().trim())) {
                logger.info("Found NULL Vscid generating again");
                CurrentlyInstalledTemplateBean currTemp =
                    new CurrentlyInstalledTemplateBean();
                TemplateBean t = currTemp.getParsedTemplate();
                logger.info("vscid=" + t.getVscId());
                setVscId(t.getVscId());
            }

            // the env file is copied to the template's directory
            String aggregateDir = getAggregatePropertiesFileDir(getVscId());
            File targetDir = new File(aggregateDir);

            boolean response = true;
            if (!targetDir.exists()) {
                response = targetDir.mkdirs();
            }

            // targetDir already exists or was created
            if (response) {
                String copiedFile =
                    FileUtil.copyFileToDir(TemplateConfig.TEMPLATE_ENV_FILE, aggregateDir);
                // copyFileToDir returns null on failure; that is only logged, and the method
                // carries on.
                if (copiedFile == null) {
                    String message =
                        "failed to copy " + TemplateConfig.TEMPLATE_ENV_FILE + " to "
                            + aggregateDir;
                    logger.error(message);
                }
            } else {
                logger.error("could not create directory " + aggregateDir);
            }
        } catch (IOException ioe) {
            // An IOException is rethrown as IllegalStateException and skips the store and the flag
            // update below. Any other exception is only logged, after which the env file is still
            // stored and the cache marked stale.
            logger.error("IOException: " + ioe.getMessage());
            throw new IllegalStateException("writing "
                + TemplateConfig.TEMPLATE_ENV_FILE + " failed", ioe);
        } catch (Exception e) {
            logger.error("creating OVF props file: ", e);
        }
        // Runs even after a failed copy, so the interactor receives whatever the staging file
        // holds.
        File env = new File(TemplateConfig.TEMPLATE_ENV_FILE);
        TemplateEnvInteractor templateEnvInteractor =
            TemplateEnvInteractorFactory.createTemplateEnvInteractor();
        templateEnvInteractor.storeTemplateEnv(env);
        // Force the cached properties to be read again.
        OVF_ENV_PROPS_MODIFIED = true;
        // Returns the same object it was given, unchanged.
        return props;
    }

    /**
     * Writes one key=value line per entry in the Hashtable's iteration order, with no header and
     * without the escaping Properties.store would apply. Every key must be a String, since it is
     * cast. A non-String value reads back as null through getProperty and is written as the text
     * null. The writer uses the platform default encoding and is closed in finally even when a
     * write fails.
     */
    private void writeProperties(String filename, Properties p)
        throws IOException {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(filename));
            for (final Object k : p.keySet()) {
                out.write(k + "=" + p.getProperty((String) k) + "\n");
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /*
     * Saves the plds group id of this template into the group id file.
     */
    public void createGroupIdFile() {
        // Hands the current pldsGroupId, which stays null until set, to PLDSGroupIdFileUtil; no
        // lock is taken.
        PLDSGroupIdFileUtil.savePldsGroupId(this.pldsGroupId);
    }

    /*
     * Utility method to read vsp public key so that passwordless ssh can be
     * done
     */
    public static String readVspPublicKey() {
        // Reads the key file with root permission, removes newline characters and wraps the text
        // in double quotes, so a key K becomes "K" on one line of the env file.
        logger.info("Reading Vsp public key");
        return "\""
            + StrUtil.removeNewLineChar(FileUtil
                .readFileOnDomUWithRootPermission(TemplateConfig.DOMU_SSH_PUBLIC_KEY))
            + "\"";
    }

    /**
     * Returns the shared cache, rereading it through the TemplateEnvInteractor only when the dirty
     * flag is set. The flag is cleared before the installed template is reparsed with
     * getParsedTemplate(true), and a reparse failure is only logged. The result is the cache
     * object itself, so callers clone it before changing it, and callers test it for null.
     */
    public static Properties getOvfEnvProps() {

        if (OVF_ENV_PROPS_MODIFIED) {
            TemplateEnvInteractor templateEnvInteractor =
                TemplateEnvInteractorFactory.createTemplateEnvInteractor();
            ovfEnvProps =
                templateEnvInteractor
                    .readEnvFile(TemplateConfig.TEMPLATE_ENV_BASENAME);

            OVF_ENV_PROPS_MODIFIED = false;

            // Reload the installed template as well.
            CurrentlyInstalledTemplateBean citb =
                new CurrentlyInstalledTemplateBean();
            try {
                citb.getParsedTemplate(true);
            } catch (Exception e) {
                logger.error("AN error occurred while reloading the installed template:"
                    + e.getMessage());
            }
        }

        return ovfEnvProps;
    }

    /**
     * Forces a reread: marks the cache dirty, calls blockAttachEnv on a new interactor, then reads
     * through getOvfEnvProps.
     */
    public static Properties reloadOvfEnvProps() {
        OVF_ENV_PROPS_MODIFIED = true;
        TemplateEnvInteractor templateEnvInteractor =
            TemplateEnvInteractorFactory.createTemplateEnvInteractor();
        templateEnvInteractor.blockAttachEnv();
        return getOvfEnvProps();
    }

    /**
     * Builds a summary from the cache: the Platform product and version, then each guest VM with
     * its version when it has one. Example: guests a,b where only a has version 2.1 gives P V (a
     * 2.1, b). An empty or absent cache gives the localized template_not_installed text. A
     * non-empty cache must hold the guest list key, because its value is split without a null
     * check.
     */
    public static String getTemplateInfo() {
        Properties props = getOvfEnvProps();
        if (props != null && props.size() > 0) {
            String templateGuests =
                props.getProperty(TemplateBean.TEMPLATE_GUEST_LIST);
            String[] vms = templateGuests.split(",");

            String vmInfo = "";
            for (String vm : vms) {
                String versionPropKey =
                    vm + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "version";
                if (props.containsKey(versionPropKey)) {
                    vmInfo +=
                        vm + " " + props.getProperty(versionPropKey) + ", ";
                } else {
                    vmInfo += vm + ", ";
                }
            }
            // Remove the trailing comma, from the above loop.
            if (vmInfo.lastIndexOf(',') != -1) {
                // Cuts at the last comma, which drops the trailing comma and space after the last
                // VM.
                vmInfo = vmInfo.substring(0, vmInfo.lastIndexOf(','));
            }

            return props.getProperty("Platform"
                + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "Product")
                + " "
                + props.getProperty("Platform"
                    + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "Version")
                + " (" + vmInfo + ")";
        } else {
            return ResourceBundleHelper.getInstance().getResourceValue(
                "template_not_installed", "No Template Installed",
                Locale.getDefault());
        }
    }

    /**
     * Checks in order: a product section with product and version, at least one disk, at least one
     * file reference, and then that each disk's fileRef equals some file's id. The first failure
     * is logged and returns false.
     */
    public boolean isTemplateValid() {
        // Validate the product
        if (getProductSectionBean() == null) {
            logger.error("No ProductInformation Provided");
            return false;
        } else if ((getProductSectionBean().getProduct() == null)
            || (getProductSectionBean().getVersion() == null)) {
            logger.error("Missing ProductInformation");
            return false;
        }

        // Validate the disk
        if (getDiskSectionBean() == null) {
            logger.error("No DiskInformation Provided");
            return false;
        } else if (getDiskSectionBean().getDiskBeans().size() == 0) {
            logger.error("No DiskInformation Provided--");
            return false;
        }

        // Validate the file
        if (getReferencesBean() == null) {
            logger.error("No File References Provided");
            return false;
        } else if (getReferencesBean().getFileBeans().size() == 0) {
            logger.error("No File References Provided--");
            return false;
        }

        if ((getDiskSectionBean().getDiskBeans().size() > 0)
            && (getReferencesBean().getFileBeans().size() > 0)) {
            // Check to see if there is atleast one file for each disk.
            for (DiskBean disk : getDiskSectionBean().getDiskBeans()) {
                boolean fileFound = false;
                for (FileBean file : getReferencesBean().getFileBeans()) {
                    // Matching uses exact string equality, and a disk needs only one matching
                    // file; the inner loop does not stop early.
                    if (disk.getFileRef().equals(file.getId())) {
                        fileFound = true;
                    }
                }

                if (fileFound) {
                    logger.info("File found for the disk");
                } else {
                    logger.info("No File found for the disk-" + disk.getId());
                    return false;
                }

            }
        }

        return true;
    }

    /**
     * Updates a virtual machine property.
     */
    public void updateVmProperty(String vmId, String name, String value)
        throws OptimisticLockException {
        // Wraps the single name and value in a map and goes through updateVmProperties. The nested
        // lock on the same class object is reentrant.
        synchronized (this.getClass()) {
            _updateVmProperty(vmId, name, value);
        }
    }

    private void _updateVmProperty(String vmId, String name, String value)
        throws OptimisticLockException {
        logger.info("updateVmProperty: vmId=" + vmId + " name=" + name);
        Map<String, String> updates = new HashMap<String, String>();
        updates.put(name, value);
        updateVmProperties(vmId, updates);
    }

    /**
     * Updates one or more virtual machine properties.
     */
    public void updateVmProperties(String vmId, Map<String, String> updates)
        throws OptimisticLockException {
        // Holds the class-wide lock across reading the cache, changing a copy and saving it, so
        // other locked callers cannot change the version between those steps.
        synchronized (this.getClass()) {
            _updateVmProperties(vmId, updates);
        }
    }

    private void _updateVmProperties(String vmId, Map<String, String> updates)
        throws OptimisticLockException {
        logger.info("updateVmProperty: vmId=" + vmId);
        // Callers may not set the version themselves. A map containing that key is rejected with
        // only a log entry, and nothing is saved.
        if (updates.containsKey(TEMPLATE_CONFIG_VERSION)) {
            logger.error("updateVmProperty: Invalid updates, this method takes the modified properties only");
            return;
        }

        // Works on a clone of the cache, which must be loaded, because a null cache throws
        // NullPointerException here. The clone carries the cached version, which _updateProperties
        // checks.
        Properties props = (Properties) getOvfEnvProps().clone();
        for (String name : updates.keySet()) {
            String value = updates.get(name);
            logger.info("vmId=" + vmId + " name=" + name);

            // Product properties have the form key.
            // Vm properties have the form <vmName>_key.

            // First try the <vmId>_name key.
            // If that fails, try the key without the vm name prefix.
            // And if that fails, the property is unknown, so log and
            // stop without saving anything.
            String key =
                vmId + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + name;
            // Example with vmId sm and name ip: the key sm, separator, ip is tried first, then
            // plain ip. One unknown name abandons the whole map, so the names before it are not
            // saved either.
            if (props.containsKey(key)) {
                props.put(key, value);
            } else if (props.containsKey(name)) {
                props.put(name, value);
            } else {
                logger.error("updateVmProperty: Unknown property " + name
                    + " - ignoring);");
                return;
            }
        }
        // Saves the copy; this throws OptimisticLockException when the versions differ.
        updateProperties(props);
    }

    /**
     * updates the template env file with user defined values.
     * 
     * @param updatedProperties
     *            updated properties from UI.
     */
    public static Properties applyProperties(List<PropertyBean> updatedProperties)
        throws OptimisticLockException {
        Properties newProperties = null;
        // Reading may reload the cache first when the dirty flag is set.
        Properties ovfProperties = TemplateBean.getOvfEnvProps();

        // Returns null when no template is installed, whether no env was cached or the installed
        // template cannot be parsed. OptimisticLockException reaches the caller as is; any other
        // exception is logged and reaches the caller wrapped in a RuntimeException.
        if (ovfProperties == null) {
            logger.info("No need to save environment file for template since no template has been installed");
            return null;
        }

        // The property beans are converted back to properties, on a copy of the shared cache.
        ovfProperties = (Properties) ovfProperties.clone();
        // Applies the bean values onto the copy. The copy keeps the cached version, which
        // updateProperties then compares.
        TemplateBeanHelper.updatePropertiesFromPropertyBeans(ovfProperties,
            updatedProperties);

        try {
            // update the persisted environment file with the user
            // defined values.
            CurrentlyInstalledTemplateBean installedTemplate =
                new CurrentlyInstalledTemplateBean();
            // The installed template supplies the instance that saves; a null result means no
            // template is installed.
            TemplateBean templateBean = installedTemplate.getParsedTemplate();

            if (templateBean == null) {
                logger.info("Don't save environment file for template since no template has been installed");
                return null;
            }

            // updates the template env file with user defined values and persists it
            newProperties = templateBean.updateProperties(ovfProperties);
        } catch (OptimisticLockException ole) {
            logger.error("The template has already been modified by someone else.",
                ole);
            // Pass this exception to those who have called this component
            // so they can fail out at the state of error.
            throw ole;
        } catch (Exception e) {
            logger.error("Failed to process template during saving the template environment file.",
                e);
            throw new RuntimeException("Failed to process template during saving the template environment file.", e);
        }

        return newProperties;
    }

    /**
     * Saves the given properties. Does NOT change the given properties! This is
     * used in combination with an optimistic lock.
     * 
     * @param updatedProperties
     *            Updated properties. These MUST contain a valid (current) value
     *            for the template config version. This value will be compared
     *            with the value in file. If the values do not match an
     *            OptimisticLockException will be thrown.
     * @return The new properties - with an updated version.
     */
    public Properties updateProperties(Properties updatedProperties)
        throws OptimisticLockException {
        // Takes the class-wide lock; the version check happens in _updateProperties.
        synchronized (this.getClass()) {
            return _updateProperties(updatedProperties);
        }
    }

    private Properties _updateProperties(Properties updatedProperties)
        throws OptimisticLockException {
        logger.info("_updateProperties(Properties)-> entered");
        // Both versions must be present and decimal, or parseInt throws NumberFormatException. The
        // stored one comes from the cache, which getOvfEnvProps may reload first.
        Properties old = getOvfEnvProps();
        int versionInFile =
            Integer.parseInt(old.getProperty(TEMPLATE_CONFIG_VERSION));
        int givenVersion =
            Integer.parseInt(updatedProperties.getProperty(TEMPLATE_CONFIG_VERSION));

        // Example: with the cache at 4 and the given version 4, the copy is saved with 5 and
        // returned. With a given version of 3, OptimisticLockException is thrown and nothing is
        // written.
        if (versionInFile != givenVersion) {
            logger.warn("OptimisticLockException: Given version "
                + givenVersion + " but version in file is " + versionInFile);
            throw new OptimisticLockException();
        }

        // Increment the version on a copy of the given properties
        Properties newProps = (Properties) updatedProperties.clone();
        int newVersion = givenVersion + 1;
        newProps.setProperty(TEMPLATE_CONFIG_VERSION, "" + newVersion);

        // Saving marks the cache stale, so the next read sees the new version.
        createOvfEnvFile(newProps);
        return newProps;
    }

    /**
     * Replaces the cache without clearing the dirty flag, so a value set while the flag is true is
     * replaced on the next getOvfEnvProps.
     */
    public static void setOvfEnvProps(Properties ovfEnvProps) {
        TemplateBean.ovfEnvProps = ovfEnvProps;
    }

    /**
     * Only stored and compared in equals and hashCode; nothing else here reads it.
     */
    public Properties getEpwProps() {
        return epwProps;
    }

    public void setEpwProps(Properties epwProps) {
        this.epwProps = epwProps;
    }

    public SPNetworkDataBean getNetworkDataBean() {
        return networkDataBean;
    }

    public void setNetworkDataBean(SPNetworkDataBean networkDataBean) {
        this.networkDataBean = networkDataBean;
    }

    /**
     * @return the pldsGroupId
     */
    public String getPldsGroupId() {
        return pldsGroupId;
    }

    /**
     * @param pldsGroupId
     *            the pldsGroupId to set
     */
    public void setPldsGroupId(String pldsGroupId) {
        this.pldsGroupId = pldsGroupId;
    }

    /**
     * Creates a deep copy of this object using serialization.
     */
    public TemplateBean deepCopy() {
        // Copies by writing this object to a byte array and reading it back. Every reachable
        // non-transient field must be serializable, and static fields such as the cache are not
        // part of the copy. On IOException or ClassNotFoundException the stack trace is printed
        // and null is returned.
        Object obj = null;
        try {
            // Serialize to a byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(this);
            out.flush();
            out.close();

            // Deserialize from a byte array
            ObjectInputStream in =
                new ObjectInputStream(new ByteArrayInputStream(
                    bos.toByteArray()));
            obj = in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }

        return (TemplateBean) obj;
    }

    /**
     * Gathers all the GUIExtensionBeans defined for the Template as well as the
     * 1 to n Virtual Machines. Duplicates are not removed.
     */
    public List<GUIExtensionBean> getAllGUIExtensionBeans() {
        // Template-level beans come first, then each VM's in list order. A missing section or list
        // adds nothing.
        List<GUIExtensionBean> guiExtBeans = new ArrayList<GUIExtensionBean>();

        // Get's the GUIExt Beans associated with the Template
        // (will not always have any)
        JaltatiaSectionBean asb = getJaltatiaSectionBean();
        List<GUIExtensionBean> tmpGUIExtBeans =
            (asb != null ? asb.getGuiExtensionBeans() : null);
        if (tmpGUIExtBeans != null) {
            for (GUIExtensionBean geb : tmpGUIExtBeans) {
                guiExtBeans.add(geb);
            }
        }

        // Get's the GUIExt Beans associated with each Virtual Machine
        // (will not always have any)
        for (VMBean vm : getVmBeans()) {
            asb = vm.getJaltatiaSectionBean();
            tmpGUIExtBeans =
                (asb != null ? asb.getGuiExtensionBeans() : null);
            if (tmpGUIExtBeans != null) {
                for (GUIExtensionBean geb : tmpGUIExtBeans) {
                    guiExtBeans.add(geb);
                }
            }
        }
        return guiExtBeans;
    }

    /**
     * Looks only at the template-level web hooks, not at those of the VMs, and returns on the
     * first pre-install hook.
     */
    public boolean hasPreinstallPlugin() {
        if (getJaltatiaSectionBean() != null) {
            if (getJaltatiaSectionBean().getWebHookBeans() != null
                && getJaltatiaSectionBean().getWebHookBeans().size() > 0) {
                for (int i = 0; i < getJaltatiaSectionBean().getWebHookBeans()
                    .size(); i++) {

                    // The match against "pre-install" is exact and case-sensitive. A web hook
                    // without a plugin type is skipped.
                    if ("pre-install".equals(getJaltatiaSectionBean().getWebHookBeans().get(i)
                        .getPluginType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /*
     * Method to return all the propety beans whose avpropref attribute matches the given one
     */
    public List<PropertyBean> getPropertyBeans(String avpropref) {
        // Returns a new list on each call, with template-level matches first and then each VM's in
        // order. Matching is exact and case-sensitive, a null argument gives an empty list, and
        // beans with a null avpropref never match. Each template-level bean is logged at info
        // level.
        logger.info("getPropertyBeans()-> avpropref = " + avpropref);
        List<PropertyBean> propertyBeans = new ArrayList<PropertyBean>();
        if (avpropref == null) {
            return propertyBeans;
        }

        for (PropertyBean propertyBean : getProductSectionBean()
            .getPropertyBeans()) {
            logger.info("getPropertyBeans()-> propertyBean key = "
                + propertyBean.getKey() + ", avpropref = "
                + propertyBean.getAvpropref());
            if (avpropref.equals(propertyBean.getAvpropref())) {
                propertyBeans.add(propertyBean);
                logger.info("getPropertyBeans()-> propertyBean key2 = "
                    + propertyBean.getKey());
            }
        }
        for (VMBean vmBean : getVmBeans()) {
            for (PropertyBean propertyBean : vmBean.getProductSectionBean()
                .getPropertyBeans()) {
                if (avpropref.equals(propertyBean.getAvpropref())) {
                    propertyBeans.add(propertyBean);
                }
            }
        }
        return propertyBeans;
    }

    // List of the vif attributes of the template.
    public List<VifAttribs> vifAttribs = new ArrayList<VifAttribs>();

    /**
     * @return the vifAttribs
     */
    public List<VifAttribs> getVifAttribs() {
        // The field is public and starts as an empty list, but it can be set to null from outside;
        // this getter then recreates it empty.
        if (vifAttribs == null) {
            vifAttribs = new ArrayList<VifAttribs>();
        }
        return vifAttribs;
    }

    /*
     * This method takes the avporpref prop ref and returns the keys of all property beans with it whose
     * qualifier starts with "ip", i.e. the possible ip configuration items for the VIF in the OVF
     */
    public List<String> getVifIpKeyForPropRef(String avpropref) {
        // Walks beans in the same order as getPropertyBeans, but keeps only keys whose qualifier
        // starts with ip, case-sensitive; a null qualifier never matches.
        List<String> ipKeys = new ArrayList<String>();
        if (avpropref == null) {
            return ipKeys;
        }
        for (PropertyBean pb : getProductSectionBean().getPropertyBeans()) {
            if (pb.getQualifier() != null
                && pb.getQualifier().startsWith("ip")
                && avpropref.equals(pb.getAvpropref())) {
                ipKeys.add(pb.getKey());
            }
        }
        for (VMBean v : getVmBeans()) {
            for (PropertyBean pb : v.getProductSectionBean()
                .getPropertyBeans()) {
                if (pb.getQualifier() != null
                    && pb.getQualifier().startsWith("ip")
                    && avpropref.equals(pb.getAvpropref())) {
                    ipKeys.add(pb.getKey());
                }
            }
        }
        return ipKeys;
    }

    /**
     * A null, empty or whitespace-only name is rejected with a warning. Otherwise the first VM
     * whose name equals the input exactly is returned, or null.
     */
    public VMBean getVmBeanByName(String name) {
        if (StringUtils.isBlank(name)) {
            logger.warn("getVmBeanByName()-> name input is blank. name = <"
                + name + ">");
            return null;
        }

        for (VMBean vmBean : getVmBeans()) {
            if (StringUtils.equals(vmBean.getName(), name)) {
                return vmBean;
            }
        }

        return null;
    }

    /**
     * This method uses the ProductSectionBean's static default search list.
     */
    protected String getDefaultSearchList() {
        return ProductSectionBean.getDefaultSearchList();
    }

    /**
     * This method could be pulled out into a separate class.
     */
    protected String getDom0Ipv6ip() {
        // Overriding these protected getters changes the keys that _createOvfEnvFile and
        // addIPV6Props fill through them. cdom_ip and ldapUri read TemplateConfig and ServerConfig
        // directly instead.
        return ServerConfig.getDom0Ipv6ip();
    }

    /**
     * This method could be pulled out into a separate class.
     */
    protected String getDom0ip() {
        return ServerConfig.getDom0ip();
    }

    /**
     * This method could be pulled out into a separate
     * single-value-property-state class.
     */
    protected String getIpv6DomUAddress() {
        return TemplateConfig.getIpv6DomUAddress();
    }

    /**
     * This method could be pulled out into a separate
     * single-value-property-state class.
     */
    protected String getDomUAddress() {
        return TemplateConfig.getDomUAddress();
    }

    /**
     * This method could be pulled out into a separate class.
     */
    protected String getWebLMAddress() {
        // Uses the injected configuration if there is one, otherwise loads one from file. Either
        // way the field is cleared afterwards, so each later call loads from file again.
        if (vspConfigBean == null) {
            vspConfigBean = new VspConfigurationBean();
            vspConfigBean.loadFromFile();
        }

        String address = vspConfigBean.getWebLMURL();
        vspConfigBean = null; // Allow garbage collection.

        return address;
    }

    /**
     * This method could be pulled out into a separate
     * single-value-property-state class.
     */
    protected String getSysLogIPAddress() {
        return TemplateConfig.getSysLogIPAddress();
    }

    /**
     * This method could be pulled out into a separate
     * single-value-property-state class.
     */
    protected String getIpv6SysLogIPAddress() {
        return TemplateConfig.getIpv6SysLogIPAddress();
    }

    /**
     * Injected configuration; loaded from file when not set.
     */
    @In
    private VspConfigurationBean vspConfigBean;

    /**
     * Method which determines if the this template is the services template
     * 
     */
    public boolean isServicesTemplate() {
        // True only when vscId is exactly ServicesVM; vscId must be non-null here.
        return (this.getVscId().compareTo("ServicesVM") == 0);
    }

    /**
     * Gets the deploymentOptionSectionBean
     * 
     * @return deploymentOptionSectionBean - the deploymentOptionSectionBean
     */
    public DeploymentOptionSectionBean getDeploymentOptionSectionBean() {
        return deploymentOptionSectionBean;
    }

    /**
     * Sets the deploymentOptionSectionBean
     * 
     * @param deploymentOptionSectionBean
     *            - the deploymentOptionSectionBean to set
     */
    public void setDeploymentOptionSectionBean(DeploymentOptionSectionBean deploymentOptionSectionBean) {
        this.deploymentOptionSectionBean = deploymentOptionSectionBean;
    }

    /**
     * @param isLocalTemplate
     *            the isLocalTemplate to set
     */
    public void setLocalTemplate(boolean isLocalTemplate) {
        // Sets the same field as setIsLocalTemplate.
        this.isLocalTemplate = isLocalTemplate;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, with the usual 31 multiplier.
        // deploymentOptionSectionBean, enabled and vspConfigBean are left out, and 1231 and 1237
        // are the values Boolean.hashCode gives for true and false.
        final int prime = 31;
        int result = 1;
        result =
            prime * result
                + ((jaltatiaSectionBean == null) ? 0 : jaltatiaSectionBean.hashCode());
        result =
            prime * result
                + ((diskSectionBean == null) ? 0 : diskSectionBean.hashCode());
        result = prime * result + ((epwProps == null) ? 0 : epwProps.hashCode());
        result =
            prime * result + (isLocalTemplate ? 1231 : 1237);
        result =
            prime * result
                + ((locationFile == null) ? 0 : locationFile.hashCode());
        result =
            prime * result
                + ((locationURL == null) ? 0 : locationURL.hashCode());
        result =
            prime * result
                + ((networkDataBean == null) ? 0 : networkDataBean.hashCode());
        result =
            prime * result
                + ((networkSectionBean == null) ? 0 : networkSectionBean
                    .hashCode());
        result =
            prime * result
                + ((pldsGroupId == null) ? 0 : pldsGroupId.hashCode());
        result =
            prime * result
                + ((productSectionBean == null) ? 0 : productSectionBean
                    .hashCode());
        result =
            prime * result
                + ((referencesBean == null) ? 0 : referencesBean.hashCode());
        result =
            prime * result
                + ((startupSectionBean == null) ? 0 : startupSectionBean
                    .hashCode());
        result =
            prime * result
                + ((vifAttribs == null) ? 0 : vifAttribs.hashCode());
        result =
            prime * result + ((vmBeans == null) ? 0 : vmBeans.hashCode());
        result =
            prime * result + ((vscId == null) ? 0 : vscId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two beans are equal when their runtime classes match and each field hashCode uses is
        // equal or null in both. A null vmBeans differs from an empty list, even though getVmBeans
        // treats the two alike.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TemplateBean other = (TemplateBean) obj;
        if (jaltatiaSectionBean == null) {
            if (other.jaltatiaSectionBean != null) {
                return false;
            }
        } else if (!jaltatiaSectionBean.equals(other.jaltatiaSectionBean)) {
            return false;
        }
        if (diskSectionBean == null) {
            if (other.diskSectionBean != null) {
                return false;
            }
        } else if (!diskSectionBean.equals(other.diskSectionBean)) {
            return false;
        }
        if (isLocalTemplate != other.isLocalTemplate) {
            return false;
        }
        if (epwProps == null) {
            if (other.epwProps != null) {
                return false;
            }
        } else if (!epwProps.equals(other.epwProps)) {
            return false;
        }
        if (locationFile == null) {
            if (other.locationFile != null) {
                return false;
            }
        } else if (!locationFile.equals(other.locationFile)) {
            return false;
        }
        if (locationURL == null) {
            if (other.locationURL != null) {
                return false;
            }
        } else if (!locationURL.equals(other.locationURL)) {
            return false;
        }
        if (networkDataBean == null) {
            if (other.networkDataBean != null) {
                return false;
            }
        } else if (!networkDataBean.equals(other.networkDataBean)) {
            return false;
        }
        if (networkSectionBean == null) {
            if (other.networkSectionBean != null) {
                return false;
            }
        } else if (!networkSectionBean.equals(other.networkSectionBean)) {
            return false;
        }
        if (pldsGroupId == null) {
            if (other.pldsGroupId != null) {
                return false;
            }
        } else if (!pldsGroupId.equals(other.pldsGroupId)) {
            return false;
        }
        if (productSectionBean == null) {
            if (other.productSectionBean != null) {
                return false;
            }
        } else if (!productSectionBean.equals(other.productSectionBean)) {
            return false;
        }
        if (referencesBean == null) {
            if (other.referencesBean != null) {
                return false;
            }
        } else if (!referencesBean.equals(other.referencesBean)) {
            return false;
        }
        if (startupSectionBean == null) {
            if (other.startupSectionBean != null) {
                return false;
            }
        } else if (!startupSectionBean.equals(other.startupSectionBean)) {
            return false;
        }
        if (vifAttribs == null) {
            if (other.vifAttribs != null) {
                return false;
            }
        } else if (!vifAttribs.equals(other.vifAttribs)) {
            return false;
        }
        if (vmBeans == null) {
            if (other.vmBeans != null) {
                return false;
            }
        } else if (!vmBeans.equals(other.vmBeans)) {
            return false;
        }
        if (vscId == null) {
            if (other.vscId != null) {
                return false;
            }
        } else if (!vscId.equals(other.vscId)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the base directory for the VscId
     * 
     * @param vscid
     *            - the vscid
     * @return String - the absolute base directory for the vscid
     */
    public static String getAggregatePropertiesFileDir(final String vscid) {
        // Example: vscid X gives the repository path, the separator, then X.
        // _createOvfEnvFile(Properties) creates this directory when needed and copies the env file
        // into it.
        return TemplateConfig.DATA_REPOSITORY + File.separator + vscid;
    }

    /**
     * A method that returns the path to the augmented properties file
     * 
     * @param vscid
     *            - the vscid
     * @return String - a string that is the fully-qualified filename to the
     *         properties file
     */
    public static String getAggregatePropertiesFile(final String vscid) {
        // The file name is TEMPLATE_ENV_BASENAME, the same base name getOvfEnvProps passes to the
        // interactor.
        return getAggregatePropertiesFileDir(vscid) + File.separator
                + TemplateConfig.TEMPLATE_ENV_BASENAME;
    }

    /**
     * A method that returns a destination path for an ova plugin
     * 
     * @param basePath
     *            the base path
     * @param virtualSystemCollectionId
     *            - the virtualSystemCollectionId
     * @param vmName
     *            - the name of the vm, if the property is at the TSID of the
     *            ova it would not be specified
     * @param pluginType
     *            - a specification of the plugin type, e.g. pre-install
     * @return String - the full path to the plugin directory
     */
    public static String getPluginDestination(final String basePath,
        final String virtualSystemCollectionId, final String vmName,
        final String pluginType) {

        // Example with base B, collection C and type pre-install: VM v gives
        // B/C/systems/v/plugins/pre-install, and a null vmName gives B/C/plugins/pre-install,
        // using File.separator. Nothing is created or checked on disk.
        String destDir = null;

        if (vmName != null) {
            destDir =
                basePath + File.separator + virtualSystemCollectionId
                    + File.separator + "systems" + File.separator + vmName
                    + File.separator + "plugins" + File.separator + pluginType;
        } else {
            destDir =
                basePath + File.separator + virtualSystemCollectionId
                    + File.separator + "plugins" + File.separator + pluginType;
        }

        return destDir;
    }



    /**
     * Determines whether this template is enabled.
     * @return true if this template is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables or disables this template.
     * @param enabled whether this template is enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
