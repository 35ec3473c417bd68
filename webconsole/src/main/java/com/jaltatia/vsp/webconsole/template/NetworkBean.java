/*
 * Describes one network by name, description and type, set through setters, with only the name
 * readable through a getter. Equality compares all three fields, while the hash uses the name
 * alone.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;

/**
 * One network (bridge) of the OVF NetworkSection.
 */
public class NetworkBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String desc;
    public String networkType;

    public NetworkBean() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    @Override
    public String toString() {
        // The description is left out here, so two beans that print alike can still be unequal.
        return "(NetworkBean- Name=" + name + " -NetworkType=" + networkType + " )" + "\n";
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof NetworkBean) {
            NetworkBean another = (NetworkBean) object;
            if (Comparison.equals(name, another.name) && Comparison.equals(desc, another.desc)
                    && Comparison.equals(networkType, another.networkType)) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // A null name gives 0. Beans with the same name but a different type or description share
        // this hash.
        return (name == null) ? 0 : name.hashCode();
    }
}
