package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile;

import com.jaltatia.vsp.webconsole.template.FileBean;

import java.io.Serializable;

/**
 * The result of a DownloadFileTask: where the file was stored locally, which part of the
 * platform upgrade it belongs to (a PlatformUpgradeType name or "services_vm") and, optionally,
 * the template file it was downloaded for.
 */
public class DownloadedInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String downloadedFile;
    private String type;
    private FileBean fileBean;

    public DownloadedInfo(String downloadedFile) {
        this.downloadedFile = downloadedFile;
    }

    public String getDownloadedFile() {
        return downloadedFile;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public FileBean getFileBean() {
        return fileBean;
    }

    public void setFileBean(FileBean fileBean) {
        this.fileBean = fileBean;
    }
}
