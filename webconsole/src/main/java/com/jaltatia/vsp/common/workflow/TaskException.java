/*
 * Checked exception for task failures that can also carry the DownloadException behind the
 * failure, so callers can inspect more than the message text.
 */
package com.jaltatia.vsp.common.workflow;

import com.jaltatia.common.download.agent.exception.DownloadException;

public class TaskException extends Exception {

	private static final long serialVersionUID = 2817352910144445082L;

	private DownloadException downloadException = null;

	public DownloadException getDownloadException() {
		return downloadException;
	}
	public void setDownloadException(DownloadException de) {
		this.downloadException = de;
	}

	public TaskException(String message) {
		super(message);
	}

	/**
	 * Takes its message from de, so de must not be null.
	 */
	public TaskException(DownloadException de) {
		super(de.getMessage());
		this.downloadException = de;
	}
}
