/*
 * Contract for turning a manifest file into ManifestData; it also names the one checksum algorithm
 * implementations support.
 */
package com.jaltatia.vsp.webconsole.util;

import java.io.IOException;

public interface ManifestParser {
    public static final String SUPPORTED_CHECKSUM_ALGORITHM = "SHA1";

    ManifestData parse(String filename) throws ManifestParserException, IOException, ChecksumAlgorithmException;
	
}
