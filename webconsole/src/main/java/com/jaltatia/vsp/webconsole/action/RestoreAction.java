package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.backup.BackupRestoreException;
import com.jaltatia.vsp.common.backup.BackupRestoreUtils;
import com.jaltatia.vsp.common.backup.BackupTask;
import com.jaltatia.vsp.common.backup.RestoreTask;
import com.jaltatia.vsp.webconsole.bean.BackupArchiveBean;
import com.jaltatia.vsp.webconsole.bean.BackupRestoreStatusBean;
import com.jaltatia.vsp.webconsole.bean.RestoreParametersBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

/**
 * The action which processes the Restore Backup Page
 */
@Scope(ScopeType.CONVERSATION)
@Name("restoreAction")
public class RestoreAction extends VABaseAction {

    private static final long serialVersionUID = -4289758955356396730L;
    private static Logger logger = LoggerHelper.getLogger(RestoreAction.class);
    private RestoreTask mockRestoreTask = null;

    @In
    FacesMessages facesMessages;

    private List<BackupArchiveBean> archivesList;
    private RestoreParametersBean restoreParameters;

    private ChannelSftp mockChannelSftp = null;
    private List<String> mockFilelist;
    private List<FacesMessage> errorUploadMessage;

    private List<BackupRestoreStatusBean> restoresHistory;
    private String selectedTab;

    private ArchiveManager archiveManager = new ArchiveManager();


    public ArchiveManager getArchiveManager() {
	return archiveManager;
    }

    public void setArchiveManager(ArchiveManager archiveManager) {
	this.archiveManager = archiveManager;
    }

    /**
     * constructor (sets errorUploadMessage as a List and create a new RestoreParametersBean)
     */
    public RestoreAction() {
	errorUploadMessage = new ArrayList<FacesMessage>();
	restoreParameters = new RestoreParametersBean();
	// Set this value to tell the jsp that the page loading is from Action
	setPageLoaded(false);
    }

    /**
     * @param mockRestoreTask a not Spied instance of RestoreTask
     */
    public RestoreAction(RestoreTask mockRestoreTask) {
	// this() runs first so the test constructors keep the default message list and parameters
	// bean.
	this();
	this.mockRestoreTask = mockRestoreTask;
    }

    /**
     * @param mockRestoreTask a not Spied instance of RestoreTask
     * @param mockChannelSftp a not Spied instance of ChannelSftp
     * @param mockFilelist    a not Spied instance of List
     */
    public RestoreAction(RestoreTask mockRestoreTask, ChannelSftp mockChannelSftp, List<String> mockFilelist) {
	this(mockRestoreTask);
	this.mockChannelSftp = mockChannelSftp;
	this.mockFilelist = mockFilelist;
    }

    /**
     * Get a new restore task.
     *
     * @return a task already configured.
     * @param archiveFileName   the full name of the archive to restore
     * @throws BackupRestoreException thrown if we were unable to get the archive path for the given archive name
     */
    public RestoreTask getRestoreTask(String archiveFileName) throws BackupRestoreException {
	// A test task, when set, is returned for every archive name, and archiveFileName is ignored.
	if (mockRestoreTask != null) {
	    return mockRestoreTask;
	}
	return new RestoreTask(archiveFileName);
    }

    @Begin(join = true)
    public String load() {
	reload();
	// Get the section to display :history or restore
	if (WebconsoleAction.lastRestoreFailed) {
	    setSelectedTab("tab_history");
	} else {
	    setSelectedTab("tab_restore");
	}
	// The injected facesMessages is passed on each load because Seam injects it only around a
	// call, not at construction.
	archiveManager.setFacesMessages(facesMessages);
	archiveManager.load();
	// The constructor set this flag to false, and it becomes true only once the page data is
	// loaded.
	setPageLoaded(true);
	return "/sysmaint/backup-restore/restore-archive.action";
    }

    @Begin(join = true)
    public void reload() {
	// Get the local archives list only when the local restore is selected
	if (restoreParameters.isLocalRestore()) {
	    archivesList = BackupRestoreUtils.getArchivesList();
	}
	// set it to null instead of empty list, so that the old search can be refreshed
	else {
	    archivesList = null;
	}

	loadRestoreHistory();
    }

    /**
     * get the history of restores to present in the gui
     */
    public void loadRestoreHistory() {
	logger.info("Loading restores history");
	restoresHistory = new ArrayList<BackupRestoreStatusBean>();
	// At most the last 10 lines of the history file are read. Lines rejected by loadFromFileLine
	// are dropped, so the list can hold fewer than 10 entries. A null read leaves an empty list
	// rather than null.
	Vector<String> paramsHistory = FileUtil.readFileFromEnd(BackupRestoreStatusBean.FILE_RESTORE_HISTORY, 10);
	if (paramsHistory != null) {
	    Enumeration<String> paramsHistoryList = paramsHistory.elements();
	    while (paramsHistoryList.hasMoreElements()) {
		String historyLine = paramsHistoryList.nextElement();
		BackupRestoreStatusBean restoreStatusBean = new BackupRestoreStatusBean();
		if (restoreStatusBean.loadFromFileLine(historyLine)) {
		    restoresHistory.add(restoreStatusBean);
		}
	    }
	}
    }

    /**
     * Restore the selected archive
     */
    @Begin(join = true)
    public boolean restore() {
	boolean isValid = true;
	try {
	    BackupArchiveBean selectedArchive = getSelectedArchive();

	    if (selectedArchive != null) {
		String archiveFileName = selectedArchive.getFileName();
		logger.info("Restoring the archive " + archiveFileName + " from UI");

		// SFTP restore case
		if (restoreParameters.isSFTPRestore()) {
		    // Both names are resolved so the comparison is between numeric address strings. Any
		    // exception from here on, including an unresolvable hostname, ends in the catch below
		    // with a false result.
		    String vspIpAddress = InetAddress.getLocalHost().getHostAddress();
		    String remoteIpAddress = InetAddress.getByName(restoreParameters.getSftpHostname()).getHostAddress();

		    // The archive file is not on the vsp machine (if we consider the archives directory from the backup
		    // as the remote directory as well)
		    if (!((vspIpAddress.equals(remoteIpAddress) || remoteIpAddress.equals("127.0.0.1") || remoteIpAddress
			    .equals("localhost")) && restoreParameters.getSftpDirectory().equals(
			    PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR))) {
			logger.info("SFTP Restore: Getting the file " + archiveFileName + " from "
				+ restoreParameters.getSftpDirectory() + " on " + restoreParameters.getSftpHostname());
			isValid = copySftpArchiveOnVsp(archiveFileName);
		    }
		    // The archive file is already in the archives directory (from the backup)
		    else {
			logger.info("The file is from the vsp archives directory so no need to transfer it.");
		    }
		}

		// isValid can only be false here when the SFTP copy failed. Local archives and archives
		// already in the archive directory go straight to the task.
		if (isValid) {
		    RestoreTask task = getRestoreTask(archiveFileName);
		    // The task runs on its own thread, so the request returns before the restore finishes.
		    new Thread(task).start();
		}
	    }// no archive selected case
	    else {
		MessageDisplayUtil
			.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
				"restore.archive.required", "You must select an archive to restore.", null,
				null);
		isValid = false;
	    }
	}
	// multiple archives selected case
	catch (Exception e) {
	    // Every exception thrown in the try block lands here, so no restore task is started and
	    // false is returned.
	    logger.error("An error occurred while trying to restore the archive: " + e);
	    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
		    "restore.archive.invalid", "Only one archive must be selected.", null, null);
	    isValid = false;
	}
	return isValid;
    }

    /**
     * Return the selected archive (check only one archive is selected).
     *
     * @return the archive if only one has been selected, null if none has been selected
     * @throws Exception if at least 2 archives have been selected
     */
    private BackupArchiveBean getSelectedArchive() throws Exception {
	BackupArchiveBean archive = null;
	// archivesList is null after reload() in non-local mode until sftpSearch fills it.
	for (int i = 0; i < archivesList.size(); i++) {
	    if (archivesList.get(i).isSelected()) {
		// more than one archive has been selected
		if (archive != null) {
		    // This throws on the second selected entry without scanning the rest of the list.
		    throw new Exception("At least 2 archives have been selected.");
		} else {
		    archive = archivesList.get(i);
		}
	    }
	}
	return archive;
    }

    /**
     * @return the list of archives available for the restore
     */
    @Begin(join = true)
    public List<BackupArchiveBean> getArchivesList() {
	return archivesList;
    }

    /**
     * @param archivesList initialize the archives list
     */
    @Begin(join = true)
    public void setArchivesList(List<BackupArchiveBean> archivesList) {
	this.archivesList = archivesList;
    }

    /**
     * @return true if a restore task is already in progress
     */
    public boolean isRestoreInProgress() {
	return RestoreTask.isRestoreInProgress;
    }

    /**
     * @return true if a backup or restore task is already in progress
     */
    public boolean isBackupRestoreInProgress() {
	// Both flags are static, so a backup or restore started from any session counts.
	return RestoreTask.isRestoreInProgress || BackupTask.isBackupInProgress;
    }

    /**
     * Method to load the sftp archives list on restore page
     */
    public boolean sftpSearch() {
	boolean searchValid = false;
	searchValid = validateSftpSearch();
	if (searchValid) {
	    // The list is replaced only when all four fields are present. A search that fails to
	    // connect returns an empty list and so clears the previous results.
	    archivesList = getSftpArchiveslist();
	}
	return searchValid;
    }

    /**
     * Validate whether all the required information for SFTP search is provided or not
     *
     * @return true if valid search else false
     */
    private boolean validateSftpSearch() {
	// Every check runs without stopping early, so each missing field gets its own message.
	boolean isValid = true;
	if (StringUtils.isBlank(restoreParameters.getSftpHostname())) {
	    isValid = false;
	    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
		    "schedule.sftphostname.required", "The hostname is required.", null, null);
	}

	if (StringUtils.isBlank(restoreParameters.getSftpDirectory())) {
	    isValid = false;
	    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
		    "schedule.sftpdirectory.required", "The directory is required.", null, null);
	}

	if (StringUtils.isBlank(restoreParameters.getSftpUsername())) {
	    isValid = false;
	    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
		    "schedule.sftpusername.required", "The username is required.", null, null);
	}

	if (StringUtils.isBlank(restoreParameters.getSftpPassword())) {
	    isValid = false;
	    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
		    "schedule.sftppassword.required", "The password is required.", null, null);
	}

	return isValid;
    }

    public RestoreParametersBean getRestoreParameters() {
	return restoreParameters;
    }

    public void setRestoreParameters(RestoreParametersBean restoreParameters) {
	this.restoreParameters = restoreParameters;
    }

    private List<String> getFilelistFromDirectory(ChannelSftp channel) throws SftpException {
	// An injected test list bypasses the SFTP listing.
	if (mockFilelist != null) {
	    return mockFilelist;
	}

	// List the sftp directory
	List<String> fileList = new ArrayList<String>();
	// This returns every entry name in the directory. Filtering by archive extension is left to
	// the caller.
	Vector<ChannelSftp.LsEntry> files = channel.ls(restoreParameters.getSftpDirectory());
	for (int i = 0; i < files.size(); i++) {
	    ChannelSftp.LsEntry fileEntry = files.get(i);
	    fileList.add(fileEntry.getFilename());
	}
	return fileList;
    }

    /**
     * @return a list of the archives under the sftp directory
     */
    private List<BackupArchiveBean> getSftpArchiveslist() {
	// The list which will contain the archives
	List<BackupArchiveBean> sftpArchivesList = new ArrayList<BackupArchiveBean>();
	Session session = null;

	try {
	    JSch jsch = new JSch();
	    // The port is fixed at 22, so the hostname field cannot select another port.
	    session = jsch.getSession(restoreParameters.getSftpUsername(), restoreParameters.getSftpHostname(), 22);

	    // the password will be given via UserInfo interface.
	    UserInfo ui = new BackupTask.MyUserInfo(restoreParameters.getSftpPassword());
	    session.setUserInfo(ui);
	    // getChannel connects the session, but the returned channel still needs its own connect
	    // before ls or get can be used.
	    ChannelSftp channel = getChannel(session);
	    channel.connect();
	    if (logger.isFineEnabled()) {
		logger.fine("SFTP Channel Connected");
	    }

	    // Get the filenames list
	    List<String> files = getFilelistFromDirectory(channel);

	    for (int i = 0; i < files.size(); i++) {
		String filename = files.get(i);
		// store in the list only archive files
		if (filename.endsWith(BackupRestoreUtils.ARCHIVE_EXTENSION)) {
		    BackupArchiveBean archive = new BackupArchiveBean();
		    archive.setFileName(filename);
		    archive.setCreationDate(BackupRestoreUtils.getArchiveDateFromFileName(filename));
		    sftpArchivesList.add(archive);
		}
	    }
	    // display an error message if no archive has been found
	    if (sftpArchivesList.size() < 1) {

		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
			"restore.no.archive.found", "There is no archive under the directory "
				+ restoreParameters.getSftpDirectory() + " on " + restoreParameters.getSftpHostname()
				+ ".", new Object[] { restoreParameters.getSftpDirectory(),
				restoreParameters.getSftpHostname() }, null);
	    } else {
		// The order is defined by BackupArchiveFileComparator. An empty list is left unsorted, and
		// the message above is shown instead.
		Collections.sort(sftpArchivesList, new BackupRestoreUtils.BackupArchiveFileComparator());
	    }
	    channel.disconnect();
	} catch (JSchException jse) {
	    logger.error("An error occurred while trying to connect to the server:" + jse.getMessage());
	    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
		    "restore.sftp.connection.error", "An error occurred while trying to connect to the server "
			    + restoreParameters.getSftpHostname(), new Object[] { restoreParameters.getSftpHostname() },
		    jse);

	} catch (SftpException sfe) {
	    logger.error("An error occurred while trying to get the files from directory:" + sfe.getMessage());
	    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
		    "restore.sftp.directory.error",
		    "An error occurred while trying to get the files from the directory "
			    + restoreParameters.getSftpDirectory(),
		    new Object[] { restoreParameters.getSftpDirectory() }, sfe);
	} finally {
	    // The isConnected check is needed because getSession can throw before connecting. Also,
	    // when a test channel is injected, getChannel never connects the session.
	    if (session != null && session.isConnected()) {
		session.disconnect();
	    }
	}
	return sftpArchivesList;
    }

    /**
     * Copy the sftp archive on the vsp onto the archive directory
     *
     * @param fileName the name of the file to copy in the default archives directory
     * @return false if the sftp transfer failed, else true.
     */
    private boolean copySftpArchiveOnVsp(String fileName) {
	boolean isCopyOK = true;
	Session session = null;
	String filePath = restoreParameters.getSftpDirectory();
	// in case that the sftp user does not put '/' at the end of directory
	if (!filePath.endsWith("/")) {
	    filePath = filePath + "/";
	}
	// in case the restore archives directory does not exist
	if (FileUtil.createDirectory(PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR)) {
	    // delete if an archive with the same name already exists in the directory
	    deletePreviousArchive(fileName);

	    // The transfer runs only if the archive directory exists or could be created. Otherwise
	    // isCopyOK is set to false and nothing is copied.
	    try {
		JSch jsch = new JSch();
		session = jsch.getSession(restoreParameters.getSftpUsername(),
			restoreParameters.getSftpHostname(), 22);

		// the password will be given via UserInfo interface.
		UserInfo ui = new BackupTask.MyUserInfo(restoreParameters.getSftpPassword());
		session.setUserInfo(ui);
		ChannelSftp channel = getChannel(session);
		channel.connect();
		if (logger.isFineEnabled()) {
		    logger.fine("SFTP Channel Connected");
		}

		// With a directory as the destination, the file keeps its remote name inside
		// BACKUP_ARCHIVE_DIR. The restore task is later built from that same bare name.
		channel.get(filePath + fileName, PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR);
		logger.info("Archive file " + fileName + " copied in "
			+ PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR);
		channel.disconnect();
	    } catch (JSchException jse) {
		isCopyOK = false;
		logger.error("An error occurred while trying to connect to the server:" + jse.getMessage());
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
			"restore.sftp.connection.error",
			"An error occurred while trying to connect to the server "
				+ restoreParameters.getSftpHostname(),
			new Object[] { restoreParameters.getSftpHostname() }, jse);

	    } catch (SftpException sfe) {
		isCopyOK = false;
		logger.error("An error occurred while trying to get the file " + fileName + " on "
			+ restoreParameters.getSftpHostname() + ":" + sfe.getMessage());
		MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
			"restore.sftp.file.error",
			"An error occurred while trying to get " + filePath + fileName + " on "
				+ restoreParameters.getSftpHostname(),
			new Object[] { filePath + fileName, restoreParameters.getSftpHostname() }, sfe);
	    } finally {
		if (session != null && session.isConnected()) {
		    session.disconnect();
		}
	    }
	} else {
	    isCopyOK = false;
	    logger.error("Unable to create the archive directory: " + PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR);
	}
	return isCopyOK;
    }

    /**
     * delete the previous archive if it exists
     *
     * @param fileName the name of the archive in the archives directory
     */
    private void deletePreviousArchive(String fileName) {
	// This builds the same path as archivePathAbsolute in listener, so the check and the delete
	// hit the file about to be written.
	File file = new File(PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR + "/" + fileName);
	if (file.exists()) {
	    logger.info("The file " + fileName + " already exists in the archive directory. Deleting it...");
	    DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();
	    // The absolute path is quoted so that a name containing spaces or shell characters reaches
	    // rm as one argument. A non-zero exit is only logged, and the caller still goes on to
	    // write the same path.
	    CommandExecutorOutput output = domUCommandExecutor.runCommand("sudo rm -f "
		    + quoteShellArgument(file.getAbsolutePath()));
	    if (output.getExitValue() != 0) {
		logger.error("An error occurred while trying to delete the previous archive file");
	    }
	}
    }

    /**
     * Wrap a value in single quotes so that the shell passes it as one literal argument
     *
     * @param value the argument to quote
     * @return the quoted argument
     */
    private static String quoteShellArgument(String value) {
	// Each embedded single quote closes the quoted run, adds an escaped quote and reopens the run.
	// For example, a'b becomes 'a'\''b', which a POSIX shell reads as the single argument a'b.
	return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * get the SFTP Channel
     */
    private ChannelSftp getChannel(Session session) throws JSchException {
	// With a test channel, session.connect is skipped entirely.
	if (mockChannelSftp != null) {
	    return mockChannelSftp;
	}

	session.connect();
	if (logger.isFineEnabled()) {
	    logger.fine("SFTP Connect Success");
	}

	// The "sftp" channel type yields a ChannelSftp, so the cast holds.
	return (ChannelSftp) session.openChannel("sftp");
    }

    /**
     * Get the uploaded file on the server into the archive directory and launch the restoration
     *
     * @param event the uploaded event
     * @throws IOException declared for the upload listener signature
     */
    @Begin(join = true)
    public void listener(UploadEvent event) throws IOException {
	logger.info("The archive has been uploaded.");
	// actionStatus starts true for each upload. It becomes false on a wrong extension or on any
	// failure, and refreshAfterUpload returns it.
	actionStatus = true;
	FacesContext context = FacesContext.getCurrentInstance();
	boolean uploadSuccess = true;

	try {
	    UploadItem item = event.getUploadItem();
	    File savedFile = null;
	    String archivePathAbsolute = null;

	    // if the file is created on the server
	    if (item.isTempFile()) {
		// validate that the selected file has the right extension or otherwise show an Error Message in GUI
		if (item.getFileName().endsWith(BackupRestoreUtils.ARCHIVE_EXTENSION)) {
		    // get only the part with the file name - on Windows it takes the full path of the local file
		    String shortArchiveFileName = FileUtil.getFileNameFromPath(item.getFileName());
		    // save it into the archive directory
		    archivePathAbsolute = PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR + "/" + shortArchiveFileName;
		    // in case the restore archives directory does not exist
		    if (!FileUtil.createDirectory(PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR)) {
			uploadSuccess = false;
			logger.error("Unable to create the archive directory: "
				+ PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR);
		    } else {
			// delete if an archive with the same name already exists in the directory
			deletePreviousArchive(shortArchiveFileName);
			InputStream stream = FileUtils.openInputStream(item.getFile());
			savedFile = new File(archivePathAbsolute);
			FileOutputStream fos = null;
			try {
			    fos = new FileOutputStream(savedFile);
			    // The copy buffer is 100 * 1024 = 102,400 bytes.
			    byte[] buffer = new byte[100 * 1024];
			    int read = 0;

			    while ((read = stream.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
				fos.flush();
			    }
			    fos.close();
			    stream.close();
			} finally {
			    IOUtils.closeQuietly(fos);
			    IOUtils.closeQuietly(stream);
			}

			logger.info("File " + archivePathAbsolute + " has been saved. Size:" + savedFile.length());

			// get the restore task for the archive name (without the directory path)
			RestoreTask task = getRestoreTask(shortArchiveFileName);
			// start the restore task in new thread
			new Thread(task).start();

			// Messages are queued in errorUploadMessage instead of the current context because
			// refreshAfterUpload shows them on a later request.
			String errMsg = ResourceBundleHelper.getInstance().formatMessage(
				ResourceBundleHelper.getInstance().getResourceValue("restore.archive.success",
					"The restore has been launched.", context.getViewRoot().getLocale()), null,
				context.getViewRoot().getLocale());
			FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_INFO, errMsg, errMsg);
			errorUploadMessage.add(message);
		    }
		}// Invalid file upload
		else {
		    // A wrong extension does not set uploadSuccess to false, so only the extension message
		    // is shown, not the generic upload error.
		    actionStatus = false;
		    String errMsg = ResourceBundleHelper.getInstance().formatMessage(
			    ResourceBundleHelper.getInstance().getResourceValue("archive_file_invalid",
				    "Archive file must have the extension .tgz", context.getViewRoot().getLocale()),
			    null, context.getViewRoot().getLocale());
		    FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg);
		    errorUploadMessage.add(message);
		}
	    } else {
		// An upload that was not stored as a temp file is treated as a failure.
		uploadSuccess = false;
		logger.error("The file could not be saved on the server.");
	    }
	} catch (Exception e) {
	    uploadSuccess = false;
	    logger.error("FileUpload Listener Exception:" + e.getMessage());
	    e.printStackTrace();
	}
	// The generic error is added after any message queued above.
	if (!uploadSuccess) {
	    actionStatus = false;
	    String errMsg = ResourceBundleHelper.getInstance().formatMessage(
		    ResourceBundleHelper.getInstance().getResourceValue("restore.upload.file.error",
			    "An error occurred while trying to upload the archive.",
			    context.getViewRoot().getLocale()), null, context.getViewRoot().getLocale());
	    FacesMessage message = new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, errMsg);
	    errorUploadMessage.add(message);
	}
    }

    /**
     * refresh the page (after upload execution) and show the error message(if any)
     */
    @Begin(join = true)
    public boolean refreshAfterUpload() {
	logger.info("Refresh the page after uploading the archive file");
	// Messages are moved into the current context and then cleared, so each one is shown only
	// once.
	for (FacesMessage message : errorUploadMessage) {
	    FacesContext context = FacesContext.getCurrentInstance();
	    context.addMessage(null, message);
	}
	errorUploadMessage.clear();
	if (actionStatus) {
	    return true;
	}

	return false;
    }

    /**
     * sets the ErrorUploadMessage field (a List of FacesMessage)
     *
     * @param errorUploadMessage the messages to display after the upload
     */
    public void setErrorUploadMessage(List<FacesMessage> errorUploadMessage) {
	this.errorUploadMessage = errorUploadMessage;
    }

    /**
     * @return a List of FacesMessage
     */
    public List<FacesMessage> getErrorUploadMessage() {
	return errorUploadMessage;
    }

    /**
     * @return a list of restores
     */
    public List<BackupRestoreStatusBean> getRestoresHistory() {
	return restoresHistory;
    }

    /**
     * @param restoresHistory the list of restores
     */
    public void setRestoresHistory(List<BackupRestoreStatusBean> restoresHistory) {
	this.restoresHistory = restoresHistory;
    }

    /**
     * @return the tab to set as current
     */
    public String getSelectedTab() {
	return selectedTab;
    }

    /**
     * @param selectedTab set the tab name which will be the current tab
     */
    public void setSelectedTab(String selectedTab) {
	this.selectedTab = selectedTab;
    }
}
