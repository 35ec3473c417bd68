/*
 * Wraps a TemplateEnvInteractorImplNoSync and runs the env-file store, read and remove calls, plus
 * the attach and detach calls, inside a synchronized block on the static ENV_ISO_LOCK. As a
 * result, only one of them runs at a time across all instances. The one-argument
 * blockAttachEnvToGuest routes through the two-argument form with ignoreError false. The methods
 * that add files to a guest ISO or create it call the delegate directly, without the lock.
 */
package com.jaltatia.vsp.webconsole.template;

import java.io.File;
import java.util.Properties;

/**
 * Delegates to TemplateEnvInteractorImplNoSync, serializing the env file and ISO operations on a shared lock.
 */
public class TemplateEnvInteractorImpl implements TemplateEnvInteractor {

	/**
	 * Each instance owns its own delegate, but the lock is static, so the serialization spans
	 * instances even though the delegates differ.
	 */
	TemplateEnvInteractorImplNoSync impl = new TemplateEnvInteractorImplNoSync();
	/**
	 * Static so that every instance synchronizes on the same object; only the object's identity
	 * matters for locking.
	 */
	private static String ENV_ISO_LOCK = "";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor#storeTemplateEnv(java.io.File)
	 */
	@Override
	public boolean storeTemplateEnv(File env) {
		// Returning from inside the synchronized block releases the lock once the delegate returns
		// or throws.
		synchronized (ENV_ISO_LOCK) {
			return impl.storeTemplateEnvNotSynchronized(env);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor#readEnvFile(java.lang.String)
	 */
	@Override
	public Properties readEnvFile(String envFileName) {
		synchronized (ENV_ISO_LOCK) {
			return impl.readEnvFileNotSynchronized(envFileName);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor#removeTemplate(java.lang.String)
	 */
	@Override
	public boolean removeTemplate(String envFileName) {
		synchronized (ENV_ISO_LOCK) {
			return impl.removeTemplateNotSynchronized(envFileName);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor#blockAttachEnvToGuest(java.lang.String, boolean)
	 */
	@Override
	public boolean blockAttachEnvToGuest(String guestDomainName,
			boolean ignoreError) {
		synchronized (ENV_ISO_LOCK) {
			return impl.blockAttachEnvToGuestNotSynchronized(guestDomainName,
					ignoreError);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor#blockAttachEnv()
	 */
	@Override
	public boolean blockAttachEnv() {
		synchronized (ENV_ISO_LOCK) {
			return impl.blockAttachEnvNotSynchronized();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor#blockAttachEnvToGuest(java.lang.String)
	 */
	@Override
	public boolean blockAttachEnvToGuest(String guestDomainName) {
		// The lock is taken inside the overload called here; ignoreError defaults to false.
		return blockAttachEnvToGuest(guestDomainName, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor#blockDetachEnvFromGuest(java.lang.String)
	 */
	@Override
	public boolean blockDetachEnvFromGuest(String guestDomainName) {
		synchronized (ENV_ISO_LOCK) {
			return impl.blockDetachEnvFromGuestNotSynchronized(guestDomainName);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor#addFileToGuestIso(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean addFileToGuestIso(String filename, String guestDomainName) {
		// Runs without ENV_ISO_LOCK, so it can overlap with the locked methods, as can the next
		// two methods.
		return impl.addFileToGuestIso(filename, guestDomainName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor#addFileToGuestIso(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean addFileToGuestIso(String filename, String destFilename,
			String guestDomainName) {
		return impl.addFileToGuestIso(filename, destFilename, guestDomainName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor#createGuestIso(java.lang.String)
	 */
	@Override
	public boolean createGuestIso(String guestDomainName) {
		return impl.createGuestIso(guestDomainName);
	}

}
