package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

/**
 * Holds the file name/path where the old crontab is backed up to. 
 */
public class CrontabDetails {
	
	/**
	 * The filepath where the backed up Crontab file is located. 
	 */
	private String oldCrontabBkupFileName;
	
	/**
	 * Returns null until a backup path has been set.
	 */
	public String getOldCrontabBkupFileName() {
		return oldCrontabBkupFileName;
	}
	
	public void setOldCrontabBkupFileName(String oldCrontabBkupFileName) {
		this.oldCrontabBkupFileName = oldCrontabBkupFileName;
	}

}
