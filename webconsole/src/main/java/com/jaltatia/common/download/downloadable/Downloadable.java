package com.jaltatia.common.download.downloadable;

import java.io.Serializable;

/**
 * A file or directory a download agent can list or fetch. The base path is the location of the
 * directory it lies in (or, for a directory, its own location), ending with '/'. A PLDS item also
 * has a group id; its source is then written "groupId|location".
 */
public abstract class Downloadable implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String basePath;
    protected String groupId;
    protected String digestAlgorithm;
    protected String size;
    protected String shortDescription;

    /**
     * @return where this item can be fetched from, after "groupId|" when it has a group id
     */
    public abstract String getSource();

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * @return the name of the MessageDigest algorithm an agent computes while downloading, or null
     */
    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /**
     * Puts "groupId|" in front of the location when there is a group id.
     */
    protected String withGroupId(String location) {
        if (groupId == null || groupId.length() == 0) {
            return location;
        }
        return groupId + "|" + location;
    }
}
