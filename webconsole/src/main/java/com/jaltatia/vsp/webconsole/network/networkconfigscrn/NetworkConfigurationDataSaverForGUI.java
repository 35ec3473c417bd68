package com.jaltatia.vsp.webconsole.network.networkconfigscrn;

import com.jaltatia.vsp.webconsole.bean.network.BondBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.DomainView;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.GeneralNetworkSetting;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.NetworkDataBean;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.PhysicalNetworkInterface;
import com.jaltatia.vsp.webconsole.network.networkconfigscrn.bean.VirtualBridge;
import com.jaltatia.vsp.webconsole.util.network.RestartSet;

import java.util.List;

/**
 * This APIs provided over here is for saving changes made from the GUI to corresponding places
 */
public interface NetworkConfigurationDataSaverForGUI {
  /**
   * Detects whether IPv6 is enabled.
   */
  boolean isIPv6Enabled();

  /**
   * Call this method to save information about IPv6 enabled
   */
  void setIPv6Enabled(boolean isenabled);
  
  /**
   * Takes old and new values, including the hostname, as separate arguments. The same restartSet
   * is passed to each save method, so one instance can span several save calls before any restart
   * method runs.
   */
  void saveGeneralNetworkSettings(GeneralNetworkSetting oldGenNwkSetting, GeneralNetworkSetting newGenNwkSetting, String oldHostname, String newHostname, RestartSet restartSet);
  
  /**
   * Handle changes to physical network interfaces.
   * @param oldPhysNwkInf
   * @param newPhysNwkInf
   */
  void savePhysicalNetworkInterfaceOnDom0(List<PhysicalNetworkInterface> oldPhysNwkInf, List<PhysicalNetworkInterface> newPhysNwkInf, RestartSet restartSet);
  
  /**
   * Handle changes to physical network interfaces and bridges.
   * @param oldPhysNwkInf
   * @param newPhysNwkInf
   */
  void saveBridgeInfoOnDom0(List<PhysicalNetworkInterface> oldPhysNwkInf, List<PhysicalNetworkInterface> newPhysNwkInf, RestartSet restartSet);
  
  /**
   * Takes lists of old and new bridges, like the other list-based save methods.
   */
  void saveBridgeInfo(List<VirtualBridge> oldVB, List<VirtualBridge> newVB, RestartSet restartSet);
 
  /**
   * Takes the old and new cdom views as a pair.
   */
  void saveVirtualNetworkInterfaceOnCdom(DomainView oldDomainView, DomainView newDomainView, RestartSet restartSet);
  
  /**
   * Same old/new shape as the cdom variant, but for Domain-0.
   */
  void saveNetworkInterfaceOndom0(DomainView oldDomainView, DomainView newDomainView, RestartSet restartSet);
  
  /**
   * This API is used to save ovf environment properties.
   * @param oldNetworkDataBean
   * @param newNetworkDataBean
   */
  public void saveOvfEnvProps(NetworkDataBean oldNetworkDataBean, NetworkDataBean newNetworkDataBean);
 
  /**
   * Takes only the new bean, unlike saveOvfEnvProps, which takes both old and new.
   */
  public void restoreOvfEnvProps(NetworkDataBean newBean);
  
  /**
   * This API checks if template is installed or not.
   * @return Boolean value.
   */
  public boolean isTemplateInstalled();
  
  /**
   * This API is used to restart cdom network.
   */
  public void restartCdomNetwork();
  
  /**
   * This API is used to restart domain0 network.
   */
  public void restartDom0Network();
  
  public void restartTomcat();

  /**
   * Takes old and new bond lists, so adds, updates and removals can all be worked out from the
   * two.
   */
  void saveBondInfoOnDom0(List<BondBean> oldBondList, List<BondBean> newBondList, RestartSet restartSet);
}
