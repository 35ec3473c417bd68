package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The OVF DiskSection: the disks in template order.
 */
public class DiskSectionBean implements Serializable {
    private static final long serialVersionUID = 1L;

    List<DiskBean> diskBeans = new ArrayList<DiskBean>();

    public DiskSectionBean() {
    }

    /**
     * Callers add to the returned list.
     */
    public List<DiskBean> getDiskBeans() {
        return diskBeans;
    }

    /**
     * The first disk whose id equals the given one (case included), or null.
     */
    public DiskBean getDiskBeanById(String id) {
        if (id != null) {
            for (DiskBean diskBean : diskBeans) {
                if (id.equals(diskBean.getId())) {
                    return diskBean;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof DiskSectionBean) {
            equal = Comparison.equals(diskBeans, ((DiskSectionBean) object).diskBeans);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return diskBeans.size();
    }
}
