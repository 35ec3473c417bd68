package com.jaltatia.vsp.webconsole.bean.network;

import java.io.Serializable;
import java.util.List;

/**
 * The interface a bridge or VLAN sits on: its name and the devices behind it. Fields are public
 * and are also reachable through getters and setters.
 */
public class InterfaceBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public String interfaceName;
    public List<String> devices;

    public InterfaceBean() {
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public List<String> getDevices() {
        return devices;
    }

    public void setDevices(List<String> devices) {
        this.devices = devices;
    }
}
