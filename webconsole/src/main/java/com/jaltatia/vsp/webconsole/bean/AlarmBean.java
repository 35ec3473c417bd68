/*
 * Editable view of one alarm threshold. loadFromConfiguration copies a threshold from
 * StatisticsConfig into plain fields, dividing the limit by displayedValueRatio and turning the
 * suppress time from milliseconds into hours. getAlarmUpdated reverses both conversions and writes
 * the fields back into the threshold that the configuration holds. The ratio has to be set before
 * loading so that both directions use the same factor.
 */
package com.jaltatia.vsp.webconsole.bean;

import com.jaltatia.vsp.webconsole.statistics.AlarmThreshold;
import com.jaltatia.vsp.webconsole.statistics.StatisticsConfig;

public class AlarmBean
{
	private String alarmLabel;

	private String alarmVariable;

	private boolean enabled;

	private double limitValue;

	private int numberSamples;

	private int retentionPeriod;

	private String unit;
	
	// Value by which the value in the alarm file is divided in order to 
	// obtain the value to be displayed
	private long displayedValueRatio = 1l;

	/**
	 * Leaves displayedValueRatio at 1, so limits are shown exactly as stored.
	 */
	public AlarmBean(String alarmVariable, String unit)
	{
		this.alarmVariable = alarmVariable;
		this.unit = unit;
	}

	public AlarmBean(String alarmVariable, String unit, long displayedValueRatio)
	{
		this(alarmVariable, unit); //Call first ctor
		this.displayedValueRatio = displayedValueRatio;
	}
	
	public String getAlarmLabel()
	{
		return alarmLabel;
	}

	public void setAlarmLabel(String alarmLabel)
	{
		this.alarmLabel = alarmLabel;
	}

	public String getAlarmVariable()
	{
		return alarmVariable;
	}

	public void setAlarmVariable(String alarmVariable)
	{
		this.alarmVariable = alarmVariable;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public double getLimitValue()
	{
		return limitValue;
	}

	public void setLimitValue(double limitValue)
	{
		this.limitValue = limitValue;
	}

	public int getNumberSamples()
	{
		return numberSamples;
	}

	public void setNumberSamples(int numberSamples)
	{
		this.numberSamples = numberSamples;
	}

	public int getRetentionPeriod()
	{
		return retentionPeriod;
	}

	public void setRetentionPeriod(int retentionPeriod)
	{
		this.retentionPeriod = retentionPeriod;
	}

	public void loadFromConfiguration(StatisticsConfig cfg)
	{
		// Nothing changes when the variable name is null, the config is null or the config has no
		// threshold for that name; the fields keep their earlier values.
		if (alarmVariable != null)
		{
			AlarmThreshold alarmThreshold = null;
			if (cfg != null)
				alarmThreshold = cfg.getAlarmThreshold(alarmVariable);

			if (alarmThreshold != null)
			{
				alarmLabel = alarmThreshold.getDescription();
				enabled = alarmThreshold.isOn();
				// Floating-point division, so a stored limit of 2048 with a ratio of 1024 is shown
				// as 2.0.
				Double limitDoubleValue = (alarmThreshold.getLimitValue() / displayedValueRatio); 
				limitValue = limitDoubleValue;
				numberSamples = alarmThreshold.getNumberSamples();
				// Integer division truncates to whole hours, so 5400000 ms becomes 1, and a later
				// getAlarmUpdated stores 3600000 ms.
				Long retentionPeriodMs = (alarmThreshold.getSuppressTimeMs() / 3600000l); 
				retentionPeriod = retentionPeriodMs.intValue();
			}
		}
	}

	public AlarmThreshold getAlarmUpdated(StatisticsConfig cfg)
	{
		AlarmThreshold alarmThreshold = cfg.getAlarmThreshold(alarmVariable);
		// The label is not written back; only the limit, sample count, on flag and suppress time
		// are.
		alarmThreshold.setLimitValue(limitValue * displayedValueRatio);
		alarmThreshold.setNumberSamples(numberSamples);
		alarmThreshold.setOn(enabled);
		// The int hours are multiplied by a long constant, so the product is computed in long
		// arithmetic; 2 hours becomes 7200000 ms.
		alarmThreshold.setSuppressTimeMs(retentionPeriod * 3600000l);
		return alarmThreshold;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit(String unit)
	{
		this.unit = unit;
	}

	public long getDisplayedValueRatio()
	{
		return displayedValueRatio;
	}

	public void setDisplayedValueRatio(long displayedValueRatio)
	{
		this.displayedValueRatio = displayedValueRatio;
	}
	
}
