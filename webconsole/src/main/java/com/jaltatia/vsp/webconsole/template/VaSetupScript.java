/*
 * Collects the settings of one virtual machine through setters and turns them into a /bin/sh
 * script that writes an xm configuration file, links it into an auto/ directory under the same
 * target directory, writes a vif parameter file and registers the machine with xm new, exiting 213
 * if that fails. generateSetupScript picks one of two generators by vmType: the ParaVM one writes
 * each config line with echo and shell-escaped values, the HVM one writes a quoted heredoc with
 * raw single-line values. Both take their disk and vif lists from getDisk and getVif, and getVif
 * also refills vifParams, which the generators then hand to getVifParamScript, so getVif has to
 * run first. The lvId list, the network MAC table and the interface-to-bridge map must be set
 * before a script is generated.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class VaSetupScript {
    private static Logger logger = LoggerHelper.getLogger(VaSetupScript.class);
    private final String PARAVM = "ParaVM";
    private final String HVM = "HVM";
    private final String CONSOLE_GRAPHIC = "graphical";

    /**
     * Must not be null, because generateSetupScript, getDisk and getVif all call equalsIgnoreCase
     * on it.
     */
    private String vmType = PARAVM;
    private String vaId;
    private List<String> lvIdList;
    private String UUId;

    private String maxmem;
    private String memory;
    private String bootloader;
    private String vcpus;
    private String cpus;
    private String limit;
    private String weight;
    private String onPoweroff;
    private String onReboot;
    private String onCrash;

    private String ipaddress;
    private String ipaddressDom0;
    private String hostname;
    private String hostnameDom0;
    private String domainName;
    private String netmask;

    /**
     * Maps a bridge name to the MAC addresses of the NICs on that bridge; the key dummy holds NICs
     * that get no bridge at all (see getVif).
     */
    private Hashtable<String, List<String>> networkMacAddresses;
    private String dns;
    private String gateway;
    private String mnt;
    private String pci;
    private String localtime;
    private String kernel;
    private String extra;

    /**
     * Written to the HVM config only; setNic ignores any value below 1, so this stays at least 1.
     */
    private int nic = 1;

    private int vncDisplay = 0; /* default */
    private String consoleType;

    /**
     * Maps an interface name to its bridge name; getVif walks the keys in sorted order to fix the
     * NIC order when the vif attributes cannot be used for it.
     */
    private Hashtable<String,String> ethIfBridgeMap;

    private List<VifAttribs>    vifAttribs  = new ArrayList<VifAttribs>();

    /**
     * Filled by getVif with bridge.txqueuelen lines from checkTxqlen and read by
     * getVifParamScript; getVif clears it first, so repeated calls never pile up entries.
     */
    private ArrayList<String> vifParams = new ArrayList<String>();

    public String generateSetupScript(String targetDir) {
        // Only HVM, in any letter case, takes the heredoc path; ParaVM and every other value fall
        // through to the echo-based script.
        if (getVmType().equalsIgnoreCase(HVM)) {
            return generateHVMsetupScript(targetDir);
        }
        return generateParaVMsetupScript(targetDir);
    }

    public String getDisk() {
        // The letter c is left out so the HVM cdrom can take hdc; with 25 letters, at most 25
        // volumes can be listed.
        String[] deviceNameOrder = {"a", "b", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", 
                "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
        
        StringBuilder disk = new StringBuilder(80);
        
        String devBase = (getVmType().equalsIgnoreCase(HVM) ? "hd" : "xvd");
        disk.append("[ ");
        int count = 0;
        // lvIdList is null until addLvId has run once. For lvIds lv1 and lv2 on ParaVM the result
        // is [ \"phy:/dev/VolGroup00/lv1,xvda,w\",\"phy:/dev/VolGroup00/lv2,xvdb,w\", ] with the
        // trailing comma kept.
        for (String lvId : getLvIdList()) {
            // Quotes are written as backslash-quote because the ParaVM script places this list
            // inside an echo "..." string; the HVM script strips the backslashes again.
            disk.append("\\\"phy:/dev/VolGroup00/" + escapeInQuotes(lvId));
            disk.append(
                "," + devBase + deviceNameOrder[count++] + ",w\\\",");
        }
        if (getVmType().equalsIgnoreCase(HVM)) {
            // The cdrom entry has an empty volume field and is mounted read-only as hdc.
            disk.append(" \\\",hdc:cdrom,r\\\"");
        }
        disk.append(" ]");

        if (logger.isFineEnabled())
            logger.fine("VaSetupScript: disk = " + disk.toString());

        return disk.toString();
    }

    public String getVif() {
        String nicTypeStr = "";

        if (getVmType().equalsIgnoreCase(HVM)) {
            nicTypeStr = ", type=ioemu";
        }

        String vifString = "[";
         
        // A TreeSet yields the interfaces in sorted name order, so the fallback NIC order does not
        // depend on Hashtable iteration order; ethIfBridgeMap must be non-null.
        Set<String> ethIfs=new TreeSet<String>();
        ethIfs.addAll(ethIfBridgeMap.keySet());
        
        // Stays true only if the attribute list is non-empty and every entry has a non-blank
        // avpropref; one entry without it switches the whole list to the bridge-map path.
        boolean vifSortedByCurser = true;
        vifParams.clear();
        if(vifAttribs==null || vifAttribs.size()==0){
            vifSortedByCurser=false;
        }else{
            for (VifAttribs vif : vifAttribs)
            {
               if (!vif.isVifFormatSupportedInOvf()){
                   vifSortedByCurser = false;
               }
               // The txqueuelen parameters always come from vifAttribs, even when the NIC order
               // below is taken from the bridge map.
               String vifparam = checkTxqlen(vif.getTxqueuelen(), vif.getBridge(), getVaId());
               if (vifparam != null) {
                  vifParams.add(vifparam);
               }
            }
        }
        
        if(vifSortedByCurser) {
            logger.info("OVF specified Vif order ..set the Vifs as specifie in ovf file");
            // Sorts the list held by this object in place by numeric avifindex (see
            // VifAttribs.compareTo), so any caller sharing that list sees the new order.
            Collections.sort(vifAttribs);
            for(VifAttribs vifAttrib : vifAttribs) {
                vifString = vifString + "\\\"mac=" + escapeInQuotes(vifAttrib.getMacAddr()) 
                    + ",bridge=" + escapeInQuotes(vifAttrib.getBridge()) + nicTypeStr + "\\\", "; 
            }
        } else {
            for (String eif : ethIfs)
            {
                String network = ethIfBridgeMap.get(eif);
                List<String> macList = networkMacAddresses.get(network);
                logger.info("Network=" + network + ",macList=" + macList);
    
                // Every interface must map to a non-null bridge; the dummy bridge is skipped here
                // and added after the loop.
                if (!network.equals("dummy")) {
                    // When eth0 and eth1 both map to br0, the second finds ,bridge=br0 followed by
                    // its closing quote already in the string and is skipped, so br0's MACs are
                    // listed once. A bridge with no entry in networkMacAddresses gives a null list
                    // and adds nothing.
                    if (macList != null && !vifString.contains(",bridge="
                        + escapeInQuotes(network) + nicTypeStr + "\\\"")) {
                        for (String mac : macList) {
                            vifString = vifString + "\\\"mac=" + escapeInQuotes(mac) + ",bridge="
                                + escapeInQuotes(network) + nicTypeStr + "\\\", ";
                        }
                    }
                }
            }
        }

        // Add the dummy network.
        // The definition of a dummy network is that the bridge name is "dummy".
        if (networkMacAddresses.containsKey("dummy")) {
            List<String> macList = networkMacAddresses.get("dummy");
            logger.info("Network=dummy,macList=" + macList);
            if (macList != null && !macList.isEmpty()) {
                for (String mac : macList) {
                    vifString = vifString + "\\\"script=vif-nop,mac=" + escapeInQuotes(mac)
                        + nicTypeStr + "\\\", ";
                }
            }
        }

        // Every entry ends in a comma and a space, so the last comma is always that separator;
        // cutting there and closing turns [\"mac=m1,bridge=br0\",  into [\"mac=m1,bridge=br0\"].
        // With no entries the string is just [ and becomes [].
        if(vifString.lastIndexOf(',') != -1)
            vifString = vifString.substring(0, vifString.lastIndexOf(',')) + "]";
        else
            vifString += "]";

        return vifString;
    }

    /**
     * Returns bridge.txqueuelen=value only when all three arguments are non-null and the value
     * parses as a positive int: ("1000", "br0", "va1") gives br0.txqueuelen=1000, while "0" or
     * "-5" give null and "abc" is logged and gives null. The original text is kept, not the parsed
     * number.
     */
    public String checkTxqlen(String txqlen, String bridge, String vaName) {
        if (txqlen == null || bridge == null || vaName == null) {
            return null;
        }
        // TxQLen specified, handle it.
        try {
            int test = Integer.parseInt(txqlen);
            if (test <= 0) {
                return null;
            }
        } catch (Exception e) {
            logger.info("Illegal value specified for txqueuelen: " + txqlen
                     + ". A vif param will not be created for VA "
                     + vaName + " on bridge " + bridge);
            return null;
        }

        return bridge + ".txqueuelen=" + txqlen;
    }

    public String getVifParamScript(ArrayList<String> params, String vaName) {

        // The parameter file sits under TemplateConfig.VSP_VIF and is named after the VA.
        String file = TemplateConfig.VSP_VIF + File.separator + vaName;
        String fileArg = quoteArg(file);
        StringBuilder cmd = new StringBuilder();
        // Removing first leaves the file holding only this run's parameters, since every later
        // line is appended with >>; with an empty list the script just deletes the file, and
        // --force keeps rm quiet when it does not exist.
        cmd.append("/bin/rm --force " + fileArg + "\n");
        if (params.size() > 0) {
           for ( String param : params) {
              cmd.append("echo " + quoteArg(param) + " >> " + fileArg + "\n");
           }
        }
        return cmd.toString();
    }

    /**
     * Wraps the value in single quotes for the shell and turns each embedded ' into '\'' (close,
     * escaped quote, reopen), so it's becomes 'it'\''s'. A null value becomes the text null.
     */
    private static String quoteArg(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Escapes the four characters still special inside shell double quotes, so a$b becomes a\$b.
     * Backslashes are doubled first so the backslashes added for the other three are not doubled
     * again; null becomes the text null.
     */
    private static String escapeInQuotes(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("$", "\\$").replace("`", "\\`");
    }

    /**
     * Turns CR and LF into spaces so each value stays on its own config line and cannot add a line
     * to the HVM heredoc, such as one reading EOF that would end it early.
     */
    private static String singleLine(String value) {
        return String.valueOf(value).replace('\r', ' ').replace('\n', ' ');
    }

    public String getVfb() {

        if (consoleType != null && consoleType.equalsIgnoreCase(CONSOLE_GRAPHIC)) {
             return "[  ]";
        }

        return "[  ]";
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public String getIpaddressDom0() {
        return ipaddressDom0;
    }

    public void setIpaddressDom0(String ipaddressDom0) {
        this.ipaddressDom0 = ipaddressDom0;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getHostnameDom0() {
        return hostnameDom0;
    }

    public void setHostnameDom0(String hostnameDom0) {
        this.hostnameDom0 = hostnameDom0;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getMnt() {
        return mnt;
    }

    public void setMnt(String mnt) {
        this.mnt = mnt;
    }

    public String getVaId() {
        return vaId;
    }

    public void setVaId(String vaId) {
        this.vaId = vaId;
    }

    public String getUUId() {
        return UUId;
    }

    public void setUUId(String id) {
        UUId = id;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getMaxmem() {
        return maxmem;
    }

    public void setMaxmem(String maxmem) {
        this.maxmem = maxmem;
    }

    public String getMemory() {
        return memory;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public String getBootloader() {
        return bootloader;
    }

    public void setBootloader(String bootloader) {
        this.bootloader = bootloader;
    }

    public String getOnPoweroff() {
        return onPoweroff;
    }

    public void setOnPoweroff(String onPoweroff) {
        this.onPoweroff = onPoweroff;
    }

    public String getOnReboot() {
        return onReboot;
    }

    public void setOnReboot(String onReboot) {
        this.onReboot = onReboot;
    }

    public String getOnCrash() {
        return onCrash;
    }

    public void setOnCrash(String onCrash) {
        this.onCrash = onCrash;
    }

    public String getVcpus() {
        return vcpus;
    }

    public void setVcpus(String vcpus) {
        this.vcpus = vcpus;
    }

    public String getCpus() {
        return cpus;
    }

    public void setCpus(String cpus) {
        this.cpus = cpus;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }
    /**
     * @return the lvIdList
     */
    public List<String> getLvIdList() {
        return lvIdList;
    }
    /**
     * Add a lvId to lvIdList.
     */
    public void addLvId(String lvId) {
        // The list is created on the first call; null ids are dropped, and duplicates are kept,
        // each becoming its own disk entry.
        if(lvIdList == null) {
            lvIdList = new ArrayList<String> ();
        }
        if(lvId != null) {
            lvIdList.add(lvId);
        }
    }
    /**
     * @return the pci
     */
    public String getPci() {
        return pci;
    }

    /**
     * @param pci
     *            the pci to set
     */
    public void setPci(String pci) {
        this.pci = pci;
    }

    public Hashtable<String, List<String>> getNetworkMacAddresses() {
        return networkMacAddresses;
    }

    public void setNetworkMacAddresses(Hashtable<String, List<String>> networkMacAddresses) {
        this.networkMacAddresses = networkMacAddresses;
    }

    public String getVmType()
    {
        return vmType;  
    }

    public void setVmType(String vtype)
    {
        vmType = vtype;
    }

    /**
     * @return the nic
     */
    public int getNic() {
        return nic;
    }

    /**
     * @param nic the nic to set
     */
    public void setNic(int nic) {
        if (nic > 0) {
            this.nic = nic;
        }
    }

    public void setVncDisplay(int display) {
        // Zero is accepted; a negative value is only logged and the previous display is kept.
        if (display < 0) { /* The minimum value allowed is 0 */
            if (logger.isInfoEnabled()) {
                logger.info("set vncdisplay parameter, the value of the parameter(" + display + ") must be greater than 0.");
            }
        } else {
            vncDisplay = display;
        }
    }

    public int getVncDisplay() {
        return vncDisplay;
    }

    public void setConsoleType (String type) {
        consoleType = type;
    }

    public void setEthIfBridgeMap(Hashtable<String,String> ethIfBridgeMap) {
        this.ethIfBridgeMap = ethIfBridgeMap;
    }

    public Hashtable<String,String> getEthIfBridgeMap() {
        return ethIfBridgeMap;
    }

    public void setVifAttribs(List<VifAttribs> vifAttribs) {
        this.vifAttribs = vifAttribs;
    }

    public List<VifAttribs> getVifAttribs() {
        return this.vifAttribs;
    }

    public String getLocaltime() {
        return localtime;
    }

    public void setLocaltime(String value) {
        localtime = value;
    }

    public String getKernel() {
        return kernel;
    }

    public void setKernel(String kernel) {
        this.kernel = kernel;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * add the parameters to xm configuration file
     * it is used by PV
     */
    private String generateParaVMsetupScript(String targetDir) {
        String cmd = "#!/bin/sh\n" +
                     "# Script generated by VaSetupScript\n";

        // targetDir is joined without a separator, so it must end with one: with conf/ and va1 the
        // config goes to conf/va1 and the link to conf/auto/va1.
        String file = targetDir + getVaId();
        String fileArg = quoteArg(file);

        String pciAttr = "";
        // Optional settings are written only when non-null, non-blank and not the literal text
        // null; pci goes inside brackets without quotes.
        if (getPci() != null && !"null".equals(getPci()) && !"".equals(getPci().trim())) {
            // Escape the pci parameter for use inside double quotes
            String pciFormatted = escapeInQuotes(getPci());
            pciAttr = "echo \"pci = [" + pciFormatted + "]\" >> " + fileArg + "\n";
        }

        String cpusAttr = "";
        if (getCpus() != null && !"null".equals(getCpus()) && !"".equals(getCpus().trim())) {
            cpusAttr = "echo \"cpus = \\\"" + escapeInQuotes(getCpus()) + "\\\"\" >> " + fileArg + "\n";
        }

        String limitAttr = "";
        if (getLimit() != null && !"null".equals(getLimit()) && !"".equals(getLimit().trim())) {
            limitAttr = "echo \"cpu_cap = \\\"" + escapeInQuotes(getLimit()) + "\\\"\" >> " + fileArg + "\n";
        }

        String weightAttr = "";
        if (getWeight() != null && !"null".equals(getWeight()) && !"".equals(getWeight().trim())) {
            weightAttr = "echo \"cpu_weight = \\\"" + escapeInQuotes(getWeight()) + "\\\"\" >> " + fileArg + "\n";
        }

        String kernelAttr = "";
        String extraAttr = "";
        String bootloaderAttr = "";
        // The kernel and extra lines are used only when both are non-blank; otherwise the
        // bootloader line is written instead, even if one of the two is set.
        if (getKernel() != null && getKernel().trim().length() > 0
                && getExtra() != null && getExtra().trim().length() > 0) {
            kernelAttr = "echo \"kernel = \\\"" + escapeInQuotes(getKernel()) + "\\\"\" >> " + fileArg + "\n";
            extraAttr = "echo \"extra = \\\"" + escapeInQuotes(getExtra()) + "\\\"\" >> " + fileArg + "\n";
        } else {
            bootloaderAttr = "echo \"bootloader = \\\"" + escapeInQuotes(getBootloader()) + "\\\"\" >> " + fileArg + "\n";
        }

        // The name line uses > to truncate any old file and all later lines use >>, so it must
        // stay first. The script line reads echo "name = \"va1\"" > 'conf/va1', which writes name
        // = "va1" to the file. The getVif call here also fills vifParams for the parameter script
        // below.
        cmd += "\n# Install the xen config file\n" +
               "echo \"name = \\\"" + escapeInQuotes(getVaId()) + "\\\"\" > " + fileArg + "\n" +
               "echo \"uuid = \\\"" + escapeInQuotes(getUUId()) + "\\\"\" >> " + fileArg + "\n" +
               "echo \"maxmem = \\\"" + escapeInQuotes(getMaxmem()) + "\\\"\" >> " + fileArg + "\n" +
               "echo \"memory = \\\"" + escapeInQuotes(getMemory()) + "\\\"\" >> " + fileArg + "\n" +
               "echo \"vcpus = \\\"" + escapeInQuotes(getVcpus()) + "\\\"\" >> " + fileArg + "\n" +
               cpusAttr + limitAttr + weightAttr +
               bootloaderAttr + kernelAttr + extraAttr +
               "echo \"on_poweroff = \\\"" + escapeInQuotes(getOnPoweroff()) + "\\\"\" >> " + fileArg + "\n" +
               "echo \"on_reboot = \\\"" + escapeInQuotes(getOnReboot()) + "\\\"\" >> " + fileArg + "\n" +
               "echo \"on_crash = \\\"" + escapeInQuotes(getOnCrash()) + "\\\"\" >> " + fileArg + "\n" +
               "echo \"vfb = " + getVfb() + "\" >> " + fileArg + "\n" +
               "echo \"disk = " + getDisk() + "\" >> " + fileArg + "\n" +
               pciAttr +
               "echo \"vif = " + getVif() + "\" >> " + fileArg + "\n";

        // The link is made only when no symlink exists yet, so running the script again does not
        // make ln fail.
        cmd += "\n# make util dom auto start with reboot\n" +
               "if [ ! -L " + quoteArg(targetDir + "auto/" + getVaId()) + " ] ;then\n" +
               "    ln -s " + fileArg + " " + quoteArg(targetDir + "auto/" + getVaId()) + "\n" +
               "fi\n" +
               "";

        cmd += "\n# Handle vif parameter file.\n" +
               getVifParamScript(vifParams, getVaId());

        // The script exits with 213 when xm new fails; otherwise the if ends with status 0.
        cmd += "\n# register the Virtual machine\n" +
               "xm new " + quoteArg(getVaId()) + "\n" +
               "if [ $? -ne 0 ]; then " + "exit 213; fi";

        return cmd;

    }

    /**
     * add the parameters to xm configuration file
     */
    private String generateHVMsetupScript(String targetDir) {

        String file = targetDir + getVaId();
        StringBuilder sb = new StringBuilder();
        sb.append("#!/bin/sh\n");
        sb.append("# Script generated by VaSetupScript\n");
        // The quoted 'EOF' delimiter stops the shell from expanding anything in the body, so
        // values go in raw with only line breaks removed; <<- also strips leading tabs from body
        // lines.
        sb.append("cat >" + quoteArg(file) + " <<- 'EOF'\n");
        sb.append("name = \"" + singleLine(getVaId()) + "\"\n");
        sb.append("uuid = \"" + singleLine(getUUId()) + "\"\n");
        if (getKernel() != null && getKernel().trim().length() > 0) {
            sb.append("kernel = \"" + singleLine(getKernel()) + "\"\n");
        } else {
            // Without a kernel setting the hvmloader path is used; extra is written whenever it is
            // set, independent of kernel.
            sb.append("kernel = \"/usr/lib/xen/boot/hvmloader\"\n");
        }
        if (getExtra() != null && getExtra().trim().length() > 0) {
            sb.append("extra = \"" + singleLine(getExtra()) + "\"\n");
        }
        sb.append("builder = \"hvm\"\n");
        sb.append("memory = \"" + singleLine(getMemory()) + "\"\n");
        sb.append("shadow_memory = \"10\"\n");
        sb.append("vcpus = \"" + singleLine(getVcpus()) + "\"\n");
        if (getCpus() != null && getCpus().trim().length() > 0) {
            sb.append("cpus = \"" + singleLine(getCpus()) + "\"\n");
        }
        if (getLimit() != null && getLimit().trim().length() > 0) {
            sb.append("cpu_cap = \"" + singleLine(getLimit()) + "\"\n");
        }
        if (getWeight() != null && getWeight().trim().length() > 0) {
            sb.append("cpu_weight = \"" + singleLine(getWeight()) + "\"\n");
        }
        sb.append("pae = \"1\"\n");
        sb.append("acpi = \"1\"\n");
        sb.append("apic = \"1\"\n");
        sb.append("nic = \"" + getNic() + "\"\n");
        // The backslashes getVif and getDisk add for the echo form are not wanted in the literal
        // heredoc, so every backslash is removed. This getVif call also refills vifParams for the
        // parameter script below.
        String vifstr = getVif().replaceAll("\\\\", "");
        sb.append("vif = " + singleLine(vifstr) + "\n");
        if (getPci() != null && getPci().trim().length() > 0) {
            sb.append("pci = [" + singleLine(getPci()) +" ]\n");
        }
        String diskstr = getDisk().replaceAll("\\\\", "");
        sb.append("disk = " + singleLine(diskstr) + "\n");
        sb.append("on_poweroff = \"" + singleLine(getOnPoweroff()) + "\"\n");
        sb.append("on_reboot = \"" + singleLine(getOnReboot()) + "\"\n");
        sb.append("on_crash = \"" + singleLine(getOnCrash()) + "\"\n");
        sb.append("device_model = \"/usr/lib64/xen/bin/qemu-dm\"\n");
        sb.append("boot = \"cda\"\n");
        sb.append("sdl = \"0\"\n");
        sb.append("vnc = \"1\"\n");
        sb.append("vncunused = \"0\"\n");
        sb.append("vncdisplay = \"" + getVncDisplay() + "\"\n");
        sb.append("vncpasswd =''\n");
        sb.append("stdvga = \"0\"\n");
        sb.append("serial = \"pty\"\n");
        sb.append("usbdevice = \"mouse\"\n");

        // Any value other than 0 after trimming, such as 1 or yes, gives localtime = 1; null and "
        // 0 " give 0.
        String lt = getLocaltime();
        if (lt == null) {
            lt = "0";
        }
        lt = lt.trim();
        if (lt.equals("0")) {
            lt = "0";
        } else {
            lt = "1";
        }
        sb.append("localtime = " + lt + "\n"); // Default set to 0
        sb.append("EOF\n\n");
        sb.append("" +
               "\n# make util dom auto start with reboot\n" +
               "if [ ! -L " + quoteArg(targetDir + "auto/" + getVaId()) + " ] ;then\n" +
               "    ln -s " + quoteArg(file) + " " + quoteArg(targetDir + "auto/" + getVaId()) + "\n" +
               "fi\n" +
               "");

        sb.append("\n# Handle vif parameter file.\n" +
                  getVifParamScript(vifParams, getVaId()));

        sb.append("\n# register the Virtual machine\n" +
               "xm new " + quoteArg(getVaId()) + "\n" +
               "if [ $? -ne 0 ]; then " + "exit 213; fi");

        return sb.toString();
    }
}
