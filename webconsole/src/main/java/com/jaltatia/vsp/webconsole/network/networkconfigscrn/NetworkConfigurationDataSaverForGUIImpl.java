/*
 * Applies network settings edited in a GUI by comparing the original and edited beans and handing
 * each actual write to a NetworkConfigurationDataSaverUtil. Needed network restarts are not
 * performed while saving; each save method records a reason and any deferred commands in the
 * caller's RestartSet, and the restart methods at the end are separate entry points that delegate
 * to the same util. saveOvfEnvProps and restoreOvfEnvProps merge template parameters into a
 * Properties object and overlay values derived from the domain views. They pass the result to
 * RouteSetter and then write it through TemplateBean. The isIPv6Enabled flag is detected once at
 * construction and switches every IPv6 branch, and bond changes are diffed through name-keyed
 * tables.
 */
package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.staticroutes.RouteSetter;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.TemplateConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.VMConfigurableParametersBean;
import com.jaltatia.vsp.webconsole.bean.VspConfigurationBean;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.GeneralNetworkSetting;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;
import com.jaltatia.vsp.webconsole.template.ProductSectionBean;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.StrUtil;
import com.jaltatia.vsp.webconsole.util.network.CommandToRunLater;
import com.jaltatia.vsp.webconsole.util.network.RestartSet;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

// Implementation for saving network configuration data (component level functionality)
public class NetworkConfigurationDataSaverForGUIImpl implements NetworkConfigurationDataSaverForGUI
{
    /**
     * Writes the OVF environment file at the end of both saveOvfEnvProps and restoreOvfEnvProps.
     */
    private TemplateBean templateBean;
    private Dom0CommandExecutor dom0CommandExecutor;
    /**
     * Every configuration write, bond change and network restart in this class is delegated here,
     * so tests can supply their own util through the three-argument constructor.
     */
    private NetworkConfigurationDataSaverUtil dataSaverUtil;

    /**
     * Gates all IPv6 work: the gateway comparison, per-interface IPv6 change detection and every
     * *_ipv6 template property; when false those keys are neither written nor refreshed.
     */
    private boolean isIPv6Enabled;

    public static final Logger log = LoggerHelper.getLogger(NetworkConfigurationDataSaverForGUIImpl.class);

    /**
     * Collaborators are injected, but the IPv6 flag is still probed from the running system
     * through IpAddressValidator, so setIPv6Enabled is the way to force it afterwards.
     */
    public NetworkConfigurationDataSaverForGUIImpl(Dom0CommandExecutor dom0CommandExecutor,
                                                   TemplateBean templateBean,
                                                   NetworkConfigurationDataSaverUtil dataSaverUtil)
    {
        this.templateBean = templateBean;
        this.dom0CommandExecutor = dom0CommandExecutor;
        this.dataSaverUtil = dataSaverUtil;
        isIPv6Enabled = new IpAddressValidator().isIPv6Enabled();
    }

    public NetworkConfigurationDataSaverForGUIImpl()
    {
        // Default wiring: the factory-built executor, a new TemplateBean and the default util
        // implementation.
        this(Dom0CommandExecutorFactory.createDom0CommandExecutor(), new TemplateBean(),
            new NetworkConfigurationDataSaverUtilImpl());
    }

    @Override
    public boolean isIPv6Enabled()
    {
        return isIPv6Enabled;
    }

    @Override
    public void setIPv6Enabled(boolean isIPv6Enabled)
    {
        // Overrides the detected value; it affects only save calls made after this point.
        this.isIPv6Enabled = isIPv6Enabled;
    }

    /*
     * methods for each of several nw configuration devices
     */
    @Override
    public void saveGeneralNetworkSettings(GeneralNetworkSetting oldGns, GeneralNetworkSetting newGns,
            String cdomAvPublicIP, String dom0AvPublicIP, RestartSet restartSet)
    {
        log.info("setting General network settings.");

        if (!newGns.getDefaultGateway().trim().equals(oldGns.getDefaultGateway().trim()))
        {
            dataSaverUtil.saveDefaultGateway(newGns.getDefaultGateway());
            restartSet.add(RestartSet.DOM0_NETWORK, "Default gateway changed");
        }

        log.info("- isIPv6Enabled=" + isIPv6Enabled + " Ipv6DefaultGateway="
                + newGns.getIpv6DefaultGateway());
        // The IPv6 gateway is compared and saved only when IPv6 is enabled, so with IPv6 off an
        // edited IPv6 gateway is silently kept unsaved.
        if (isIPv6Enabled)
        {
            if (!newGns.getIpv6DefaultGateway().trim().equals(oldGns.getIpv6DefaultGateway().trim()))
            {
                dataSaverUtil.saveIpv6DefaultGateway(newGns.getIpv6DefaultGateway());
                restartSet.add(RestartSet.DOM0_NETWORK, "Ipv6 Default gateway changed");
            }
        }
        String oldPrimaryDns = oldGns.getPrimaryDns().trim();
        String oldSecondaryDns = oldGns.getSecondaryDns().trim();
        String newPrimaryDns = newGns.getPrimaryDns().trim();
        String newSecondaryDns = newGns.getSecondaryDns().trim();

        // we don't want to remove empty entries
        if (oldPrimaryDns.length() > 0 && newPrimaryDns.length() == 0)
        {
            dataSaverUtil.removeDNSInfo(oldPrimaryDns);
        }

        if (oldSecondaryDns.length() > 0 && newSecondaryDns.length() == 0)
        {
            dataSaverUtil.removeDNSInfo(oldSecondaryDns);
        }

        // only save the values if any are non-empty
        if (newPrimaryDns.length() > 0 || newSecondaryDns.length() > 0)
        {
            dataSaverUtil.saveDNSInfo(new String[]
            { newGns.getPrimaryDns(), newGns.getSecondaryDns() });
        }

        // The search string and both hostnames are saved on every call without comparison;
        // saveHostname gets the old and new name so the util can decide what to change, plus the
        // public IP and a fixed domain label.
        dataSaverUtil.saveSearchString(newGns.getSearchString());

        dataSaverUtil.saveHostname(cdomAvPublicIP, oldGns.getCdomHostname(), newGns.getCdomHostname(), "udom");
        dataSaverUtil.saveHostname(dom0AvPublicIP, oldGns.getDom0Hostname(), newGns.getDom0Hostname(), "Domain-0");

        log.info("done");
    }

    /**
     * Global parameters are written first and VM parameters after them, so a VM parameter with the
     * same key as a global one wins. Derived address keys are overlaid next, so they beat any user
     * parameter of the same name. RouteSetter then gets the same props before the file is written.
     */
    @Override
    public void saveOvfEnvProps(NetworkDataBean origNetworkDataBean, NetworkDataBean newNetworkDataBean)
    {
        log.info("saving ovf env props");
        TemplateConfigurableParametersBean newTemplateConfigurableParametersBean = newNetworkDataBean
                .getTemplateConfigurableParametersBean();
        List<PropertyBean> globalPropertyBeans = newTemplateConfigurableParametersBean
                .getGlobalParameters();
        Properties props = newTemplateConfigurableParametersBean.getProperties();
        for (PropertyBean propertyBean : globalPropertyBeans)
        {
            props.setProperty(propertyBean.getKey(), propertyBean.getValue());
        }
        List<VMConfigurableParametersBean> vmConfigurableParametersBean = newTemplateConfigurableParametersBean
                .getVmParameters();
        for (VMConfigurableParametersBean configurableParametersBean : vmConfigurableParametersBean)
        {
            List<PropertyBean> vmPropertyBeans = configurableParametersBean.getParameters();
            for (PropertyBean propertyBean : vmPropertyBeans)
            {
                props.setProperty(propertyBean.getKey(), propertyBean.getValue());
            }
        }

        updateTemplateEnvProperties(newNetworkDataBean, props);
        // RouteSetter receives the fully merged props, including the derived addresses, before
        // anything is written to disk.
        RouteSetter.getInstance().setProperties(props);

        // save the props in ovf file
        templateBean.createOvfEnvFile(props);
        log.info("done");
    }

    /**
     * Same steps as saveOvfEnvProps but driven entirely by the original bean, so the environment
     * file and RouteSetter get back the pre-edit parameters and addresses.
     */
    @Override
    public void restoreOvfEnvProps(NetworkDataBean origNetworkDataBean)
    {
        log.info("restore old ovf env props");
        TemplateConfigurableParametersBean origTemplateConfigurableParametersBean = origNetworkDataBean
                .getTemplateConfigurableParametersBean();
        List<PropertyBean> globalPropertyBeans = origTemplateConfigurableParametersBean
                .getGlobalParameters();
        Properties props = origTemplateConfigurableParametersBean.getProperties();
        for (PropertyBean propertyBean : globalPropertyBeans)
        {
            props.setProperty(propertyBean.getKey(), propertyBean.getValue());
        }
        List<VMConfigurableParametersBean> vmConfigurableParametersBean = origTemplateConfigurableParametersBean
                .getVmParameters();
        for (VMConfigurableParametersBean configurableParametersBean : vmConfigurableParametersBean)
        {
            List<PropertyBean> vmPropertyBeans = configurableParametersBean.getParameters();
            for (PropertyBean propertyBean : vmPropertyBeans)
            {
                props.setProperty(propertyBean.getKey(), propertyBean.getValue());
            }
        }

        updateTemplateEnvProperties(origNetworkDataBean, props);
        RouteSetter.getInstance().setProperties(props);

        // save the props in ovf file
        templateBean.createOvfEnvFile(props);
        log.info("done");
    }

    /**
     * Updated template environment parameters with the new Dom0 and CDom public IP addresses.
     * 
     * @param networkData
     * @param templateProps
     */
    private void updateTemplateEnvProperties(NetworkDataBean networkData, Properties templateProps)
    {
        log.info("Old template env props->"
            + networkData.getTemplateConfigurableParametersBean().getProperties());

        // The prefixes stay "" unless an address carries a "/prefix" part; at the end they decide
        // DefaultNetmask_ipv6, with the CDom prefix taking precedence.
        String cdomPrefixIpv6 = "";
        String dom0PrefixIpv6 = "";
        String cdomIpv6 = "";
        String dom0Ipv6 = "";

        // Consulted only when a bean's IPv6 field is blank, to read the live address of the
        // interface instead.
        NetworkConfigurationDataRetrieverUtilImpl dataRetrieverUtilImpl =
            new NetworkConfigurationDataRetrieverUtilImpl();

        // Get the CDom details
        List<DomainInterface> cdomInterfaceList = networkData.getUdomDomainView()
                .getDomainInterfaceList();
        // Every matching interface overwrites the same keys, so if several match, the last one in
        // the list wins.
        for (DomainInterface cDomainInterface : cdomInterfaceList)
        {
            // if this is avpublic eth0
            if (cDomainInterface.getBridgeName().equals("avpublic")
                    && cDomainInterface.getNwinterface().equals("eth0"))
            {
                log.info(">>**CdomIp=" + cDomainInterface.getIp());
                templateProps.put("cdom_ip", cDomainInterface.getIp());
                templateProps.put("cdom.vsp", cDomainInterface.getIp());

                templateProps.setProperty("VSP_SANITY_URL", TemplateConfig
                        .createIpv4SanityURL(cDomainInterface.getIp()));
                // Secure URLs are built from the host name cdom.vsp rather than the IP; cdom.vsp
                // itself is mapped to the IP just above in the same props.
                templateProps.setProperty("VSP_SANITY_URL_S", TemplateConfig
                        .createSecureSanityURL("cdom.vsp"));
                templateProps.setProperty("VSP_UPDATE_URL", TemplateConfig
                        .createIpv4UpdateURL(cDomainInterface.getIp()));
                templateProps.setProperty("VSP_UPDATE_URL_S", TemplateConfig
                        .createSecureUpdateURL("cdom.vsp"));
                templateProps.setProperty("SOH_URL", TemplateConfig
                        .createIpv4SOHURL(cDomainInterface.getIp()));
                templateProps.setProperty("SOH_URL_S", TemplateConfig
                        .createSecureSOHURL("cdom.vsp"));
                templateProps.setProperty("FRONT_PANEL_DISPLAY_URL", TemplateConfig
                        .createIpv4FrontPanelDisplayURL(cDomainInterface.getIp()));
                templateProps.setProperty("FRONT_PANEL_DISPLAY_URL_S", TemplateConfig
                        .createSecureFrontPanelDisplayURL("cdom.vsp"));

                templateProps.put("SnmpAddr", TemplateConfig
                        .createSnmpURL(cDomainInterface.getIp()));
                templateProps.put("sysLogAddr", cDomainInterface.getIp());

                // The public key is reread on every update, so the file always carries the current
                // key.
                templateProps.setProperty("vspPublicKey", TemplateBean.readVspPublicKey());

                /**
                 * Update weblm address when IP address or Host name gets changed.
                 */
                VspConfigurationBean vspConfBean = new VspConfigurationBean();
                // The VSP configuration is reloaded from disk on each update so weblmAddr follows
                // any IP or host name change already saved there.
                vspConfBean.loadFromFile();
                templateProps.setProperty("weblmAddr", vspConfBean.getWebLMURL());

                if (isIPv6Enabled)
                {
                    templateProps.put("ipv6Active", "true");

                    // getIpv6 must not return null because it is trimmed; a blank value falls back
                    // to the live eth0 address on CDom.
                    cdomIpv6 = cDomainInterface.getIpv6();
                    if ("".equals(cdomIpv6.trim()))
                    {
                        cdomIpv6 = dataRetrieverUtilImpl.getIpv6AddrOfIntfOnCdom("eth0");
                    }

                    // Splits off the prefix length: "2001:db8::5/64" gives the address
                    // "2001:db8::5" and the prefix "64"; without a slash the address is used whole
                    // and cdomPrefixIpv6 keeps its previous value.
                    String[] ipv6Arr = cdomIpv6.split("/");
                    if (ipv6Arr.length > 1)
                    {
                        cdomPrefixIpv6 = ipv6Arr[1];
                    }
                    cdomIpv6 = ipv6Arr[0];
                    log.info(">>**Cdom IPV6=" + cdomIpv6);
                    // A fixed value that uses the dom0.vsp_ipv6 alias, which is set from the Dom0
                    // address further down.
                    templateProps.put("ldapsUri_ipv6", "ldaps://dom0.vsp_ipv6:636/");

                    templateProps.put("cdom_ip_ipv6", cdomIpv6);
                    templateProps.put("cdom.vsp_ipv6", cdomIpv6);

                    templateProps.setProperty("VSP_SANITY_URL_ipv6", TemplateConfig
                            .createIpv6SanityURL(cdomIpv6));
                    templateProps.setProperty("VSP_SANITY_URL_S_ipv6", TemplateConfig
                            .createSecureSanityURL("cdom.vsp_ipv6"));
                    templateProps.setProperty("VSP_UPDATE_URL_ipv6", TemplateConfig
                            .createIpv6UpdateURL(cdomIpv6));
                    templateProps.setProperty("VSP_UPDATE_URL_S_ipv6", TemplateConfig
                            .createSecureUpdateURL("cdom.vsp_ipv6"));
                    templateProps.setProperty("SOH_URL_ipv6", TemplateConfig
                            .createIpv6SOHURL(cdomIpv6));
                    templateProps.setProperty("SOH_URL_S_ipv6", TemplateConfig
                            .createSecureSOHURL("cdom.vsp_ipv6"));

                    templateProps.put("SnmpAddr_ipv6", TemplateConfig
                            .createIpv6SnmpURL(cdomIpv6));
                  templateProps.put("sysLogAddr_ipv6", cdomIpv6);

                    templateProps.setProperty("FRONT_PANEL_DISPLAY_URL_S_ipv6", TemplateConfig
                            .createSecureFrontPanelDisplayURL("cdom.vsp_ipv6"));
                    templateProps.setProperty("FRONT_PANEL_DISPLAY_URL_ipv6", TemplateConfig
                            .createIpv6FrontPanelDisplayURL(cdomIpv6));
                }

            }
        }//for


        // These stay null when no interface matches, and the puts below are then skipped, so props
        // keeps whatever private values it already held.
        String cdomPrivateAddress = null;
        String cdomPrivateNetmask = null;
        List<DomainInterface> cdomDomainInterfacesList = networkData.getUdomDomainView()
                .getDomainInterfaceList();
        // If several interfaces match, the last one in the list wins.
        for (DomainInterface domainInterface : cdomDomainInterfacesList)
        {
            // if this is the CDom private network interface
            if (domainInterface.getNwinterface().equals(TemplateConfig.PRIVATE_NETWORK_CDOM_INTERFACE))
            {
                cdomPrivateAddress = domainInterface.getIp();
                cdomPrivateNetmask = domainInterface.getNetmask();
            }
        }

        if (cdomPrivateAddress != null)
        {
            templateProps.put("private_cdom_ip", cdomPrivateAddress);
        }
        if (cdomPrivateNetmask != null)
        {
            templateProps.put("private_netmask", cdomPrivateNetmask);
        }

        // Get the Dom0 details
        List<DomainInterface> dom0InterfaceList = networkData.getDom0DomainView()
                .getDomainInterfaceList();

        // Only the avpublic bridge entry on the default Dom0 bridge interface is used; other Dom0
        // interfaces do not affect the props.
        for (DomainInterface domain0Interface : dom0InterfaceList)
        {
            // if this is the avpublic default bridge interface of dom0
            if (domain0Interface.getBridgeName().equals("avpublic")
                    && domain0Interface.getNwinterface().equals(TemplateConfig.DEFAULT_BRIDGE_INTERFACE_IN_DOM0))
            {
                log.info(">>**Dom0 avpublic Ip=" + domain0Interface.getIp());

                // base1 is the avpublic IP of dom0
                if (domain0Interface.getIp() != null
                        && !"".equals(domain0Interface.getIp().trim()))
                {
                    templateProps.put("base1_ip", domain0Interface.getIp());
                    templateProps.put("dom0.vsp", domain0Interface.getIp());
                    templateProps.put("ldapUri", "ldap://" + domain0Interface.getIp() + ":389/");
                }

                if (isIPv6Enabled)
                {
                    // Same fallback as on CDom, but querying the avpublic interface on Dom0.
                    dom0Ipv6 = domain0Interface.getIpv6();
                    if ("".equals(dom0Ipv6.trim()))
                    {
                        dom0Ipv6 = dataRetrieverUtilImpl.getIpv6AddrOfIntfOnDom0("avpublic");
                    }
                    log.info(">>**Dom0 avpublic IPV6=" + domain0Interface.getIpv6());

                    // Same prefix split as for CDom; the Dom0 prefix is used only if CDom supplied
                    // none.
                    String[] ipv6Arr = dom0Ipv6.split("/");
                    if (ipv6Arr.length > 1)
                    {
                        dom0PrefixIpv6 = ipv6Arr[1];
                    }
                    dom0Ipv6 = ipv6Arr[0];

                    templateProps.put("base1_ipv6", dom0Ipv6);
                    templateProps.put("dom0.vsp_ipv6", dom0Ipv6);
                    
                    templateProps.put("ldapUri_ipv6", "ldap://[" +  dom0Ipv6 + "]:389/");
                   
                }

            }

        }//for

            // Runs after the CDom private interface loop, so a non-empty avprivate bridge IP makes
            // this netmask replace the CDom one in private_netmask.
            List<VirtualBridge> vbList = networkData.getVirtualBridges();
            for (VirtualBridge virtualBridge : vbList)
            {
                if (virtualBridge.getName().equals("avprivate") && virtualBridge.getIp() != null
                    && !"".equals(virtualBridge.getIp())){
                    templateProps.put("private_dom0_ip", virtualBridge.getIp());
                    templateProps.put("private_netmask", virtualBridge.getNetmask());
                    log.info("ps57: virtualBridge name is " + virtualBridge.getName() + " netmask is " + virtualBridge.getNetmask());
                }
            }
        log.info(">>**Setting n/w props");
        ProductSectionBean psb = new ProductSectionBean();

        // Hashtable-based Properties throws NullPointerException on null values, so a null search
        // list or DNS is stored as "".
        templateProps.put("DefaultSearchList", ProductSectionBean.getDefaultSearchList() != null ? ProductSectionBean
                .getDefaultSearchList() : "");
        templateProps.put("DefaultDNS", ProductSectionBean.getDefaultDNS() != null ? ProductSectionBean
                .getDefaultDNS() : "");

        templateProps.put("DefaultGateway", psb.getGateway());
        templateProps.put("DefaultNetmask", psb.getNetmask());
        // Uses the time zone ID of the JVM running this code, e.g. "UTC".
        templateProps.put("DefaultTimezone", TimeZone.getDefault().getID());

        if (isIPv6Enabled)
        {
            // The prefix is removed from the gateway: "2001:db8::1/64" becomes "2001:db8::1".
            templateProps.put("DefaultGateway_ipv6", psb.getIpv6Gateway().split("/")[0]);
            if (!"".equals(cdomPrefixIpv6))
            {
                templateProps.put("DefaultNetmask_ipv6", cdomPrefixIpv6);
            }
            else if (!"".equals(dom0PrefixIpv6))
            {
                templateProps.put("DefaultNetmask_ipv6", dom0PrefixIpv6);
            }
            else
            {
                // With no prefix found, the key is still written as empty so it never keeps an
                // outdated value, and the error is logged.
                templateProps.put("DefaultNetmask_ipv6", "");
                log.error("No IPv6 prefix found for cdom and dom0 ipv6 - DefaultNetmask_ipv6 was assigned with empty value.");
            }
        }

        log.info("New template env props->" + templateProps);
    }

    /**
     * Interfaces marked "NA" or "local service access" are skipped; getUsedBy must not be null. A
     * non-null result from the util means the bridge changed: a DOM0_NETWORK restart is recorded
     * and the deferred commands are queued to run later. A null result adds nothing.
     */
    @Override
    public void saveBridgeInfoOnDom0(List<PhysicalNetworkInterface> origPniList,
            List<PhysicalNetworkInterface> newPniList, RestartSet restartSet)
    {
        log.info("saving bridge information on dom0");

        for (PhysicalNetworkInterface physicalNetworkInterface : newPniList)
        {
            if (physicalNetworkInterface.getUsedBy().equals("NA")
                    || physicalNetworkInterface.getUsedBy().equals("local service access"))
            {
                continue;
            }
            List<CommandToRunLater> deferredCmds = dataSaverUtil
                    .saveBridgeInfoOnDom0(physicalNetworkInterface);

            if (deferredCmds != null)
            {
                restartSet.add(RestartSet.DOM0_NETWORK, "avpublic bridge info changed");
                restartSet.addDefferedCommand(deferredCmds);
            }
        }

        log.info("done");
    }

    /**
     * Bridges are matched by name, so a new bridge with no original of the same name is ignored.
     * Address changes (IPv4, netmask or IPv6, whose getters must not return null) are saved
     * through the util. A changed NIC is moved at once, unenslaved from the old bridge before
     * being enslaved to the new one. No restart is recorded in restartSet here.
     */
    @Override
    public void saveBridgeInfo(List<VirtualBridge> origBridges, List<VirtualBridge> newBridges,
            RestartSet restartSet)
    {
        // check if the user changed anything in a bridge
        for (VirtualBridge newBridge : newBridges)
        {
            if (log.isInfoEnabled())
            {
                log.info("check if bridge " + newBridge.getName() + " changed");
            }
            // find matching bridge in the list of original bridges.
            for (VirtualBridge origBridge : origBridges)
            {
                if (origBridge.getName().equals(newBridge.getName()))
                {
                    if (!newBridge.getNetmask().equals(origBridge.getNetmask())
                        || !newBridge.getIp().equals(origBridge.getIp())
                        || !newBridge.getIpv6().equals(origBridge.getIpv6()))
                    {
                        List<CommandToRunLater> deferredCmds = dataSaverUtil.saveBridgeInfo(newBridge);
                        if (deferredCmds != null)
                        {
                            // Ignore this case for now. We do not expect the slightest restart actions,
                            // hence, logging it.
                            log.warn("got unexpected list of deferred commands");
                        }
                    }

                    // Null or empty on either side means no NIC, so only a non-empty old NIC is
                    // unenslaved and only a non-empty new NIC is enslaved.
                    if (!StrUtil.theSame(newBridge.getNetworkInterface(), origBridge.getNetworkInterface()))
                    {
                        // unenslave the nic from the old bridge now
                        if (origBridge.getNetworkInterface() != null
                                && origBridge.getNetworkInterface().length() > 0)
                        {
                            dataSaverUtil.unenslaveNic(origBridge.getName(), origBridge
                                    .getNetworkInterface());
                        }
                        // enslave the nic to the new bridge.
                        if (newBridge.getNetworkInterface() != null
                                && newBridge.getNetworkInterface().length() > 0)
                        {
                            dataSaverUtil.enslaveNic(newBridge.getName(), newBridge.getNetworkInterface());
                        }
                    }

                }
            }
        }
    }

    /**
     * The lists are paired by index, so origPniList must be at least as long as newPniList and in
     * the same order. For avpublic and "NA" interfaces the Ethernet data is saved on every call,
     * and only a trimmed IP or IPv6 difference records a DOM0_NETWORK restart.
     */
    @Override
    public void savePhysicalNetworkInterfaceOnDom0(List<PhysicalNetworkInterface> origPniList,
            List<PhysicalNetworkInterface> newPniList, RestartSet restartSet)
    {
        log.info("saving phyNetInface changes on dom0");
        for (int i = 0; i < newPniList.size(); i++)
        {
            PhysicalNetworkInterface newPni = newPniList.get(i);
            PhysicalNetworkInterface origPni = origPniList.get(i);
            log.info("================ newPniList ====================");
            log.info("newPni.getName():" + newPni.getName());
            log.info("newPni.getUsedBy():" + newPni.getUsedBy());
            log.info("newPni.getIp():" + newPni.getIp());
            log.info("newPni.getIpv6():" + newPni.getIpv6());
            log.info("================================================");
            // Save information about avpublic/unused interfaces on dom0
            if (newPni.getUsedBy().equals("avpublic") || newPni.getUsedBy().equals("NA"))
            {
                if (!newPni.getIp().trim().equals(origPni.getIp().trim()))
                {
                    restartSet.add(RestartSet.DOM0_NETWORK, "IP changed");
                }

                if (isIPv6Enabled)
                {
                    if (!newPni.getIpv6().trim().equals(origPni.getIpv6().trim()))
                    {
                        restartSet.add(RestartSet.DOM0_NETWORK, "IPv6 changed");
                    }
                }

                dataSaverUtil.saveEthInfoOnDom0(newPni);
            }

            // recreate the CDom route files and restart the CDom network for the dom0 address
            if (TemplateConfig.DEFAULT_BRIDGE_INTERFACE_IN_DOM0.equals(newPni.getName()))
            {
                RouteSetter.getInstance().createRouteFilesOnCDom(newPni.getIp());
                restartSet.add(RestartSet.CDOM_NETWORK, "dom0 address changed");
            }

        }

        log.info("done");
    }

    /**
     * The util decides from the whole new view whether anything changed; a non-null list of
     * deferred commands records a DOM0_NETWORK restart. The CDom routes for the default bridge
     * interface are rebuilt on every call.
     */
    @Override
    public void saveNetworkInterfaceOndom0(DomainView origDomainView, DomainView newDomainView,
            RestartSet restartSet)
    {
        log.info("saving avpublic info on dom0 from Domain Network Interface");

        List<CommandToRunLater> deferredCmds = dataSaverUtil.saveEthInfoOnDom0(newDomainView);

        if (deferredCmds != null)
        {
            restartSet.add(RestartSet.DOM0_NETWORK, "network interface changed");
            restartSet.addDefferedCommand(deferredCmds);
        }

        List<DomainInterface> domainInterfaceList = newDomainView.getDomainInterfaceList();
        for (DomainInterface domainInterface : domainInterfaceList)
        {
            // recreate the CDom route files and restart the CDom network for the dom0 address
            if (TemplateConfig.DEFAULT_BRIDGE_INTERFACE_IN_DOM0.equals(domainInterface.getNwinterface()))
            {
                RouteSetter.getInstance().createRouteFilesOnCDom(domainInterface.getIp());
                restartSet.add(RestartSet.CDOM_NETWORK, "dom0 address changed");
            }
        }

        log.info("done");
    }

    /**
     * Same pattern as the Dom0 view, but a non-null result records a CDOM_NETWORK restart instead.
     */
    @Override
    public void saveVirtualNetworkInterfaceOnCdom(DomainView origDomainView,
            DomainView newDomainView, RestartSet restartSet)
    {
        log.info("saving virtual Network inface on cdom");
        List<CommandToRunLater> deferredCmds = dataSaverUtil.saveEthInfoOnCdom(newDomainView);

        if (deferredCmds != null)
        {
            restartSet.add(RestartSet.CDOM_NETWORK, "virtual network interface changed");
            restartSet.addDefferedCommand(deferredCmds);
        }

        log.info("done");
    }

    @Override
    public void saveBondInfoOnDom0(List<BondBean> origBondList, List<BondBean> newBondList,
            RestartSet restartSet)
    {
        // A null list is treated as an empty one, so a null original means every new bond is added
        // and a null new list means every original bond is deleted.
        if (origBondList == null)
        {
            origBondList = new ArrayList<BondBean>();
        }
        if (newBondList == null)
        {
            newBondList = new ArrayList<BondBean>();
        }

        // List.equals depends on order, so the same bonds in another order get past this check;
        // the diff below then finds nothing and no restart is recorded.
        if (newBondList.equals(origBondList))
        {
            log.info("There is no change in Bonding NICs, so not need to update bonding configuration");
            return;
        }

        // Keyed by bond name; if two bonds share a name, the later one replaces the earlier in the
        // table.
        Hashtable<String, BondBean> origListMapping = createMap(origBondList);
        Hashtable<String, BondBean> newListMapping = createMap(newBondList);

        // Deletes happen first, then updates, then additions. Example: original {bond0, bond1} and
        // new {bond1', bond2} delete bond0, update with bond1' if it differs from bond1, and add
        // bond2.
        List<BondBean> toBeDeleted = getDifference(origBondList, newListMapping);
        for (BondBean bond : toBeDeleted)
        {
            log.info("deleting bond: " + bond.getName());
            dataSaverUtil.removeBondInfoOnDom0(bond);
        }

        List<BondBean> toBeModified = getToBeModified(origBondList, newListMapping);
        for (BondBean bond : toBeModified)
        {
            log.info("updating bond: " + bond.getName());
            dataSaverUtil.updateBondInfoOnDom0(bond);
        }

        List<BondBean> toBeAdded = getDifference(newBondList, origListMapping);
        for (BondBean bond : toBeAdded)
        {
            log.info("adding bond: " + bond.getName());
            dataSaverUtil.addBondInfoOnDom0(bond);
        }

        // restart the whole dom0 network rather than just a specific interface
        if (toBeDeleted.size() != 0 || toBeModified.size() != 0 || toBeAdded.size() != 0)
        {
            restartSet.add(RestartSet.DOM0_NETWORK, "bonding configuration changed");
        }

        log.info("done");
    }

    /**
     * Builds a name-to-bond lookup; a null list yields an empty table.
     */
    private Hashtable<String, BondBean> createMap(List<BondBean> bonds)
    {
        Hashtable<String, BondBean> hashTable = new Hashtable<String, BondBean>();
        if (bonds == null)
        {
            return hashTable;
        }

        for (BondBean item : bonds)
        {
            hashTable.put(item.getName(), item);
        }
        return hashTable;
    }

    /**
     * Returns, in list order, the bonds whose names are absent from the table, e.g. the list {a,
     * b} against the keys {b} gives {a}.
     */
    private List<BondBean> getDifference(List<BondBean> bonddList, Hashtable<String, BondBean> bondMap)
    {
        List<BondBean> difference = new ArrayList<BondBean>();

        for (BondBean item : bonddList)
        {
            if (!bondMap.containsKey(item.getName()))
            {
                difference.add(item);
            }
        }
        return difference;
    }

    /**
     * Returns the table's bean, which is the new version, for each name present in both whose
     * beans are not equal under BondBean.equals.
     */
    private List<BondBean> getToBeModified(List<BondBean> bondList, Hashtable<String, BondBean> bondMap)
    {
        List<BondBean> toBeModified = new ArrayList<BondBean>();

        for (BondBean item : bondList)
        {
            if (bondMap.containsKey(item.getName()))
            {
                BondBean newBondBean = bondMap.get(item.getName());
                if (!item.equals(newBondBean))
                {
                    toBeModified.add(newBondBean);
                }
            }
        }
        return toBeModified;
    }

    @Override
    public boolean isTemplateInstalled()
    {
        // Delegates to the static check on CurrentlyInstalledTemplateBean.
        return CurrentlyInstalledTemplateBean.isTemplateInstalled();
    }

    /**
     * The save methods only record needed restarts in a RestartSet; these three methods are how a
     * caller actually performs them, each delegating to the util.
     */
    @Override
    public void restartCdomNetwork()
    {
        dataSaverUtil.restartCdomNetwork();
    }

    @Override
    public void restartDom0Network()
    {
        dataSaverUtil.restartDom0Network();
    }

    @Override
    public void restartTomcat()
    {
        dataSaverUtil.restartTomcat();
    }
}
