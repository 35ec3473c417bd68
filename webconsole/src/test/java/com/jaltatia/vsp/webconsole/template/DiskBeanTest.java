package com.jaltatia.vsp.webconsole.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The capacity of a disk in bytes, and in MB for the size of its logical volume.
 */
public class DiskBeanTest {

    private static DiskBean disk(String capacity, String units) {
        DiskBean diskBean = new DiskBean();
        diskBean.setCapacity(capacity);
        diskBean.setCapacityAllocationUnits(units);
        return diskBean;
    }

    @Test
    public void testCapacity() throws Exception {
        assertEquals(4294967296L, disk("4", "byte * 2^30").capacity());
        assertEquals(4096, disk("4", "byte * 2^30").getCapacityMb());
        assertEquals(2097152L, disk("2", "MegaBytes").capacity());
        // a part of a MB takes a whole MB
        assertEquals(1048577L, disk("1048577", null).capacity());
        assertEquals(2, disk("1048577", null).getCapacityMb());
    }

    @Test
    public void testUnknownUnits() {
        try {
            disk("4", "blocks").capacity();
            fail("unknown units accepted");
        } catch (Exception e) {
            assertEquals("Unsupported capacityAllocationUnits: blocks", e.getMessage());
        }
    }
}
