package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import com.jaltatia.vsp.webconsole.template.TemplateBean;

/**
 * Holds the entities that the mid-upgrade plugin may need.
 *
 */
public class RequiredEntitiesForMidUpgradePlugin {

    private TemplateBean templateBean;

    /**
     * Holds only the template bean, returned as given.
     */
    public RequiredEntitiesForMidUpgradePlugin(TemplateBean templateBean) {
        this.templateBean = templateBean;
    }

    public TemplateBean getTemplateBean() {
        return templateBean;
    }
}
