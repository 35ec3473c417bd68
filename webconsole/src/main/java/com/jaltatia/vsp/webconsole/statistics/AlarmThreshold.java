/*
 * Holds one alarm rule: a limit, the number of consecutive samples that must breach it, a resend
 * suppression time and an on/off flag. encode and decode convert it to and from a pipe-separated
 * string in the order limit|samples|suppressTime|on|description, for example
 * "90.0|3|3600000|true|High CPU".
 */
package com.jaltatia.vsp.webconsole.statistics;

/**
 * Alarm threshold for variable
 *
 */

public class AlarmThreshold implements Cloneable {

	private double limitValue;
	private int numberSamples;     // number of consecutive samples that must exceed the limit
	private long suppressTimeMs;        // time to suppress alarm for after it is triggered
	private String description;
	private boolean on;
	
	public AlarmThreshold(long limitValue, int numberSamples, long suppressTimeMs, String description) {
		this.limitValue = limitValue;
		this.numberSamples = numberSamples;
		this.suppressTimeMs = suppressTimeMs;
		this.description = description;
		this.on = true;
	}
	
	/**
	 * Returns a field-by-field clone. Every field is a primitive or a String, so changes to the
	 * copy do not affect the original.
	 */
	public AlarmThreshold copy() {
		try {
			return (AlarmThreshold) clone();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Fails with a runtime parse or index exception if the string lacks the expected fields.
	 */
	public AlarmThreshold(String encoded) {
		decode(encoded);
	}
	
	public double getLimitValue() {
		return limitValue;
	}

	public void setLimitValue(double limitValue) {
		this.limitValue = limitValue;
	}


	public int getNumberSamples() {
		return numberSamples;
	}

	public void setNumberSamples(int numberSamples) {
		this.numberSamples = numberSamples;
	}

	public long getSuppressTimeMs() {
		return suppressTimeMs;
	}

	public void setSuppressTimeMs(long suppressTimeMs) {
		this.suppressTimeMs = suppressTimeMs;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}
	
	public String encode() {
		return limitValue + "|" + numberSamples + "|" + suppressTimeMs + "|" + on + "|" + description; 
	}
	public void decode(String s) {
		// description is the last field and may be empty or contain '|'
		String[] flds = s.split("\\|", 5);
		limitValue = Double.parseDouble(flds[0]);
		numberSamples = Integer.parseInt(flds[1]);
		suppressTimeMs = Long.parseLong(flds[2]);
		// Any text other than "true", in any letter case, turns the threshold off.
		on = Boolean.parseBoolean(flds[3]);
		description = flds[4];
	}

	
}
