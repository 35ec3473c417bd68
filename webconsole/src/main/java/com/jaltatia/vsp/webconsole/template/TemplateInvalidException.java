/*
 * Checked exception that carries only a message string and no cause.
 */
package com.jaltatia.vsp.webconsole.template;

public class TemplateInvalidException extends Exception {
    
	private static final long serialVersionUID = 1L;

	public TemplateInvalidException(String msg) {
        super(msg);
    }
}
