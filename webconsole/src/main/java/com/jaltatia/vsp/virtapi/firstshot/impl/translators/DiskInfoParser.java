package com.jaltatia.vsp.virtapi.firstshot.impl.translators;

import com.jaltatia.vsp.virtapi.firstshot.types.Disk;

import java.util.List;

/**
 * Callers must handle a null result from parseDiskInfo.
 */
public class DiskInfoParser {
    public static List<Disk> parseDiskInfo(String rawInfoString) {
        // Parsing is not implemented; always returns null.
        return null;
    }
}
