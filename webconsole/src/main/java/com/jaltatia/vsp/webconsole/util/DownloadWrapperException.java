package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.vsp.common.workflow.TaskException;

public class DownloadWrapperException extends TaskException {

	// Generated serial version UID
	private static final long serialVersionUID = -1317709467667173414L;
	
	// Track whether the exception was caused by the detection of a zero 
	// length download.
	private boolean zeroLengthFile = false;
	
	// A set of constructors for passing various parameters.
	public DownloadWrapperException() {
		super("DownloadWrapperException");
		this.zeroLengthFile = false;
	}
	
	public DownloadWrapperException(String msg) {
		super(msg);
		this.zeroLengthFile = false;
	}
	
	/**
	 * Only this constructor can mark the failure as a zero length download; the other two always
	 * leave the flag false.
	 */
	public DownloadWrapperException(String msg, boolean isZeroLength) {
		super(msg);
		this.zeroLengthFile = isZeroLength;
	}
	
	public boolean isZeroLengthFile() {
		return zeroLengthFile;
	}

}
