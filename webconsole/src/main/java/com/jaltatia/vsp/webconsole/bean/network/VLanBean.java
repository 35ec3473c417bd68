package com.jaltatia.vsp.webconsole.bean.network;

import java.io.Serializable;

/**
 * A VLAN of the network settings. It carries the same settings as a bridge: the bridge name, the
 * VLAN interface with its devices, and the addresses.
 */
public class VLanBean extends BridgeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public VLanBean() {
    }
}
