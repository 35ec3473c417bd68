/*
 * Holds one task's progress snapshot for a web page to render: description, state, start time,
 * percent done, remaining time, duration estimate and error details. The constructors chain. Each
 * requires a non-null id and description and fills defaults for what it omits. The display getters
 * resolve localized text through MessageDisplayUtil. When that lookup throws
 * MissingResourceException, they fall back to the raw stored values. The duration estimate is the
 * weight AjaxFeeder uses when it sums workflow percent and remaining time.
 */
package com.jaltatia.vsp.common.vspworkflow.uifeeders;

import com.jaltatia.vsp.common.vspworkflow.Task;
import com.jaltatia.vsp.common.vspworkflow.Util;
import com.jaltatia.vsp.webconsole.util.MessageDisplayUtil;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * A POJO class for representing Task data to feed jsf jsp page
 */
public class TaskProgressInfo {

    private String taskId;
    private String description;
    private String defaultDescription;
    /**
     * Starts empty, not null, but the full constructor overwrites it with whatever is passed, null
     * included.
     */
    private String startTime = "";
    private String state = Task.TaskStatus.NOT_STARTED.toString(); //default state is NOT_STARTED
    /**
     * The octal literal 00 is just zero; likewise 00L and 01L below are 0 and 1.
     */
    private Integer percentComplete = 00;
    private Long eta = 00L;
    /**
     * The three-argument constructor leaves this at 1, while the longer constructors turn a null
     * estimate into 2.
     */
    private Long taskDurationEstimateInSeconds = 01L; // default 1
    private String errorMsg="";
    /**
     * Has no default and stays null unless set; the array reference is stored as given.
     */
    private Object[] errorMsgArgs;

    /**
     * Throws RuntimeException for a null id or description. defaultDescription may be null, and
     * getDisplayDescription then falls back to the description.
     */
    public TaskProgressInfo( String taskId, String description, String defaultDescription ){
        if( taskId == null )
            throw new RuntimeException("task id cannot be null");
        if( description == null )
            throw new RuntimeException("description is null");
        this.taskId = taskId;
        this.description = description;
        this.defaultDescription = defaultDescription;
    }

    public TaskProgressInfo( String taskId, String description, String defaultDescription,
            Long taskDurationEstimateInSeconds ){
        this( taskId, description, defaultDescription );
        // A null estimate becomes 2 seconds, so this constructor never leaves the estimate null;
        // any non-null value, including 0, is kept.
        this.taskDurationEstimateInSeconds = (taskDurationEstimateInSeconds==null) ?
                        2L /*default to 2 sec*/ : taskDurationEstimateInSeconds ;
    }

    public TaskProgressInfo( String taskId, String description,
            String defaultDescription, String startTime, String state, Integer percentComplete,
            Long eta, Long taskDurationEstimateInSeconds,
            String errorMsg, Object[] errorMsgArgs ) {
        // Chaining through the four-argument constructor runs the id and description checks and
        // the null-estimate default before the remaining fields are set.
        this( taskId, description, defaultDescription, taskDurationEstimateInSeconds );

        this.startTime = startTime;
        this.state = state;
        // Only percentComplete gets a null guard; startTime, state, eta and the error fields are
        // taken as passed, null included, replacing the field defaults.
        this.percentComplete = percentComplete==null ? 0 : percentComplete;
        this.eta = eta;
        this.errorMsg = errorMsg;
        this.errorMsgArgs = errorMsgArgs;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    public String getDisplayDescription( Locale locale ) {
        try {
            // The description serves as the resource key, and defaultDescription is handed to the
            // lookup as its fallback text.
            return MessageDisplayUtil.constructMessageFromResourceBundle(
                    description, defaultDescription, locale );
        }catch( MissingResourceException e ) {
            // When the lookup throws, prefer the default text; with no default, show the raw key
            // itself.
            if( defaultDescription != null )
                return defaultDescription;
            else
                return description;
        }
    }


    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
    /**
     * Looks up the localized state using "status_state_" + state as the
     * resource bundle key; falls back to the raw state.
     * @param locale
     * @return localized state
     */
    public String getDisplayState( Locale locale ) {

        try {
            // For state IN_PROGRESS the key is status_state_IN_PROGRESS; string concatenation
            // turns a null state into the key status_state_null.
            return MessageDisplayUtil.constructMessageFromResourceBundle(
                    "status_state_"+ state, state, locale );
        } catch( MissingResourceException e )  {
            return state;
        }
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }


    public Integer getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(Integer percentComplete) {
        this.percentComplete = percentComplete;
    }


    public Long getEta() {
        return eta;
    }

    public void setEta(Long eta) {
        this.eta = eta;
    }

    public String getEtaFormatted( Locale locale ) {
        return Util.getHHMMSSFormattedSeconds(eta, locale );
    }


    /**
     * The getter ends in Sec and the setter in Seconds, so JavaBean introspection sees them as two
     * separate one-sided properties; AjaxFeeder reads this getter as each task's weight.
     */
    public Long getTaskDurationEstimateInSec() {
        return taskDurationEstimateInSeconds;
    }

    public void setTaskDurationEstimateInSeconds(Long taskDurationEstimateInSeconds) {
        this.taskDurationEstimateInSeconds = taskDurationEstimateInSeconds;
    }


    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object[] getErrorMsgArgs() {
        return errorMsgArgs;
    }

    public void setErrorMsgArgs(Object[] errorMsgArgs) {
        this.errorMsgArgs = errorMsgArgs;
    }


    public String getDefaultDescription() {
        return defaultDescription;
    }

    public void setDefaultDescription(String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }
}
