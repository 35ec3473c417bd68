package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.EthernetSettingsBean;
import com.jaltatia.vsp.webconsole.common.EthernetSettingsConstants;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationDataRetrieverUtil;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationDataRetrieverUtilImpl;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.network.NetworkUtilities;
import com.jaltatia.vsp.webconsole.util.network.NetworkUtilitiesFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.datamodel.DataModel;
import org.jboss.seam.faces.FacesMessages;

/**
 * This is the main class for handling Ethernet Configuration behavior.
 * 
 */
@Scope(ScopeType.CONVERSATION)
@Name("ethernetConfigAction")
public class EthernetConfigurationAction extends VABaseAction {

    private static Logger logger = LoggerHelper.getLogger(EthernetConfigurationAction.class);

    @In
    FacesMessages facesMessages;

    // this is a backing bean to the view
    @DataModel
    private List<EthernetSettingsBean> ethernetSettingsList = new ArrayList<EthernetSettingsBean>();

    private NetworkConfigurationDataRetrieverUtil mockNetworkRetriever;

    /**
     * @return the ethernetSettingsList
     */
    public List<EthernetSettingsBean> getEthernetSettingsList() {
        return ethernetSettingsList;
    }

    /**
     * @param ethernetSettingsList the ethernetSettingsList to set
     */
    public void setEthernetSettingsList(List<EthernetSettingsBean> ethernetSettingsList) {
        this.ethernetSettingsList = ethernetSettingsList;
    }

    /**
     * Default constructor.
     */
    public EthernetConfigurationAction() {
        // The page counts as loaded only after load() has filled the list.
        setPageLoaded(false);

    }

    /**
     * Constructor that allows for the network configuration retriever to be mocked.
     * 
     * @param networkRetriever mocked NetworkConfigurationDataRetrieverUtil object
     */
    public EthernetConfigurationAction(NetworkConfigurationDataRetrieverUtil networkRetriever) {
        // Runs the default constructor first so the page-loaded flag is reset here too.
        this();
        this.mockNetworkRetriever = networkRetriever;
    }

    private NetworkConfigurationDataRetrieverUtil getNetworkRetriever() {
        if (mockNetworkRetriever != null) {
            return mockNetworkRetriever;
        }

        // A new retriever is built on every call unless a mock was supplied.
        return new NetworkConfigurationDataRetrieverUtilImpl();
    }

    /**
     * @Begin(join = true) - This will make the action participate in the current
     *                     scope. Otherwise it would create a new one, and the data
     *                     is not displayed.
     * @return pageUrl
     */
    @Begin(join = true)
    public String load() {
        logger.info("Loading Ethernet Configuration...");

        reload();

        setPageLoaded(true);

        return "/sysmaint/ethernet-interfaces.action";
    }

    /**
     * Reloads the ethernet settings shown in the view.
     */
    public void refresh() {
        // Unlike load(), this leaves the page-loaded flag untouched and returns no view.
        reload();
    }

    /**
     * Method to reload currently available ethernetList into Bean.
     */
    private void reload() {
        // clear out any old data from the view bean
        ethernetSettingsList = new ArrayList<EthernetSettingsBean>();

        NetworkUtilities networkUtil = NetworkUtilitiesFactory.getDefaultNetworkUtilities();

        // get a list of ALL of the plugged-in dom0 physical network interfaces
        String[] interfacesList = networkUtil.getDom0PhysicalInterfaceNames();

        // Looked up once per reload and compared against every interface name below.
        String avpublicInterface = getNetworkRetriever().getPhyNetwkDevAssociatedWithBridge("avpublic");

        // put those in the view bean for the view to show
        for (String interfaceName : interfacesList) {
            logger.info("Network Interface Found:" + interfaceName);
            EthernetSettingsBean ethernetInterface = new EthernetSettingsBean();
            ethernetInterface.setInterfaceName(interfaceName);

            Properties interfaceProps = networkUtil.getNicProperties(interfaceName);
            ethernetInterface.loadFromProperties(interfaceProps);

            // if this is the avpublic interface, disable for autonegotiation
            if ((avpublicInterface.length() != interfaceName.length())
                    && (interfaceName.equals(avpublicInterface.trim().substring(0, avpublicInterface.length() - 2)))) {
                logger.info("Set support for autonegotiation = false for " + interfaceName);
                // the avpublic interface doesn't support autonegotiation
                ethernetInterface.setAutoNegotiationSupported(false);
            }

            // add this interface to the view
            ethernetSettingsList.add(ethernetInterface);
        }
    }

    /**
     * @Begin(join = true) - This will make the action participate in the current
     *                     scope. Otherwise it would create a new one, and the data
     *                     is not displayed.
     * @return success true or false based on saving the setting
     */
    @Begin(join = true)
    public boolean apply() {
        boolean success = true;

        // validate the given information before we try to save it
        boolean isValid = validateEthernetList(ethernetSettingsList);
        // The whole list is validated first, so one invalid interface prevents every interface
        // from being saved.
        if (!isValid) {
            return false; // don't try to save the list
        }

        NetworkUtilities networkUtil = NetworkUtilitiesFactory.getDefaultNetworkUtilities();

        // go through them and save those that have changed
        for (EthernetSettingsBean ethernetSettings : ethernetSettingsList) {
            // Only edited interfaces are written. hasChanged is cleared only after a successful
            // save.
            if (ethernetSettings.getHasChanged()) {
                logger.info(ethernetSettings.getInterfaceName()
                        + " had been changed. Saving the new settings.");
                // Missing ethtool options are reported as a save error rather than passed to the
                // NIC.
                if (ethernetSettings.getEthtoolOptions() != null) {
                    boolean settingsSaved = networkUtil.applyNicProperties(
                            ethernetSettings.getInterfaceName(), ethernetSettings.getEthtoolOptions());
                    if (settingsSaved) {
                        ethernetSettings.setHasChanged(false);
                    } else {
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR, facesMessages, "ethernet_config_speed_error",
                                "The settings for " + ethernetSettings.getInterfaceName()
                                        + " could not be saved because the NIC doesn't support this speed.",
                                new Object[] { ethernetSettings.getInterfaceName() }, null);
                        success = false;
                    }
                } else {
                    logger.error("An error occurred while saving the network interface "
                            + ethernetSettings.getInterfaceName());
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                            facesMessages, "ethernet_config_save_error",
                            "An error occurred while trying to save the settings for "
                                    + ethernetSettings.getInterfaceName() + ".",
                            new Object[] { ethernetSettings.getInterfaceName() }, null);
                    success = false;
                }
            }
        }

        // reload the data so the view shows the current settings
        reload();

        // The reload above rebuilds the list from the current NIC state, which discards edits that
        // failed to save. The success message appears only when no changed interface failed, and
        // that includes the case where nothing changed.
        if (success) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
                    "ethernet_config_save_ok",
                    "The ethernet interfaces settings have been saved successfully.", null, null);
        }

        return success;
    }

    /**
     * private helper method to validate the settings provided in this ethernetList
     * 
     * @param ethernetSettingsList the list containing ethernet settings that this
     *            method will attempt to validate
     * @return true if all given ethernet settings are valid, false otherwise
     */
    private boolean validateEthernetList(List<EthernetSettingsBean> ethernetSettingsList) {
        boolean isValid = true;
        // Checks every interface instead of stopping at the first error, so all problems are shown
        // together. One interface can raise both messages.
        for (EthernetSettingsBean ethernetSetting : ethernetSettingsList) {

            if (!ethernetSetting.isAutoNegotiationEnabled()
                    && ethernetSetting.getSpeedMode().equals(EthernetSettingsConstants.UNKNOWN_SPEED_MODE)) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "ethernet_config_speed_required",
                        "The speed is a required field for " + ethernetSetting.getInterfaceName()
                                + ".", new Object[] { ethernetSetting.getInterfaceName() }, null);
                isValid = false;
            }

            logger.info("interface: " + ethernetSetting.getInterfaceName()
                    + ", autoNegotiationEnabled: " + ethernetSetting.isAutoNegotiationEnabled()
                    + ", speed: " + ethernetSetting.getSpeed());
            // Separate from the speed check above: it applies whenever autonegotiation is off but
            // the chosen speed requires it.
            if (!ethernetSetting.isAutoNegotiationEnabled() && ethernetSetting.isAutoNegoRequired()) {

                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR,
                        facesMessages, "ethernet_config_auto_nego_required",
                        "When the speed of {0} is set to {1}, the Auto-Negotiation setting must be on.",
                        new Object[] { ethernetSetting.getInterfaceName(), ethernetSetting.getSpeed() },
                        null);
                isValid = false;
            }
        }
        return isValid;
    }

}
