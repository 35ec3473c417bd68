/*
 * Runs privileged work on dom0 from domU by turning each request into an ssh or scp command line
 * and passing it to a local CommandExecutor. The dom0 host comes from the IP address provider at
 * construction and can be replaced with setDom0IpAddress. Most operations put the configured dom0
 * script folder in front of a script name and its arguments, then go through runSshCommand. Each
 * ssh or scp call stores a new CommandExecutor in a shared field, which kill uses to stop the
 * latest command.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProviderFactory;
import com.jaltatia.vsp.webconsole.util.device.DiskDeviceData;

import java.util.List;

public class Dom0CommandExecutorImpl implements Dom0CommandExecutor{

	private static Logger logger = LoggerHelper.getLogger(Dom0CommandExecutorImpl.class);
	private String dom0IpAddress;
	/**
	 * Holds the executor of the latest ssh or scp call. Each call overwrites it, so kill reaches
	 * only the last one started.
	 */
	private CommandExecutor domUCommandExecutor;

	public Dom0CommandExecutorImpl() {
		// The default host is the symbolic name from the provider, not a numeric address; callers
		// may override it.
		dom0IpAddress = IPAddressProviderFactory.getIpAddressProviderInstance().getDom0SymbolicName();
	}

	/** {@inheritDoc} */
	@Override
	public CommandExecutorOutput runSshCommand(String cmd) {
		
		domUCommandExecutor = new CommandExecutor();
		
        // A null or empty host is only logged; the command below is still built and run.
        if (getDom0IpAddress() == null || getDom0IpAddress().equals("")){
        	logger.error("Dom0 IP Address not been set");
        }
        
		// The command is appended after the host unquoted, so the remote shell parses it; e.g.
		// "service ntpd status" becomes "ssh root@<host> service ntpd status".
		return domUCommandExecutor.execute("ssh root@"+ getDom0IpAddress() + " " + cmd);
	}
	
	@Override
	public void kill() {
		// This is null until an ssh or scp call has run, and then kill does nothing.
		if (domUCommandExecutor != null) {
			domUCommandExecutor.kill();
		}
	}

	/** {@inheritDoc} */
	@Override
	public CommandExecutorOutput runScpToDom0(String src, String dest) {
        return runScpToDom0(src, dest, false);
	}

	/** {@inheritDoc} */
	@Override
    public CommandExecutorOutput runScpToDom0(String src, String dest,
            boolean preserve) {
        domUCommandExecutor = new CommandExecutor();

        String preserveOption = "";

        if (getDom0IpAddress() == null || getDom0IpAddress().equals("")) {
            logger.error("Dom0 IP Address not been set");
        }

        // With preserve true, e.g. src and dest "/tmp/a.sh" give "scp  -p /tmp/a.sh
        // root@<host>:/tmp/a.sh"; without it the option string stays empty.
        if (preserve) {
            preserveOption = " -p ";
        }

        return domUCommandExecutor.execute("scp " + preserveOption + src
                + " root@" + getDom0IpAddress() + ":" + dest);
    }

	/** {@inheritDoc} */
	@Override
	public CommandExecutorOutput lvCreate(String vmName, String vaGigaSize) {
		return runSshCommand(getDom0ScriptPath() + "lv_create "+ vmName + " " + vaGigaSize);
	}

	/** {@inheritDoc} */
	@Override
	public CommandExecutorOutput lvDelete(String vmName) {
		return runSshCommand(getDom0ScriptPath() + "lv_delete "+ vmName);
	}

	/** {@inheritDoc} */
	@Override
	public CommandExecutorOutput vmCheck(String vmName) {
		return runSshCommand(getDom0ScriptPath() + "vm_check "+ vmName);
	}

	/** {@inheritDoc} */
	@Override
	public CommandExecutorOutput lvCheck(String vmName) {
		return runSshCommand(getDom0ScriptPath() + "lv_check "+ vmName);
	}

	/** {@inheritDoc} */
	@Override
	public CommandExecutorOutput lvMount(String vmName, String mountPoint) {
		return runSshCommand(getDom0ScriptPath() + "lv_mount "+ vmName + " " + mountPoint);
	}

	/** {@inheritDoc} */
	@Override
	public CommandExecutorOutput lvUmount(String mountpoint) {
		return runSshCommand(getDom0ScriptPath() + "lv_umount "+ mountpoint );
	}

	/** {@inheritDoc} */
	@Override
	public CommandExecutorOutput vaRemoveVa(String vaName) {
		return runSshCommand(getDom0ScriptPath() + "va_remove --va " + vaName);
	}

	/** {@inheritDoc} */
	@Override
	public CommandExecutorOutput vaRemoveVa(String vaName, List<String> preserveLV) {
		// Joins the labels with commas and no spaces; e.g. ["data1","data2"] gives "--preserve
		// data1,data2". A null or empty list falls back to plain removal.
		if (preserveLV!=null && preserveLV.size()>0){
			String lvStr = null;
			for (String lv : preserveLV){
				if (lvStr==null){
					lvStr = lv;
				}else{
					lvStr += "," + lv;
				}
			}
			return runSshCommand(getDom0ScriptPath() + "va_remove --va " + vaName + " --preserve " + lvStr);
		} else{
			return runSshCommand(getDom0ScriptPath() + "va_remove --va " + vaName);						
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getDom0IpAddress() {
		return dom0IpAddress;
	}

	/** {@inheritDoc} */
	@Override
	public void setDom0IpAddress(String dom0IpAddress) {
		this.dom0IpAddress = dom0IpAddress;
	}

	private String getDom0ScriptPath(){
		// Concatenated directly with script names, so the configured path must end with its
		// separator for the commands to resolve.
		return TemplateConfig.dom0ScriptPath;
	}

	@SuppressWarnings("unused")
	private String getDom0HaScriptPath(){
		return TemplateConfig.dom0HaScriptPath;
	}

	@Override
	public CommandExecutorOutput udomAttachCd() {
		return runSshCommand(getDom0ScriptPath() + "udomAttachCd");
	}

	@Override
	public CommandExecutorOutput udomDetachCd() {
		return runSshCommand(getDom0ScriptPath() + "udomDetachCd");
	}

	@Override
	public CommandExecutorOutput udomAttachUsb(String driver) {
		return runSshCommand(getDom0ScriptPath() + "udomAttachUsb " + driver);
	}

	@Override
	public CommandExecutorOutput udomDetachUsb() {
		return runSshCommand(getDom0ScriptPath() + "udomDetachUsb");
	}
	
	@Override
	public CommandExecutorOutput locateUsb() {
		return runSshCommand(getDom0ScriptPath() + "usbStorageLocator");
	}

	@Override
	public CommandExecutorOutput restartCdomMonitor(){
		return runSshCommand("service cdom-monitor restart");
	}

	@Override
	public CommandExecutorOutput restartCdomMonitorWithDelay(int delay){
		// The delay is passed as an extra argument to the service restart command.
		return runSshCommand("service cdom-monitor restart " + delay);
	}
	
	public CommandExecutorOutput attachDevice(String domainName,DiskDeviceData data) {
		// For example, driver "phy", source "sdb" and target "xvdc" give "xm block-attach <domain>
		// phy:/sdb /dev/xvdc w", attaching the device writable.
		String cmd = "xm block-attach " + domainName + " "+ data.getDriverName() +":/"
	    				+  data.getSourceDev() +" /dev/" + data.getTargetDev() + " w";
		
		return runSshCommand(cmd);
	}
}
