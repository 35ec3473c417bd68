package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;

/**
 * <p>
 * This bean class stores the EPW prompt settings of the template.
 */
public class PromptForEpwBean implements Serializable {
	/**
	 * Fields default to an empty type and prompting enabled, so a fresh bean never holds a null
	 * type.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The prompt type to use.
	 */
	public String type = "";
	/**
	 * Whether the user is prompted for the EPW on upgrade. The default is true.
	 */
	public boolean promptForEpwOnUpgrade = true;

	/**
	 * @return Returns the prompt type to use.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            The prompt type to use.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return Returns true if the user is prompted for the EPW on upgrade.
	 */
	public boolean getPromptForEpwOnUpgrade() {
		return promptForEpwOnUpgrade;
	}

	/**
	 * @param promptForEpwOnUpgrade
	 */
	public void setPromptForEpwOnUpgrade(boolean promptForEpwOnUpgrade) {
		this.promptForEpwOnUpgrade = promptForEpwOnUpgrade;
	}
	
	public String toString() {
		// Example: "(PromptForEpwBean- type=X -PromptForEpwOnUpgrade=true )" followed by a
		// newline.
		return ("(" + "PromptForEpwBean- type=" + this.getType() + " -PromptForEpwOnUpgrade=" + this.getPromptForEpwOnUpgrade()+" )" + '\n');
	}
	
	/**
	 * Both the type and the upgrade prompt flag must match.
	 */
	public boolean equals(Object object) {
		boolean equal = false;
		if (object instanceof PromptForEpwBean) {
			PromptForEpwBean anotherPromptForEpw = (PromptForEpwBean) object;
			if (Comparison.equals(type, anotherPromptForEpw.type) &&
					promptForEpwOnUpgrade == anotherPromptForEpw.promptForEpwOnUpgrade) {
				equal = true;
			}
		}
		return equal;
	}

	public int hashCode() {
		return (type == null ? 0 : type.hashCode()) + (promptForEpwOnUpgrade ? 1231 : 1237);
	}

}
