/*
 * Downloads one file through a DownloadWrapper and turns any exception into a user message via
 * MessageDisplayUtil.handleError instead of rethrowing it. The URL is split into path and file
 * name for getFile, and after a successful fetch the wrapper's PLDS group id is logged and saved
 * through PLDSGroupIdFileUtil. Manifest and checksum failures, I/O errors and other exceptions
 * each have a catch clause, while DownloadException subtypes are sorted by an instanceof chain,
 * several of whose branches pick a proxy, SSL or generic message from the exception text. The
 * value from getFile is returned, and the outcome is logged as Succeeded or Failed.
 */
package com.jaltatia.vsp.webconsole.util;

import com.jaltatia.common.download.agent.exception.AkamaiException;
import com.jaltatia.common.download.agent.exception.AkamaiURLException;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoException;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoURLException;
import com.jaltatia.common.download.agent.exception.JaltatiaSsoUnauthorizedException;
import com.jaltatia.common.download.agent.exception.DownloadException;
import com.jaltatia.common.download.agent.exception.OtherDownloadAgentException;
import com.jaltatia.common.download.agent.exception.PLDSWSException;
import com.jaltatia.common.download.agent.exception.PLDSWSURLException;
import com.jaltatia.common.download.agent.exception.PLDSWSUnauthorizedException;
import com.jaltatia.common.download.agent.exception.URLException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallUtilities;

import java.io.IOException;
import java.util.List;

public class DownloadHelper {

    static private Logger logger = LoggerHelper.getLogger(DownloadHelper.class);

    /**
     * manifest goes only to getFile, while localize and errorMessages go only to
     * MessageDisplayUtil.handleError, which receives a message key, default text, optional
     * arguments and optional cause for each failure.
     */
    public static String downloadFileAndHandleErrors(String fileURL,
            DownloadWrapper dw,
            ManifestData manifest,
            boolean localize,
            List<String> errorMessages) {
        logger.info("Downloading file: [" + fileURL + "]");
        // Drives only the final log line; it is not returned.
        boolean result = true;
        String downloadedFile = null;
        // The URL is split into a directory part and a file name because getFile takes them
        // separately.
        String fileName = FileUtil.getFileNameFromPath(fileURL);
        String filePath = FileUtil.getFilePath(fileURL);
        try {
            // If getFile throws, downloadedFile stays null, which is both what the error logs
            // print as the destination and what the caller receives.
            downloadedFile = dw.getFile(filePath, fileName, manifest);
            String pldsGroupId = dw.getPldsGroupId();
            logger.info("The plds GroupId is " + pldsGroupId);
            // Reached only after getFile succeeded; if this or the group-id lookup throws, a
            // handler below reports failure, yet the already downloaded file is still returned.
            PLDSGroupIdFileUtil.saveTmpPldsGroupId(pldsGroupId);
        } catch (IOException ioe) {
            logger.error("Error: Unable to download file: " + fileURL + " to destination: " + downloadedFile
                    + ". " + ioe.toString());
            // The full URL fills placeholder {0} in the default text; no cause is attached.
            Object msgArguments[] = { fileURL };
            MessageDisplayUtil.handleError( localize, errorMessages,
                                            "error.downloading.manifest", "Error downloading Manifest: {0}",
                                            msgArguments, null );
            result = false;
        } catch (ChecksumAlgorithmException cae) {
            logger.error("Error: Unable to download file: " + cae.getMessage());
            // The three manifest cases name the template, derived from the file URL, instead of
            // the URL itself, and attach the exception as cause.
            Object msgArguments[] = { TemplateInstallUtilities.getTemplateNameFromTemplateFileName(fileURL) };
            MessageDisplayUtil.handleError( localize, errorMessages,
                                            "manifest.checksum.algorithm",
                                            "The template manifest specifies an unsupported checksum algorithm.",
                                            msgArguments, cae );
            result = false;
        } catch (ManifestFileException mfe) {
            logger.error("Error: Unable to download file: " + mfe.getMessage());

            Object msgArguments[] = { TemplateInstallUtilities.getTemplateNameFromTemplateFileName(fileURL) };

            MessageDisplayUtil.handleError( localize, errorMessages,
                                            "manifest.file.missing",
                                            "A required file is not listed in the template manifest.", msgArguments,
                                            mfe );
            result = false;
        } catch (ChecksumMismatchException cme) {
            logger.error("Error: Unable to download file: " + cme.getMessage());
            Object msgArguments[] = { TemplateInstallUtilities.getTemplateNameFromTemplateFileName(fileURL) };
            MessageDisplayUtil.handleError( localize, errorMessages,
                                            "manifest.checksum.mismatch",
                                            "The checksum calculated for a downloaded file does not match the checksum in the manifest.", msgArguments,
                                            cme );
            result = false;
        } catch (DownloadException e) {
            String logString;
            // The instanceof tests run top-down and only the first match sets the message, so if a
            // listed type extends one tested earlier, its own branch is never reached; order
            // matters when adding types.
            if (e instanceof JaltatiaSsoURLException) {
                logString = "SSO URL Exception: " + e.getMessage();
                // Matching is done on the lower-cased message, so "Socket Timeout" or "SSL" in any
                // case counts; a message containing both, such as "SSL socket timeout", takes the
                // proxy branch because that test comes first.
                if (e.getMessage().toLowerCase().contains("socket timeout")) {
                    MessageDisplayUtil.handleError(	localize, errorMessages,
                                            "plds_sso_url_proxy_error",
                                            "Error accessing SSO URL. Please verify that the proxy is set correctly.",
                                            null, e );
                } else if (e.getMessage().toLowerCase().contains("ssl")) {
                    MessageDisplayUtil.handleError(	localize, errorMessages,
                                            "plds_sso_url_ssl_error",
                                            "Error accessing SSO URL due to SSL problem",
                                            null, e );
                } else {
                    MessageDisplayUtil.handleError(	localize, errorMessages,
                                            "plds_sso_url_error",
                                            "Error accessing SSO URL",
                                            null, e );
                }
            } else if (e instanceof PLDSWSURLException) {
                // PLDS web service URL failures use the same three-way split as SSO: a timeout
                // gives a proxy hint, then SSL, then a generic message.
                logString = "URL Exception: " + e.getMessage();
                if (e.getMessage().toLowerCase().contains("socket timeout")) {
                    MessageDisplayUtil.handleError(	localize, errorMessages,
                                            "plds_ws_url_proxy_error",
                                            "Error accessing PLDS Web Service URL. Please verify that the proxy is set correctly.", null, e );
                } else if (e.getMessage().toLowerCase().contains("ssl")) {
                    MessageDisplayUtil.handleError(	localize, errorMessages,
                                            "plds_ws_url_ssl_error",
                                            "Error accessing PLDS Web Service URL due to SSL problem", null, e );
                } else {
                    MessageDisplayUtil.handleError(	localize, errorMessages,
                                            "plds_ws_url_error",
                                            "Error accessing PLDS Web Service URL", null, e );
                }
            } else if (e instanceof JaltatiaSsoException) {
                // Session errors and rejected credentials get separate keys.
                logString = "SSO Exception: " + e.getMessage();
                MessageDisplayUtil.handleError(	localize, errorMessages,
                                        "plds_sso_error",
                                        "Error establishing sso session. Please check the log for additional information.", null, e );
            } else if (e instanceof JaltatiaSsoUnauthorizedException) {
                logString = "JaltatiaSsoUnauthorizedException: " + e.getMessage();
                MessageDisplayUtil.handleError(	localize, errorMessages,
                                        "plds_invalid_sso_credentials",
                                        "The provided SSO credentials are not valid", null, e );
            } else if (e instanceof PLDSWSUnauthorizedException) {
                // Authorization refusals from PLDS get their own key, separate from the general
                // plds_ws_error below.
                logString = "PLDSWSUnauthorizedException " + e.getMessage();
                MessageDisplayUtil.handleError(	localize, errorMessages,
                                        "plds_not_auth_ws",
                                        "The provided SSO credentials are not authorized to access PLDS", null, e );
            } else if (e instanceof PLDSWSException) {
                logString = "PLDSWSException: " + e.getMessage();
                MessageDisplayUtil.handleError(	localize, errorMessages,
                                        "plds_ws_error",
                                        "PLDS Web Services error. Please check the log for additional information.edentials are not authorized to access PLDS Web Services", null, e );
            } else if (e instanceof AkamaiURLException) {
                // Akamai URL failures repeat the timeout, SSL and generic split with plds_akamai_
                // keys; other Akamai failures fall to the branch below.
                logString = "Akamai URL Exception: " + e.getMessage();
                if (e.getMessage().toLowerCase().contains("socket timeout")) {
                    MessageDisplayUtil.handleError(	localize, errorMessages,
                                            "plds_akamai_url_proxy_error",
                                            "Error accessing Akamai URL. Please verify that the proxy is set correctly.", null, e );
                } else if (e.getMessage().toLowerCase().contains("ssl")) {
                    MessageDisplayUtil.handleError(	localize, errorMessages,
                                            "plds_akamai_url_ssl_error",
                                            "Error accessing Akamai URL due to SSL problem", null, e );
                } else {
                    MessageDisplayUtil.handleError(	localize, errorMessages,
                                            "plds_akamai_url_error",
                                            "Error accessing Akamai URL. Please check the log for additional information.", null, e );
                }
            } else if (e instanceof AkamaiException) {
                logString = "Akamai Exception: " + e.getMessage();
                MessageDisplayUtil.handleError(	localize, errorMessages,
                                        "plds_akamai_error",
                                        "Error downloading from Akamai. Please check the log for additional information.", null,e );
            } else if (e instanceof URLException) {
                // Reached only when none of the specific checks above matched.
                logString = "URL Exception: " + e.getMessage();
                MessageDisplayUtil.handleError(	localize, errorMessages,
                                        "da_error",
                                        "Error retrieving the requested information.", null, e );
            }else if (e instanceof OtherDownloadAgentException) {
                logString = "OtherDownloadAgentException: " + e.getMessage();
                MessageDisplayUtil.handleError(	localize, errorMessages,
                                        "da_error",
                                        "Error retrieving the requested information.", null, e );
            } else {
                logString = e.getClass().getName() + " - " + e.getMessage();
                MessageDisplayUtil.handleError(	localize, errorMessages,
                                        "da_error",
                                        "Error retrieving the requested information.", null, e );
            }
            // Every branch assigns logString, which Java's definite-assignment rule requires
            // before this use.
            logger.error(logString);
            result = false;
        } catch (Exception dwe) {
            logger.error("Error: Unable to download file: " + fileURL + " to destination: " + downloadedFile
                    + ". " + dwe.toString());
            Object msgArguments[] = { fileURL };
            MessageDisplayUtil.handleError(localize, errorMessages,
                    "template.download.failure","Error downloading file: {0}", msgArguments, null);
            result = false;
        }

        // The outcome is only logged here; callers learn of failures through the messages handed
        // to MessageDisplayUtil, since a non-null return does not by itself prove success.
        logger.info("Download of file: [" + fileURL + "] " + (result ? " Succeeded" : " Failed"));
        // Null when getFile failed, otherwise the value getFile returned.
        return downloadedFile;
    }
}
