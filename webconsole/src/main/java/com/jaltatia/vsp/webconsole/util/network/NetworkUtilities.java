/*
 * Declares the network operations the web console expects from a hypervisor-specific
 * implementation: managing bridges, bonds and NIC enslavement, setting NIC, gateway, DNS, search
 * and hostname values per domain name, editing the hosts, syslog and SSH key files, and restarting
 * networking or Tomcat. It holds no state; its members are two string constants and abstract
 * method signatures.
 */
package com.jaltatia.vsp.webconsole.util.network;

import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.bean.network.BridgeBean;
import com.jaltatia.vsp.webconsole.template.NicBean;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface NetworkUtilities
{
  public static final String DOM0 = "Domain-0";
  public static final String CDOM = "udom";
  public boolean addBridge(String bridge, String nic);

	/**
	 * Only getBridges declares a checked exception, so callers must handle TaskException; the
	 * RuntimeException clauses on other methods are unchecked and force no handling.
	 */
	public List<String> getBridges() throws TaskException;
  public boolean removeBridge(String bridge);
  public boolean removeAllTemplateBridges();

  public List<BridgeBean> getBridgeDetails() throws RuntimeException;
  public void setBridge(BridgeBean bridge) throws RuntimeException;
  public String[] getBrifs(String bridge);
  public void setNic(NicBean nic, String domName) throws RuntimeException;

  public int getMaxVifs();
  
  public List<String> getNetworkDevices();
  
  public void setGateway(String ip, String domName) throws RuntimeException;
  public void setIpv6Gateway(String ip, String domName) throws RuntimeException;
  public void setDNS(String[] ip) throws RuntimeException;
  public void setSearchString(String searchString) throws RuntimeException;
  public void setHostname(String hostname, String domName, String newIPAddress, String oldIPAddress) throws RuntimeException;
  public void restartNetwork(String hostname);
  public void restartNetwork(String hostname, boolean calledRemotely);
  public void editEtcHostsFile(String ipAddress, String hostname, String domainName);
  /**
   * Returns a CommandToRunLater, the type RestartSet queues through addDefferedCommand and runs in
   * runDeferredCommands, so a hosts-file change can be deferred to the end of a processing
   * sequence.
   */
  public CommandToRunLater createEtcHostsFileChangeCommand(String ipAddress, String hostname, String domainName);
  public void editSyslogConfigFile(String remoteSyslogServerIpAddress);
  public String getDom0Hostname();
  public String getCdomHostname();
  public void editSshKeysInCdom(String urlString);
  public void restartTomcat();
  public void removeDNSInfo(String domName);
  public String[] getDom0PhysicalInterfaceNames();  
  public String getDom0PhysicalInterfaceIpv4Address(String interfaceName);
  public void addBond(BondBean bond);
  public void removeBond(BondBean bond);
  public void updateBond(BondBean bond);
  public boolean enslaveNic(String master, String slave);
  public boolean unenslaveNic(String master, String slave);
  public Map<String, String> getBridgeToPhysicalInterfaceMap();
  public Properties getNicProperties(String nicName);
  public boolean applyNicProperties(String nicName, String value);
}
