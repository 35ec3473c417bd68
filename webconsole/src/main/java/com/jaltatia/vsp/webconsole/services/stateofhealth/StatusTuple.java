package com.jaltatia.vsp.webconsole.services.stateofhealth;

/**
 * A StatusTuple is a set of data items that represent individual records
 * representing status per environment element of the system.
 *
 */
public class StatusTuple {

	/** type. */
	private String type = null;

	/** value. */
	private String value = null;

	/** status. */
	private Status status = Status.NS;

	/**
	 * status values.
	 */
	public enum Status {

		/** OK. */
		OK,

		/** NC. */
		NC,

		/** CR. */
		CR,

		/** NR. */
		NR,

		/** NS. */
		NS
	}

	/**
	 * Instantiates a new status tuple.
	 *
	 * @param itstring
	 *            the itstring
	 * @param vstring
	 *            the vstring
	 * @param sstring
	 *            the sstring
	 */
	public StatusTuple(String itstring, String vstring, String sstring) {

		// Built from one parsed health row; type and value are stored as given.
		type = itstring;
		value = vstring;

		// The status word is trimmed and compared ignoring case. Null, or any word other than ok,
		// nc, cr or nr, becomes NS. StateOfHealth counts CR and NR as critical and NC as
		// non-critical.
		if (sstring == null) {
			status = Status.NS;
		} else if (sstring.trim().equalsIgnoreCase("ok")) {
			status = Status.OK;
		} else if (sstring.trim().equalsIgnoreCase("nc")) {
			status = Status.NC;
		} else if (sstring.trim().equalsIgnoreCase("cr")) {
			status = Status.CR;
		} else if (sstring.trim().equalsIgnoreCase("nr")) {
			status = Status.NR;
		} else {
			status = Status.NS;
		}
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "type = " + type + ", value = " + value + ", status = "
				+ status;
	}

}
