package com.jaltatia.vsp.webconsole.template.installer;

/**
 * This interface is for observers of download progress.
 */
public interface DownloadProgressObserver extends com.jaltatia.common.download.DownloadProgressObserver {

    /**
     * Update the progress of a download
     * 
     * @param arg
     *            the integer percent complete
     */
    public abstract void updatePercentComplete(int arg);
}
