/*
 * Adapts an OVF VirtualDiskDescType XMLBeans object to the Disk interface. Every getter and setter
 * reads or writes the matching field on the wrapped bean, so changes are made on that bean itself
 * rather than on a copy. getUnderlyingJavaBinding hands out that same bean, and
 * writeXmlRepresentation serializes it.
 */
package com.jaltatia.vsp.virtapi.firstshot.types.impl;

import com.jaltatia.vsp.virtapi.firstshot.binding.Binding;
import com.jaltatia.vsp.virtapi.firstshot.types.Disk;

import org.dmtf.schemas.ovf.envelope.x1.VirtualDiskDescType;

public class DiskImpl implements Disk, Binding {

    /**
     * Held by reference, so the caller that supplied the bean sees every change made through this
     * wrapper.
     */
    protected VirtualDiskDescType diskXmlBean;

    /**
     * The format defaults to "tbd" when the wrapped bean has none; an existing value is kept.
     * Call setFormat afterwards to set a real value.
     */
    public DiskImpl(VirtualDiskDescType diskXmlBean) {
        // A null bean throws NullPointerException at the getFormat check.
        this.diskXmlBean = diskXmlBean;
        if (this.diskXmlBean.getFormat() == null) {
            this.diskXmlBean.setFormat("tbd");
        }
    }

    @Override
    public void setCapacity(String capacity) {
        diskXmlBean.setCapacity(capacity);
    }

    @Override
    public void setCapacityAllocationUnits(String capacityAllocationUnits) {
        diskXmlBean.setCapacityAllocationUnits(capacityAllocationUnits);
    }

    @Override
    public void setDiskId(String diskId) {
        diskXmlBean.setDiskId(diskId);
    }

    public void setFileRef(String fileRef) {
        diskXmlBean.setFileRef(fileRef);
    }

    @Override
    public void setFormat(String format) {
        diskXmlBean.setFormat(format);
    }

    public void setParentRef(String parentRef) {
        diskXmlBean.setParentRef(parentRef);
    }

    public void setPopulatedSize(Long populatedSize) {
        diskXmlBean.setPopulatedSize(populatedSize);
    }

    @Override
    public String getCapacity() {
        return diskXmlBean.getCapacity();
    }

    @Override
    public String getCapacityAllocationUnits() {
        return diskXmlBean.getCapacityAllocationUnits();
    }

    @Override
    public String getDiskId() {
        return diskXmlBean.getDiskId();
    }

    public String getFileRef() {
        return diskXmlBean.getFileRef();
    }

    /**
     * Not null right after construction: either the bean's own format or "tbd"; a later setFormat
     * may change that.
     */
    public String getFormat() {
        return diskXmlBean.getFormat();
    }

    public String getParentRef() {
        return diskXmlBean.getParentRef();
    }

    public Long getPopulatedSize() {
        return diskXmlBean.getPopulatedSize();
    }

    @Override
    public Object getUnderlyingJavaBinding() {
        // The live bean itself, so edits through it and through this wrapper touch the same
        // object.
        return diskXmlBean;
    }

    /**
     * Serializes only this disk descriptor fragment, not the whole envelope.
     */
    public String writeXmlRepresentation() {
        // Called without options, so the output is not pretty-printed.
        return diskXmlBean.xmlText();
    }
}
