/*
 * Builds the TemplateEnvInteractor: a TemplateEnvInteractorImpl by default, or, when the static
 * class name is set, that class made through its no-argument constructor.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.vsp.webconsole.template.TemplateEnvInteractor;
import com.jaltatia.vsp.webconsole.template.TemplateEnvInteractorImpl;

public class TemplateEnvInteractorFactory {
	public static String mockDomUTemplateEnvInteractorClassName = null;
	
	public static TemplateEnvInteractor createTemplateEnvInteractor() {
		if (mockDomUTemplateEnvInteractorClassName != null) { 
			try {
				return (TemplateEnvInteractor)Class.forName(mockDomUTemplateEnvInteractorClassName).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure, including a class of the wrong type, returns null rather than the
			// default.
			return null;
		} else {
			return new TemplateEnvInteractorImpl();
		}
	}
}
