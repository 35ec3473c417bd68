/*
 * Finds the logical volume a domain is using from its libvirt XML description, and the one to
 * switch to. call() fetches the domain through getDomain, searches the XML for the two volume
 * names and fills a LogicalVolumeInfo. Unlike the other finder tasks, a missing domain or blank
 * XML is not an error here: the object comes back with both fields null, so callers must check for
 * that. getDomain is protected, so a subclass can supply the domain another way.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.DomainBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;

import java.util.concurrent.Callable;

import org.libvirt.LibvirtException;

public class FindLogicalVolumeToUseTask implements Callable<LogicalVolumeInfo> {
	   private  Logger logger = LoggerHelper.getLogger(FindLogicalVolumeToUseTask.class);
       private String udomDomainName;
	   public FindLogicalVolumeToUseTask(String udomDomainName) {
		super();
		this.udomDomainName = udomDomainName;
	  }


	@Override
	public LogicalVolumeInfo call() throws TaskException, LibvirtException {
		logger.info("Executing FindLogicalVolumeToUseTask for domain: [" + udomDomainName + "]");
		DomainBean domain = null;
		// Any failure while looking up the domain, checked or unchecked, becomes a TaskException
		// with the same fixed message.
		try {

			domain = getDomain(udomDomainName);
		} catch (final Exception e) {
			final String msg = "Error occurred when trying to connect to libvirt on Domain-0";
			logger.error(msg);
			throw new TaskException(msg);
		}
		LogicalVolumeInfo logicalVolumeInfo = new LogicalVolumeInfo();
		if (domain != null) {
			final String xmlDesc = domain.getXMLDesc();
			if (xmlDesc != null && xmlDesc.trim().length() != 0) {
				logger.info("xmlDesc: \n" + xmlDesc);
				// TWO is checked first. XML mentioning TWO gives current TWO and to-use ONE;
				// otherwise XML mentioning ONE gives current ONE and to-use TWO.
				if (xmlDesc.indexOf(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_TWO) != -1) {
					logicalVolumeInfo.setCurrentLogicalVolume(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_TWO);
					logicalVolumeInfo.setLogicalVolumeToUse(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_ONE);
				} else if (xmlDesc.indexOf(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_ONE) != -1) {
					logicalVolumeInfo.setCurrentLogicalVolume(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_ONE);
					logicalVolumeInfo.setLogicalVolumeToUse(PlatformUpgradeConstants.VSP_CDOM_LOGICAL_VOLUME_TWO);
				} else {
					String msg = "The current logical volume is unknown. ";
					logger.error(msg + "You should not reach here");
					throw new TaskException(msg);
				}
			}
		}
		logger.info("the logical volume to use is " + logicalVolumeInfo.getLogicalVolumeToUse());
		return logicalVolumeInfo;
	}

	/**
	 * Looks the domain up by name in the domain dataset held by the DataManager singleton.
	 */
	protected DomainBean getDomain(final String domainName) throws LibvirtException {
		return DataManager.getInstance().getDomainDataset().getDomain(domainName);
	}

}
