/*
 * Adapts an AvVirtualDiskDescType from the OVF extension schema to the VirtAPI interface, reading
 * and writing its disk id and preserve-on-upgrade flag directly on that object.
 * getUnderlyingJavaBinding exposes the object so an envelope or section can store it.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.ovf.envelope.extns.AvVirtualDiskDescType;
import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.AvVirtualDiskDesc;

public class AvVirtualDiskDescImpl implements AvVirtualDiskDesc, Binding {

    // Actual java binding of the OVF schema.
    private AvVirtualDiskDescType avDiskType;

    public AvVirtualDiskDescImpl(AvVirtualDiskDescType avDiskType) {
        // Keeps the given object itself, so every setter changes it in place.
        this.avDiskType = avDiskType;
    }

    public String getDiskId() {
        return avDiskType.getDiskId();
    };

    public boolean getPreserveOnUpgrade() {
        return avDiskType.getPreserveOnUpgrade();
    };

    public void setDiskId(String diskId) {
        avDiskType.setDiskId(diskId);
    }

    public void setPreserveOnUpgrade(boolean preserve) {
        avDiskType.setPreserveOnUpgrade(preserve);
    }

    @Override
    public Object getUnderlyingJavaBinding() {
        return avDiskType;
    }
}
