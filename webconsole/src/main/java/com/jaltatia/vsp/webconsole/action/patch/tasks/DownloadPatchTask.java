/*
 * Downloads a patch file from a remote URL and parses it into a patch through the dataset. It then
 * saves the patch and tells the observer at each stage: a "downloaded" event, then one final
 * result or error event. Progress arrives through updatePercentComplete from the DownloadWrapper,
 * which this task registers itself on. cancel() may be called from another thread, so the flag and
 * the wrapper are volatile. Cancellation is checked before the download starts and again after it
 * ends. A file that fails parsing or is cancelled is deleted.
 */
package com.jaltatia.vsp.webconsole.action.patch.tasks;

import com.jaltatia.common.download.DownloadProgressObserver;
import com.jaltatia.common.download.agent.exception.DownloadException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchErrors;
import com.jaltatia.vsp.webconsole.bean.patch.PatchEvent;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.common.VspPatchConsts;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;
import com.jaltatia.vsp.webconsole.util.DownloadWrapperException;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.PatchDataset;

import java.io.File;
import java.io.IOException;
import java.util.Observer;

import org.apache.commons.io.FileUtils;

public class DownloadPatchTask extends PatchTask implements DownloadProgressObserver {

    private static final long    serialVersionUID = 1L;

    private static Logger        logger           = LoggerHelper.getLogger(DownloadPatchTask.class);

    private String               remotePatchFileUrl;

    private int                  percent          = 0;  // 0 -- ready to download, none started
    /**
     * Assigned in downloadFile. It is volatile so that cancel(), called on another thread, sees
     * the wrapper that is currently in use.
     */
    volatile DownloadWrapper     wrapper;
    /**
     * Set by cancel(). downloadFile reads it before it starts the transfer, and processIt reads it
     * after the transfer returns.
     */
    private volatile   boolean         cancelled        = false;

    public DownloadPatchTask(final Observer observer, final String remotePatchFileUrl) {
        super(observer);
        this.remotePatchFileUrl = remotePatchFileUrl;
    }

    /**
     * Download and save file.
     */
    @Override
    protected void processIt() {
        // FileUtil splits the URL into the location to fetch from and the file name to save under.
        final String srcPath = FileUtil.getFilePath(remotePatchFileUrl);
        final String srcFileName = FileUtil.getFileNameFromPath(remotePatchFileUrl);
        String patchFile;

        final PatchDataset dataset = DataManager.getInstance().getPatchDataset();

        try {
            // Saves into VspPatchConsts.DOWNLOAD_DEST. The return value is null if cancel came
            // before the transfer began.
            patchFile = downloadFile(remotePatchFileUrl, srcPath, VspPatchConsts.DOWNLOAD_DEST, srcFileName, true);
        } catch (final TaskException te) {
            // The cause of the TaskException is not passed on; observers only see FailedDownload.
            final PatchException e = new PatchException(PatchErrors.FailedDownload);
            notifyObservers(new PatchEvent(this, null, e));
            return;
        }

        // Sent even when the task was cancelled. The cancel check follows, so observers can get
        // "downloaded" and then DownloadCancelled.
        notifyObservers(new PatchEvent(this, PatchEvent.Type.downloaded));

        PatchBean patch;
        try {
            if (this.cancelled) {
                // patchFile is null when downloadFile returned early because of a cancel, so there
                // is nothing to delete.
                if (patchFile != null) {
                    FileUtils.deleteQuietly(new File(patchFile));
                }

                notifyObservers(new PatchEvent(this, null, new PatchException(PatchErrors.DownloadCancelled)));
                return;
            }

            // A null result means the file is not a patch the dataset understands. The file is
            // then deleted and FailedParse is reported.
            patch = dataset.queryPatch(patchFile);
            if (patch == null) {
                FileUtils.deleteQuietly(new File(patchFile));

                notifyObservers(new PatchEvent(this, null, new PatchException(PatchErrors.FailedParse)));
                return;
            }
        } catch (final PatchException e) {
            // The exception from queryPatch is passed on unchanged, after the downloaded file is
            // deleted.
            FileUtils.deleteQuietly(new File(patchFile));

            notifyObservers(new PatchEvent(this, null, e));
            return;
        }

        try {
            logger.info("Save patch file.");
            dataset.savePatch(patch);
            // The patch is stored on the task only after the save succeeds. getPatch() stays null
            // on every failure path.
            setPatch(patch);

            notifyObservers(new PatchEvent(this, patch, null));

        } catch (final PatchException e) {
            logger.info(e.getMessage(), e);
            // The cause is logged, but observers only get FailedSave.
            notifyObservers(new PatchEvent(this, null, new PatchException(PatchErrors.FailedSave)));
        }
    }

    /**
     * Creates a new wrapper on each call, with this task as its progress observer. It returns the
     * saved file path from wrapper.getFile, or null if a cancel is already pending. Failures are
     * logged. IOException and DownloadException become TaskException, and DownloadWrapperException
     * is rethrown as is.
     */
    protected String downloadFile(final String srcFullPath, final String srcFilePath,
            final String baseDestPath,
            final String patchFileName,
            final boolean withErrorMessage) throws TaskException {

        try {
            // With no destination, the wrapper is built from the file name alone.
            if (baseDestPath != null) {
                this.wrapper = new DownloadWrapper(patchFileName, baseDestPath);
                this.wrapper.setProgressObserver(this);
            } else {
                this.wrapper = new DownloadWrapper(patchFileName);
                this.wrapper.setProgressObserver(this);
            }

            // A cancel that comes before the wrapper field is set cannot reach wrapper.cancel().
            // This check catches that case.
            if (this.cancelled) {
                return null;
            }

            return wrapper.getFile(srcFilePath, patchFileName, null);

        } catch (final IOException e) {
            logger.info("downloading file " + patchFileName + " from location " + srcFullPath, e);

            throw new TaskException("Error download file  " + srcFullPath + ":" + e.getMessage());
        } catch (final DownloadWrapperException dwe) {
            logger.info("downloading file " + patchFileName + " from location " + srcFullPath, dwe);
            throw dwe;
        } catch (final DownloadException de) {
            logger.info("downloading file " + patchFileName + " from location " + srcFullPath, de);
            throw new TaskException("CODE 1: " + de);
        }
    }

    @Override
    public String getName() {
        return "download";
    }

    /**
     * Sets the flag first, so a cancel that finds no wrapper yet is still seen by downloadFile and
     * processIt.
     */
    @Override
    public void cancel() {
        logger.info("Going to cancel current task.");

        this.cancelled = true;

        if (this.wrapper != null) {
            this.wrapper.cancel();
        }
    }

    /**
     * Called by the wrapper as the transfer moves on. The value is stored as given, and reaching
     * 100 is logged.
     */
    @Override
    public void updatePercentComplete(final int percent) {
        this.percent = percent;

        if (percent == 100) {
            logger.info("Patch download completed");
        }
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(final int percent) {
        this.percent = percent;
    }

    public String getRemotePatchFileUrl() {
        return this.remotePatchFileUrl;
    }

    public void setRemotePatchFileUrl(final String remotePatchFileUrl) {
        this.remotePatchFileUrl = remotePatchFileUrl;
    }

}
