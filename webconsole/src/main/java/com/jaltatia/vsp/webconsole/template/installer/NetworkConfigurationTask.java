/*
 * Applies a template's network section to the host's bridges as a workflow step that can be rolled
 * back. call checks the template and takes a snapshot of the current bridges. It then removes
 * bridges the template no longer names, other than avpublic and avprivate, and creates or updates
 * the bridges the template needs. Names of created and deleted bridges are kept in serializable
 * lists, and the state persister is called after each add or cleanup, so undo can remove what was
 * created, re-add what was deleted and reapply the snapshot. getNewBridges and the
 * getAvailableNics methods reuse the same interface filtering without changing any bridge.
 */
package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.PersistsStateWhileRunning;
import com.jaltatia.vsp.common.workflow.StatePersister;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.bean.HaInfoBean;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.bean.network.BridgeBean;
import com.jaltatia.vsp.webconsole.bean.network.InterfaceBean;
import com.jaltatia.vsp.webconsole.bean.network.SPNetworkDataBean;
import com.jaltatia.vsp.webconsole.bean.network.SPNetworkDataBeanValidator;
import com.jaltatia.vsp.webconsole.failover.HaDataProvider;
import com.jaltatia.vsp.webconsole.failover.HaDataProviderFactory;
import com.jaltatia.vsp.webconsole.failover.exception.ClusteringException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.NetworkConfigurationDataRetrieverUtilImpl;
import com.jaltatia.vsp.webconsole.template.HardwareItemBean;
import com.jaltatia.vsp.webconsole.template.NetworkBean;
import com.jaltatia.vsp.webconsole.template.NetworkSectionBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.VirtualHardwareSectionBean;
import com.jaltatia.vsp.webconsole.util.network.NetworkUtilities;
import com.jaltatia.vsp.webconsole.util.network.NetworkUtilitiesFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Serializable so the workflow can store the task while it runs; the transient logger, network
 * utilities and persister are not stored with it.
 */
public class NetworkConfigurationTask implements Serializable,
        Callable<Boolean>, Undoable, PersistsStateWhileRunning {

    private static transient Logger logger = LoggerHelper.getLogger(NetworkConfigurationTask.class);
    private static final long serialVersionUID = 1L;
    private TemplateBean templateBean;
    /**
     * Holds only bridges this task added successfully; removeCreatedBridges shrinks it to the ones
     * it could not remove, and undo reads it to know what to tear down.
     */
    private List<String> bridgesCreated = new ArrayList<String>();
    /**
     * Holds bridges deleted by handleRemovedBridges, in deletion order; undo re-adds each one on
     * the interface recorded for it in originalBridgeSettings.
     */
    private List<String> bridgesDeleted = new ArrayList<String>();
    /**
     * Stays null until call has passed checkTemplateBeanIsValid, and undo returns at once while it
     * is null, so an undo before that point touches no bridge.
     */
    private List<BridgeBean> originalBridgeSettings = null;
    /**
     * Filled only by undo and returned by getUndoProblem; stays null when undo meets no error.
     */
    private String undoErrorMessage;
    /**
     * Transient, so a deserialized task has no persister until setStatePersister is called again;
     * the persist calls are skipped while it is null.
     */
    private transient StatePersister statePersister;

    public NetworkConfigurationTask(TemplateBean templateBean) {
        this.templateBean = templateBean;
        // The utilities field is transient, so it is null after the task is deserialized; undo
        // fetches it again for that reason.
        this.netutils = NetworkUtilitiesFactory.getDefaultNetworkUtilities();
    }

    @Override
    public Boolean call() throws TaskException {
        logger.info("start NetworkConfigurationTask");
        // The order matters: the snapshot must exist before handleRemovedBridges walks it, and
        // removal runs before creation so bridges just deleted no longer hold their interfaces
        // when free interfaces are counted.
        checkTemplateBeanIsValid();
        rememberOriginalBridgeSettings();
        handleRemovedBridges();
        handleNewOrModifiedBridges();
        logger.info("NetworkConfigurationTask complete, created "
                + bridgesCreated.size() + " bridges");
        // Every failure is thrown as TaskException, so a normal return is always true.
        return true;
    }

    private void rememberOriginalBridgeSettings() {
        logger.info("rememberOriginalBridgeSettings called");
        // Whole BridgeBean objects are kept so undo can reapply their settings and recover each
        // bridge's interface name.
        this.originalBridgeSettings = this.netutils.getBridgeDetails();
        logger.info("Original bridges:");
        for (BridgeBean bb : this.originalBridgeSettings) {
            logger.info("    " + bb.getName());
        }
    }

    private void handleRemovedBridges() throws TaskException {
        logger.info("handleRemovedBridges called");
        for (BridgeBean existingBridge : this.originalBridgeSettings) {
            String bridgeName = existingBridge.getName();
            // The two reserved bridges are never removed here, even when the template omits them;
            // the names are matched case-sensitively.
            if (bridgeName.equals("avpublic")
                    || bridgeName.equals("avprivate")) {
                continue;
            }
            if (bridgeRequiredInTemplate(bridgeName)) {
                logger.info("bridge " + bridgeName
                        + " is still required in ths template");
            }
            else {
                logger.info("Bridge " + existingBridge.getName()
                        + " is not required by this template");
                logger.info("It will be deleted");
                // A failed removal stops the task at once; bridges removed earlier stay listed in
                // bridgesDeleted, so undo can still restore them.
                if (!this.netutils.removeBridge(bridgeName)) {
                    String message = "error encountered trying to remove bridge "
                            + bridgeName;
                    logger.error(message);
                    throw new TaskException(message);
                }
                // Recorded only after a successful removal, so undo re-adds only bridges that were
                // actually deleted.
                this.bridgesDeleted.add(bridgeName);
            }
        }
    }

    /**
     * A bridge counts as required when a template network has exactly the same name.
     */
    private boolean bridgeRequiredInTemplate(String bridge) {
        List<NetworkBean> networks = this.templateBean.getNetworkSectionBean()
                .getNetworkBeans();
        for (NetworkBean network : networks) {
            if (network.getName().equals(bridge)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plans and creates the new bridges after checking the per-VM interface limit and that there
     * are enough free interfaces, so most rejections happen before any bridge is created.
     */
    private void handleNewOrModifiedBridges() throws TaskException {

        List<NetworkBean> networks = this.templateBean.getNetworkSectionBean()
                .getNetworkBeans();

        if (!checkInterfaceLimit(this.templateBean)) {
            throw new TaskException(
                    "Template request exceeds max number of virtual interfaces supported per VM");
        }

        // are there any new bridges needed
        // get list of existing bridges
        List<String> current = getBridges();
        logger.info("found " + current.size() + " existing bridges");

        // get pool of available interfaces
        List<String> interfaces = getSystemInterfacesAndBonds();
        try {
            getAvailableInterfaces(interfaces, current);
        }
        catch (Exception e) {
            logger.error("finding available interfaces, caught: ", e);
            throw new TaskException("error finding available interfaces");
        }

        logger.info("found " + interfaces.size()
                + " interfaces available for new bridges");

        // Each needed bridge uses one free interface: for example, three needed bridges with two
        // free interfaces fail the check below before anything is created.
        ArrayList<String> needed = getNeededBridges(current, networks);
        logger.info("template requires " + needed.size() + " new bridges");

        if (needed.size() > interfaces.size()) {
            // create bridge required more interfaces than are physically present
            String message = "The template requested more interfaces than are physically available";
            logger.info(message);
            throw new TaskException(message);
        }
        SPNetworkDataBean networkDatabean = this.templateBean
                .getNetworkDataBean();
        logger.info("executeTaskLogic()-> templateBean = " + this.templateBean
                + ", networkDatabean = " + networkDatabean);
        // Without network data, needed bridge i is bound to free interface i, so physical
        // interfaces are used before bonds because of the list order.
        if (networkDatabean == null) {
            // add the required number of new bridges, retaining
            // the names of the created bridges
            for (int i = 0; i < needed.size(); i++) {
                boolean ok = false;
                try {
                    ok = addBridge(needed.get(i), interfaces.get(i));
                }
                catch (Exception e) {
                    logger.error("exception trying to add a bridge: ", e);
                    ok = false;
                }
                if (!ok) {
                    String message = "error encountered trying to add a bridge";
                    logger.error(message);

                    // remove any previously created bridges related to this
                    // template
                    boolean removed = removeCreatedBridges();
                    if (!removed) {
                        logger.error("Could not remove template bridges while cleaning up after previous error! Manual cleanup may be needed!");
                    }

                    throw new TaskException(message);
                }
            }
        }
        else {
            // The network data is rejected as a whole, before any bridge is created, when the
            // validator fails against the template's networks.
            if (!SPNetworkDataBeanValidator
                    .isValidBridgeNameInOVF(networkDatabean, networks)) {
                String message = "Trying to create a bridge NOT in OVF";
                logger.error(message);
                throw new TaskException(message);
            }
            processSPNetworkData(networkDatabean, interfaces, current);
        }
    }

    /**
     * @throws TaskException
     */
    private void checkTemplateBeanIsValid() throws TaskException {
        // Only the template and its network section are checked here; the VM list is checked
        // later, in checkInterfaceLimit.
        if (templateBean == null) {
            logger.error("got a null TemplateBean");
            throw new TaskException("null TemplateBean");
        }
        NetworkSectionBean networkSection = this.templateBean
                .getNetworkSectionBean();
        if (networkSection == null) {
            logger.error("got a null NetworkSection");
            throw new TaskException("null NetworkSection");
        }
    }

    /**
     * @param dataBean
     * @param interfaces
     * @param existingBridges
     * @throws TaskException
     */
    protected void processSPNetworkData(SPNetworkDataBean dataBean,
            List<String> interfaces, List<String> existingBridges)
            throws TaskException {
        List<BridgeBean> bridgeBeans = dataBean.getBridgeBeans();
        logger
                .info("processSPNetworkData()-> bridgeBeans.size() = "
                        + bridgeBeans.size() + ", bridgeBeans = "
                        + BridgeBean.toString(bridgeBeans));
        for (BridgeBean bean : bridgeBeans) {
            String bridgeName = bean.getName().trim();
            InterfaceBean inf = bean.getInf();
            logger.info("bridge name= " + bridgeName);
            logger.info("interface name= " + inf.getInterfaceName());
            // Only the first device listed for the interface is used to create the bridge.
            String device = inf.getDevices().get(0);
            logger.info("device name =" + device);
            logger.info("ip address=" + bean.getIp());
            logger.info("netmask address=" + bean.getNetmask());
            logger.info("gateway=" + bean.getGateway());
            logger.info("ipv6=" + bean.getIpv6());
            // Reserved bridges are matched here regardless of case and are neither updated nor
            // created.
            if (bridgeName.equalsIgnoreCase("avpublic")
                    || bridgeName.equalsIgnoreCase("avprivate")) {
                logger.info("bridgeName = " + bridgeName + " is bypassed");
                continue;
            }
            // An existing bridge needs no free interface, so it is only reconfigured.
            if (isAnExistingBridge(existingBridges, bridgeName)) {
                try {
                    setBridge(bean);
                }
                catch (Exception e) {
                    String message = "error encountered trying to update bridge "
                            + bridgeName;
                    logger.error(message);
                    throw new TaskException(message);
                }
            }
            else {
                // The device must have survived the filtering in getAvailableInterfaces, so a
                // device used by another bridge, HA, a bond or the services address is refused.
                if (isAnAvailableInteface(interfaces, device)) {
                    boolean ok = false;
                    try {
                        ok = addBridge(bridgeName, device);
                    }
                    catch (Exception e) {
                        logger.error("exception trying to add a bridge: ", e);
                        ok = false;
                    }
                    // ok ends false if either the add or the settings step fails, and either
                    // failure leads to the cleanup below.
                    try {
                        setBridge(bean);
                    }
                    catch (Exception e) {
                        logger.error("exception trying to update a brigde: ", e);
                        ok = false;
                    }
                    if (!ok) {
                        String message = "error encountered trying to add a bridge";
                        logger.error(message);

                        // remove any previously created bridges related to this
                        // template
                        boolean removed = removeCreatedBridges();
                        if (!removed) {
                            logger.error("Could not remove template bridges while cleaning up after previous error! Manual cleanup may be needed!");
                        }
                        throw new TaskException(message);
                    }
                }
                else {
                    String message = "The interface " + device
                            + " is not available to create bridge " + bridgeName;
                    logger.error(message);
                    throw new TaskException(message);
                }
            }
        }

    }

    /**
     * @param interfaces
     * @param deviceName
     * @return
     */
    protected boolean isAnAvailableInteface(List<String> interfaces,
            String deviceName) {
        // Exact, case-sensitive name match.
        for (String nic : interfaces) {
            if (nic.equals(deviceName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param existingBridges
     * @param bridgeName
     * @return
     */
    protected boolean isAnExistingBridge(List<String> existingBridges,
            String bridgeName) {
        for (String existingBridge : existingBridges) {
            if (existingBridge.equals(bridgeName)) {
                return true;
            }
        }

        return false;
    }

    protected List<String> getBridges() throws TaskException {
        if (logger.isInfoEnabled())
            logger.info("get list of existing bridges");
        try {
            return netutils.getBridges();
        }
        catch (TaskException e) {
            throw new TaskException(e.getMessage());
        }
    }

    private transient NetworkUtilities netutils;

    /**
     * A null name or device returns false without calling the utilities. Only successful adds are
     * recorded, but the state is persisted after every attempt, so a stored task always lists the
     * bridges created so far.
     */
    protected boolean addBridge(String name, String device) {
        if (name == null) {
            logger.error("addBridge: name null");
            return false;
        }
        if (device == null) {
            logger.error("addBridge: device null");
            return false;
        }
        boolean ok = netutils.addBridge(name, device);
        if (ok)
            bridgesCreated.add(name);

        if (statePersister != null) {
            statePersister.persistState();
        }

        return ok;
    }

    /**
     * Tries every created bridge even after one fails, and then keeps only the failures in
     * bridgesCreated so a later undo retries just those; returns false if any removal failed.
     */
    private boolean removeCreatedBridges() {
        boolean ret = true;
        List<String> remaining = new ArrayList<String>();
        for (String bridge : bridgesCreated) {
            boolean ok = netutils.removeBridge(bridge);
            if (!ok) {
                logger.error("Failed to delete " + bridge);
                ret = false;
                remaining.add(bridge);
            }
        }
        bridgesCreated = remaining;
        if (statePersister != null) {
            statePersister.persistState();
        }
        return ret;
    }

    private void setBridge(BridgeBean bridgeBean) {
        netutils.setBridge(bridgeBean);
    }

    /**
     * For each VM, counts the hardware items whose resource type is the string "10" and fails when
     * the count exceeds the maximum from the utilities; for example, with a maximum of 7, a VM
     * with 8 such items fails. A null or empty VM list, or a VM without a hardware section, also
     * fails.
     */
    protected boolean checkInterfaceLimit(TemplateBean tb) {
        boolean response = true;
        int maxVifs = netutils.getMaxVifs();
        List<VMBean> vms = tb.getVmBeans();
        if (vms == null) {
            logger.error("null VMBean from template descriptor");
            return false;
        }
        if (vms.size() == 0) {
            logger.error("no VirtualSystems found in template descriptor");
            return false;
        }
        for (VMBean vm : vms) {
            VirtualHardwareSectionBean hs = vm.getVirtualHardwareSectionBean();
            if (hs == null) {
                logger.error("no HardwareSection for VirtualSystem "
                        + vm.getName());
                return false;
            }
            List<HardwareItemBean> hw = hs.getHardwareItemBeans();
            int numVifs = 0;
            for (HardwareItemBean item : hw) {
                if ("10".equals(item.getResourceType())) {
                    numVifs++;
                }
            }
            if (numVifs > maxVifs) {
                logger.error(vm.getName() + " requires " + numVifs
                        + " vifs, max allowed is " + maxVifs);
                return false;
            }
        }
        return response;
    }

    /**
     * The names are copied into a new ArrayList, which getAvailableInterfaces then edits in place.
     */
    protected List<String> getSystemInterfaces() {
        List<String> ret = new ArrayList<String>();

        for (String ifName : netutils.getDom0PhysicalInterfaceNames()) {
            ret.add(ifName);
        }

        return ret;
    }

    /**
     * Bonds are appended after the physical interfaces; a null bond list adds nothing.
     */
    protected List<String> getSystemInterfacesAndBonds() {
        List<String> ret = getSystemInterfaces();

        // Add bonds to end of list
        NetworkConfigurationDataRetrieverUtilImpl util = new NetworkConfigurationDataRetrieverUtilImpl();

        List<String> bonds = util.getListOfBondsOnDom0();
        if (bonds != null) {
            ret.addAll(bonds);
        }

        return ret;
    }

    /**
     * Filters nics in place, removing the services interface, any interface used by an existing
     * bridge, the HA crossover interface and any bond slave. A ClusteringException from the HA
     * lookup propagates to the caller.
     */
    protected void getAvailableInterfaces(List<String> nics, List<String> bridges)
            throws Exception {
        logger.info("get pool of available interfaces");
        String hanic = getHANic();
        // A null HA interface is replaced so that the equals call below cannot be made on null.
        if (hanic == null) {
            hanic = "";
        }

        // Bond slaves are loaded once per task object; the services interface is looked up again
        // on each call until one is found, because the field stays null when none matches.
        if (bondSlaveInterfaces == null) {
            getBondSlaveInterfaces();
        }

        if (servicesInterface == null) {
            getServicesInterface(nics);
        }

        // Iterates backwards so that removing entry i does not shift the entries still to be
        // checked.
        for (int i = nics.size() - 1; i >= 0; i--) {
            String name = nics.get(i);
            logger.info("check if interface " + name + " is available for use");
            if (name.equals(servicesInterface)) {
                nics.remove(i);
                logger
                        .info(name
                                + " is used for local service access, so is not available");
            }
            else if (isInterfaceUsedByBridge(bridges, name)) {
                nics.remove(i);
            }
            else if (hanic.equals(name)) {
                nics.remove(i);
                logger.info(name + " is used for HA, so is not available");

            }
            else if (bondSlaveInterfaces.contains(name)) {
                nics.remove(i);
                logger.info(name + " is used by a bond, so is not available");
            }
        }
    }

    /**
     * Picks the first interface whose IPv4 address equals the fixed literal; the field stays null
     * if none matches.
     */
    private void getServicesInterface(List<String> nics) {
        for (String inf : nics) {
            String ipAddress = netutils.getDom0PhysicalInterfaceIpv4Address(inf);

            if (ipAddress != null && ipAddress.equals("203.0.113.6")) {
                logger.info("Services interface is " + inf);
                servicesInterface = inf;
                break;
            }

        }
    }

    /**
     * Combines the slaves of every bond into one list, which is empty when no bond details are
     * returned.
     */
    private List<String> getBondSlaveInterfaces() {
        NetworkConfigurationDataRetrieverUtilImpl util = new NetworkConfigurationDataRetrieverUtilImpl();

        List<BondBean> bonds = util.getListOfBondDetailsOnDom0();

        bondSlaveInterfaces = new ArrayList<String>();

        if (bonds != null) {
            for (BondBean bond : bonds) {
                bondSlaveInterfaces.addAll(bond.getSlaves());
            }
        }

        return bondSlaveInterfaces;
    }

    /**
     * An interface counts as used when it is itself a bridge name or is listed among a bridge's
     * members from getBrifs; the loop does not stop at the first match, so every match is logged.
     */
    protected boolean isInterfaceUsedByBridge(List<String> bridges,
            String ifaceName) {
        boolean ifaceIsUsed = false;

        for (String bridge : bridges) {

            // we are doing equals check, as well as just in case the bridge also has a slave interface

            if (bridge.equals(ifaceName)) {
                ifaceIsUsed = true;
                logger.info(ifaceName + " is enslaved to bridge " + bridge
                        + ", so is not available");
            }
            else {
                String[] brifs = netutils.getBrifs(bridge);
                if (brifs != null) {
                    for (String brif : brifs) {
                        if (brif.equals(ifaceName)) {
                            ifaceIsUsed = true;
                            logger.info(ifaceName + " is enslaved to bridge "
                                    + bridge + ", so is not available");
                        }
                    }
                }
            }
        }

        return ifaceIsUsed;
    }

    protected String getHANic() throws ClusteringException {
        HaDataProvider dataProvider = HaDataProviderFactory.getDataProvider();
        HaInfoBean haInfoBean = dataProvider.getHaInfoBean();
        return haInfoBean.getCrossoverInterface();
    }

    /**
     * Keeps requested names, in template order, that are not null, not already present and not
     * "dummy" or "avpublic". For example, a request for avpublic, net1 and net2 with net1 already
     * present yields only net2.
     */
    protected ArrayList<String> getNeededBridges(List<String> current,
            List<NetworkBean> requested) {
        ArrayList<String> needed = new ArrayList<String>();
        for (NetworkBean net : requested) {
            String name = net.getName();
            if (name == null) {
                // cannot create a Bridge without a name
                continue;
            }
            if (current.contains(name)) {
                logger.info("requested bridge " + name + " already exists");
                continue;
            }
            if (name.equals("dummy") || name.equals("avpublic")) {
                continue;
            }
            needed.add(name);
            logger.info("need to add bridge named " + name);
        }
        return needed;
    }

    protected int getNumberOfBridgesCreated() {
        return this.bridgesCreated.size();
    }

    /**
     * @param parsedTemplate
     */
    public List<String> getNewBridges(TemplateBean parsedTemplate) {

        NetworkSectionBean networkSection = parsedTemplate
                .getNetworkSectionBean();

        List<NetworkBean> networks = networkSection.getNetworkBeans();

        // are there any new bridges needed
        // get list of existing bridges
        List<String> current = new ArrayList<String>();

        try {
            current = netutils.getBridges();
            logger.info("found " + current.size() + " existing bridges");
        }
        catch (Exception e) {
            logger.error(e);
            return new ArrayList<String>();
        }

        // get pool of available interfaces
        List<String> interfaces = getSystemInterfaces();
        try {
            getAvailableInterfaces(interfaces, current);
        }
        catch (Exception e) {
            logger.error("finding available interfaces, caught: ", e);
        }

        logger.info("found " + interfaces.size()
                + " interfaces available for new bridges");

        ArrayList<String> needed = getNeededBridges(current, networks);
        logger.info("template requires " + needed.size() + " new bridges");

        return needed;
    }

    /**
     * @return List<String>
     */
    public List<String> getAvailableNics() {
        List<String> availableNics = new ArrayList<String>();

        // are there any new bridges needed
        // get list of existing bridges
        List<String> current = new ArrayList<String>();

        try {
            current = netutils.getBridges();
            logger.info("found " + current.size() + " existing bridges");
        }
        catch (Exception e) {
            logger.error(e);
            return availableNics;
        }

        // get pool of available interfaces
        List<String> interfaces = getSystemInterfaces();
        try {
            getAvailableInterfaces(interfaces, current);
            for (String nic : interfaces) {
                availableNics.add(nic);
            }
        }
        catch (Exception e) {
            logger.error("finding available interfaces, caught: ", e);
        }

        logger.info("found " + interfaces.size()
                + " interfaces available for new bridges");

        return availableNics;
    }

    /**
     * @return List<String>
     */
    public List<String> getAvailableNicsAndBonds() {
        List<String> availableNics = new ArrayList<String>();

        // are there any new bridges needed
        // get list of existing bridges
        List<String> current = new ArrayList<String>();

        try {
            current = netutils.getBridges();
            logger.info("found " + current.size() + " existing bridges");
        }
        catch (Exception e) {
            logger.error(e);
            return availableNics;
        }

        // get pool of available interfaces
        List<String> interfaces = getSystemInterfacesAndBonds();
        try {
            getAvailableInterfaces(interfaces, current);
            for (String nic : interfaces) {
                availableNics.add(nic);
            }
        }
        catch (Exception e) {
            logger.error("finding available interfaces, caught: ", e);
        }

        logger.info("found " + interfaces.size()
                + " interfaces available for new bridges");

        return availableNics;
    }

    /*
     * @see com.jaltatia.vsp.common.workflow.Undoable#undo()
     */
    @Override
    public void undo() {
        logger.info("start NetworkConfigurationTask undo");

        if (this.originalBridgeSettings == null) {
            return;
        }
        
        netutils = NetworkUtilitiesFactory.getDefaultNetworkUtilities();

        // Remove any created bridges
        logger.info("Remove any bridges that were created");
        boolean ok = removeCreatedBridges();
        if (!ok) {
            this.undoErrorMessage = "Error encountered removing template bridges. Manual removal may be required";
            logger.error(this.undoErrorMessage);
        }

        // Restore any bridges that were deleted
        logger.info("Restore any bridges that were deleted");
        for (String bridge : this.bridgesDeleted) {
            BridgeBean bridgeDetails = getOriginalBridgeDetails(bridge);
            if (bridgeDetails == null) {
                logger.error("Could not find details for " + bridge + " in originalBridgeSettings");
                continue;
            }
            this.netutils.addBridge(bridge, bridgeDetails.getInf()
                    .getInterfaceName());

        }

        // Reset the original settings of every bridge once the bridges exist
        for (BridgeBean bridgeBean : this.originalBridgeSettings) {
            // Each bridge is reset on its own; a failure adds its message on a new line and the
            // loop moves on to the next bridge.
            try {
                this.netutils.setBridge(bridgeBean);
            }
            catch (Throwable t) {
                logger.error("Failed to (re)set bridge", t);
                if (this.undoErrorMessage == null) {
                    this.undoErrorMessage = t.getMessage();
                }
                else {
                    this.undoErrorMessage += "\n" + t.getMessage();
                }
            }
        }

        logger.info("NetworkConfigurationTask rollback completed");
    }

    /**
     * Linear search of the snapshot by exact name; the collected names are used only in the
     * warning.
     */
    private BridgeBean getOriginalBridgeDetails(String bridgeName) {
        StringBuffer namesForError = new StringBuffer();
        for (BridgeBean bridgeBean : this.originalBridgeSettings) {
            namesForError.append(bridgeBean.getName() + ", ");
            if (bridgeBean.getName().equals(bridgeName)) {
                return bridgeBean;
            }
        }

        // Nothing found - log a warning
        logger.warn(bridgeName + " not in " + namesForError.toString());
        return null;
    }

    /*
     * @see com.jaltatia.vsp.common.workflow.Undoable#clearUndoState()
     */
    @Override
    public void clearUndoState() {
        // nothing to clear
    }

    /*
     * @see com.jaltatia.vsp.common.workflow.Undoable#getUndoProblem()
     */
    @Override
    public String getUndoProblem() {
        return this.undoErrorMessage;
    }

    /*
     * @see
     * com.jaltatia.vsp.common.workflow.PersistsStateWhileRunning#setStatePersister
     * (com.jaltatia.vsp.common.workflow.StatePersister)
     */
    @Override
    public void setStatePersister(StatePersister statePersister) {
        this.statePersister = statePersister;
    }

    /**
     * Cached on this instance between calls; null means no interface has matched yet.
     */
    private String servicesInterface = null;
    /**
     * Loaded by getBondSlaveInterfaces on first use and kept afterwards.
     */
    private List<String> bondSlaveInterfaces = null;
}
