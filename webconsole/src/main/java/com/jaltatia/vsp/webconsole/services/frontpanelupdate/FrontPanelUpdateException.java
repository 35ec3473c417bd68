package com.jaltatia.vsp.webconsole.services.frontpanelupdate;

/**
 * The FrontPanelUpdateException class is used for returning an exception resulting from a failed front panel update request.
 */

public class FrontPanelUpdateException extends Exception
{
	/**
	 * A fixed serialVersionUID keeps the serialized form stable as the class changes.
	 */
	private static final long serialVersionUID = -5740388621213870881L;
}
