/*
 * A serializable bean for a virtual hardware section: a transport, a system identifier and a
 * system type, plus a list of hardware item beans. The list is created on the first get, equality
 * compares all four fields through Comparison.equals, and the hash uses only the three strings.
 */
package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VirtualHardwareSectionBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String transport;
    public String systemIdentifier;
    public String systemType;

    /**
     * Package-private and null until getHardwareItemBeans or setHardwareItemBeans is called;
     * equals reads the field directly, so it sees null where the getter would return an empty
     * list.
     */
    List<HardwareItemBean> hardwareItemBeans;
    public List<HardwareItemBean> getHardwareItemBeans() {
        // lazy initialization
        if (hardwareItemBeans == null) {
            hardwareItemBeans = new ArrayList<HardwareItemBean>();
        }
        return hardwareItemBeans;
    }

    public void setHardwareItemBeans(List<HardwareItemBean> hardwareItemBeans) {
        this.hardwareItemBeans = hardwareItemBeans;
    }

    public String getSystemIdentifier() {
        return systemIdentifier;
    }

    public void setSystemIdentifier(String systemIdentifier) {
        this.systemIdentifier = systemIdentifier;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    @Override
    public String toString() {
        // Goes through the getter, so printing a bean whose list was never set creates an empty
        // list and stores it in the field.
        return new StringBuilder()
            .append("(").append(VirtualHardwareSectionBean.class.getSimpleName()).append( "-> ")
            .append("Transport=").append(getTransport())
            .append(" -SystemIdentifier=").append(getSystemIdentifier())
            .append(", -SystemType=").append(getSystemType())
            .append("-HardwareItemBeans=").append(getHardwareItemBeans())
            .append(" ) ").append("\n").toString();
    }

    /**
     * Two beans are equal when transport, systemIdentifier, systemType and the item list all match
     * under Comparison.equals. Any other type gives false.
     */
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof VirtualHardwareSectionBean) {
            VirtualHardwareSectionBean anotherVirtualHardwareSection = (VirtualHardwareSectionBean) object;
            if (Comparison.equals(transport, anotherVirtualHardwareSection.transport)
                && Comparison.equals(systemIdentifier, anotherVirtualHardwareSection.systemIdentifier)
                && Comparison.equals(systemType, anotherVirtualHardwareSection.systemType)
                && Comparison.equals(hardwareItemBeans, anotherVirtualHardwareSection.hardwareItemBeans))
            {
                equal = true;
            }
        }
        return equal;
    }

    /**
     * Built only from the string fields, so beans that equals treats as equal share a hash code.
     */
    public int hashCode() {
        // Leaving the list out keeps the hash unchanged when items are added to the list the
        // getter returns.
        return Arrays.hashCode(new Object[] {transport, systemIdentifier, systemType});
    }
}
