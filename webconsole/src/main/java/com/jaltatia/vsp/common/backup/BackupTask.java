package com.jaltatia.vsp.common.backup;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventCode;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.vsp.webconsole.bean.ScheduleBackupBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.logging.MsgCodes;
import com.jaltatia.vsp.webconsole.platformupgrade.PlatformUpgradeConstants;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * This is the BackupTask that executes a backup by running backup.sh. The
 * backup.sh script creates an archive. The BackupTask sends this archive to a
 * backup machine (by email or sftp). The name of the file to send depends on the
 * current timestamp because it is created at that time. We extract its filename
 * by looking at the output of the backup.sh script.
 * 
 */
public class BackupTask implements Runnable {
    private static final Logger logger = LoggerHelper.getLogger(BackupTask.class);

    public static volatile boolean isBackupInProgress = false;

    // this is needed to extract the name of the archive from the output of the
    // backup.sh script
    public static String INDEX_FILENAME_OUPUT_SCRIPT = "Archive set to";

    /* outcome of the last backup, exposed through the static getters */
    private static boolean lastUIBackupScriptSuccess;
    private static boolean lastUIBackupTransferSuccess;

    private DomUCommandExecutor mockDomUExecutor = null;
    ScheduleBackupBean backupNowConfig;
    private ChannelSftp mockChannelSftp = null;
    private boolean isAlarmRequired = true;

    // the same shell script name is used for backup on and off demand
    public static String BACKUP_SHELL_SCRIPT = "/opt/jaltatia/vsp/backup/bin/backup.sh";

    public BackupTask(ScheduleBackupBean config) throws BackupRestoreException {
        this();
        backupNowConfig = config;
    }

    public BackupTask(ScheduleBackupBean config, DomUCommandExecutor executor) throws BackupRestoreException {
        this(config);
        mockDomUExecutor = executor;
        // no alarm when method is run in test mode
        isAlarmRequired = false;
    }

    public BackupTask(ScheduleBackupBean config, DomUCommandExecutor executor, ChannelSftp mockChannelSftp)
            throws BackupRestoreException {
        this(config);
        mockDomUExecutor = executor;
        this.mockChannelSftp = mockChannelSftp;
        // no alarm when method is run in test mode
        isAlarmRequired = false;
    }

    public BackupTask() throws BackupRestoreException {
        synchronized (BackupTask.class) {
            if (isBackupInProgress) {
                throw new BackupRestoreException("Backup aborted. A backup is already in progress");
            }
            if (RestoreTask.isRestoreInProgress) {
                throw new BackupRestoreException("Backup aborted. A restore is in progress");
            }
            isBackupInProgress = true;
        }
    }

    private DomUCommandExecutor getCommandExecutor() {
        if (mockDomUExecutor != null) {
            return mockDomUExecutor;
        } else {
            return DomUCommandExecutorFactory.createDomUCommandExecutor();
        }
    }

    /**
     * Backup is a 2-step process. 1/ the backup.sh script is run, and the
     * generated output is analyzed 2/ the generated archive is sent to an
     * external machine
     */
    @Override
    public void run() {
        boolean backupSuccess = false;
        boolean archiveSentSuccess = false;
        try {
            logger.info("- BackupTask Start -");
            CommandExecutorOutput out = null;
            DomUCommandExecutor e = getCommandExecutor();
            ScheduleBackupBean scheduleConfig = new ScheduleBackupBean(false);
            scheduleConfig.loadFromFile();

            String command = "sudo " + BACKUP_SHELL_SCRIPT + " -k " + scheduleConfig.getMaxArchives();

            out = e.runCommand(command);

            if (out.getExitValue() != 0) {
                // first step failed, backup.sh returned an exit error code
                logger.error("backup.sh failed, exit code=" + out.getExitValue());
                logger.error("Output: " + out.getOutput());
                logger.error("Error: " + out.getError());
                logger.error("(note. log file /vspdata/backup/backup.log may contain more information)");
            } else {
                String output = out.getOutput();
                int markerIndex = output.lastIndexOf(INDEX_FILENAME_OUPUT_SCRIPT);
                int filenameIndexStart = markerIndex + INDEX_FILENAME_OUPUT_SCRIPT.length();
                int filenameIndexEnd = output.indexOf("\n", filenameIndexStart);             
                ScheduleBackupBean sendingConfig = null;
                if (markerIndex >= 0 && filenameIndexEnd > 0) {
                     String archiveFilename = output.substring(filenameIndexStart, filenameIndexEnd).trim();

                    if (archiveFilename.length() > 0) {
                        // first step completed successfully - we found the name of the
                        // archive created
                        backupSuccess = true;
                        logger.info("Backup successful. Output:\n" + output);
                        logger.info("Archive filename:" + archiveFilename);

                        // if a backup on demand was initiated, the archive will be sent
                        // according to the backup on demand configuration
                        // otherwise it will be sent according to the schedule backup
                        // configuration
                    
                         if (backupNowConfig != null) {
                            sendingConfig = backupNowConfig;
                        } else {
                            sendingConfig = scheduleConfig;
                        }

                        try {
                            // now that the backup is complete, the archive is sent to the
                            // remote location as configured
                            if (sendingConfig.isBackupSFTP()) {
                                String ftpDir = sendingConfig.getSftpDirectory();
                                String ftpUser = sendingConfig.getSftpUsername();
                                String ftpPassword = sendingConfig.getSftpPassword();
                                String ftpServer = sendingConfig.getSftpHostname();
                                logger.info("Sending archive by SFTP to -ftpDir" + ftpDir + " -ftpUser=" + ftpUser
                                        + " -ftpServer=" + ftpServer);
                                // send the archive to sftp server on second step
                                archiveSentSuccess = backupToFTPServer(ftpServer, ftpUser, ftpPassword,
                                        PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR, ftpDir, archiveFilename);
                                if (!archiveSentSuccess) {
                                    raiseAlarm(MsgCodes.A_BACKUP_SFTP_SENDING_FAILED, archiveFilename, ftpServer);
                                }

                            } else if (sendingConfig.isBackupEmail()) {
                                String emailServer = sendingConfig.getEmailMailServer();
                                String emailAddr = sendingConfig.getEmailAddress();
                                logger.info("Sending archive by Mail to -emailServer" + emailServer + " -emailAddr="
                                        + emailAddr);
                                // send the archive on email address for second step
                                archiveSentSuccess = backupToEmailServer(emailServer, emailAddr,
                                        PlatformUpgradeConstants.BACKUP_ARCHIVE_DIR, archiveFilename);
                                if (!archiveSentSuccess) {
                                    raiseAlarm(MsgCodes.A_BACKUP_MAIL_SENDING_FAILED, archiveFilename, emailAddr);
                                }
                            } else {
                                // it can happen that no archive will be sent, if no
                                // location is specified. Then the "status of archive sending"
                                // will always be "SUCCESS"
                                archiveSentSuccess = true;
                            }
                        } finally {

                            if (sendingConfig.isBackupSFTP() || sendingConfig.isBackupEmail()) {
                                String destination = "";

                                if (sendingConfig.isBackupSFTP()) {
                                    destination = sendingConfig.getSftpHostname() + ":"
                                            + sendingConfig.getSftpDirectory();
                                } else if (sendingConfig.isBackupEmail()) {
                                    destination = sendingConfig.getEmailAddress();
                                }

                                // the backup sending status is saved in the
                                // backups sent history
                                boolean sendingStatusSaved = BackupRestoreUtils.addBackupSendingStatus(archiveFilename,
                                        sendingConfig.getMethod(), destination, archiveSentSuccess);
                                if (!sendingStatusSaved) {
                                    logger.error("An error occurred while trying to save the status of the backup in the backups sent history");
                                }
                            }
                        }
                    } else {
                        logger.error("Impossible to find the archive filename in the output. The file cannot be redirected.");
                    }
                } else {
                    logger.error("Impossible to find the archive filename in the output. The file cannot be redirected.");
                }
            }
        } finally {
            if (!backupSuccess) {
                raiseAlarm(MsgCodes.A_BACKUP_FAILED);
            }
            lastUIBackupScriptSuccess = backupSuccess;
            lastUIBackupTransferSuccess = archiveSentSuccess;

            isBackupInProgress = false;
            // inform that the backup is finished
            BackupRestoreUtils.reloadLastBackupRestoreStatus();
        }
    }
   
    

    public static boolean isLastUIBackupScriptSuccess() {
        return lastUIBackupScriptSuccess;
    }

    public static boolean isLastUIBackupTransferSuccess() {
        return lastUIBackupTransferSuccess;
    }

    private ChannelSftp getChannel(Session session) throws JSchException {
        if (mockChannelSftp != null) {
            return mockChannelSftp;
        }
        session.connect();
        if (logger.isFineEnabled()) {
            logger.fine("SFTP Connect Success");
        }

        return (ChannelSftp) session.openChannel("sftp");
    }

    /**
     * Send given archive to sftp server. This uses JCraft JSch SFTP API.
     * 
     * @param hostname
     * @param username
     * @param password
     * @param backupScriptOutputDir
     * @param ftpDir
     * @param archiveName
     * @return true if the archive was transferred successfully to SFTP Server
     */
    private boolean backupToFTPServer(String hostname, String username, String password, String backupScriptOutputDir,
            String ftpDir, String archiveName) {
        Session session = null;
        ChannelSftp channel = null;
        InputStream input = null;
        boolean ftpSuccess = false;
        try {
            JSch jsch = new JSch();
            session = jsch.getSession(username, hostname, 22);
            UserInfo ui = new MyUserInfo(password);
            session.setUserInfo(ui);
            session.setTimeout(15000);
            channel = this.getChannel(session);
            channel.connect();
            if (logger.isFineEnabled()) {
                logger.fine("SFTP Channel Connected");
            }

            // stream the local archive directly to the remote directory
            input = new FileInputStream(backupScriptOutputDir + "/" + archiveName);
            channel.put(input, ftpDir + "/" + archiveName);

            channel.disconnect();
            input.close();
            ftpSuccess = true;
        } catch (Exception e) {
            logger.error("An error occurred while trying to send the archive " + archiveName + " on " + hostname
                    + ". SFTP Ex:" + e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioe) {
                    logger.error("Unable to close the archive " + archiveName + ". Ex:" + ioe);
                }
            }
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
        }

        return ftpSuccess;
    }

    /**
     * Indicates a way to obtain the transport to be used for e-mail
     * operations
     * 
     * @return Transport to be used for mail operations
     * @throws NoSuchProviderException
     */
    protected Transport getMailTransport(javax.mail.Session mailSession) throws NoSuchProviderException {
        return mailSession.getTransport("smtp");
    }

    /**
     * Send given archive to email server
     * 
     * @param emailServer
     * @param emailAddr
     * @param backupScriptOutputDir
     * @param archiveName
     * @return true if the archive was transferred successfully to the mail
     *         server
     */
    private boolean backupToEmailServer(String emailServer, String emailAddr, String backupScriptOutputDir,
            String archiveName) {
        boolean emailSuccess = false;
        Transport t = null;
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String backupDateStr = sdf.format(now.getTime());
        try {
            if (logger.isFineEnabled()) {
                logger.fine(">backupToEmailServer");
            }

            // Create some properties and get the default Session
            javax.mail.Session mailSession = javax.mail.Session.getInstance(new Properties(System.getProperties()), null);
            mailSession.getProperties().setProperty("mail.smtp.host", emailServer);
            mailSession.getProperties().setProperty("mail.smtp.connectiontimeout", "15000");

            // create a message
            Message msg = new MimeMessage(mailSession);

            // set the from address and the subject
            msg.setFrom(new InternetAddress(emailAddr));
            msg.setSubject("SP Backup Archive - " + archiveName);

            // add recipients
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailAddr, false));

            // create a Multipart
            Multipart multipart = new MimeMultipart("related");

            // create and fill the first message part
            MimeBodyPart mbp1 = new MimeBodyPart();

            // attach the plain file(archivename) through a URL data source
            mbp1.setDataHandler(new DataHandler(new URL("file://" + backupScriptOutputDir + "/" + archiveName)));
            mbp1.setHeader("Content-Type", "application/zip; name=" + archiveName);
            multipart.addBodyPart(mbp1);

            // create second Mime Body part
            MimeBodyPart mbp2 = new MimeBodyPart();
            mbp2.setText("<html><body><b>SP Backup Archive : " + archiveName + "</b> <br><br> Backup Time :"
                    + backupDateStr + "</body></html>", "UTF-8", "html");
            mbp2.setHeader("Content-disposition", "inline");
            // add the second part to the Multipart
            multipart.addBodyPart(mbp2);

            // add the Multipart to the message
            msg.setContent(multipart);

            // send the message
            t = getMailTransport(mailSession);
            t.connect();
            t.sendMessage(msg, msg.getAllRecipients());

            emailSuccess = true;

        } catch (NoSuchProviderException nspe) {
            logger.error("An error occurred while trying to send the archive " + archiveName + " on mail address "
                    + emailAddr + ". NoSuchProviderException=" + nspe);
        } catch (MessagingException me) {
            logger.error("An error occurred while trying to send the archive " + archiveName + " on mail address "
                    + emailAddr + ". MessagingException=" + me);
        } catch (MalformedURLException mue) {
            logger.error("An error occurred while trying to send the archive " + archiveName + " on mail address "
                    + emailAddr + ". MalformedURLException=" + mue);
        } finally {
            if (t != null) {
                try {
                    t.close();
                } catch (MessagingException ce) {
                    logger.error("Unable to close the mail transport. MessagingException=" + ce);
                }
            }
        }

        return emailSuccess;
    }

    private void raiseAlarm(EventCode alarmCode, Object... parameters) {
        if (isAlarmRequired) {
            logger.error(new EventMsg(alarmCode, parameters));
        }
    }

    /**
     * This class is used to provide user information while logging in.
     * 
     * 
     */
    public static class MyUserInfo implements UserInfo {
        String password;

        public MyUserInfo() {
        }

        public MyUserInfo(String password) {
            this.password = password;
        }

        public String getPassword() {
            return password;
        }

        public boolean promptYesNo(final String str) {
            return true;
        }

        public String getPassphrase() {
            return null;
        }

        public boolean promptPassphrase(final String message) {
            return false;
        }

        public boolean promptPassword(final String message) {
            return true;
        }

        public void showMessage(final String message) {
        }
    }

}
