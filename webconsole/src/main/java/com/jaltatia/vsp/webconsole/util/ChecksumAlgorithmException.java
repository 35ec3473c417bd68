package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.vsp.common.workflow.TaskException;

/***
 * Exception thrown when an unsupported checksum algorithm is specified.
 * 
 * Usage: throw new ChecksumAlgorithmException([optional message]);
 */
public class ChecksumAlgorithmException extends TaskException
{
	/**
	 * Fixed id keeps serialized instances readable across builds; change it only with an
	 * incompatible change to the class.
	 */
	private static final long serialVersionUID = -1317709466667173414L;

	/***
	 * Create a ChecksumAlgorithmException instance.
	 * 
	 * A default exception message is provided.
	 */
	public ChecksumAlgorithmException()
	{
		// Default message used when no detail is supplied.
		super("unsupported checksum algorithm");
	}

	/***
	 * Create a ChecksumAlgorithmException instance.
	 * 
	 * A custom exception message is provided.
	 * 
	 * @param message
	 *            The exception message string
	 */
	public ChecksumAlgorithmException(String message)
	{
		super(message);
	}
}
