/*
 * Holds the mutable settings for one log search, with defaults that mean "match everything".
 * LogSearchEngine.searchMessage asks isEverything first, then checks severity and the timestamp
 * bounds, then uses either the per-field test (eventID and keyword) or a whole-message keyword
 * test, case-sensitive or not. clear puts back the same defaults the field initializers set.
 */
package com.jaltatia.vsp.webconsole.action.logviewer;

public class SearchCriteria {
    
    private String hostname = "";
    private String process = "";
    /**
     * A message passes when its severity is at most this value, so 7 admits severities 0 to 7 and
     * counts as the unfiltered default in isEverything.
     */
    private int severity = 7;
    private String eventID = "";
    private String keyword = "";
    /**
     * An empty string means no bound; otherwise the engine parses it with "MMM dd HH:mm:ss", as in
     * "Jan 05 13:00:00".
     */
    private String fromTimestamp = "";
    private String toTimestamp = "";
    private boolean caseSensitive = false;
    /**
     * When true, the engine matches eventID and keyword against parsed fields rather than the raw
     * message text.
     */
    private boolean perFieldSearch = true;
    /**
     * Starts as null, and neither isEverything nor clear looks at it.
     */
    private String filename;
    
    public String getHostname() {
        return hostname;
    }
    
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    
    public String getProcess() {
        return process;
    }
    
    public void setProcess(String process) {
        this.process = process;
    }
    
    public int getSeverity() {
        return severity;
    }
    
    public void setSeverity(int severity) {
        this.severity = severity;
    }
    
    public String getEventID() {
        return eventID;
    }
    
    public void setEventID(String eventID) {
        this.eventID = eventID;
    }
    
    public String getKeyword() {
        return keyword;
    }
    
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
    
    /**
     * The caseSensitive and perFieldSearch flags play no part here.
     */
    public boolean isEverything() {
        if (  hostname.equals("") 
           && process.equals("") 
           && severity == 7 
           && eventID.equals("") 
           && keyword.equals("")
           && fromTimestamp.equals("")
           && toTimestamp.equals(""))
            return true;
        else
            return false;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isPerFieldSearch() {
        return perFieldSearch;
    }

    public void setPerFieldSearch(boolean perFieldSearch) {
        this.perFieldSearch = perFieldSearch;
    }

    public String getFromTimestamp() {
        return fromTimestamp;
    }

    public void setFromTimestamp(String fromTimestamp) {
        this.fromTimestamp = fromTimestamp;
    }

    public String getToTimestamp() {
        return toTimestamp;
    }

    public void setToTimestamp(String toTimestamp) {
        this.toTimestamp = toTimestamp;
    }
    
    /*************************************************************************************
     * Resets all the search criteria
     *************************************************************************************/
    public void clear() {
        setHostname("");
        setProcess("");
        setSeverity(7);
        setEventID("");
        setKeyword("");
        setFromTimestamp("");
        setToTimestamp("");
        setCaseSensitive(false);
        setPerFieldSearch(true);
    }
}
