package com.jaltatia.common.download;

/**
 * What a download agent wrote: the local file, the number of bytes it received and, when the
 * downloadable named a digest algorithm, the hex digest of those bytes (else null).
 */
public class DownloadedFile {

    private String fullFileName;
    private long fileSize;
    private String checksum;

    public DownloadedFile(String fullFileName, long fileSize, String checksum) {
        this.fullFileName = fullFileName;
        this.fileSize = fileSize;
        this.checksum = checksum;
    }

    public String getFullFileName() {
        return fullFileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getChecksum() {
        return checksum;
    }
}
