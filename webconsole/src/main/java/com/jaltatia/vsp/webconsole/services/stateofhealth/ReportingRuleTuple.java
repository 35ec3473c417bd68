package com.jaltatia.vsp.webconsole.services.stateofhealth;

/**
 * A ReportingRuleTuple represents the reporting rules for a specific group, as specified on the reporting rules file.
 *
 */
public class ReportingRuleTuple {

	private String group;

	private int degradedThreshold = 0;

	private int graveThreshold = 0;

	private int groupSize = 0;

	private int nonCriticalCount = 0;

	private int criticalCount = 0;

	/**
	 * Instantiates a new reporting rule tuple.
	 *
	 * @param gString
	 *            the g string
	 * @param dThreshold
	 *            the d threshold
	 * @param gThreshold
	 *            the g threshold
	 */
	public ReportingRuleTuple(String gString, int dThreshold, int gThreshold) {

		group = gString;

		// Thresholds are percentages of critical members in the group. Values above 100 clamp to
		// 100, and any negative value becomes -1, which isDegraded and isGrave treat as switched
		// off.
		if (dThreshold > 100) {
			degradedThreshold = 100;
		} else if (dThreshold < 0) {
			degradedThreshold = -1;
		} else {
			degradedThreshold = dThreshold;
		}

		if (gThreshold > 100) {
			graveThreshold = 100;
		} else if (gThreshold < 0) {
			graveThreshold = -1;
		} else {
			graveThreshold = gThreshold;
		}

	}

	/**
	 * Gets the group.
	 *
	 * @return the group
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * Adds the to group size.
	 *
	 * @param number
	 *            the number
	 */
	public void addToGroupSize(int number) {
		// Zero and negative amounts are ignored, so counts only drop through clearValues.
		if (number > 0) {
			groupSize += number;
		}
	}

	/**
	 * Adds the to non critical count.
	 *
	 * @param number
	 *            the number
	 */
	public void addToNonCriticalCount(int number) {
		if (number > 0) {
			nonCriticalCount += number;
		}
	}

	/**
	 * Adds the to critical count.
	 *
	 * @param number
	 *            the number
	 */
	public void addToCriticalCount(int number) {
		if (number > 0) {
			criticalCount += number;
		}
	}

	/**
	 * Checks if is degraded.
	 *
	 * @return true, if is degraded
	 */
	public boolean isDegraded() {
		// An empty group is never degraded, which also keeps the division below from dividing by
		// zero.
		if ((groupSize == 0) || (degradedThreshold < 0)) {
			return false;
		}

		// Integer division truncates: 1 critical out of 3 gives 33, so a threshold of 34 is not
		// met. A threshold of 0 is met by any non-empty group.
		return ((100 * criticalCount) / groupSize) >= degradedThreshold;
	}

	/**
	 * Checks if is grave.
	 *
	 * @return true, if is grave
	 */
	public boolean isGrave() {
		if ((groupSize == 0) || (graveThreshold < 0)) {
			return false;
		}

		return ((100 * criticalCount) / groupSize) >= graveThreshold;
	}

	/**
	 * Clear values.
	 */
	public void clearValues() {
		groupSize = 0;
		nonCriticalCount = 0;
		criticalCount = 0;
	}

	@Override
	public String toString() {
		return "group = " + group + ", degraded threshold = "
				+ degradedThreshold + ", graveThreshold = " + graveThreshold
				+ ", group size = " + groupSize + ", non-critical count = "
				+ nonCriticalCount + ", critical count = " + criticalCount;
	}
}
