package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.ProgressListener;
import com.jaltatia.vsp.common.workflow.ReportsProgress;
import com.jaltatia.vsp.common.workflow.TaskCancelledException;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.common.workflow.Undoable;
import com.jaltatia.vsp.webconsole.action.AuthFileAction;
import com.jaltatia.vsp.webconsole.action.EnterpriseLDAPCertManager;
import com.jaltatia.vsp.webconsole.bean.EnterpriseLDAPConfigurationBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DedicatedNic;
import com.jaltatia.vsp.webconsole.system.ServerConfig;
import com.jaltatia.vsp.webconsole.template.DiskBean;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.template.HardwareItemBean;
import com.jaltatia.vsp.webconsole.template.NetworkBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.VifAttribs;
import com.jaltatia.vsp.webconsole.template.plugin.midupgrade.CheckForMidUpgradePlugin;
import com.jaltatia.vsp.webconsole.template.plugin.midupgrade.RunMidUpgradePlugin;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.EnterpriseLdapUtil;
import com.jaltatia.vsp.webconsole.util.KillableCommand;
import com.jaltatia.vsp.webconsole.util.TemplateEnvInteractorFactory;
import com.jaltatia.vsp.webconsole.util.TemplateParserUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

/**
 * Install a single VM image from a template. This implementation is intended to be thread-safe so multiple VM images
 * from the same template can be installed at the same time. Hoever, if multi-threaded, any call to undo() really needs
 * to wait until all the call(s) complete, themselves.
 */
public class InstallSingleImageTask implements Serializable, Callable<Boolean>, Undoable, Cancelable, ReportsProgress
{
    private static transient Logger logger = LoggerHelper.getLogger(InstallSingleImageTask.class);
    

    private static final long serialVersionUID = 1L;
    
    private VMBean vm = null;
    public boolean rollbackCommitApplied = false;
    public String installedTemplateName;
    private TemplateBean oldTemplate;
    private TemplateBean parsedTemplate;
    private boolean isUpgrade;
    private String templateRepositoryLocation;
    private transient FakeDdProgress fakeDdProgress = null;
    /**
     * Default used when setProgressListener does not compute an estimate. Counted down by
     * FakeDdProgress.
     */
    private int ddEstimateSeconds = 330;
    private volatile boolean cancelled = false;
    private transient KillableCommand commandToKillOnCancel = null;
    private Map<String, StringHolder> diskBeanToImageLocationHolderMap;
    private String dom0IpAddress;
    private UpgradeMacAddressPreserver upgradeMacAddressPreserver;
    private transient DomUCommandExecutor ddKeepAliveCmd;

    private static final String KEEP_ALIVE_CMD = "/opt/jaltatia/vsp/template/scripts/keep-alive.py";

    private ProgressListener progressListener;
    
    // Number of vifs of this VM seen so far on each bridge, used to look up the preserved MAC addresses on upgrade
    private Map<String, Integer> numVifsVmHasOnBridge = new HashMap<String, Integer>();

    /**
     * Constructor
     * 
     * @param vm
     * @param oldTemplateBean
     * @param parsedTemplate
     * @param diskBeanToImageLocationHolderMap
     * @param isUpgrade
     * @param upgradeMacAddressPreserver
     */
    public InstallSingleImageTask(VMBean vm, TemplateBean oldTemplateBean, TemplateBean parsedTemplate,
            Map<String, StringHolder> diskBeanToImageLocationHolderMap, boolean isUpgrade,
            UpgradeMacAddressPreserver upgradeMacAddressPreserver)
    {
        this.vm = vm;
        this.oldTemplate = oldTemplateBean;
        this.parsedTemplate = parsedTemplate;
        this.diskBeanToImageLocationHolderMap = diskBeanToImageLocationHolderMap;
        this.isUpgrade = isUpgrade;
        this.upgradeMacAddressPreserver = upgradeMacAddressPreserver;
        // vm and the image map must not be null, since both are dereferenced here.
        logger.info("InstallSingleImageTask created for VM [" + vm.getName() + "] with [" +
                diskBeanToImageLocationHolderMap.size() + "] images downloaded for this VM");

    }

    /**
     * Install the VM
     */
    @Override
    public Boolean call() throws TaskException
    {
        logger.info("InstallSingleImageTask: " + vm.getName());

        // grab the Dom0 Ip Address here since this functionality needs to be supported in every method called
        dom0IpAddress = getDom0IP();
        logger.info("have set dom0 ip address to " + dom0IpAddress);
        // Every dom0 command depends on this address, so a missing one stops the install before
        // anything is created.
        if (dom0IpAddress == null)
        {
            logger.error("Not able to get the DOM 0 Ip Address from AppRunTime");
            throw new TaskException("Not able to get the DOM 0 Ip Address from AppRunTime");
        }

        logger.info("Is Installer in Upgrade mode ->" + isUpgrade);

        installVm(vm, this.parsedTemplate, this.templateRepositoryLocation);

        return true;

    }
    

    /**
     * Roll back the vm.
     */
    @Override
    public void undo()
    {
        // Log to indicate the vms deletion
        logger.info("rollbackVirtualMachines START");
        
        //get a list of LV queued to preserve during upgrade
        List<String> preservedLv = getPreservedLv();

        Dom0CommandExecutor dom0CommandExecutor = createDom0Command();
        CommandExecutorOutput out = null;
        // Preserved logical volumes are passed to vaRemoveVa so removing the VM leaves them in
        // place.
        if(preservedLv.size()>0)
        {
            //delete the VMs and preserve LVs
            out = dom0CommandExecutor.vaRemoveVa(vm.getName(), preservedLv);
        } else {
            //delete the VMs and no preservation is required
            out = dom0CommandExecutor.vaRemoveVa(vm.getName());
        }
        
        if (out.getExitValue() != 0)
        {
            logger.warn("vaRemoveVa: exitStatus=" + out.getExitValue());
            logger.warn("vaRemoveVa: output=" + out.getOutput());
            logger.warn("vaRemoveVa: error=" + out.getError());
        }
        // va_remove might have failed, try to use lv_delete
        List<DiskBean> dbList = vm.getDiskBeans();
        for (DiskBean diskBean : dbList)
        {
            // Preserved disks were never recreated by this install, so their volumes must survive
            // rollback.
            if (TemplateParserUtils.isDiskPreserved(diskBean.getId(), oldTemplate, parsedTemplate))
            {
                logger.info("disk " + diskBean.getId()
                        + " was preserved during upgrade attempt, don't remove the LV");
            }
            else
            {
	            String lvId = diskBean.getId();
	            logger.info("Try delete the logical volume " + lvId + " just in case va_remove couldn't remove it");
	            out = dom0CommandExecutor.lvDelete(lvId);
	            // Exit values 0 and 1 from lvDelete are both accepted quietly, since va_remove has
	            // usually already removed the volume.
	            if (out.getExitValue() != 0 && out.getExitValue() != 1)
	            {
	                logger.error("lvDelete: exitStatus=" + out.getExitValue());
	                logger.error("lvDelete: output=" + out.getOutput());
	                logger.error("lvDelete: error=" + out.getError());
	            }
            }
        }
        // Static flag shared by every task in the JVM, set after any rollback.
        TemplateBean.OVF_ENV_PROPS_MODIFIED = true;
    }

    /**
     * Example logical volume ids "domain1_root domain2_store domain2_swap domain2_root domain3_root domain1_swap domain1_store"
     * 
     * @return
     */
    private List<String> getPreservedLv()
    {
        List<String> preservedLv = new ArrayList<String>();
        List<DiskBean> dbList = vm.getDiskBeans();
        for (DiskBean diskBean : dbList)
        {
            if (TemplateParserUtils.isDiskPreserved(diskBean.getId(), oldTemplate, parsedTemplate))
            {
                logger.info("disk " + diskBean.getId() + " was preserved during upgrade attempt, don't remove the LV");
                preservedLv.add(diskBean.getId());
            }
        }
        return preservedLv;
    }

    /**
     * @return
     */
    private Dom0CommandExecutor createDom0Command()
    {
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        // Each new executor replaces the one cancel() will kill, so only the command started most
        // recently can be interrupted.
        commandToKillOnCancel = dom0CommandExecutor;
        return dom0CommandExecutor;
    }
    
    /**
     * @return
     */
    private DomUCommandExecutor createDomUCommand()
    {
        DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
        // Same rule as createDom0Command: the dd executor becomes the target cancel() kills.
        commandToKillOnCancel = domUCommandExecutor;
        return domUCommandExecutor;
    }
    /**
     * Install a VM. Getting correctly undone if install fails is dealt with by undo() which is called if there is a
     * failure in the install, so ignore that possibility in this method.
     * 
     * @param v
     * @param t
     * @param templateRepositoryLocation 
     * @throws TaskException
     */
    private void installVm(VMBean v, TemplateBean t, String templateRepositoryLocation)
            throws TaskException
    {
        Dom0CommandExecutor dom0CommandExecutor = createDom0Command();
        
        logger.info("About to install VM: " + v.getName());

        logXenState();
        // Make sure this vm doesnt exist
        makeSureVmDoesntAlreadyExist(v);

        checkIfCancelled();

        // Stays null until copyScriptToDom0 succeeds, and createDomain is reached only after that.
        String scriptFilename = null;
        try
        {
            // progressListener set here so doing this overcomes possibility that it will be null when constructor
            // runs
            // So turn this into a thread so can clean up, but only do this for new style sub tasks so no fake dd
            // and concomitant threads being spawned in old
            if (progressListener != null)
            {
                // The progress thread is created only when a listener was supplied through
                // setProgressListener.
                fakeDdProgress = new FakeDdProgress(progressListener);
            }

            for (DiskBean diskBean : v.getDiskBeans())
            {
                // Preserved disks keep their existing Logical Volume
                if (TemplateParserUtils.isDiskPreserved(diskBean.getId(), oldTemplate, t))
                {
                    logger.info("disk " + diskBean.getId() + " is preserved during upgrade. No new LV is created");
                }
                else
                {
                    createLv(diskBean, v.getName());
                    checkIfCancelled();
                    try
                    {
                        StringHolder imageLocnHolder = diskBeanToImageLocationHolderMap.get(diskBean.getId());
                        if (diskBean.getFileBean() != null)
                        {
                            // A disk that declares an image but has no downloaded location fails
                            // the install. Its freshly created volume is deleted by the
                            // TaskException handler below.
                            if (imageLocnHolder == null || StringUtils.isBlank(imageLocnHolder.getValue()))
                            {
                                logger.info("The Disk: [" + diskBean.getId() + "] is supposed to have an image but none found.  "
                                		+ "So download of image possibly failed for this Disk.");
                                throw new TaskException("Download failed");
                            }
                            logger.info("imageLocationHolder for disk: [" + diskBean.getId() + "] is: " + " [" +
                                    diskBeanToImageLocationHolderMap.get(diskBean.getId()).getValue() + "]");
                        }
                        else
                        {
                            logger.info("disk: [" + diskBean.getId() + "] does not have an image associated with it.");
                        }
                        if (diskBean.getFileBean() != null && imageLocnHolder != null &&
                                StringUtils.isNotBlank(imageLocnHolder.getValue()))
                        {
                            // A Thread can be started only once, so the reporter is started at the
                            // first disk that has an image and is left running for later disks.
                            // Disks without images never start it.
                            if (fakeDdProgress != null && !fakeDdProgress.isAlive())
                            {
                                fakeDdProgress.start();
    
                            }
                            // Dd the Image to the Logical Volume
                            runDdImage(diskBean, imageLocnHolder.getValue(), v.getName());
                        }
                        else
                        {
                            logger.info("No image associated with disk: [" + diskBean.getId() + "], hence not running 'dd' for it");
                        }
                        checkIfCancelled();
                    }
                    catch (TaskCancelledException e)
                    {
                        throw e;
                    }
                    catch (TaskException e)
                    {
                        logger.warn("installVm threw ", e);
                        logger.info("Deleting lv volume because " + e.getMessage());
                        dom0CommandExecutor.lvDelete(diskBean.getId());
                        throw e;
                    }
                    catch (Exception e)
                    {
                        logger.error("Got exception:", e);
                        logger.info("Deleting lv volume");
                        dom0CommandExecutor.lvDelete(diskBean.getId());
                        throw new TaskException("Error during installVm: " + v.getName());
                    }
                }
            }
        }
        finally
        {
            // quit() only sets a flag, so the thread ends after its current 2-second sleep. The
            // do/while loop means at least one tick always runs.
            if (fakeDdProgress != null)
            {
                fakeDdProgress.quit();
            }
        }
        try
        {
            // numVifsVmHasOnBridge is passed in so MAC lookups share this task's running
            // per-bridge count.
            String cmd = TemplateInstallUtilities.createConfigFile(v, t, dom0IpAddress, this.isUpgrade,
                    upgradeMacAddressPreserver, numVifsVmHasOnBridge, "/etc/xen/");
            checkIfCancelled();

            // createDomain always runs "sh /tmp/setupScript", so this name has to stay in step
            // with it.
            String vmScriptFilename = "/tmp/setupScript";

            scriptFilename = copyScriptToDom0(v.getName(), cmd, vmScriptFilename);
            checkIfCancelled();
        }
        catch (TaskCancelledException e)
        {
            throw e;
        }
        catch (TaskException e)
        {
            logger.warn("installVm threw ", e);
            throw e;
        }
        catch (Exception e)
        {
            logger.error("Got exception:", e);
            throw new TaskException("Error during installVm: " + v.getName());
        }

        // PS57 upgrade enhancements
        if (isUpgrade)
        {
            logger.info("ps57: upgrade case; checking for midupgrade plugin");
            logger.info("checking vmbean");
            logger.info("CheckForMidUpgradePlugin.midUpgradePluginExists() returned "
                    + CheckForMidUpgradePlugin.midUpgradePluginExists(v));
            if (CheckForMidUpgradePlugin.midUpgradePluginExists(v))
            {
                logger.info("yes!! found the midupgrade plugin");
                // launch plugin thread
                new RunMidUpgradePlugin(this.parsedTemplate, v);
            }
        }

        // Create the domain
        createDomain(v, scriptFilename);
        checkIfCancelled();

        // get the certs, no exception, if the values return .. it passed
        String signdir = handleCerts(v.getName(), CertHelper.getDefaultRootDirectory(t.getVscId()),
                CertHelper.getDefaultConfigFile(), CertHelper.getDefaultRootCert(), CertHelper.getDefaultRootKey());

        // handleCerts returns null when the certificate request cannot be created.
        if (signdir == null)
            throw new TaskException("Error creating certificate for " + v.getName());

        // Both files are deleted again in attachEnvToGuest once they have been added to the guest
        // ISO.
        String cert = signdir + File.separator + "domu.crt";
        String key = signdir + File.separator + "domu.key";

        // create an ovf-env.xml file with information from the template to put in the vm aggregate properties
        try
        {
            t.createOvfEnvFile();
        }
        catch (Exception e)
        {
            logger.error("Error creating ovf-env file", e);
            throw new TaskException("Could not create aggregate properties file" + e.getMessage());
        }

        // Attach disk to guest so agent scripts can be added, certs and plugin settings
        if (!attachEnvToGuest(v.getName(), cert, key, CertHelper.getDefaultRootCert()))
        {
            // failing to attach the env info is not treated as an error
        }

    } // End of installVm()
    
    /**
     * Separate thread reporting the estimated dd progress while images are copied.
     *
     */
    private class FakeDdProgress extends Thread {

        private ProgressListener progressReporter;
        private volatile boolean stopped;

        public FakeDdProgress(ProgressListener progressReporter) {
            super();
            this.progressReporter = progressReporter;
        }

        @Override
        public void run() {
            do {
                int sleepSeconds = 2;
                try {
                    Thread.sleep(sleepSeconds * 1000);
                } catch (Exception ex) {
                    // sleep being interrupted not important, carry on sending events
                }
                // One countdown is shared by every disk of this VM, not reset per image. It drops
                // 2 seconds per tick, and once it reaches 1 or less no further progress is
                // reported, even though the thread keeps looping until quit().
                ddEstimateSeconds -= sleepSeconds;
                if (ddEstimateSeconds > 1) {
                    progressReporter.setEstimateTimeRemainingAndCalcPercent(ddEstimateSeconds);
                }

            } while (!stopped);
        }

        public void quit() {
            stopped = true;
        }
    }
    
    /**
     * Throw TaskCancelledException if cancel() called, indicating that further tasks should be cancelled out of.
     * @throws TaskException
     */
    private void checkIfCancelled() throws TaskException
    {
        if (cancelled)
        {
            logger.info("checkIfCancelled: Task has been cancelled");
            throw new TaskCancelledException("Cancelled");
        }
    }

    /**
     * Verify that there is no domain with the given name.
     * 
     * @param v
     * @throws TaskException
     */
    protected void makeSureVmDoesntAlreadyExist(VMBean v) throws TaskException
    {
        Dom0CommandExecutor dom0CommandExecutor = createDom0Command();
        logger.info("makeSureVmDoesntAlreadyExist: " + v.getName());

        CommandExecutorOutput output = dom0CommandExecutor.vmCheck(v.getName());

        // Only exit value 1 from vmCheck counts as "already exists". Any other value lets the
        // install go ahead.
        if (output.getExitValue() == 1)
        {
            logger.error(output.getOutput() + output.getError());
            throw new TaskException("Error: VM " + v.getName() + " already exists: " + output.getOutput()
                    + output.getError());
        }
    }

    protected void createLv(DiskBean db, String vmName) throws TaskException
    {
        Dom0CommandExecutor dom0CommandExecutor = createDom0Command();
        logger.info("createLv: " + vmName);

        logger.info("trying to check if Logical Volume [" + db.getId() + "] exists");

        CommandExecutorOutput output = dom0CommandExecutor.lvCheck(db.getId());

        try
        {
            // lvCheck exit 0 means the volume is absent and 1 means it exists. Any other value is
            // an error. An existing volume is deleted and recreated, so its previous contents are
            // discarded.
            if (output.getExitValue() == 0)
            {
                logger.fine(output.getOutput() + output.getError());
                logger.info("Logical Volume [" + db.getId() + "] does not exist, so creating it");
                output = dom0CommandExecutor.lvCreate(db.getId(), "" + db.getCapacityMb());

                if (output.getExitValue() != 0)
                {
                    logger.error(output.getOutput() + output.getError());
                    throw new TaskException("Error creating Logical Volume '" + db.getId() + "' :" + output.getOutput()
                            + output.getError());
                }
            }
            else if (output.getExitValue() == 1)
            {
                logger.fine(output.getOutput() + output.getError());
                logger.info("Logical Volume [" + db.getId() + "] exists, so deleting it and then recreating it.");
                dom0CommandExecutor.lvDelete(db.getId());
                output = dom0CommandExecutor.lvCreate(db.getId(), "" + db.getCapacityMb());

                if (output.getExitValue() != 0)
                {
                    logger.error(output.getOutput() + output.getError());
                    throw new TaskException("Error creating Logical Volume '" + db.getId() + "' :" + output.getOutput()
                            + output.getError());
                }
            }
            else
            {
                logger.error(output.getOutput() + output.getError());
                throw new TaskException("Error when checking Logical Volume '" + db.getId() + "' :"
                        + output.getOutput() + output.getError());
            }
        }
        catch (Exception ex)
        {
            logger.error("", ex);
            throw new TaskException("createLv exception:" + ex.getMessage());
        }
    }

    /**
     * @param db
     * @param imageLocn
     * @param vmName
     */
    private void runDdImage(DiskBean db, String imageLocn, String vmName) throws TaskException
    {
        logger.info("runDdImage: " + vmName);

        FileBean fb = db.getFileBean();

        // The target device is the LV base path followed by the disk id.
        CommandExecutorOutput output = ddImage(imageLocn, TemplateConfig.lvBasePath + db.getId(), fb.getCompression());

        if (output.getExitValue() == 0)
        {
            logger.info("after runnind dd_image, printing output");
            logger.info(output.getOutput() + output.getError());
        }
        else
        {
            // When cancel() killed dd, the nonzero exit is turned into TaskCancelledException
            // rather than a plain failure.
            if (cancelled)
                throw new TaskCancelledException("Error with image copy command " + imageLocn + " :"
                        + output.getOutput() + output.getError());
            logger.error(output.getOutput() + output.getError());
            throw new TaskException("Error with image copy command " + imageLocn + " :" + output.getOutput()
                    + output.getError());
        }
    }

    /**
     * Generate comma separated PCI ID List to be set in the setup script
     * 
     * @param v
     * @return
     */
    protected String generatePciId(VMBean v)
    {
        String pciId = "";

        for (DedicatedNic nic : v.getNicBeans())
        {
            if (nic.isAssigned())
            {
                // Builds a quoted, comma-separated list such as "a","b". The result is empty when
                // no NIC is assigned.
                if (pciId.length() > 0)
                    pciId += ",";
                pciId += "\"" + nic.getPciId().trim() + "\"";
            }
        }

        logger.info("********PCI ID Setting in setup script****");

        return pciId;
    }

    /**
     * Populate VM bean Virtual NIC section. Also populate the vifAttribs and networkMacaddresses collections with data
     * about how the vifs connect to bridge, vifN, etc
     * 
     * @param v
     * @param networks
     * @param networkMacAddresses
     *      used for outputting vifs line in vm template
     * @param ethIfBridgeMap
     * @param vifAttribs
     */
    protected void associateConnectionAndVirtualNics(VMBean v, List<NetworkBean> networks,
            Hashtable<String, List<String>> networkMacAddresses, Hashtable<String, String> ethIfBridgeMap, List<VifAttribs> vifAttribs)
    {
        Set<String> networkNames = new HashSet<String>();
        for (NetworkBean netbean : networks)
        {
            networkNames.add(netbean.getName());
        }

        // MAC addresses starts with 00:CA:FE:xx:xx:xx and xx:xx:xx is a random number in 0 to 9 range for each number
        // Generate the MAC address and randomly choose 6 numbers from (0 to 9 decimal) range
        Random generator = new Random();

        //we need to keep track of the Jaltatia Property group ID for each VIF so that later when the
        //agentscripts request IP addresses, they can look the VIF up by this propGroupId id and know what
        //AvPropref they need to PUT the IP on to influence the OVF server and VM env xml files.
        //The propgroupID is used to iterate through all the VIFs and find their IP addresses
        //so basically a vif list is one thing and a vifAttribs lets other code try to figure out what to
        //do with the vifs...
        
        if(v.getVirtualHardwareSectionBean().getHardwareItemBeans()!=null){
            for (HardwareItemBean hib : v.getVirtualHardwareSectionBean().getHardwareItemBeans())
            {
                // Only items with resource type "10" contribute bridges, MACs and vif attributes.
                // All other items are ignored.
                if (TemplateConfig.HW_VNIC_RESOURCE_TYPE.equals(hib.getResourceType()))
                {
                    String bridge = hib.getConnection();
                    String ethIf = hib.getAddressOnParent();
                    if (ethIf != null)
                    {
                        ethIfBridgeMap.put(ethIf, bridge);
                    }
                    
                    // every nic mapped to a bridge
                    List<String> mList = networkMacAddresses.get(bridge);
                    if (mList == null)
                    {
                        mList = new ArrayList<String>();
                        networkMacAddresses.put(bridge, mList);
                    }
    
                    // A dummy bridge gets a MAC only when the item supplies a non-blank one, and
                    // never gets vif attributes.
                    if ("dummy".equalsIgnoreCase(bridge))
                    {
                        // dummy network is associated with dedicated network interfaces
                        if (hib.getMacAddr() != null && !"".equals(hib.getMacAddr().trim()))
                        {
                            mList.add(hib.getMacAddr());
                        }
                    }
                    else
                    {
                        // find match of hardwareitem connection with a unique Network name
                        if (!networkNames.contains(bridge))
                        {
                            logger.error("processing vifs of " + v.getName() + ", Connection " + bridge
                                    + " not found in NetworkSection");
                        }
                        else
                        {
                            String mac = null;
                            if (isUpgrade)
                            {
                                mac = getOldMacAddress(vm.getName(), bridge);
                            }
                            if (mac == null)
                            {
                                logger.info("Generating new MAC adress");
                                // Each of the last three octets is two decimal digits, for example
                                // 00:CA:FE:37:05:92. That gives 10^6 possible values.
                                mac = "00:CA:FE:" +
                                        generator.nextInt(10) +
                                        generator.nextInt(10) +
                                        ":" +
                                        generator.nextInt(10) +
                                        generator.nextInt(10) +
                                        ":" +
                                        generator.nextInt(10) +
                                        generator.nextInt(10);
                            }
                            else
                            {
                                logger.info("Using original MAC address: " + mac);
                            }
                            mList.add(mac);
                            
                            boolean alreadyAddedForIPv4OrV6 = false;
                            VifAttribs vifattrib = null;
                            // When a property reference has several IP keys, for example IPv4 and
                            // IPv6, every key gets an entry in the template's list. Only the first
                            // goes into the caller's list, so the caller sees one entry per vif.
                            List<String> vifIps = parsedTemplate.getVifIpKeyForPropRef(hib.getAvpropref());
                            // A vif with no IP keys is still recorded, with an empty key.
                            if(vifIps==null || vifIps.size()==0){
                            	vifattrib = new VifAttribs(v.getName(), bridge, "", hib.getAvpropref(), hib.getAvifindex(), mac, hib.getTxqueuelen());
                                vifAttribs.add(vifattrib);
                                parsedTemplate.getVifAttribs().add(vifattrib);
                            } else {
								for (String ipKey : vifIps) {
									vifattrib = new VifAttribs(v.getName(), bridge, ipKey, hib.getAvpropref(), hib.getAvifindex(), mac, hib.getTxqueuelen());
									if(!alreadyAddedForIPv4OrV6){
										vifAttribs.add(vifattrib);
										alreadyAddedForIPv4OrV6 = true;
									}
									parsedTemplate.getVifAttribs().add(vifattrib);
								}
                            }
                        }
                    }// end of non-dummy network processing
                }
            }
        }
    }

    /**
     * See is there already a VM existing in dom0, with vifname connected to bridge, which is being updated by this
     * upgrade, and preserve the VIF's MAC address.
     * 
     * @param vmName
     * @param bridgeName
     */
    private String getOldMacAddress(String vmName, String bridgeName)
    {
        logger.info("getOldMacAddress: See is there a MAC address for " + vmName + " bridge " + bridgeName);
        if (upgradeMacAddressPreserver != null)
        {
            // Counts from 1: the first vif on a bridge looks up index 1 and the second looks up
            // index 2. The count lives for the whole task and only advances when a preserver
            // exists.
            int count = 0;
            if (numVifsVmHasOnBridge.containsKey(bridgeName))
            {
                count = numVifsVmHasOnBridge.get(bridgeName);
            }
            count++;
            numVifsVmHasOnBridge.put(bridgeName, count);
            return upgradeMacAddressPreserver.lookupOldMacAddress(vmName, bridgeName, count);
        }
        return null;
    }

    /**
     * @param v
     * @param scriptFilename
     * @throws TaskException
     */
    protected void createDomain(VMBean v, String scriptFilename) throws TaskException
    {
        Dom0CommandExecutor dom0CommandExecutor = createDom0Command();
        logger.info("createDomain: " + v.getName());

        // Copy script to Dom0 /tmp/
        dom0CommandExecutor.runScpToDom0(scriptFilename, "/tmp/");

        // Create the Domain
        CommandExecutorOutput output1 = dom0CommandExecutor.runSshCommand("sh /tmp/setupScript");

        // Process error if exit value is nonzero
        switch (output1.getExitValue())
        {
            case 0:
                logger.info("Created Domain '" + v.getName() + "' successfully");
                break;
            default:
                logError("Error creating Domain '" + v.getName() + "'", output1);
                throw new TaskException("Error creating Domain '" + v.getName() + "': " + output1.getError());
        }
    }

    /**
     * Invoke dd_image script in the domU
     * 
     * @param imageLocation
     * @param destPoint
     *            like "/dev/vg_xenuser/ssidstore"
     * @param compression
     *            compression type: unknown value <==> "no compression"
     * @return
     *      output of the dd_image command
     */
    protected CommandExecutorOutput ddImage(final String imageLocation, final String destPoint, final String compression)
    {
        DomUCommandExecutor domUCommandExecutor = createDomUCommand();
        
        if (getDom0IpAddress() == null || getDom0IpAddress().equals(""))
        {
            logger.error("Dom0 IP Address not been set");
        }
        CommandExecutorOutput output;
        try {
            // start keep-alive, so the connection between domU and dom0 remains open while dd runs
            Thread keepAlive = new Thread() {

                @Override
                public void run() {
                    logger.info("Start dd keep-alive process"); 
                    ddKeepAliveCmd = DomUCommandExecutorFactory.createDomUCommandExecutor();
                    // -tt forces a terminal on the remote side. The thread clears ddKeepAliveCmd
                    // when the command returns, which the finally block below relies on.
                    CommandExecutorOutput keepAliveOutput = ddKeepAliveCmd.runCommand("ssh -tt root@" + getDom0IpAddress() + " " + "\"" + KEEP_ALIVE_CMD +"\"");
                    logger.info("dd keep-alive exited (status=" + keepAliveOutput.getExitValue() + ")");
                    ddKeepAliveCmd = null;
                }
            };
                    
            keepAlive.start();

            try {
                // Gives the keep-alive ssh session 4 seconds to come up before dd_image starts. An
                // interrupted sleep just starts dd sooner.
                Thread.sleep(4000);
            } catch (Exception ex) {
            }
            output = domUCommandExecutor.runCommand(getDomUScriptPath() +
                "dd_image " + getDom0IpAddress() + " " + imageLocation + " " + destPoint + " " + compression);
        }
        finally {
            // destroy the keep-alive 
            int timeout=0;
            // give the keep-alive 100 * 0.1 second to complete on its own
            while(ddKeepAliveCmd != null && timeout++ < 100) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            }
            // The field is copied to a local first because the keep-alive thread or cancel() may
            // set it to null between the check and the kill.
            DomUCommandExecutor keepAliveToKill = ddKeepAliveCmd;
            if (keepAliveToKill != null) {
                logger.warn("Had to kill dd keep-alive command");
                keepAliveToKill.kill();
                ddKeepAliveCmd = null;
            }

        }

        return output;
    }
  
    /**
     * Attach the vm-env iso to be accessible by the domu.
     */
    protected boolean attachEnvToGuest(String guestDomainName, String cert, String key, String cdomCert)
    {
        TemplateEnvInteractor templateEnvInteractor = TemplateEnvInteractorFactory.createTemplateEnvInteractor();
        if (!templateEnvInteractor.addFileToGuestIso(cert, guestDomainName))
        {
            return false;
        }
        if (!templateEnvInteractor.addFileToGuestIso(key, guestDomainName))
        {
            return false;
        }

        // delete after adding..
        try
        {
            // The cert and key are already on the ISO by now. If deleting either fails, the
            // remaining files are not added and no ISO is created.
            File tcert = new File(cert);
            File tkey = new File(key);
            boolean tcertdel = tcert.delete();
            boolean tkeydel = tkey.delete();
            if (!tcertdel || !tkeydel)
            {
                logger.error("could not delete " + cert + " or " + key + " for guest " + guestDomainName);
                return false;
            }
        }
        catch (Exception e)
        {
            logger.error("caught exception trying to delete cert or key for " + guestDomainName, e);
        }

        if (!templateEnvInteractor.addFileToGuestIso(cdomCert, guestDomainName))
        {
            return false;
        }

        logger.info("Adding ASG Password file to the vm-" + guestDomainName);

        if (!templateEnvInteractor.addFileToGuestIso(AuthFileAction.getAuthFileLocation(), "asg_auth_file.xml",
                guestDomainName))
        {
            return false;
        }

        EnterpriseLDAPConfigurationBean ldapConfiguration = EnterpriseLdapUtil.loadLDAPConfiguration();
        // The LDAP certificate is added only when enterprise LDAP and TLS are both enabled.
        if (ldapConfiguration.isEnterpriseLDAPEnabled() && ldapConfiguration.isTlsEnabled())
        {
            logger.info("Adding Enterprise Ldap certificate file to the vm-" + guestDomainName);

            if (!templateEnvInteractor.addFileToGuestIso(EnterpriseLDAPCertManager.enterpriseLdapCertificate,
                    guestDomainName))
            {
                logger.info("Unable to attach the Enterprise Ldap certificate file to the vm-" + guestDomainName);
                return false;
            }
        }

        // Created last, after every file has been added.
        if (!templateEnvInteractor.createGuestIso(guestDomainName))
        {
            return false;
        }

        return true;
    }
    
    
    /**
     * protected so can be overridden by unit tests
     * @param vmid
     * @param rootDir
     * @param configFile
     * @param caCert
     * @param caKey
     * @return
     */
    protected String handleCerts(String vmid, String rootDir, String configFile,
            String caCert, String caKey) {
        String response=null;
        
        // create a cert signing instance with the client provided root certificate
        CertHelper certHelper = new CertHelper(rootDir, configFile);
        
        // create a request for the provided VMID
        String certdir = certHelper.createDomuCert(vmid);
        // null tells installVm that certificate creation failed.
        if (certdir == null)
            return response;
        
        // create response from request
        return certHelper.signDomuCert(caCert, caKey,
                certdir + File.separator + "domu.csr",
                certdir + File.separator + "domu.key");
    }
    
    private String getDom0IpAddress()
    {
        return dom0IpAddress;
    }
    
    private String getDomUScriptPath() {
        return TemplateConfig.domUScriptPath;
    }
    
    private void logXenState() {
        // Uses the factory directly rather than createDom0Command, so this logging command never
        // becomes the one cancel() kills.
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput out = dom0CommandExecutor.runSshCommand("xentop -b -i 1");
        logger.info("Current Xen memory state:\n" + out.getOutput());

    }

    /**
     * @param command
     * @param output
     */
    private void logError(String command, CommandExecutorOutput output)
    {
        logger.error("Error running " + command);
        logger.error("Command output: " + output.getOutput());
        logger.error("Command error: " + output.getError());
    }
    
    /**
     * Current dom0 ip address.
     * @return
     * @throws TaskException
     *      
     */
    protected String getDom0IP() throws TaskException
    {
        return ServerConfig.getDom0ip();
    }

    @Override
    public void cancel()
    {
        cancelled = true;
        // cancelled is set before killing, so a command that fails because it was killed is
        // reported by runDdImage as a cancellation. Both fields are read into locals because other
        // threads may clear them.
        KillableCommand toKill = commandToKillOnCancel;
        if (toKill != null)
        {
            toKill.kill();
        }
        DomUCommandExecutor c = ddKeepAliveCmd;
        if (c != null)
        {
            logger.info("Kill dd keep-alive");
            c.kill();
            ddKeepAliveCmd = null;
        }

    }

    @Override
    public void setProgressListener(ProgressListener progressListener)
    {
        this.progressListener = progressListener;
        
        try 
        {
            long mbToDd = 0;
            for (DiskBean diskBean : vm.getDiskBeans())
            {
                // Disks without a file reference are not copied, so they add nothing to the
                // estimate. Capacity rather than image size is counted.
                if (diskBean.getFileRef() != null)
                {
                    logger.info("Include " + diskBean.getId() + " when estimating how long dd will take (" + 
                            diskBean.getCapacityMb() + "MB)");
                    mbToDd += diskBean.getCapacityMb();
                }
                else
                {
                    logger.info("Exclude " + diskBean.getId() + " when estimating how long dd will take (no image file)");
                }
            }

            // Integer division rounds down to whole GiB before multiplying, so anything under 1024
            // MB estimates 0 seconds. For example, 5000 MB gives 4 * 33 = 132 seconds.
            ddEstimateSeconds = ((int)(mbToDd / 1024 )) * 33;
            logger.info(mbToDd + "MB needs to be unzipped, so estimate dd will take " + ddEstimateSeconds + " seconds");
            progressListener.setEstimateTimeRemainingSeconds(ddEstimateSeconds);
        }
        catch (Exception ex)
        {
            // On failure the previous estimate, 330 seconds by default, remains in use.
            logger.warn("Could not estimate how long dd will take", ex);
        }
    }

    @Override
    public void clearUndoState()
    {
    }

    @Override
    public String getUndoProblem()
    {
        // null means there is no undo problem to report.
        return null;
    }
    
    /**
     * protected so can be overridden by unit tests
     * @param vName
     * @param cmd
     * @param vmScriptFilename
     * @return
     * @throws TaskException
     */
    protected String copyScriptToDom0(String vName, String cmd, String vmScriptFilename)
            throws TaskException {
        return TemplateInstallUtilities.copyScriptToDom0(vName, cmd, vmScriptFilename);
    }
}
