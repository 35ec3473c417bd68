/*
 * Gathers the entries under a directory whose names pass a filter, and optionally descends into
 * every subdirectory, even ones the filter rejects.
 */
package com.jaltatia.vsp.webconsole.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Vector;

public class FileLocator {

	public static Collection<File> listFile(File rootDir,FilenameFilter filter,boolean recursive){
		Vector<File> retFiles = new Vector<File>();
		File[] entries = rootDir.listFiles();
		// listFiles gives null for a non-directory or unreadable path, so an empty result comes
		// back.
		if (entries == null)
			return retFiles;
		for (File entry : entries) {
			if (filter.accept(rootDir,entry.getName()))
				retFiles.add(entry);
			if (entry.isDirectory() && recursive) {
				retFiles.addAll(listFile(entry,filter,recursive));
			}
		}
		return retFiles;
	}
}
