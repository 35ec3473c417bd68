/*
 * Holds one log entry's parsed fields as strings for display, plus a numeric severity derived from
 * the priority. Setting the priority parses it and stores the remainder modulo 8 as the severity.
 * getDisplaySeverity maps that severity to a localized label read from the static strings on
 * LogSearchAction, loading those labels first if they are still null. Reading the event ID blanks
 * out one specific audit identifier, so calling that getter can change the stored value.
 */
package com.jaltatia.vsp.webconsole.action.logviewer;

/**
 * A parsed log message as returned by the log search.
 */
public class JaltatiaLogMessage {
    
    private String priority;
    private String extendedHeader;
    private String extendedMessage;
    
    /**
     * Derived in setPriority as the priority modulo 8. When set directly it can hold any int, and
     * getDisplaySeverity treats anything outside 1 to 7 as debug.
     */
    private int severity;
    
    private String timestamp;
    private String hostname;
    private String tag;
    private String processID;
    private String utcOffset;
    private String year;
    private String milliseconds;
    
    private String logFormat;
    private String productType;
    private String customHeaders;
    private String messageFormat;
    private String eventNamespace;
    private String eventID;
    
    private String message;
    
    public String getPriority() {
        return priority;
    }
    
    public void setPriority(String priority) {
        this.priority = priority;
        // Parsing happens after the field is stored, so a non-numeric or null priority throws
        // NumberFormatException with the string already kept but the severity unchanged.
        int temp = Integer.parseInt(getPriority());
        // Example: priority "13" gives 13 % 8 = 5, shown as notice. A negative priority such as
        // "-3" gives -3 in Java and falls to the debug label.
        setSeverity(temp % 8);
    }
    
    public String getExtendedHeader() {
        return extendedHeader;
    }
    
    public void setExtendedHeader(String extendedHeader) {
        this.extendedHeader = extendedHeader;
    }
    
    public String getExtendedMessage() {
        return extendedMessage;
    }
    
    public void setExtendedMessage(String extendedMessage) {
        this.extendedMessage = extendedMessage;
    } 
    
    public int getSeverity() {
        return severity;
    }
    
    public void setSeverity(int severity) {
        this.severity = severity;
    }
    
    public String getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    } 
    
    public String getHostname() {
        return hostname;
    }
    
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    
    public String getTag() {
        return tag;
    }
    
    public void setTag(String tag) {
        this.tag = tag;
    }
    
    public String getProcessID() {
        return processID;
    }
    
    public void setProcessID(String processID) {
        this.processID = processID;
    }
    
    public String getUtcOffset() {
        return utcOffset;
    }
    
    public void setUtcOffset(String utcOffset) {
        this.utcOffset = utcOffset;
    }
    
    public String getYear() {
        return year;
    }
    
    public void setYear(String year) {
        this.year = year;
    }
    
    public String getMilliseconds() {
        return milliseconds;
    }
    
    public void setMilliseconds(String milliseconds) {
        this.milliseconds = milliseconds;
    }
    
    public String getLogFormat() {
        return logFormat;
    }
    
    public void setLogFormat(String logFormat) {
        this.logFormat = logFormat;
    }
    
    public String getProductType() {
        return productType;
    }
    
    public void setProductType(String productType) {
        this.productType = productType;
    }
    
    public String getCustomHeaders() {
        return customHeaders;
    }

    public void setCustomHeaders(String customHeaders) {
        this.customHeaders = customHeaders;
    }
    
    public String getMessageFormat() {
        return messageFormat;
    }
    
    public void setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
    }
    
    public String getEventNamespace() {
        return eventNamespace;
    }
    
    public void setEventNamespace(String eventNamespace) {
        this.eventNamespace = eventNamespace;
    }
    
    public String getEventID() {
        // The audit log event identifier is not shown
        if (eventID != null && "O_AVPC_AUDIT_LOG".equals(eventID)) {
            setEventID("");
        }
        
        return eventID;
    }
    
    public void setEventID(String eventID) {
        this.eventID = eventID;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    } 
    
    public String getDisplaySeverity() {
        // The labels are static and filled from the resource bundle. A null alert is taken as the
        // sign that none have been loaded yet, so the labels are loaded on first use if nothing
        // else has set them.
        if (LogSearchAction.alert == null) {
            LogSearchAction.initializeSeverityStrings();
        }
        // Codes 1 to 7 map in order from alert to debug. Zero, values above 7 and negatives all
        // fall to the debug label, so there is no separate label for 0.
        switch(getSeverity()) {
        case 1:
            return LogSearchAction.alert;
        case 2:
            return LogSearchAction.critical;
        case 3:
            return LogSearchAction.error;
        case 4:
            return LogSearchAction.warning;
        case 5:
            return LogSearchAction.notice;
        case 6:
            return LogSearchAction.informational;
        case 7:
            return LogSearchAction.debug;
        default:
            return LogSearchAction.debug;
        }
    }
    
}
