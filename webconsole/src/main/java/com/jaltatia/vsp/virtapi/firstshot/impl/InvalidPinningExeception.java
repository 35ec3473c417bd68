/*
 * Checked exception carrying only a message, declared by the domain retrieval calls.
 */
package com.jaltatia.vsp.virtapi.firstshot.impl;

public class InvalidPinningExeception extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPinningExeception(String error) {
		super(error);
	}

}
