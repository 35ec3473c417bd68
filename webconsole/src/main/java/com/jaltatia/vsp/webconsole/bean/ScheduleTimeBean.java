/*
 * Holds when a backup runs: a schedule type, a weekday, a day of month and a start time, plus the
 * option lists a form offers for them. getDateExpression turns these into a six-field cron-style
 * string. Its first three fields, seconds, minutes and hours, come from getExpandedStartTime,
 * which splits the HH:mm text from getStartTimeFormatted. startTime must be set before either is
 * called, e.g. through setDefaultConfiguration. ScheduleBackupBean owns one instance and reads and
 * writes its fields when loading and saving.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.util.MessagesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.faces.model.SelectItem;

public class ScheduleTimeBean {

	// The Schedule type
	public static final String DAILY = "DAILY";
	public static final String WEEKLY = "WEEKLY";
	public static final String MONTHLY = "MONTHLY";

	// Weekdays
	public static final String MONDAY = "MON";
	public static final String TUESDAY = "TUE";
	public static final String WEDNESDAY = "WED";
	public static final String THURSDAY = "THU";
	public static final String FRIDAY = "FRI";
	public static final String SATURDAY = "SAT";
	public static final String SUNDAY = "SUN";

	// Members //
	// ---------------------------------------------------------------------

	// Schedule type ( daily / weekly / monthly / never )
	private List<SelectItem> scheduleTypeList;
	/**
	 * Null means no schedule; the isSchedule checks all return false for it.
	 */
	private String scheduleType;

	// Weekly
	private List<SelectItem> dayList;
	private String weeklyDay;

	// Monthly
	private List<SelectItem> monthlyDayList;
	/**
	 * Day of month, written unchanged into the monthly expression; the option list offers 1 to 28.
	 */
	private int monthlyDay;

	// Start time
	private Date startTime;

	public ScheduleTimeBean() {
	    this(true);
	}

	/**
	 * With beanToLoad false, all three option lists stay null and only the schedule values are
	 * usable.
	 */
	public ScheduleTimeBean(boolean beanToLoad) {
		if (beanToLoad) {
    		scheduleTypeList = new ArrayList<SelectItem>();
    		scheduleTypeList.add( new SelectItem(DAILY,MessagesUtil.getMessage("daily","Daily") ) ); //$NON-NLS-1$ //$NON-NLS-2$
    		scheduleTypeList.add( new SelectItem(WEEKLY,MessagesUtil.getMessage("weekly","Weekly" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
    		scheduleTypeList.add( new SelectItem(MONTHLY,MessagesUtil.getMessage("monthly", "Monthly" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$

    		dayList = new ArrayList<SelectItem>();
    		dayList.add( new SelectItem(MONDAY,MessagesUtil.getMessage("monday", "Monday") ) ); //$NON-NLS-1$ //$NON-NLS-2$
    		dayList.add( new SelectItem(TUESDAY,MessagesUtil.getMessage("tuesday", "Tuesday") ) ); //$NON-NLS-1$ //$NON-NLS-2$
    		dayList.add( new SelectItem(WEDNESDAY,MessagesUtil.getMessage("wednesday", "Wednesday") ) ); //$NON-NLS-1$ //$NON-NLS-2$
    		dayList.add( new SelectItem(THURSDAY,MessagesUtil.getMessage("thursday", "Thursday") ) ); //$NON-NLS-1$ //$NON-NLS-2$
    		dayList.add( new SelectItem(FRIDAY,MessagesUtil.getMessage("friday", "Friday") ) ); //$NON-NLS-1$ //$NON-NLS-2$
    		dayList.add( new SelectItem(SATURDAY,MessagesUtil.getMessage("saturday", "Saturday") ) ); //$NON-NLS-1$ //$NON-NLS-2$
    		dayList.add( new SelectItem(SUNDAY,MessagesUtil.getMessage("sunday", "Sunday") ) ); //$NON-NLS-1$ //$NON-NLS-2$

    		monthlyDayList = new ArrayList<SelectItem>();
    		// i runs from 1 to 28, so every offered day exists in every month.
    		for ( int i = 1; i < 29; i++ )
    		{
    			monthlyDayList.add( new SelectItem(Integer.valueOf(i), Integer.toString(i) ) );
    		}
		}
	}

	/**
	 * The start time becomes the current hour with minute zero, e.g. 14:47 gives 14:00. Seconds
	 * are left as they are, but the HH:mm format drops them.
	 */
	public void setDefaultConfiguration() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE,0);

		setStartTime(calendar.getTime());
		setMonthlyDay(1);
		// "MON" is the same value as MONDAY.
		setWeeklyDay("MON");
		setScheduleType(null);
	}

	/**
	 * @return the scheduleTypeList
	 */
	public List<SelectItem> getScheduleTypeList() {
		return scheduleTypeList;
	}

	/**
	 * @param scheduleTypeList the scheduleTypeList to set
	 */
	public void setScheduleTypeList(List<SelectItem> scheduleTypeList) {
		this.scheduleTypeList = scheduleTypeList;
	}

	/**
	 * @return the scheduleType
	 */
	public String getScheduleType() {
		return scheduleType;
	}

	/**
	 * @param scheduleType the scheduleType to set
	 */
	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}

	/**
	 * @return the dayList
	 */
	public List<SelectItem> getDayList() {
		return dayList;
	}

	/**
	 * @param dayList the dayList to set
	 */
	public void setDayList(List<SelectItem> dayList) {
		this.dayList = dayList;
	}

	/**
	 * @return the weeklyDay
	 */
	public String getWeeklyDay() {
		return weeklyDay;
	}

	/**
	 * @param weeklyDay the weeklyDay to set
	 */
	public void setWeeklyDay(String weeklyDay) {
		this.weeklyDay = weeklyDay;
	}

	/**
	 * @return the monthlyDay
	 */
	public int getMonthlyDay() {
		return monthlyDay;
	}

	/**
	 * @param monthlyDay the monthlyDay to set
	 */
	public void setMonthlyDay(int monthlyDay) {
		this.monthlyDay = monthlyDay;
	}

	/**
	 * @return the startTime
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * startTime must be non-null, since SimpleDateFormat.format throws NullPointerException on
	 * null; the clock is 24-hour, e.g. 9:05 pm gives "21:05".
	 */
	public String getStartTimeFormatted() {
		String startTimeStr = null;
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		startTimeStr = sdf.format(startTime);
		return startTimeStr;
	}

	/**
	 * @return the monthlyDayList
	 */
	public List<SelectItem> getMonthlyDayList() {
		return monthlyDayList;
	}

	/**
	 * @param monthlyDayList the monthlyDayList to set
	 */
	public void setMonthlyDayList(List<SelectItem> monthlyDayList) {
		this.monthlyDayList = monthlyDayList;
	}

	/**
	 * Centralizing the logic for schedule date pattern
	 */
	public String getDateExpression()
	{
		// Returns null when the type is null or unknown. For a start time of 14:30, weekly MON
		// gives "0 30 14 ? * MON", monthly day 15 gives "0 30 14 15 * ?" and daily gives "0 30 14
		// * * ?". Each ? leaves that day field unspecified.
		String exp = null;

		String expandedStartTime = getExpandedStartTime();

		if ( WEEKLY.equals( getScheduleType() ) )
		{
			exp = expandedStartTime + " ? * " + getWeeklyDay();
		}
		else if ( MONTHLY.equals( getScheduleType() ) )
		{
			exp = expandedStartTime + " " + Integer.toString( getMonthlyDay() ) + " * ?";
		}
		else if ( DAILY.equals( getScheduleType() ) )
		{
			exp = expandedStartTime + " * * ?";
		}
		return exp;
	}

	/**
	 * Reverses the colon-separated tokens into seconds-minutes-hours order, e.g. "14:30" gives "0
	 * 30 14". A third token would become the seconds. With one token, e.g. "14", the result is "0
	 * 0 14". With none, it falls back to "0 0 12".
	 */
	private String getExpandedStartTime() {
		String expandedStartTime = null;
		StringTokenizer tok = new StringTokenizer(getStartTimeFormatted(), ":");

		if ( tok.countTokens() > 0 )
		{
			expandedStartTime = tok.nextToken();

			if ( tok.hasMoreTokens() )
			{
				expandedStartTime = tok.nextToken() + " " + expandedStartTime;

				if ( tok.hasMoreTokens() )
				{
					expandedStartTime = tok.nextToken() + " " + expandedStartTime;
				}
				else
				{
					expandedStartTime = "0 " + expandedStartTime;
				}
			}
			else
			{
				expandedStartTime = "0 0 " + expandedStartTime;
			}
		}
		else
		{
			expandedStartTime = "0 0 12";
		}
		return expandedStartTime;
	}

	/**
	 * Null-safe comparison: a null type gives false here and in the two checks below.
	 */
	public boolean isDailySchedule()
	{
		return(DAILY.equals(getScheduleType()));
	}

	public boolean isWeeklySchedule()
	{
		return(WEEKLY.equals(getScheduleType()));
	}

	public boolean isMonthlySchedule()
	{
		return(MONTHLY.equals(getScheduleType()));
	}
}
