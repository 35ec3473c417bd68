/*
 * Chains a version check and a checksum check into one Callable result.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

import java.util.concurrent.Callable;

@Deprecated
public class VerifyVersionAndManifestInfo implements Callable<Boolean> {

	private VerifyVersionTask verifyVersionTask;
	private VerifyChecksumTask verifyChecksumTask;

	public VerifyVersionAndManifestInfo(VerifyVersionTask verifyVersionTask, VerifyChecksumTask verifyChecksumTask){
		this.verifyVersionTask = verifyVersionTask;
		this.verifyChecksumTask = verifyChecksumTask;
	}
	
	@Override
	public Boolean call() throws Exception {
		// The && stops after a false version result, so the checksum task runs only if the version
		// check passed; exceptions from either task propagate.
		if(verifyVersionTask.call()&&verifyChecksumTask.call())
				return true;
		return false;
	}


}
