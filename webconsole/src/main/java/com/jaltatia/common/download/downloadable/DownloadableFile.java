package com.jaltatia.common.download.downloadable;

import com.jaltatia.common.download.agent.exception.DownloadableException;

/**
 * A file to download. Its file name is its path relative to the base path, and may hold
 * directories ("disks/disk1.img").
 */
public class DownloadableFile extends Downloadable {

    private static final long serialVersionUID = 1L;

    private String fileName;

    /**
     * A file by its full location: the base path is the location up to its last '/', the file
     * name the rest. "G1|http://host/a/b.ovf" gives group id "G1", base path "http://host/a/" and
     * file name "b.ovf".
     *
     * @throws DownloadableException if the location is null or names no file
     */
    public DownloadableFile(String location) {
        if (location != null && location.indexOf("|") != -1) {
            groupId = location.substring(0, location.indexOf("|")).trim();
            location = location.substring(location.indexOf("|") + 1).trim();
        }
        if (location == null || location.length() == 0 || location.endsWith("/")) {
            throw new DownloadableException("No file name in location " + location);
        }
        basePath = location.substring(0, location.lastIndexOf("/") + 1);
        fileName = location.substring(location.lastIndexOf("/") + 1);
    }

    /**
     * A file by its base path, its path relative to that and its PLDS group id (may be null).
     *
     * @throws DownloadableException if the file name is null or empty
     */
    public DownloadableFile(String basePath, String fileName, String groupId) {
        if (fileName == null || fileName.length() == 0) {
            throw new DownloadableException("No file name given for base path " + basePath);
        }
        this.basePath = basePath;
        this.fileName = fileName;
        this.groupId = groupId;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * @return the base path and the file name joined by one '/'
     */
    public String getLocation() {
        if (basePath == null || basePath.length() == 0) {
            return fileName;
        }
        if (basePath.endsWith("/") || fileName.startsWith("/")) {
            return basePath + fileName;
        }
        return basePath + "/" + fileName;
    }

    @Override
    public String getSource() {
        return withGroupId(getLocation());
    }

    public String detailString() {
        return "DownloadableFile[basePath=" + basePath + ", fileName=" + fileName + ", groupId="
                + groupId + ", digestAlgorithm=" + digestAlgorithm + ", size=" + size
                + ", shortDescription=" + shortDescription + "]";
    }
}
