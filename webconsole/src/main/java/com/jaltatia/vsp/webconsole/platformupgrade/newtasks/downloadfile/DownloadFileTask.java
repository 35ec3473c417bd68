/*
 * Wraps one DownloadWrapper.getFile call as a cancelable Callable and forwards its progress to
 * Observable listeners as PercentComplete events. At the start of call the task registers itself
 * as the wrapper's progress observer, so listeners added before call receive every update. cancel
 * sets a volatile flag and then cancels the wrapper. In its catch block, call uses that flag to
 * tell a user cancel, which returns null, from a real failure, which is rethrown. On success, the
 * path returned by the wrapper goes into a DownloadedInfo along with the optional type and
 * FileBean.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile;

import com.jaltatia.common.download.DownloadProgressObserver;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.vspworkflow.PercentComplete;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.FileBean;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

/**
 * Downloads a file as a cancelable task and reports the download progress to its observers.
 *
 */
public class DownloadFileTask extends Observable implements Callable<DownloadedInfo>,
        DownloadProgressObserver, Cancelable {

    private DownloadWrapper downloadWrapper;
    private DownloadInfoForWrapper downloadInfoForWrapper;
    private String downloadedFile;
    private String type;
    private FileBean fileBean;
    /**
     * Volatile so that a value set by cancel on another thread is seen by the catch block in call.
     */
    private volatile boolean isCancelled = false;
    private static Logger logger = LoggerHelper.getLogger(DownloadFileTask.class);

    /** {@inheritDoc} */
    @Override
    public void addObserver(final Observer observer) {
        super.addObserver(observer);
    }

    public DownloadFileTask(DownloadWrapper downloadWrapper,
            DownloadInfoForWrapper downloadInfoForWrapper, String type) {
        this.downloadWrapper = downloadWrapper;
        this.downloadInfoForWrapper = downloadInfoForWrapper;
        this.type = type;
    }

    @Override
    public DownloadedInfo call() throws Exception {
        logger.info("starting to download...");

        // We need this so we get status reporting
        downloadWrapper.setProgressObserver(this);

        try {
            downloadedFile = downloadWrapper.getFile(downloadInfoForWrapper.getBasePath(),
                    downloadInfoForWrapper.getSource(), downloadInfoForWrapper.getManifestData());
        } catch (Exception e) {
            // A null result therefore means the download was cancelled, and callers must not treat
            // it as an error.
            if (isCancelled) {
                // Expected, the download was cancelled by the user

                logger.warn("This is an expected failure since we killed the task downloading "
                        + downloadInfoForWrapper.getSource() + " in response to user cancel");

                return null;
            } else {
                // Error that was not us pulling the plug
                logger.error("error while downloading file " + downloadInfoForWrapper.getSource(), e);
                throw e;
            }
        }

        // downloadedFile is whatever getFile returned; it is stored on the task as well as wrapped
        // here.
        DownloadedInfo downloadedInfo = new DownloadedInfo(downloadedFile);

        if (type != null) {
            downloadedInfo.setType(type);
        }

        // fileBean is optional and may not have been set
        if (fileBean != null) {
            downloadedInfo.setFileBean(fileBean);
        }

        return downloadedInfo;
    }

    @Override
    public void cancel() {
        logger.info("Download of " + downloadInfoForWrapper.getSource() + " cancelled");
        // The flag is set before the wrapper is cancelled. That way the exception the wrapper then
        // throws inside call is already recognised as a cancel.
        isCancelled = true;

        if (downloadWrapper != null) {
            downloadWrapper.cancel();
        }
    }

    @Override
    public void updatePercentComplete(int percent) {
        // Observable only notifies after setChanged, so each percent update is marked, sent and
        // then cleared.
        super.setChanged();
        super.notifyObservers(new PercentComplete(percent));
        super.clearChanged();
    }

    /**
     * @return the fileBean
     */
    public FileBean getFileBean() {
        return fileBean;
    }

    /**
     * @param fileBean the fileBean to set
     */
    public void setFileBean(FileBean fileBean) {
        // Must be set before call builds its result for the bean to be copied into the
        // DownloadedInfo.
        this.fileBean = fileBean;
    }
}
