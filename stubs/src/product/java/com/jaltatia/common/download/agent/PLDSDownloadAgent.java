/*
 * Stand-in for the PLDS download agent. PLDS is the maker's licensing and download service, and
 * its SSO the maker's sign-in service; neither can be reached from here. This agent refuses every
 * request as the SSO service refusing the credentials, so the callers' unauthorized paths run.
 */
package com.jaltatia.common.download.agent;

import com.jaltatia.common.download.DownloadedFile;
import com.jaltatia.common.download.agent.exception.DownloadException;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoUnauthorizedException;
import com.jaltatia.common.download.downloadable.Downloadable;
import com.jaltatia.common.download.downloadable.DownloadableDirectory;
import com.jaltatia.common.download.downloadable.DownloadableFile;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.util.List;

public class PLDSDownloadAgent extends AbstractDownloadAgent {

    private static Logger logger = LoggerHelper.getLogger(PLDSDownloadAgent.class);

    private String ssoUrl;

    @Override
    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }

    public void setLanguageCode(String languageCode) {
    }

    public List<Downloadable> getFileList(DownloadableDirectory directory)
            throws JaltatiaSsoUnauthorizedException {
        throw refused();
    }

    public DownloadedFile downloadFile(DownloadableFile file, String destDir) throws DownloadException {
        throw refused();
    }

    public int doesFileExist(DownloadableFile file) throws DownloadException {
        throw refused();
    }

    private JaltatiaSsoUnauthorizedException refused() {
        String user = (credentials == null) ? null : credentials.getUser();
        String message = "SSO sign-in at " + ssoUrl + " refused the credentials of user " + user;
        logger.error(message);
        return new JaltatiaSsoUnauthorizedException(message);
    }
}
