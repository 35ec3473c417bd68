/*
 * Session-scoped Seam component that backs a page for editing a libvirt domain's memory, maximum
 * memory, virtual CPU count, autostart flag and credit-scheduler weight and cap.
 * configure(DomainBean) loads the domain's current values into the bean's fields, along with the
 * upper bound on virtual CPUs. The JSF validators then check the values the user types in against
 * those fields. configure() or configure(String) pushes the fields back through DomainDataset,
 * reloads the domain, and records the outcome in statusOk and errorMessage. The class-level
 * Synchronized annotation with an unbounded timeout makes concurrent requests in one session wait
 * their turn, so the shared fields are not edited halfway by two calls at once.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.bean.SchedParameterBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.DomainDataset;

import java.util.List;
import java.util.Locale;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.libvirt.LibvirtException;

/**
 * This class provides the actions for configuring a domain
 * 
 */
@Scope(ScopeType.SESSION)
@Synchronized(timeout = Long.MAX_VALUE)
@Name("configureActionBean")
public class VAConfigureActionBean extends VABaseAction implements MessageConstants {

    private static final long serialVersionUID = 3819640643092797172L;

    /**
     * A single logger is shared by all instances; the many guarded fine and finest calls only
     * build their strings when that level is enabled.
     */
    private static Logger logger = LoggerHelper.getLogger(VAConfigureActionBean.class);

    private static final int DEFAULT_MIN_CPUS_VALUE = 1;

    /**
     * Used as the virtual CPU upper bound when the domain is not in a running-like state, and when
     * retrieveConfiguredMaxCpusValue has no domain or URL to read from.
     */
    private static final int DEFAULT_MAX_CPUS_VALUE = 32;

    private static final String XEN_SCHEDULER_CREDIT = "credit";
    /**
     * Default credit weight, used when the domain reports no weight parameter or an empty value
     * for it.
     */
    private static final int XEN_SCHEDULER_CREDIT_WEIGHT_VALUE = 256;
    /**
     * Default credit cap, used when the domain reports no cap parameter or an empty value for it.
     */
    private static final int XEN_SCHEDULER_CREDIT_CAP_VALUE = 0;
    /**
     * Scheduler parameter names are compared with equalsIgnoreCase, so a field named "Weight" or
     * "CAP" also matches.
     */
    private static final String XEN_SCHEDULER_CREDIT_WEIGHT = "weight";
    private static final String XEN_SCHEDULER_CREDIT_CAP = "cap";

    private List<DomainBean> domainList;

    private List<SelectItem> dropDownDomainList;

    /** Store the name of the domain to be configured */
    private String domainName;

    /**
     * Injected from and outjected to the session, so the page and other components see the domain
     * that was loaded by configure(DomainBean) or reloaded at the end of configure(String).
     */
    @In(required = false)
    @Out(required = false, scope = ScopeType.SESSION)
    private DomainBean domain;

    /**
     * Memory and maxMemory are boxed so an empty form field reaches the validators as null instead
     * of 0.
     */
    private Long maxMemory;

    private Long memory;

    /**
     * Also boxed so validateNrVcpus can tell a missing value from zero.
     */
    private Integer nrVcpus;

    /**
     * Lower bound checked by validateNrVcpus; it defaults to 1 and changes only through its
     * setter.
     */
    private int minVcpusValue = DEFAULT_MIN_CPUS_VALUE;

    /**
     * Upper bound checked by validateNrVcpus. It starts at 0, so every vCPU count is rejected
     * until configure(DomainBean) sets it from the domain or to DEFAULT_MAX_CPUS_VALUE.
     */
    private int maxVcpusValue;
    
    /**
     * Defaults to true and is overwritten from the domain only when the libvirt version is at
     * least 4000000.
     */
    private boolean autoStart = true;
    
    private SchedParameterBean schedulerParameters;
    
    /**
     * Only stored and exposed through its getter and setter; configure does not read it.
     */
    String schedulerType = XEN_SCHEDULER_CREDIT;
    
    
    /**
     * Boxed because validateSchedulerCreditWeight can receive null. It starts at 256 until
     * configure(DomainBean) reads the domain's own weight.
     */
    Integer schedulerCreditWeight = new Integer( XEN_SCHEDULER_CREDIT_WEIGHT_VALUE);	
    
    int schedulerCreditCap = XEN_SCHEDULER_CREDIT_CAP_VALUE;
    
    /**
     * Cached result of the last isDomainInRunningBlockedPausedOrNoState(DomainBean) call, which
     * the no-argument getter returns.
     */
    boolean domainInRunningBlockedPausedOrNoState = true;
    
    /**
     * False until a configure(String) run completes every update; each failed run sets it back to
     * false.
     */
    private boolean statusOk = false;

    /**
     * These four messages are looked up once, when the bean is created, using the JVM default
     * locale. The validators instead look up their messages per request using the view's locale.
     */
    private String memoryErrorMsg = ResourceBundleHelper.getInstance().getResourceValue("action.configure.memory.required", "A value for memory is required.", Locale.getDefault());
            
    private String maxMemoryErrorMsg = ResourceBundleHelper.getInstance().getResourceValue("action.configure.max.memory.required", "A value for maximum memory is required.", Locale.getDefault());
            
    private String nrVcpusErrorMsg = ResourceBundleHelper.getInstance().getResourceValue("action.configure.numberof.virtualcpus.required", "A value for Number of Virtual CPUs is required.", Locale.getDefault());
            
    private String schedulerCreditWeightErrorMsg = ResourceBundleHelper.getInstance().getResourceValue("action.configure.schedulercredit.weight.required", "Weight value for Credit Scheduler is required.", Locale.getDefault());

    /**
     * Holds the message of the last exception caught by a configure method.
     */
    private String errorMessage;
    
    /** Validate whether memSize is valid and within the bound */
    public void validateMemory(FacesContext context, UIComponent component, Object value) {
        logger.finest("Enter configureActionBean:validateMemory");        
        // The cast assumes the component's converter produced a Long; any other type throws
        // ClassCastException.
        Long memorySize = (Long) value;
        
        // Marking the UIInput invalid and queuing a message tied to its client id is what stops
        // JSF from applying the value and lets the page show the error beside the field.
        if (memorySize == null) {
            logger.fine("Memory size input is null");
            ((UIInput)component).setValid(false);
            // Uses the same key as memoryErrorMsg but with a different fallback text, so which
            // text appears depends on whether the key exists in the bundle.
            String errMsg = ResourceBundleHelper.getInstance().getResourceValue("action.configure.memory.required", "A valid memory Size has to be specified, minimum value is 1.", context.getViewRoot().getLocale());
            FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg);
            context.addMessage(component.getClientId(context), message);
        } else {
            long ms = memorySize;
            if (logger.isFineEnabled()) {
                logger.fine("Memory size input is: " + ms);
            }
            // Only a lower bound is enforced here. For example, -5 or 0 is rejected with "Invalid
            // memory size specified.  minimum Value is 1", while any positive value passes.
            if (ms < 1) {
                ((UIInput)component).setValid(false);
                
                Locale locale = context.getViewRoot().getLocale();                          
                
                Object[] msgArguments = {"minimum Value is 1"};
                
                String formattedMsg = ResourceBundleHelper.getInstance().formatMessage(
                        ResourceBundleHelper.getInstance().getResourceValue("action.configure.memory.InvalidValue", 
                                "Invalid memory size specified.  {0}", locale), msgArguments, locale);
                
                FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, formattedMsg, formattedMsg);
                context.addMessage(component.getClientId(context), message);           

            }
        }
        logger.finest("Leave configureActionBean:validateMemory ");   
    }

    /** Validate whether maxMemSize is valid and within the bound */
    public void validateMaxMemory(FacesContext context, UIComponent component, Object value) {
        logger.finest("Enter configureActionBean:validateMaxMemory");
        // Same structure as validateMemory, but for the maximum-memory field and with its own
        // message keys; there is no check that memory is not larger than maximum memory.
        Long maxMemorySize = (Long) value;
        if (maxMemorySize == null) {
            logger.fine("Max Memory size input is null");
            ((UIInput)component).setValid(false);
            String errMsg = ResourceBundleHelper.getInstance().getResourceValue("action.configure.max.memory.required", "A valid maximum memory Size has to be specified, minimum value is 1.", context.getViewRoot().getLocale());
            FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg);
            context.addMessage(component.getClientId(context), message);
        } else {
            long ms = maxMemorySize;
            if (logger.isFineEnabled()) {
                logger.fine("Max Memory size input is: " + ms);
            }
            // Rejects 0 and negative values only; the fixed text is substituted for {0} in the
            // bundle pattern.
            if (ms < 1) {
                ((UIInput)component).setValid(false);
                
                Locale locale = context.getViewRoot().getLocale();                          
                
                Object[] msgArguments = {"minimum Value is 1"};
                
                String formattedMsg = ResourceBundleHelper.getInstance().formatMessage(
                        ResourceBundleHelper.getInstance().getResourceValue("action.configure.max.memory.InvalidValue", 
                                "Invalid maximum memory size specified.  {0}", locale), msgArguments, locale);
                
                FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, formattedMsg, formattedMsg);
                context.addMessage(component.getClientId(context), message);
            }
        }
        logger.finest("Leave configureActionBean:validateMaxMemory ");
    }
    
    /** Validate whether nrVcpus is valid and within the bounds */
    public void validateNrVcpus(FacesContext context, UIComponent component, Object value) {
        logger.finest("Enter configureActionBean:validateNrVcpus");
        Integer nrVirtualCpus = (Integer) value;
        if (nrVirtualCpus == null) {
            logger.fine("nrVcpus input is null");
            ((UIInput)component).setValid(false);
            String errMsg = ResourceBundleHelper.getInstance().getResourceValue("action.configure.numberof.virtualcpus.required", "A valid Number of Virtual Cpus value has to be specified, minimum value is 1.", context.getViewRoot().getLocale());
            FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg);
            context.addMessage(component.getClientId(context), message);
        } else {
            int nVcpus = nrVirtualCpus;            
            if (logger.isFineEnabled()) {
                logger.fine("nrVcpus input is: " + nVcpus);
            }
            // Both bounds come from fields, so the result depends on configure(DomainBean) having
            // run first. For example, with min 1 and max 4, an input of 6 yields "Value needs to
            // be between 1 and 4"; with max still 0, every input is rejected.
            if (nVcpus < minVcpusValue || nVcpus > maxVcpusValue) {
                ((UIInput)component).setValid(false);
                
                Object[] msgArguments = {String.valueOf(minVcpusValue), String.valueOf(maxVcpusValue) };
                
                Locale locale = context.getViewRoot().getLocale();  
                
                String formattedMsg = ResourceBundleHelper.getInstance().formatMessage(
                        ResourceBundleHelper.getInstance().getResourceValue("action.configure.numberof.virtualcpus.InvalidValue",
                                "Invalid number of virtual CPUs specified.  Value needs to be between {0} and {1}", locale), msgArguments, locale);
                
                FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, formattedMsg, formattedMsg);
                context.addMessage(component.getClientId(context), message);
                
            }
        }
        logger.finest("Leave configureActionBean:validateNrVcpus ");
    }
    
    /**
     * Checks the credit weight field: null is reported as required, and otherwise the value must
     * lie in the inclusive range 1 to 65535.
     */
    public void validateSchedulerCreditWeight(FacesContext context, UIComponent component,
            Object value) {
        logger.finest("Enter configureActionBean:validateSchedulerCreditWeight");
        Integer scWeight = (Integer) value;
        if (scWeight == null) {
            logger.fine("schedulerCreditWeight input is null");
            ((UIInput) component).setValid(false);
            String errMsg = ResourceBundleHelper.getInstance().getResourceValue("action.configure.schedulercredit.weight.required",
                   
                    "Weight value for Credit Scheduler is required.",  context.getViewRoot().getLocale());
            FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg);
            context.addMessage(component.getClientId(context), message);
        } else {
            int weight = scWeight ;
            if (logger.isFineEnabled()) {
                logger.fine("schedulerCreditWeight input is: " + weight);
            }
            
            // Example: 0 and 70000 are rejected, while 1, 256 and 65535 are accepted. Unlike the
            // other validators, the message takes no arguments.
            if ((weight < 1) || (weight > 65535)) {
              ((UIInput) component).setValid(false);
              String errMsg = ResourceBundleHelper.getInstance().getResourceValue("action.configure.schedulercredit.weight.invalid",                                   
                      "Invalid weight value specified for Credit Scheduler. Value needs to be between 1 and 65535",  context.getViewRoot().getLocale());              
              
              FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg);
              context.addMessage(component.getClientId(context), message);              
              
            }
        }
        logger.finest("Leave configureActionBean:validateSchedulerCreditWeight ");
    }

    
    /**
     * In case when this method is invoked (domainName is not provided), the 
     * domainName will be determined by invoking getDomainName()
     */
    public void configure() {        
        // Relies on domainName having been stored earlier, normally by configure(DomainBean); if
        // it was never set, the lookup below runs with a null name.
        configure(getDomainName());  
    }

    /**
     * Configures the domain given the domain name
     * @param domName
     */
    public void configure(String domName) {
        // Stored first so that both the catch blocks and the final reload use this name.
        setDomainName(domName);
        logger.fine("VAConfigureActionBean.configure(domName) called.");  

        try {
            DomainDataset dataset = DataManager.getInstance().getDomainDataset();                                 
            
            // The result is not checked for null; it is passed unchanged to every update below.
            DomainBean domainToBeConfigured = dataset.getDomain(getDomainName());
            
            if (logger.isFineEnabled()) {
                logger.fine("---------- domain to be configured is: " + (domainToBeConfigured == null ? "null" : domainToBeConfigured.getName()));
            }
            
            // The updates run one after another. If one throws, the remaining ones are skipped,
            // and this method does not undo the updates that already ran.
            configureMemory(dataset, domainToBeConfigured, memory);
            configureMaxMemory(dataset, domainToBeConfigured, maxMemory);
            configureVcpus(dataset, domainToBeConfigured, nrVcpus);            
            // The server URL and the libvirt version are passed through so the dataset can decide
            // how to apply autostart.
            configureAutoStartCommand(dataset, domainToBeConfigured, autoStart, AppRuntime.getInstance().getServerConfig().getServerUrl(), dataset.getVersion());
            
            if (logger.isFinestEnabled()) {            
                logger.finest("Domain State Running Or, Blocked Or Paused or NoState? : " + isDomainInRunningBlockedPausedOrNoState());
            }
            //Configure scheduler parameters only if the domain is in Running Or, Blocked Or Paused or NoState
            if (isDomainInRunningBlockedPausedOrNoState(domainToBeConfigured)) {
                if (logger.isFinestEnabled()) {
                    logger.finest("Not configuring Scheduler parameters as the Domain is Not in 'Running', 'Blocked', 'Paused' or 'NoState'");
                }  
                // Scheduler weight and cap are written only for running, blocked, paused or
                // no-state domains. The call above also refreshes the cached state flag.
                configureSchedulerParametersCommand(dataset, domainToBeConfigured, schedulerCreditWeight, schedulerCreditCap, AppRuntime.getInstance().getServerConfig().getServerUrl());
            }
            
            // Re-reads the domain after the updates so the outjected session value shows the new
            // settings.
            domain = dataset.getDomain(getDomainName());            
        } catch ( LibvirtException e ) {
            logger.error("LibvirtException. Error occured while configuring Domain: [" + getDomainName() + "] - " + e.getMessage());
            statusOk = false;
            if (logger.isFineEnabled()) {
                logger.fine("Setting error message to: [" + e.getMessage() + "]");
            }
            setErrorMessage(e.getMessage());
            
            // Returning here skips the statusOk = true below, so the page sees a failure together
            // with the exception text.
            return;
        } catch ( Exception e ) {
            logger.error("Exception. Error occured while configuring Domain: [" + getDomainName() + "] - " + e.getMessage());
            statusOk = false;
            if (logger.isFineEnabled()) {
                logger.fine("Setting error message to: [" + e.getMessage() + "]");
            }
            setErrorMessage(e.getMessage());
            
            return;
        }
        
        // Reached only when every update, and the reload, finished without throwing.
        statusOk = true;
        
    }

    /**
     * Configures the domain by using domainInput.  Returns a navigation string
     */
    public String configure(DomainBean domainInput) throws Exception {
        logger.info("VAConfigureActionBean.configure(domainInput) called.");  
        logger.info("Domain to be configured is: " + domainInput.getName());
        // Both the domain and its name are saved before the lookup, so a later configure() call
        // can work on the same domain even if loading fails.
        setDomain(domainInput);  //save the current domain
        setDomainName(domainInput.getName());
                        
        try {
            DomainBean virDomain = null;
            DomainDataset dataset = DataManager.getInstance().getDomainDataset();    
           
            // getDomain is retried until it returns a domain. An exception or a null result causes
            // a 200 ms pause before the next attempt. InterruptedException from the sleep leaves this
            // method, because only LibvirtException is caught below.
            while (virDomain == null) {
                try {
                    virDomain = dataset.getDomain(getDomainName());
                } catch (Exception e) {
                    logger.info("waiting for dataset or virDomain");
                }
                if (virDomain == null) {
                    Thread.sleep (200);
                }
            }

            // These three values fill the form; the validators later check the user's edits of
            // them.
            setMemory( virDomain.getInfo().getMemory() );
            setMaxMemory( virDomain.getInfo().getMaxMem() );        
            setNrVcpus( virDomain.getInfo().getNrVirtCpu() );
            
            //Picking up the 'autoStart' value only when the libvirt version is at least 4.0.0
            if ( dataset.getVersion() >= 4000000L ) {
                // Below that version, autoStart keeps whatever value it already had, which is true
                // for a new bean.
                setAutoStart( virDomain.getAutoStart() );
            }
            
            //Getting the weight and cap parameter only if the domain is in Running Or, Blocked Or Paused or NoState
            if (isDomainInRunningBlockedPausedOrNoState(virDomain)) {                
                if (logger.isInfoEnabled()) {
                    logger.info ("Domain: " + virDomain.getName() + " is in 'RunningBlockedPausedOrNoState'");
                }
                DomainBean vdb = virDomain;
                // Both helpers fall back to 256 for weight and 0 for cap when the domain reports
                // no such parameter.
                setSchedulerCreditWeight(getCreditSchedulerWeightValue(vdb, XEN_SCHEDULER_CREDIT_WEIGHT_VALUE));
                setSchedulerCreditCap ( getCreditSchedulerCapValue(vdb, XEN_SCHEDULER_CREDIT_CAP_VALUE) );
                
                // This value becomes the upper bound used by validateNrVcpus for this domain.
                setMaxVcpusValue(retrieveConfiguredMaxCpusValue(virDomain, AppRuntime.getInstance().getServerConfig().getServerUrl()));
                
            } else {
                // Domains in any other state, such as shut off, get the fixed bound of 32 and keep
                // their previous weight and cap fields.
                setMaxVcpusValue(DEFAULT_MAX_CPUS_VALUE);
            }
        } catch (LibvirtException se) {          
            logger.error("Error occured while configuring Domain: [" + getDomainName() + "] - " + se.getMessage());       
            statusOk = false;
            if (logger.isInfoEnabled()) {
                logger.info("Setting error message to: [" + se.getMessage() + "]");
            }
            setErrorMessage(se.getMessage());
        }
        
        // The same page is returned on success and on libvirt failure, so the page can show either
        // the loaded values or errorMessage.
        return "/vmmanager/va-configure.xhtml";
    }

    /**
     * Configure the maximum memory of the domain
     * 
     * @param dataset
     * @param domainToBeConfigured
     * @param maxMemory
     * @throws LibvirtException
     */
    private void configureMaxMemory(DomainDataset dataset, DomainBean domainToBeConfigured, Long maxMemory) throws LibvirtException {        
        dataset.updateMaxMemory(domainToBeConfigured, maxMemory);
    }

    public int getMinVcpusValue() {
        return minVcpusValue;
    }

    public void setMinVcpusValue(int minVcpusValue) {
        this.minVcpusValue = minVcpusValue;
    }

    public int getMaxVcpusValue() {
        return maxVcpusValue;
    }

    public void setMaxVcpusValue(int maxVcpusValue) {
        this.maxVcpusValue = maxVcpusValue;
    }
     
    private void configureMemory(DomainDataset dataset, DomainBean domainToBeConfigured, Long memory) throws LibvirtException {
        dataset.updateMemory(domainToBeConfigured, memory);
    }
    
    private void configureVcpus(DomainDataset dataset, DomainBean domainToBeConfigured, Integer nrVcpus) throws LibvirtException {
        dataset.updateVcpus(domainToBeConfigured, nrVcpus);
    }
    
    private void configureAutoStartCommand(DomainDataset dataset, DomainBean domainToBeConfigured, boolean autoStart, String url, long libvirtVersion) throws Exception {
        dataset.updateAutoStart(domainToBeConfigured, autoStart, url, libvirtVersion);
    }
    
    private void configureSchedulerParametersCommand(DomainDataset dataset, DomainBean domainToBeConfigured, Integer schedulerCreditWeight, int schedulerCreditCap, String url) throws Exception {
        dataset.updateSchedulerParametersCommand(domainToBeConfigured, schedulerCreditWeight, schedulerCreditCap, url);
    }

 
    /**
     * Scans the domain's scheduler parameters for a field named "weight" and parses its value. If
     * the field is missing or its value is null or empty, defaultWeight is returned. If several
     * weight fields are present, the last non-empty one wins. For example, parameters weight="512"
     * and cap="0" give 512, and no weight field gives 256.
     */
    private int getCreditSchedulerWeightValue(DomainBean virDomainBean, int defaultWeight) throws LibvirtException {
        int weight = defaultWeight;      
        
        if (virDomainBean == null) {
            return weight;
        }
      
        // The array may be null; in that case the loop is skipped and the default is kept.
        SchedParameterBean[] schedulerBeans = virDomainBean.getSchedulerParameters();
        
            
        if (logger.isFinestEnabled()) {            
            logger.finest("getting weight value for scheduler for domain: " + virDomainBean.getName());
        }        
        
        boolean foundWeight = false;    
        if (schedulerBeans != null) {
            for (SchedParameterBean virSchedParameterBean : schedulerBeans) {
                if (XEN_SCHEDULER_CREDIT_WEIGHT.equalsIgnoreCase(virSchedParameterBean.getField())) {
                    String currentWeight = virSchedParameterBean.getValue();
                    foundWeight = true;
                    if (logger.isFinestEnabled()) {                    
                        logger.finest("Found scheduler field weight.  Value is: " + currentWeight);         
                    }
                    if (currentWeight != null && currentWeight.length() > 0) {
    
                        // A non-numeric value throws NumberFormatException from here, and the
                        // exception passes through the caller.
                        weight = Integer.parseInt(currentWeight);        
    
                    }
                }
            }
        }
        
        if (logger.isInfoEnabled()) {
            logger.info("Found weight = [" + foundWeight + "] Current Credit Scheduler Weight for domain: " + virDomainBean.getName() + " is: " + weight);
        }
 
        return weight;
    }
    
    /**
     * Mirrors getCreditSchedulerWeightValue for the "cap" field. It returns defaultCap when the
     * domain is null, when the field is missing, or when the value is empty; otherwise it returns
     * the last parsed cap. For example, cap="50" gives 50.
     */
    private int getCreditSchedulerCapValue(DomainBean virDomainBean, int defaultCap)
            throws LibvirtException {
        int cap = defaultCap;

        if (virDomainBean == null) {
            return cap;
        }

        SchedParameterBean[] schedulerBeans = virDomainBean.getSchedulerParameters();

        if (logger.isFinestEnabled()) {
            logger.finest("getting cap value for scheduler for domain: " + virDomainBean.getName());
        }

        boolean foundCap = false;
        if (schedulerBeans != null) {
            for (SchedParameterBean virSchedParameterBean : schedulerBeans) {
                
                // Each parameter name is logged at info level, so every load of a running-like
                // domain writes one line per parameter.
                if (logger.isInfoEnabled()) {
                    logger.info("looking at scheduler bean's field: " + virSchedParameterBean.getField());
                }
                
                if (XEN_SCHEDULER_CREDIT_CAP.equalsIgnoreCase(virSchedParameterBean.getField())) {
                    String currentCap = virSchedParameterBean.getValue();
                    foundCap = true;
                    if (logger.isFinestEnabled()) {
                        logger.finest("Found scheduler field cap.  Value is: " + currentCap);
                    }
                    if (currentCap != null && currentCap.length() > 0) {

                        // Like the weight, a non-numeric cap throws NumberFormatException out to
                        // the caller.
                        cap = Integer.parseInt(currentCap);

                    }
                }
            }
        }
        
        if (logger.isInfoEnabled()) {
            logger.info("Found cap = [" + foundCap + "] Current Credit Scheduler Cap for domain: " + virDomainBean.getName() + " is: " + cap);
        }

        return cap;
    }
    
    
    
    /**
     * Retrieve the configured maximum virtual cpus that can be configured.
     * This value is retrieved from the domain.
     * 
     * @param domainInput
     * @param connectionUrl
     * @return the domain's maximum virtual cpus, or the default if the domain or url is missing
     * @throws LibvirtException
     */
    private int retrieveConfiguredMaxCpusValue(DomainBean domainInput, String connectionUrl) throws LibvirtException {
        int configuredMaxCpusValue = DEFAULT_MAX_CPUS_VALUE;
        logger.fine("retrieveConfiguredMaxCpusValue called...");
        
        // A null domain, or a null or empty URL, short-circuits to 32. Otherwise the URL is only
        // checked here, and the bound comes from the domain itself.
        if (domainInput == null || connectionUrl == null || connectionUrl.length() == 0) {
            return configuredMaxCpusValue;
        }
        
        configuredMaxCpusValue = domainInput.getMaxVcpus();                

        logger.fine("configuredMaxCpusValue = [" + configuredMaxCpusValue + "]");

        return configuredMaxCpusValue;
    }
    
    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
    
    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public SchedParameterBean getSchedulerParameters() {
        // Created on first access, so page bindings on the scheduler parameters never see null.
        if (schedulerParameters == null) {
            schedulerParameters = new SchedParameterBean();
        }
        return schedulerParameters;
    }

    public void setSchedulerParameters(SchedParameterBean schedulerParameters) {
        this.schedulerParameters = schedulerParameters;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public boolean isStatusOk() {
        return statusOk;
    }


    public void setStatusOk(boolean statusOk) {
        this.statusOk = statusOk;
    }   
    
    public DomainBean getDomain() {
        if (logger.isFineEnabled()) {
           logger.fine("---------- configureActionBean.getDomain() called with domainValue: " + (domain == null ? "null" : domain.getName()) + "----------");
        }
        return domain;
        
    }
        
    public void setDomain(DomainBean domain) {
        if (logger.isFineEnabled()) {
           logger.fine("----------configureActionBean.setDomain() called ----------");
        }
        this.domain = domain;
    }
    
    public Long getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(Long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public Long getMemory() {
        return memory;
    }

    public void setMemory(Long memory) {
        this.memory = memory;
    }

    public Integer getNrVcpus() {
        return nrVcpus;
    }

    public void setNrVcpus(Integer nrVcpus) {
        this.nrVcpus = nrVcpus;
    }
    
    public String getSchedulerType() {
        return schedulerType;
    }
    
    public void setSchedulerType(String schedulerType) {
        this.schedulerType = schedulerType;
    }
    
    public Integer getSchedulerCreditWeight() {
        return schedulerCreditWeight;
    }
    
    public void setSchedulerCreditWeight(Integer schedulerCreditWeight) {
        this.schedulerCreditWeight = schedulerCreditWeight;
    }
    
    public int getSchedulerCreditCap() {
        return schedulerCreditCap;
    }
    
    public void setSchedulerCreditCap(int schedulerCreditCap) {
        this.schedulerCreditCap = schedulerCreditCap;  
    }
    
    public boolean isDomainInRunningBlockedPausedOrNoState() {
      return domainInRunningBlockedPausedOrNoState;
    }
    
    /**
     * Classifies the domain's current libvirt state and caches the answer in the field read by the
     * no-argument overload. Running, blocked, paused and no-state give true; every other state,
     * such as shut off or crashed, gives false. A null domain throws NullPointerException at
     * getInfo().
     */
    public boolean isDomainInRunningBlockedPausedOrNoState(DomainBean virDomain) throws LibvirtException {
        
        switch(virDomain.getInfo().getState()) {
        case VIR_DOMAIN_RUNNING:
          setDomainInRunningBlockedPausedOrNoState(true);
          break;
        case VIR_DOMAIN_BLOCKED:
          setDomainInRunningBlockedPausedOrNoState(true);
          break;
        case VIR_DOMAIN_PAUSED:
          setDomainInRunningBlockedPausedOrNoState(true);
          break;
        case VIR_DOMAIN_NOSTATE:
          setDomainInRunningBlockedPausedOrNoState(true);
          break;
        default:
          setDomainInRunningBlockedPausedOrNoState(false);  
          break;
        }
        
        return domainInRunningBlockedPausedOrNoState;
    }
    
    public void setDomainInRunningBlockedPausedOrNoState(boolean domainInRunningBlockedPausedOrNoState) {
      this.domainInRunningBlockedPausedOrNoState = domainInRunningBlockedPausedOrNoState;
    }
        
    public String getMemoryErrorMsg() {
        return memoryErrorMsg;
    }

    public void setMemoryErrorMsg(String memoryErrorMsg) {
        this.memoryErrorMsg = memoryErrorMsg;
    }

    public String getMaxMemoryErrorMsg() {
        return maxMemoryErrorMsg;
    }

    public void setMaxMemoryErrorMsg(String maxMemoryErrorMsg) {
        this.maxMemoryErrorMsg = maxMemoryErrorMsg;
    }

    public String getNrVcpusErrorMsg() {
        return nrVcpusErrorMsg;
    }

    public void setNrVcpusErrorMsg(String nrVcpusErrorMsg) {
        this.nrVcpusErrorMsg = nrVcpusErrorMsg;
    }

    public String getSchedulerCreditWeightErrorMsg() {
        return schedulerCreditWeightErrorMsg;
    }

    public void setSchedulerCreditWeightErrorMsg(String schedulerCreditWeightErrorMsg) {
        this.schedulerCreditWeightErrorMsg = schedulerCreditWeightErrorMsg;
    }
    
    
}
