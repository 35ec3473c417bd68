/*
 * Enumerates the patch error conditions, each with a numeric code that PatchException and callers
 * pass around as an int. It also turns a code into a localized message through a resource key.
 */
package com.jaltatia.vsp.webconsole.bean.patch;

import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;

import java.io.Serializable;
import java.util.Locale;

/**
 * Exception codes thrown during patch install/remove/activate/deactivate
 * 
 * 
 */
public enum PatchErrors implements Serializable {
    //General error codes of 1xx
    Succ	                (0),    
    GenericError            (100),    
    NoPatchDataFile         (101),
    NotSupportedPatchFile   (102),
    DependenceError         (103),
    FailedInstall           (104),
    FailedRemove            (105),
    FailedActivate          (106),
    FailedDeactivate        (107),
    NoPatchFound            (108),
    WrongPatchStatusFormat  (109),
    NoPluginFound           (110),    
    FailedPatchCorrupt      (111),
    /**
     * Its code 207 follows DownloadCancelled's 206 rather than the 1xx sequence; declaration order
     * does not affect the codes.
     */
    Timeout                 (207),
    //Patch Utils error codes of 2xx 
    FailedCopy              (200),
    NoWorkingDir            (201),
    FailedRemoveFile        (202),
    FailedDownload          (203),
    FailedParse             (204),
    FailedSave              (205),
    DownloadCancelled       (206);
    
    private int errorCode;

    private PatchErrors(int value) {
        this.errorCode = value;
    }
    
    public int getErrorCode(){
    	return errorCode;
    }
    
    /**
     * Changing the code changes it for every user of this constant, since each enum constant is a
     * single shared instance.
     */
    public void setErrorCode(int errorCode) {
    	this.errorCode = errorCode;
    }
    
    /**
     * Looks up the key "patch_error_" plus the code, e.g. 104 gives "patch_error_104". The int may
     * come from a PatchException and need not match any constant.
     */
    public static String getLocalizedErrorMsg(int errorCode, Locale locale) {
        return ResourceBundleHelper.getInstance().getResourceValue("patch_error_" + errorCode, null, locale);
    }
}
