package com.jaltatia.vsp.webconsole.action.patch;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.MessageConstants;
import com.jaltatia.vsp.webconsole.action.VABaseAction;
import com.jaltatia.vsp.webconsole.action.patch.tasks.ActivatePatchTask;
import com.jaltatia.vsp.webconsole.action.patch.tasks.DeactivatePatchTask;
import com.jaltatia.vsp.webconsole.action.patch.tasks.DownloadPatchTask;
import com.jaltatia.vsp.webconsole.action.patch.tasks.InstallPatchTask;
import com.jaltatia.vsp.webconsole.action.patch.tasks.PatchTask;
import com.jaltatia.vsp.webconsole.action.patch.tasks.RemovePatchFileTask;
import com.jaltatia.vsp.webconsole.action.patch.tasks.RemovePatchTask;
import com.jaltatia.vsp.webconsole.action.patch.tasks.SaveUploadedPatchTask;
import com.jaltatia.vsp.webconsole.bean.patch.PatchBean;
import com.jaltatia.vsp.webconsole.bean.patch.PatchException;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.virtapi.DataManager;
import com.jaltatia.vsp.webconsole.virtapi.PatchDataset;

import java.io.Serializable;
import java.util.EventListener;
import java.util.Locale;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

/**
 * The Class PatchAction.
 */
@Scope(ScopeType.CONVERSATION)
@Name("patchAction")
public class PatchAction extends VABaseAction implements MessageConstants, Serializable {
	
    private static final long serialVersionUID = 1L;
    
    /** The logger. */
    private static Logger logger = LoggerHelper.getLogger(PatchAction.class);
    
    /** The facesmessages. */
    @In
    FacesMessages facesMessages;
    
    /** The patchstatus. */
    @In(required=false,create=true, value="patchStatus")
    PatchStatus patchStatus;

    /** The patch. */
    private PatchBean patch;
    
    /** The selected patch. */
    private String selectedPatch;

    /** The image file size. */
    private long imageFileSize = 0;
    
    /** The uploaded image file item. */
    private UploadItem uploadedImageFileItem;
    
    /** The listener. */
    private EventListener listener;
   
    /** The reboot actions. */
    private String rebootActions="";

    /**
     * Instantiates a new patch action.
     */
    public PatchAction() {
	super();
    }

    /**
     * Show.
     */
    @Begin(join = true)
    public void show() {
	// PatchStatus is application scoped, so a running task may belong to another user. Its state
	// is left alone while it runs, and stale results are cleared only when nothing is running.
	if (!patchStatus.isInProcess()) {
	    resetPatchStatus();
	}

	String patchID = this.getRequestParameter("patchID");

	PatchDataset dataset = DataManager.getInstance().getPatchDataset();
	try {
	    PatchBean thisPatch = new PatchBean(patchID);
	    // On success the displayed bean is replaced by the requeried one. On failure it keeps its
	    // previous value and an error message is shown.
	    patch = dataset.requeryPatch(thisPatch); // requery patch info
	} catch (PatchException e) {
	    logger.info(e.getMessage(), e);
	    MessageDisplayUtil.displayMessageRichFacesSummary(
		    FacesMessage.SEVERITY_ERROR, facesMessages,
		    "patch_query_failure", "Failed to query patch {0}.",
		    new String[] { patchID }, e);
	}
    }

    /**
     * Refresh.
     */
    public void refresh() {
	if (!patchStatus.isInProcess()) {
	    resetPatchStatus();
	}
	PatchDataset dataset = DataManager.getInstance().getPatchDataset();
	try {
	    // Requeries whatever bean show() or a finished task left in patch.
	    patch = dataset.requeryPatch(patch);
	} catch (PatchException e) {
	    logger.info(e.getMessage(), e);
	    MessageDisplayUtil.displayMessageRichFacesSummary(
		FacesMessage.SEVERITY_ERROR, facesMessages,
		"patch_query_failure", "Failed to query the patch.", null,
		e);
	}
    }

    /**
     * Install.
     *
     * @return the int
     */
    public int install() {
	// Return codes used by these actions: -1 means the request was refused because a patch task is
	// already running, -2 means it was started and needs no reboot, 0 means only the web console
	// needs a reboot, and 1 means the VSPs need a reboot.
	if (patchStatus.isInProcess()) {
	    showInProcessing();
	    return -1;
	}

	// task is not started, go ahead
	resetPatchStatus();
	// The task runs asynchronously. The reboot code below comes from the patch metadata, not from
	// the task's outcome.
	new InstallPatchTask(patchStatus, patch).start();        
        return checkReboot(PatchBean.PATCH_PLUGIN.Install);
    }

    /**
     * Removes the patch.
     *
     * @return the int
     */
    public int remove() {
	if (patchStatus.isInProcess()) {
	    showInProcessing();
	    return -1;
	}

	// task is not started, go ahead
	resetPatchStatus();
	new RemovePatchTask(patchStatus, patch).start();
        return checkReboot(PatchBean.PATCH_PLUGIN.Remove);
    }
    /**
     * Activates the current patch. It is refused with -1 while any task is running; otherwise it
     * returns the reboot code for activation.
     */
    public int activate() {
	if (patchStatus.isInProcess()) {
	    showInProcessing();
	    return -1;
	}

	// task is not started, go ahead
	resetPatchStatus();
	new ActivatePatchTask(patchStatus, patch).start();
        return checkReboot(PatchBean.PATCH_PLUGIN.Activate);
    }

    /**
     * Deactivate.
     *
     * @return the int
     */
    public int deactivate() {
	if (patchStatus.isInProcess()) {
	    showInProcessing();
	    return -1;
	}

	// task is not started, go ahead
	resetPatchStatus();
	new DeactivatePatchTask(patchStatus, patch).start();
        return checkReboot(PatchBean.PATCH_PLUGIN.Deactivate);
    }

    /**
     * Removes the patch file.
     *
     * @return the int
     */
    public int removePatchFile() {
	// When the patch has no file, nothing is started, yet -2 is still returned.
	if (patch.getPatchFile() != null) {
	    if (patchStatus.isInProcess()) {
		showInProcessing();
		return -1;
	    }

	    // task is not started, go ahead
	    resetPatchStatus();
	    new RemovePatchFileTask(patchStatus, patch).start();
	}
	return -2;
    }

    /**
     * Download.
     *
     * @return the int
     */
    @Begin(join = true)
    public int download() {
	if (patchStatus.isInProcess()) { // Something is in process
	    // Clearing patch while a download runs makes updateStatus adopt the downloaded task's
	    // patch when it finishes.
	    if (patchStatus.getCurrentTask() instanceof DownloadPatchTask) { // current
									     // in
									     // progress
									     // task
									     // is
									     // patching
									     // download
		patch = null; // set the patch to null.
	    }
	    // Unlike the other actions, this path shows no in-process message.
	    return -1;
	} else { // task is not started
	    // Cleared so the null-patch branch of updateStatus picks up the downloaded patch.
	    patch = null;
	    resetPatchStatus();
	    new DownloadPatchTask(patchStatus, selectedPatch).start();
	    return -2;
	}
    }

    /**
     * Cancel.
     *
     * @return the int
     */
    public int cancel() {
	// cancel current operation
	patchStatus.cancel();
	// Returns 0 when no patch is shown and -2 otherwise. The reset inside cancel also discards the
	// last result.
	return patch == null ? 0 : -2; // return -2 if patch
										    // exists, 0 if patch is
										    // null
    }

    /**
     * Save.
     *
     * @return the int
     */
    @Begin(join = true)
    public int save() {
	if (patchStatus.isInProcess()) {
	    showInProcessing();
	    return -1;
	}

	//Clear the patchStatus before we start.
	resetPatchStatus();

	// grab the UploadItem file from the form post that was handled by the
	// richUploadListener
	UploadItem item = this.getUploadedImageFileItem();

	// A zero or negative size becomes 1 here. Zero is what clearUploadedImage sets.
	if (this.getImageFileSize() <= 0) {
	    this.setImageFileSize(1);
	}
	// The item is passed as is. It is null when nothing was uploaded or after clearUploadedImage.
	new SaveUploadedPatchTask(patchStatus, item).start();
	return -2;
    }

    /**
     * Rich upload listener.
     *
     * @param event the event
     */
    public void richUploadListener(UploadEvent event) {
	logger.info("richUploadListener called at phase "
		+ event.getPhaseId().toString());

	// Replaces any earlier upload. save() reads this field later.
	uploadedImageFileItem = event.getUploadItem();
	if (uploadedImageFileItem != null	&& uploadedImageFileItem.isTempFile()) {
	    logger.info("Uploaded image is a temp file.  TempFilename = ["+ uploadedImageFileItem.getFile().getAbsolutePath()+"]");
	}
    }

    @Begin(join = true)
    public void clearUploadedImage() {
	logger.info("clearUploadedImage called.  This will clear the Uploaded ImageFile.");

	// Reset size to zero and drop the uploaded item.
	this.setImageFileSize(0);
	this.setUploadedImageFileItem(null);

	logger.info("Uploaded image successfully cleared");
    }

    /**
     * Update status.
     */
    public void updateStatus() {
    	try
    	{
	    logger.info("patchAction.updateStatus()");
	    PatchStatus status = patchStatus;
	    // Nothing is reported while a task runs, or before a data event has arrived. The started
	    // event clears lastEvent.
	    if (status.isInProcess() || status.getLastEvent() == null)
		return;
	    // Any exception that is not a PatchException ends in the catch below, and no message is
	    // shown.
	    PatchException e = (PatchException) status.getLastEvent().getException();
	    if (e != null) { // has Exception
	        PatchTask task = (PatchTask) status.getLastTask();
	        if (task == null)
        	    return;
	        PatchBean thePatch = task.getPatch();
        	
	        // Tasks without a bean report an empty id.
	        String patchID = thePatch == null ? "" : thePatch.getID();
	        String errorCode = "" + e.getErrorCode();
	        Locale locale = FacesContext.getCurrentInstance().getExternalContext().getRequestLocale();
	        // Message placeholders: {0} patch id, {1} error code, {2} localized code text, {3}
	        // stdout, {4} exception message.
	        String[] parameters = new String[]{patchID, errorCode, e.getLocalizedErrorCodeMsg(locale), e.getStdout(),e.getMessage()};
        	
	        // This covers tasks with no bean, or a page with no patch. Only remove-file, download
	        // and upload failures are reported here.
	        if ( thePatch == null || patch == null ){
	            if ( task instanceof RemovePatchFileTask ){
		        MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, facesMessages,	"patch_removefile_failure", "Failed to remove the patch file of patch {0}. Error Detail: ErrorCode=\\\"{1}\\\", ErrorMsg=\\\"{2}\\\", Standard Output=\\\"{3}\\\", Standard Error=\\\"{4}\\\"", parameters, e);        
		    }else if( task instanceof DownloadPatchTask ){
		        MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, facesMessages, "patch_download_failure", "Failed to download the patch file. Error Detail: ErrorCode=\\\"{1}\\\", ErrorMsg=\\\"{2}\\\", Standard Output=\\\"{3}\\\", Standard Error=\\\"{4}\\\"", parameters, e);        		
		    }else if( task instanceof SaveUploadedPatchTask ){
		        MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, facesMessages, "patch_upload_failure", "Failed to upload the patch file. Error Detail: ErrorCode=\\\"{1}\\\", ErrorMsg=\\\"{2}\\\", Standard Output=\\\"{3}\\\", Standard Error=\\\"{4}\\\"", parameters, e);        		
		    }
		    return;
		}
        	
                // Failures are reported only for the patch shown on this page.
                if (patchID.equals(patch.getID())) {
	            if (task instanceof InstallPatchTask){
		        MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, facesMessages,	"patch_install_failure", "Failed to install patch {0}. Error Detail: ErrorCode=\\\"{1}\\\", ErrorMsg=\\\"{2}\\\", Standard Output=\\\"{3}\\\", Standard Error=\\\"{4}\\\"", parameters, e);
		    }else if ( task instanceof RemovePatchTask){
		        MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, facesMessages,	"patch_remove_failure", "Failed to remove patch  {0}. Error Detail: ErrorCode=\\\"{1}\\\", ErrorMsg=\\\"{2}\\\", Standard Output=\\\"{3}\\\", Standard Error=\\\"{4}\\\"", parameters, e);        			
		    }else if ( task instanceof ActivatePatchTask){
			MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, facesMessages, "patch_activate_failure", "Failed to activate patch  {0}. Error Detail: ErrorCode=\\\"{1}\\\", ErrorMsg=\\\"{2}\\\", Standard Output=\\\"{3}\\\", Standard Error=\\\"{4}\\\"", parameters, e);			
		    }else if ( task instanceof DeactivatePatchTask){
		        MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, facesMessages, "patch_deactivate_failure", "Failed to deactivate patch {0}. Error Detail: ErrorCode=\\\"{1}\\\", ErrorMsg=\\\"{2}\\\", Standard Output=\\\"{3}\\\", Standard Error=\\\"{4}\\\"" , parameters, e);        			
		    }else if ( task instanceof RemovePatchFileTask){
		        MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, facesMessages, "patch_removefile_failure", "Failed to remove the patch file of patch {0}. Error Detail: ErrorCode=\\\"{1}\\\", ErrorMsg=\\\"{2}\\\", Standard Output=\\\"{3}\\\", Standard Error=\\\"{4}\\\"" , parameters, e);        			
		    }else if( task instanceof DownloadPatchTask ){
		        MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, facesMessages, "patch_download_failure", "Failed to download patch. Error Detail: ErrorCode=\\\"{1}\\\", ErrorMsg=\\\"{2}\\\", Standard Output=\\\"{3}\\\", Standard Error=\\\"{4}\\\"", parameters, e);        			
		    }else if ( task instanceof SaveUploadedPatchTask){
		        MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, facesMessages, "patch_upload_failure", "Failed to upload the patch file. Error Detail: ErrorCode=\\\"{1}\\\", ErrorMsg=\\\"{2}\\\", Standard Output=\\\"{3}\\\", Standard Error=\\\"{4}\\\"" , parameters, e);        			
		    }
		}   	
	    } else { // success, PatchEvent has result
	        PatchTask task = (PatchTask) status.getLastTask();
	        if (task == null)
	    	    return;
	        PatchBean thePatch = task.getPatch();
	        if ( thePatch == null || patch == null ){
	            // After a download or upload, patch was cleared on purpose so the new bean from
	            // the task is adopted here.
	            if (patch == null) {
	                if (task instanceof RemovePatchFileTask){
		            MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_INFO, facesMessages, "patch_removefile_succ", "Patch file has been successfully removed.", null, null);
		        }else if (task instanceof DownloadPatchTask || task instanceof SaveUploadedPatchTask){
		            patch = thePatch;
		        }
		    }
		}else{
		    String patchID = thePatch.getID();
		    String[] parameters = new String[]{patchID};
		    if (patchID.equals(patch.getID())) {
			PatchBean updatedPatch = (PatchBean) status.getLastEvent().getResult();
			// The page adopts the event result, which may be null.
			patch = updatedPatch;
			if ( updatedPatch != null ) {
			    if (updatedPatch.getRefreshTime() > patch.getRefreshTime()) { // if
											      // it's
											      // a
											      // new
											      // result
							                      // from
											      // query
			    }
			} else { // if new patch is null
			    // A null result after removing the file is reported as success and ends
			    // processing.
			    if (task instanceof RemovePatchFileTask) {
				MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages,
					"patch_removefile_succ", "Patch file has been successfully removed.", null, null);
				return;
			    }
			}
			if (task instanceof InstallPatchTask){
			    MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_INFO, facesMessages, "patch_install_succ", "Patch {0} has been successfully installed.", parameters, null);
			}else if (task instanceof RemovePatchTask){
			    MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_INFO, facesMessages, "patch_remove_succ", "Patch {0} has been successfully removed.", parameters, null);			
			}else if (task instanceof ActivatePatchTask){
			    	    MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_INFO, facesMessages,"patch_activate_succ", "Patch {0}  has been successfully activated.", parameters, null);			
			}else if (task instanceof DeactivatePatchTask){
			    MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_INFO, facesMessages, "patch_deactivate_succ", "Patch {0} has been successfully deactivated.", parameters, null);			
			}else if (task instanceof RemovePatchFileTask){
			    MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_INFO, facesMessages, "patch_removefile_succ", "Patch file has been successfully removed.", null, null);			
			}
		    }
		}
	    }
	    return;
    	}
    	catch( Throwable t ){
    	    return; // just don't update
    	}
    }

    /**
     * Shows the in process message.
     */
    private void showInProcessing() {
	MessageDisplayUtil.displayMessageRichFacesSummary(
	    FacesMessage.SEVERITY_ERROR, facesMessages, "patch_inprocessing",
	    "We cannot process your request since a patching action is under processing right now.", null, null);
    }

    /**
     * Check reboot of VSPs or the web console.
     *
     * @param plugin the patch plugin action
     * @return 1 if the VSPs need a reboot, 0 if only the web console does, -2 otherwise
     */
    private int checkReboot(PatchBean.PATCH_PLUGIN plugin) {
	// A VSP reboot takes precedence over a web console reboot.
	if (patch.needVspReboot(plugin)) { // need VSPs reboot
	    return 1;
	} else if (patch.needWebConsoleReboot(plugin)) { // need webconsole
							 // reboot only
	    return 0;
	}
	return -2; // no need reboot at all.
    }

    /**
     * Reset patch status.
     */
    private void resetPatchStatus() {
	// Keeps a running task's state intact. Only idle state is cleared.
	if (!patchStatus.isInProcess()) {
	    patchStatus.reset();
	}
    }

    /**
     * Gets the selected patch.
     *
     * @return the selected patch
     */
    public String getSelectedPatch() {
	return selectedPatch;
    }

    /**
     * Sets the selected patch.
     *
     * @param selectedPatch the new selected patch
     */
    public void setSelectedPatch(String selectedPatch) {
	this.selectedPatch = selectedPatch;
    }

    /**
     * Gets the patch.
     *
     * @return the patch
     */
    public PatchBean getPatch() {
	return patch;
    }

    /**
     * Sets the patch.
     *
     * @param patch the new patch
     */
    public void setPatch(PatchBean patch) {
	this.patch = patch;
    }

    /**
     * Gets the image file size.
     *
     * @return the image file size
     */
    public long getImageFileSize() {
	return imageFileSize;
    }

    /**
     * Sets the image file size.
     *
     * @param imageFileSize the new image file size
     */
    public void setImageFileSize(long imageFileSize) {
	this.imageFileSize = imageFileSize;
    }

    /**
     * Gets the uploaded image file item.
     *
     * @return the uploaded image file item
     */
    public UploadItem getUploadedImageFileItem() {
	return uploadedImageFileItem;
    }

    /**
     * Sets the uploaded image file item.
     *
     * @param uploadedImageFileItem the new uploaded image file item
     */
    public void setUploadedImageFileItem(UploadItem uploadedImageFileItem) {
	this.uploadedImageFileItem = uploadedImageFileItem;
    }

    /**
     * Adds the listener.
     *
     * @param listener the listener
     */
    public void addListener(EventListener listener) {
	// At most one listener per action is registered. The previous one is removed first.
	if (this.listener != null) {
	    patchStatus.removeListener(this.listener);
	}
	this.listener = listener;
	logger.info("addListener: " + listener);
	patchStatus.addListener(listener);
    }

    /**
     * Destroy.
     */
    @Destroy
    public void destroy() {
	// PatchStatus outlives this conversation, so the listener must be unregistered here or it
	// would keep receiving events.
	if (listener != null)
	    patchStatus.removeListener(listener);
    }

    /**
     * Gets the reboot actions.
     *
     * @return the reboot actions
     */
    public String getRebootActions() {
	// Recomputed on every read from the current patch.
	updateRebootActions();
	return rebootActions;
    }

    /**
     * Sets the reboot actions.
     *
     * @param rebootActions the new reboot actions
     */
    public void setRebootActions(String rebootActions) {
	this.rebootActions = rebootActions;
    }

    /**
     * Update reboot actions.
     */
    public void updateRebootActions() {
	// With no patch, the previous string is kept. It starts as "".
	if (patch != null) {
	    rebootActions = patch.getRebootActionsAsString();
	}
	logger.info("rebootActions:" + rebootActions);
    }
}
