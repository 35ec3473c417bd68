/*
 * Holds a single int percentage, set once in the constructor; no range is enforced.
 */
package com.jaltatia.vsp.common.vspworkflow;

public class PercentComplete {
	private int percentComplete;

	public PercentComplete(int percentComplete) {
		this.percentComplete = percentComplete;
	}

	public int getPercentComplete() {
		return percentComplete;
	}
	

}
