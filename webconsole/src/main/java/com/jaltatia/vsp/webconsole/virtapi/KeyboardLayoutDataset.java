package com.jaltatia.vsp.webconsole.virtapi;

import com.jaltatia.vsp.webconsole.virtapi.dao.KeyboardLayoutDAO;
import com.jaltatia.vsp.webconsole.virtapi.dao.KeyboardLayoutDAOImpl;
import com.jaltatia.vsp.webconsole.virtapi.exception.StorageException;

import java.io.Serializable;
import java.util.List;

import javax.faces.model.SelectItem;

/**
 * KeyboardLayoutDataset is used to handling keyboard layout configuration.
 */
public class KeyboardLayoutDataset extends Dataset implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
    /**
     * Defaults to KeyboardLayoutDAOImpl; after setKeyboardLayoutDAO, all three operations use the
     * new DAO.
     */
    private KeyboardLayoutDAO keyboardLayoutDAO = new KeyboardLayoutDAOImpl();
	
	/**
	 * Get a list containing the keyboard layouts available.
	 * 
	 * @return a list of keyboard layouts names.
	 */
	public List<SelectItem> getAvailableKeyboardLayouts(){
		// Returns the DAO's list as-is, in SelectItem form for a JSF select component.
		return keyboardLayoutDAO.getAvaliableKeyboardLayouts();
	}

	/**
	 * Change keyboard layout to one available
	 * 
	 * @param keyboardLayoutName new keyboard layout to be set. 
	 * 
	 * @throws StorageException 
	 */
	public void updateKeyboardLayout(String keyboardLayoutName) throws StorageException {
		// The name is not checked here against getAvailableKeyboardLayouts; it goes straight to
		// the DAO.
		keyboardLayoutDAO.update(keyboardLayoutName);
	}
	
	/**
	 * Get the current keyboard layout being used.
	 * 
	 * @return current keyboard layout being used.
	 */
	public String getCurrentKeyboardLayout(){
		return keyboardLayoutDAO.getCurrentKeyboardLayout();
	}
	
	/**
	 * Get the DAO associated with this Dataset
	 * 
	 * @return the associated DAO.
	 */
	public KeyboardLayoutDAO getKeyboardLayoutDAO() {
		return keyboardLayoutDAO;
	}

	/** 
	 * Set the DAO to be used by this Dataset
	 * 
	 * @param keyboardLayoutDAO Dao to be used.
	 */
	public void setKeyboardLayoutDAO(KeyboardLayoutDAO keyboardLayoutDAO) {
		this.keyboardLayoutDAO = keyboardLayoutDAO;
	}
}
