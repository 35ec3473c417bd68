package com.jaltatia.vsp.webconsole.virtapi.dao;

import com.jaltatia.vsp.webconsole.virtapi.exception.StorageException;

import java.util.List;

import javax.faces.model.SelectItem;

public interface KeyboardLayoutDAO {

	/**
	 * Get current keyboard layout in the system
	 * 
	 * @return current keyboard layout briefname, like "us"
	 */
	String getCurrentKeyboardLayout();
	
	/**
	 * Get available keyboard layout that web console supports so far
	 * 
	 * @return list of avaliable keyboard layouts ,each SelectItem within the list has:
	 *  SelectItem.value: brief layout name, ex, "us"
	 *  SelectItem.label: friendly name to string ex, "US English"
	 */
	List<SelectItem> getAvaliableKeyboardLayouts();
	
	/**
	 * Update the keyboard layout in the vsp system
	 * 
	 * @param layout the keyboard layout to change
	 * @throws StorageException
	 */
	void update(String layout) throws StorageException;

}
