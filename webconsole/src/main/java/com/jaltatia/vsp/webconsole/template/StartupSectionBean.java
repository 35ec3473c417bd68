package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The OVF StartupSection of a virtual system collection: its items in template order.
 */
public class StartupSectionBean implements Serializable {
    private static final long serialVersionUID = 1L;

    List<ItemBean> itemBeans = new ArrayList<ItemBean>();

    public StartupSectionBean() {
    }

    /**
     * Callers add to the returned list.
     */
    public List<ItemBean> getItemBeans() {
        return itemBeans;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof StartupSectionBean) {
            equal = Comparison.equals(itemBeans, ((StartupSectionBean) object).itemBeans);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return itemBeans.size();
    }
}
