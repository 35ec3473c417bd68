/*
 * Checked exception type that carries no fields or messages of its own.
 */
package com.jaltatia.vsp.webconsole.template;

public class OptimisticLockException extends Exception {
	
}
