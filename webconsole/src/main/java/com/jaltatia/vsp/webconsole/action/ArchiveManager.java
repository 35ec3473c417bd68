package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.backup.BackupRestoreUtils;
import com.jaltatia.vsp.webconsole.bean.BackupArchiveBean;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.jboss.seam.faces.FacesMessages;

/**
 * The local backup archives, shown on the backup and restore pages. It is created by the action
 * that owns it, which hands over its injected FacesMessages before each load.
 */
public class ArchiveManager implements Serializable {

    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerHelper.getLogger(ArchiveManager.class);

    private transient FacesMessages facesMessages;
    private List<BackupArchiveBean> archivesList = new ArrayList<BackupArchiveBean>();

    public void setFacesMessages(FacesMessages facesMessages) {
        this.facesMessages = facesMessages;
    }

    /**
     * Reads the archives in the local archive directory, newest first. A failure leaves an empty
     * list and is shown on the page.
     */
    public void load() {
        try {
            archivesList = BackupRestoreUtils.getArchivesList();
        } catch (Exception e) {
            logger.error("Unable to list the local backup archives", e);
            archivesList = new ArrayList<BackupArchiveBean>();
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "archive.list.error", "Unable to list the backup archives.", null, e);
        }
    }

    /**
     * @return the archives found by the last load
     */
    public List<BackupArchiveBean> getArchivesList() {
        return archivesList;
    }
}
