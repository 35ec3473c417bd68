package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class VspManifestParser implements ManifestParser {
	Logger logger = LoggerHelper.getLogger(VspManifestParser.class);

	/**
	 * Groups are algorithm (trimmed), file name inside the parentheses, and
	 * digest. The digest allows lowercase letters and digits only, so an uppercase digest makes
	 * the line fail to parse.
	 */
	private static final String CHECKSUM_REGEX = "(.*)\\((.+)\\)\\s*=\\s*([a-z0-9]+)"; //SHA1 (file) = 2c8b19698484444469643404e1c0f42437520358;
    private static final String SYSTEM_TYPE_REGEX = "(.*)\\s*=\\s*(CDOM_ONLY|DOM0_ONLY|CDOM_AND_DOM0_ONLY)"; //CDOM_ONLY = cdom.zip
		
	@Override
	public ManifestData parse(String manifestFileName) throws ManifestParserException, IOException, ChecksumAlgorithmException {
		ManifestData manifestData = new ManifestData();
		ManifestChecksumEntry manifestChecksumEntry = null;
		
		List<String> manifestFileLines = readManifestFileData(manifestFileName);
		
		// For each line read from the Manifest file, parse the line and construct a ManifestChecksumEntry object
		// and add it to the ManifestData object.  NOTE: Currently only supporting Checksums using 
		// the SHA1 algorithms.  If anything else is encountered then throw an exception.
		for (String line : manifestFileLines){
			// Blank lines give null and are skipped. An unparsable line or a non-SHA1 algorithm
			// aborts the whole parse, discarding entries already collected.
			if ((manifestChecksumEntry = constructManifestChecksumEntry(line)) != null){
				String algorithm = manifestChecksumEntry.getAlgorithmName();
				// The algorithm text must equal "SHA1" exactly; any other case or extra characters
				// throw ChecksumAlgorithmException.
				if ("SHA1".equals(algorithm)){					
					manifestData.addChecksumEntry(manifestChecksumEntry);
				} else {
					String message = "unsupported algorithm " + algorithm + " in manifest";
					throw new ChecksumAlgorithmException(message);
				}
			}
		}
		
		logger.info("Parsed [" + manifestData.getListOfChecksumEntries().size() + "] entries from Manifest file: " + manifestFileName);
		
		return manifestData;
	}

	/**
	 * This method takes the supplied line from the Manifest file and constructs a 
	 * ManifestChecksumEntry object.  It will use Regular Expression matching to
	 * separate the algorithm, file name and digest information.
	 *   
	 * @param line One line from the manifest file.
	 * @return Object containing the filename whose checksum is specified in this
	 * entry along with the algorithm and digest values, or null for a blank line.
	 * @throws ManifestParserException if the line cannot be parsed.
	 */
	protected ManifestChecksumEntry constructManifestChecksumEntry(String line) throws ManifestParserException{
		
		ManifestChecksumEntry manifestChecksumEntry = null;
		
		String token = null;
		
		if (StringUtils.isBlank(line)){
			return manifestChecksumEntry;
		}
					
		logger.info("Parsing line: [" + line + "]");
		
		// COMMENTS mode ignores unescaped whitespace and '#' comments in the pattern.
		// CHECKSUM_REGEX contains neither, so it matches as written.
		Pattern p = Pattern.compile(CHECKSUM_REGEX, Pattern.COMMENTS);
		Matcher m = p.matcher(line);
		
		logger.info("Matched line [" + line + "] = " + m.matches());
		if (m.matches()){
			manifestChecksumEntry = new ManifestChecksumEntry();
			
			if (logger.isFineEnabled()){
				logger.fine("Total Group Count: " + m.groupCount());
			}
			
			// Extract the algorithm value.
			logger.info("Algorithm = [" + m.group(1) + "]");
			manifestChecksumEntry.setAlgorithmName(StringUtils.trim(m.group(1)));

			// Extract the filename value.
			logger.info("Filename = [" + m.group(2) + "]");
			manifestChecksumEntry.setFileName(m.group(2));

			// Extract the digest value.
			logger.info("Digest = [" + m.group(3) + "]");
			manifestChecksumEntry.setDigest(m.group(3));
		}else {
			// If checksum string does not match valid regex then throw exception.
			throw new ManifestParserException("Unable to parse line: [" + line + "] from Manifest file.");
		}
		
		return manifestChecksumEntry;
	}
	
	/**
	 * @param manifestFileName The full path filename of the manifest file on disk.
	 * @return List of String objects with each line from the manifest file.
	 * @throws IOException if unable to read file.
	 */
	protected List<String> readManifestFileData(String manifestFileName) throws IOException {
		List<String> manifestFileLines = new ArrayList<String>();
		
		// A blank file name gives an empty list and so an empty ManifestData, with no exception.
		// readLines(File) decodes with the platform default charset.
		if (StringUtils.isNotBlank(manifestFileName)){
			File manifestFile = new File(manifestFileName);
			manifestFileLines = FileUtils.readLines(manifestFile);
		}
		return manifestFileLines;
	}
}
