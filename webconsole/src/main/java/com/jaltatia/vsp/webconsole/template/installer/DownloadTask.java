package com.jaltatia.vsp.webconsole.template.installer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.Cancelable;
import com.jaltatia.vsp.common.workflow.ProgressListener;
import com.jaltatia.vsp.common.workflow.ReportsProgress;
import com.jaltatia.vsp.common.workflow.TaskCancelledException;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;
import com.jaltatia.vsp.webconsole.util.DownloadWrapperRetryListener;
import com.jaltatia.vsp.webconsole.util.ManifestData;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * A task that downloads a file from a url to a local file. It also detects
 * "cancelled" state.
 */
public class DownloadTask implements Serializable, Callable<Boolean>, Cancelable, ReportsProgress {

    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerHelper.getLogger(DownloadTask.class);

    // How many seconds to wait before retrying after getting a download error
    public static int WAIT_BEFORE_RETRY_SECONDS = 30;
    // How many times to retry before giving up
    public static int NUMBER_OF_DOWNLOAD_RETRIES = 2;

    // Download source is composed of directory url + file name
    private String sourceDirUrl;
    private String sourceFile;
    // Download directory
    private String downloadBaseDir;

    private ManifestData parsedManifest;

    // Created anew for each call
    private transient volatile DownloadWrapper downloadWrapper;

    // If there is no exception, the image location is saved here
    private StringHolder imageLocnHolder;

    private volatile boolean cancelled = false;

    // Allows this task to report progress
    private ProgressListener progressListener;

    /**
     * Create a download task for the given download url + file name. The
     * image location is saved in the given holder after the download is
     * complete.
     */
    public DownloadTask(String sourceDirUrl, String sourceFile, String downloadBaseDir,
            ManifestData parsedManifest, StringHolder locnHolder) {
        super();
        this.sourceDirUrl = sourceDirUrl;
        this.sourceFile = sourceFile;
        this.downloadBaseDir = downloadBaseDir;
        this.parsedManifest = parsedManifest;
        this.imageLocnHolder = locnHolder;
    }

    @Override
    public Boolean call() throws TaskException {

        logger.info("Start download of " + this);
        // Cancelled before starting: returns true with no download, and the holder is never set.
        if (cancelled) {
            logger.info("Already cancelled, do nothing");
            return true;
        }

        downloadWrapper = new DownloadWrapper(null, downloadBaseDir);
        downloadWrapper.setProgressObserver(new ImageDownloadObserver());
        if (cancelled) {
            logger.info("Already cancelled, do nothing");
            return true;
        }

        try {

            // The int wait widens to the long interval parameter. Up to 2 retries.
            String imageLocn = downloadWrapper.getFileWithRetry(sourceDirUrl, sourceFile, parsedManifest,
                    NUMBER_OF_DOWNLOAD_RETRIES, WAIT_BEFORE_RETRY_SECONDS, new DownloadWrapperRetryListener() {

                        @Override
                        public void willRetryAfterSleep(String failureMessage) {
                            // Here this is the anonymous listener, so the log shows its default
                            // toString; addLog uses the task's toString.
                            logger.info("willRetryingAfterSleep called for " + this);
                            addLog("Download error (" + failureMessage + ") - will retry in a few seconds...", true);
                        }

                        @Override
                        public void retryingNow() {
                            logger.info("retryingNow called for " + this);
                            // UI: tell user retrying is starting
                            addLog("Retry started", true);
                        }

                        @Override
                        public void retrySucceeded() {
                            logger.info("retrySucceeded called for " + this);
                            // UI: set state back to chugging, remove warning
                            // message
                            addLog("Download successful", false);
                            // After a successful retry, drops the warning state that the earlier
                            // retry messages raised.
                            clearTaskHadWarnings();
                        }
                    });

            // Save the downloaded file name
            imageLocnHolder.setValue(imageLocn);
        } catch (Exception e) {
            // An exception after cancel() is reported as a cancellation, not logged as a download
            // error.
            if (this.cancelled)
                throw new TaskCancelledException("Cancelled");
            logger.error("Error downloading " + this + ": ", e);
            throw new TaskException(e.getMessage());
        }

        logger.info("Download of " + this + " finished");
        return true;
    }

    @Override
    public void cancel() {

        logger.info("Download of " + this + " cancelled");
        // The flag is set before the wrapper is cancelled, so the catch in call already sees it
        // when the download aborts.
        this.cancelled = true;
        // Null until call has created the wrapper.
        if (downloadWrapper != null) {
            downloadWrapper.cancel();
        }
    }

    private void addLog(String msg, boolean isWarning) {
        logger.info(this + " " + msg);
        if (progressListener != null) {
            progressListener.addLog(msg, isWarning);
        }
    }

    private void clearTaskHadWarnings() {
        logger.info(this + ": clearTaskHadWarnings");
        if (progressListener != null) {

            // Clear the warning message
            progressListener.setTaskHadWarnings(false);
        }
    }

    /**
     * Debug and logging method
     */
    @Override
    public String toString() {

        // Used in every log line to identify the download source.
        return sourceDirUrl + " " + sourceFile;
    }

    /**
     * Implements com.jaltatia.common.download.DownloadProgressObserver, not the interface of the same
     * name in this package.
     */
    class ImageDownloadObserver implements com.jaltatia.common.download.DownloadProgressObserver {

        @Override
        public void updatePercentComplete(int percentComplete) {

            // Values outside 0 to 100 are dropped rather than passed to the listener.
            if (percentComplete >= 0 && percentComplete <= 100) {
                if (progressListener != null) {
                    progressListener.setPercentCompleteAndCalcTimeRemaining(percentComplete);
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Implementation of the ReportsProgress interface
    // ------------------------------------------------------------------------------------------

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        // May stay null. Every use checks for null, so progress is then only logged.
        this.progressListener = progressListener;
    }

}
