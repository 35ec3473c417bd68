package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.vsp.common.workflow.TaskException;

/***
 * Exception thrown when a checksum value configured into a VSP or OVA file does not match the actual calculated value.
 * 
 * Usage: throw new ChecksumMismatchException([optional message]);
 */
public class ChecksumMismatchException extends TaskException
{
	/**
	 * Fixed id keeps serialized instances readable across builds; change it only with an
	 * incompatible change to the class.
	 */
	private static final long serialVersionUID = -1317709466666173414L;

	/***
	 * Create a ChecksumMismatchException instance.
	 * 
	 * A default exception message is provided.
	 * 
	 */
	public ChecksumMismatchException()
	{
		// Default message used when no detail is supplied.
		super("checksum of downloaded file does not match value in manifest");
	}
	
	/***
	 * Create a ChecksumMismatchException instance.
	 * 
	 * A custom exception message is provided.
	 * 
	 * @param message The exception message string
	 */
	public ChecksumMismatchException(String message)
	{
		super(message);
	}
}
