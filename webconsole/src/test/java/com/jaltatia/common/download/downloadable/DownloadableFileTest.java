/*
 * Checks how DownloadableFile splits a source string. The part before '|' is the group id and the
 * rest is the location, which splits after its last '/' into base path and file name. A location
 * that ends in '/' is refused with DownloadableException.
 */
package com.jaltatia.common.download.downloadable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jaltatia.common.download.agent.exception.DownloadableException;

import org.junit.Test;

public class DownloadableFileTest {

    @Test
    public void locationIsSplitIntoGroupBasePathAndName() {
        DownloadableFile file = new DownloadableFile("G1|http://h/a/b.ovf");
        assertEquals("G1", file.getGroupId());
        assertEquals("http://h/a/", file.getBasePath());
        assertEquals("b.ovf", file.getFileName());
        assertEquals("http://h/a/b.ovf", file.getLocation());
        // getSource gives back the whole string as passed in, group prefix included.
        assertEquals("G1|http://h/a/b.ovf", file.getSource());
        try {
            new DownloadableFile("G1|http://h/a/");
            fail("a location without a file name was accepted");
        } catch (DownloadableException expected) {
        }
    }
}
