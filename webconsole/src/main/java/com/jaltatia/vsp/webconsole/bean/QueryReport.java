/*
 * Holds one row of an NTP peer query as ten unparsed text columns, from the remote host to jitter,
 * and record() joins them back into a single line.
 */
package com.jaltatia.vsp.webconsole.bean;

/**
 * Contains data retrieved as the result of a query for connection to NTP server.
 */
public class QueryReport {
	/**
	 * The fields are declared in the same order that record() writes them out.
	 */
	private String remote;
	private String refid;
	private String st;
	private String t;
	private String when;
	private String poll;
	private String reach;
	private String delay;
	private String offset;
	private String jitter;

	public String getRemote() {
		return remote;
	}

	public void setRemote(String remote) {
		this.remote = remote;
	}

	public String getRefid() {
		return refid;
	}

	public void setRefid(String refid) {
		this.refid = refid;
	}

	public String getSt() {
		return st;
	}

	public void setSt(String st) {
		this.st = st;
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public String getWhen() {
		return when;
	}

	public void setWhen(String when) {
		this.when = when;
	}

	public String getPoll() {
		return poll;
	}

	public void setPoll(String poll) {
		this.poll = poll;
	}

	public String getReach() {
		return reach;
	}

	public void setReach(String reach) {
		this.reach = reach;
	}

	public String getDelay() {
		return delay;
	}

	public void setDelay(String delay) {
		this.delay = delay;
	}

	public String getOffset() {
		return offset;
	}

	public void setOffset(String offset) {
		this.offset = offset;
	}

	public String getJitter() {
		return jitter;
	}

	public void setJitter(String jitter) {
		this.jitter = jitter;
	}

	/**
	 * Returns a space-separated record string for the whole query report.
	 */
	public String record() {
		// Each later column is appended after one space, so ten values give nine separators, e.g.
		// "a b c d e f g h i j". String concatenation writes a null field as the text "null", and
		// no trimming or padding is applied.
		String record = getRemote();
		record += " " + getRefid();
		record += " " + getSt();
		record += " " + getT();
		record += " " + getWhen();
		record += " " + getPoll();
		record += " " + getReach();
		record += " " + getDelay();
		record += " " + getOffset();
		record += " " + getJitter();
		return record;
	}

}
