/*
 * Checked exception for patch operations that stores an int error code, usually taken from
 * PatchErrors, plus optional stdout text. It can also look up the localized message for that code.
 */
package com.jaltatia.vsp.webconsole.bean.patch;

import java.io.Serializable;
import java.util.Locale;

/**
 * Thrown during patch install/remove/activate/deactivate and downloading patch data files
 * 
 * 
 */
public class PatchException extends Exception implements Serializable {
    private static final long serialVersionUID = 1L;

    private int errorCode;
    private String stdout;    

    /**
     * The message uses the constant's name, e.g. "Error Code: FailedInstall", while errorCode
     * keeps its number, 104.
     */
    public PatchException(PatchErrors error) {
	super("Error Code: " + error);
	setErrorCode(error.getErrorCode());
    }

    public PatchException(PatchErrors error, String errorMsg) {
	super(errorMsg);
	setErrorCode(error.getErrorCode());
    }

    public PatchException(int errorCode, String errorMsg) {
	super(errorMsg);
	setErrorCode(errorCode);
    }    
    
    /**
     * Keeps the extra stdout text alongside the message; the other constructors leave it null.
     */
    public PatchException(int errorCode, String errorMsg, String stdout) {
	super(errorMsg);
	setErrorCode(errorCode);
	this.stdout = stdout;
    }
    
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Resolves through the PatchErrors resource key, so any int code can be looked up, even one
     * with no enum constant.
     */
    public String getLocalizedErrorCodeMsg(Locale locale) {
        return PatchErrors.getLocalizedErrorMsg(errorCode, locale);
    }
    
    public String getStdout(){
    	return stdout;
    }
    
    public void setStdout(String stdout) {
    	this.stdout = stdout;
    }

}
