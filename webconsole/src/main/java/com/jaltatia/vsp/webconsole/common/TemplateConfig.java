/*
 * Holds the webconsole's shared paths, file names, attribute keys, bridge and interface names and
 * resource-type codes as static fields. Its static helpers read the VSP configuration file, find
 * this machine's addresses and build HTTPS and SNMP URLs. Methods that need configuration go
 * through getConfigurationBean and then call loadFromFile, so each call rereads the file; while
 * configurationBean is unset, each call works on a fresh bean. The address helpers build on each
 * other: the Dom0 private address is derived from the eth2 address, and the base private address
 * from the Dom0 one. The URL builders share one HTTPS port and differ only in the host form and
 * the path.
 */
package com.jaltatia.vsp.webconsole.common;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.VspSupportedMediaTypes;
import com.jaltatia.vsp.webconsole.bean.VspConfigurationBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProviderTemplate;
import com.jaltatia.vsp.webconsole.util.IPV4Utils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * This class is representation of Template configuration.
 * 
 */
public class TemplateConfig
{
   private static Logger logger = LoggerHelper.getLogger(TemplateConfig.class);
   
   /**
    * Keys of the map built by getProxyAttributes; callers read the proxy settings back under these
    * three names.
    */
   public static String proxyAddress_att = "proxyAddress";
   public static String proxyPort_att = "proxyPort";
   public static String proxyDisabled_att = "proxyDisabled";
   public static String KEYBOARD_LAYOUT_ATT = "KeyboardLayout";
   public static String lvBasePath = "/dev/VolGroup00/";
   public static String lvBaseVolumeName = "VolGroup00";   
   public static String VSP_STATISTICS_PATH = "/webconsole/images/statistics/";
   public static String dom0HaScriptPath = "/opt/jaltatia/ha/scripts/";
   public static String domUImagePath = "/vsp-template/";
   public static String xenCfgBackupSuffix = "_vsp_cfg_bak";
   public static String TEMPLATE_ENV_FILE = "/tmp/ovf-env.txt";
   public static String TEMPLATE_ENV_BASENAME = "ovf-env.txt";
   public static String VIRTUALCD_BLOCKDEV = "/dev/xvdc";
   public static String BACKUP_TEMPLATE_ENV_FILE = "/tmp/backup-ovf-env.txt";
   public static String DOWNLOAD_EPW = "/tmp/vsp/EPW/";
   public static String UPLOAD_DEST = "/tmp/vsp/upload";
   public static String UPLOAD_ZIP_DEST = "zipUpload";
   public static String PLUGIN_DOWNLOAD_DEST ="/tmp/vsp/plugins";
   public static String PREINSTALL_WEBAPP_DOWNLOAD_DEST ="/tmp/vsp/preinstall";
   public static String PREINSTALL_PLUGIN_TYPE = "pre-install";
   public static String BACKUP_PLUGIN_TYPE = "backup";
   public static String RESTORE_PLUGIN_TYPE = "restore"; 
   public static String VSP_SERVER = "vspserver";
   /**
    * These media-type strings come from name() of the VspSupportedMediaTypes constants, so they
    * match the enum exactly, and renaming an enum constant changes them.
    */
   public static String HTTP = VspSupportedMediaTypes.http.name();
   public static String CD_DVD = VspSupportedMediaTypes.cddvd.name();
   public static String USB_DISK = VspSupportedMediaTypes.usb.name();
   /**
    * Two device names for a USB disk: the first partition and the whole disk.
    */
   public static String USB_DEV_1 = "sdb1";
   public static String USB_DEV_2 = "sdb";
   public static String LOCAL_FILESYSTEM = VspSupportedMediaTypes.localfilesystem.name();
   public static String POETIC = VspSupportedMediaTypes.poetic.name();
   public static String VSP_SERVER_REPOSITORY_LOCN = "/vsp-template";
   /**
    * Several fields below are built from this one when the class is initialised, so reassigning it
    * at run time does not change DATA_REPOSITORY, VSP_CONFIG_FILE or the other paths already
    * computed from it.
    */
   public static String VSP_COMMON_DATA_REPOSITORY_LOCN = "/vspdata";
   /**
    * Resolves to /vspdata/template, the same value as INSTALLED_OVF_SPEC_FILE_LOCN.
    */
   public static String DATA_REPOSITORY = VSP_COMMON_DATA_REPOSITORY_LOCN + "/template";
   public static String CERTS_DIR = "/certificates/";
   
   public static String RECREATE_CERTS = "recreate_certs";

   public static String INSTALLED_OVF_SPEC_FILE_LOCN = VSP_COMMON_DATA_REPOSITORY_LOCN + "/template";
   /**
    * Resolves to /vspdata/template/plugins.
    */
   public static String INSTALLED_PLUGINS_LOCN = VSP_COMMON_DATA_REPOSITORY_LOCN + "/template/plugins";
   public static String DEFAULT_VM_ON_REBOOT = "restart";
   public static String DEFAULT_VM_ON_POWEROFF = "destroy";
   public static String DEFAULT_VM_ON_CRASH = "restart";
   public static String DEFAULT_VM_COREDUMP_ON_CRASH = "preserve";
   public static String DEFAULT_VM_BOOTLOADER = "/usr/bin/pygrub";
   public static String DEFAULT_VM_EXTRA = "4 console=xvc0 ID=1";
   public static String TEMPLATE_LOCATION_URL_LINK = "";
   public static String MOCK_TEMPLATE_LOCATION_URL_LINK = "http://files.example/vsp/other/";
   public static String TEMPLATE_LOCATION_URL = "";
   public static String MOCK_TEMPLATE_LOCATION_URL = "http://files.example/vsp/templates/";
   public static String TEMPLATE_SERVER_LOCATION = "/vsp-template/";
   public static String TEMPLATE_CDROM_LOCATION = "/cdrom/";
   public static String TEMPLATE_USB_LOCATION = "/usb/";
   public static String TEMPLATE_EXT = ".ovf";
   public static String MANIFEST_EXT = ".mf";
   public static String TEMPLATE_ENV_KEY_SEPARATOR = ".";
   public static String TEMPLATE_ENV_ISO_DIR = "/template-env";
   public static String DOMU_SSH_PUBLIC_KEY = "/home/vspvm/.ssh/id_dsa.pub";
   /**
    * Resolves to /vspdata/conf/vsp_config.xml; the backup file below resolves to
    * /vspdata/conf/vsp_backup_config.xml.
    */
   public static String VSP_CONFIG_FILE = VSP_COMMON_DATA_REPOSITORY_LOCN + "/conf/vsp_config.xml";
   public static String VSP_BACKUP_CONFIG_FILE = VSP_COMMON_DATA_REPOSITORY_LOCN + "/conf/vsp_backup_config.xml";
   public static String DEDICATED_NIC = "dedicatedNIC";
   public static String DEDICATED_NIC_ID = "nicId";
   public static String DEDICATED_NIC_DEFAULT_LOCATION = "nicDefaultLocation";
   public static String DEDICATED_NIC_LABEL = "nic";
   public static String DEDICATED_NIC_COUNT = "nicCount";
   public static String DEDICATED_NIC_AVIF = "dedicated.avifindex";
   public static String DEDICATED_NIC_HWADDR = "dedicated.hwaddr";   
   public static String TEMPLATE_LOCK_FILE_DIR = "/opt/jaltatia/vsp/template";
   /**
    * Resolves to "/opt/jaltatia/vsp/template/TemplateInstall.lck".
    */
   public static String TEMPLATE_LOCK_FILE = TEMPLATE_LOCK_FILE_DIR + "/TemplateInstall.lck";
   public static String TARGET_EPW_ARCHIVE_NAME = "epw.zip";
   public static String EPW_PROPERTIES_FILE_SUFFIX = ".epw.properties";
   public static String EPW_CSV_FILE_SUFFIX = ".epw.csv";
   public static String EPW_NUMBER_STATIC_ROUTES = "number_static_routes";
   public static String EPW_STATIC_ROUTE_PREFIX = "static_route_";
   public static String EPW_STATIC_NETMASK_PREFIX = "static_netmask_";
   public static String EPW_STATIC_VIA_PREFIX = "static_via_";
   public static String EPW_STATIC_ETHERNET_PREFIX = "static_eth_";
   public static String ENTERPRISE_LDAP_CONFIG_FILE = "/vspdata/certs/enterpriseLdap.cnf";
   public static String EPW_PROXY_ADDRESS_PORT_SUFFIX = "httpsproxy";
   public static String EPW_NETWORK_BRIDGE = "network.bridge.";
   public static String EPW_NETWOR_INTERFACE = "network.interface.";
   public static int NUMBER_OF_DEVICES = 2;
   public static String EPW_BRIDGE_IPV6_ADDRESS = "ipv6";
   public static String EPW_BRIDGE_IPV6_PREFIX_LEN = "ipv6.prefixlen";
   public static String EPW_BRIDGE_IPV6_GATEWAY = "ipv6.gateway";
   public static String VSP_WEBCONSOLE_AUDIT_LOG = "com.jaltatia.vsp.webconsole O_AVPC_AUDIT ";
   
   public static final String OVF_VM_TYPE = "vmtype";
   public static final String OVF_VM_BOOTLOADER = "bootloader";
   public static final String OVF_VM_NUMBER_NICS =  "nic";
   public static String XEN_KERNEL_BOOT_LOCN = "/usr/lib/xen/boot/";
   /**
    * Resolves to /usr/lib/xen/boot/pv-grub-x86_32.gz, computed once from XEN_KERNEL_BOOT_LOCN at
    * class initialisation.
    */
   public static String DEFAULT_XEN_PVGRUB_KERNEL = XEN_KERNEL_BOOT_LOCN + "pv-grub-x86_32.gz";
   public static String DEFAULT_XEN_EXTRA = "(hd0,0)/grub/menu.lst";
   public static final String OVF_RASD_ETHERNET = "10";
   public static final String OVF_CPU_RESOURCE_TYPE_VALUE = "3";

   // VM localtime
   public static final String OVF_LOCALTIME = "localtime";
   public static final String OVF_LOCALTIME_DEFAULT = "0";

   public static final String DEFAULT_BRIDGE = "avpublic";
   public static final String PRIVATE_BRIDGE = "avprivate";
   public final static String XENBR0 = "xenbr0";
   public static final String VIRBR0 = "virbr0";
   public final static String DUMMY_INTERFACE = "dummy";
   /**
    * Interface whose IPv4 address is the CDOM private address; getCDomPrivateAddress and
    * getPrivateNetmask both read it, and the Dom0 and base private addresses are derived from it.
    */
   public static String PRIVATE_NETWORK_CDOM_INTERFACE = "eth2";
   public static String DEFAULT_BRIDGE_INTERFACE_IN_DOM0 = "eth0";
   public static String DOMAIN_0_REAL_MAX_MEM = "DOMAIN_0_REAL_MAX_MEM" ;
   public static String SERVICE_PORT_NETWORK = "203.0.113.4";
   public static String SERVICE_PORT_NETMASK = "255.255.255.252";
   
   // HTTPS mutual authentication port
   private static int HTTPS_MUTUAL_AUTHENTICATION_PORT = 9443;
   
   public static final String COMMIT_DECISION = "COMMIT_INSTALL";
   public static final String ROLLBACK_DECISION = "ROLLBACK_INSTALL";
   public static final String VSP_LOG_GROUP = "vsplog";

   /**
    * Shared configuration bean. While it is null, getConfigurationBean hands out a new, unshared
    * bean on each call; once it is set, every configuration accessor here reloads and returns this
    * same instance.
    */
   public static VspConfigurationBean configurationBean= null;
   public static String dom0ScriptPath = "/opt/jaltatia/vsp/template/scripts/";
   public static String domUScriptPath = "/opt/jaltatia/vsp/template/scripts/";
   public static String backupPath = "/opt/jaltatia/vsp/backup/images/";
   public static String scriptPath = "/opt/jaltatia/vsp/template/scripts/";
   public static String VSP_VIF = "/opt/jaltatia/vsp/vif";
   public static String TEMPLATE_ENV_DOM0 = "/opt/jaltatia/vsp/template/ovf-env.txt";
   /**
    * File.separator makes this /opt/jaltatia/vsp/conf on Unix-like systems, while the other paths
    * here hard-code the slash.
    */
   public static String CONFIG_DIR = "/opt/jaltatia/vsp" + File.separator + "conf";
   public static String ALC_DATA_REPOSITORY = VSP_COMMON_DATA_REPOSITORY_LOCN + "/alc/";
   public static final String HW_VCPU_RESOURCE_TYPE = "3";
   public static final String HW_DISK_RESOURCE_TYPE = "17";
   public static final String HW_MEMORY_RESOURCE_TYPE = "4";
   public static final String HW_VNIC_RESOURCE_TYPE = "10";

   private static VspConfigurationBean getConfigurationBean()
   {
     // Nothing is cached: a new bean is created on every call while the field is null, so nothing
     // loaded into it outlives the calling method.
     if(configurationBean == null)
       return (new VspConfigurationBean());
     return (configurationBean);
   }
   /**
    * Reloads the configuration and returns a new map keyed by proxyAddress_att, proxyPort_att and
    * proxyDisabled_att.
    */
   public static HashMap<String, Object> getProxyAttributes()
   {
 
       HashMap<String, Object> proxyAttributes = new HashMap<String, Object>();
       VspConfigurationBean vspConfiguration = getConfigurationBean();
       vspConfiguration.loadFromFile();
       proxyAttributes.put(proxyAddress_att, vspConfiguration.getHttpProxy());
       Integer proxyPort = vspConfiguration.getHttpProxyPort();
       // When no port is configured, the port key is left out rather than mapped to null, so
       // callers must check containsKey or handle a null from get.
       if (proxyPort != null)
       {
          proxyAttributes.put(proxyPort_att, proxyPort);
       }
       proxyAttributes.put(proxyDisabled_att, vspConfiguration.isProxyDisabled());
       return proxyAttributes;
   }
   
   /**
    * Returns the Proxy long address from the VSP configuration
    * @return <code>String</code>
    */
   public static String getProxyLongAddress()
   {
     VspConfigurationBean vspConfiguration = getConfigurationBean();
     vspConfiguration.loadFromFile();
     return vspConfiguration.getHttpLongProxy();
   }
   
   
   /**
    * Returns the IP address of the 'syslog' manager, which is the domU address.
    */
   public static String getSysLogIPAddress()
   {
       return getDomUAddress();
   }
   
   /**
    * Returns the IPv6 address of the 'syslog' manager, which is the IPv6 domU address.
    */
   public static String getIpv6SysLogIPAddress()
   {
       return getIpv6DomUAddress();
   }

   /**
    * Returns the local host address. If that is the loopback address, the
    * IPv4 address on eth0 is returned instead.
    */
   public static String getDomUAddress()
   {
	   String domUAddress = null;
       try 
	   {
		   // getLocalHost resolves the machine's host name; if that fails, the
		   // UnknownHostException handler below leaves the result null.
		   InetAddress addr = InetAddress.getLocalHost();
		   domUAddress = addr.getHostAddress();
		   if(domUAddress.equals("127.0.0.1"))
		   {
			   try
			   {
					NetworkInterface iface=null;
					Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
					while(ifaces.hasMoreElements())
					{
				         iface = ifaces.nextElement();
					 
						InetAddress ia= null;
						// Only an interface whose display name is eth0, ignoring case, is
						// searched; all others are skipped.
						if("eth0".equalsIgnoreCase(iface.getDisplayName()))
						{
							for(Enumeration<InetAddress> ips = iface.getInetAddresses();ips.hasMoreElements();)
							{
								ia = ips.nextElement();// Getting IP Address.
							
							// An address containing a colon is IPv6, so the first address without
							// one is taken as the IPv4 address and ends the scan of eth0. If eth0
							// has no such address, the loopback string is returned unchanged.
							if (ia.getHostAddress().indexOf(":") == -1){//This is ipv4
									domUAddress = ia.getHostAddress();
									break;
							}//IPv4 if
						}
					}
				}
		     } 
			   catch (SocketException e)
			   {
				   // A socket failure during the scan is only logged, and the method still returns
				   // 127.0.0.1.
				   logger.error("Exception while getting DomU address=" + e);
				   logger.error("DomU AddressException=" + e);
				}
		   }
	  } 
      catch(UnknownHostException e)
      {
        // When the host name cannot be resolved, the method returns null.
        logger.error("Unable to get domU address -" + e.getMessage()); 
		  }
      
	   return domUAddress;
   }
   
   /**
    * Returns the IPv6 address of the CDOM.
    */
   public static String getIpv6DomUAddress()
   {
	   // A new provider is created on each call, so nothing is cached between calls.
	   IPAddressProviderTemplate ipAddress = new IPAddressProviderTemplate();
	   return ipAddress.getCdomIpv6IpAddress();
   }
   
   
   /**
    * Returns IP address of the eth2. This is private network 
    */
   public static String getCDomPrivateAddress()
   {
       try
       {
          // Returns null instead of throwing when the interface cannot be queried;
          // getDom0PrivateAddress relies on this.
          return IPV4Utils.getIPAddress(PRIVATE_NETWORK_CDOM_INTERFACE);
       }
       catch(SocketException e)
       {
           logger.error(e.getMessage(),e);
           return null;
       } 
   }
   
   public static String getDom0PrivateAddress()
   {
      String ipAddress = getCDomPrivateAddress();
      
      // A null from the eth2 lookup is passed straight back, so no null reaches
      // IPV4Utils.getPreviousIP.
      if(ipAddress == null)
      {
          return null;
      }
    
      // The Dom0 private address is one getPreviousIP step away from the CDOM eth2 address.
      return IPV4Utils.getPreviousIP(ipAddress);
   }
   
   public static String getDom0Address()
   {
	 return IPV4Utils.getDom0Address(DEFAULT_BRIDGE);
   }
   
   public static String getBasePrivateAddress()
   {
       String ipAddress = getDom0PrivateAddress();
        
       if(ipAddress == null)
       {
           return null;
       }
       // This is a second getPreviousIP step, so the base address is two steps from the eth2
       // address; a null from either earlier step is returned as null.
       return IPV4Utils.getPreviousIP(ipAddress);
   }
   
   /**
    * Get private network netmask 
    */
   public static  String getPrivateNetmask()
   {
        return IPV4Utils.getCDomNetmask(PRIVATE_NETWORK_CDOM_INTERFACE);
   }
   
   /**
    * the getTemplateRepositoryLocation method will return the path to the template reposit on the DomU
    * @param templatePath
    */
   public static String getTemplateRepositoryLocation(String templatePath)
   {
     // Example: web.ovf gives /vsp-template/web.
     return domUImagePath + getTemplateNameFromOvfFile(templatePath);
   }
   
   public static String getTemplateNameFromOvfFile(String ovfFileName)
   {
    String templateName = null;
    
    // lastIndexOf finds the last .ovf anywhere in the name, not only at the end: web.ovf gives
    // web, and a.ovf.bak gives a. A null name throws NullPointerException.
    int suffix = ovfFileName.lastIndexOf(TEMPLATE_EXT);
    
    if (suffix != -1)
    {
      templateName = ovfFileName.substring(0, suffix);
    } else {
      // A name without .ovf is returned unchanged.
      templateName = ovfFileName; //file has no ext
    }
    
    return templateName;
   }
   
   public static String createIpv4SanityURL(String ipAddress)
   {
       return "https://" + ipAddress + ":" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/heartbeat";  
   }
   
   public static String createIpv6SanityURL(String ipAddress)
   {
       // The IPv6 builders wrap the address in square brackets because an IPv6 literal contains
       // colons that would otherwise be read as the port separator.
       return "https://[" + ipAddress + "]:" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/heartbeat";  
   }
   
   public static String createSecureSanityURL(String hostCn)
   {
     // Same format as the IPv4 variant; the argument is a host name rather than an address
     // literal, so it is not bracketed.
     return "https://" + hostCn + ":" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/heartbeat";  
   }
   
   public static String createIpv4UpdateURL(String ipAddress)
   {
       return "https://" + ipAddress + ":" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/update";  
   }
   
   public static String createIpv6UpdateURL(String ipAddress)
   {
       return "https://[" + ipAddress + "]:" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/update";
   }
   
   public static String createSecureUpdateURL(String hostCn)
   {
     return "https://" + hostCn + ":" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/update";  
   }
   
   public static String createIpv4SOHURL(String ipAddress)
   {
       return "https://" + ipAddress + ":" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/StateOfHealth";  
   }
   
   public static String createIpv6SOHURL(String ipAddress)
   {
       return "https://[" + ipAddress + "]:" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/StateOfHealth";  
   }
   
   public static String createSecureSOHURL(String hostCn)
   {
	   return "https://" + hostCn + ":" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/StateOfHealth";  
   }
   
   public static String createIpv4FrontPanelDisplayURL(String ipAddress)
   {
       return "https://" + ipAddress + ":" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/FrontPanelDisplay";  
   }
   
   public static String createIpv6FrontPanelDisplayURL(String ipAddress)
   {
       return "https://[" + ipAddress + "]:" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/FrontPanelDisplay";  
   }
   
   public static String createSecureFrontPanelDisplayURL(String hostCn)
   {
	   return "https://" + hostCn + ":" + HTTPS_MUTUAL_AUTHENTICATION_PORT + "/webconsole/vm/FrontPanelDisplay";  
   }
   
   /*
    * This method will create the Fault Notification URL for the given host
    */
   public  static String createSnmpURL(String ipAddress)
   {
       // Port 162 is the standard SNMP trap port and is fixed here rather than read from
       // configuration.
       return "snmp://" + ipAddress + ":162";  
   }
   
   /*
    * This method will create the IPv6 Fault Notification URL for the given host
    */
   public  static String createIpv6SnmpURL(String ipAddress)
   {
       // Brackets keep the colons of the IPv6 literal apart from the port separator before 162.
       return "snmp://[" + ipAddress + "]:162";  
   }
   
   /**
    * The function returns 0(zero) when the parameter is missing
    * or its value is not a number
    */
   public static long getDomain0RealMaxMem()
   {
	   VspConfigurationBean vspConfiguration = getConfigurationBean();
      vspConfiguration.loadFromFile();
      // getProperties gives the raw property set, so this key is read by name rather than through
      // a bean getter.
      String domain0RealMaxMemStr = vspConfiguration.getProperties().getProperty(DOMAIN_0_REAL_MAX_MEM);
      
      if(domain0RealMaxMemStr != null)
      {
         try
         {
            // Long.parseLong accepts only an optional sign and digits: 2048 gives 2048, while
            // 2048M or a value with surrounding spaces goes to the catch and yields 0.
            return Long.parseLong(domain0RealMaxMemStr);
         }
         catch(Exception ex)
         {
            logger.warn(DOMAIN_0_REAL_MAX_MEM + " is not a number (" + domain0RealMaxMemStr + ")");
            return 0;
         }
      }
      else
      {
         logger.info("getDomain0RealMaxMem: No property " + DOMAIN_0_REAL_MAX_MEM);
         return 0;
      }
   }
   
   public static VspConfigurationBean loadVspConfig() throws Exception
   {
     VspConfigurationBean vsp_conf_bean = getConfigurationBean();
     // Unlike the other accessors, this one declares throws Exception and hands the loaded bean
     // itself to the caller; while configurationBean is null, that bean is a fresh one that later
     // calls do not share.
     vsp_conf_bean.loadFromFile();
     return vsp_conf_bean;
   }
}
