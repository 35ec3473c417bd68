/*
 * Static helpers for backup archives and their status. getArchivesList scans the archive
 * directory, derives each archive's creation time from its file name through
 * getArchiveDateFromFileName and sorts newest first with BackupArchiveFileComparator;
 * getLastArchive takes the head of that list. A failure file holding a BACKUP or RESTORE marker
 * links addBackupSendingStatus, which writes it, to reloadLastBackupRestoreStatus, which turns it
 * into the static flags on WebconsoleAction. getLastSentBackupStatus reads back the sending
 * history that addBackupSendingStatus appends to through BackupSendingStatusBean.
 */
package com.jaltatia.vsp.common.backup;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.WebconsoleAction;
import com.jaltatia.vsp.webconsole.bean.BackupArchiveBean;
import com.jaltatia.vsp.webconsole.bean.BackupSendingStatusBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class BackupRestoreUtils {

    private static final Logger logger = LoggerHelper.getLogger(BackupRestoreUtils.class);
    public static String ARCHIVE_EXTENSION=".tgz";
    public static int NUMBER_BACKUP_DISPLAYED_HISTORY = 10;
    /**
     * Path of the marker file whose content records whether the last failure was a backup or a
     * restore.
     */
    public static String FAILURE_FILE = "/vspdata/backup/failure";
    /**
     * Marker text written to the failure file by addBackupSendingStatus and looked for by
     * reloadLastBackupRestoreStatus.
     */
    public static String BACKUP = "BACKUP";
    private static String RESTORE = "RESTORE";


    /**
     * Returns an empty list when the archive directory does not exist.
     */
    public static List<BackupArchiveBean> getArchivesList() {
        logger.info("Get the list of backup archives available");

	List<BackupArchiveBean> archivesList = new ArrayList<BackupArchiveBean>();
        File archiveDirectory = new File(PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR);
        if (archiveDirectory.exists()){
            // A null extension array lists files of every extension, and false keeps the scan to
            // the top level of the directory.
            Collection<File> filesCollection = FileUtils.listFiles(archiveDirectory, null, false);
	    List<File> fileList = new ArrayList<File>(filesCollection);
	    for (int i=0; i<fileList.size();i++) {
		File file = fileList.get(i);
		String fileName = file.getName();
		BackupArchiveBean archive = new BackupArchiveBean();
                logger.info("Archive file found:" +fileName);
		archive.setFileName(fileName);
		// May store null when the name has no parsable timestamp; the comparator then places this
		// archive after all dated ones.
		archive.setCreationDate(getArchiveDateFromFileName(fileName));
		archivesList.add(archive);
	    }
	    Collections.sort(archivesList,new BackupArchiveFileComparator());
        }
	return archivesList;
    }

    /**
     * This method shall get backup archive name in following format
     * <prefix>_<year>_<month>_<day>_<hour>_<minute>_<second>.tgz and return the Date of the archive.
     *
     * @param fileName
     * @return Date or null in case of error
     */
    public static Date getArchiveDateFromFileName(String fileName) {
	Date archiveDate = null;
	// define format for each token of date
	final String formatYear = "20(\\d){2}";
	final String formatMonth = "(0[1-9]|1[0-2])";
	final String formatDay = "([0-3]\\d)";
	final String formatHour = "(([0-1]\\d)|(2[0-3]))";
	final String formatMinute = "([0-5]\\d)";
	final String formatSecond = "([0-5]\\d)";

	// check if the filename correspond to the global pattern
	Pattern pattern = Pattern.compile("(.)*_" + formatYear + "_" + formatMonth + "_" + formatDay + "_" + formatHour + "_" + formatMinute + "_" + formatSecond + ".tgz");
	Matcher matcher = pattern.matcher(fileName);

	// Only names that match the full pattern are split, so each lastIndexOf('_') below finds an
	// underscore and the substrings cannot go out of range.
	if (matcher != null && matcher.matches()) {
	    String dateToken = fileName;
	    // Cuts the extension, then each step below takes the text after the last underscore and
	    // drops it, so tokens come out right to left: second, minute, hour, day, month, year.
	    dateToken = dateToken.substring(0, dateToken.length() - ARCHIVE_EXTENSION.length());
	    String second = dateToken.substring(dateToken
		    .lastIndexOf('_') + 1, dateToken.length());

	    // remove trailing part
	    dateToken = dateToken.substring(0, dateToken.lastIndexOf('_'));

	    String minute = dateToken.substring(dateToken
		    .lastIndexOf('_') + 1, dateToken.length());

	    // remove trailing part
	    dateToken = dateToken.substring(0, dateToken.lastIndexOf('_'));

	    String hour = dateToken.substring(dateToken
		    .lastIndexOf('_') + 1, dateToken.length());

	    // remove trailing part
	    dateToken = dateToken.substring(0, dateToken.lastIndexOf('_'));

	    String day = dateToken.substring(dateToken
		    .lastIndexOf('_') + 1, dateToken.length());

	    // remove trailing part
	    dateToken = dateToken.substring(0, dateToken.lastIndexOf('_'));

	    String month = dateToken.substring(dateToken
		    .lastIndexOf('_') + 1, dateToken.length());

	    // remove trailing part
	    dateToken = dateToken.substring(0, dateToken.lastIndexOf('_'));

	    String year = dateToken.substring(dateToken
		    .lastIndexOf('_') + 1, dateToken.length());

	    // remove trailing part
	    dateToken = dateToken.substring(0, dateToken.lastIndexOf('_'));

	    // Format: HH:mm:ss dd/MM/yyyy
	    try {
		DateFormat formatter = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
		String dateStr = hour+":"+minute+":"+second+" "+day+"/"+month+"/"+year;
		Date date = formatter.parse(dateStr);
		// The parser is lenient, so an impossible value such as day 31 with month 02 rolls over
		// into another day; formatting it back gives a different string and the name is rejected
		// with a null date.
		if (formatter.format(date).equals(dateStr)) {
		    archiveDate = date;
		} else {
		    logger.error("Impossible to get the date from the filename " + fileName);
		}
	    } catch (ParseException pe) {
		logger.error("Impossible to get the date from the filename " + fileName + " :" + pe.getMessage());
	    }
	} else {
	    logger.info("Filename " + fileName + " doesn't have the correct format to get the backup date.");
	}

	return archiveDate;
    }

    /**
     * Never returns null: with no archives the caller gets a new empty bean, otherwise the newest
     * dated archive because the list is sorted newest first.
     */
    public static BackupArchiveBean getLastArchive() {
	BackupArchiveBean lastArchive = new BackupArchiveBean();
	List<BackupArchiveBean> archivesList = getArchivesList();
	if (archivesList.size() > 0) {
	    lastArchive = archivesList.get(0);
	}

	return lastArchive;
    }

    /*
     * Check if last backup or restore has failed
     */
    public static void reloadLastBackupRestoreStatus() {
        // Status changes only here, from the file's content; the flags are static on
        // WebconsoleAction, so every caller sees the result.
        File backupRestoreFailureFile = new File(FAILURE_FILE);
        if (backupRestoreFailureFile.exists()) {
           try {
               String content = FileUtil.getContent(backupRestoreFailureFile);
               // BACKUP is tested first, so content holding both markers counts as a failed
               // backup; content holding neither leaves both flags as they were.
               if (content.contains(BACKUP)) {
                    WebconsoleAction.lastBackupFailed=true;
                    WebconsoleAction.lastRestoreFailed=false;
               } else if (content.contains(RESTORE)){
                    WebconsoleAction.lastBackupFailed=false;
                    WebconsoleAction.lastRestoreFailed=true;
               }
          } catch (IOException e) {
                // In case we cannot get the content of the file, the current status is left unchanged
                logger.error("An error occurred while trying to get the status of the last backup/restore");
          }

        } else {
            // No backup or restore failure file means no backup or restore have failed
            WebconsoleAction.lastBackupFailed = false;
            WebconsoleAction.lastRestoreFailed = false;
        }
    }

    /**
     * On failure the failure file is deleted and rewritten with the single BACKUP line, so a later
     * reloadLastBackupRestoreStatus reports a failed backup; on success the file is left as it is.
     * The returned value is whatever saving the history entry reports.
     */
    public static boolean addBackupSendingStatus(String archiveFile, String method, String destination, boolean success) {
        if (!success) {
            // delete failure file before writing the new status
            File file = new File(FAILURE_FILE);
            if (file.exists()) {
                file.delete();
            }

            Vector<String> lines = new Vector<String>();
            lines.add(BACKUP);
            FileUtil.addLinesInFile(FAILURE_FILE, lines);
        }
	BackupSendingStatusBean sendingStatus = new BackupSendingStatusBean();
	sendingStatus.setArchiveFile(archiveFile);
	sendingStatus.setMethod(method);
	sendingStatus.setDestination(destination);
	sendingStatus.setSuccess(success);
	return sendingStatus.saveIntoHistoryFile();
    }

    /**
     * Builds a map from archive file name to its sending status out of the last backupNumber
     * history lines; a null read gives an empty map.
     */
    public static Map<String, BackupSendingStatusBean> getLastSentBackupStatus(int backupNumber) {
	Map<String, BackupSendingStatusBean> sentBackupsMap = new HashMap<String, BackupSendingStatusBean>();

	// get the last backupNumber lines of the file used as history
	Vector<String> paramsSentBackupHistory = FileUtil.readFileFromEnd(BackupSendingStatusBean.FILE_BACKUP_DESTINATION_HISTORY, backupNumber);
	if (paramsSentBackupHistory != null) {
	    Enumeration<String> paramsSentBackupHistoryList = paramsSentBackupHistory.elements();
	    while (paramsSentBackupHistoryList.hasMoreElements()) {
		String historyLine = paramsSentBackupHistoryList.nextElement();
		BackupSendingStatusBean sentBackupStatusBean = new BackupSendingStatusBean();
		// Lines that the bean cannot parse are skipped, and a later line for the same archive
		// replaces an earlier one in the map.
		if (sentBackupStatusBean.loadBackupSendingStatus(historyLine)) {
		    sentBackupsMap.put(sentBackupStatusBean.getArchiveFile(), sentBackupStatusBean);
		}
	    }
	}

	return sentBackupsMap;
    }

    /**
     * Orders archives by creation date, newest first; dated archives come before undated ones, and
     * two undated archives are ordered by file name ascending.
     */
    public static class BackupArchiveFileComparator implements Comparator<BackupArchiveBean> {

        public int compare(BackupArchiveBean archive1, BackupArchiveBean archive2) {
            if ((archive1.getCreationDate() != null) && (archive2.getCreationDate() != null)) {
                // Arguments are swapped on purpose so that the later date sorts first.
                return archive2.getCreationDate().compareTo(archive1.getCreationDate());
            } else if (archive1.getCreationDate() != null) {
                return -1;
            } else if (archive2.getCreationDate() != null) {
                return 1;
            }
            return archive1.getFileName().compareTo(archive2.getFileName());
        }
    }

}
