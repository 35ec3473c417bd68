package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.statistics.StatisticsCollector;
import com.jaltatia.vsp.webconsole.statistics.VspStatistics;
import com.jaltatia.vsp.webconsole.util.MessagesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.faces.model.SelectItem;

/**
 * This class represents the data model for defining the dates interval for real
 * time and historical statistics.
 * 
 */
public class IntervalBean {

    private static Logger logger = LoggerHelper.getLogger(IntervalBean.class);
    /**
     * Tells what is the interval source/selection. Could be one of the
     * following:
     * <ul>
     * <li>If {@value #INTERVAL_TYPE_PREDEFINED} the interval dates are obtained
     * from predefined dates (all dates and times, today, yesterday)</li>
     * <li>If {@value #INTERVAL_TYPE_LAST} the interval dates are obtained from
     * last format (duration and duration type, the end date is obtained from
     * actual time when the interval generation is started and the start date is
     * beginning of the duration ago)</li>
     * <li>If {@value #INTERVAL_TYPE_BETWEEN} the interval dates are obtained
     * from "between" format</li>
     * </ul>
     */
    private int type;

    /**
     * Tells that there will be used a predefined format for selection of the
     * date interval
     */
    private static final int INTERVAL_TYPE_PREDEFINED = 1;

    /**
     * Tells that there will be a last format used for selection of the date
     * interval
     */
    private static final int INTERVAL_TYPE_LAST = 2;

    /**
     * Tells that there will be a between format used for selection of the date
     * interval
     */
    private static final int INTERVAL_TYPE_BETWEEN = 3;

    /**
     * When set, its time is used as "now" for all interval calculations.
     */
    Calendar mockCalendar;

    /**
     * Holds the predefined interval that was selected by the user.
     */
    private String predefinedIntervalSelected;

    /**
     * Holds the list of the predefined intervals to be showed to the user.
     */
    private List<SelectItem> predefinedIntervalList;

    /**
     * The value of all dates and times.
     */
    public static final String ALL_DATES_AND_TIMES = "ALL_DATES_AND_TIMES";

    /**
     * The value of today value.
     */
    public static final String TODAY = "TODAY";

    /**
     * The value of yesterday value.
     */
    public static final String YESTERDAY = "YESTERDAY";

    /**
     * Holds the duration defined by the user.
     */
    private Integer duration;

    /**
     * Holds the duration type selected by the user for the interval selection.
     */
    private String durationTypeSelected;

    /**
     * Holds the list of the duration types to be showed to the user.
     */
    private List<SelectItem> durationTypeList;

    /**
     * The value of days time unit.
     */
    public static final String DURATION_TYPE_DAYS = "DAYS";

    /**
     * The value of hours time unit.
     */
    public static final String DURATION_TYPE_HOURS = "HOURS";

    /**
     * The value of minutes time unit.
     */
    public static final String DURATION_TYPE_MINUTES = "MINUTES";

    /**
     * Starting date interval, will be set from corresponding calendar
     */
    private Date startDate;

    /**
     * Ending date interval, will be set from corresponding calendar
     */
    private Date endDate;

    /**
     * Constructor of the class if will set the default values:
     * <ul>
     * <li>predefined list of the intervals for the selection</li>
     * <li>duration type list (days and hours) for the selection</li>
     * </ul>
     */
    public IntervalBean() {
        // intializes the predefined interval list
        predefinedIntervalList = new ArrayList<SelectItem>();
        // Only days and hours are offered. MINUTES is still handled by generateStartDate if set
        // directly.
        predefinedIntervalList.add(new SelectItem(ALL_DATES_AND_TIMES,
                MessagesUtil.getMessage("interval_all_dates_and_times", "All Dates and Times")));
        predefinedIntervalList.add(new SelectItem(TODAY, MessagesUtil.getMessage("interval_today", "Today")));
        predefinedIntervalList.add(new SelectItem(YESTERDAY, MessagesUtil.getMessage("interval_yesterday", "Yesterday")));

        // intializes the duration type list
        durationTypeList = new ArrayList<SelectItem>();
        durationTypeList.add(new SelectItem(DURATION_TYPE_DAYS, MessagesUtil.getMessage("interval_days", "Days")));
        durationTypeList.add(new SelectItem(DURATION_TYPE_HOURS, MessagesUtil.getMessage("interval_hours", "Hours")));
    }

    /**
     * Constructor of the class if will set the mock calendar so we can use
     * different time and date from the real actual one.
     * 
     * @param calendar
     *            the given mock calendar
     */
    public IntervalBean(Calendar calendar) {
        // This constructor leaves predefinedIntervalList and durationTypeList null.
        this.mockCalendar = calendar;
    }

    private Calendar getCalendarInstance() {
        Calendar calendar;

        if (mockCalendar != null) {
            // The time is copied into a fresh calendar, so the set/add calls in the generate
            // methods never alter mockCalendar. Only the instant is copied; the default time zone
            // applies.
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mockCalendar.getTimeInMillis());
        } else {
            calendar = Calendar.getInstance();
        }

        return calendar;
    }

    /**
     * Set the interval type to {@value #INTERVAL_TYPE_PREDEFINED}
     */
    public void setPredefinedType() {
        this.type = INTERVAL_TYPE_PREDEFINED;
    }

    /**
     * Checks if the type of the interval data is
     * {@value #INTERVAL_TYPE_PREDEFINED}
     */
    public boolean isPredefinedType() {
        return this.type == INTERVAL_TYPE_PREDEFINED;
    }

    /**
     * Set the interval type to {@value #INTERVAL_TYPE_LAST}
     */
    public void setLastType() {
        this.type = INTERVAL_TYPE_LAST;
    }

    /**
     * Checks if the type of the interval data is {@value #INTERVAL_TYPE_LAST}
     */
    public boolean isLastType() {
        return this.type == INTERVAL_TYPE_LAST;
    }

    /**
     * Set the interval type to {@value #INTERVAL_TYPE_BETWEEN}
     */
    public void setBetweenType() {
        this.type = INTERVAL_TYPE_BETWEEN;
    }

    /**
     * Checks if the type of the interval data is
     * {@value #INTERVAL_TYPE_BETWEEN}
     */
    public boolean isBetweenType() {
        return this.type == INTERVAL_TYPE_BETWEEN;
    }

    ////////////////////////////////////
    // predefinedIntervalList methods //
    ////////////////////////////////////

    /**
     * The list of the predefined intervals to be showed to the user.
     */
    public List<SelectItem> getPredefinedIntervalList() {
        return this.predefinedIntervalList;
    }

    /**
     * The method returns the selected predefined interval via the select any
     */
    public String getPredefinedIntervalSelected() {
        return this.predefinedIntervalSelected;
    }

    /**
     * The method set the selected predefined interval to the
     * predefinedIntervalSelected field.
     */
    public void setPredefinedIntervalSelected(String predefinedIntervalSelected) {
        this.predefinedIntervalSelected = predefinedIntervalSelected;
    }

    /////////////////////////
    // duration methods //
    /////////////////////////

    /**
     * The method returns the entered duration via the input text
     */
    public Integer getDuration() {
        return this.duration;
    }

    /**
     * The method set the entered duration to the duration field.
     */
    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * The method set the default value of the duration and its type as follows:
     * <ul>
     * <li>the default interval type will be LAST ({@link #setLastType()}</li>
     * <li>the default duration will be 1</li>
     * <li>the default duration type will be days {@link #DURATION_TYPE_DAYS}</li>
     * </ul>
     */
    public void setDefault() {
        // One calendar day back, which is not always 24 hours across a daylight saving change.
        setLastType();
        setDuration(1);
        setDurationTypeSelected(DURATION_TYPE_DAYS);
    }

    //////////////////////////////////
    // durationTypeSelected methods //
    //////////////////////////////////

    /**
     * The method returns the selected duration type via the select any
     */
    public String getDurationTypeSelected() {
        return this.durationTypeSelected;
    }

    /**
     * The method set the selected duration type to the durationTypeSelected
     * field.
     */
    public void setDurationTypeSelected(String durationTypeSelected) {
        this.durationTypeSelected = durationTypeSelected;
    }

    ///////////////////
    // durationTypeList methods //
    ///////////////////

    /**
     * The list of the duration types to be showed to the user.
     */
    public List<SelectItem> getDurationTypeList() {
        return this.durationTypeList;
    }

    /**
     * The method set the default from date interval.
     * 
     * @param startDate
     *            the new start date
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * The method returns entered from date interval.
     * 
     * @return the date
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * The method set the default to date interval.
     * 
     * @param endDate
     *            the new end date
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * The method returns entered to date interval.
     * 
     * @return the date
     */
    public Date getEndDate() {
        return this.endDate;
    }

    /**
     * Both stay 0 until generateIntervalDates() is called.
     */
    private long intervalStartDateMs = 0L;
    private long intervalEndDateMs = 0L;

    /**
     * Return the start date of the interval as number of milliseconds since
     * 1970
     * 
     * @return the start date of the interval in milliseconds
     */
    public long getIntervalStartDateMs() {
        return intervalStartDateMs;
    }

    /**
     * Return the end date of the interval as number of milliseconds since 1970
     * 
     * @return the end date of the interval in milliseconds
     */
    public long getIntervalEndDateMs() {
        return intervalEndDateMs;
    }

    /**
     * Start and end each read the clock separately. With the real clock, "now" for the end can be
     * a few milliseconds later than for the start. If no type was ever set, both become 0.
     */
    public void generateIntervalDates() {
        intervalStartDateMs = generateStartDate();
        intervalEndDateMs = generateEndDate();
    }

    private long generateStartDate() {
        long startDateMs = 0L;

        // first case where the interval info is obtained from predefined dates
        if (isPredefinedType()) {
            // predefinedIntervalSelected must be non-null for this type. An unknown value leaves
            // the start at 0.
            if (predefinedIntervalSelected.equals(ALL_DATES_AND_TIMES)) {
                // get oldest start date
                StatisticsCollector scoll = VspStatistics.getStatisticsCollector();
                startDateMs = scoll.getTimeOfOldestSample();
            } else if (predefinedIntervalSelected.equals(TODAY)) {
                Calendar today = getCalendarInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                startDateMs = today.getTimeInMillis();
            } else if (predefinedIntervalSelected.equals(YESTERDAY)) {
                // the new date will be yesterday
                Calendar yesterday = getCalendarInstance();
                yesterday.set(Calendar.HOUR_OF_DAY, 0);
                yesterday.set(Calendar.MINUTE, 0);
                yesterday.set(Calendar.SECOND, 0);
                yesterday.set(Calendar.MILLISECOND, 0);
                // The time fields are set first, then a day is subtracted. Calendar rolls month
                // and year, e.g. 1 March 10:00 gives the last day of February at 00:00:00.
                yesterday.add(Calendar.DATE, -1);
                startDateMs = yesterday.getTimeInMillis();
            }
        }
        // second case where the interval info is obtained from "last" field
        else if (isLastType()) {
            if (durationTypeSelected.equals(DURATION_TYPE_DAYS)) {
                Calendar date = getCalendarInstance();
                // duration must be non-null here, since it is auto-unboxed. For 3 days at 10:00 on
                // the 5th, the start is 10:00 on the 2nd.
                date.add(Calendar.DATE, -duration);
                startDateMs = date.getTimeInMillis();
            } else if (durationTypeSelected.equals(DURATION_TYPE_HOURS)) {
                Calendar date = getCalendarInstance();
                date.add(Calendar.HOUR_OF_DAY, -duration);
                startDateMs = date.getTimeInMillis();
            } else if (durationTypeSelected.equals(DURATION_TYPE_MINUTES)) {
                Calendar date = getCalendarInstance();
                date.add(Calendar.MINUTE, -duration);
                startDateMs = date.getTimeInMillis();
            }
        }
        // third case where the interval info is obtained from the interval
        else if (isBetweenType()) {
            // startDate must be set for the between type, and endDate likewise below.
            startDateMs = startDate.getTime();
        }

        return startDateMs;
    }

    private long generateEndDate() {
        long endDateMs = 0L;

        // first case where the interval info is obtained from predefined dates
        if (isPredefinedType()) {
            // yesterday ends at its last second, the other intervals end now
            if (predefinedIntervalSelected.equals(YESTERDAY)) {
                Calendar yesterday = getCalendarInstance();
                // For example, on the 5th this gives the 4th at 23:59:59.
                yesterday.set(Calendar.HOUR_OF_DAY, 23);
                yesterday.set(Calendar.MINUTE, 59);
                yesterday.set(Calendar.SECOND, 59);
                yesterday.set(Calendar.MILLISECOND, 999);
                yesterday.add(Calendar.DATE, -1);

                endDateMs = yesterday.getTimeInMillis();
            } else {
                // For all dates and today, the interval ends at the current time.
                Calendar date = getCalendarInstance();
                endDateMs = date.getTimeInMillis();
            }
        }
        // second case where there will be duration based end date
        else if (isLastType()) {
            Calendar date = getCalendarInstance();
            endDateMs = date.getTimeInMillis();
        }
        // third case where the interval info is obtained from the interval
        else if (isBetweenType()) {
            endDateMs = endDate.getTime();
        }

        return endDateMs;
    }
}
