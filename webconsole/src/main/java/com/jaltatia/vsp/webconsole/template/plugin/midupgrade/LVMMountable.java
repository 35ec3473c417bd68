/*
 * Adds a getMountable accessor that returns null; everything else is inherited from
 * GenericMountable.
 */
package com.jaltatia.vsp.webconsole.template.plugin.midupgrade;

import java.util.List;

public class LVMMountable extends GenericMountable implements Mountable {

    public LVMMountable(String devLocation, String type) {
        super(devLocation, type);
    }

    public List<Mountable> getMountable() {
        return null;
    }
}
