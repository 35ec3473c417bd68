/*
 * Serves the agent contract from local paths. toFile() maps each location to a File, putting a
 * relative one under the mount point when there is one. Listing walks the tree depth first,
 * sorted, adding entries through the directory's addFile and addDirectory. Downloading copies
 * through save() of the parent class unless the source already is the destination, and
 * doesFileExist() answers HTTP status codes so callers can treat this agent like the HTTP one.
 */
package com.jaltatia.common.download.agent;

import com.jaltatia.common.download.DownloadedFile;
import com.jaltatia.common.download.agent.exception.DownloadException;
import com.jaltatia.common.download.agent.exception.OtherDownloadAgentException;
import com.jaltatia.common.download.agent.exception.URLException;
import com.jaltatia.common.download.downloadable.Downloadable;
import com.jaltatia.common.download.downloadable.DownloadableDirectory;
import com.jaltatia.common.download.downloadable.DownloadableFile;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Lists and copies files of the console's own file system: its disks, or a mounted CD/DVD or USB
 * disk. A relative location is taken under the mount point, when the agent has one.
 */
public class LocalDownloadAgent extends AbstractDownloadAgent {

    private static Logger logger = LoggerHelper.getLogger(LocalDownloadAgent.class);

    private String mountPoint;

    /**
     * @param mountPoint the directory relative locations are taken under, or null
     */
    public LocalDownloadAgent(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public List<Downloadable> getFileList(DownloadableDirectory directory) throws URLException {
        File dir = toFile(directory.getBasePath());
        // Only the top directory must exist; an unreadable subdirectory further down is logged and
        // left empty.
        if (!dir.isDirectory()) {
            throw new URLException(dir + " is not a directory");
        }
        return list(directory, dir, 0);
    }

    private List<Downloadable> list(DownloadableDirectory directory, File dir, int depth) {
        List<Downloadable> result = new ArrayList<Downloadable>();
        // listFiles() answers null when the directory cannot be read or an I/O error occurs, which
        // gives an empty list.
        File[] children = dir.listFiles();
        if (children == null) {
            logger.warn("cannot read directory " + dir);
            return result;
        }
        // Sorting by path name makes the listing order independent of the order the file system
        // returns.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                // isDirectory() follows symbolic links, so this depth limit is what ends a loop of
                // linked directories. A directory at the limit is left out, not added empty.
                if (depth < MAX_DEPTH) {
                    DownloadableDirectory subdirectory = directory.addDirectory(child.getName());
                    // The result is ignored because the subdirectory is filled through its own
                    // addFile and addDirectory calls.
                    list(subdirectory, child, depth + 1);
                    result.add(subdirectory);
                }
            } else {
                DownloadableFile file = directory.addFile(child.getName(), null);
                if (file != null) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    public DownloadedFile downloadFile(DownloadableFile file, String destDir) throws DownloadException {
        File source = toFile(file.getLocation());
        if (!source.isFile()) {
            throw new URLException(source + " does not exist");
        }
        String name = file.getFileName().substring(file.getFileName().lastIndexOf("/") + 1);
        InputStream in = null;
        try {
            // A file already at its destination is kept as it is; copying it onto itself would
            // empty it.
            if (source.getCanonicalFile().equals(new File(destDir, name).getCanonicalFile())) {
                logger.info(source + " is already in " + destDir);
                reportProgress(100);
                // No checksum is computed on this path, even when the file names a digest
                // algorithm.
                return new DownloadedFile(source.getPath(), source.length(), null);
            }
            in = new FileInputStream(source);
            // The file length serves as the size for progress; a 0-byte file reports only the
            // final 100.
            return save(in, source.length(), file, destDir);
        } catch (IOException e) {
            // Covers failures in resolving canonical paths and in opening the source.
            throw new OtherDownloadAgentException("Could not read " + source + ": " + e, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public int doesFileExist(DownloadableFile file) throws DownloadException {
        // Only two answers are possible: 200 for an existing regular file, and 404 for anything
        // else, directories included.
        if (toFile(file.getLocation()).isFile()) {
            return HttpURLConnection.HTTP_OK;
        }
        return HttpURLConnection.HTTP_NOT_FOUND;
    }

    private File toFile(String location) {
        File file = new File(location);
        // An absolute location is used as it is. A relative one with no mount point stays relative
        // to the working directory, and with mount point /usb, pkg/x.iso becomes /usb/pkg/x.iso.
        if (!file.isAbsolute() && mountPoint != null) {
            file = new File(mountPoint, location);
        }
        return file;
    }
}
