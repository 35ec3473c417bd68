package com.jaltatia.vsp.webconsole.template;

import java.io.Serializable;

/**
 * One configuration of the OVF DeploymentOptionSection. After validation it also holds the
 * template reduced to this configuration's hardware and the keys of the warnings found for it.
 */
public class ConfigurationBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String label;
    public String description;
    public boolean selected;
    public TemplateBean installReadyTemplateBean;
    public String verificationWarnings = "";

    public ConfigurationBean() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The template to install when this configuration is chosen; null before validation.
     */
    public TemplateBean getInstallReadyTemplateBean() {
        return installReadyTemplateBean;
    }

    public void setInstallReadyTemplateBean(TemplateBean installReadyTemplateBean) {
        this.installReadyTemplateBean = installReadyTemplateBean;
    }

    /**
     * The message keys of the validation warnings, separated by spaces; empty when there are none.
     */
    public String getVerificationWarnings() {
        return verificationWarnings;
    }

    public void setVerificationWarnings(String verificationWarnings) {
        this.verificationWarnings = verificationWarnings;
    }
}
