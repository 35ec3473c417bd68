package com.jaltatia.vsp.webconsole.util;

/**
 * This interface provides for an entity to register to be informed of the result 
 * of an iteration of the download wrapper. 
 * 
 */
public interface DownloadWrapperRetryListener {

	// Inform that a retry will happen after a sleep.
	public void willRetryAfterSleep(String msg);

	// Download wrapper has awaken and will retry
	public void retryingNow();
	
	// Retry has succeeded
	public void retrySucceeded();

}
