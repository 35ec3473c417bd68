/*
 * Holds web console server settings as plain strings behind getters and setters, all serializable
 * except the dom0 symbolic name, which is a static field shared across every instance. The dom0
 * IPv4 and IPv6 addresses are not stored at all: each call asks the provider returned by
 * IPAddressProviderFactory, so they reflect whatever that provider reports at call time.
 */
package com.jaltatia.vsp.webconsole.system;

import com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProviderFactory;

import java.io.Serializable;

public class ServerConfig implements Serializable {
   private static final long serialVersionUID            = 1L;

   private String            serverUrl;
   /**
    * Static, so setDom0SymbolicName changes the value for every instance at once, and Java
    * serialization leaves it out of the saved state; it starts as "dom0.vsp".
    */
   private static String     dom0SymbolicName            = "dom0.vsp";
   private String            secondaryDom0ip;
   private String            domUName;
   /**
    * Numeric settings are kept as raw strings with no parsing or range check here, so any caller
    * converting them must handle null or non-numeric text itself.
    */
   private String            cacheExpirationInterval;
   private String            numberOfLogsDisplayedPerPage;
   private String            maxNumberOfLogsDisplayedPerSearch;
   private String            maxSizeOfLogsDisplayedPerSearch;

   public String getCacheExpirationInterval() {
      return cacheExpirationInterval;
   }

   public void setCacheExpirationInterval(String cacheExpirationInterval) {
      this.cacheExpirationInterval = cacheExpirationInterval;
   }

   public String getServerUrl() {
      return serverUrl;
   }

   public void setServerUrl(String serverUrl) {
      this.serverUrl = serverUrl;
   }

   public static String getDom0SymbolicName() {
      return dom0SymbolicName;
   }

   public static void setDom0SymbolicName(String dom0SymbolicName) {
      ServerConfig.dom0SymbolicName = dom0SymbolicName;
   }

   /**
    * Not cached: each call goes to the provider instance, so two calls can return different values
    * if the provider's answer changes; WebContextListener compares this against the template's
    * dom0.vsp property at startup.
    */
   public static String getDom0ip() {
      return IPAddressProviderFactory.getIpAddressProviderInstance().getDom0IpAddress();
   }

   public static String getDom0Ipv6ip() {
      return IPAddressProviderFactory.getIpAddressProviderInstance().getDom0Ipv6IpAddress();
   }

   public String getDomUName() {
      return domUName;
   }

   public void setDomUName(String domUName) {
      this.domUName = domUName;
   }

   /**
    * Unlike the dom0 addresses, the secondary address is only what was last set, or null if never
    * set.
    */
   public String getSecondaryDom0ip() {
      return secondaryDom0ip;
   }

   public void setSecondaryDom0ip(String secondaryDom0ip) {
      this.secondaryDom0ip = secondaryDom0ip;
   }

   public String getNumberOfLogsDisplayedPerPage() {
      return numberOfLogsDisplayedPerPage;
   }

   public void setNumberOfLogsDisplayedPerPage(String numberOfLogsDisplayedPerPage) {
      this.numberOfLogsDisplayedPerPage = numberOfLogsDisplayedPerPage;
   }

   public String getMaxNumberOfLogsDisplayedPerSearch() {
      return maxNumberOfLogsDisplayedPerSearch;
   }

   public void setMaxNumberOfLogsDisplayedPerSearch(String maxNumberOfLogsDisplayedPerSearch) {
      this.maxNumberOfLogsDisplayedPerSearch = maxNumberOfLogsDisplayedPerSearch;
   }

   public String getMaxSizeOfLogsDisplayedPerSearch() {
      return maxSizeOfLogsDisplayedPerSearch;
   }

   public void setMaxSizeOfLogsDisplayedPerSearch(String maxSizeOfLogsDisplayedPerSearch) {
      this.maxSizeOfLogsDisplayedPerSearch = maxSizeOfLogsDisplayedPerSearch;
   }
}
