package com.jaltatia.vsp.webconsole.platformupgrade.newtasks;

/**
 * The logical volume currently in use for the cdom and the one to use next.
 * 
 */

public class LogicalVolumeInfo {
     /**
      * Both fields stay null until set. The finder tasks either set both as a pair, to the two
      * different volumes, or leave both null. No setter checks its argument.
      */
     private String currentLogicalVolume;
     private String logicalVolumeToUse;
    /**
     * @return the currentLogicalVolume
     */
    public String getCurrentLogicalVolume() {
        return currentLogicalVolume;
    }
    /**
     * @param currentLogicalVolume the currentLogicalVolume to set
     */
    public void setCurrentLogicalVolume(String currentLogicalVolume) {
        this.currentLogicalVolume = currentLogicalVolume;
    }
    /**
     * @return the logicalVolumeToUse
     */
    public String getLogicalVolumeToUse() {
        return logicalVolumeToUse;
    }
    /**
     * @param logicalVolumeToUse the logicalVolumeToUse to set
     */
    public void setLogicalVolumeToUse(String logicalVolumeToUse) {
        this.logicalVolumeToUse = logicalVolumeToUse;
    }

   
    
    
}
