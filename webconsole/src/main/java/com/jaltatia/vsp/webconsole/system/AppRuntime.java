/*
 * Holds the web console's process-wide runtime state in one eagerly created singleton, which init
 * fills in a fixed order. It loads configuration from the classpath file with VSP-prefixed
 * environment overrides, then sets up product and process info, logging, server parameters and the
 * dom0 connection URL with log-display settings. It then records the dom0 start time, runs a
 * libvirt availability check, reads version data from the installed template's version plugin and
 * loads optional manifest data. Later steps read what earlier ones stored: logging needs the
 * product and process info, and the version lookup needs the server config. A failed configuration
 * read aborts init with a RuntimeException, while uptime, libvirt, version and the listed manifest
 * failures are logged and leave fallbacks or nulls. onTemplateUpdate refreshes the version data
 * after a template change.
 */
package com.jaltatia.vsp.webconsole.system;

import com.jaltatia.common.logging.client.CommonLogManager;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.logging.MsgCodes;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.system.eventhandler.DefaultLibvirtExceptionHandler;
import com.jaltatia.vsp.webconsole.system.lifecycle.VALifeCycleManager;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateInvalidException;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.template.plugin.UnknownPluginException;
import com.jaltatia.vsp.webconsole.template.plugin.VspPluginFactory;
import com.jaltatia.vsp.webconsole.template.plugin.data.PluginDataContainer;
import com.jaltatia.vsp.webconsole.template.plugin.data.VersionPluginData;
import com.jaltatia.vsp.webconsole.template.plugin.executor.VspPluginExecutor;
import com.jaltatia.vsp.webconsole.template.plugin.parser.VspPluginParser;
import com.jaltatia.vsp.webconsole.util.ChecksumAlgorithmException;
import com.jaltatia.vsp.webconsole.util.CommandConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.ManifestData;
import com.jaltatia.vsp.webconsole.util.ManifestParser;
import com.jaltatia.vsp.webconsole.util.ManifestParserException;
import com.jaltatia.vsp.webconsole.util.OSHelper;
import com.jaltatia.vsp.webconsole.util.VspManifestParser;
import com.jaltatia.vsp.webconsole.util.hardware.ServerParametersManager;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.DomainDataset;
import com.jaltatia.vsp.webconsole.virtapi.EventManager;
import com.jaltatia.vsp.webconsole.virtapi.event.LibvirtExceptionEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.libvirt.Connect;
import org.libvirt.LibvirtException;

public class AppRuntime implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Classpath resource name that loadConfigure looks up through the class loader.
     */
    private static final String VSP_PROPERTIES = "vsp.properties";

    /**
     * Fallback name that getDom0Name returns when no dom0 DomainBean can be obtained.
     */
    private static final String DEFAULT_DOM0_NAME = "Domain-0";

    /**
     * Created at class load, but its fields stay null until init runs, so getters called earlier
     * return null, except getCurrentTemplate, which creates a bean on demand.
     */
    private static AppRuntime instance = new AppRuntime();

    private static Logger logger = LoggerHelper.getLogger(AppRuntime.class);

    /**
     * Set by loadConfigure to the resource location found on the classpath, or null when the file
     * is absent.
     */
    private URL vspPropertiesUrl;

    /**
     * Merged configuration from vsp.properties plus VSP* environment entries; getDomUName,
     * getScheme and getUser read it, so they need loadConfigure to have run first.
     */
    private Properties configure;

    private ProductInfo productInfo;

    private Lifecycle lifecycle;

    private ServerConfig serverConfig;

    private ProcessInfo processInfo;
    
    /**
     * Assigned by processSystemVersionInformation from the template's version plugin data; it
     * stays null until a run gets that far and keeps its earlier value when a later run fails
     * first.
     */
    private VersionPluginData versionData;

    private CurrentlyInstalledTemplateBean currentTemplate;

    private ServerParameters serverParameters;
    
    public String appRoot;

    private String templateUrl;
    
    private ManifestData manifestData;    

    /**
     * Becomes true only when checkLibvirt returns during init; it stays false when the libvirt
     * native binding cannot be loaded.
     */
    public boolean up = false;

    public void _init (String applicationRoot){
        
    }
    
    public void init(String applicationRoot) {
        setAppRoot(applicationRoot);
        try {
            // An IOException here ends init with a RuntimeException, so only appRoot has been set
            // by then.
            loadConfigure();
        } catch (IOException e) {
            logger.error(new EventMsg(MsgCodes.A_CONFIGURATIONMISSED), e);
            throw new RuntimeException(new EventMsg(MsgCodes.A_CONFIGURATIONMISSED).getParameterMsg());
        }
        // apply the time zone given by the ZONE environment variable
        String timeZone = System.getenv("ZONE");
        // The zone is taken from the process environment directly, not from the merged properties,
        // and is applied before initLogging so the logging setup sees the new default zone.
        if (timeZone != null) {
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            if (tz != null) {
                TimeZone.setDefault(tz);
            }
        }        
        ProductInfo productInfo = new ProductInfo();
        productInfo.setType(configure.getProperty("software.type"));
        productInfo.setName(configure.getProperty("software.name"));
        productInfo.setProductId(configure.getProperty("productId"));
        productInfo.setProductVendor(configure.getProperty("productVendor"));        
        this.setProductInfo(productInfo);
        // Null when the properties hold no templateUrl key.
        templateUrl = configure.getProperty("templateUrl");
        ProcessInfo processInfo = new ProcessInfo();
        processInfo.setProcessId(OSHelper.getProcessIdOfCurrentProcess());
        processInfo.setProcessName(getProductInfo().getName());
        this.setProcessInfo(processInfo);
        // Must follow setProductInfo and setProcessInfo, because initLogging reads both; the two
        // resets that follow run once the common log manager is initialized.
        initLogging();
        OSHelper.resetLogger();
        CommandExecutor.resetLogger();
        
        ServerParametersManager serverParameterManager = new ServerParametersManager();
        // Loaded before the log lines below, which dereference the result directly.
        setServerParameters(serverParameterManager.getSystemParameters());
        
        logger.info("serverType:" + this.getServerParameters().getServerType());   
        logger.info("avpublic nic changeable:" + this.getServerParameters().isAvpublicNicChangeable());

        // load attributes in 'configure' to ServerConfig.
        ServerConfig serverConfig = new ServerConfig();
        // The object is registered first and filled by the setters below; anyone holding it sees
        // the later values.
        this.setServerConfig(serverConfig);        
        
        String xendScheme = getScheme();
        String domUName = getDomUName();
        // Fixed host names: only the primary one goes into the connection URL, while the standby
        // is stored as a plain string.
        String primaryDom0ip = "dom0.vsp";
        String secondaryDom0ip = "dom0-standby.vsp";
        String xendUser = getUser();
        // creating a xen-URI of the following format, e.g. xen://root@dom0.vsp.
        URI uri = createDom0Url(xendScheme, primaryDom0ip, xendUser);
        serverConfig.setSecondaryDom0ip(secondaryDom0ip);
        serverConfig.setServerUrl(uri.toString());
        serverConfig.setDomUName(domUName);
        // Each value is stored as a string with its default; only the cache expiration interval is
        // parsed, further below.
        serverConfig.setNumberOfLogsDisplayedPerPage(configure.getProperty("numberOfLogsDisplayedPerPage", "20"));
        serverConfig.setMaxNumberOfLogsDisplayedPerSearch(configure.getProperty("maxNumberOfLogsDisplayedPerSearch", "1000"));
        serverConfig.setMaxSizeOfLogsDisplayedPerSearch(configure.getProperty("maxSizeOfLogsDisplayedPerSearch", "5000000"));
        serverConfig.setCacheExpirationInterval(configure.getProperty("cacheExpirationInterval", "4000"));
        logger.info("domain0 URL: " + serverConfig.getServerUrl());
         
        // Registered before the libvirt check and the data access that follows, so libvirt
        // exception events raised from here on reach the default handler.
        EventManager.getInstance().register(LibvirtExceptionEvent.class, new DefaultLibvirtExceptionHandler(), null);

        Lifecycle lifecycle = new Lifecycle();
        // The start time comes from dom0's uptime; when that cannot be read, it falls back to the
        // current time.
        lifecycle.setStartTime(this.getDom0StartTime());
        logger.fine("start Time: " + lifecycle.getStartTime());
        this.setLifecycle(lifecycle);
        
        try {
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; init
            // logs it, leaves up false and carries on.
            checkLibvirt();
            setUp(true);
        } catch (UnsatisfiedLinkError t) {
            logger.error(new EventMsg(MsgCodes.A_LIBVERTJNINOTFOUND), t);
        }        
 
        // A fresh bean replaces any earlier one before updateSystemVersion reads it through
        // getCurrentTemplate.
        currentTemplate = new CurrentlyInstalledTemplateBean();
        
        // With the default "4000" the cache expires after 4000; a non-numeric configured value
        // makes parseLong throw NumberFormatException, ending init at this point.
        DataManager.getInstance().getDomainDataset().setCacheExpirationInterval(Long.parseLong(serverConfig.getCacheExpirationInterval()));
        
        // Depends on serverConfig for the domU name and on the template bean set just above.
        this.updateSystemVersion();
        
        try {
        	// A missing manifest file is not an error and leaves manifestData null; the three
        	// listed failures are logged and init continues.
        	readAndParseManifestData();
        } catch(IOException ioe) {
        	logger.error("Error parsing Manifest file: " + ioe.toString());
        } catch(ManifestParserException mpe) {
        	logger.error("Error parsing Manifest file: " + mpe.toString());
        } catch(ChecksumAlgorithmException cae) {
        	logger.error("Error parsing Manifest file: " + cae.toString());
        }
       
        // Started last, once every field it might read has been set.
        VALifeCycleManager.getInstance().start();

        logger.fine("Done webconsole initialization");
    }

    private Date getDom0StartTime() {

        Date startTime;

        try {
        	CommandExecutor ce = new CommandExecutor();
        	// The first field of /proc/uptime is the number of seconds since boot, and only its
        	// integer part is used.
        	CommandExecutorOutput out = ce.execdom0("cat /proc/uptime");


            if (out.getExitValue() == 0) {

                // # -- cat /proc/uptime --
                //905658.45 232598877.70

                String uptime = out.getOutput();
                // For output "905658.45 232598877.70" this keeps "905658", giving a start time
                // 905658000 ms before now; output without a dot makes substring throw, which the
                // catch below turns into the current time.
                uptime = uptime.substring(0, uptime.indexOf("."));

                startTime = new Date(System.currentTimeMillis()
                        - Long.valueOf(uptime) * 1000);

            } else {
                // A nonzero exit still yields a start time (now), so the lifecycle is never left
                // without one.
                logger.error("Failed to get dom0 uptime, status=" + out.getExitValue() + " stderr=" + out.getError());
                startTime = new Date();
            }

        } catch (Exception e) {
            // Any exception, including a parse failure of the uptime text, falls back to the
            // current time.
            logger.error("Problem retrieving uptime in Domain-0", e);
            startTime = new Date();
        }

        return startTime;

    }

    @SuppressWarnings("unchecked")
    private void loadConfigure() throws IOException {
        InputStream is = null;
        try {
            Properties properties = new Properties();

            // first try to read vsp.properties from the classpath
            vspPropertiesUrl = this.getClass().getClassLoader().getResource(VSP_PROPERTIES);
            if (null != vspPropertiesUrl) {
                logger.info("Using VSP properties file: " + vspPropertiesUrl.getFile());
                is = vspPropertiesUrl.openStream();
                properties.load(is);
            } else {
                logger.warn("VSP properties file: '" + VSP_PROPERTIES + "' was not found on the server");
            }

            // now overwrite any relevant properties set via the env
            // variables to allow dynamic configuration.
            Map<String, String> env = System.getenv();
            // Raw Map.Entry is the reason for the unchecked suppression; variables whose names
            // start with "VSP" (case-sensitive) are added under their own names, replacing any
            // file entry with the identical key, and all others are ignored.
            for (Map.Entry entry : env.entrySet()) {
                String key = ((String) entry.getKey()).toString();
                if (key.startsWith("VSP")) {
                    properties.put(entry.getKey(), entry.getValue());
                }
            }

            // Logs the whole merged set, including values that came from the environment.
            logger.info(VSP_PROPERTIES + ": " + properties.toString());
            configure = properties;

        } finally {
            // Close failures are swallowed so they do not replace the outcome of the load.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }
    }    
    
    /**
     * Reads and parses the VSP manifest file, if it exists.
     * 
     * @throws IOException - Used to indicate some type of Exception 
     * @throws ManifestParserException - Used to indicate that a ManifestParser has encountered an error
     * @throws ChecksumAlgorithmException - If there is a chance the Manifest File has been altered
     */
    private void readAndParseManifestData() throws IOException, ManifestParserException, ChecksumAlgorithmException {
    	// The existence check is what makes a missing manifest a silent no-op instead of an
    	// IOException.
    	if(new File(PlatformUpgradeConstants.VSP_MANIFEST_FILENAME_WITH_FULL_PATH).exists()) {
    		ManifestParser manifestParser = new VspManifestParser();
        	manifestData = manifestParser.parse(PlatformUpgradeConstants.VSP_MANIFEST_FILENAME_WITH_FULL_PATH);
    	}
    }
    
    /**
     * Recomputes version data and restarts the lifecycle manager; unlike updateSystemVersion, it
     * does not copy the domU version into productInfo.
     */
    public void onTemplateUpdate () {
        logger.info("Entering updateSystemVersionInformation");
        processSystemVersionInformation();
        VALifeCycleManager.getInstance().restart();
    }

    public void updateSystemVersion(){
        processSystemVersionInformation();
        // The version is set only once versionData has been assigned, either by this call or an
        // earlier one. processSystemVersionInformation logs its errors instead of throwing, and it
        // can return before assigning versionData.
        if (versionData != null) {
            productInfo.setVersion(versionData.getVmVersion(serverConfig.getDomUName()));
        }
    }
    
    /**
     * Builds versionData from the current template's version plugin and then fills in the domU and
     * dom0 versions by running shell commands. Every exception is caught and logged here, so
     * callers cannot tell whether the run succeeded.
     */
    public void processSystemVersionInformation () {
        VspPluginParser pluginParser = null;
        VspPluginExecutor executor = null;
        
        logger.info("Entering processSystemVersionInformation");
        
        try {
            // get a VspPluginFactory - get it
            // from pluginStyle and pluginType
            logger.info("processSystemVersionInformation: step1");            
            // The parser is looked up by CodeHook style and version type; when no plugin matches,
            // UnknownPluginException is thrown and logged by the first catch.
            pluginParser = VspPluginFactory.getFactory().createPluginParser(PluginConstants.pluginStyle.CodeHook.toString(), PluginConstants.pluginType.version.toString());
            logger.info("processSystemVersionInformation: step2 - pluginParser: " + pluginParser);
            
            CurrentlyInstalledTemplateBean currentTemplate = getCurrentTemplate();
            logger.info("processSystemVersionInformation: step3");            
            TemplateBean templateBean = null;
            PluginDataContainer pluginDataContainer = null;
            
            logger.info("processSystemVersionInformation: step4");            
            // Parses the currently installed template; an invalid template throws
            // TemplateInvalidException, which is logged below.
            templateBean = currentTemplate.getParsedTemplate(true);
            logger.info("processSystemVersionInformation: step5 - templateBean: " + templateBean);            
                
            pluginDataContainer = pluginParser.parse(templateBean);
            logger.info("processSystemVersionInformation: step6 - pluginDataContainer: " + pluginDataContainer);            
            
            // Assigned before any version is filled in, so a later failure leaves versionData with
            // version-file entries but missing versions.
            versionData =
                pluginDataContainer.getVersionPluginData();
            logger.info("processSystemVersionInformation: step7");                              

            String udomName = this.getDomUName();
            logger.info("processSystemVersionInformation: step8 - udomName: " + udomName);                                          
            String udomVersionFile = versionData.getVersionFile(udomName);

            logger.info("processSystemVersionInformation: udom's versionfile = [" + udomVersionFile +"]");
            
            executor = VspPluginFactory.getFactory().createPluginExecutor(
                PluginConstants.pluginStyle.CodeHook.toString(),
                PluginConstants.pluginType.version.toString());

            // Get the version of the UDOM
            logger.info("Getting " + udomName + " version information");

            String[] cmd = {CommandConstants.CMD_CAT, udomVersionFile};
            // A null or blank version file records a null domU version without running any
            // command; otherwise the file is read with cat.
            String udomVersion = StringUtils.isBlank(udomVersionFile) ? null : executor.executeShellCommandQuietly(cmd);

            versionData.setVmVersion(udomName, udomVersion);
            // The dom0 bean is fetched only to decide whether the dom0 version command runs.
            DomainBean dom0 = DataManager.getInstance().getDomainDataset().getDomain0();
            
            // Get the version of dom0 now
            String dom0Name = getDom0Name();
            String dom0VersionFile = versionData.getVersionFile(dom0Name);
            
            logger.info("processSystemVersionInformation: dom0's versionfile = [" + dom0VersionFile +"]");            
            
            String dom0Version = null;

            executor = VspPluginFactory.getFactory().createPluginExecutor(
                PluginConstants.pluginStyle.CodeHook.toString(),
                PluginConstants.pluginType.version.toString());
                                    
            logger.info("Getting " + dom0Name + " version information");
                
            if (dom0 != null) {
                // The $VERSION_FILE placeholder is replaced with dom0's version file, then the
                // text is split on whitespace, so each whitespace-separated token becomes one
                // command argument.
                String[] dom0cmd = StringUtils.split(CommandConstants.DOM0_VERSION_CMD.replace("$VERSION_FILE", dom0VersionFile));
                dom0Version = executor.executeShellCommandQuietly(dom0cmd);
            } else {
                logger.error("Error: Unable to get Dom0's DomainBean to get its ip address.  Hence unable to get Dom0's Version information.");
            }

            // Records null when dom0 was unavailable, overwriting any earlier dom0 version.
            versionData.setVmVersion(dom0Name, dom0Version);
            logger.info("\n\n *****  VersionInformation  *****\n");
            logger.info("UDom's Version = [" + versionData.getVmVersion(udomName) + "]");
            logger.info("UDom's Version = [" + versionData.getDetailedVersionExecutable(udomName) + "]");
            logger.info("Dom0's Version = [" + versionData.getVmVersion(dom0Name) + "]");
            logger.info("Dom0's Version = [" + versionData.getDetailedVersionExecutable(dom0Name) + "]");
            logger.info("Installed Product's Version = [" + versionData.getProductVersion() + "]");
            
            // log all of the other Domain Names & Versions
            List<String> domainNames = versionData.getProductDomainNames();
            
            // Logging only; nothing is changed for the other product domains.
            for (String domainName : domainNames) {
                logger.info("Domain: [" + domainName + "] Version = [" + versionData.getVmVersion(domainName) + "]");
                logger.info("Domain: [" + domainName + "] Detailed version executable = [" + versionData.getDetailedVersionExecutable(domainName) + "]");      
            }

        } catch (UnknownPluginException upe) {
            // versionData keeps whatever an earlier run assigned.
            logger.error("Unable to get a pluginParser for pluginStyle: [" + PluginConstants.pluginStyle.CodeHook.toString() + "] and pluginType: [" + PluginConstants.pluginType.version.toString() + "]");
        } catch (TemplateInvalidException tie) {
            logger.error("An error occurred while trying to parse the plugin:" + tie.getMessage());            
        } catch (Exception e) {
            // A null message is replaced by an empty string so that the stack trace is still
            // logged.
            if (e.getMessage() != null) {
                logger.error(e.getMessage(), e);
            } else {
                logger.error("", e);
            }            
        }
    }

    public void initLogging() {
        String machineName = null;
        String pid = String.valueOf(this.getProcessInfo().getProcessId());
        String procName = this.getProcessInfo().getProcessName();
        String prodType = this.getProductInfo().getType();
        // No machine name is passed; the default time zone here is whatever init may have applied
        // from ZONE.
        CommonLogManager.initializeJDO("rootLogger", machineName, pid, procName, TimeZone.getDefault(), prodType);
    }

    public void checkLibvirt() throws UnsatisfiedLinkError {
        Connect conn = null;
        try {
            // Uses libvirt's built-in test driver, which exercises the native binding without
            // contacting a real hypervisor.
            conn = new Connect("test:///default");
        } catch (Exception e) {
            // actually e would be LibvirtException here.
        } catch (UnsatisfiedLinkError jniMissed) {
            // Only a missing native library is passed to the caller, so init can leave up false;
            // LibvirtException and others are swallowed above.
            throw jniMissed;
        } finally {
            try {
                if (conn != null) {
                    // Close failures are ignored because the check only cares that the binding
                    // loaded.
                    conn.close();
                }
            } catch (LibvirtException e) {
                // ignored.
            }
        }

    }

    public static AppRuntime getInstance() {
        return instance;
    }

    /**
     * Later getInstance callers see the replacement.
     */
    public static void setInstance(AppRuntime instance) {
        AppRuntime.instance = instance;
    }


    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    public String getAppRoot() {
        return appRoot;
    }

    public void setAppRoot(String appRoot) {
        this.appRoot = appRoot;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public ProcessInfo getProcessInfo() {
        return processInfo;
    }

    public void setProcessInfo(ProcessInfo processInfo) {
        this.processInfo = processInfo;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }

    public boolean isUp() {
        return up;
    }

    public void setUp(boolean up) {
        this.up = up;
    }

    public Properties getVspProperties() {
        return this.configure;
    }

    public void setVspProperties(Properties props) {
        this.configure = props;
    }

    public static void main(String [] argvs) throws IOException {
        // Runs the full initialization against a relative application root.
        getInstance().init("./WebContent");
        logger.info("test message");
    }

    public VersionPluginData getVersionData() {
        return versionData;
    }

    public void setVersionData(VersionPluginData versionData) {
        this.versionData = versionData;
    }
    
    private URI createDom0Url(String scheme, String host, String user) {

        URI uri = null;
        try {
            uri = new URI(scheme, user, host, -1, null, null, null);
        } catch (URISyntaxException e) {
            // On failure the method returns null.
            logger.error("Cannot construct Xen URI from scheme=" + scheme + " host=" + host + " user=" + user);
        }

        return uri;
    }
    
    public String getDomUName(){
        // Defaults to "udom" when the key is absent.
        return configure.getProperty("domUName", "udom");
    }
    
    /**
     * Returns the name of dom0, or the default name when dom0 cannot be obtained.
     * @return the dom0 name
     */
    public String getDom0Name() {
        
        String dom0Name = null;
        DomainDataset dataset = DataManager.getInstance().getDomainDataset();
        DomainBean dom0 = null;
        
        if ((dom0 = dataset.getDomain0()) == null) {
            dom0 = dataset.getDomain0();
            logger.error("Error: Unable to obtain dom0 from Dataset");
            logger.info("VersionPluginParser.getDom0Name: Trying one more time to get the Dom0 name after clearing the DomainMonitors Cache");

            // retry without the cache
            dom0 = dataset.getDomain0(false);
        }
        // Preset to the default, which is replaced only when a bean is found.
        dom0Name = DEFAULT_DOM0_NAME;
        if (dom0 == null) {
            // tried 2X, tried with caching OFF & ON
            logger.error("Error: dom0 DomainBean still unavailable after 2nd attempt. Returning default Dom0 name which is: " + DEFAULT_DOM0_NAME);
        } else {
            dom0Name = dom0.getName();   
        }

        return dom0Name;
    }    
    
    private String getScheme() {
        // Defaults to "xen" when the key is absent.
        return configure.getProperty("libvirtd.scheme", "xen");
    }

    private String getUser() {
        // No default: when the key is absent, the user is null and the URI has no user part.
        return configure.getProperty("libvirtd.user");
    }

    public CurrentlyInstalledTemplateBean getCurrentTemplate() {
        // Created on demand so that callers before init, or after a setCurrentTemplate(null),
        // still receive a bean.
        if (currentTemplate == null) {
            currentTemplate = new CurrentlyInstalledTemplateBean();
        }
        return currentTemplate;
    }

    public void setCurrentTemplate(CurrentlyInstalledTemplateBean currentTemplate) {
        this.currentTemplate = currentTemplate;
    }

	public ManifestData getManifestData() {
		return manifestData;
	}

	public void setManifestData(ManifestData manifestData) {
		this.manifestData = manifestData;
	}

    public ServerParameters getServerParameters() {
        return serverParameters;
    }

    public void setServerParameters(ServerParameters serverParameters) {
        this.serverParameters = serverParameters;
    }

}
