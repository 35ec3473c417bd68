package com.jaltatia.vsp.webconsole.system.lifecycle;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.vsp.common.workflow.Workflow;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.logging.MsgCodes;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.template.JaltatiaSectionBean;
import com.jaltatia.vsp.webconsole.template.SanityHookBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateParser;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflowLocator;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.DomainDataset;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.xmlbeans.XmlException;
import org.jdom.JDOMException;
import org.libvirt.DomainInfo;

public class VALifeCycleManager{

	private static Logger logger = LoggerHelper.getLogger(VALifeCycleManager.class);

	protected static final int RETRY_LIMIT = 2;
	private static final int DOMAIN_FAULT = 4;
	private static final int HEARTBEAT_RECOVERY_COUNT = 2;
	private static final int HEARTBEAT_FAULT_COUNT = 4;
	private static final int DOMAIN_START_DELAY = 30;                   // 30 seconds
	private static final int DOMAIN_FREQUENCY = 20;                     // 20 seconds
	private static final int HEARTBEAT_START_DELAY = 30;                // 30 seconds
	private static final int HEARTBEAT_FREQUENCY = 20;                  // 20 seconds
	private static final int HEARTBEAT_RESPONSE_DELAY = 10;             // 10 seconds

	protected Timer timer = new Timer();
	private static VALifeCycleManager instance = null;

	private static Map<String, HeartBeatState> heartBeatStateMap = Collections.synchronizedMap(new HashMap <String, HeartBeatState>());
	private static Map<String, Integer> heartBeatFailureMap = Collections.synchronizedMap(new HashMap <String, Integer>());
	private static Map<String, Integer> domainStateFailureMap =  Collections.synchronizedMap(new HashMap <String, Integer>());
	private static Map<String, Boolean> coredumpStateMap = Collections.synchronizedMap(new HashMap <String, Boolean>());
	private static Map<String, PushTimerTask> pushTimerTaskMap = Collections.synchronizedMap(new HashMap<String, PushTimerTask>());


	// key = domainName, value = SanityPullDef instance defined to do the sanity checking for the domain
	protected Map<String, SanityPullDef> sanityPullDefMap = Collections.synchronizedMap(new HashMap<String, SanityPullDef>());

	// key = vmName, value = SanityPushDef instance defined to do the sanity checking for the guest domain
	protected Map<String, SanityPushDef> sanityPushDefMap = Collections.synchronizedMap(new HashMap<String, SanityPushDef>());

	private static boolean started = false;
	protected boolean hasTemplateInstalled = false;
	
	protected VALifeCycleManager() {
		
	}
	
	public synchronized void start() {
		logger.info("start()-> entered");
		
		if (started) {
			logger.info("start()-> the manager has started, can not be re-started before stop first");
			return;
		}
		
		if (timer != null ) {
            logger.info("start()-> clean up timer and states repository");
            timer.cancel();
            timer = null;
            heartBeatStateMap = Collections.synchronizedMap(new HashMap<String, HeartBeatState>());
            heartBeatFailureMap = Collections.synchronizedMap(new HashMap<String, Integer>());
            domainStateFailureMap = Collections.synchronizedMap(new HashMap<String, Integer>());
		}	
		
		timer = new Timer();

		// schedule a domain state timer to check domains state periodically
		TimerTask domainStateTimerTask = new DomainStateTimerTask();
        
		// First run the timer task after a delay. This is to avoid checking domain state during domain boots up process
		timer.schedule(domainStateTimerTask, DOMAIN_START_DELAY*1000, DOMAIN_FREQUENCY*1000);
		List<DomainBean> domains = getDomains();
		for (DomainBean domain : domains) {
			domainStateFailureMap.put(domain.getName(), 0);
		}

		checkInstalledTemplate();
		started = true;
	}
	
	protected void startPullTimerTask() {
		logger.info("startPullTimerTask()-> entered");

		if (hasTemplateInstalled == false) {
			logger.info("startPullTimerTask()-> no template has installed");
			return;
		}

		logger.info("startPullTimerTask()-> found " + sanityPullDefMap.size() + " plugins");
		for(String domainName : sanityPullDefMap.keySet()) {
			SanityPullDef plugin = sanityPullDefMap.get(domainName);
			logger.info("startPullTimerTask()-> plugin = " + plugin);

			if (plugin == null || plugin.name == null) {
				continue;
			}

			logger.info("startPullTimerTask()-> plugin.name = " + plugin.name);

			DomainBean bean = DataManager.getInstance().getDomainDataset().getDomain(domainName);
			if (bean == null) {
				logger.warn("startPullTimerTask()-> bean = null for domain "+ domainName +". It may not be a prolbem if DataManager has not read the just installed domain yet.");
			}

			heartBeatFailureMap.put(domainName, 0);

			String directory = TemplateBean.getPluginDestination(TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN, plugin.virtualSystemCollectionId, domainName, plugin.pluginType);
			String scriptUrl = directory + File.separator + plugin.name;

			String user = null;
			Properties runtimeProps = AppRuntime.getInstance().getVspProperties();
			if (runtimeProps != null) {
				user = runtimeProps.getProperty("VSP_VM_USER");
			}

			if (user != null) {
				logger.info("startPullTimerTask()-> scriptUrl = " + scriptUrl);

				String props = TemplateBean.getAggregatePropertiesFile(plugin.virtualSystemCollectionId);
				String options = " -e " +    props;

				if (plugin.parameterString != null) {
					scriptUrl = scriptUrl + " " + plugin.parameterString;
				}
				scriptUrl = scriptUrl + options;
				String[] command = new String[] { "sudo", "/sbin/runuser", "-c", scriptUrl, "-G", "vsplog", user };

				PullTimerTask heartBeat = new PullTimerTask(domainName, command, directory, plugin.startDelay, plugin.responseDelay);
				timer.schedule(heartBeat, plugin.startDelay*1000, plugin.frequency*1000);
				logger.info("startPullTimerTask()-> scheduled task with startDelay = " + plugin.startDelay +", frequency = " + plugin.frequency);
			} else {
				logger.error("Unable to retrieve VSP_VM_USER");
			}
		}
		logger.info("startPullTimerTask()-> done");

	}
	
	public synchronized void stop() {
		logger.info("stop() entered");
		if (timer != null) {
			timer.cancel();
		}
		started = false;
	}
	
	public synchronized void restart() {
		logger.info("restart() entered");
		stop();
		start();
	}

    public static final synchronized VALifeCycleManager getInstance() {
        if (instance == null) {
            instance = new VALifeCycleManager();
        }
        return instance;
    }
    
    
    /**
	 * This method is to increase failure times by 1.
	 * 
	 * @param      String domainName
	 * @return     boolean the failure times has increased by 1 or not
	 */
	public synchronized boolean increaseHeartBeatFailure(String domainName) {
	    Integer failure = heartBeatFailureMap.get(domainName);
	    logger.fine("increaseHeartBeatFailure()-> failure = " + failure);
        if(failure != null) { 
            failure = failure+1;
            heartBeatFailureMap.put(domainName, failure);
            return true;
        } else { // failure is null
            return false;
        }
    }

	public synchronized HeartBeatState getHeartBeatState(String domainName){
		if(isDomainRunning(domainName)){
			return heartBeatStateMap.get(domainName);
		}
		return null;
	}

	public synchronized void storeHeartBeatState(String domainName, HeartBeatState heartBeatState){
		heartBeatStateMap.put(domainName, heartBeatState);
	}
	
	/**
	 * This method is to reset the heartbeat failure count and the coredump state.
	 * 
	 * @param      String domainName
	 * @return     boolean reset or not
	 */
	public synchronized boolean resetHeartBeatFailure(String domainName) {
        Integer failure = heartBeatFailureMap.get(domainName);
        logger.fine("resetHeartBeatFailure()-> domainName = " + domainName +", failure = " + failure);
        if(failure != null) { 
            failure = 0;
            heartBeatFailureMap.put(domainName, failure);
            coredumpStateMap.put(domainName, false);
            return true;
        } else { // failure is null
            return false;
        }
    }
	
	/**
	 * This method is to increase failure times by 1.
	 * 
	 * @param      String domainName
	 * @return     boolean the failure times has increased by 1 or not
	 */
	public synchronized boolean increaseDomainStateFailure(String domainName) {
        Integer failure = domainStateFailureMap.get(domainName);
        logger.fine("increaseDomainStateFailure()-> domainName = " + domainName +", failure = " +failure);
        if(failure != null) { 
            failure = failure + 1;
            domainStateFailureMap.put(domainName, failure);
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * This method is to reset failure count.
	 * 
	 * @param domainName
	 * @return boolean reset or not
	 */
	public synchronized boolean resetDomainStateFailure(String domainName) {
        Integer failure = domainStateFailureMap.get(domainName);
        logger.fine("resetDomainStateFailure()-> domainName = " + domainName +", failure = " +failure);
        if(failure != null) { 
            failure = 0;
            domainStateFailureMap.put(domainName, failure);
            return true;
        } else { // failure is null
            return false;
        }
    }
	
	public List<DomainBean> getDomains() {
		logger.fine("enter: getDomains()");
		
		Map<String, DomainBean> newDomains = DataManager.getInstance().getDomainDataset().getDomains();
        List<DomainBean> domainBeans = Collections.synchronizedList(new ArrayList<DomainBean>());

        if (newDomains != null) {
            Collection<DomainBean> coll = newDomains.values();
            for (DomainBean domain : coll) {
                logger.fine("gotDomains()-> domain = " + domain.getName());
                domainBeans.add(domain);
            }
        }
        logger.fine("leave: getDomains(): " + domainBeans.size() + " domains");
        return domainBeans;
    }

	/**
	 * This method is to get a list of domains which don't have a sanity plugin defined.
	 * 
	 * @return all the domains that don't have a sanity plugin defined
	 */
	public List<DomainBean> getDomainsWithNoSanityDefined() {
		logger.fine("enter: getDomainsWithNoSanityDefined()");
		
		List<DomainBean> allDomains = getDomains();
		List<DomainBean> domainWithNoSanityDefined = Collections.synchronizedList(new ArrayList<DomainBean>());
		
		if (allDomains != null) {
			for (DomainBean domain : allDomains) {	
				String domainName = domain.getName();
				if (sanityPullDefMap.get(domainName) == null && sanityPushDefMap.get(domainName) == null) {
					logger.fine("getDomainsWithNoSanityDefined()-> domain = " + domain.getName() +" doesn't have sanity defined");
					domainWithNoSanityDefined.add(domain);
				}	
			}
		}
		logger.fine("leave: getDomainsWithNoSanityDefined(): " + domainWithNoSanityDefined.size()+" domains (including dom0 and cdom) do NOT have sanity plugin defined");
		return domainWithNoSanityDefined;
	}

	public void generateCoredump (String domainName) {
		try {
			DataManager.getInstance().getDomainDataset().dumpCore(domainName);
		}
		catch(Exception e) {
			logger.error("Failed to generate core dump for '"+domainName +"'. Error:" + e.getMessage(), e);
		}
	}
	
	protected void rebootDomain(String domainName) {
        logger.warn("rebootDomain()-> to reboot domain " + domainName);
        DomainDataset dataset = DataManager.getInstance().getDomainDataset();
        dataset.getDomain(domainName);

        try{
        	logger.error(new EventMsg(MsgCodes.A_SANITY_REBOOT, new Object[] { domainName }));

        	CommandExecutor executor = new CommandExecutor();
            String[] command = { "virsh", "-c", AppRuntime.getInstance().getServerConfig().getServerUrl(), "reboot", domainName};

            CommandExecutorOutput result = executor.execute(command);
            int exitCode = result.getExitValue();
            String error = result.getError();
            String output = result.getOutput();
            if (exitCode != 0) {
                logger.warn("rebootDomain()-> reboot virsh command's exit code = " + exitCode +", error = " + error + ", ouput = " + output);
            } else {
                logger.info("rebootDomain()-> reboot virsh command's exit code = " + exitCode +", error = " + error + ", ouput = " + output);
            }
            
            resetDomainStateFailure(domainName);
    		resetHeartBeatFailure(domainName);
        } catch(Throwable t) {
            logger.error(new EventMsg(MsgCodes.A_SANITY_REBOOT_FAILED, new Object[] { domainName }), t);
        } 
    }
	
	protected void forceRebootDomain(String domainName) {
        logger.warn("forceRebootDomain()-> to force reboot domain " + domainName);
        DomainDataset dataset = DataManager.getInstance().getDomainDataset();
        DomainBean bean = dataset.getDomain(domainName);

        try{
        	logger.error(new EventMsg(MsgCodes.A_SANITY_FORCE_REBOOT, new Object[] { domainName }));
        	dataset.destroy(bean);
        	dataset.start(bean);
        } catch(Throwable t) {
            logger.error(new EventMsg(MsgCodes.A_SANITY_FORCE_REBOOT_FAILED, new Object[] { domainName }), t);
        } finally{
        	resetDomainStateFailure(domainName);
    		resetHeartBeatFailure(domainName);
        }
    }
	
	protected void shutdownDomain(String domainName){
		logger.warn("shutdownDomain()-> to shutdown domain " + domainName);
        DomainDataset dataset = DataManager.getInstance().getDomainDataset();
        dataset.getDomain(domainName);

        try{
        	logger.error(new EventMsg(MsgCodes.A_SANITY_SHUTDOWN, new Object[] { domainName }));
        	
        	CommandExecutor executor = new CommandExecutor();
            String[] command = { "virsh", "-c", AppRuntime.getInstance().getServerConfig().getServerUrl(), "shutdown", domainName};

            CommandExecutorOutput result = executor.execute(command);
            int exitCode = result.getExitValue();
            String error = result.getError();
            String output = result.getOutput();
            if (exitCode != 0) {
                logger.warn("shutdownDomain()-> shutdown virsh command exit code = " + exitCode +", error = " + error +", ouput = " + output);
            } else {
                logger.info("shutdownDomain()-> shutdown virsh command's exit code = " + exitCode +", error = " + error +", ouput = " + output);
            }
            
            resetDomainStateFailure(domainName);
    		resetHeartBeatFailure(domainName);
        } catch (Throwable t) {
            logger.error(new EventMsg(MsgCodes.A_SANITY_SHUTDOWN_FAILED, new Object[] { domainName }), t);
        } 
	}
	
	/**
	 * This method is to decide what actions should be taken for a domain.
	 * 
	 * @param domainName
	 * @param rebootCounter
	 * @return boolean a domain is under fault condition or not
	 */
	public synchronized boolean takeLifeCycleAction(String domainName, int rebootCounter) {

		// If domain is under fault condition and rebootCounter reaches retryLimit, a reboot gives up and does nothing.
		boolean ret = false;
		if (isUnderFaultCondition(domainName)) {
			logger.error(new EventMsg(MsgCodes.A_SANITY_ALARM, new Object[] { domainName }));

			// To check the action of specified plugin; a domain without one takes the default reboot
			String action = null;
			if (sanityPullDefMap != null && sanityPullDefMap.get(domainName) != null) {
				action = sanityPullDefMap.get(domainName).faultAction;
				logger.info("the sanity plugin's faultAction is '" + action +"'");
			}
		            if (action == null || action.equalsIgnoreCase("reboot") || action.equalsIgnoreCase("shutdown")) {

				        boolean coredumpGenerated = coredumpStateMap.containsKey(domainName)?coredumpStateMap.get(domainName):false;
				if (coredumpGenerated == false) {
					generateCoredump(domainName);
					coredumpStateMap.put(domainName, true);
				} else {
					logger.info("No need to generate coredump since it has been generated for '"+domainName +"'");
				}

		            	if (action != null && action.equalsIgnoreCase("shutdown")) {
		            		shutdownDomain(domainName);
		            	} else if (rebootCounter < 1) {
		            	    //Normal reboot the domain
		            		rebootDomain(domainName);
		            	} else if ( rebootCounter == 1 ) {
		            	    //Force reboot the domain
		            		forceRebootDomain(domainName);
		            	} else {
		            		//do not reboot domain.
		            		logger.warn("Reboot has reached retry limit 2");
		            	}
		            }
			ret = true;
		}

		return ret;
	}
	
	/**
	 * This method is to determine whether a domain is under fault condition or not.
	 * 
	 * @param      String domainName
	 * @return     boolean domain is under fault condition or not
	 */
	public boolean isUnderFaultCondition(String domainName) {
        Integer domainFailure = domainStateFailureMap.get(domainName);
        Integer heartBeatFailure = heartBeatFailureMap.get(domainName);
        int heartBeatFaultLevel = HEARTBEAT_FAULT_COUNT;
        
       	if (sanityPullDefMap!= null && sanityPullDefMap.get(domainName) != null && sanityPullDefMap.get(domainName).faultCount > 0) {
        		heartBeatFaultLevel = sanityPullDefMap.get(domainName).faultCount;
        }

        if (domainFailure != null && domainFailure >= DOMAIN_FAULT) {
        	return true;
        } else if ((domainFailure == null || domainFailure == 0) && heartBeatFailure != null && heartBeatFailure >= heartBeatFaultLevel ) {
        	return true;
        } else {
        	return false;
        }
     }

	/**
	 * This method cancels and removes the PushTimerTask instance associated with the specified domainName.
	 * 
	 * @param domainName domain that the PushTimerTask instance is mapped to
	 * @return PushTimerTask the removed PushTimerTask instance, or null if no such TimerTask instance was mapped to domainName
	 */
	public PushTimerTask removePushTimerTask(String domainName) {
		// even though synchronizedMap can protect it being used by multiple threads, this method itself is still a combination of operation which 
		// get the PushTimerTask and then remove the PushTimerTask. Adding a synchronization lock here to avoid more than one thread to get the same PushTimerTask 
		// instance and hence both of them try to cancel the same task.
		synchronized(pushTimerTaskMap) {
			if (pushTimerTaskMap.get(domainName) != null) {
				pushTimerTaskMap.get(domainName).setCancelled();
				pushTimerTaskMap.get(domainName).cancel();
			}
			return pushTimerTaskMap.remove(domainName);
		}
	}

	/**
	 * This method is used to return PushTimerTask to domainName.
	 * 
	 * @param domainName domain that the PushTimerTask instance is mapped to
	 * @return PushTimerTask the PushTimerTask instance mapped to the domainName
	 */
	public PushTimerTask getPushTimerTask(String domainName) {
		synchronized(pushTimerTaskMap) {
			return pushTimerTaskMap.get(domainName);
		}
	}

	/**
	 * This method is used to add a PushTimerTask to the domainName. If a PushTimerTask has been added to the domainName before, the old
	 * PushTimerTask is cancelled.
	 * 
	 * @param domainName domain that the PushTimerTask instance is mapped to
	 * @param pushTimerTask the PushTimerTask instance to map to the domainName
	 */
	public void putPushTimerTask(String domainName, PushTimerTask pushTimerTask) {
		// even though pushTimerTaskMap is synchronizedMap,which can protect it being used by multiple threads, the combination of getting and putting 
		// the PushTimerTask instance are protected by this synchronization.
		synchronized(pushTimerTaskMap) {
			PushTimerTask oldTimerTask = pushTimerTaskMap.put(domainName, pushTimerTask);
			// As there is another PushTimerTask instance associated with domainName before, need to cancel the oldTimerTask
			if (oldTimerTask != null) {
				oldTimerTask.setCancelled();
				oldTimerTask.cancel();
			}
		}
	}

	/**
	 * This method is to process the PushRequest received
	 * 
	 * @param      PushRequest request received
	 */
	public synchronized void onReceivePushRequest(com.jaltatia.vsp.webconsole.servlet.PushRequest request){

		if (sanityPushDefMap == null || sanityPushDefMap.get(request.vmid) == null) {
			TemplateInstallWorkflow workflow = new TemplateInstallWorkflowLocator().getWorkflow();
			Workflow.State state = workflow.getState();
			if (state == Workflow.State.RUNNING
					|| state == Workflow.State.CANCELLING
					|| state == Workflow.State.HANDLING_FAILURE
					|| state == Workflow.State.ROLLING_BACK) {
				logger.fine("onReceivePushRequest()-> in the process of install template. sanityPushDefs for domain " + request.vmid + " is not defined in template");
			} else {
				logger.warn("onReceivePushRequest()-> sanityPushDefs for domain " + request.vmid + " is not defined in template");
				return;
			}
		} else {
			// get heart beat app state from the push request
			if (request.state != null) {
				// read heart beat state
				HeartBeatState state = HeartBeatState.getStateByValue(request.getState());
				logger.fine("onReceivePushRequest()-> app heartbeat state = " + state);
				if (state == HeartBeatState.ERROR || state == HeartBeatState.TIMEOUT) {
					logger.warn("onReceivePushRequest()-> heartbeat state is error or timeout. request = " + request);
				}
				storeHeartBeatState(request.vmid, state);
			} else {
				logger.warn("onReceivePushRequest()-> heartbeat has no state info. request = " + request);
			}

			// remove the old timer task for the domain
			if (removePushTimerTask(request.getVmid()) != null) {
				logger.fine("onReceivePushRequest()-> cancelled the timer task for " + request.vmid + " and removed it from pushTimerTaskMap");
			} else {
				logger.info("onReceivePushRequest()-> did not find the timetask for " + request.vmid + " in pushTimerTaskMap. the timertask may have expired already");
			}
			
			// schedule a new timer task for the domain request has received
			SanityPushDef sanityPushDef = sanityPushDefMap.get(request.vmid);
			PushTimerTask newTask = new PushTimerTask(sanityPushDef, request);

			if (newTask.getFrequency() == -1) {
				logger.info("onReceivePushRequest()-> guest domain " + request.vmid + " set next = -1 to inactivate heartbeat monitor for the domain. No new timer task is scheduled");
			} else if (newTask.getFrequency() > 0 && started) {
				// register the new timer task for the domain
				putPushTimerTask(request.vmid, newTask);
				logger.fine("onReceivePushRequest()-> reshedule a new timer task for domain " + request.vmid + ". timer delay = " + newTask.getFrequency() + " sec");
				timer.schedule(newTask, newTask.getFrequency()*1000);
			}
		}
	}

	protected void cleanUpMapRepository() {
		synchronized(pushTimerTaskMap) {
			pushTimerTaskMap.clear();
		}

		sanityPullDefMap.clear();
		sanityPushDefMap.clear();
	}

	public synchronized void checkInstalledTemplate() {
		logger.info("checkInstalledTemplate() entered");

		try {
		CurrentlyInstalledTemplateBean installedTemplate = new CurrentlyInstalledTemplateBean();
		String templateUrl = null;
		String fileName = installedTemplate.getCurrentTemplateFileName();
		if (fileName != null && fileName.length() != 0) {
			templateUrl = TemplateConfig.INSTALLED_OVF_SPEC_FILE_LOCN + "/" + fileName;
		}

		readSanityPluginFromInstalledTemplate(templateUrl);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
    }
	
	protected synchronized void readSanityPluginFromInstalledTemplate(String templateUrl) {
		logger.info("readSanityPluginFromInstalledTemplate()-> entered with templateUrl = " + templateUrl);
		cleanUpMapRepository();
		
		if (templateUrl == null || templateUrl.length() == 0) {
			logger.info("readSanityPluginFromInstalledTemplate()-> don't have any template installed");
			hasTemplateInstalled = false;
			return;
		}

		logger.info("readSanityPluginFromInstalledTemplate()-> read installed template " + templateUrl);
		hasTemplateInstalled = true;
		TemplateParser parser = new TemplateParser();
		try {
			TemplateBean templateBean = parser.process(templateUrl);
			List<VMBean> vmBeans = templateBean.getVmBeans();
			Iterator<VMBean> iter = vmBeans.iterator();
			VMBean vmBean = null;
			
			while(iter.hasNext()) {
				// iterate over all the VMs to read and parse sanityHooks for all VMs
				vmBean = iter.next();
				if (vmBean.jaltatiaSectionBean != null) {	
					JaltatiaSectionBean jaltatiaBean = vmBean.jaltatiaSectionBean;
					List<SanityHookBean> sanityHookBeans = jaltatiaBean.getSanityHookBeans();

					if (sanityHookBeans != null && sanityHookBeans.size() > 0) {
						for(SanityHookBean sanityHookBean : sanityHookBeans ) {
							if (sanityHookBean.pluginType.equals("push") ) {
								SanityPushDef pushDef = new SanityPushDef();
								pushDef.domainName = vmBean.getName();
								pushDef.type = sanityHookBean.getPluginType();

								if (sanityHookBean.getStartDelay() != null) {
									pushDef.startDelay = Integer.parseInt(sanityHookBean.getStartDelay());
								} else {
									// set default value
									pushDef.startDelay = HEARTBEAT_START_DELAY;
								}						

								if (sanityHookBean.getFrequency() != null) {
									pushDef.frequency = Integer.parseInt(sanityHookBean.getFrequency());
								} else {
									// set default value
									pushDef.frequency = HEARTBEAT_FREQUENCY;
								}

								if (sanityHookBean.getRecoveryAction()!= null) {
									pushDef.recoveryCount = sanityHookBean.getRecoveryCount() != null ? Integer.parseInt(sanityHookBean.getRecoveryCount()) : HEARTBEAT_RECOVERY_COUNT;
									pushDef.recoveryAction = sanityHookBean.getRecoveryAction();
								}

								if (sanityHookBean.getFaultCount() != null) {
									pushDef.faultCount = Integer.parseInt(sanityHookBean.getFaultCount());
									pushDef.faultAction = sanityHookBean.getFaultAction();
								} 

								logger.info("readSanityPluginFromInstalledTemplate()-> push sanity hook: " + pushDef);
								sanityPushDefMap.put(vmBean.getName(), pushDef);

								// schedule a push timer task for the domain
								PushTimerTask task = new PushTimerTask(pushDef);
								logger.info("readSanityPluginFromInstalledTemplate()-> schedule a timer task for domain " + pushDef.domainName + ". timer delay = " + pushDef.startDelay +" sec");
								timer.schedule(task, pushDef.startDelay*1000);
								putPushTimerTask(vmBean.getName(), task);
							} else if (sanityHookBean.pluginType.equals("pull")) {
								SanityPullDef pullDef = new SanityPullDef();
								pullDef.domainName = vmBean.getName();
								pullDef.pluginType = sanityHookBean.getPluginType();
								pullDef.name = sanityHookBean.getName();
								pullDef.fileRef = sanityHookBean.getFileRef();
								pullDef.parameterString = sanityHookBean.getParameterString();
								pullDef.returnType = sanityHookBean.getReturnType();
								pullDef.startDelay = sanityHookBean.getStartDelay() != null ? Integer.parseInt(sanityHookBean.getStartDelay()) : HEARTBEAT_START_DELAY;
								pullDef.responseDelay = sanityHookBean.getResponseDelay() != null ? Integer.parseInt(sanityHookBean.getResponseDelay()) : HEARTBEAT_RESPONSE_DELAY;
								pullDef.frequency = sanityHookBean.getFrequency() != null ? Integer.parseInt(sanityHookBean.getFrequency()) : HEARTBEAT_FREQUENCY;
								pullDef.recoveryCount = sanityHookBean.getRecoveryCount() != null ? Integer.parseInt(sanityHookBean.getRecoveryCount()) : HEARTBEAT_RECOVERY_COUNT;
								pullDef.recoveryAction = sanityHookBean.getRecoveryAction();
								pullDef.faultCount = sanityHookBean.getFaultCount() != null ? Integer.parseInt(sanityHookBean.getFaultCount()) : HEARTBEAT_FAULT_COUNT;
								pullDef.faultAction = sanityHookBean.getFaultAction();
								pullDef.virtualSystemCollectionId = templateBean.getVscId();
								logger.info("readSanityPluginFromInstalledTemplate()-> pull sanity hook: " + pullDef);
								sanityPullDefMap.put(vmBean.getName(), pullDef);
							}
						}
					}
				}	
			}
			startPullTimerTask();
		} catch (JDOMException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		} catch (XmlException e) {
			logger.error(e);
		} catch (Throwable t) {
			logger.error(t);
		}
	}

	
    protected static boolean isDomainRunning(String domainName) {
        DomainBean bean = DataManager.getInstance().getDomainDataset().getDomain(domainName);
        if (bean != null && bean.getInfo() != null) {
            DomainInfo.DomainState domainState = bean.getInfo().getState();
            switch (domainState) {
            case VIR_DOMAIN_RUNNING:
            case VIR_DOMAIN_NOSTATE:
            case VIR_DOMAIN_BLOCKED:
                return true;
            default:
                break;
            }
        } 
        return false;
    }

    protected void printPushTimerTaskMap() {
    	logger.info("printPushTimerTask() entered. pushTimerTaskMap size = " + pushTimerTaskMap.size());
    	synchronized(pushTimerTaskMap) {
    		Iterator<String> iter = pushTimerTaskMap.keySet().iterator();

        	while (iter.hasNext()) {
        		String vmId = iter.next();
        		logger.info("printPushTimerTask(): vm " + vmId);
        	}
    	}
    }
}
