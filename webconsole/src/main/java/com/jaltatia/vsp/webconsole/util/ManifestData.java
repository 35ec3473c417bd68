/*
 * Holds the entries read from a checksum manifest, plus an upgrade type, and finds entries by file
 * name.
 */
package com.jaltatia.vsp.webconsole.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Encapsulates the checksum file entries
 *
 */
public class ManifestData implements Serializable{

    private String upgradeType;
    /**
     * Created empty in the constructor and returned directly by getListOfChecksumEntries, so
     * changes to the returned list change this object.
     */
    private List<ManifestChecksumEntry> listOfChecksumEntries;

    public ManifestData() {
        listOfChecksumEntries = new ArrayList<ManifestChecksumEntry>();
    }

    public ManifestChecksumEntry getManifestChecksumEntry(String filename) {
        return getManifestChecksumEntry(filename, false);
    }

    /**
     * @param isPartOfFilename - true and the filename contains this pattern, instead of equals
     * @return the first matching ManifestChecksumEntry, or null if none matches
     */
    public ManifestChecksumEntry getManifestChecksumEntry(String filename, boolean isPartOfFilename) {
        ManifestChecksumEntry result = null;
        if (!StringUtils.isNotBlank(filename)){
            return result;
        }

        for (ManifestChecksumEntry entry : listOfChecksumEntries) {
            if (entry == null){
                continue;
            }
            if (!isPartOfFilename) {
                if (filename.equals(entry.getFileName())) {
                    result = entry;
                    break;
                }
            } else {
                if (entry.getFileName().contains(filename)) {
                    result = entry;
                    break;
                }
            }
        }
        return result;
    }

    public String getUpgradeType() {
        return upgradeType;
    }

    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    public void addChecksumEntry(ManifestChecksumEntry checksumEntry) {
        this.listOfChecksumEntries.add(checksumEntry);
    }

    public List<ManifestChecksumEntry> getListOfChecksumEntries() {
        return listOfChecksumEntries;
    }
}
