/*
 * Copies files through LocalDownloadAgent and checks the results. A relative location is read
 * under the mount path given to the constructor and lands in the destination directory under its
 * bare file name. A location with no file behind it raises URLException. A file that already sits
 * in the destination keeps its content when it is copied onto itself.
 */
package com.jaltatia.common.download.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jaltatia.common.download.agent.exception.URLException;
import com.jaltatia.common.download.downloadable.DownloadableFile;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalDownloadAgentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void relativeLocationIsTakenUnderMountPoint() throws Exception {
        File mount = tmp.newFolder("cdrom");
        FileUtils.writeStringToFile(new File(mount, "disks/disk1.img"), "disk one", "UTF-8");
        LocalDownloadAgent agent = new LocalDownloadAgent(mount.getPath());
        File dest = new File(tmp.getRoot(), "dest");

        // Only the file name of the location survives in the destination: disks/disk1.img arrives
        // as dest/disk1.img, without its disks/ directory.
        agent.downloadFile(new DownloadableFile("disks/disk1.img"), dest.getPath());

        assertEquals("disk one", FileUtils.readFileToString(new File(dest, "disk1.img"), "UTF-8"));
        try {
            // The same agent and destination are used with a name that was never written, so the
            // only difference from the first copy is the missing source.
            agent.downloadFile(new DownloadableFile("disks/disk2.img"), dest.getPath());
            fail("a missing file was copied");
        } catch (URLException expected) {
        }
    }

    @Test
    public void fileAlreadyAtDestinationIsKept() throws Exception {
        File file = tmp.newFile("disk1.img");
        FileUtils.writeStringToFile(file, "disk one", "UTF-8");

        // With a null mount path the location is used as it stands, so the source is tmp/disk1.img
        // and the destination is that same directory.
        new LocalDownloadAgent(null).downloadFile(new DownloadableFile(file.getPath()), tmp.getRoot().getPath());

        // The content must survive a copy of a file onto itself.
        assertEquals("disk one", FileUtils.readFileToString(file, "UTF-8"));
    }
}
