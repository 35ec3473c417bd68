/*
 * Implements the domain dataset on top of libvirt: callers read domain beans and change domains on
 * the hypervisor host (lifecycle, devices, memory, CPUs, scheduler, autostart). Reads go through
 * the static nested DomainMonitor, which keeps one process-wide snapshot of running and defined
 * domains and rebuilds it from a fresh libvirt connection once it is cleared or older than the
 * expiration interval. Most write methods open their own connection, act, close it in a finally
 * block, and then clear the snapshot so the next read fetches again. Lifecycle calls record a
 * pending transition per domain name before acting and reset it to NOTRANSITION when they fail.
 * Some work runs as commands instead: virsh locally through CommandExecutor, and xm, virsh and a
 * core dump manager over SSH on Dom0 with the domain name shell-quoted.
 */
package com.jaltatia.vsp.webconsole.virtapi.libvirt;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.bean.LinkedPluginBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.system.DomainTransition;
import com.jaltatia.vsp.webconsole.system.ServerConfig;
import com.jaltatia.vsp.webconsole.system.ipprovider.IPAddressProviderFactory;
import com.jaltatia.vsp.webconsole.system.macprovider.MACAddressProvider;
import com.jaltatia.vsp.webconsole.system.macprovider.MACAddressProviderFactory;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.WebHookBean;
import com.jaltatia.vsp.webconsole.template.plugin.data.VersionPluginData;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.StrUtil;
import com.jaltatia.vsp.webconsole.virtapi.ConnectionFactoryFactory;
import com.jaltatia.vsp.webconsole.virtapi.Dataset;
import com.jaltatia.vsp.webconsole.virtapi.DomainDataset;
import com.jaltatia.vsp.webconsole.virtapi.EventManager;
import com.jaltatia.vsp.webconsole.virtapi.event.AfterDom0IPChangeEvent;
import com.jaltatia.vsp.webconsole.virtapi.event.BeforeDom0IPChangeEvent;
import com.jaltatia.vsp.webconsole.virtapi.event.Event;
import com.jaltatia.vsp.webconsole.virtapi.event.LibvirtExceptionEvent;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.libvirt.Connect;
import org.libvirt.Domain;
import org.libvirt.LibvirtException;
import org.libvirt.NodeInfo;

/**
 * Central class for all domain-centered operations
 * 
 */
public class DomainDatasetImpl  extends Dataset implements DomainDataset, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The logger is named after the DomainDataset interface, not this class, so its messages and
     * level settings follow that name.
     */
    private static Logger logger = LoggerHelper.getLogger(DomainDataset.class);
    
    /**
     * Absolute virsh path and the options used to build argument arrays for executeCommand. The
     * connection URL supplied by the caller is placed right after the -c option.
     */
    private static final String  VIRSH_COMMAND = "/usr/bin/virsh";
    private static final String  VIRSH_COMMAND_CONNECT_OPTION = "-c";
    private static final String  VIRSH_COMMAND_SCHEDULER_INFO = "schedinfo";
    private static final String  VIRSH_COMMAND_SCHEDULER_WEIGHT_OPTION = "--weight";
    private static final String  VIRSH_COMMAND_SCHEDULER_CAP_OPTION = "--cap";
    private static final String  VIRSH_COMMAND_AUTOSTART = "autostart";
    private static final String  VIRSH_COMMAND_AUTOSTART_DISABLE_OPTION = "--disable";

    /**
     * Run over SSH on Dom0 by start() with a space and the quoted domain name appended. A nonzero
     * exit makes start() fall back to libvirt's create.
     */
    private static final String XEN_CREATE_COMMAND = "xm start";
    /**
     * Each core dump manager command ends in a space so that a quoted domain name can be appended
     * directly; DISABLE_COREDUMP_COMMAND is run with nothing appended.
     */
    private static final String DUMP_CORE_COMMAND = "/opt/jaltatia/vsp/coredump/cdump-manager dumpcore ";
    private static final String SHOW_CRASH_COREDUMP_CONFIG_COMMAND = "/opt/jaltatia/vsp/coredump/cdump-manager show-crash-coredump-config ";
    private static final String DISABLE_COREDUMP_COMMAND = "/opt/jaltatia/vsp/coredump/cdump-manager -f disable ";
    /**
     * Used by getUtilityDom when there is no server config or its DomU name is blank.
     */
    private static final String DEFAULT_UDOM_NAME = "udom";
    
    /**
     * Registers this instance with the EventManager for both Dom0 IP change events, with null user
     * data. That is why processEvent receives them.
     */
    public DomainDatasetImpl()  {
        EventManager.getInstance().register(BeforeDom0IPChangeEvent.class, this, null);
        EventManager.getInstance().register(AfterDom0IPChangeEvent.class, this, null);
    }

    @Override
    public Map<String, DomainBean> getDomains() {
        return DomainMonitor.getDomains();
    }

    @Override
    public DomainBean getDomain(String domainName) {
        return DomainMonitor.getDomain(domainName);
    }

    @Override
    public DomainBean getDomain0() {
        return getDomain0(true);
    }
    
    /**
     * With useCache false the shared snapshot is cleared first. getDom0 only triggers a reload
     * while its dom0 field is still null, so once dom0 has been found, the cleared snapshot is
     * rebuilt on a later getDomains call instead.
     */
    @Override
    public DomainBean getDomain0(boolean useCache) {
        if (!useCache) {
            DomainMonitor.cleanCache();
        }
        return DomainMonitor.getDom0();
    }
    
    /**
     * Resolves the name from the server config (for example a DomU name "util1"), otherwise uses
     * "udom", and then looks it up in the cached snapshot. The result is null when no domain of
     * that name is cached.
     */
    @Override
    public DomainBean getUtilityDom() {
        
        //get uDomName
        ServerConfig serverConfig = AppRuntime.getInstance().getServerConfig();
        String uDomName = DEFAULT_UDOM_NAME;
        if (serverConfig != null) {   
            if (StringUtils.isNotBlank(serverConfig.getDomUName())) {
                uDomName = serverConfig.getDomUName();
            }
        }
        
        if (logger.isFineEnabled()) {
            logger.fine("getUtilityDom: uDomName = [" + uDomName + "]");
        }
        
        return DomainMonitor.getDomain(uDomName);
    }

    /**
     * Looks the domain up live on the caller's connection, bypassing the cache. The bean carries
     * an empty MAC and an empty linked plugin, and the caller keeps ownership of the connection.
     */
    @Override
    public DomainBean getDomain(Connect connect, String domainName) throws LibvirtException {
        return DomainMonitor.lookupDomainByName(connect, domainName);
    }
    
    /**
     * Opens a connection to the given Dom0 URL just for this lookup and closes it in finally,
     * whether the lookup succeeds or throws.
     */
    @Override
    public DomainBean getDomain(URI dom0Url, String domainName) throws LibvirtException {
        Connect connect = null;
        try {
            connect = ConnectionFactoryFactory.createConnectionFactory().createConnect(dom0Url.toString());
            return DomainMonitor.lookupDomainByName(connect, domainName);
        } catch(LibvirtException le) {
            throw le;
        } finally {
            if (connect != null) {
                connect.close();
            }
        }
    }

    /**
     * The bean passed in only supplies the name. The domain is looked up again on a new
     * connection, so a stale bean still reaches the current libvirt domain. data is the device XML
     * handed to libvirt.
     */
    @Override
    public void detachDevice(DomainBean domain, String data) throws LibvirtException {
        String domainName = domain.getName();
        Connect connect = null;
        try {
            connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            DomainBean bean = getDomain(connect, domainName);
            bean.getDomain().detachDevice(data);
            DomainMonitor.cleanCache();
        }
        catch (LibvirtException le) {
            throw le;
        }
        finally {
            if (connect != null) {
                connect.close();
            }
        }
    }

    /**
     * Same pattern as detachDevice: fresh lookup by name, libvirt call, cache cleared only when
     * the call succeeds.
     */
    @Override
    public void attachDevice(DomainBean domain, String data) throws LibvirtException {
        String domainName = domain.getName();
        Connect connect = null;
        try {
            connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            DomainBean bean = getDomain(connect, domainName);
            bean.getDomain().attachDevice(data);
            DomainMonitor.cleanCache();
        }
        catch (LibvirtException le) {
            throw le;
        }
        finally {
            if (connect != null) {
                connect.close();
            }
        }
    }
    
    /**
     * The STOP transition is recorded before connecting, so readers of getTransition see the
     * pending stop while libvirt works. It is reverted to NOTRANSITION only on a LibvirtException.
     */
    @Override
    public void destroy(DomainBean domain) throws LibvirtException {
        String domainName = domain.getName();
        Connect connect = null;
        DomainMonitor.putTransition(domain.getName(), domain.getID(),
                DomainTransition.TransitionTo.TRANSITION_STOP);
        try {
            connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            DomainBean bean = getDomain(connect, domainName);
            bean.getDomain().destroy();
            DomainMonitor.cleanCache();
        }
        catch (LibvirtException le) {
            // Reverting here keeps a failed destroy from leaving the domain marked as stopping.
            DomainMonitor.putTransition(domain.getName(), domain.getID(),
                    DomainTransition.TransitionTo.NOTRANSITION);
            throw le;
        }
        finally {            
            if (connect != null) {
                connect.close();
            }
        }
    }
    
    /**
     * Marks a REBOOT transition first, then calls libvirt reboot with flags 0. On a
     * LibvirtException the transition is reset and the exception is rethrown.
     */
    @Override
    public void reboot(DomainBean domain) throws LibvirtException {
        String domainName = domain.getName();
        Connect connect = null;
        DomainMonitor.putTransition(domain.getName(), domain.getID(),
                DomainTransition.TransitionTo.TRANSITION_REBOOT);
        try {
            connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            DomainBean bean = getDomain(connect, domainName);
            bean.getDomain().reboot(0);
            DomainMonitor.cleanCache();            
        }
        catch (LibvirtException le) {
            DomainMonitor.putTransition(domain.getName(), domain.getID(),
                    DomainTransition.TransitionTo.NOTRANSITION);
            throw le;
        }
        finally {            
            if (connect != null) {
                connect.close();
            }
        }
    }

    /**
     * Requests a shutdown through libvirt rather than destroying the domain. Transition handling
     * matches destroy: STOP before the call, NOTRANSITION on failure.
     */
    @Override
    public void shutdown(DomainBean domain) throws LibvirtException {
        String domainName = domain.getName();
        Connect connect = null;
        logger.info("Shutting down domain: " + domainName);
        DomainMonitor.putTransition(domain.getName(), domain.getID(),
                DomainTransition.TransitionTo.TRANSITION_STOP);
        try {
            connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            DomainBean bean = getDomain(connect, domainName);
            bean.getDomain().shutdown();
            DomainMonitor.cleanCache();
        }
        catch (LibvirtException le) {
            DomainMonitor.putTransition(domain.getName(), domain.getID(),
                    DomainTransition.TransitionTo.NOTRANSITION);
            throw le;
        }
        finally {
            if (connect != null) {
                connect.close();
            }
        }
    }

    /**
     * Unlike the other lifecycle calls, the START transition is put only after the connection
     * opens, so a failed connect still reaches the reset in the catch block.
     */
    @Override
    public void start(DomainBean domain) throws LibvirtException {
        String domainName = domain.getName();
        Connect connect = null;
        logger.info("Starting domain: " + domainName);

        try {
            connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            logger.fine("putting start transition: " + domainName);
            DomainMonitor.putTransition(domainName, domain.getID(),
                    DomainTransition.TransitionTo.TRANSITION_START);
            logger.fine("done putting start transition: " + domainName);
            DomainBean domainBean = getDomain(connect, domainName);
            
            if(logger.isFineEnabled()) {
                logger.fine("domainBean: " + domainBean + "  - " + domainBean.getName() + " - " + domainBean.getInfo().getState());
            }
            
            logger.info("getting libvirt domain");
            Domain virtdomain = domainBean.getDomain();
            logger.info("calling domain.create on: " + virtdomain + " - " + virtdomain.getName() + " - " + virtdomain.getInfo().state);
            Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
            logger.info("Running - " + DomainDatasetImpl.XEN_CREATE_COMMAND + " " + virtdomain.getName());
            // Tries xm start on Dom0 first. For a domain named vm1 the SSH command is: xm start
            // 'vm1'.
            CommandExecutorOutput output = dom0CommandExecutor.runSshCommand(DomainDatasetImpl.XEN_CREATE_COMMAND + " " + shellQuote(virtdomain.getName()));
            if(output.getExitValue() == 0) {
                logger.info("Started Domain " + virtdomain.getName());
            }
            else {
                logger.info("Error Starting Domain " + virtdomain.getName() + " using xm start - Try using Libvirt");
                // Fallback path: a nonzero xm exit starts the already looked-up domain through
                // libvirt's create on the same connection.
                virtdomain.create();
            }
            DomainMonitor.cleanCache();
        } catch (Throwable t) {
            DomainMonitor.putTransition(domain.getName(), domain.getID(),
                    DomainTransition.TransitionTo.NOTRANSITION);
            logger.fine("could not get virtdomain! " + t.getMessage());
            logger.error(t.getMessage(), t);
            if (t instanceof LibvirtException) {
                throw (LibvirtException) t;
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new RuntimeException(t);
        } finally {
            if (connect != null) {
                connect.close();
            }    
        }
    }

    /**
     * Opens a short-lived connection only to read libvirt's version number. A close failure
     * propagates, because close is not guarded here.
     */
    @Override
    public long getVersion() throws LibvirtException {
        Connect connect = null;
        try {
        	connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            return connect.getVersion();
        } finally {
            if (connect != null) {
                connect.close();
            }
        }
    }

    /**
     * Never throws: any failure to connect or query makes the result "xen", and exceptions from
     * close are swallowed.
     */
    @Override
    public String getHypervisorType() {
        String type = null;
        Connect connect = null;
        try {
            connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            type = connect.getType();
        } catch (Exception e) {
            type = "xen";
        } finally {
            if (connect != null) {
                try {
                    connect.close();
                } catch (Exception e) {
                }
            }
        }
        return type;
    }

    /**
     * Exceptions from the query propagate, but a failure while closing is only logged, so it
     * cannot replace the returned NodeInfo or an earlier exception.
     */
    @Override
    public NodeInfo getNodeInfo() throws LibvirtException {
        Connect connect = null;
        try {
        	connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            return connect.nodeInfo();
        } finally {
            if (connect != null) {
                try {
                    connect.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }
    
    /**
     * Defines a persistent domain from the XML and then starts it. If create fails after the
     * define, the exception propagates without undefining the domain. The returned bean is built
     * from the given MAC and plugin, not from discovery.
     */
    @Override
    public DomainBean create (String name, String domUXmlSpec,String macAddress,String ipAddress, LinkedPluginBean lPlugin) throws LibvirtException {
        Connect connect = null;
        try {
            connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            logger.info("defining domU using the New XML Spec:" + domUXmlSpec);     
            Domain domU = connect.domainDefineXML(domUXmlSpec);
            logger.info("defined domU " + name + " successfully");
            logger.info("creating domU " + name);
            domU.create();
            logger.info("domU " + name + " created successfully");
            DomainMonitor.cleanCache();
            return new DomainBean(domU,macAddress, lPlugin);
        }  finally {
            if(connect != null) {
                connect.close();
            }
        }
    }

    /**
     * Convenience overload that passes empty MAC and IP strings and an empty linked plugin.
     */
    @Override
    public DomainBean create (String name, String domUXmlSpec) throws LibvirtException {
     return create (name, domUXmlSpec,"","", new LinkedPluginBean("",""));
    }

   /**
    * Looks the domain up by the bean's name on a new connection and sets its virtual CPU count.
    * The cache is cleared only if setVcpus succeeds.
    */
   @Override
   public void updateVcpus(DomainBean domain, Integer nrVcpus) throws LibvirtException {
       Connect connect = null;
       try {
           connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
           logger.info("Setting Vcpus to : " + nrVcpus);
           Domain targetDomain =  connect.domainLookupByName(domain.getName());
           targetDomain.setVcpus(nrVcpus);
           DomainMonitor.cleanCache();
       } finally {
           if(connect != null) {
               connect.close();
           }
       }
    }
    
    /**
     * Both log lines read memory from the passed bean's info, while the change is applied to a
     * freshly looked-up domain. The cache is cleared afterwards.
     */
    @Override
    public void updateMemory(DomainBean domain, long memory) throws LibvirtException {
        Connect connect = null;
        try {
            connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            String domainName = domain.getName();
            logger.info("Current memory for : " + domainName + " is: " + domain.getInfo().getMemory());
            logger.info("Setting Memory to : [" + memory + "] for domain: " + domainName);
            Domain targetDomain =  connect.domainLookupByName(domainName);
            targetDomain.setMemory(memory);
            logger.info("Successfully set memory to: " + domain.getInfo().getMemory());
            DomainMonitor.cleanCache();
        } finally {
            if(connect != null) {
                connect.close();
            }
        }
    }

    /**
     * Sets the maximum memory on a freshly looked-up domain. The finest-level logs are built only
     * when that level is enabled, to avoid the string work.
     */
    @Override
    public void updateMaxMemory(DomainBean domain, long maxMemory) throws LibvirtException {
        Connect connect = null;
        try {
            connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
            if(logger.isFinestEnabled()){
                logger.finest("Current Max Memory for: " + domain.getName() + " is: " + domain.getInfo().getMaxMem() );
                logger.finest("Setting Max Memory to : [" + maxMemory + "] for domain: " + domain.getName());
            }
            String domainName = domain.getName();
            Domain targetDomain = connect.domainLookupByName(domainName);
            targetDomain.setMaxMemory(maxMemory);
            DomainMonitor.cleanCache();
            logger.info("Successfully set Max Memory to : " + domain.getInfo().getMaxMem() + " for domain: " + domain.getName() );
        } finally {
            if(connect != null) {
                connect.close();
            }
        }
    }

    /**
     * Builds virsh schedinfo arguments and adds the cap only when it is zero or more. For example,
     * weight 256 and cap -1 give: /usr/bin/virsh -c <url> schedinfo <name> --weight 256. A failing
     * command throws from executeCommand before the cache is cleared.
     */
    @Override
    public void updateSchedulerParametersCommand(DomainBean domainToBeConfigured, Integer schedulerCreditWeight,
                                                 int schedulerCreditCap, String url) throws Exception {
        if(schedulerCreditCap >= 0){
            String[] cmds = new String[]{VIRSH_COMMAND, VIRSH_COMMAND_CONNECT_OPTION, url, VIRSH_COMMAND_SCHEDULER_INFO,
                    domainToBeConfigured.getName(), VIRSH_COMMAND_SCHEDULER_WEIGHT_OPTION, String.valueOf(schedulerCreditWeight),
                    VIRSH_COMMAND_SCHEDULER_CAP_OPTION, String.valueOf(schedulerCreditCap)};
            executeCommand(cmds);
        } else {
            String[] cmds = new String[]{VIRSH_COMMAND, VIRSH_COMMAND_CONNECT_OPTION, url, VIRSH_COMMAND_SCHEDULER_INFO,
                    domainToBeConfigured.getName(), VIRSH_COMMAND_SCHEDULER_WEIGHT_OPTION, String.valueOf(schedulerCreditWeight)};
            executeCommand(cmds);
        }
        DomainMonitor.cleanCache();
    }

    /**
     * Runs virsh autostart only when libvirtVersion is at least 4000000; below that it only logs.
     * autoStart false inserts --disable before the domain name. The cache is not cleared here.
     */
    @Override
    public void updateAutoStart(DomainBean domainToBeConfigured, boolean autoStart, String url, long libvirtVersion)
            throws Exception {
        long version = 4000000;
        if(libvirtVersion >= version) {
            logger.info("Setting autoStart to: " + autoStart);
            String[] cmds = autoStart
                    ? new String[] { VIRSH_COMMAND, VIRSH_COMMAND_CONNECT_OPTION, url,
                            VIRSH_COMMAND_AUTOSTART, domainToBeConfigured.getName() }
                    : new String[] { VIRSH_COMMAND, VIRSH_COMMAND_CONNECT_OPTION, url,
                            VIRSH_COMMAND_AUTOSTART, VIRSH_COMMAND_AUTOSTART_DISABLE_OPTION,
                            domainToBeConfigured.getName() };
            executeCommand(cmds);
        }
        else{
            logger.info("Not setting autoStart as its not supported by libvirt version: " + libvirtVersion);
        }
    }
    
    /**
     * Runs the argument array and joins it with spaces for log messages. Exit 0 returns the
     * output, and any other exit logs and throws an Exception carrying the command, exit code and
     * stderr. A null result from the executor is logged and returned as null.
     */
    private CommandExecutorOutput executeCommand(String[] cmds) throws Exception {
        CommandExecutor ce = new CommandExecutor();
        CommandExecutorOutput output = null;
        output = ce.execute(cmds);
        if (output != null) {
            StringBuffer strBuffer = new StringBuffer();
            for (String cmd : cmds) {
                strBuffer.append(cmd);
                strBuffer.append(" ");
            }

            if (output.getExitValue() == 0) {
                if (logger.isFineEnabled()) {
                    logger.fine("Command: [" + strBuffer.toString() + "] executed" + " successfully.");
                }
                return output;
            } else {
                String msg = "Command: [" + strBuffer.toString() + "]." + " errrorCode: " + output.getExitValue() + "Error: [" + output.getError() + "]";

                logger.error(msg);
                throw new Exception(msg);
            }
        }


        if (output != null) {
            logger.info("Command output = [" + output.getOutput().trim() + "]");
        } else {
            logger.info("Command Output is null");
        }

        return output;
    }

    /**
     * Delegates to DomainMonitor, which returns a NOTRANSITION placeholder for unknown names
     * instead of null.
     */
    @Override
    public DomainTransition getTransition(String domainName) {
        return DomainMonitor.getTransition(domainName);
    }

    @Override
    public void putTransition(String domainName, int domainId, DomainTransition.TransitionTo transition) {
        DomainMonitor.putTransition(domainName, domainId, transition);
    }
    
    @Override
    public void putTransition(String domainName, DomainTransition transition) {
        DomainMonitor.putTransition(domainName, transition);
    }

    /**
     * Clears the shared snapshot for every instance, because DomainMonitor state is static.
     */
    @Override
    public void clearCache() {
        DomainMonitor.cleanCache();
    }
    
    @Override
    public void processEvent(Event event, Object userData) {
        // Dom0 IP change events are received but need no handling
        if (event instanceof BeforeDom0IPChangeEvent) {
        } else if(event instanceof AfterDom0IPChangeEvent) {
        }
    }

    @Override
    public void resetNextVncDisplay() {
        DomainMonitor.resetNextVncDisplay();
    }
    
    @Override
    public int getNextVncDisplay() {
        return DomainMonitor.getNextVncDisplay();
    }

    /**
     * Static and unsynchronized, so the new value applies to all instances. With 0, any later
     * getDomains call after at least one millisecond rebuilds the snapshot.
     */
    @Override
    public void setCacheExpirationInterval(long interval) {
        DomainMonitor.cacheExpirationInterval = interval;
    }
    
    @Override
    public long getCacheExpirationInterval() {
        return DomainMonitor.cacheExpirationInterval;
    }
    
    /**
     * Quiets the next SUPPRESS_ERR_LIMIT (10) snapshot rebuilds: their libvirt errors are logged
     * at info instead of error.
     */
    @Override
    public void suppressLibvirtErrorsForAWhile() {
        DomainMonitor.suppressLibvirtErrorsForAWhile();
    }
    
    /**
     * Process-wide static cache of domain beans, transitions, MAC addresses and the VNC display
     * counter. All instances of the outer class share it.
     */
    protected static class DomainMonitor {
        private static final long serialVersionUID = -3624057455264332115L;
        private static Logger logger = LoggerHelper.getLogger(DomainMonitor.class);
        
        /**
         * Replaced as a whole by setDomains or nulled by cleanCache, never edited in place. A
         * reader that holds the map keeps a consistent snapshot.
         */
        private static Map<String, DomainBean> domains    = Collections.synchronizedMap(new HashMap<String, DomainBean>());
        /**
         * Keyed by domain name. An entry stays until it is overwritten, and nothing in this class
         * removes entries.
         */
        private static Map<String, DomainTransition> transitionTargets = Collections.synchronizedMap(new HashMap<String, DomainTransition>());
        /**
         * Keyed by whatever string discoverMACAddress receives: a numeric domain ID for running
         * domains and a domain name for defined ones.
         */
        private static Map<String, String> macAddresses = Collections.synchronizedMap(new HashMap<String, String>());
        // Cache contains DomainBeans.
        // 'domains' is not modified in the code, but completely replaced by
        // a newly created Map.  This way 'domains' itself does not need to be synchronized,
        // but only the content must be initialized while 'domains' is synchronized.
        // The disadvantage is that the content loading does not occur incrementally, but
        // happens in a block at some time.
        protected static long cacheExpirationInterval = 3000L;  // ms
        /**
         * Time of the last setDomains call in milliseconds; getDomains compares it against
         * cacheExpirationInterval.
         */
        protected static long lastRetrieved = 0L;
        /**
         * Set during a rebuild to the bean whose domain ID is 0. It is not cleared by cleanCache,
         * so it keeps the last Dom0 seen.
         */
        private static DomainBean dom0 = null;
        
        // Log generated LibvirtException not more frequently than ERROR_REPORT_INTERVAL
        protected final static long ERROR_REPORT_INTERVAL = 1000L * 60 * 60;
        /**
         * -1 means no error has been logged since the last successful rebuild. Otherwise it holds
         * the time of the last logged libvirt error.
         */
        protected static long lastErrorTime = -1L;
        
        /**
         * Counts down by one per rebuild that gets past the returnCache check. While above zero,
         * libvirt errors are logged at info.
         */
        private static int suppressErrorCount = 0;
        
        /**
         * -1 means the next getNextVncDisplay call must derive the display from current libvirt
         * ports.
         */
        private static int  lastAssignedVncDisplay = -1;
        private static final int SUPPRESS_ERR_LIMIT = 10;
        
        //  returnCache == false => retrieveAllDomains() connects to Dom0
        //  returnCache == true  => retrieveAllDomains() is skipped and the cached copy is used
        private static boolean returnCache = false;
    
        // set while retrieveAllDomains() is using a connection to Dom0
        private static boolean usingConnection = false;
        
        // uses libvirt to populate "domains" with running
        // and defined domains running/defined on host
        private static void retrieveAllDomains()  {
            // Skips the rebuild entirely, leaving domains as it was.
            if (returnCache) {
                return;
            }
            usingConnection = true;
            // The decrement happens before connecting, so a value of 10 covers exactly ten rebuild
            // attempts, successful or not.
            if (suppressErrorCount > 0) {
                logger.info("Decrement suppressErrorCount (was " + suppressErrorCount + ")");
                suppressErrorCount--;
            }

            Connect connect = null;
            // Filled as domains are found and published by setDomains on success and also on a
            // LibvirtException, so a failure still replaces the cache with what was gathered so
            // far, possibly nothing.
            Map<String, DomainBean> domainsMap = new HashMap<String, DomainBean>();
            try {
                if(logger.isFineEnabled()) {
                    logger.fine("Thread: " + Thread.currentThread().getName() + " - Enter:retrieveAllDomains");
                }
                connect = ConnectionFactoryFactory.createConnectionFactory().createConnect();
                // IDs of running domains; they are looked up one by one below.
                int [] runningDomains = connect.listDomains();
                LinkedPluginBean lPlugin = new LinkedPluginBean("","");

                if(logger.isFineEnabled()) {
                	logger.fine("Thread: " + Thread.currentThread().getName() + " - retrieveAllDomains: Number of running domains: " + runningDomains.length);
                }

                // The null check comes before each index, although the fine-level log above
                // already reads runningDomains.length.
                for ( int item = 0; runningDomains!=null && item<runningDomains.length; item++ ) {
                    if(logger.isFineEnabled()) {
                    	logger.fine("Thread: " + Thread.currentThread().getName() + " - retrieveAllDomains: Found running domains: " + runningDomains[item]);
                    }
                    Domain domain = null;
                    String macAddress = "" ;
                    lPlugin = new LinkedPluginBean("","");
                    try {
                        // A domain that disappears between listing and lookup leaves domain null
                        // and is skipped below.
                        domain = connect.domainLookupByID(runningDomains[item]);
                    } catch (Exception ex){
                        // lookup failures are ignored; the domain is skipped
                    }
                    // Running domains whose names start with "Zombie-" are left out of the
                    // snapshot.
                    if(domain != null 
                            && !domain.getName().startsWith("Zombie-")){
                        // Temporary bean used only to ask isDomainRunning; it is rebuilt below
                        // with the discovered MAC and plugin.
                        DomainBean vdb = new DomainBean(domain,null,lPlugin);
                        // Dom0 (ID 0) always gets a MAC lookup but no linked plugin. Other IDs get
                        // both only while running, otherwise an empty MAC and an empty plugin.
                        if (domain.getID()==0) {
                            macAddress = discoverMACAddress(Integer.toString(runningDomains[item]));
                        } else {
                        	if(logger.isFineEnabled()) {
                        		logger.fine("Thread: " + Thread.currentThread().getName() + " - looking for IP and MAC for " + item);
                        	}
                            if (vdb.isDomainRunning()) {
                                macAddress = discoverMACAddress(Integer.toString(runningDomains[item]));
                                lPlugin = discoverLinkedPlugin(domain.getName());
                            }
                        }
                        if(logger.isFineEnabled()) {
                        	logger.fine("Thread: " + Thread.currentThread().getName() + " - retrieveAllDomains: Creating domain bean for: " + item + " mac: " + macAddress);
                        }
                        vdb = new DomainBean(domain,macAddress,lPlugin);

                        // set VersionData
                        VersionPluginData vpData = AppRuntime.getInstance().getVersionData();
                        if (vpData != null) {
                            vdb.setVersionData(vpData.getVersionDataBean(vdb.getName()));
                        }

                        // Records Dom0 for getDom0.
                        if (domain.getID()==0) dom0=vdb;
                        // With a template installed, the display name comes from the OVF property
                        // "<domain name><separator>product". The value is null when that property
                        // is absent.
                        if (CurrentlyInstalledTemplateBean.isTemplateInstalled()) {
                            vdb.setDisplayName(TemplateBean.
                                    getOvfEnvProps().
                                    getProperty(domain.getName() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "product"));
                        }
                        domainsMap.put(vdb.getName(), vdb);
                        vdb.setCdomOrDomain0Ipv6();
                    }
                }

                // Names of defined but inactive domains. They are added after the running ones and
                // keyed by the listed name.
                String[] definedDomainNames = connect.listDefinedDomains();

                if(logger.isFineEnabled()) {
                	logger.fine("Thread: " + Thread.currentThread().getName() + " - retrieveAllDomains: Number of defined domains: " + definedDomainNames.length);
                    for (String item : definedDomainNames) {
                        logger.fine("Thread: " + Thread.currentThread().getName() + " - retrieveAllDomains: Found defined domain: " + item);
                    }
                }
                for ( int item=0; definedDomainNames!=null && item<definedDomainNames.length; item++ ) {
                    if (null != definedDomainNames[item]) {
                        // Discovery runs before the lookup, so a name that vanishes and is skipped
                        // below may still have been queried and cached in macAddresses.
                        String macAddress = discoverMACAddress(definedDomainNames[item]);
                        lPlugin = discoverLinkedPlugin(definedDomainNames[item]);
                        if(logger.isFineEnabled()) {
                        	logger.fine("Thread: " + Thread.currentThread().getName() + " - retrieveAllDomains: Creating domain bean for: " + item + " mac: " + macAddress );
                        }
                        Domain domain = null;
                        try {
                            domain = connect.domainLookupByName(definedDomainNames[item]);
                        }
                        catch(RuntimeException re) {
                            // Only a RuntimeException whose message contains "not found" skips the
                            // name. Any other one aborts the rebuild, because it is not caught as
                            // a LibvirtException below.
                            if (re.getMessage().contains("not found")) {
                                // domain is no longer defined - skip it
                                continue;
                            } else {
                                throw re;
                            }
                        }
                        
                        DomainBean vdb = new DomainBean(domain,macAddress,lPlugin);

                        // set VersionData
                        VersionPluginData vpData = AppRuntime.getInstance().getVersionData();
                        if (vpData != null) {
                            vdb.setVersionData(vpData.getVersionDataBean(definedDomainNames[item]));
                        }
                        
                        if (CurrentlyInstalledTemplateBean.isTemplateInstalled()) {
                            vdb.setDisplayName(TemplateBean.
                                    getOvfEnvProps().
                                    getProperty(domain.getName() + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "product"));
                        }
                        domainsMap.put(definedDomainNames[item], vdb);
                    } 
                }

                // Publishing the complete map resets lastRetrieved, which starts a new expiration
                // window.
                setDomains(domainsMap);

                // connection to Hypervisor seems to be re-established now, reset error log time
                lastErrorTime = -1L;

                // A LibvirtExceptionEvent carrying null is raised after every successful rebuild;
                // failures raise one carrying the exception.
                EventManager.getInstance().raiseEvent(new LibvirtExceptionEvent(null));
            }
            catch(LibvirtException e) {
                setDomains(domainsMap);
                EventManager.getInstance().raiseEvent(new LibvirtExceptionEvent(e));
                // Error throttling: the first failure after a success is logged, and later
                // failures are logged only after more than an hour (ERROR_REPORT_INTERVAL) has
                // passed. For example, failures at 0 min, 10 min and 61 min log at 0 and 61.
                if(lastErrorTime == -1L) {
                    lastErrorTime = System.currentTimeMillis();
                    if (suppressErrorCount <= 0) {
                        logger.error(e.getMessage(), e);
                    } else {
                        logger.info("suppressErrorCount=" + suppressErrorCount + " do not log error about " + e.getMessage());
                    }
                }
                else {
                    if(System.currentTimeMillis() - lastErrorTime > ERROR_REPORT_INTERVAL) {
                        lastErrorTime = System.currentTimeMillis();
                        if (suppressErrorCount <= 0) {
                            logger.error(e.getMessage(), e);
                        } else {
                            logger.info("suppressErrorCount=" + suppressErrorCount + " do not log error about " + e.getMessage());
                        }
                    }
                }    
            }
            finally {
                if(connect != null){
                    try{
                        connect.close();
                    } catch(Exception e){
                        logger.error(e.getMessage(), e);
                    }
                }
                // Cleared in finally, so the flag drops even when the rebuild throws.
                usingConnection = false;
                if(logger.isFineEnabled()) {
                	logger.fine("Thread: " + Thread.currentThread().getName() + " - leave retrieveAllDomains: " + domainsMap.size() + " domains");
                }
            }
        }
        
        protected static void suppressLibvirtErrorsForAWhile() {
            logger.info("suppressLibvirtErrorsForAWhile called: set suppressErrorCount=" + SUPPRESS_ERR_LIMIT);
            suppressErrorCount = SUPPRESS_ERR_LIMIT;
        }
        
        /**
         * Does not touch the cache. The bean always has an empty MAC and an empty plugin, and a
         * failed lookup propagates after the fine-level exit log.
         */
        protected static DomainBean lookupDomainByName(Connect connect, String domainName) throws LibvirtException{
            if(logger.isFineEnabled()) {
            	logger.fine("Thread: " + Thread.currentThread().getName() + " - enter lookupDomainByName: " + domainName);
            }

            Domain domain = null;
            try {
                domain = connect.domainLookupByName(domainName);
            }
            finally {
                if(logger.isFineEnabled()) {
                	logger.fine("Thread: " + Thread.currentThread().getName() + " - leave lookupDomainByName");
                }
            }
            
            return new DomainBean(domain,"",new LinkedPluginBean("",""));
        }
        
        // ================
        //  Cache related
        // ================
        protected static synchronized void cleanCache() {
            // Nulling the map is the only invalidation; the next getDomains call rebuilds it.
            domains = null;
        }
        
        /**
         * Triggers a rebuild only while dom0 is null. If no ID-0 domain was seen, this still
         * returns null.
         */
        protected static DomainBean getDom0 () {
            if(dom0==null) {
                getDomains();
            }
            return dom0;
        }
        
        /**
         * Synchronized, so concurrent readers wait while one thread rebuilds rather than each
         * connecting to libvirt.
         */
        protected static synchronized Map<String,DomainBean> getDomains(){
            // cleanCache() will be called if cache is expired
            if (DomainMonitor.domains!=null) {
                // Example with the default 3000 ms: a snapshot stored at t=10000 is still returned
                // at t=12500 and is rebuilt at t=13001.
                if (System.currentTimeMillis()-lastRetrieved > cacheExpirationInterval) {
                    cleanCache();
                }
            }

            // retrieveAllDomains() and cache it if cache is empty
            if (domains==null) {
                retrieveAllDomains();
            }

            // the result is reliable only after retrieveAllDomains(), otherwise it might be stale or even empty cache
            return domains;
        }
        
        /**
         * Returns null for a name missing from the snapshot, including a Zombie- domain or one
         * whose lookup failed.
         */
        protected static DomainBean getDomain(String domainName) {
            return getDomains().get(domainName);
        }
        
        /**
         * Callers are retrieveAllDomains inside a synchronized getDomains, which keeps the map
         * swap and the timestamp together.
         */
        private static void setDomains(Map<String, DomainBean> domains) {
            DomainMonitor.domains = domains;
            lastRetrieved = System.currentTimeMillis();
        }

        // =======================
        // DomainTransition cache
        // =======================
        protected static DomainTransition getTransition(String domainName) {
            // Unknown names get a fresh NOTRANSITION transition with ID -1 that is not stored.
            DomainTransition result = transitionTargets.get(domainName);
            
            if (result==null) {
                result = new DomainTransition(domainName, -1, DomainTransition.TransitionTo.NOTRANSITION);
            }
            
            return result;
        }

        /**
         * Wraps the arguments in a new DomainTransition and replaces any earlier entry for that
         * name.
         */
        protected static void putTransition(String domainName, int domainId, DomainTransition.TransitionTo transition) {
            putTransition(domainName, new DomainTransition(domainName, domainId, transition));
        }

        protected static void putTransition(String domainName, DomainTransition transition) {
            transitionTargets.put(domainName, transition);
        }
        
        /**
         * Returns null when the key is absent. The try/catch only logs unexpected map exceptions
         * and then returns "".
         */
        protected static String getMACAddress(String domainId) {
            String macAddress = "";
            try {
                macAddress = macAddresses.get(domainId);
            } catch(Exception ex){
                logger.error(ex.getClass() + ": " + ex.getMessage(), ex);
            }
            return macAddress;
        }
        
        protected static void putMACAddress(String domainId, String macAddress) {
            try {
                macAddresses.put(domainId, macAddress);
            } catch(Exception ex) {
                logger.error(ex.getClass() + ": " + ex.getMessage(), ex);
            }
        }
        /**
         * Uses the cached MAC when present; otherwise it asks the provider and stores the answer.
         * A null answer is stored too, but it still reads as a miss, so the provider is asked
         * again on the next rebuild.
         */
        protected static String discoverMACAddress (String domainId) {
            MACAddressProvider macAddressProvider = MACAddressProviderFactory.getMACAddressProviderInstance();
            String  macAddress =  getMACAddress(domainId);
            if(logger.isFineEnabled()) {
                logger.fine("Thread: " + Thread.currentThread().getName() + " - looking for MacAddress for: " + domainId + " with " + macAddressProvider.getClass().getName());
            }
            if(macAddress != null) {
                if(logger.isFineEnabled()) {
                    logger.fine("Thread: " + Thread.currentThread().getName() + " - found MAC address for: " + domainId + " :" + macAddress);
                }
                
            }
            else {
                if(logger.isFineEnabled()) {
                    logger.fine("Thread: " + Thread.currentThread().getName() + " - MAC address for: " + domainId + " not found");
                    logger.fine("Thread: " + Thread.currentThread().getName() + " - Invoking getMacAddress for " + domainId);
                }
                macAddress = macAddressProvider.getMACAddress(domainId);
                putMACAddress(domainId, macAddress);
            }
            if(logger.isFineEnabled()) {
                logger.fine("Thread: " + Thread.currentThread().getName() + " - returning MacAddress for: " + domainId + " - " + macAddress);
            }
            return macAddress; 
        }
        

        /**
         * Finds the template VM whose name matches the domain without regard to case and builds
         * its "linked" webhook URL. Any failure to reach the current template leaves vmBean null,
         * and the result is then an empty URL and an empty menu label.
         */
        private static LinkedPluginBean discoverLinkedPlugin (String domainName) {
            
            VMBean  vmBean = null;
            String url = "";
            String menuString = "";

            try {

                List<VMBean>  vmBeans  = AppRuntime.getInstance().getCurrentTemplate().getParsedTemplate().vmBeans;

                for (VMBean tmp:vmBeans) {
                    if (tmp.name.compareToIgnoreCase(domainName) ==0) {
                        vmBean = tmp;   
                        break;
                    }
                } 
            }
            catch (Exception ex) {
                //do nothing              
            }
                            
            if (vmBean != null && vmBean.jaltatiaSectionBean != null) {   
                 
                List<WebHookBean> webHookBeans = vmBean.jaltatiaSectionBean.getWebHookBeans(); 
                
                if (webHookBeans!=null && webHookBeans.size()>0) {
                    for (int i=0; i<webHookBeans.size();i++) {

                        // Every webhook of type "linked" is processed without a break, so with
                        // several, the last one decides url and menuString.
                        if ( webHookBeans.get(i).pluginType != null &&
                        		webHookBeans.get(i).pluginType.compareTo("linked") == 0 ) { 
  
                        	url = webHookBeans.get(i).getUrl();
                        	
                        	try {
                        		
                        		//Search for IP address in the adapter section
                        		//if IP address is found, it will be injected into the URL
                        		String  ipAddress = IPAddressProviderFactory.getIpAddressProviderInstance().getDomainIPAddress(domainName);
                        		
                        		if (ipAddress==null) ipAddress="null";
                        		
                        		//Searching for a property definition	
                        		if (url.indexOf("${")>=0) {
                        	
                        			String  replaceString = url.substring(url.indexOf("${"), url.lastIndexOf("}")+1);
                        			String  property = replaceString.substring(2,replaceString.length()-1);
                        			String  propertyValue = TemplateBean.
                                            getOvfEnvProps().
                                            getProperty(property);
                        				
                        			// When the property is undefined, propertyValue is null and
                        			// String.replace throws a NullPointerException; the catch
                        			// below then keeps the raw webhook URL.
                        			url = url.replace(replaceString, propertyValue);
                        		}                     
                        		else {
                        			
                        			if (url.indexOf("http")==0) {
                        				//URL is complete, and can be used as it is 
                        				url = webHookBeans.get(i).getUrl();
                        			}
                        			else {
                        				//URL is relative to the VApp address
                        				url = "http://" + ipAddress + webHookBeans.get(i).getUrl();
                        			}
                            	}
                            }
                        	catch (Exception ex) {
                        		// Any failure in IP lookup or substitution falls back to the
                        		// unmodified webhook URL.
                        		url = webHookBeans.get(i).getUrl();
                        	}
                        	menuString = "Manage";
                        
                        }
                    }    
                }
            }
            return new LinkedPluginBean(url,menuString);
        }
        // =======================
        // VNC Display handling
        // =======================
        protected static void resetNextVncDisplay() {
            // Makes the next getNextVncDisplay derive its value from libvirt ports again instead
            // of incrementing.
            lastAssignedVncDisplay = -1;
        }
        /**
         * Only the first call after a reset looks at libvirt. Later calls increment the remembered
         * value without checking ports, so they rely on displays being handed out only through
         * this method.
         */
        protected static synchronized int getNextVncDisplay() {
            if (lastAssignedVncDisplay<0) {
                lastAssignedVncDisplay = getNextVncDisplayLibvirt();
            }
            else {
                lastAssignedVncDisplay++;
            }
            
            return lastAssignedVncDisplay;
        }
        /**
         * Converts the highest VNC port in use to the display after it, with VNC displays numbered
         * from port 5900, and never returns below 10. For example, ports 5901 and 5915 give 5915 +
         * 1 - 5900 = 16, a highest port of 5903 gives 4, which is raised to 10, and no ports give
         * 10.
         */
        private static int getNextVncDisplayLibvirt() {
            int maxPort = 0;
            for (DomainBean db : getDomains().values()) {
                if (db.getVncPort()>maxPort) {
                    maxPort = db.getVncPort();
                }
            }
            
            int vncDisplay = 0;
            if (maxPort>0) {
                vncDisplay = maxPort + 1 - 5900;
            }
            
            if (vncDisplay<10) {
                vncDisplay = 10;
            }
            
            return vncDisplay;
        }
    }

    /**
     * Delegates by name; failures of the dump command are only logged, not thrown.
     */
    @Override
    public void dumpCore(DomainBean domain) throws Exception {
        dumpCore(domain.getName());
    }

    /**
     * Returns true only when the SSH command exits 0 and its trimmed stdout matches "enabled" by
     * StrUtil.theSame. A nonzero exit is logged and gives false.
     */
    @Override
    public boolean isCrashDumpEnabled(String domainName) {
        Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        logger.info("Trying to check whether crash coredump has been enabled for '" + domainName + "' ... ");
        CommandExecutorOutput output = executor.runSshCommand(SHOW_CRASH_COREDUMP_CONFIG_COMMAND + shellQuote(domainName));
        if(output.getExitValue() == 0) {
            logger.info("Successfully called '" + SHOW_CRASH_COREDUMP_CONFIG_COMMAND +
                        "' for '" + domainName + "'.  The returned value is '" + output.getOutput() + "'");
            if (!StrUtil.theSame(output.getOutput(), null)) {
                String config = output.getOutput().trim();
                if (StrUtil.theSame(config, "enabled")) {
                    return true;
                }
            }
        } else {
            logger.error("Failed to check coredump configuration for '" + domainName + "'. " + 
                    "exitCode: " + output.getExitValue() + ", " + "stderr: " + output.getError() + ", stdout: " + output.getOutput());
        }
        return false;
    }

    /**
     * A nonzero exit is logged with its exit code, stderr and stdout but does not throw, so
     * callers cannot tell success from failure by exceptions.
     */
    @Override
    public void dumpCore(String domainName) throws Exception {
        Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        logger.info("Trying to create core dump for '" + domainName + "' ... ");
        CommandExecutorOutput output = executor.runSshCommand(DUMP_CORE_COMMAND + shellQuote(domainName));
        if(output.getExitValue() == 0) {
            logger.info("Core dump for '" + domainName + "' has been successfully created");
        } else {
            logger.error("Failed to create core dump for '" + domainName + "'. " + 
                         "exitCode: " + output.getExitValue() + ", " + "stderr: " + output.getError() + ", stdout: " + output.getOutput());
        }        
    }

    /**
     * Runs the manager's disable command on Dom0 with no domain name appended and logs the outcome
     * without throwing.
     */
    @Override
    public void disableCoredump() {
        Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        logger.info("Trying to disable core dump ... ");
        CommandExecutorOutput output = executor.runSshCommand(DISABLE_COREDUMP_COMMAND);
        if(output.getExitValue() == 0) {
            logger.info("Core dump has been successfully disabled");
        } else {
            logger.error("Failed to disable core dump. " + 
                         "exitCode: " + output.getExitValue() + ", " + "stderr: " + output.getError() + ", stdout: " + output.getOutput());
        }        
    }
    
    /**
     * Runs virsh by name without a -c URL over SSH on Dom0, so the remote shell's default virsh
     * and connection apply. A nonzero exit gives an empty string.
     */
    @Override
    public String getDomainXml(DomainBean domain) {
        Dom0CommandExecutor executor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        CommandExecutorOutput output = executor.runSshCommand("virsh dumpxml " + shellQuote(domain.getName()));
        if(output.getExitValue() == 0) {
            return output.getOutput();
        }

        return "";
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it as one literal word. For example, a'b becomes 'a'\''b', and null becomes an empty quoted
     * argument.
     */
    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
