package com.jaltatia.vsp.virtapi.firstshot;

import com.jaltatia.vsp.virtapi.firstshot.types.Disk;

/**
 * Returns nothing, so the result is only in the file named by outputPath.
 */
public interface SnapshotImageRetriever {
	/**
	 * Retrieves image snapshots in the VM System.
	 * 
	 * @param disk  disk information
	 * @param snapshotName name of the snapshot
	 * @param outputPath output file name
	 */
	void getSnapshotImage(Disk disk, String snapshotName, String outputPath);
}
