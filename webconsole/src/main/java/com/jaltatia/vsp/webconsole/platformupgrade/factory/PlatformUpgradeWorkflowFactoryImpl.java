/*
 * Builds the pieces of a platform upgrade workflow: a data container, a result updater and a task
 * creator that share that container, plus the workflow type. The upgrade type fixed at
 * construction picks which task creator is built. For DOM0andCDOM, that creator also gets the
 * runtime's DomU name and the reboot listener. Call createDataContainer first and pass its result
 * to the other create methods, since they cast the container to
 * PlatformUpgradeWorkflowDataContainer and any other type throws ClassCastException.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.factory;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.DataContainer;
import com.jaltatia.vsp.common.vspworkflow.factory.WorkflowFactory;
import com.jaltatia.vsp.common.vspworkflow.listener.RebootListener;
import com.jaltatia.vsp.common.vspworkflow.listenerregistry.RebootEventListenerRegistry;
import com.jaltatia.vsp.common.vspworkflow.persistence.WorkflowPersistenceManager;
import com.jaltatia.vsp.common.vspworkflow.resultupdater.TaskResultUpdater;
import com.jaltatia.vsp.common.vspworkflow.status.AllWorkflowsStatus;
import com.jaltatia.vsp.common.vspworkflow.taskcreator.TaskCreator;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.failover.HaCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeWorkflowDataContainer;
import com.jaltatia.vsp.webconsole.platformupgrade.resultupdater.PlatformUpgradeTaskResultUpdater;
import com.jaltatia.vsp.webconsole.platformupgrade.taskcreator.PlatformUpgradeCdomTaskCreator;
import com.jaltatia.vsp.webconsole.platformupgrade.taskcreator.PlatformUpgradeDom0AndCdomTaskCreator;
import com.jaltatia.vsp.webconsole.platformupgrade.taskcreator.PlatformUpgradeDom0TaskCreator;
import com.jaltatia.vsp.webconsole.system.AppRuntime;

/**
 * PlatformUpgradeWorkflowFactoryImpl implements WorkflowFactory and plays the role of 
 * a Concrete Factory in the Abstract Factory pattern
 */
public class PlatformUpgradeWorkflowFactoryImpl implements WorkflowFactory{
	Logger logger = LoggerHelper.getLogger(PlatformUpgradeWorkflowFactoryImpl.class);
	/**
	 * Chooses the task creator branch; a null value fails with NullPointerException at the
	 * upgradeType.name() log call before any creator is built.
	 */
	PlatformUpgradeType upgradeType;
	private RebootListener rebootListener;
	/**
	 * Overwritten on every createTaskCreator call and only passed to the DOM0andCDOM creator.
	 */
	private String cdomName;
	
	public enum PlatformUpgradeType  { DOM0, CDOM, DOM0andCDOM };
	
	public PlatformUpgradeWorkflowFactoryImpl(PlatformUpgradeType upgradeType, RebootListener rebootListener) {
		this.upgradeType = upgradeType;
		this.rebootListener = rebootListener;
	}


	@Override
	public TaskResultUpdater createTaskResultUpdater(DataContainer dataContainer) {
		// The updater reads and writes the same container the task creator gets, which is how task
		// results reach the workflow data.
		return new PlatformUpgradeTaskResultUpdater(((PlatformUpgradeWorkflowDataContainer)dataContainer));
	}

	@Override
	public DataContainer createDataContainer() {
		return new PlatformUpgradeWorkflowDataContainer();
	}

	@Override
	public TaskCreator createTaskCreator(DataContainer dataContainer, WorkflowPersistenceManager persistenceManager) {
		TaskCreator puTaskCreator = null;
		HaCommandExecutor haCommandExecutor = HaCommandExecutorFactory.getCommandExecutor();
		// Read from the AppRuntime singleton on each call rather than at construction, so a second
		// call picks up the current name.
		this.cdomName = AppRuntime.getInstance().getDomUName();
		logger.info("createTaskCreator - upgradeType is: "+ upgradeType.name());
		if(upgradeType == PlatformUpgradeType.CDOM){
			puTaskCreator = new PlatformUpgradeCdomTaskCreator(((PlatformUpgradeWorkflowDataContainer) dataContainer), persistenceManager, haCommandExecutor);
		} else if(upgradeType == PlatformUpgradeType.DOM0){
			puTaskCreator = new PlatformUpgradeDom0TaskCreator(((PlatformUpgradeWorkflowDataContainer) dataContainer), persistenceManager, haCommandExecutor);
		} else if(upgradeType == PlatformUpgradeType.DOM0andCDOM){
			// Only this branch gets the name and the reboot listener; the cast below assumes this
			// creator class implements RebootEventListenerRegistry.
			puTaskCreator = new PlatformUpgradeDom0AndCdomTaskCreator(((PlatformUpgradeWorkflowDataContainer) dataContainer), persistenceManager, haCommandExecutor, cdomName);
			((RebootEventListenerRegistry) puTaskCreator).addListener(rebootListener);
		}
		return puTaskCreator;
	}


	@Override
	public AllWorkflowsStatus.WorkflowType getWorkflowType() {
		// Tags everything this factory builds as the PlatformUpgrade entry in AllWorkflowsStatus.
		return AllWorkflowsStatus.WorkflowType.PlatformUpgrade;
	}

}
