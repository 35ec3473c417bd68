package com.jaltatia.vsp.webconsole.template;

import java.io.File;
import java.util.Properties;

/**
 * The implementations of this interface handle the management of the template environment file
 * and of the guest ISO files.
 */
public interface TemplateEnvInteractor {

	/** Stores the given file in the template env directory
	 * 
	 * @param env			File to be stored
	 * @return				true if successful
	 */
	boolean storeTemplateEnv(File env);

	/**
	 * Reads information from template .env file
	 * 
	 * @param envFileName	full path name
	 * @return				the template content
	 */
	Properties readEnvFile(String envFileName);

	/**
	 * Removes the given template .env file from template env directory
	 * 
	 * @param envFileName	file name, with full path
	 * @return				true if successful
	 */
	boolean removeTemplate(String envFileName);

	/**
	 * Obtains a lock and attaches the template env ISO file to the guestDomainName
	 * 
	 * @param guestDomainName
	 */
	boolean blockAttachEnvToGuest(String guestDomainName);
	
	/**
	 * Obtains a lock and attaches the template env ISO file to the guestDomainName
	 * 
	 * @param guestDomainName
	 * @param ignoreError
	 */
	boolean blockAttachEnvToGuest(String guestDomainName,
			boolean ignoreError);

	/**
	 * Same as blockAttachEnvToGuest but with no parameter
	 */
	boolean blockAttachEnv();

	/**
	 * Obtains a lock and detaches the template env ISO file from guestDomainName
	 * 
	 * @param guestDomainName
	 */
	boolean blockDetachEnvFromGuest(String guestDomainName);

	/**
	 * Adds filename to the files of the guestDomain iso file
	 * 
	 * @param filename
	 * @param guestDomainName
	 */
	boolean addFileToGuestIso(String filename, String guestDomainName);

	/**
	 * Adds filename to the files of the guestDomain iso file as destFileName
	 * 
	 * @param filename
	 * @param destFilename
	 * @param guestDomainName
	 */
	boolean addFileToGuestIso(String filename, String destFilename,
			String guestDomainName);

	/**
	 * Creates an ISO image for the given guest
	 * 
	 * @param guestDomainName
	 */
	boolean createGuestIso(String guestDomainName);

}
