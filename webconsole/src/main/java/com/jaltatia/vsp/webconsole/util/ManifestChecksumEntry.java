package com.jaltatia.vsp.webconsole.util;

import java.io.Serializable;

/**
 * One line of a manifest file: the checksum algorithm, the file it covers and its digest, as in
 * "SHA1(disk.img)= 2fd4e1c6...".
 */
public class ManifestChecksumEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private String algorithmName;
    private String fileName;
    private String digest;

    public String getAlgorithmName() {
        return algorithmName;
    }

    public void setAlgorithmName(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }
}
