package com.jaltatia.common.download;

/**
 * Observer of the progress of a download.
 */
public interface DownloadProgressObserver {

    /**
     * Update the progress of a download
     *
     * @param arg
     *            the integer percent complete, 0 to 100
     */
    public abstract void updatePercentComplete(int arg);
}
