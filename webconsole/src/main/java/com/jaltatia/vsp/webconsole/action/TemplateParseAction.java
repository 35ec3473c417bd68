/*
 * Drives the selection step of a template install: it fetches the template's optional manifest and
 * then its OVF descriptor, parses the descriptor into a TemplateBean, validates it, checks any
 * upgrade, and picks the next page. When the template asks for an EPW, epwlistener stores the
 * uploaded zip, extractEPWFile pulls out one properties file, and loadEPWPropertyValues loads and
 * deletes it. noEPW instead discards the files and restores the template's own product properties.
 * Both paths end by filling default network values and copying installed values. The fields
 * parsedManifest, parsedTemplate and the two EPW paths carry state between calls, so parseTemplate
 * must run before the EPW methods.
 */
package com.jaltatia.vsp.webconsole.action;

import com.jaltatia.common.download.agent.DownloadAgentFactory;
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
import com.jaltatia.common.download.downloadable.DownloadableFile;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ovf.envelope.extns.JaltatiaSectionType;
import com.jaltatia.vsp.common.workflow.TaskException;
import com.jaltatia.vsp.webconsole.common.TemplateConfig;
import com.jaltatia.vsp.webconsole.epw.EPWUtilities;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.template.ProductSectionBean;
import com.jaltatia.vsp.webconsole.template.PropertyBean;
import com.jaltatia.vsp.webconsole.template.TemplateBean;
import com.jaltatia.vsp.webconsole.template.TemplateInvalidException;
import com.jaltatia.vsp.webconsole.template.TemplateParser;
import com.jaltatia.vsp.webconsole.template.VMBean;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallUtilities;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflow;
import com.jaltatia.vsp.webconsole.template.installer.TemplateInstallWorkflowLocator;
import com.jaltatia.vsp.webconsole.template.plugin.PluginConstants;
import com.jaltatia.vsp.webconsole.util.ChecksumAlgorithmException;
import com.jaltatia.vsp.webconsole.util.ChecksumMismatchException;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutor;
import com.jaltatia.vsp.webconsole.util.Dom0CommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;
import com.jaltatia.vsp.webconsole.util.DownloadWrapper;
import com.jaltatia.vsp.webconsole.util.DownloadWrapperException;
import com.jaltatia.vsp.webconsole.util.FileUtil;
import com.jaltatia.vsp.webconsole.util.ManifestData;
import com.jaltatia.vsp.webconsole.util.ManifestFileException;
import com.jaltatia.vsp.webconsole.util.ManifestParser;
import com.jaltatia.vsp.webconsole.util.ManifestParserException;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.TemplateVersionChecker;
import com.jaltatia.vsp.webconsole.util.VspManifestParser;
import com.jaltatia.vsp.webconsole.util.VspSystemUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.faces.application.FacesMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.xmlbeans.XmlException;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.core.Conversation;
import org.jboss.seam.faces.FacesMessages;
import org.jdom.JDOMException;
import org.richfaces.event.UploadEvent;
import org.richfaces.model.UploadItem;

/**
 * TemplateParseAction class is used to parse installed or pre-validated template OVF file into object structure and validate the provided information.
 */
@Synchronized(timeout = Long.MAX_VALUE)
@Scope(ScopeType.CONVERSATION)
@Name("templateParse")
public class TemplateParseAction implements MessageConstants, Serializable{

    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerHelper.getLogger(TemplateParseAction.class);

    /**
     * Injected by Seam; every user-facing error or warning raised in this class is queued here,
     * and setFacesMessages lets tests supply their own queue.
     */
    @In
    FacesMessages facesMessages;

    /**
     * Path of the uploaded EPW zip, set by epwlistener and opened by extractEPWFile; parseTemplate
     * and noEPW reset it to an empty string, which makes a later extraction fail when the zip is
     * opened.
     */
    private String epwZipFileAbsolutePath;

    /**
     * Path of the properties file extracted from the EPW zip. A null or empty value means nothing
     * to load in loadEPWPropertyValues and is reported as a missing file at the end of
     * extractEPWFile.
     */
    private String tempEpwPropertiesFileAbsolutePath;

    /**
     * represents vsp template OVF file name
     */
    @Out(required = false)
    private String selectedTemplate;

    /**
     * represents parsed template bean object
     */
    @Out(required = false, scope = ScopeType.CONVERSATION, value = "template")
    private TemplateBean parsedTemplate;

    /**
     * represents the parsed manifest data object
     */
    private ManifestData parsedManifest;

    /**
     * represents the template location file
     */
    private String templateLocationFile = null;

    /**
     * represents the template location URL
     */
    private String templateLocationURL = TemplateConfig.TEMPLATE_LOCATION_URL;

    /**
     * Required injection: downloadFile reads the selected media from this component to choose how
     * each file is fetched.
     */
    @In(required = true, create = false, value = "templateSearch")
    public TemplateSearchAction templateSearch;

    /**
     * Instance initialization functionality is spoofed out for unit testing
     */
    private EPWUtilities mockEPWUtilities;
    private Conversation mockConversation;

    /**
     * Id for invoking PLDS groups API.
     */
    private String pldsGroupId;

    /**
     * template install media
     */
    private String templateInstallMedia;

    /**
     * constructor
     */
    public TemplateParseAction() {
    }

    /**
     * Primary constructor, which supports dependency injection for unit testing
     * @param epwUtilities
     * @param conversation
     */
    public TemplateParseAction(EPWUtilities epwUtilities, Conversation conversation) {
        // Non-null arguments replace objects the instance would otherwise build or look up, so
        // tests can run without a live Seam context.
        mockEPWUtilities = epwUtilities;
        mockConversation = conversation;
    }

    /**
     *
     * @return mock instance, if applicable
     */
    public EPWUtilities getEPWUtilitiesInstance() {
        // Without an injected instance a new EPWUtilities is built on every call, so nothing is
        // shared between calls made through this method.
        if (mockEPWUtilities != null)
            return mockEPWUtilities;
        else
            return new EPWUtilities();
    }

    /**
     *
     * @return mock instance, if applicable
     */
    private Conversation getConversationInstance() {
        if (mockConversation != null)
            return mockConversation;
        else
            return Conversation.instance();
    }

    /**
     * @return the parsedTemplate
     */
    public TemplateBean getParsedTemplate() {
        return parsedTemplate;
    }

    /**
     * @param parsedTemplate the parsedTemplate to set
     */
    public void setParsedTemplate(TemplateBean parsedTemplate) {
        this.parsedTemplate = parsedTemplate;
        // expectedEPWFormat returns "-", one character long, when the template declares no EPW
        // type. Only such templates get network defaults and installed values applied here;
        // templates that prompt for an EPW get them later in processEPW or noEPW, once the EPW
        // data is in place.
        if(expectedEPWFormat().length()<=1){
            handleNetworkParams();
            updateValuesFromOvfEnvFile();
        }

    }

    /**
     * @return the templateLocationFile
     */
    public String getTemplateLocationFile() {
        return templateLocationFile;
    }

    /**
     * @param templateLocationFile the templateLocationFile to set
     */
    public void setTemplateLocationFile(String templateLocationFile) {
        this.templateLocationFile = templateLocationFile;
    }

    /**
     * @param selectedTemplate the selectedTemplate to set
     */
    public void setSelectedTemplate(String selectedTemplate) {
        this.selectedTemplate = selectedTemplate;
    }

    /**
     * @return the selectedTemplate
     */
    public String getSelectedTemplate() {
        return selectedTemplate;
    }

    /**
     * @return the templateLocationURL
     */
    public String getTemplateLocationURL() {
        return templateLocationURL;
    }

    /**
     * @param templateLocationURL the templateLocationURL to set
     */
    public void setTemplateLocationURL(String templateLocationURL) {
        this.templateLocationURL = templateLocationURL;
    }

    /**
     * Download vsp template file from the general location
     *
     * @param fileSource
     *            represents the fileSource
     * @param baseDestPath
     *            represents destination base
     * @param templateTitle
     *            represents the template file title
     * @param withErrorMessage
     *
     * @return the destination path of the vsp template file
     * @throws TaskException
     */
    protected String downloadFile(String fileSource, String baseDestPath,
            String templateTitle, boolean withErrorMessage)
            throws TaskException {
        try {
            // The wrapper is always named with the title plus the template extension, including
            // for the manifest fetch in parseTemplate. A null baseDestPath selects the wrapper's
            // single-argument constructor.
            String ovfFileName = templateTitle+TemplateConfig.TEMPLATE_EXT;
            DownloadWrapper wrapper;

            if (baseDestPath != null) {
                wrapper = new DownloadWrapper(ovfFileName, baseDestPath);
            } else {
                wrapper = new DownloadWrapper(ovfFileName);
            }

            String fileDownloaded;
            // Media equal to TemplateConfig.POETIC goes through a DownloadableFile and the
            // download agent, and the group id it reports is kept in pldsGroupId for parseTemplate
            // to copy into the bean. Any other media keeps the earlier pldsGroupId and fetches
            // fileSource relative to getTemplateLocationURL. Both routes receive parsedManifest,
            // which is null when no manifest was parsed.
            if (templateSearch.getSelectedMedia().equals(TemplateConfig.POETIC)) {
                logger.info("creating a downloadable file with: "+fileSource);
                DownloadableFile d = new DownloadableFile(fileSource);
                fileDownloaded = wrapper.downloadFile(d, parsedManifest, DownloadAgentFactory.Type.PLDS);
                pldsGroupId = wrapper.getPldsGroupId();
            }
            else {
                fileDownloaded = wrapper.getFile(getTemplateLocationURL(), fileSource, parsedManifest);
            }
            return fileDownloaded;
        } catch (DownloadException e) {
            // Log the error
            String logString;
            // The instanceof tests run in this order and the first match wins. Each failure gets
            // one log line and, when withErrorMessage is set, at most one user message. A more
            // specific exception type must stay ahead of any more general type it would otherwise
            // fall into.
            if (e instanceof JaltatiaSsoURLException) {
                logString = "SSO URL Exception: "+e.getMessage();
                if (withErrorMessage) {
                    // URL failures are split by their lower-cased message. A message containing
                    // "socket timeout" points the user at the proxy setting, and one containing
                    // "ssl" points at an SSL problem, as "SSLHandshake failed" would. Anything
                    // else gets the generic text.
                    if (e.getMessage().toLowerCase().contains("socket timeout")) {
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR, facesMessages,
                                "plds_sso_url_proxy_error", "Error accessing SSO URL. Please verify that the proxy is set correctly.", null, e);
                    } else if (e.getMessage().toLowerCase().contains("ssl")) {
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR, facesMessages,
                                "plds_sso_url_ssl_error", "Error accessing SSO URL due to SSL problem", null, e);
                    } else {
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR, facesMessages,
                                "plds_sso_url_error", "Error accessing SSO URL", null, e);
                    }
                }
            } else if (e instanceof PLDSWSURLException) {
                // The same three-way split by message text is used here for the web-service URL.
                logString = "URL Exception: "+e.getMessage();
                if (withErrorMessage) {
                    if (e.getMessage().toLowerCase().contains("socket timeout")) {
                        MessageDisplayUtil.displayMessageRichFacesSummary( FacesMessage.SEVERITY_ERROR, facesMessages,
                                "plds_ws_url_proxy_error",  "Error accessing PLDS Web Service URL. Please verify that the proxy is set correctly.", null, e);
                    } else if (e.getMessage().toLowerCase().contains("ssl")) {
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR, facesMessages,
                                "plds_ws_url_ssl_error", "Error accessing PLDS Web Service URL due to SSL problem", null, e);
                    } else {
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR, facesMessages,
                                "plds_ws_url_error", "Error accessing PLDS Web Service URL", null, e);
                    }
                }
            } else if (e instanceof JaltatiaSsoException) {
                logString = "SSO Exception: "+e.getMessage();
                if (withErrorMessage) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR, facesMessages,
                            "plds_sso_error", "Error establishing sso session. Please check the log for additional information.", null, e);
                }
            } else if (e instanceof JaltatiaSsoUnauthorizedException) {
                logString = "JaltatiaSsoUnauthorizedException: "+e.getMessage();
                if (withErrorMessage) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR, facesMessages,
                            "plds_invalid_sso_credentials", "The provided SSO credentials are not valid", null, e);
                }
            }else if (e instanceof PLDSWSUnauthorizedException) {
                logString =  "PLDSWSUnauthorizedException "+e.getMessage();
                if (withErrorMessage) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR, facesMessages,
                            "plds_not_auth_ws", "The provided SSO credentials are not authorized to access PLDS", null, e);
                }
            } else if (e instanceof PLDSWSException) {
                logString = "PLDSWSException: "+e.getMessage();
                if (withErrorMessage) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR, facesMessages,
                            "plds_ws_error", "PLDS Web Services error. Please check the log for additional information." +
                            "edentials are not authorized to access PLDS Web Services", null, e);
                }
            } else if (e instanceof AkamaiURLException) {
                // The same socket-timeout, SSL and generic split is used for this download URL.
                logString = "Akamai URL Exception: "+e.getMessage();
                if (withErrorMessage) {
                    if (e.getMessage().toLowerCase().contains("socket timeout")) {
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR, facesMessages,
                                "plds_akamai_url_proxy_error", "Error accessing Akamai URL. Please verify that the proxy is set correctly.", null, e);
                    } else if (e.getMessage().toLowerCase().contains("ssl")) {
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR, facesMessages,
                                "plds_akamai_url_ssl_error", "Error accessing Akamai URL due to SSL problem", null, e);
                    } else {
                        MessageDisplayUtil.displayMessageRichFacesSummary(
                                FacesMessage.SEVERITY_ERROR, facesMessages,
                                "plds_akamai_url_error", "Error accessing Akamai URL. Please check the log for additional information.", null, e);
                    }
                }
            } else if (e instanceof AkamaiException) {
                logString = "Akamai Exception: "+e.getMessage();
                if (withErrorMessage) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR, facesMessages,
                            "plds_akamai_error", "Error downloading from Akamai. Please check the log for additional information.", null, e);
                }
            } else if (e instanceof URLException) {
                logString = "URL Exception: "+e.getMessage();
                if (withErrorMessage) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR, facesMessages,
                            "da_error", "Error retrieving the requested information.", null, e);
                }
            } else if (e instanceof OtherDownloadAgentException) {
                logString = "OtherDownloadAgentException: "+e.getMessage();
                if (withErrorMessage) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR, facesMessages,
                            "da_error", "Error retrieving the requested information.", null, e);
                }
            } else {
                // Any other DownloadException subtype has no message key of its own, so it is
                // logged with its class name and shown with the generic retrieval text.
                logString = e.getClass().getName() + " - " + e.getMessage();
                if (withErrorMessage) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_ERROR, facesMessages,
                            "da_error", "Error retrieving the requested information.", null, e);
                }
            }
            // A caller that asked for no user messages, like the manifest probe in parseTemplate,
            // logs at info, so an absent optional manifest is not recorded as an error.
            if (withErrorMessage) {
                logger.error(logString);
            } else {
                logger.info(logString);
            }
            // Each download-agent failure is rethrown as a TaskException carrying the source name
            // and the cause's message. The user message, if any, has already been queued above.
            throw new TaskException("Error download file " + fileSource + ":"
                    + e.getMessage());
        } catch (IOException e) {
            // log error
            logger.error("IOException downloading file " + fileSource
                    + " from location " + templateLocationURL + e.getMessage());
            // IO failures name the file being fetched in the user message. The checksum and
            // manifest failures below name the template title instead.
            if (withErrorMessage) {
                Object[] msgArguments = { fileSource };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "template.download.failure", "Error downloading file: " + fileSource, msgArguments, e);
            }
            throw new TaskException("Error download file " + fileSource + ":"
                    + e.getMessage());
        } catch (ChecksumAlgorithmException cae) {
            logger.error("Checksum error downloading file " + fileSource
                    + " from location " + templateLocationURL + cae.getMessage());
            if (withErrorMessage) {
                Object[] msgArguments = { templateTitle };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "manifest.checksum.algorithm", "The template manifest specifies an unsupported checksum algorithm.",
                    msgArguments, cae);
            }
            throw new TaskException("Error download file " + fileSource + ":"
                    + cae.getMessage());
        } catch (ManifestFileException mfe) {
            // A file missing from the manifest is logged only as a warning, yet it still aborts
            // the download with a TaskException.
            logger.warn( "downloading OVF descriptor, " + mfe.getMessage());
            if (withErrorMessage) {
                Object[] msgArguments = { templateTitle };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "manifest.file.missing", "A required file is not listed in the template manifest.",
                    msgArguments, mfe);
            }
            throw new TaskException("Error download file " + fileSource + ":"
                    + mfe.getMessage());
        } catch (ChecksumMismatchException cme) {
            logger.error("downloading OVF descriptor, " + cme.getMessage());
            if (withErrorMessage) {
                Object[] msgArguments = { templateTitle };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "manifest.checksum.mismatch", "The checksum calculated for a downloaded "
                    + "file does not match the checksum in the manifest.", msgArguments, cme);
            }
            throw new TaskException("Error download file " + fileSource + ":"
                    + cme.getMessage());
        } catch (DownloadWrapperException dwe) {
            logger.warn( "downloading OVF descriptor, " + dwe.getMessage());
            if (withErrorMessage) {
                // The wrapper's own message is passed as the message argument, so the user sees
                // the wrapper's reason.
                Object[] msgArguments = { dwe.getMessage() };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "template.download.failure", "Error downloading ovf template.", msgArguments, dwe);
            }
            // The original exception is rethrown unchanged, not wrapped, so parseTemplate's
            // manifest probe can still ask it isZeroLengthFile.
            throw dwe;
        }
    }

    /**
     * parses the manifest file and stores the manifest object in this class
     *
     * @param manifest
     * @param templateTitle
     * @return true when succeeded, false otherwise
     */
    private boolean parseManifestFile(String manifest, String templateTitle) {
        // On success the result goes into parsedManifest, which downloadFile then passes to the
        // wrapper for the OVF download. On any of the three failures the assignment never happens,
        // so the field keeps the null that parseTemplate set, the user sees one message keyed by
        // the failure kind, and false is returned.
        boolean success=false;

        try {
            ManifestParser mfParser = new VspManifestParser();
            parsedManifest = mfParser.parse(manifest);
            success = true;
        } catch (ManifestParserException mpe) {
            logger.error("error parsing " + manifest + ": ", mpe);
            Object[] msgArguments = { templateTitle };
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                "manifest.file.corruption", "The template manifest appears to be corrupt.",
                msgArguments, mpe);
            success = false;
        } catch (IOException ioe) {
            logger.error("error reading " + manifest + ": ", ioe);
            Object[] msgArguments = { templateTitle };
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                "manifest.read.error", "Could not read the template manifest.",
                msgArguments, ioe);
            success = false;
        } catch (ChecksumAlgorithmException cae) {
            logger.error("error reading " + manifest + ": ", cae);
            Object[] msgArguments = { templateTitle };
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                "manifest.checksum.algorithm", "The template manifest specifies an unsupported checksum algorithm.",
                msgArguments, cae);
            success = false;
        }
        return success;
    }

    /** parse OVF file
     *
     */
    private TemplateBean parseOvfFile(String ovfFilePath) throws TaskException {
        // Each parse failure queues a user message, logs it, and becomes a TaskException so the
        // caller stops. The specific catches come first, and the last one takes anything they
        // miss, runtime exceptions included.
        TemplateBean templateBean = null;
        try {
            TemplateParser templateParser = new TemplateParser();

            templateBean = templateParser.process(ovfFilePath);

        } catch (JDOMException jde) {
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR, facesMessages,
                    "install_parse_template_failed", "The parsing of the template failed.", null, null);
            // JDOM errors show the user only the fixed text; the location file and the cause go to
            // the log.
            logger.error("The parsing of the template failed. " + getTemplateLocationFile() + jde.getMessage());
            // return status to workflow. will terminate the workflow.
            throw new TaskException("Error occured when parsing the ovf file:"
                    + jde.getMessage());
        } catch (IOException ioe) {
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR, facesMessages,
                    "install_store_template_failed", "The template file couldn't be store on the server.", null, null);
            logger.error("The template file couldn't be store on the server." + ioe.getMessage());
            // return status to workflow. will terminate the workflow.
            throw new TaskException("Error occured when parsing the ovf file:"
                    + ioe.getMessage());
        } catch (XmlException xe) {
            // The XmlException text fills the {0} placeholder, so a null message is replaced by an
            // empty string before use.
            String message = "";
            if (xe.getMessage() != null)
                message = xe.getMessage();
            Object[] msgArguments = { message };

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR, facesMessages,
                    "install_parse_template_failed", "The parsing of the template failed. {0}",
                    msgArguments, null);
            logger
            .error("The parsing of the template failed. " + getTemplateLocationFile() + " Error: "
                    + xe.getError() + " Exception: " + xe.getMessage());
            // return status to workflow. will terminate the workflow.
            throw new TaskException("Error occured when parsing the ovf file:"
                    + message);
        } catch (TemplateInvalidException tie) {
            // A null message is replaced by an empty string so the message argument is never null.
            String message = "";
            if (tie.getMessage() != null)
                message = tie.getMessage();

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR, facesMessages,
                    "install_template_not_valid", "Template is not valid: ", new Object[] { message }, null);
            logger.error("Template is not valid: " + getTemplateLocationFile() +  " " + tie.getMessage());
            // return status to workflow. will terminate the workflow.
            throw new TaskException("Template is invalid:" + tie.getMessage());

        } catch (Exception e) {
            String message = "";
            if (e.getMessage() != null)
                message = e.getMessage();

            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR, facesMessages,
                    "install_template_not_valid", "Template is not valid: ", new Object[] { message }, null);
            logger.error("Template is not valid: " + getTemplateLocationFile() + " " + e.getMessage());
            // return status to workflow. will terminate the workflow.
            throw new TaskException("Template is invalid:" + e.getMessage());
        }

        return templateBean;
    }


    /*
     * Make sure there is no workflow in progress
     */
    private boolean validateBeforeParsing(){
        // Returns false in two cases. If the workflow lookup or its in-progress query throws, a
        // message is shown. If a workflow is already running, nothing is shown here, and
        // parseTemplate simply returns an empty outcome.
        boolean wkflowInProgress = false;
        TemplateInstallWorkflow vspWorkflow = (new TemplateInstallWorkflowLocator())
            .getWorkflow();
        try{
            wkflowInProgress = vspWorkflow.isWorkflowInProgress();
        }
        catch( Exception e){
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                "workflow_error", "Error determining installation status. ", null, null);
            logger.error("workflow_error"+e.getMessage());
            return false;
        }

        if (wkflowInProgress){
            return false;
        }
        return true;
    }

    /**
     * Joins the current long-running Seam conversation, or starts one, so the parsed template
     * stays available across the EPW pages.
     */
    @Begin(join = true)
    public boolean processEPW() {
        // The order is fixed. The zip is extracted before its properties are loaded into the bean,
        // and the properties are validated before network defaults and template processing use
        // them. Installed values are applied last so they win. parsedTemplate must already be set
        // by parseTemplate; otherwise, as with any other exception, the failure is logged and
        // false is returned.
        try {
            //Do not put any more code here unless it is needed for all the flows (download media, usb and cd/dvd)
            extractEPWFile();  //extract properties file and set tempEpwPropertiesFileAbsolutePath
            parsedTemplate.setEpwProps(loadEPWPropertyValues());
            EPWUtilities epwUtilities = getEPWUtilitiesInstance();
            // A failed validation returns false without logging; the validator receives
            // facesMessages to report its own reasons.
            if (!epwUtilities.validateEpwProperties(facesMessages, parsedTemplate))
                return false;
            handleNetworkParams();
            epwUtilities.processTemplateProperties(parsedTemplate, true);
            updateValuesFromOvfEnvFile();
            return true;
        } catch (Exception e) {
            logger.error("Error processing EPW file: " + e.getMessage());
            return false;
        }
    }

    //This is called from the workflow, the boolean makes the difference in the behavioral flow
    public boolean processEPW(boolean fromWorkflow) {
    	// Does only extraction and loading. Validation, network defaults, template processing and
    	// installed values are left to the caller, and any failure is logged and gives false.
    	logger.info("processEPW(boolean)-> entered");
        //Do not put any more code here unless it is needed for all the flows (download media, usb and cd/dvd)
        try {
            extractEPWFile();  //extract properties file and set tempEpwPropertiesFileAbsolutePath
            parsedTemplate.setEpwProps(loadEPWPropertyValues());
        } catch (Exception e) {
            logger.error("Error processing EPW file: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Loads the epw properties file into a hashmap accessed via the key (as dictated in the epw properties file)
     * @return
     */
    protected Properties loadEPWPropertyValues() throws IOException {
        // With no extracted path, an empty Properties is returned and nothing is deleted.
        // Otherwise the file is loaded and then deleted in finally, whether or not loading worked.
        // A second call with the same path finds no file, fails to open it, and throws. A failed
        // delete is only logged.
        Properties epwProps = new Properties();

        if (getTempEpwPropertiesFileAbsolutePath() != null && getTempEpwPropertiesFileAbsolutePath().length()>0 ) {
            try (InputStream epwStream = new FileInputStream(getTempEpwPropertiesFileAbsolutePath())) {
                epwProps.load( epwStream );
            } catch (IOException e) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "epw_error_3", "Could not load the EPW properties file", null, null);
                // The user message has been queued just above, so the rethrown IOException carries
                // only the cause's text for logging.
                throw new IOException("Could not load the EPW properties file: "+ e.getMessage());
            } finally {
                try {
                    File file = new File(getTempEpwPropertiesFileAbsolutePath());
                    if (!file.delete())
                        logger.warn("Could not delete epw properties file: " + getTempEpwPropertiesFileAbsolutePath() );
                } catch (Exception ioe) {
                    logger.warn("Could not delete epw properties file: " + getTempEpwPropertiesFileAbsolutePath() );
                }
            }
        }

        return epwProps;
    }

    /**
     * Handler of the 'no EPW' option. Needs to clear out EPW related properties
     *
     * @return
     * @throws Exception
     */
    @Begin(join = true)
    public boolean noEPW() throws Exception {
        //clear out EPW data files/properties
        try {
            // Deletes both EPW files and clears both paths before restoring, ignoring whether each
            // delete succeeded.
            if (getTempEpwPropertiesFileAbsolutePath()!=null && getTempEpwPropertiesFileAbsolutePath().length()>0 ) {
                File file = new File(getTempEpwPropertiesFileAbsolutePath());
                file.delete();
            }
            if (getEpwZipFileAbsolutePath()!=null && getEpwZipFileAbsolutePath().length()>0 ) {
                File file = new File(getEpwZipFileAbsolutePath());
                file.delete();
            }
            setEpwZipFileAbsolutePath("");
            setTempEpwPropertiesFileAbsolutePath("");
            //Reset product properties to model provided in the template
            TemplateParser tp = new TemplateParser();
            // Reparses the descriptor that parseTemplate downloaded to get the template's original
            // product sections, dropping any EPW values applied to parsedTemplate. Only product
            // sections are replaced; the rest of parsedTemplate is kept.
            TemplateBean temp = tp._process( getTemplateLocationFile(), true );
            parsedTemplate.setProductSectionBean(temp.getProductSectionBean());
            Map<String, ProductSectionBean> vmProdSection = getVmProductSections(temp);
            //iterate through VMs
            for (VMBean vm : parsedTemplate.getVmBeans()){
                vm.setProductSectionBean( vmProdSection.get(vm.getName()) );
            }
            // Defaults and installed values are reapplied to the restored sections, mirroring the
            // end of processEPW.
            handleNetworkParams();
            updateValuesFromOvfEnvFile();
            return true;
        } catch (Exception e) {
            // Any failure, including the reparse, is reported as an EPW cleanup error and gives
            // false, so the declared exception never leaves this method.
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "epw_cleanup_error", "Error cleaning up EPW files. ", null, null);
            logger.error("epw_cleanup_error"+e.getMessage());
            return false;
        }
    }

    /**
     * Maps each VM name to its product section. If two VMs share a name, the later one overwrites
     * the earlier, so noEPW gives both the same section.
     */
    private Map<String, ProductSectionBean> getVmProductSections( TemplateBean temp ){
        Map<String, ProductSectionBean> vmProdSection = new HashMap<String, ProductSectionBean>();
        for (VMBean vm : temp.getVmBeans()){
            vmProdSection.put(vm.getName(),vm.getProductSectionBean());
        }
        return vmProdSection;
    }

    @Begin(join = true)
    public String parseTemplate() {
        if(!validateBeforeParsing()){
            return "";
        }
        // Clears the EPW paths and any manifest from an earlier parse in this conversation, so
        // only this template's manifest is used to check this template's downloads.
        setEpwZipFileAbsolutePath("");
        setTempEpwPropertiesFileAbsolutePath("");
        parsedManifest = null;
        String ovfFileName;
        String manifestFileName;
        String templateTitle;
        String downloadPath;
        String vspTemplate = selectedTemplate;

        // A selected value containing "|" is treated as an agent reference. The whole string is
        // the OVF name, and the manifest name replaces every template extension in it with the
        // manifest extension. Otherwise the value is a path: the OVF name is its file name, the
        // manifest is the title plus the manifest extension, and its directory becomes the
        // location.
        if (selectedTemplate.contains("|")) {
            // Poetic Template
            ovfFileName = vspTemplate;
            logger.fine("Poetic Download: ovfFileName: "+ovfFileName);
            manifestFileName = ovfFileName.replace(TemplateConfig.TEMPLATE_EXT, TemplateConfig.MANIFEST_EXT);
            logger.fine("Poetic Download: manifestFileName: "+manifestFileName);
            templateTitle = TemplateConfig.getTemplateNameFromOvfFile(vspTemplate);
            logger.fine("Poetic Download: templateTitle: "+templateTitle);
            downloadPath = FileUtil.getFilePath(templateTitle);
            logger.fine("Poetic Download: downloadPath: "+downloadPath);
        }
        else {
            ovfFileName = FileUtil.getFileNameFromPath(vspTemplate);
            //derive the manifest and template title from the ovf template
            templateTitle = TemplateConfig.getTemplateNameFromOvfFile(vspTemplate);
            //derive the manifest
            manifestFileName = templateTitle+TemplateConfig.MANIFEST_EXT;
            // the path to the download destination for the manifest
            downloadPath = FileUtil.getFilePath(vspTemplate);
        }
        // Non-agent fetches in downloadFile are built from this location, so it must be set before
        // either download.
        setTemplateLocationURL(downloadPath);
        String manifest = null;

        // The manifest is optional. It is fetched without user messages, and any failure other
        // than a zero-length local file is only logged and leaves manifest null. The OVF download
        // then runs with no manifest to check against.
        try  {
            manifest = downloadFile(manifestFileName, null, templateTitle, false);
        }
        catch (DownloadWrapperException dwe){
            // if the local file is 0 length, there's not much to do
            if (dwe.isZeroLengthFile()) {
                logger.info("downloading manifest: " + dwe.toString());
                Object[] msgArguments = { templateTitle };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "manifest.file.corruption", "The template manifest appears to be corrupt.", msgArguments, dwe);
                return "";
            }
            logger.info("could not download manifest file "+manifestFileName+", continuing without checksum tests...");
        }
        catch (Throwable e) {
            logger.info("could not download manifest file "+manifestFileName+", continuing without checksum tests");
        }

        try {
            // if there is a manifest, parse it
            if (manifest != null) {
                // A manifest that downloads but fails to parse aborts the whole parse.
                // parseManifestFile has already shown the reason, so this TaskException only
                // routes control to the outer catch.
                if (!parseManifestFile(manifest, templateTitle)) {
                    throw new TaskException("Error occured during the parsing of the manifest file.");
                }
            }
            // The OVF download shows its own user messages and is checked against parsedManifest
            // when one was parsed. Its local path becomes the template location file that noEPW
            // later reparses.
            String ovfDescriptor = downloadFile(vspTemplate , null, templateTitle, true);
            setTemplateLocationFile( ovfDescriptor );

            TemplateBean templateBean = parseOvfFile(ovfDescriptor);

            if (logger.isInfoEnabled()){
                logger.info( "parsedTemplate consists of "+ templateBean.getProductSectionBean().getProduct() );
            }

            // Set up template location properties in templateBean
            TemplateConfig.getTemplateRepositoryLocation(ovfFileName);
            // The bean records where its descriptor came from and is marked non-local. pldsGroupId
            // is whatever the last agent download left, or its earlier value if this parse used
            // the plain route.
            templateBean.setLocationFile(getTemplateLocationFile());
            templateBean.setLocationURL(getTemplateLocationURL());
            templateBean.setIsLocalTemplate(false);
            logger.info("Set pldsGroupId to " + pldsGroupId);
            templateBean.setPldsGroupId(pldsGroupId);

            ArrayList<String> errorMessages = new ArrayList<String>();
            ArrayList<String> warningMessages = new ArrayList<String>();
            // Validation fills two lists. On failure every error is shown and the parse stops; on
            // success every warning is shown and the parse goes on. Each message is used as both
            // summary and detail.
            if ( !TemplateInstallUtilities.validateParsedTemplate(templateBean, errorMessages, warningMessages) )
            {
                for( String message : errorMessages)  //display error message to UI
                {
                    facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_ERROR, message, message));
                }

                throw new TaskException("Error occured in the parsed template validation.");

            }
            else
            {
                for( String message : warningMessages)  //display warning message to UI
                {
                    facesMessages.add(new FacesMessage(FacesMessage.SEVERITY_WARN, message, message));
                }
            }

            // An upgrade must be allowed from the installed product and version; the status names
            // the reason, e.g. template_upgrade_FailedWrongProductVersion.
            TemplateVersionChecker.UpgradeStatus upgradeStatus = isUpgrade() ? isUpgradeAllowed(templateBean) : TemplateVersionChecker.UpgradeStatus.Ok;
            // The check runs only when a template is already installed; a fresh install is always
            // Ok. A refused status is appended to the message key, giving one key per status
            // alongside the generic text, and stops the parse.
            if (upgradeStatus != TemplateVersionChecker.UpgradeStatus.Ok) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "template_upgrade_" + upgradeStatus, "The template cannot upgrade the installed template.", null, null);
                throw new TaskException("Upgrade not allowed: " + upgradeStatus);
            }

            // Set only after validation and the upgrade check pass. For a template with no EPW
            // type, this already applies network defaults and installed values.
            setParsedTemplate(templateBean);

            try {
                //1. if we are upgrading ..(installed template exists ) AND
                //2. if the upgrading template says we should not prompt for EPW or
                //3. if the PromptForEpw element has not been found
                if (isUpgrade() &&
                        (this.getParsedTemplate().getJaltatiaSectionBean().getPromptForEpw() == null
                            || !this.getParsedTemplate().getJaltatiaSectionBean().getPromptForEpw().getPromptForEpwOnUpgrade())) {
                    // Upgrades that skip the EPW prompt go straight to the display page. Installed
                    // values are applied here again, even for templates whose setter call already
                    // applied them.
                    updateValuesFromOvfEnvFile();
                    return "/sysmaint/vsptemplatedisplay.action";
                }
                // Ask user for epw file-> go to vsptemplateselect.jsp, else go to vsptemplatedisplay.jsp
                if(expectedEPWFormat().length()>1){
                    return "/sysmaint/vsptemplateselect.action";
                } else {
                    return "/sysmaint/vsptemplatedisplay.action";
                }
            } catch (Exception e){
                // Any failure while choosing the next page, such as a null JaltatiaSectionBean, falls
                // back to the display page.
                return "/sysmaint/vsptemplatedisplay.action";
            }

         } catch (TaskException te) {
             // Each TaskException raised in this block has already queued its user message, so
             // only an empty outcome is returned.
             return "";
         }

    }

    /**
     * Helper method which lookups the installed template
     * @return true if this is an upgrade (existing template)
     */
    private boolean isUpgrade() {
        // An installed template means this parse is an upgrade. The locator is queried on every
        // call, so parseTemplate asks it twice.
        TemplateInstallWorkflowLocator wfLocator = new TemplateInstallWorkflowLocator();
        return wfLocator.isTemplateInstalled();
    }

    /**
     *
     * @return the manifest data
     */
    public ManifestData getParsedManifest(){
        return parsedManifest;
    }

    /**
     * Lets a caller supply the manifest data that downloadFile passes to the wrapper;
     * parseTemplate resets it to null at the start of each parse.
     */
    public void setParsedManifest(ManifestData parsedManifest){
        this.parsedManifest = parsedManifest;
    }

    /**
     * Simple wrapper to call the static helper for easier introspection (testing)
     * @return
     */
    protected Properties getOvfEnvProps() {
        // Overridable hook so tests can supply installed environment values to isUpgradeAllowed;
        // updateValuesFromOvfEnvFile calls the static method directly instead.
        return TemplateBean.getOvfEnvProps();
    }

    /**
     * Convenience routine which encapsulates upgrade checking logic
     * @param b - new template
     * @return
     */
    protected TemplateVersionChecker.UpgradeStatus isUpgradeAllowed(TemplateBean b) {
        // The installed product and version are read under "Platform" joined to "Product" and
        // "Version" by the key separator. A missing key yields null, which is passed to the
        // checker unchanged.
        Properties props = getOvfEnvProps();
        String installedProd = (String)props.get("Platform" + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "Product");
        String installedVersion = (String)props.get("Platform" + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "Version");
        return new TemplateVersionChecker().isUpgradeAllowed(installedProd, installedVersion, b);
    }

    /**
     * Checks for null/empty values of DNS, Gateway, and Netmask then uses already known and set (?) default values
     */
    public void handleNetworkParams() {
        if ( getParsedTemplate() != null &&
                getParsedTemplate().getProductSectionBean() != null &&
                getParsedTemplate().getProductSectionBean().getPropertyBeans() != null
        ){
            // The rebuilt list holds the same beans in the same order, updated in place, and
            // replaces the section's list at the end.
            ArrayList<PropertyBean> updatedPropBeans = new ArrayList<PropertyBean>();
            //if template provides dns, gateway, or netmask - use them
            for( PropertyBean propBean : getParsedTemplate().getProductSectionBean().getPropertyBeans()){
                String propKey = propBean.getKey();
                String propValue = propBean.getValue();
                if ((propKey.equalsIgnoreCase("dns") || propKey.equalsIgnoreCase("DefaultDNS") )
                        && (propValue == null || "".equals(propValue.trim()) || "0.0.0.0".equals(propValue))) {
                    propBean.setValue( ProductSectionBean.getDefaultDNS());
                }
                if ((propKey.equalsIgnoreCase("gateway") || propKey.equalsIgnoreCase("DefaultGateway") )
                        && (propValue == null || "".equals(propValue.trim()) || "0.0.0.0".equals(propValue))) {
                    propBean.setValue( ProductSectionBean.getDefaultGateway());
                }
                if ((propKey.equalsIgnoreCase("netmask") || propKey.equalsIgnoreCase("DefaultNetmask") )
                        && (propValue == null || "".equals(propValue.trim()) || "0.0.0.0".equals(propValue))) {
                    propBean.setValue( ProductSectionBean.getDefaultSubnet());
                }
                updatedPropBeans.add(propBean);
            }

            //replace
            getParsedTemplate().getProductSectionBean().setPropertyBeans( updatedPropBeans );
        }
    }

    /**
     * Called at the last step of parsing. Updates the values in the bean from the ovf env file if it matches the old product
     *  No values will be propagated unless the product matches the old product currently installed
     *
     * * Here is the logic to follow:
        * compare the product name of the new template vs the old one (from ovf-env.xml)
            * if they DO NOT match, AO values will be used
            * if they DO match, the test in userConfigurable will happen.
        * recurse through all elements/properties in the new template, for Appliance Orchestration
            * If I get a 'userConfigurable'="true" element, I will override the AO value with the old value.
            * If I get a 'userConfigurable'="false" element, I will never override the AO values

        So if props.get("Platform~Product") equals this.template.getProduct()...
          we will loop through and propagate those values.
     */
    private void updateValuesFromOvfEnvFile() {

        // Nothing is copied when there are no installed environment values, or when the installed
        // product differs from this template's product, ignoring case. A different product
        // therefore keeps the template's own values.
        Properties ovfprops = TemplateBean.getOvfEnvProps();
        if (ovfprops != null) {
            logger.info("- updateValuesFromOvfEnvFile: START-");
            if (ovfprops.getProperty("Platform" + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + "Product").equalsIgnoreCase(
                    getParsedTemplate().getProductSectionBean().getProduct())) {
                List<PropertyBean> propertyBeans = getParsedTemplate().getProductSectionBean().getPropertyBeans();
                // Appliance properties are the ones without vm name prepended
                PropertyBean propertyBean = null;
                for (int i = 0; i < propertyBeans.size(); i++) {
                    propertyBean = propertyBeans.get(i);
                    logger.info("\npropertyBean[" + i + "] = [" +  propertyBean.toString() + "]");

                    // A property marked userConfigurable "false", ignoring case and surrounding
                    // spaces, keeps the template's value. A null flag counts as configurable.
                    if ( propertyBean.getUserConfigurable() != null &&
                        "false".equalsIgnoreCase(propertyBean.getUserConfigurable().trim())){
                        logger.info( "Found property name=[" + propertyBean.getKey() + "] value=["
                            + propertyBean.getValue()+ "] with previous install value=["
                            + (String) ovfprops.get(propertyBean.getKey())
                             + "] and userConfigurable=\"false\".  Hence skipping it.");

                    } else {  //find the rest
                        String propertyKey = propertyBean.getKey();
                        // The steps run in order, so later ones win. First comes the installed
                        // value under the same key, then, for dns, gateway or netmask keys, the
                        // installed Default value. For example, "dns" with installed "dns"=A and
                        // "DefaultDNS"=B ends as B. These key tests are case-sensitive, unlike
                        // handleNetworkParams.
                        if (ovfprops.get(propertyKey) != null) {
                            String propertyValue = (String) ovfprops.get(propertyKey);
                            propertyBean.setValue((String) ovfprops.get(propertyKey));
                            logger.info("updating bean values from ovf env file:" + propertyKey + "=" + propertyValue);
                        }
                        // Treat dns case: if we have a value in ovf-env, we should get this instead
                        if ((propertyKey.equals("dns") || propertyKey.equals("DefaultDNS"))
                                && ovfprops.get("DefaultDNS")!=null) {
                            propertyBean.setValue((String) ovfprops.get("DefaultDNS"));
                        }
                        // Treat gateway case: if we have a value in ovf-env, we should get this instead
                        if ((propertyKey.equals("gateway") || propertyKey.equals("DefaultGateway"))
                                && ovfprops.get("DefaultGateway")!=null) {
                            propertyBean.setValue((String) ovfprops.get("DefaultGateway"));
                        }
                        // Treat netmask case: if we have a value in ovf-env, we should get this instead
                        if ((propertyKey.equals("netmask") || propertyKey.equals("DefaultNetmask"))
                                && ovfprops.get("DefaultNetmask")!=null) {
                            propertyBean.setValue( (String) ovfprops.get("DefaultNetmask") );
                        }
                    }
                }
                // VM properties are the ones with vm-name prepended.
                // In older templates, vm properties were stored with the vm name prepended, those properties
                // are ifconfig-eth0 (vm name = vm, property name= ifconfig-eth0)
                //
                // Now hostname and ip are both stored with key = <vm name>-prop. For example, a vm named CMS has
                // CMS-hostname and CMS-ip. Here vm name is derived instead of hard code to just one
                for (VMBean vmBean : parsedTemplate.getVmBeans()) {
                    // do the rest
                    List<PropertyBean> vmPropertyBeans = vmBean.getProductSectionBean().getPropertyBeans();
                    // VM properties follow the same userConfigurable rule. Each VM's section must
                    // be non-null, as this loop reads it without a check.
                    PropertyBean vmPropertyBean = null;
                    for (int i = 0; i < vmPropertyBeans.size(); i++) {
                        vmPropertyBean = vmPropertyBeans.get(i);
                        logger.info("\nvm propertyBean[" + i + "] = [" +  vmPropertyBean.toString() + "]");

                        if ( vmPropertyBean.getUserConfigurable() != null &&
                            "false".equalsIgnoreCase(vmPropertyBean.getUserConfigurable().trim())){
                            logger.info( "Found vm property name=[" + vmPropertyBean.getKey() + "] value=["
                                + vmPropertyBean.getValue()+ "] with previous install value=["
                                + (String) ovfprops.get(vmPropertyBean.getKey())
                                + "] and userConfigurable=\"false\".  Hence skipping it.");

                        } else  {

                            //If the new property keys are <vm name>-ip and <vm name>-hostname
                            //note: <vm name>-ip may not exist.
                            if ( (vmPropertyBean.getKey().equalsIgnoreCase( vmBean.name+TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR+"ip")
                                 || vmPropertyBean.getKey().equalsIgnoreCase(vmBean.name+TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR+"hostname") )
                                 && ovfprops.get(vmPropertyBean.getKey()) != null){
                                // A property whose key is the VM name plus separator plus "ip" or
                                // "hostname", ignoring case, takes the installed value under that
                                // same key when one exists.
                                vmPropertyBean.setValue( (String) ovfprops.get(vmPropertyBean.getKey()) );
                            }

                            //If the old property keys are just <vm name>
                            if (ovfprops.get(vmBean.name + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR + vmPropertyBean.getKey()) != null) {
                                // The lookup by VM name plus separator plus property key runs
                                // second, so its value wins when both exist. For example, VM "vm"
                                // with property "ifconfig-eth0" reads the installed key "vm" +
                                // separator + "ifconfig-eth0".
                                vmPropertyBean
                                        .setValue( (String) ovfprops.get(vmBean.name + TemplateConfig.TEMPLATE_ENV_KEY_SEPARATOR
                                                + vmPropertyBean.getKey()) );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Conversation cleanup when user cancels workflow from EPW selection page
     * @return
     */
    public boolean cancel() {
        // Only CD/DVD and USB media are unmounted and detached. Any other or null media leaves
        // everything in place, and the method returns true in every case.
        Dom0CommandExecutor dom0CommandExecutor = Dom0CommandExecutorFactory.createDom0CommandExecutor();
        DomUCommandExecutor domUCommandExecutor = DomUCommandExecutorFactory.createDomUCommandExecutor();

        if ( TemplateConfig.CD_DVD.equals( getTemplateInstallMedia() )){
            VspSystemUtilities.unmountAndDetachCD( dom0CommandExecutor, domUCommandExecutor, 1000L );
        }
        else if ( TemplateConfig.USB_DISK.equals( getTemplateInstallMedia() )){
            VspSystemUtilities.unmountAndDetachUSB( dom0CommandExecutor, domUCommandExecutor, 1000L );
        }
        return true;
    }

    protected String getTemplateInstallMedia(){
        return templateInstallMedia;
    }


    /**
     * Called when the EPW zip file is uploaded. The Contains a rich:fileUpload object. Even though the object uploads the file to the tmp directory,
     * a rich:fileUpload event listener moves (in the RichFaces code) the file from the tmp directory and stores it in a Cache bean instance, which is
     * then removed automatically from the Seam JVM.
     * @param event
     * @throws IOException
     */
    public void epwlistener( UploadEvent event) throws IOException {
        logger.info("The zip epw file has been uploaded.");
        // The zip always goes to a fixed archive name in the template's preinstall plugin
        // directory, so a second upload overwrites the first. parsedTemplate must already be set.
        String finalDirectory = TemplateBean.getPluginDestination(TemplateConfig.DATA_REPOSITORY, parsedTemplate.getVscId(), null, PluginConstants.pluginType.preinstall.toString());
        setEpwZipFileAbsolutePath(finalDirectory + "/" + TemplateConfig.TARGET_EPW_ARCHIVE_NAME);
        UploadItem item = event.getUploadItem();
        File file = null;
        // Only uploads held in a temporary file are accepted; any other upload is rejected with an
        // IOException, after the target path field has already been set.
        if (!item.isTempFile()) {
            throw new IOException("The EPW file was not uploaded");
        } else {
            // The directory is made writable by all before the copy. If it cannot be created,
            // nothing is written and an IOException is thrown.
            if (FileUtil.createDirectory(finalDirectory)) {
                FileUtil.makeWriteableByAll(finalDirectory);
                InputStream stream = FileUtils.openInputStream(item.getFile());
                file = new File(getEpwZipFileAbsolutePath());
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    int read = 0;
                    // Copies in 102400-byte (100 * 1024) chunks. The explicit close surfaces write
                    // errors, and closeQuietly in finally releases both streams on any exit.
                    byte[] b = new byte[100 * 1024];
                    while ((read = stream.read(b)) != -1) {
                        fos.write(b, 0, read);
                        fos.flush();
                    }
                    fos.close();
                } finally {
                    IOUtils.closeQuietly(fos);
                    IOUtils.closeQuietly(stream);
                }
                logger.info("File "+ getEpwZipFileAbsolutePath() +" has been saved. Size:" + file.length());
            } else {
                logger.error("Unable to create the directory for the file " + getEpwZipFileAbsolutePath());
                throw new IOException("Unable to create the directory for the file " + getEpwZipFileAbsolutePath());
            }
        }
    }

    /**
     * The method extracts the properties file (based on the template type), sets class variables to reference it.
     *
     * @throws IOException
     */
    protected void extractEPWFile() throws IOException {
        // Only the first zip entry that passes both filters is copied into the temporary EPW
        // directory under its own entry name, and that path is recorded for loadEPWPropertyValues
        // to read and delete.
        ZipFile zipFile = null;
        String tempDirectory = TemplateConfig.DOWNLOAD_EPW;
        // unzip the epw file, and extract epwProperties file
        try{
            // If the zip cannot be opened, the user sees its path and the IOException propagates;
            // an empty path left by parseTemplate or noEPW fails here.
            zipFile = new ZipFile(getEpwZipFileAbsolutePath());
        }
        catch(IOException ioe){
            String args[] = {getEpwZipFileAbsolutePath()};
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                   "epw_error_4","Could not open epw file: {0} ", args , null);
            throw ioe;
        }

        try {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String suffix = "";
            // With a PROPERTIES type, a name passes only if the suffix appears after its first
            // character, so a name that begins with the suffix is skipped. For any other type the
            // suffix stays empty, lastIndexOf("") returns the name length, and every non-empty
            // name passes.
            if (expectedEPWFormat().compareTo( JaltatiaSectionType.PromptForEpw.PROPERTIES.toString() ) == 0 ) {
                suffix = TemplateConfig.EPW_PROPERTIES_FILE_SUFFIX;
            }

            if ( entry.getName().lastIndexOf( suffix ) <= 0 ) {
                continue;
            }

            // skip entries whose path would point outside the temporary directory
            if ( !new File(tempDirectory + entry.getName()).getCanonicalPath()
                    .startsWith(new File(tempDirectory).getCanonicalPath() + File.separator) ) {
                // An entry name that climbs with ".." resolves outside and is skipped. Comparing
                // against the canonical directory plus a separator admits only paths strictly
                // inside it.
                continue;
            }

            InputStream epwPropertiesFile = zipFile.getInputStream(entry);
            // If the directory cannot be created, extraction stops with a user message and an
            // IOException.
            if (FileUtil.createDirectory(tempDirectory)) { // create tmp dir if not existing
                setTempEpwPropertiesFileAbsolutePath(tempDirectory + entry.getName());
                File file = new File(getTempEpwPropertiesFileAbsolutePath());
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    int read = 0;
                    byte[] b = new byte[100 * 1024];
                    while ((read = epwPropertiesFile.read(b)) != -1) {
                        fos.write(b, 0, read);
                        fos.flush();
                    }
                } finally {
                    fos.close();
                }
            } else {
                String args[] = { getTempEpwPropertiesFileAbsolutePath() };
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                        "epw_error_1", "Could not save EPW properties file at: {0} ", args, null);
                throw new IOException("Could not save EPW properties file at: "
                        + getTempEpwPropertiesFileAbsolutePath());
            }
            // Only the first qualifying entry is extracted; later matches are never read.
            break; //found the file, stop looking
        }
        } finally {
            // The zip is closed on every path out of the loop, including the IOExceptions thrown
            // inside it.
            zipFile.close();
        }

        // A null or empty path at this point is reported to the user as a missing properties file
        // and thrown as an IOException.
        if ( getTempEpwPropertiesFileAbsolutePath() == null || getTempEpwPropertiesFileAbsolutePath().length() == 0) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages,
                    "epw_error_2", "Could not locate EPW properties file in EPW zip file", null, null);
            throw new IOException("Could not locate EPW properties file in EPW zip file");
        }
    }


    /**
     * Returns the template's declared EPW type when the template, its section, its prompt and a
     * non-empty type all exist, and "-" otherwise. Callers test for a length greater than one, so
     * any real type name means a prompt and "-" means none.
     */
    public String expectedEPWFormat() {
        // check here which EPW type is supported by the template ("JaltatiaSection.PromptForEpw").
        TemplateInstallWorkflowLocator installWorkflowLocator = new TemplateInstallWorkflowLocator();
        installWorkflowLocator.getWorkflow();

        if( parsedTemplate != null ) {
            if( parsedTemplate.getJaltatiaSectionBean() != null
                    && parsedTemplate.getJaltatiaSectionBean().getPromptForEpw()!=null
                    && parsedTemplate.getJaltatiaSectionBean().getPromptForEpw().getType().length()>0
                    ){
                return parsedTemplate.getJaltatiaSectionBean().getPromptForEpw().getType();
            }
        }
        return "-";
    }

    /**
     * @return the epwZipFileAbsolutePath
     */
    public String getEpwZipFileAbsolutePath() {
        return epwZipFileAbsolutePath;
    }

    /**
     * @param epwZipFileAbsolutePath the epwZipFileAbsolutePath to set
     */
    public void setEpwZipFileAbsolutePath(String epwZipFileAbsolutePath) {
        this.epwZipFileAbsolutePath = epwZipFileAbsolutePath;
    }

    /**
     * @return the tempEpwPropertiesFileAbsolutePath
     */
    public String getTempEpwPropertiesFileAbsolutePath() {
        return tempEpwPropertiesFileAbsolutePath;
    }

    /**
     * @param tempEpwPropertiesFileAbsolutePath the tempEpwPropertiesFileAbsolutePath to set
     */
    public void setTempEpwPropertiesFileAbsolutePath(String tempEpwPropertiesFileAbsolutePath) {
        this.tempEpwPropertiesFileAbsolutePath = tempEpwPropertiesFileAbsolutePath;
    }

    /**
     * @return the facesMessages
     */
    public FacesMessages getFacesMessages() {
        return facesMessages;
    }

    /**
     * @param facesMessages the facesMessages to set
     */
    public void setFacesMessages(FacesMessages facesMessages) {
        // Lets tests supply the message queue that Seam normally injects.
        this.facesMessages = facesMessages;
    }
}
