/*
 * Splits a patch list on runs of whitespace, ';', ':' or ','; blank or null input gives null.
 */
package com.jaltatia.vsp.webconsole.util.patch;

public class PatchListParser {
	public static String[] parse(String strList) {
		return StatusParser.parseStringList(strList);
	}
}
