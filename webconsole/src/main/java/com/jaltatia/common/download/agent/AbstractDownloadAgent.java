package com.jaltatia.common.download.agent;

import com.jaltatia.common.download.DownloadProgressObserver;
import com.jaltatia.common.download.DownloadedFile;
import com.jaltatia.common.download.agent.exception.DownloadException;
import com.jaltatia.common.download.agent.exception.OtherDownloadAgentException;
import com.jaltatia.common.download.downloadable.DownloadableFile;
import com.jaltatia.common.httputils.HttpCredentials;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

/**
 * What every agent shares: the settings and the copy of a stream into the local file, with
 * progress, digest and cancel.
 */
public abstract class AbstractDownloadAgent implements DownloadAgent {

    private static Logger logger = LoggerHelper.getLogger(AbstractDownloadAgent.class);

    /**
     * How deep a listing goes below the listed directory, against link loops.
     */
    protected static final int MAX_DEPTH = 10;

    protected HttpCredentials credentials;
    protected String proxyHost;
    protected int proxyPort;
    protected DownloadProgressObserver progressObserver;
    /**
     * Set by cancel() from another thread and never cleared: a cancelled agent fetches nothing more.
     */
    protected volatile boolean cancelled = false;

    public void cancel() {
        logger.info("cancel called");
        cancelled = true;
    }

    public HttpCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(HttpCredentials credentials) {
        this.credentials = credentials;
    }

    public void setProxy(String proxyHost, Integer proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = (proxyPort == null) ? 0 : proxyPort.intValue();
    }

    public void setProgressObserver(DownloadProgressObserver observer) {
        this.progressObserver = observer;
    }

    /**
     * Only the PLDS agent signs in; the other agents have no use for its addresses.
     */
    public void setSsoUrl(String ssoUrl) {
    }

    public void setPldsUrl(String pldsUrl) {
    }

    public void setLogoutUrl(String logoutUrl) {
    }

    /**
     * Copies the stream into destDir under the last part of the file's name. Progress is
     * reported when the size (in bytes) is known, and 100 at the end. A cancelled or failed copy
     * is deleted.
     */
    protected DownloadedFile save(InputStream in, long size, DownloadableFile file, String destDir)
            throws DownloadException {
        File dir = new File(destDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new OtherDownloadAgentException("Could not create directory " + destDir);
        }
        String name = file.getFileName().substring(file.getFileName().lastIndexOf("/") + 1);
        File target = new File(dir, name);
        MessageDigest digest = getDigest(file.getDigestAlgorithm());
        long received = 0;
        int percent = -1;
        IOException failure = null;
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int count;
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                if (digest != null) {
                    digest.update(buffer, 0, count);
                }
                received += count;
                if (size > 0 && (int) (received * 100 / size) != percent && received < size) {
                    percent = (int) (received * 100 / size);
                    reportProgress(percent);
                }
            }
        } catch (IOException e) {
            failure = e;
        } finally {
            IOUtils.closeQuietly(out);
        }
        if (cancelled || failure != null) {
            target.delete();
            if (cancelled) {
                throw new OtherDownloadAgentException("Download of " + file.getLocation()
                        + " cancelled");
            }
            throw new OtherDownloadAgentException("Download of " + file.getLocation() + " failed: "
                    + failure, failure);
        }
        reportProgress(100);
        logger.info("downloaded " + file.getLocation() + " to " + target + " (" + received + " bytes)");
        return new DownloadedFile(target.getPath(), received,
                digest == null ? null : new String(Hex.encodeHex(digest.digest())));
    }

    protected void reportProgress(int percent) {
        if (progressObserver != null) {
            progressObserver.updatePercentComplete(percent);
        }
    }

    /**
     * @return the digest of that name, or null when none is named or the name is not a digest
     */
    private MessageDigest getDigest(String algorithm) {
        if (algorithm == null || algorithm.length() == 0) {
            return null;
        }
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            logger.warn("No digest algorithm " + algorithm + ", no checksum computed");
            return null;
        }
    }
}
