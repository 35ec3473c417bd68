package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class is used to preserve the MAC addresses of existing VMs across an upgrade.
 */
public class UpgradeMacAddressPreserver implements Serializable {
    private static final long serialVersionUID = 1L;
    private static transient Logger logger = LoggerHelper.getLogger(UpgradeMacAddressPreserver.class);

    /**
     * Keys are "vmName/bridgeName/n", where n counts a VM's vifs on one bridge from 1. For
     * example, "vm1/br0/2" is vm1's second vif on br0. Values are the MAC strings as written in
     * the config file.
     */
    Map<String, String> macAddresses = new HashMap<String, String>();

    /**
     * Record all original mac addresses of existing VMs.
     */
    public void recordOriginalMacAddresses() {
        Set<String> vmNames = getVmNames();

        for (String vmName : vmNames) {
            recordOriginalMacAddress(vmName);
        }
    }

    /**
     * Set of names of all VMs (excluding Domain-0).
     */
    protected Set<String> getVmNames() {
        Set<String> ret = DataManager.getInstance().getDomainDataset().getDomains().keySet();
        // Domain-0 is dropped, so no config file is read for it and its MACs are never recorded.
        ret.remove("Domain-0");
        return ret;
    }

    /**
     * Record the original MAC addresses for the given VM.
     * 
     * @param vmName
     *            the name of the VM.
     */
    protected void recordOriginalMacAddress(String vmName) {
        String vifLine = getVifLine(vmName);
        parseVifLine(vmName, vifLine);
    }

    /**
     * Gets the vif from the config file.
     */
    protected String getVifLine(String vmName) {
        Dom0CommandExecutor c = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        String filename = "/etc/xen/" + vmName;
        // Quote the file name so the VM name is not interpreted by the shell
        String cmd = "grep -e \"^vif =\" '" + filename.replace("'", "'\\''") + "'";
        CommandExecutorOutput o = c.runSshCommand(cmd);
        return o.getOutput();
    }

    /**
     * Extract the MAC addresses from the raw 'vif' line and add them to the macAddresses Map.
     * 
     * @param vmName
     *            the name of the VM.
     * @param vifLine
     *            the vif line.
     */
    private void parseVifLine(String vmName, String vifLine) {
        logger.info("vmName=" + vmName + " parse:" + vifLine);
        // A vif entry is matched only when "mac=" is directly followed by ",bridge="; entries with
        // another option between the two are not recorded.
        Pattern p = Pattern.compile("(mac=(\\w\\w:\\w\\w:\\w\\w:\\w\\w:\\w\\w:\\w\\w),bridge=(\\w+))");
        Matcher m = p.matcher(vifLine);

        // Keep track of how many vifs the VM has on each bridge.
        Map<String, Integer> numVifsVmHasOnBridge = new HashMap<String, Integer>();

        while (m.find()) {
            String mac = m.group(2);
            String bridgeName = m.group(3);

            // Figure out which number vif this is for this bridge.
            int count = 0;
            // Vifs are numbered in the order they appear on the line, so callers of
            // lookupOldMacAddress must use the same 1-based position per bridge.
            if (numVifsVmHasOnBridge.containsKey(bridgeName)) {
                count = numVifsVmHasOnBridge.get(bridgeName);
            }
            count++;
            numVifsVmHasOnBridge.put(bridgeName, count);

            // Store it in our mac address map.
            String key = createKey(vmName, bridgeName, count);
            logger.info("Adding: " + key + " -> " + mac);
            // A second entry with the same key replaces the earlier MAC.
            macAddresses.put(key, mac);
        }
    }

    /**
     * Creates a hash key for looking up MAC addresses.
     * 
     * @param vmName
     *            the name of the VM to get the MAC for.
     * @param bridgeName
     *            the bridge name we want the MAC address for.
     * @param count
     *            which vif for that bridge we want the MAC for.
     * @return a string that can be passed to HashMap.get()
     */
    private String createKey(String vmName, String bridgeName, int count) {
        return vmName + "/" + bridgeName + "/" + count;
    }

    /**
     * Get the MAC address for a particular vif for a particular VM.
     * 
     * @return the MAC address for the given vif for the given VM or null if none can be found.
     */
    public String lookupOldMacAddress(String vmName, String bridgeName, int count) {
        // Returns null when that VM, bridge or position was never recorded.
        String key = createKey(vmName, bridgeName, count);
        String mac = macAddresses.get(key);
        logger.info("Lookup " + key + " returning mac=" + mac);
        return mac;
    }
}
