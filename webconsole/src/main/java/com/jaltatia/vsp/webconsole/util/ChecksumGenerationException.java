package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.vsp.common.workflow.TaskException;

/***
 * Exception throw when an unable to generate a checksum value for a specified file or data.
 * 
 * Usage: throw new ChecksumGenerationException([optional message]);
 */
public class ChecksumGenerationException extends TaskException
{
	/**
	 * Fixed id keeps serialized instances readable across builds; change it only with an
	 * incompatible change to the class.
	 */
	private static final long serialVersionUID = 4055787206668207151L;
	
	/***
	 * Create a ChecksumGenerationException instance.
	 * 
	 * A default exception message is provided.
	 * 
	 */
	public ChecksumGenerationException()
	{
		// Default message used when no detail is supplied.
		super("Unable to generate checksum for specified file or data.");
	}
	
	/***
	 * Create a ChecksumGenerationException instance.
	 * 
	 * A custom exception message is provided.
	 * 
	 * @param message The exception message string
	 */
	public ChecksumGenerationException(String message)
	{
		super(message);
	}	
}
