package com.jaltatia.vsp.webconsole.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * One backup archive offered for a restore: its file name, the date taken from that name (null
 * when the name carries no date) and whether the user selected it.
 */
public class BackupArchiveBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName;

    private Date creationDate;

    private boolean selected = false;

    public BackupArchiveBean() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Set by the restore page's check box.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
