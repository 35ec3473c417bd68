/*
 * Backs a conversation-scoped web page for the host's clock: its date, time zone, NTP daemon and
 * list of time servers. The load method must run first, because it fills the cached time-server
 * list, the cached daemon flag, the requested date and zone, and the sorted time-zone choices that
 * the other methods read. Each action method passes the request to DateAndTimeUtility, posts a
 * localized message to facesMessages, writes an audit entry and often refreshes the caches.
 * Starting the daemon and setting the date run on new threads, so their true result means only
 * that the request was submitted.
 */
package com.jaltatia.vsp.webconsole.action.dateandtime;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.action.VABaseAction;
import com.jaltatia.vsp.webconsole.bean.QueryReport;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.DateAndTimeUtility;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;
import com.jaltatia.vsp.webconsole.util.ResourceBundleHelper;
import com.jaltatia.vsp.webconsole.util.validators.HostnameValidator;
import com.jaltatia.vsp.webconsole.util.validators.IPExistsValidator;
import com.jaltatia.vsp.webconsole.util.validators.IpAddressValidator;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;

import org.apache.log4j.xml.DOMConfigurator;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;

/**
 * DateAndTimeAction Class
 */
@Scope(ScopeType.CONVERSATION)
@Name("dateAndTimeAction")
public class DateAndTimeAction extends VABaseAction {
    /**
     * The serial version UID
     */
    private static final long serialVersionUID = -4227255703379764093L;

    // Logger declaration
    private static Logger logger = LoggerHelper.getLogger(DateAndTimeAction.class);

    /**
     * Date and zone that saveDateAndTime and saveTimeZone apply; initRequests resets both to the
     * current system clock and the JVM default zone ID.
     */
    private Date requestedDateAndTime;
    private String requestedTimeZone;

    /**
     * Host entered for pingTimeServer and addTimeServer.
     */
    private String timeServerToAdd;

    /**
     * Chosen entry for deleteTimeServer; for the local clock entry it holds LOCAL_CLOCK, the value
     * getTimeServersAsSelectItems gives that entry.
     */
    private String selectedTimeServer;

    /**
     * Cache filled only by reloadTimeServers; null until load runs, and read by startNtpd,
     * isExistingTimeServer and getTimeServersAsSelectItems.
     */
    private List<String> timeServers; // Save reloaded timeservers

    /**
     * Cached daemon state, refreshed only through reloadNtpdStatus; getNtpdStatus reads this flag
     * rather than asking the system again.
     */
    private boolean runningNtpd; // Set flag

    /**
     * Set to null by load, by stopNtpd and when loadNtpqReport finds the daemon stopped.
     */
    private List<QueryReport> queryReports;

    /**
     * Null until load builds it.
     */
    private SelectItem[] timeZones;

    /**
     * Static, so every instance shares it, and each constructor call reloads it from the resource
     * bundle; used as the label of the local clock entry.
     */
    private static String MSG_LOCALCLOCK = null;

    public static String message_not_found = "Message to display not found.";
    public static final String LOCAL_CLOCK = "127.127.1.0";

    // Facesmessage support
    @In
    FacesMessages facesMessages;

    /**
     * Default Constructor
     */
    public DateAndTimeAction() {
        // Looks up the localized label before any page use, so getTimeServersAsSelectItems can
        // label the local clock entry.
        MSG_LOCALCLOCK = MessageDisplayUtil.constructMessageFromResourceBundle("dateandtime_local_clock", message_not_found);
        setPageLoaded(false);
    }

    /***************************************************************************
     * INITIALIZATION
     **************************************************************************/

    private void initRequests() {
        // Initialize page data
        setRequestedDateAndTime(getLocalDateAndTime());
        setRequestedTimeZone(getLocalTimeZone());
    }

    /**
     * Each call builds a new Date, so the value is the clock reading at call time.
     */
    public Date getLocalDateAndTime() {
        return new Date();
    }

    public String getLocalTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /***************************************************************************
     * GETTERS and SETTERS
     **************************************************************************/

    // NTP Daemon
    public boolean isRunningNtpd() {
        return runningNtpd;
    }

    public void setRunningNtpd(boolean runningNtpd) {
        this.runningNtpd = runningNtpd;
    }

    // Time Server
    public String getTimeServerToAdd() {
        return timeServerToAdd;
    }

    public void setTimeServerToAdd(String timeServer) {
        this.timeServerToAdd = timeServer;
    }

    // for Deleting Time Server
    public String getSelectedTimeServer() {
        return selectedTimeServer;
    }

    public void setSelectedTimeServer(String selectedTimeServer) {
        this.selectedTimeServer = selectedTimeServer;
    }

    // Requested Date and Time
    public Date getRequestedDateAndTime() {
        return requestedDateAndTime;
    }

    public void setRequestedDateAndTime(Date requestedDateAndTime) {
        this.requestedDateAndTime = requestedDateAndTime;
    }

    // Requested Time Zone
    public String getRequestedTimeZone() {
        return requestedTimeZone;
    }

    public void setRequestedTimeZone(String requestedTimeZone) {
        this.requestedTimeZone = requestedTimeZone;
    }

    // NTP Query Reports
    public void setQueryReports(List<QueryReport> queryReports) {
        this.queryReports = queryReports;
    }

    public List<QueryReport> getQueryReports() {
        return queryReports;
    }

    /***************************************************************************
     * PRIVATE UTILITY METHODS
     **************************************************************************/

    /**
     * Utility function for validating the input fields
     *
     * @param input
     * @return
     */
    private boolean isValidInput(String input) {
        // Only null and the empty string are rejected; a value of spaces passes. Callers rely on
        // this method to post the error message, so they show nothing more on false.
        boolean defined = ((input != null) && (!input.equals("")));
        if (!defined) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_input_not_provided", message_not_found, null, null);
        }
        return defined;
    }

    /***************************************************************************
     * PUBLIC METHODS
     **************************************************************************/

    /***********************************************
     * NTP Daemon
     **********************************************/

    /**
     * Refresh the flag if NTPD is currently running.
     *
     */
    @Begin(join = true)
    public void reloadNtpdStatus() {
        // Asks the system each time; the result replaces the cached flag used by getNtpdStatus and
        // isRunningNtpd.
        setRunningNtpd(DateAndTimeUtility.isNtpdRunning());

    }

    /**
     * Utility function that returns the String representation of the NTPD's
     * current status
     *
     * @return
     */
    public String getNtpdStatus() {
        String ntpdStatus = "";
        // Depends on the last reloadNtpdStatus call, so it can be stale if the daemon changed
        // state since then.
        if (isRunningNtpd()) {
            ntpdStatus = MessageDisplayUtil.constructMessageFromResourceBundle("dateandtime_ntpd_running", "NTPD is running.");
        } else {
            ntpdStatus = MessageDisplayUtil.constructMessageFromResourceBundle("dateandtime_ntpd_not_running", "NTPD is stopped.");
        }
        return ntpdStatus;
    }

    /**
     * Loads the NTP query report
     *
     * @return
     */
    @Begin(join = true)
    public boolean loadNtpqReport() {
        boolean success = false;
        // Checks the live daemon state, not the cached flag, so a report is only fetched when the
        // daemon runs right now.
        if (!DateAndTimeUtility.isNtpdRunning()) {
            // Clearing the reports keeps the page from showing a report from an earlier query.
            queryReports = null;
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_ntpd_not_running", message_not_found, null, null);
            success = false;
        } else {
            queryReports = DateAndTimeUtility.getNTPQueryReports();
            addAuditLog("Queried status.");
            success = true;
        }
        return success;
    }

    /**
     * NtpdStartThread for starting NTP service
     */
    class NtpdStartThread extends Thread {

        /**
         * Runs the start on its own thread so startNtpd returns without waiting for the service.
         */
        public void run() {
            DateAndTimeUtility.startNtpdService();
        }

    }

    /**
     * Calls logic to start NTPD
     *
     * @return
     */
    @Begin(join = true)
    public boolean startNtpd() {
        boolean success = false;
        // A null list, or a list of zero or one entries, counts as having no time server, so at
        // least two configured entries are needed before a start is tried.
        if ((timeServers == null) || (timeServers.size() <= 1)) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_no_timeserver_exists", message_not_found, null, null);
        } else if (DateAndTimeUtility.areValidNtpServers()) {
            addAuditLog("Starting of ntpd service requested.");
            // The thread is started and not joined; success below means the request was submitted,
            // not that the daemon runs.
            new NtpdStartThread().start();
            success = true; // request submitted
            String message = "dateandtime_start_ntpd_request";
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, message, "NTPD start has been requested.", null, null);
        } else {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_no_valid_timeserver_exists", message_not_found, null, null);
        }
        // Runs on every path so the cached flag follows the latest system state; after a start it
        // may be read before the start thread has finished.
        reloadNtpdStatus();
        return success;
    }

    /**
     * Calls logic to stop NTPD
     *
     * @return
     */
    @Begin(join = true)
    public boolean stopNtpd() {
        boolean success = false;
        // The audit entry is written before the stop is tried, so it is written whether or not the
        // stop works.
        addAuditLog("Stopping of ntpd service requested.");
        if (DateAndTimeUtility.stopNtpdService()) {
            success = true;
            // Clears reports from the stopped daemon only when the stop returned true.
            queryReports = null;
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, "dateandtime_stop_ntpd_success", "NTPD has been stopped successfully.", null, null);
        } else {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_stop_ntpd_error", "An error occurred when trying to stop NTPD.", null, null);
        }
        reloadNtpdStatus();
        return success;
    }

    /**
     * Acknowledges an error status of NTPD.
     *
     * @return - true if acknowledged
     */
    @Begin(join = true)
    public boolean acknowledgeError() {
        logger.info("Acknowledge NTPD error start");
        // Returns the utility's result without posting any message.
        return DateAndTimeUtility.acknowledgeNTPDError();
    }

    /***********************************************
     * TIME ZONE
     **********************************************/

    /**
     * Gets the timezones to be set
     * 
     * @return
     */
    public SelectItem[] getTimeZones() {
        return timeZones;
    }

    /**
     * Saves the requested timezone to the system.
     *
     * @return
     */
    @Begin(join = true)
    public boolean saveTimeZone() {

        boolean success = false;
        // On null or empty input isValidInput has already posted the error, success stays false
        // and the audit entry is skipped.
        if (isValidInput(getRequestedTimeZone())) {
            success = DateAndTimeUtility.setTimeZone(getRequestedTimeZone());
            // Written after the change is tried, so it records the request whether it worked or
            // failed.
            addAuditLog("Time Zone change to " + getRequestedTimeZone() + " requested.");

            if (success) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, "dateandtime_set_time_zone_success", "Time zone has been changed to " + getRequestedTimeZone() + " successfully.", new Object[] { getRequestedTimeZone() }, null);
            } else {
                logger.error("An error occurred while trying to set timezone to " + getRequestedTimeZone());
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_set_time_zone_error", "An error occurred when trying to set timezone to " + getRequestedTimeZone(), new Object[] { getRequestedTimeZone() }, null);
            }
        }
        // Reloads the log4j setup from log4j.xml on the classpath; this runs on every path, even
        // when the input was missing or the change failed.
        URL logConfigUrl = getClass().getClassLoader().getResource("log4j.xml");
        DOMConfigurator.configure(logConfigUrl);

        return success;
    }

    /***********************************************
     * DATE AND TIME
     **********************************************/

    /**
     * TimeRebootThread executes timing changes after save
     */
    class TimeRebootThread extends Thread {

        public void run() {
            // Reads the enclosing action's requested date when the thread runs, not when
            // saveDateAndTime started it.
            DateAndTimeUtility.setDate(getRequestedDateAndTime());
        }
    }

    /**
     * Calls logic to set the requested date and time.
     *
     * @return
     */
    @Begin(join = true)
    public boolean saveDateAndTime() {
        boolean output = false;

        // With no requested date nothing is started, no message is posted and the method returns
        // false.
        if (getRequestedDateAndTime() != null) {
            addAuditLog("Date and Time change to " + getRequestedDateAndTime().toString() + " requested.");
            // Not joined; true means the change was handed to the thread, and its outcome is not
            // reported here.
            new TimeRebootThread().start();
            output = true;
        }

        return output;
    }

    /***********************************************
     * TIME SERVERS
     **********************************************/

    /**
     * Reloads the configured time servers
     */
    private void reloadTimeServers() {
        // Replaces the cache with whatever the utility returns, null included.
        timeServers = DateAndTimeUtility.getTimeServers();
    }

    /**
     * Returns the retrieved timeservers as SelectItems
     *
     * @return
     */
    public SelectItem[] getTimeServersAsSelectItems() {
        // An empty array rather than null when there are no servers.
        SelectItem[] output = new SelectItem[0];
        if ((timeServers != null) && (timeServers.size() > 0)) {
            output = new SelectItem[timeServers.size()];
            int i = 0;
            for (String timeServer : timeServers) {
                if (timeServer.contains(LOCAL_CLOCK)) {
                    output[i++] = new SelectItem(LOCAL_CLOCK, MSG_LOCALCLOCK);
                } else {
                    // Other entries use their full text as both value and label.
                    output[i++] = new SelectItem(timeServer);
                }
            }
        }
        return output;
    }

    /**
     * Checks if the requested timeserver is reachable
     *
     * @return
     */
    @Begin(join = true)
    public boolean pingTimeServer() {

        boolean isReachable = false;

        if (isValidInput(getTimeServerToAdd())) {
            // The host is only checked for reachability here; nothing is added to the list.
            if (IPExistsValidator.pingServer(getTimeServerToAdd(), 3, 1)) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, "dateandtime_timeserver_reachable", message_not_found, null, null);
                isReachable = true;
            } else {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_timeserver_unreachable", message_not_found, null, null);
            }
        }

        return isReachable;
    }

    /**
     * Calls logic to add new time server.
     *
     * @return
     */
    @Begin(join = true)
    public boolean addTimeServer() {
        boolean success = false;
        String timeServer = getTimeServerToAdd();

        // The && keeps isExistingTimeServer from running on missing input, so at most one of the
        // two error messages is posted.
        if (isValidInput(timeServer) && (!isExistingTimeServer(timeServer))) {

            // The host must pass at least one of the IP address and hostname checks.
            if (!IpAddressValidator.validate(timeServer) && !HostnameValidator.validate(timeServer)) {
                MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_timeserver_invalid", message_not_found, null, null);
            } else {
                success = DateAndTimeUtility.addTimeServer(timeServer);
                if (success) {
                    // Resets the requested date and zone to the current system values.
                    initRequests();
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, "dateandtime_add_time_server_success", "Time server " + timeServer + " has been added successfully.", new Object[] { timeServer }, null);
                    addAuditLog("Addition of time server " + timeServer + " done.");
                } else {
                    logger.error("An error occurred while trying to add time server " + timeServer);
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_add_time_server_error", "An error occurred when trying to add time server " + timeServer, new Object[] { timeServer }, null);
                }
                // Runs after success and failure, so the list shows what the system holds
                // afterwards.
                reloadTimeServers();
            }
        }

        return success;
    }

    /**
     * Calls logic on deleting requested time server
     *
     * @return
     */
    @Begin(join = true)
    public boolean deleteTimeServer() {

        boolean success = false;

        // Calling equals on the constant keeps a null selection from failing here; it then reaches
        // isValidInput, which reports it as missing.
        if ((LOCAL_CLOCK).equals(getSelectedTimeServer())) {
            MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_not_deleted_localclock", message_not_found, null, null);
        } else {
            String timeServer = getSelectedTimeServer();
            if (isValidInput(timeServer)) {
                success = DateAndTimeUtility.deleteTimeServer(timeServer);
                if (success) {
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_INFO, facesMessages, "dateandtime_delete_time_server_success", "Time server " + timeServer + " has been deleted successfully.", new Object[] { timeServer }, null);
                    addAuditLog("Removal of time server " + timeServer + " done.");
                    // Deleting a server can change the daemon state, so the cached flag is
                    // refreshed before the page shows it again.
                    reloadNtpdStatus();
                    initRequests();
                } else {
                    logger.error("An error occurred while trying to delete time server " + timeServer);
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_delete_time_server_error", "An error occurred when trying to delete time server " + timeServer, new Object[] { timeServer }, null);
                }
                // As in addTimeServer, the cache is reloaded whether the delete worked or failed.
                reloadTimeServers();
            }
        }

        return success;
    }

    /**
     * Utility function for finding out if timeserver is already existing.
     *
     * @param timeServer
     * @return
     */
    private boolean isExistingTimeServer(String timeServer) {
        // The comparison is exact and case-sensitive, so a name that differs only in case does not
        // count as existing.
        boolean defined = false;
        if (timeServers != null) {
            for (String server : timeServers) {
                if (server.equals(timeServer)) {
                    defined = true;
                    // No loop break, so each matching entry posts the error again.
                    MessageDisplayUtil.displayMessageRichFacesSummary(FacesMessage.SEVERITY_ERROR, facesMessages, "dateandtime_timeserver_exists", message_not_found, null, null);
                }
            }
        }

        return defined;
    }

    /***********************************************
     * MAIN
     **********************************************/

    /**
     * Loads the initial data
     *
     * @return
     */
    @Begin(join = true)
    public String load() {
        // Initialize page data
        queryReports = null;
        // Order matters: the requested values and both caches must be set before the page reads
        // them through the getters.
        initRequests();
        reloadNtpdStatus();
        reloadTimeServers();

        // Initialize timezone list
        String[] ids = TimeZone.getAvailableIDs();
        // Sorting first keeps the choices in alphabetical ID order, since the filter below keeps
        // that order.
        Arrays.sort(ids);

        ArrayList<SelectItem> timeZonesList = new ArrayList<SelectItem>(ids.length);
        for (String tz : ids) {
            // Only IDs with a slash, such as region and city names, are offered; IDs without one
            // are dropped.
            if (tz.contains("/")) {
                try {
                    // The ID is the submitted value and the bundle text is the label, with the ID
                    // itself passed as the default.
                    timeZonesList.add(new SelectItem(tz, ResourceBundleHelper.getInstance().getTimezoneResourceValue(tz, tz, null)));
                } catch (MissingResourceException e) {
                    // A zone whose lookup throws is logged and left out of the list, and the loop
                    // goes on.
                    logger.info("MissingResourceException caught for timezone " + tz);
                }
            }
        }
        // set the timezones array
        timeZones = timeZonesList.toArray(new SelectItem[0]);
        // Marks the page loaded only after all data above is in place.
        setPageLoaded(true);
        // View the caller goes to after loading.
        return "/sysmaint/dateandtime.action";
    }

    /**
     * Gets the short date format based on the current locale.
     * 
     * @return
     */
    public String getLocaleShortDateFormat() {
        // Needs a current FacesContext with a view root, so this only works while a JSF request is
        // being handled.
        FacesContext facesContext = FacesContext.getCurrentInstance();
        Locale locale = facesContext.getViewRoot().getLocale();
        SimpleDateFormat dtFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
        // Gives the view locale's short date pattern in lower case; a pattern such as M/d/yy
        // becomes m/d/yy.
        return dtFormat.toPattern().toLowerCase(locale);
    }
}
