/*
 * Carries the base path, source and manifest data that DownloadFileTask hands to
 * DownloadWrapper.getFile, in that order. The source also names the download in the task's log
 * messages.
 */
package com.jaltatia.vsp.webconsole.platformupgrade.newtasks.downloadfile;

import com.jaltatia.vsp.webconsole.util.ManifestData;

public class DownloadInfoForWrapper {

    String basePath;
    String source;
    ManifestData manifestData;

    public DownloadInfoForWrapper(String basePath, String source, ManifestData manifestData) {
        this.basePath = basePath;
        this.source = source;
        this.manifestData = manifestData;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getSource() {
        return source;
    }

    public ManifestData getManifestData() {
        return manifestData;
    }
}
