/*
 * Exposes one untyped Object, which callers must cast to the binding they expect.
 */
package com.jaltatia.vsp.virtapi.firstshot.binding;

public interface Binding {

	Object getUnderlyingJavaBinding();
	
}
