/*
 * Takes a file uploaded through RichFaces and moves it into VspPatchConsts.UPLOAD_DEST. It parses
 * the file into a patch, saves the patch through the dataset, and reports the patch or the error
 * to the observer. Every failure becomes a PatchException that is caught in the same method and
 * sent as an error event. On every path, including success, the finally block deletes both the
 * uploaded file and the moved copy.
 */
package com.jaltatia.vsp.webconsole.action.patch.tasks;

import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchErrors;
import com.jaltatia.vsp.webconsole.bean.patch.PatchEvent;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.common.VspPatchConsts;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.PatchDataset;

import java.io.File;
import java.io.IOException;
import java.util.Observer;

import org.apache.commons.io.FileUtils;
import org.richfaces.model.UploadItem;

public class SaveUploadedPatchTask extends PatchTask {

    private static final long serialVersionUID = 1L;
    private              UploadItem item;

    public SaveUploadedPatchTask(final Observer observer, final UploadItem item) {
        super(observer);
        this.item = item;
    }

    @Override
    public String getName() {
        return "saveUploaded";
    }

    @Override
    protected void processIt() {
        logger.info("Enter into processIt()");
        logger.info("Processing local upload for the patch: " + item.getFile().getAbsolutePath());

        // Only the last part of the client-supplied name is kept, so the target is always directly
        // inside UPLOAD_DEST.
        final String shortFileName = FileUtil.getFileNameFromPath(getItem().getFileName());
        final String tempPatchFileName = VspPatchConsts.UPLOAD_DEST + File.separator + shortFileName;
        final File tempPatchFile = new File(tempPatchFileName);

        try {
            // A directory that cannot be created is reported as FailedSave.
            if (!FileUtil.createDirectory(VspPatchConsts.UPLOAD_DEST)) {
                logger.error(
                        "The patch directory " + VspPatchConsts.UPLOAD_DEST + " couldn't be created on the server.");

                throw new PatchException(PatchErrors.FailedSave,
                        "Cannot create directory " + VspPatchConsts.UPLOAD_DEST);
            }

            logger.info("Moving file to: " + tempPatchFileName);
            try {
                // Once the move succeeds the source file no longer exists, so the first delete in
                // finally only matters when the move did not happen.
                FileUtils.moveFile(getItem().getFile(), tempPatchFile);
            } catch (IOException e) {
                logger.error("Failed to move file from " + getItem().getFile().getAbsolutePath() + " to "
                        + tempPatchFile, e);
                throw new PatchException(PatchErrors.FailedSave, e.getLocalizedMessage());
            }
            PatchDataset dataset = DataManager.getInstance().getPatchDataset();
            // A null result means the file is not a patch the dataset can read. This is reported
            // as NotSupportedPatchFile.
            PatchBean patch = dataset.queryPatch(tempPatchFileName);

            if (patch == null) {
                throw new PatchException(PatchErrors.NotSupportedPatchFile);
            }

            // Records where the file was moved to before savePatch is called.
            patch.setPatchFile(tempPatchFileName);
            dataset.savePatch(patch);

            setPatch(patch);
            notifyObservers(new PatchEvent(this, patch, null));
        } catch (final PatchException e) {
            logger.info(e.getMessage(), e);
            notifyObservers(new PatchEvent(this, null, e));
        } finally {
            // This runs on every path, so the file at tempPatchFileName is gone once processIt
            // returns, even after savePatch succeeds.
            FileUtils.deleteQuietly(getItem().getFile());
            FileUtils.deleteQuietly(tempPatchFile);
        }
    }

    public UploadItem getItem() {
        return item;
    }

    public void setItem(UploadItem item) {
        this.item = item;
    }

}
