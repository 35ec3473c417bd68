/*
 * Carries a user-facing message that is either given directly or built by MessageDisplayUtil from
 * a resource-bundle key, a default text and optional arguments. The text is kept in its own field
 * and returned by the overridden getMessage, so the superclass message is never set.
 */
package com.jaltatia.vsp.common;

import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

/**
 * Customized exception class
 */
public class LocalizedException extends Exception {

	private static final long serialVersionUID = 4979489263703672607L;

	/**
	 * Starts empty so getMessage never returns null unless a constructor stores null.
	 */
	private String message = "";

    public String getMessage() {
        return message;
    }

    public LocalizedException(String localizedMessage) {
		this.message = localizedMessage;
	}

    public LocalizedException(String key, String defaultMessage) {
        this.message = MessageDisplayUtil.constructMessageFromResourceBundle(key, defaultMessage);
    }

    public LocalizedException(String key, String defaultMessage, Object[] msgArguments) {
        this.message = MessageDisplayUtil.constructMessageFromResourceBundle(key, defaultMessage, msgArguments);
    }
   
}
