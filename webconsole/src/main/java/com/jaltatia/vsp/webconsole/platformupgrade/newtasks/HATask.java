/*
 * Hands a platform upgrade to the HA command executor, always typed as a CDOM upgrade, moving from
 * the current logical volume to the new one. call() makes a single upgradePlatform call and
 * returns Boolean.TRUE once that call returns. Any exception it throws propagates to the caller.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.vsp.webconsole.failover.HaCommandExecutor;
import com.jaltatia.vsp.webconsole.platformupgrade.factory.PlatformUpgradeWorkflowFactoryImpl;

import java.util.concurrent.Callable;

public class HATask implements Callable {

	private HaCommandExecutor haCommandExecutor;

	private String currentLogicalVolume;

	private String newLogicalVolume;

	private PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType upgradeType;

	public HATask(HaCommandExecutor haCommandExecutor, String currentLogicalVolume, String newLogicalVolume) {
		super();
		upgradeType = PlatformUpgradeWorkflowFactoryImpl.PlatformUpgradeType.CDOM;
		this.haCommandExecutor = haCommandExecutor;
		this.currentLogicalVolume = currentLogicalVolume;
		this.newLogicalVolume = newLogicalVolume;
	}

	@Override
	public Object call() throws Exception {
		haCommandExecutor.upgradePlatform(upgradeType, currentLogicalVolume, newLogicalVolume);
		return Boolean.TRUE;

	}

}
