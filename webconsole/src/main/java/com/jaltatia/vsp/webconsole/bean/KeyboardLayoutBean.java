package com.jaltatia.vsp.webconsole.bean;

import java.util.List;

import javax.faces.model.SelectItem;

import org.jboss.seam.annotations.Name;

/**
 * This bean is used for managing keyboard layout.
 *
 */
@Name("keyboardLayout")
public class KeyboardLayoutBean {

    /**
     * Both fields are null until set, and the list is stored as given.
     */
    private String currentKeyboardLayout;

    private List<SelectItem> availableKeyboardLayout;

    /**
     * Gets the current keyboard layout.
     */
    public String getCurrentKeyboardLayout() {
        return currentKeyboardLayout;
    }

    /**
     * Sets the current keyboard layout.
     */
    public void setCurrentKeyboardLayout(String currentKeyboardLayout) {
        this.currentKeyboardLayout = currentKeyboardLayout;
    }

    /**
     * Gets the available keyboard layouts.
     */
    public List<SelectItem> getAvailableKeyboardLayout() {
        return availableKeyboardLayout;
    }

    /**
     * Sets the available keyboard layouts.
     */
    public void setAvailableKeyboardLayout(List<SelectItem> availableKeyboardLayout) {
        this.availableKeyboardLayout = availableKeyboardLayout;
    }

}
