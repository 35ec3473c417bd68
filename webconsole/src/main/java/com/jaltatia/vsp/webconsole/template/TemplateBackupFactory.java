/*
 * Creates TemplateBackup objects by reflection from a public static class field, which defaults to
 * TemplateBackupImpl and can be reassigned.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

/**
 * This class is to decouple the actual implementation from the caller
 * 
 */
public class TemplateBackupFactory {
	private static Logger logger = LoggerHelper.getLogger(TemplateBackupFactory.class);

	public static Class<? extends TemplateBackup> templateBackupClass = 
		TemplateBackupImpl.class;
	
	public static TemplateBackup newInstance () {
		try {
			// Needs an accessible no-arg constructor. Any failure is logged and null is returned,
			// so callers must check for null.
			return templateBackupClass.newInstance();
		} catch (Exception ex) {
			logger.error ("Error creating TemplateBackup", ex);
			return null;
		}
	}
}
