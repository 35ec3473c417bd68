/*
 * Backs the console's backup page. load() reads the schedule bean from its file, reads recent
 * backup history and picks the tab to show. schedule(), backupNow() and cancelSchedule() then act
 * on that bean. Before anything is saved or started, validation checks the required fields and
 * opens a real connection to the SMTP server or SFTP host. Scheduling replaces one Quartz job with
 * a fixed name and group, while backup now runs a BackupTask on its own thread and
 * reloadAfterBackup() later reads static flags on BackupTask to report the result. The actions use
 * scheduleBackup without a null check, so load() or injection must set it first.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.backup.BackupRestoreException;
import com.jaltatia.vsp.common.backup.BackupRestoreUtils;
import com.jaltatia.vsp.common.backup.BackupSchedulerTask;
import com.jaltatia.vsp.common.backup.BackupTask;
import com.jaltatia.vsp.common.backup.QuartzSchedulerWrapper;
import com.jaltatia.vsp.common.backup.RestoreTask;
import com.jaltatia.vsp.webconsole.bean.BackupRestoreStatusBean;
import com.jaltatia.vsp.webconsole.bean.BackupSendingStatusBean;
import com.jaltatia.vsp.webconsole.bean.ScheduleBackupBean;
import com.jaltatia.vsp.webconsole.bean.ScheduleTimeBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.WebContextListener;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.MessagesUtil;
import com.jaltatia.vsp.webconsole.util.validators.EmailAddressValidator;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

@Scope(ScopeType.CONVERSATION)
@Name("scheduleBackupAction")
public class ScheduleBackupAction extends VABaseAction {

	private static final long serialVersionUID = 3379828963393328915L;

	private static final Logger logger = LoggerHelper
			.getLogger(ScheduleBackupAction.class);

	/**
	 * Holds the frequency, start time, archive limit and destination settings. It is injected when
	 * present in the context and outjected, so the page sees the instance that load() creates.
	 */
	@In(required = false)
	@Out(required = false)
	private ScheduleBackupBean scheduleBackup;

	@In
	FacesMessages facesMessages;

	/**
	 * These two constants are the values that backupMenu can hold, used both by the select items
	 * and by isBackupNowSelected / isSheduleBackupSelected.
	 */
	public static String MENU_BACKUP_NOW = "BACKUP_NOW";
	public static String MENU_SCHEDULE_BACKUP = "SCHEDULE_BACKUP";
	private String backupMenu;
	private List<SelectItem> backupMenuList;
	/**
	 * When non-null, getBackupTask returns this instance instead of building a new task.
	 */
	private BackupTask mockBackupTask;
	// For unit testing purposes.
	private ChannelSftp mockChannelSftp = null;
	/**
	 * Rebuilt from scratch by loadBackupHistory, and null until load() or reloadAfterBackup() has
	 * filled it.
	 */
	private List<BackupRestoreStatusBean> backupsHistory;
	/**
	 * load() sets this to "tab_history" or "tab_backup".
	 */
	private String selectedTab;
	/**
	 * load() passes its faces messages to this manager before loading it, so a manager set through
	 * the setter gets the same treatment.
	 */
	private ArchiveManager archiveManager = new ArchiveManager();

	public ArchiveManager getArchiveManager() {
		return archiveManager;
	}

	public void setArchiveManager(ArchiveManager archiveManager) {
		this.archiveManager = archiveManager;
	}

	/**
	 * Chains to the default constructor so the menu list is built, then keeps the test doubles.
	 */
	public ScheduleBackupAction(BackupTask mockTask, ChannelSftp mockChannelSftp) {
		this();

		// Unit testing only. allow using a mocked BackupTask
		this.mockBackupTask = mockTask;

		// Unit testing only. allow using a mocked ChannelSftp
		this.mockChannelSftp = mockChannelSftp;
	}

	/**
	 * Builds the two-entry menu with the schedule entry first; labels come from MessagesUtil with
	 * an English fallback. The page counts as not loaded until load() finishes.
	 */
	public ScheduleBackupAction() {
		super();

		backupMenuList = new ArrayList<SelectItem>();
		backupMenuList.add(new SelectItem(MENU_SCHEDULE_BACKUP, 
				MessagesUtil.getMessage("schedule_backup", "Schedule Backup")));
		backupMenuList.add(new SelectItem(MENU_BACKUP_NOW,
				MessagesUtil.getMessage("backup_now", "Backup Now")));
		setPageLoaded(false);
	}

	/**
	 * Returns a new BackupTask built on the current bean on every call, so edits made after load()
	 * are used; the constructor may throw BackupRestoreException.
	 */
	public BackupTask getBackupTask() throws BackupRestoreException {
		// for unit testing only.
		if (mockBackupTask != null)
			return mockBackupTask;
		// normal execution.

		return new BackupTask(scheduleBackup);
	}

	/**
	 * Resets the menu to scheduling and rereads the bean from file, dropping any unsaved edits. It
	 * then reloads history, picks a tab and loads the archive manager, and returns the view id to
	 * navigate to.
	 */
	@Begin(join = true)
	public String load() {
		backupMenu = MENU_SCHEDULE_BACKUP;

		// Load current schedule/backup parameters
		scheduleBackup = new ScheduleBackupBean();
		scheduleBackup.loadFromFile();

		// Load backup history.
		loadBackupHistory();

		// WebconsoleAction.lastBackupFailed is a static flag; when it is set, the history tab
		// opens so the failed entry is in view.
		if (WebconsoleAction.lastBackupFailed) {
			setSelectedTab("tab_history");
		} else {
			setSelectedTab("tab_backup");
		}

		// Load archive manager
		archiveManager.setFacesMessages(facesMessages);
		// The faces messages were handed over just before this call, so any message the manager
		// raises while loading reaches this page.
		archiveManager.load();
		// Set only after every step above has succeeded; an exception earlier leaves the page
		// marked not loaded.
		setPageLoaded(true);

		return "/sysmaint/backup-restore/schedule-backup.action";
	}

	@Begin(join = true)
	public void reloadAfterBackup() {
		if (!isBackupInProgress()) {
			loadBackupHistory();

			// The script result is checked before the transfer result. For example, script true
			// and transfer false reaches the third branch, while script false and transfer false
			// shows only the script failure.
			if (BackupTask.isLastUIBackupScriptSuccess()
					&& BackupTask.isLastUIBackupTransferSuccess()) {
				logger.info("The backup has been executed successfully.");
				MessageDisplayUtil
						.displayMessageRichFacesSummary(
								FacesMessage.SEVERITY_INFO,
								facesMessages,
								"backup.success",
								"The backup has been executed successfully.", null, null);
			} else if (!BackupTask.isLastUIBackupScriptSuccess()) {
				logger.error("An error occurred during the backup execution.");
				MessageDisplayUtil
						.displayMessageRichFacesSummary(
								FacesMessage.SEVERITY_ERROR,
								facesMessages,
								"backup.script.failure",
								"An error occurred during the backup execution. See log file /vspdata/backup/backup.log on CDom for details.",
								null, null);
			} else if (!BackupTask.isLastUIBackupTransferSuccess()) {
				logger.error("An error occurred during the backup transfer.");
				MessageDisplayUtil
						.displayMessageRichFacesSummary(
								FacesMessage.SEVERITY_ERROR,
								facesMessages,
								"backup.transfer.failure",
								"An error occurred while trying to send the archive. See log file /var/log/vsp/vsp-all.log on CDom for details.",
								null, null);
			}
		}
	}

	/**
	 * Reads the last NUMBER_BACKUP_DISPLAYED_HISTORY lines of the history file and turns each line
	 * into a status bean. Lines that loadFromFileLine rejects are skipped. If the file read
	 * returns null, the history stays an empty list rather than null.
	 */
	private void loadBackupHistory() {
		logger.info("Loading backups history");
		backupsHistory = new ArrayList<BackupRestoreStatusBean>();
		Vector<String> paramsHistory = FileUtil
				.readFileFromEnd(
						BackupRestoreStatusBean.FILE_BACKUP_HISTORY,
						BackupRestoreUtils.NUMBER_BACKUP_DISPLAYED_HISTORY);
		if (paramsHistory != null) {
			// Fetched once for all lines. An archive with no entry in this map gets a null sending
			// status.
			Map<String, BackupSendingStatusBean> sentBackupsMap = BackupRestoreUtils
					.getLastSentBackupStatus(BackupRestoreUtils.NUMBER_BACKUP_DISPLAYED_HISTORY);
			Enumeration<String> paramsHistoryList = paramsHistory.elements();
			while (paramsHistoryList.hasMoreElements()) {
				String historyLine = paramsHistoryList.nextElement();
				BackupRestoreStatusBean backupStatusBean = new BackupRestoreStatusBean();
				if (backupStatusBean.loadFromFileLine(historyLine)) {
					backupStatusBean.setBackupSendingStatus(sentBackupsMap
							.get(backupStatusBean.getArchiveFile()));
					backupsHistory.add(backupStatusBean);
				}
			}
		}
	}

	/**
	 * Rereads the saved settings into the existing bean, dropping any unsaved edits; it does
	 * nothing if no bean is set.
	 */
	@Begin(join = true)
	public void reloadConfiguration() {
		if (scheduleBackup != null) {
			scheduleBackup.loadFromFile();
		}
	}

	/**
	 * @return the scheduleBackup
	 */
	public ScheduleBackupBean getScheduleBackup() {
		return scheduleBackup;
	}

	/**
	 * @param scheduleBackup
	 *            the scheduleBackup to set
	 */
	public void setScheduleBackup(ScheduleBackupBean scheduleBackup) {
		this.scheduleBackup = scheduleBackup;
	}

	/**
	 * Validation runs first, including the live connection test. The old job is then removed, the
	 * new cron job is created and only then is the file saved. The two flags record how far this
	 * got, so the catch block knows whether a job is left.
	 */
	@Begin(join = true)
	public boolean schedule() {
		boolean isValid = true;
		boolean oldJobRemoved = false;
		boolean newJobCreated = false;

		// On invalid input, nothing is removed or saved and the messages are already queued.
		if (!validateSchedule()) {
			return false;
		}
		try {
			// Delete any existing schedule job
			QuartzSchedulerWrapper.getInstance().removeScheduleJob(
					QuartzSchedulerWrapper.BackupSch_JOB_NAME,
					QuartzSchedulerWrapper.BackupSch_JOB_GROUP);
			oldJobRemoved = true;

			// Create a new job 'Schedule Backup SP'
			// Get the cron expression chosen by the user
			String dateExpression = scheduleBackup.getScheduleTime()
					.getDateExpression();

			// Create the Job 'Backup SP'
			QuartzSchedulerWrapper.getInstance().createScheduleJob(
					QuartzSchedulerWrapper.BackupSch_JOB_NAME,
					QuartzSchedulerWrapper.BackupSch_JOB_GROUP,
					BackupSchedulerTask.class, dateExpression);
			newJobCreated = true;

			// Save the properties into the property file.
			scheduleBackup.saveIntoFile();

			logger.info("The SP backup has been schedule to " + dateExpression);
			MessageDisplayUtil
					.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_INFO,
							facesMessages,
							"schedule.backup.success",
							"The backup has been scheduled successfully.", null, null);

		} catch (Exception e) {
			logger.error("An error occurred while trying to save the schedule into the property file:"
					+ e.getMessage());
			isValid = false;
			MessageDisplayUtil
					.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_ERROR,
							facesMessages,
							"schedule.backup.failure",
							"An error occurred while trying to save the schedule.", null, e);
			// If removal worked but creation failed, no job would be left, so the job is rebuilt
			// from the schedule still on file (the file is written only after creation). If
			// saveIntoFile itself failed, the new job stays and no restart is made.
			if (oldJobRemoved && !newJobCreated) {
				// the job of the saved schedule is created again, as the start does
				WebContextListener.startSheduleBackup();
			}

		}
		return isValid;
	}

	/**
	 * Returns as soon as the thread is started, so true means only that the backup was launched;
	 * the result is read later through reloadAfterBackup.
	 */
	@Begin(join = true)
	public boolean backupNow() {
		boolean isValid = true;

		if (!validateBackup()) {
			return false;
		}
		try {
			// Launch the thread that backup SP
			BackupTask backupTask = getBackupTask();
			// The thread is not kept; progress is seen only through the static flags on
			// BackupTask.
			new Thread(backupTask).start();

			logger.info("The SP backup has been launched successfully.");

		} catch (Exception e) {
			logger.error("An error occurred during the backup:"
					+ e.getMessage());
			isValid = false;
			// Indicate the backup has failed.
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"backup.now.failure",
					"An error occurred during the backup.", null, e);
		}
		return isValid;
	}

	/**
	 * Runs without validation. If removing the job throws, the bean and file are left unchanged
	 * and an error message is shown.
	 */
	@Begin(join = true)
	public boolean cancelSchedule() {
		boolean isValid = true;
		try {
			// Delete any existing schedule job
			QuartzSchedulerWrapper.getInstance().removeScheduleJob(
					QuartzSchedulerWrapper.BackupSch_JOB_NAME,
					QuartzSchedulerWrapper.BackupSch_JOB_GROUP);

			// Remove the schedule from the bean.
			scheduleBackup.clearSchedule();
			// Save the properties into the property file.
			scheduleBackup.saveIntoFile();

			MessageDisplayUtil
					.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_INFO,
							facesMessages,
							"cancel.schedule.success",
							"The backup schedule has been cancelled successfully.", null, null);

		} catch (Exception e) {
			logger.error("An error occurred while trying to cancel the schedule into the property file:"
					+ e.getMessage());
			isValid = false;
			MessageDisplayUtil
					.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_ERROR,
							facesMessages,
							"cancel.schedule.failure",
							"An error occurred while trying to cancel the schedule.", null, e);
		}
		return isValid;
	}

	/**
	 * Checks every field and queues a message for each problem instead of stopping at the first
	 * one, then adds the destination checks from validateBackup.
	 */
	private boolean validateSchedule() {
		boolean isValid = true;

		ScheduleTimeBean scheduleTime = scheduleBackup.getScheduleTime();
		if (scheduleTime.getScheduleType() == null
				|| scheduleTime.getScheduleType().length() == 0) {
			isValid = false;
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"schedule.frequency.required",
					"The frequency is required.", null, null);
		}
		if (scheduleTime.getStartTime() == null) {
			isValid = false;
			MessageDisplayUtil.displayMessageRichFacesSummary(
					FacesMessage.SEVERITY_ERROR, facesMessages,
					"schedule.starttime.required",
					"The start time is required.", null, null);
		}
		// The archive limit must be 1 to 99 inclusive: null, 0 and 100 all fail, while 1 and 99
		// pass.
		if (scheduleBackup.getMaxArchives() == null
				|| scheduleBackup.getMaxArchives() > 99
				|| scheduleBackup.getMaxArchives() < 1) {
			isValid = false;
			MessageDisplayUtil
					.displayMessageRichFacesSummary(
							FacesMessage.SEVERITY_ERROR,
							facesMessages,
							"schedule.maxarchive.required",
							"The maximum of archives must be between 1 and 99.", null, null);
		}

		// Also validate the backup function.
		if (!validateBackup()) {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * E-mail is checked when its flag is set, otherwise SFTP; with neither flag the result is
	 * true. Required-field checks come first, and a connection is tried only when they all pass.
	 */
	private boolean validateBackup() {
		boolean isValid = true;

		if (scheduleBackup.isBackupEmail()) {
			if (scheduleBackup.getEmailAddress() == null
					|| scheduleBackup.getEmailAddress().length() == 0) {
				isValid = false;
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"schedule.emailaddress.required",
						"The email address is required.", null, null);
			}
			if (scheduleBackup.getEmailMailServer() == null
					|| scheduleBackup.getEmailMailServer().length() == 0) {
				isValid = false;
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"schedule.mailserver.required",
						"The mail server address is required.", null, null);
			}
			// The SMTP connection test runs even when the address format check fails, so both
			// errors can show together.
			if (isValid) {
				// Validate email address
				if (!EmailAddressValidator.validate(scheduleBackup
						.getEmailAddress())) {
					isValid = false;
					MessageDisplayUtil
							.displayMessageRichFacesSummary(
									FacesMessage.SEVERITY_ERROR,
									facesMessages,
									"schedule.emailaddress.invalid",
									"The email address "
											+ scheduleBackup.getEmailAddress()
											+ " is invalid.",
									new Object[] { scheduleBackup
											.getEmailAddress() }, null);
				}

				Transport t = null;
				try {
					// Make a connection against the smtp server
					Session mailSession = Session.getInstance(
							new Properties(System.getProperties()), null);

					mailSession.getProperties().setProperty("mail.smtp.host",
							scheduleBackup.getEmailMailServer());
					// A 15000 ms connection timeout keeps an unreachable server from blocking the
					// request for long.
					mailSession.getProperties().setProperty(
							"mail.smtp.connectiontimeout", "15000");
					// The transport comes from an overridable method so a test can supply one
					// without a real server.
					t = getMailTransport(mailSession);
					t.connect();
				} catch (MessagingException nspe) {
					isValid = false;
					logger.error("An error occurred while trying to connect to mail server "
							+ scheduleBackup.getEmailMailServer()
							+ ". NoSuchProviderException=" + nspe);
					MessageDisplayUtil
							.displayMessageRichFacesSummary(
									FacesMessage.SEVERITY_ERROR,
									facesMessages,
									"schedule.mailserver.invalid",
									"An error occurred while trying to connect to the mail server.",
									new Object[] { scheduleBackup
											.getEmailMailServer() }, nspe);
				} finally {
					// The transport is closed only if it connected; an error on close is printed
					// and does not change the result.
					if (t != null && t.isConnected()) {
						try {
							t.close();
						} catch (MessagingException e) {
							e.printStackTrace();
						}
					}
				}
			}

		} else if (scheduleBackup.isBackupSFTP()) {
			if (scheduleBackup.getSftpHostname() == null
					|| scheduleBackup.getSftpHostname().length() == 0) {
				isValid = false;
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"schedule.sftphostname.required",
						"The hostname is required.", null, null);
			}
			if (scheduleBackup.getSftpDirectory() == null
					|| scheduleBackup.getSftpDirectory().length() == 0) {
				isValid = false;
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"schedule.sftpdirectory.required",
						"The directory is required.", null, null);
			}
			if (scheduleBackup.getSftpUsername() == null
					|| scheduleBackup.getSftpUsername().length() == 0) {
				isValid = false;
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"schedule.sftpusername.required",
						"The username is required.", null, null);
			}
			if (scheduleBackup.getSftpPassword() == null
					|| scheduleBackup.getSftpPassword().length() == 0) {
				isValid = false;
				MessageDisplayUtil.displayMessageRichFacesSummary(
						FacesMessage.SEVERITY_ERROR, facesMessages,
						"schedule.sftppassword.required",
						"The password is required.", null, null);
			}

			if (isValid) {
				// Try to make a connection
				com.jcraft.jsch.Session session = null;
				JSch jsch = new JSch();
				try {
					// Uses a fixed port 22; the password is supplied through BackupTask.MyUserInfo
					// and socket reads time out after 15000 ms.
					session = jsch.getSession(scheduleBackup.getSftpUsername(),
							scheduleBackup.getSftpHostname(), 22);
					UserInfo ui = new BackupTask.MyUserInfo(scheduleBackup
							.getSftpPassword());
					session.setUserInfo(ui);
					session.setTimeout(15000);

					// getChannel connects the session unless a mock channel is set. lstat throws
					// SftpException when the directory cannot be reached, which the second catch
					// reports.
					ChannelSftp channel = getChannel(session);
					channel.connect();

					// connection is ok, is the directory ok ?
					channel.lstat(scheduleBackup.getSftpDirectory());
				} catch (JSchException e) {
					isValid = false;
					logger.error("An error occurred while trying to connect to "
							+ scheduleBackup.getSftpHostname()
							+ " with "
							+ scheduleBackup.getSftpUsername()
							+ ":" + e.getMessage());
					MessageDisplayUtil
							.displayMessageRichFacesSummary(
									FacesMessage.SEVERITY_ERROR,
									facesMessages,
									"schedule.sftpconnection.error",
									"An error occurred while trying to connect to the sftp server "
											+ scheduleBackup.getSftpHostname(),
									new Object[] { scheduleBackup
											.getSftpHostname() }, e);
				} catch (SftpException e) {
					isValid = false;
					logger.error("The directory "
							+ scheduleBackup.getSftpDirectory()
							+ " could not be reached on the server "
							+ scheduleBackup.getSftpHostname() + ":"
							+ e.getMessage());
					MessageDisplayUtil
							.displayMessageRichFacesSummary(
									FacesMessage.SEVERITY_ERROR,
									facesMessages,
									"schedule.sftpdirectory.error",
									"The directory "
											+ scheduleBackup
													.getSftpDirectory()
											+ " cannot be reached on the server "
											+ scheduleBackup.getSftpHostname(),
									new Object[] {
											scheduleBackup.getSftpDirectory(),
											scheduleBackup.getSftpHostname() },
									e);
				} finally {
					// With a mock channel the session never connects, so nothing is disconnected
					// here.
					if (session != null && session.isConnected())
						session.disconnect();
				}
			}
		}
		return isValid;
	}

	/**
	 * The mock channel is returned without connecting the session. Otherwise the session connects
	 * first, because JSch opens channels only on a connected session.
	 */
	private ChannelSftp getChannel(com.jcraft.jsch.Session session) throws JSchException {
		// If Unit testing, return immediately
		if (mockChannelSftp != null)
			return mockChannelSftp;

		session.connect();
		if (logger.isFineEnabled())
			logger.fine("SFTP Connect Success");

		return (ChannelSftp) session.openChannel("sftp");
	}

	/**
	 * Protected so that a subclass or test can return its own transport.
	 */
	protected Transport getMailTransport(Session mailSession)
			throws NoSuchProviderException {
		return mailSession.getTransport("smtp");
	}

	/**
	 * @param backupMenu
	 *            the backupMenu to set
	 */
	public void setBackupMenu(String backupMenu) {
		this.backupMenu = backupMenu;
	}

	/**
	 * @return the backupMenu
	 */
	public String getBackupMenu() {
		return backupMenu;
	}

	/**
	 * @return the backupMenuList
	 */
	public List<SelectItem> getBackupMenuList() {
		return backupMenuList;
	}

	/**
	 * @param backupMenuList
	 *            the backupMenuList to set
	 */
	public void setBackupMenuList(List<SelectItem> backupMenuList) {
		this.backupMenuList = backupMenuList;
	}

	public boolean isBackupNowSelected() {
		// Calling equals on the constant keeps this null-safe when backupMenu is unset.
		return MENU_BACKUP_NOW.equals(backupMenu);
	}

	public boolean isSheduleBackupSelected() {
		return MENU_SCHEDULE_BACKUP.equals(backupMenu);
	}

	public boolean isBackupInProgress() {
		// A static flag, so it reflects a backup started from any session.
		return BackupTask.isBackupInProgress;
	}

	public boolean isBackupRestoreInProgress() {
		// True while either a restore or a backup is running.
		return RestoreTask.isRestoreInProgress || BackupTask.isBackupInProgress;
	}

	/**
	 * Any value other than BACKUP_NOW, including null, gives the schedule label.
	 */
	public String getLabelMenu() {
		if (isBackupNowSelected()) {
			return MessagesUtil.getMessage("backup_now", "Backup Now");
		}
		return MessagesUtil.getMessage("schedule_backup", "Schedule Backup");
	}

	/**
	 * 
	 * @return the backups history
	 */
	public List<BackupRestoreStatusBean> getBackupsHistory() {
		return backupsHistory;
	}

	public void setBackupsHistory(List<BackupRestoreStatusBean> backupsHistory) {
		this.backupsHistory = backupsHistory;
	}

	/**
	 * @return the selectedTab
	 */
	public String getSelectedTab() {
		return selectedTab;
	}

	/**
	 * @param selectedTab
	 *            the selectedTab to set
	 */
	public void setSelectedTab(String selectedTab) {
		this.selectedTab = selectedTab;
	}
}
