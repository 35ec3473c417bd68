/*
 * Reads and changes the system keyboard layout by running one shell script, and lists the layouts
 * for which a compressed keymap file is found under a fixed keymap directory. The list comes from
 * a locale-specific resource bundle whose keys are short layout names and whose values are labels;
 * it is filtered by keymap presence and sorted. update checks for the keymap file first, then runs
 * the script with the layout name. It maps script failures to exceptions, and on success writes
 * the layout into the OVF environment properties through the installed template.
 */
package com.jaltatia.vsp.webconsole.virtapi.dao;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.bean.CurrentlyInstalledTemplateBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.FileLocator;
import com.jaltatia.vsp.webconsole.util.SelectItemComparator;
import com.jaltatia.vsp.webconsole.virtapi.exception.KeyboardLayoutNotSupported;
import com.jaltatia.vsp.webconsole.virtapi.exception.KeyboardUpdateFailure;
import com.jaltatia.vsp.webconsole.virtapi.exception.StorageException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

public class KeyboardLayoutDAOImpl implements KeyboardLayoutDAO {
	/**
	 * Bundle keys become the SelectItem values (layout names such as "us") and bundle values
	 * become the labels.
	 */
	private final String KEYBOARDLAYOUT_MESSAGE_BUNDLE_NAME = "com.jaltatia.vsp.webconsole.KbdLayout";
	/**
	 * Run with no argument, the script prints the current layout; run with a layout name as its
	 * argument, it applies that layout.
	 */
	private final String COMMANDS = "/opt/jaltatia/vsp/bin/keyboard/keyboard.sh";
	
	static Logger logger = LoggerHelper.getLogger(KeyboardLayoutDAOImpl.class);

	@Override
	public List<SelectItem> getAvaliableKeyboardLayouts() {
		// Needs a JSF request in progress, since the view root's locale picks which bundle
		// translation supplies the labels.
		return getAvaliableKeyboardLayouts(FacesContext.getCurrentInstance().getViewRoot().getLocale());
	}
	
	@Override
	public String getCurrentKeyboardLayout() {
		CommandExecutor executor = new CommandExecutor();
        String cmd = COMMANDS ;

        CommandExecutorOutput result = executor.execute(cmd);
        // On exit 0 the trimmed stdout is the answer, so "us\n" becomes "us"; any non-zero exit
        // falls back to "us", and callers can't tell a real "us" from a failure.
        if (result.getExitValue() == 0) {
        	return result.getOutput().trim();
        } else {
        	// set the default keyboard layout when failed to get current value
        	return "us";
        }
	}


	@Override
	public void update(String keyboardLayout) throws StorageException {

		// Checked before running the script, so a layout with no matching keymap file never
		// reaches the system.
		String keymapFile = getKeymapFile(keyboardLayout);
		if(keymapFile == null) {
			throw new KeyboardLayoutNotSupported("Key file doesn't exist");
		}

		CommandExecutor executor = new CommandExecutor();
        // The layout name is passed as the script's single argument.
        String cmd = COMMANDS +" " + keyboardLayout;

        CommandExecutorOutput result = executor.execute(cmd);
        if (result.getExitValue() != 0) {
        	logger.error("failed to call \"" + cmd + "\" to update keyboard layout: errCode=" + 
        			result.getExitValue() + ", stdout=" + result.getOutput() + ", stderr=" + result.getError());
        	// Exit code 1000 means the script rejected the layout; any other non-zero code reports
        	// stderr and stdout joined by a colon.
        	if(result.getExitValue() == 1000){
        		throw new KeyboardLayoutNotSupported("Keyboard layout selected is not supported");
        	}
        	throw new KeyboardUpdateFailure(result.getError()+":"+result.getOutput());
        } else {
        	logger.info("successfully called \"" + cmd + "\" errCode=" + result.getExitValue() + ", stdout=" + result.getOutput() + ", stderr=" + result.getError());
        }        
        
        // Reached only after the script succeeded, because every failing path above throws first.
        updateEnvironment(keyboardLayout);
	}

	/**
	 * Stores the layout under the key KeyboardLayout and hands all OVF properties to the installed
	 * template. It returns quietly when no template is installed or no OVF properties exist. Any
	 * exception is wrapped into a StorageException that carries only its message.
	 */
	private void updateEnvironment(String keyboardLayoutName) throws StorageException {
		
		try {
			Properties ovfProperties = TemplateBean.getOvfEnvProps();
			CurrentlyInstalledTemplateBean installedTemplate = new CurrentlyInstalledTemplateBean();
			TemplateBean templateBean = installedTemplate.getParsedTemplate();
			/**
			 * Go through template update to write out the environment
			 * file.
			 */
			if (templateBean == null){
				logger.info("Don't save environment file for template since no template has been installed");
				return;
			} 
			
			logger.info("Going to call TemplateBean.updateProperties()");
			if(ovfProperties == null ){
				logger.info("There is no ovf environment properties file found.");
				return;
			}
			
			//update the property key KeyboardLayout
			ovfProperties.setProperty("KeyboardLayout", keyboardLayoutName);
		    templateBean.updateProperties(ovfProperties);
		    
		} catch (Exception e){
			logger.info("Failed to process template during saving the template environment file.", e);
			throw new StorageException(e.getMessage());
		}
	}
	
	private List<SelectItem> getAvaliableKeyboardLayouts(Locale locale) {
		
		ResourceBundle bundle = ResourceBundle.getBundle(KEYBOARDLAYOUT_MESSAGE_BUNDLE_NAME, locale);

		Enumeration<String> keys = bundle.getKeys();
		List<SelectItem> nvList = new ArrayList<SelectItem>();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = bundle.getString(key);
			
			// Only bundle keys that have a keymap file are offered, so every listed layout passes
			// the check in update.
			if(getKeymapFile(key) != null) {
				SelectItem ns = new SelectItem(key,value);
				nvList.add(ns);
			}
		}

		// The final order is whatever SelectItemComparator defines, not the bundle's key order.
		Collections.sort(nvList,new SelectItemComparator());

		return nvList;
	}
	
	/**
	 * check if keymap file exists for this layout,if yes then get it's file path
	 */
	private String getKeymapFile(String keyboardLayout) {
		// Returns the canonical path of the first file found, or null when none is found or
		// resolving the path throws IOException; which file is first depends on the order
		// FileLocator returns.
		Collection<File> files = locateKeymapsFilesForKeyboardLayout(keyboardLayout);
		if(files == null || files.size() == 0) {
			return null;
		}
		// we get the first element
		try {
			return files.iterator().next().getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
	}
	
	private Collection<File> locateKeymapsFilesForKeyboardLayout(String keyboardLayout) {
		String keymapRootDir = "/lib/kbd/keymaps/i386";
		// The file name is the layout plus ".map.gz", so "us" looks for "us.map.gz" under the i386
		// keymap root.
		String fileName = keyboardLayout+".map.gz";
		
		return FileLocator.listFile(new File(keymapRootDir),
				new KeymapFilenameFilter(fileName), true);
	}
	
	/**
	 * Accepts a file only when its name exactly equals the target name, case-sensitively; the
	 * directory argument is ignored.
	 */
	public static class KeymapFilenameFilter implements FilenameFilter {
		String fileName;

		public KeymapFilenameFilter(String fileName) {
			this.fileName = fileName;
		}

		@Override
		public boolean accept(File dir, String name) {
			if (name.equals(fileName)) {
				return true;
			}

			return false;
		}

	}
}
