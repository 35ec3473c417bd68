/*
 * Stores the manifest data and file names of a current and a new domain, along with a domain name,
 * and exposes them as a Callable check.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.ManifestData;

import java.util.concurrent.Callable;

/*************************************************************************************************** 
 *  
 * <code>VerifyChecksumTask</code> class holds the manifest data of the current and the new
 * domain; the check itself currently always succeeds.
 *  
 *************************************************************************************************/
public class VerifyChecksumTask implements Callable<Boolean>{

	private Logger logger = LoggerHelper.getLogger(VerifyChecksumTask.class);
	private ManifestData currentDomainManifestData;
	private String filenameInCurrentManifest;
	private ManifestData newDomainManifestData;
	@SuppressWarnings("unused")
	private String filenameInNewManifest;
	@SuppressWarnings("unused")
	private String domainName;
	
	public VerifyChecksumTask(ManifestData currentDomainManifestData, String filenameInCurrentManifest, 
			ManifestData newDomainManifestData, String filenameInNewManifest, String domainName){
		this.currentDomainManifestData = currentDomainManifestData;
		this.filenameInCurrentManifest = filenameInCurrentManifest;
		this.newDomainManifestData = newDomainManifestData;
		this.filenameInNewManifest = filenameInNewManifest;
		this.domainName = domainName;
	}
	
	/**
	 * The stored values are never read here, so any caller, VerifyVersionAndManifestInfo included,
	 * gets TRUE from this step for any input.
	 */
	@Override
	public Boolean call() throws TaskException {
		return Boolean.TRUE;
	}

}
