package com.jaltatia.vsp.webconsole.template;

import com.jaltatia.vsp.webconsole.template.installer.Comparison;

import java.io.Serializable;

/**
 * A disk of the OVF DiskSection (or of the Jaltatia section, which only adds preserveOnUpgrade).
 * Capacity and units are kept as the text of the template.
 */
public class DiskBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final long MB = 1024L * 1024L;

    public String id;
    public String capacity;
    public String capacityAllocationUnits;
    public String fileRef;
    public FileBean fileBean;
    public boolean preserveOnUpgrade;

    public DiskBean() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getCapacityAllocationUnits() {
        return capacityAllocationUnits;
    }

    public void setCapacityAllocationUnits(String capacityAllocationUnits) {
        this.capacityAllocationUnits = capacityAllocationUnits;
    }

    /**
     * The capacity in bytes. Without units the capacity is a byte count; otherwise the units are
     * bytes, kilobytes, megabytes or gigabytes (any case) or "byte * base^exponent", e.g.
     * capacity "4" with "byte * 2^30" gives 4294967296.
     * 
     * @throws Exception
     *             if the capacity is not a number or the units are not understood
     */
    public long capacity() throws Exception {
        return Long.parseLong(capacity.trim()) * unitSize(capacityAllocationUnits);
    }

    /**
     * The capacity in MB, rounded up so that a logical volume of this size holds the whole disk.
     * 
     * @throws Exception
     *             as {@link #capacity()}
     */
    public long getCapacityMb() throws Exception {
        return (capacity() + MB - 1) / MB;
    }

    private static long unitSize(String units) throws Exception {
        if (units == null || units.trim().length() == 0 || units.trim().equalsIgnoreCase("bytes")) {
            return 1;
        }
        String u = units.trim();
        if (u.equalsIgnoreCase("kilobytes")) {
            return 1024L;
        } else if (u.equalsIgnoreCase("megabytes")) {
            return MB;
        } else if (u.equalsIgnoreCase("gigabytes")) {
            return 1024L * MB;
        } else if (u.indexOf("^") == -1) {
            throw new Exception("Unsupported capacityAllocationUnits: " + units);
        }
        // "byte * 2^20": the text before '*' names the unit, base^exponent gives the multiplier
        String str = u.substring(u.indexOf("*") + 1).trim();
        double base = Double.valueOf(str.substring(0, str.indexOf("^")).trim());
        double exponent = Double.valueOf(str.substring(str.indexOf("^") + 1).trim());
        return (long) Math.pow(base, exponent);
    }

    public String getFileRef() {
        return fileRef;
    }

    public void setFileRef(String fileRef) {
        this.fileRef = fileRef;
    }

    /**
     * The References entry of this disk's image, or null when the disk has no image.
     */
    public FileBean getFileBean() {
        return fileBean;
    }

    public void setFileBean(FileBean fileBean) {
        this.fileBean = fileBean;
    }

    public boolean getPreserveOnUpgrade() {
        return preserveOnUpgrade;
    }

    public void setPreserveOnUpgrade(boolean preserveOnUpgrade) {
        this.preserveOnUpgrade = preserveOnUpgrade;
    }

    @Override
    public String toString() {
        return "(DiskBean- Id=" + id + " -Capacity=" + capacity + " -CapacityAllocationUnits=" + capacityAllocationUnits
                + " -FileRef=" + fileRef + " -PreserveOnUpgrade=" + preserveOnUpgrade + " )" + "\n";
    }

    /**
     * Equal when id, capacity, units, fileRef and preserveOnUpgrade match; the linked FileBean
     * takes no part.
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object instanceof DiskBean) {
            DiskBean another = (DiskBean) object;
            if (Comparison.equals(id, another.id) && Comparison.equals(capacity, another.capacity)
                    && Comparison.equals(capacityAllocationUnits, another.capacityAllocationUnits)
                    && Comparison.equals(fileRef, another.fileRef) && preserveOnUpgrade == another.preserveOnUpgrade) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return (id == null) ? 0 : id.hashCode();
    }
}
