package com.jaltatia.common.download.agent;

import com.jaltatia.common.download.DownloadProgressObserver;
import com.jaltatia.common.download.DownloadedFile;
import com.jaltatia.common.download.agent.exception.DownloadException;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoException;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoUnauthorizedException;
import com.jaltatia.common.download.agent.exception.OtherDownloadAgentException;
import com.jaltatia.common.download.agent.exception.PLDSWSException;
import com.jaltatia.common.download.agent.exception.PLDSWSUnauthorizedException;
import com.jaltatia.common.download.agent.exception.URLException;
import com.jaltatia.common.download.downloadable.Downloadable;
import com.jaltatia.common.download.downloadable.DownloadableDirectory;
import com.jaltatia.common.download.downloadable.DownloadableFile;
import com.jaltatia.common.httputils.HttpCredentials;

import java.util.List;

/**
 * Lists and fetches files from one kind of source. Get one from DownloadAgentFactory for each task.
 */
public interface DownloadAgent {

    /**
     * Lists the directory, with its subdirectories, keeping the files that pass its filters. The
     * directory's files and directories are filled in as well.
     *
     * @return the files and subdirectories found directly in the directory
     */
    public List<Downloadable> getFileList(DownloadableDirectory directory) throws JaltatiaSsoException,
            JaltatiaSsoUnauthorizedException, PLDSWSException, PLDSWSUnauthorizedException, URLException,
            OtherDownloadAgentException;

    /**
     * Fetches the file into the directory destDir (created if missing), under the last part of
     * its file name.
     */
    public DownloadedFile downloadFile(DownloadableFile file, String destDir) throws DownloadException;

    /**
     * @return an HTTP status code for the file: 2xx when it exists, 404 when it does not
     */
    public int doesFileExist(DownloadableFile file) throws DownloadException;

    /**
     * Stops a running download from another thread; the download then fails, and leaves no file.
     */
    public void cancel();

    public HttpCredentials getCredentials();

    public void setCredentials(HttpCredentials credentials);

    /**
     * An empty host or a port of 0 or null means no proxy.
     */
    public void setProxy(String proxyHost, Integer proxyPort);

    public void setProgressObserver(DownloadProgressObserver observer);

    public void setSsoUrl(String ssoUrl);

    public void setPldsUrl(String pldsUrl);

    public void setLogoutUrl(String logoutUrl);
}
