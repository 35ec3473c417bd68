/*
 * Session-scoped Seam component behind the log viewer page, with calls serialized by @Synchronized
 * and an unbounded wait. It keeps the user's chosen log file and severity as localized labels,
 * turns them into a file path, an event ID and a numeric severity on a shared SearchCriteria, and
 * runs LogSearchEngine to fill the result list. The file and severity labels are static strings
 * loaded from the resource bundle and shared with JaltatiaLogMessage, so they must be loaded
 * before any severity comparison. Construction loads them, reads the page size from server
 * configuration and resets the form, and clearLogs and load reuse the same reset. Outcomes are
 * reported through FacesMessages.
 */
package com.jaltatia.vsp.webconsole.action.logviewer;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.VABaseAction;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.system.AppRuntime;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.faces.FacesMessages;

/**
 * LogSearchAction to search the log files for JaltatiaLogMessages matching the search criteria.
 */
@Synchronized(timeout = Long.MAX_VALUE)
@Scope(ScopeType.SESSION)
@Name("logSearchAction")
public class LogSearchAction extends VABaseAction {

    private static final long serialVersionUID = 1L;
    
    private static Logger logger = LoggerHelper
            .getLogger(LogSearchAction.class);

    /**
     * Edited by the form and by the setters below: setSeverity and setSelectedLogFile push their
     * values into it. Replacing it through setSearchCriteria drops those values until they are set
     * again.
     */
    private SearchCriteria searchCriteria = new SearchCriteria();
    /**
     * Holds the localized label, not the numeric code; getSeverityCode converts it.
     */
    private String severity;
    
    private String eventLogFile = "/var/log/vsp/vsp-event.log";
    private String systemLogFile = "/var/log/vsp/vsp-rsyslog";
    /**
     * Starts as a path, but the constructor's reset replaces it with the systemLogs label, and
     * every later comparison is made against labels.
     */
    private String selectedLogFile = systemLogFile;
    /**
     * Set on the criteria only for audit searches, which read the event log file.
     */
    public final String AUDIT_LOG_EVENT_ID = "O_AVPC_AUDIT";
    
    private List<SelectItem> logFileOptions;
    private List<JaltatiaLogMessage> searchResults;
    
    private LogSearchEngine searchEngine = new LogSearchEngine();
    
    private int maxPerPage = 50;
    
    /**
     * Static and rewritten by every construction, so all sessions share the labels from the most
     * recent lookup.
     */
    public static String systemLogs;
    public static String eventLogs;
    public static String auditLogs;
    
    public static String alert;
    public static String critical;
    public static String error;
    public static String warning;
    public static String notice;
    public static String informational;
    public static String debug;
    
    /**
     * Passed with each message key to the display helper in searchLogs.
     */
    public static String message_not_found = "Message to display not found.";
    
    @In
    FacesMessages facesMessages;
    
    public LogSearchAction() {
        // Order matters: deleteRequest calls setSeverity, which compares against alert and the
        // other severity labels. They must be loaded first, or equals on a null label throws
        // NullPointerException.
        initializeLogsOptionStrings();
        initializeSeverityStrings();
        readProperties();
        deleteRequest();
    }
    
    /**
     * Reads the number of log messages displayed per page.
     */
    private void readProperties() {
        
        String propertyMaxPerPage = AppRuntime.getInstance().getServerConfig()
                .getNumberOfLogsDisplayedPerPage();
        
        // A non-numeric or null setting makes the Integer constructor throw NumberFormatException,
        // which fails construction of the component.
        setMaxPerPage((new Integer(propertyMaxPerPage)).intValue());
               
        if (logger.isFineEnabled()) {
            logger.fine(maxPerPage + " log messages are displayed per page.");
        }
    }
    
    public List<SelectItem> getLogFileOptions() {
        // A new list is built on each call, always holding the three labels in the same order.
        logFileOptions = new ArrayList<SelectItem>();

        logFileOptions.add(new SelectItem(systemLogs));
        logFileOptions.add(new SelectItem(eventLogs));
        logFileOptions.add(new SelectItem(auditLogs));

        return logFileOptions;
    }
       
    public int getMaxPerPage() {
        return maxPerPage;
    }

    public void setMaxPerPage(int maxPerPage) {
        this.maxPerPage = maxPerPage;
    }
    
    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
        // Keeps the criteria's numeric severity in step with the label; for example, the
        // informational label gives 6.
        searchCriteria.setSeverity(getSeverityCode());
    }
    
    public SearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(SearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public static void initializeLogsOptionStrings() {
        systemLogs = MessageDisplayUtil.constructMessageFromResourceBundle(
                "logviewer_system_logs", "System Logs");
        eventLogs = MessageDisplayUtil.constructMessageFromResourceBundle(
                "logviewer_event_logs", "Event Logs");
        auditLogs = MessageDisplayUtil.constructMessageFromResourceBundle(
                "logviewer_audit_logs", "Audit Logs");
    }
    
    public static void initializeSeverityStrings() {
        
        alert = MessageDisplayUtil.constructMessageFromResourceBundle(
                "logviewer_alert", "Alert");
        critical = MessageDisplayUtil.constructMessageFromResourceBundle(
                "logviewer_critical", "Critical");
        error = MessageDisplayUtil.constructMessageFromResourceBundle(
                "logviewer_error", "Error");
        warning = MessageDisplayUtil.constructMessageFromResourceBundle(
                "logviewer_warning", "Warning");
        notice = MessageDisplayUtil.constructMessageFromResourceBundle(
                "logviewer_notice", "Notice");
        informational = MessageDisplayUtil.constructMessageFromResourceBundle(
                "logviewer_informational", "Informational");
        debug = MessageDisplayUtil.constructMessageFromResourceBundle(
                "logviewer_debug", "Debug");
    }
    
    public int getSeverityCode() {
        // The labels must already be loaded. A null or unknown severity matches none of them and
        // yields 7, the same code as debug.
        if (alert.equals(severity)) {
            return 1;
        } else if (critical.equals(severity)) {
            return 2;
        } else if (error.equals(severity)) {
            return 3;
        } else if (warning.equals(severity)) {
            return 4;
        } else if (notice.equals(severity)) {
            return 5;
        } else if (informational.equals(severity)) {
            return 6;
        } else {
            return 7;
        }
    }
    
    public String getSelectedLogFile() {
        return selectedLogFile;
    }
    
    // Gets full path name of selected file
    public String getSelectedLogFilePath() {
        // Only the system label selects the rsyslog file. Event and audit labels, or any other
        // value, resolve to the event log, and audit entries are told apart by the event ID set in
        // searchLogs.
        if (selectedLogFile.equals(systemLogs)) {
          return systemLogFile;
        } else {
            return eventLogFile;
        }
    }
    
    public void setSelectedLogFile(String selectedLogFile) {
        this.selectedLogFile = selectedLogFile;
        // Stores the label, not the path, as the criteria's filename; searchLogs does the same
        // before each search.
        searchCriteria.setFilename(getSelectedLogFile());
    }
    
    public List<JaltatiaLogMessage> getSearchResults() {
        return searchResults;
    }
    
    public void setSearchResults(List<JaltatiaLogMessage> searchResults) {
        this.searchResults = searchResults;
    }
    
    public List<SelectItem> getSeverityOptions() {
        List<SelectItem> severityOptions = new ArrayList<SelectItem>();
        
        // Audit searches are forced to informational in searchLogs, so only that choice is offered
        // for them.
        if (!getSelectedLogFile().equals(auditLogs)) {
            severityOptions.add(new SelectItem(alert));
            severityOptions.add(new SelectItem(critical));
            severityOptions.add(new SelectItem(error));
            severityOptions.add(new SelectItem(warning));
            severityOptions.add(new SelectItem(notice));
            severityOptions.add(new SelectItem(informational));
            severityOptions.add(new SelectItem(debug));
        } else {
            severityOptions.add(new SelectItem(informational));
        }
        
        return severityOptions;
    }
    
    public String searchLogs() {
        // On a failed timestamp check nothing is reset, so earlier results stay on screen beside
        // the error.
        if (searchEngine.validateTimestampFormat(getSearchCriteria())) {
            // Cleared first so a search that finds nothing leaves no table, rather than the
            // previous results.
            searchResults = null;
            searchCriteria.setFilename(getSelectedLogFile());
            // The audit case needs both the event ID filter and a fixed severity. Other files
            // clear the ID so a previous audit search does not filter them.
            if (getSelectedLogFile().equals(auditLogs)) {
                searchCriteria.setEventID(AUDIT_LOG_EVENT_ID);
                setSeverity(informational); // Needed to reset severity from debug
            } else {
                searchCriteria.setEventID("");
            }
            // Recomputed from the current label even though setSeverity already does this, so
            // criteria replaced through setSearchCriteria still receive the right code.
            searchCriteria.setSeverity(getSeverityCode());
            if (logger.isInfoEnabled()) {
                logger.info("Searching " + getSelectedLogFile() + " for " + 
                        getSeverity() +  " log messages containing \"" + 
                        searchCriteria.getKeyword() + "\"");
            }
            searchEngine.setSearchCriteria(searchCriteria);
            searchEngine.searchLogFiles(getSelectedLogFilePath(), true);
            // Parsed results are fetched only when this count is positive, and the count is passed
            // to the parser.
            int foundMessages = searchEngine.getNumberOfMatchedMessages();
            if (foundMessages > 0) {
                searchResults = searchEngine
                        .getParsedSearchResults(foundMessages);
                // When the engine reports too many matches, the results it has are still shown,
                // together with a warning that the list is incomplete.
                if (searchEngine.isTooManyMatches()) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(
                            FacesMessage.SEVERITY_WARN, facesMessages,
                            "logviewer_incomplete_list",
                            message_not_found, null, null);
                }
                // Clears the engine's state after the results are taken out. This step is skipped
                // when nothing matched.
                searchEngine.clear();
            } else {
                MessageDisplayUtil.displayMessageRichFacesSummary(
                        FacesMessage.SEVERITY_INFO, facesMessages,
                        "logviewer_no_match_found",
                        message_not_found, null, null);
            }
        } else {
            MessageDisplayUtil.displayMessageRichFacesSummary(
                    FacesMessage.SEVERITY_ERROR, facesMessages,
                    "logviewer_invalid_timestamp",
                    message_not_found, null, null);
        }
        // Every branch returns the viewer page, so it re-renders with either the results or the
        // message.
        return "/sysmaint/logviewer.action";
    }
    
    private void deleteRequest() {
        // Clears the criteria first, then sets severity to debug (code 7) and the file to system
        // logs, each of which also writes into the criteria.
        searchCriteria.clear();
        setSeverity(debug);
        setSelectedLogFile(systemLogs);
    }
    
    /**
     * Unlike load, this returns nothing, so JSF keeps the current view.
     */
    public void clearLogs() {
        searchResults = null;
        deleteRequest();       
    }
    
    public String load() {
        searchResults = null;
        deleteRequest();
        return "/sysmaint/logviewer.action";
    }

}
